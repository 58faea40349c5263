/*
 * Hosts a two-page collection screen whose pages and labels depend on an integer type code passed
 * in the launching Intent. initData reads the extras and pauses UploadService, and initAfterViews
 * then builds the pages for that code. The radio group switches between page 0 (the entry
 * fragment) and page 1 (the cache fragment for the same code). A badge shows the number of today's
 * cached records. It is first read from DbUtils and then adjusted by save and delete broadcasts.
 * onDestroy releases the pager and restarts UploadService, so uploads stay paused for as long as
 * this screen lives.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import app.adapter.FragmentListPagerAdapter;
import app.util.DbUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.fragment.AccidentCollectionCacheFragment;
import com.tornerel.trafficpolice.fragment.AccidentDisputeFragment;
import com.tornerel.trafficpolice.fragment.IllegalCollectionBanBreakFragment;
import com.tornerel.trafficpolice.fragment.IllegalCollectionCacheFragment;
import com.tornerel.trafficpolice.fragment.IllegalCollectionFragment;
import com.tornerel.trafficpolice.fragment.IllegalCollectionParkedEntryFragment;
import com.tornerel.trafficpolice.fragment.MotorbikeCollectionFragment;
import com.tornerel.trafficpolice.service.UploadService;

import java.util.ArrayList;
import java.util.List;

/**
 * 违章采集
 * 
 */
@PageConfig(priority = R.layout.activity_illegal_collection, order = R.layout.actionbar_illegal_collection)
public class IllegalCollectionActivity extends BaseToolbarActivity implements OnCheckedChangeListener {

	@FieldOption
	RadioGroup rg_type;
	@FieldOption
	TextView tv_msg_count;
	@FieldOption
	RadioButton rb_collection;
	@FieldOption
	RadioButton rb_cache;
	@FieldOption
	FragmentFrameLayout ffl_fragment;
	@FieldOption(required = true)
	public View iv_set;
	@FieldOption(required = true)
	public View iv_return;

	/**
	 * Used when the Intent has no "type" extra; it also decides which fragments are built and
	 * which DbUtils count is shown.
	 */
	private int parkedType = 1;// 默认进入停车采集

	/**
	 * Starts the screen with only a type code, so onceId keeps its default of 0 and
	 * parkedPhotoPath is read as null.
	 */
	public static void launchWithType(Context context, int type) {
		Intent intent = new Intent(context, IllegalCollectionActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	private long onceId;

	private String parkedPhotoPath;

	/**
	 * Like launchWithType, but also carries onceId and parkedPhotoPath as extras for initData to
	 * read.
	 */
	public static void launchWithOnceId(Context context, int type, long onceId, String path) {
		Intent intent = new Intent(context, IllegalCollectionActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("onceId", onceId);
		intent.putExtra("parkedPhotoPath", path);
		context.startActivity(intent);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Stopped here and started again in onDestroy, so the service stays off between the two
		// calls.
		UploadService.stop(mContext);

		parkedType = getIntent().getIntExtra("type", parkedType);

		onceId = getIntent().getLongExtra("onceId", onceId);
		parkedPhotoPath = getIntent().getStringExtra("parkedPhotoPath");
	}

	@Override
	protected void initAfterViews(Bundle savedInstanceState) {
		// Runs before the pages are built, so the badge reflects the database before any broadcast
		// adjusts it.
		updateMessageCount();

		List<Fragment> fragments = new ArrayList<>();
		// Each known code adds exactly two fragments, entry first and cache second, matching the
		// indexes used in onCheckedChanged; for example 4001 gives AccidentDisputeFragment at 0
		// and AccidentCollectionCacheFragment at 1. Any other code leaves the list empty and the
		// button text unchanged.
		switch (parkedType) {
		case 1:
			rb_collection.setText(R.string.illegallyParkedCollect);
			fragments.add(IllegalCollectionFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		case 2002:
			// 违章
			rb_collection.setText(R.string.illegallyVehicle);
			fragments.add(IllegalCollectionParkedEntryFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		case 3001:
			rb_collection.setText(R.string.banBreakCollect);
			fragments.add(IllegalCollectionBanBreakFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		case 2001:
			rb_collection.setText(R.string.mainMotorbick);
			fragments.add(MotorbikeCollectionFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		case 1001:
			// 逆行
			rb_collection.setText(R.string.illegallyDirection);
			fragments.add(IllegalCollectionFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		
		case 1002:
			// 车位锁
			rb_collection.setText(R.string.illegallyLock);
			fragments.add(IllegalCollectionFragment.newInstance(parkedType));
			fragments.add(IllegalCollectionCacheFragment.newInstance(parkedType));
			break;
		case 4001:
			//交通事故 普通案件录入
			rb_collection.setText(R.string.accidentEntry);
			fragments.add(AccidentDisputeFragment.newInstance(parkedType));
			fragments.add(AccidentCollectionCacheFragment.newInstance(parkedType));
			break;
		case 4002:
			//快速事故处理采集
			rb_collection.setText(R.string.fastAccidentEntry);
			fragments.add(AccidentDisputeFragment.newInstance(parkedType));
			fragments.add(AccidentCollectionCacheFragment.newInstance(parkedType));
			break;
		default:

			break;
		}
		FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		ffl_fragment.setFrameAdapter(pagerAdapter);
		ffl_fragment.setCurrentItem(0);

		rg_type.setOnCheckedChangeListener(this);

	}

	/**
	 * Picks the counter by code: the six collection codes use countIllegalToday and 4001/4002 use
	 * countAccidentsToday, while unknown codes keep 0 and hide the badge.
	 */
	private void updateMessageCount() {
		// **更新导航栏缓存条目数量
		int count = 0;
		switch (parkedType) {
		case 2002:
		case 1:
		case 1001:
		case 2001:
		case 1002:
		case 3001:
			count = DbUtils.countIllegalToday(parkedType);
			break;
		case 4001:
		case 4002:
			count = DbUtils.countAccidentsToday(parkedType);
			break;
		default:
			break;
		}
		if (count > 0) {
			tv_msg_count.setVisibility(View.VISIBLE);
			tv_msg_count.setText(String.valueOf(count));
		} else {
			tv_msg_count.setVisibility(View.GONE);
		}
	}

	@Override
	protected String[] getBroadcastActions() {
		return new String[] { "SAVE_ILLEGAL_COLLECTION_CACHE", "DELETE_ILLEGAL_COLLECTION_CACHE" };
	}

	@Override
	protected void onBroadcastReceived(String action, Intent intent) {

		if ("SAVE_ILLEGAL_COLLECTION_CACHE".equals(action)) {
			// Updates the shown number in place instead of querying the database again; a count of
			// 3 becomes 4 and the badge is made visible.
			Integer msgCount = Integer.valueOf(tv_msg_count.getText().toString()) + 1;
			tv_msg_count.setVisibility(View.VISIBLE);
			tv_msg_count.setText(String.valueOf(msgCount));
		} else if ("DELETE_ILLEGAL_COLLECTION_CACHE".equals(action)) {
			// With a shown count of 1 the result is 0, so the badge is hidden; larger values keep
			// it visible.
			Integer msgCount = Integer.valueOf(tv_msg_count.getText().toString()) - 1;
			tv_msg_count.setText(String.valueOf(msgCount));
			tv_msg_count.setVisibility(msgCount <= 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_return) {
			finish();
		} else if (v.getId() == R.id.iv_set) {
			// Passes the current type code, so the settings screen opens for the same kind of
			// collection.
			AutoUploadActivity.start(mContext, parkedType);

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_collection:
			ffl_fragment.setCurrentItem(0);
			break;
		case R.id.rb_cache:
			ffl_fragment.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Released before the service restarts and before super.onDestroy, while the frame layout
		// is still attached.
		ffl_fragment.release();

		UploadService.start(mContext);
		super.onDestroy();
	}
}
