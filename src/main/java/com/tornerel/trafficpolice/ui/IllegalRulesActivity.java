/*
 * Lets the user pick traffic-law rules from a list loaded from JointLawService and returns the
 * picks to the caller. The caller passes its current picks under "ruleList". Once the request
 * succeeds, markSelectedRules flags those picks and moves them to the top. Confirm sends every
 * flagged rule back as an activity result under the same key. One Rx subscription is held at a
 * time: it is cancelled before each new request and again in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.IllegalRuleAdapter;

import app.api.JointLawService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalRule;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 违章规则库:查询所有法条并选择
 * 注意:看此类时把 初次打开会后默认被选中的规则 放在最上面
 * 
 */
public class IllegalRulesActivity extends RecyclerViewActivity<IllegalRule> {

	/**
	 * The caller gets the picked rules back in onActivityResult under "ruleList", with RESULT_OK.
	 */
	public static void launch(Activity context, ArrayList<IllegalRule> rollList, int requestCode) {
		Intent intent = new Intent(context, IllegalRulesActivity.class);
		intent.putExtra("ruleList", rollList);
		context.startActivityForResult(intent, requestCode); //返回
	}

	@FieldOption
	public TextView tv_title;
	@FieldOption(required = true)
	public View iv_return;
	@FieldOption(required = true)
	public View tv_confirm;
	@FieldOption
	public View rl_root;// 根布局

	private ArrayList<IllegalRule> ruleList;

	private JointLawService lawService;
	private Subscription lawSubscription;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_rules;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// May be null when the caller sent no list; markSelectedRules then leaves the server order
		// unchanged.
		ruleList = (ArrayList<IllegalRule>) getIntent().getSerializableExtra("ruleList");
		lawService = HttpFactory.getInstance(app).create(JointLawService.class);
	}

	@Override
	protected void bindViews(View convertView) {
		super.bindViews(convertView);
		int space = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
		mRecyclerView.addItemDecoration(new SpaceItemDecoration(space));
	}

	@Override
	protected RecyclerBaseAdapter<IllegalRule> createAdapter() {
		return new IllegalRuleAdapter(mContext);
	}

	@Override
	protected void initAfterViews(Bundle savedInstanceState) {
		tv_title.setText(R.string.lawRulesTitle);
		// Retry does nothing while the network is unavailable, so the error view stays in place.
		mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

			@Override
			public void onRetry() {
				if (AppUtils.isNetworkAvailable(mContext)) {
					mLoadingView.showLoading();
					loadRules();
				}
			}
		});
		
		if (AppUtils.isNetworkAvailable(mContext)) {
			loadRules();
		} else {
			mLoadingView.showError();
		}
	}

	// 查询法条规则列表
	private void loadRules() {
		// Cancelling the earlier request keeps a retry from delivering two results into the
		// adapter.
		if (lawSubscription != null) {
			lawSubscription.unsubscribe();
		}

		// The network call runs on the io scheduler, and results come back on the main thread,
		// where handleResult touches views.
		lawSubscription = lawService.listIllegalRules(2) //ruleType 
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<HttpResult<List<IllegalRule>>>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						mLoadingView.showError();
					}

					@Override
					public void onNext(HttpResult<List<IllegalRule>> result) {
						handleResult(result);
					}
				});
	}
	
	void handleResult(HttpResult<List<IllegalRule>> result) {
		if (result != null) {
			// Only code 0 with non-null data counts as success; any other code shows the server's
			// msg as a toast, and the error view is shown as well.
			if (result.code==0 && result.data != null) {
				if (result.data.isEmpty()) {
					mLoadingView.showEmpty();
				} else {
					//显示规则列表
					rl_root.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.INVISIBLE);
					//标记已选择的法条至顶部
					List<IllegalRule> markedRules = markSelectedRules(result.data);
					mAdapter.addAll2(markedRules);
				}
			} else {
				showShortToast(result.msg);
				mLoadingView.showError();
			}
		} else {
			mLoadingView.showError();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.tv_confirm:
			if (mAdapter.getData() == null || mAdapter.getData().isEmpty()) {
				finish();
				return;
			}
			// Rules whose isSelected flag is set are collected in list order, including those
			// marked by markSelectedRules; an empty list is still sent with RESULT_OK.
			ArrayList<IllegalRule> adults = new ArrayList<IllegalRule>();
			for (IllegalRule rule : mAdapter.getData()) {
				if(rule.isSelected){
					adults.add(rule);
				}
			}
			Intent intent = new Intent();
			intent.putExtra("ruleList", adults);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending request from calling back into views of a destroyed screen.
		if (lawSubscription != null) {
			lawSubscription.unsubscribe();
		}
		super.onDestroy();
	}
	
	/**
	 * 标记已选择的规则
	 */
	private List<IllegalRule> markSelectedRules(List<IllegalRule> rules) {
		// Matching uses List.contains and therefore IllegalRule.equals. Each match goes to index
		// 0, so picks end up first in reverse server order: for server list [A,B,C] with picks
		// {A,C}, the steps give [A], then [A,B], then [C,A,B].
		if (ruleList == null || ruleList.isEmpty()) {
			return rules;
		} else {
			List<IllegalRule> result = new ArrayList<>(rules.size());
			for (IllegalRule rule : rules) {
				rule.isSelected = ruleList.contains(rule);
				if (rule.isSelected) {
					result.add(0, rule);
				} else {
					result.add(rule);
				}
			}
			return result;
		}
	}
}
