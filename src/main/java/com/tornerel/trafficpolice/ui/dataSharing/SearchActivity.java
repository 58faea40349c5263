/*
 * Searches shared files by name within one of two data types, OFFICE or IMG, chosen from a
 * drop-down popup. The text in et_search is sent with the current type on the keyboard's search
 * action, on retry, or when a type is picked. Each new request cancels the previous subscription,
 * so only the latest result fills the list. Tapping a result opens the image preview for IMG items
 * and the file preview otherwise. The type list is built in bindViews, and initAfterViews labels
 * tv_type with its first entry.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.adapter.DataSharingFileAdapter;
import app.adapter.TypeListAdapter;

import app.api.DataShareService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.DataSharingInfo;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@PageConfig(order = R.layout.actionbar_police_distribution_search)
public class SearchActivity extends RecyclerViewActivity<DataSharingInfo> implements TypeListAdapter.OnTypeSelectedListener{

    /**
     * Values sent as dataType in the search and compared with each result's dataType when it is
     * tapped.
     */
    public static final String OFFICE = "OFFICE";
    public static final String IMG = "IMG";

    @FieldOption
    private ClearEditText et_search;

    @FieldOption
    private View rl_actionbar;

    @FieldOption(required = true)
    private TextView tv_type;

    @FieldOption(required = true)
    private TextView tv_cancel;

    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;
    private Subscription subscription;
    private DataShareService service;
    //存放参数
    private HashMap<String, Object> map;

    /**
     * Starts as OFFICE, matching the first popup entry, which loadTypeList marks as shown.
     */
    private String type = "OFFICE";
    private String search;

    public static void start(Activity context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(DataShareService.class);
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        // The type list is filled before the popup is built, since the popup is handed that list.
        map = new HashMap<String, Object>();
        mTypeList = new ArrayList<>();
        loadTypeList();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Reads the first entry built in bindViews, so the type list must be non-empty by now.
        tv_type.setText(mTypeList.get(0).type);
        // Nothing is shown until the first search starts.
        mLoadingView.setVisibility(View.GONE);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // 3 is EditorInfo.IME_ACTION_SEARCH; both paths return false, so the editor's
                // default handling still runs.
                if(3 == actionId) { //点击了搜索键
                    doSearch();
                    return false;
                }
                return false;
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if(AppUtils.isNetworkAvailable(mContext)){
                    doSearch();
                }
            }
        });
    }

    private void doSearch() {
        search = et_search.getText().toString();
        // With empty text no request is made, so picking a type before typing only changes the
        // label.
        if(TextUtils.isEmpty(search)){
            return;
        }
        mLoadingView.showLoading();
        requestSearch();
    }

    private void requestSearch() {
        // Cancels the pending search so a slower earlier response cannot overwrite the new one.
        if(subscription != null){
            subscription.unsubscribe();
        }
        map.clear();
        map.put("name", search);
        map.put("dataType", type);

        subscription = service.searchDataShares(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // A failed search clears old results, hides the list and shows the error
                        // view, whose retry runs the search again.
                        mAdapter.clear();
                        mRecyclerView.setVisibility(View.GONE);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object t) {
                        handleResult((HttpResult<List<DataSharingInfo>>) t);
                    }

                    public void handleResult(HttpResult<List<DataSharingInfo>> result) {
                        // A non-zero code, null data or an empty list all show the empty view and
                        // clear old results.
                        if(result.code != 0 || result.data == null || result.data.size() <= 0){
                            mLoadingView.showEmpty();
                            mRecyclerView.setVisibility(View.GONE);
                            mAdapter.clear();
                        }else{
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(result.data);
                        }
                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        DataSharingFileAdapter adapter = new DataSharingFileAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DataSharingInfo infoBean = mAdapter.getItem(position);
                // Only the IMG type opens the image preview; every other dataType opens the file
                // preview.
                if(infoBean.dataType.equals(IMG)){
                    ImagePreviewActivity.start(SearchActivity.this,infoBean.url,infoBean.name);
                }else{
                    FilePreviewActivity.start(SearchActivity.this,infoBean.url, infoBean.name);
                }

            }
        });
        return adapter;
    }

    private void showTypePopup() {
        // The popup is normally built in bindViews; it is created here only if it is still null.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(rl_actionbar);
    }

    /**
     * Builds two entries, text first (shown as selected) and picture second; onTypeSelected maps
     * these positions to OFFICE and IMG.
     */
    private void loadTypeList() {
        mTypeList.clear();
        TypeBean bean = new TypeBean();
        bean.type = getString(R.string.text);
        bean.isShow = true;
        mTypeList.add(bean);
        bean = new TypeBean();
        bean.type = getString(R.string.picture);
        bean.isShow = false;
        mTypeList.add(bean);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_recyclerview_gray;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_type:
                // 请求下拉列表
                showTypePopup();
                break;
            case R.id.tv_cancel:
                //点击取消
                finish();
                break;
        }
    }

    @Override
    public void onTypeSelected(int position) {
        // Position 0 maps to OFFICE and any other position to IMG.
        if(position == 0){
            type =  OFFICE;
        }else {
            type = IMG;
        }
        // Clears every entry first so that only the chosen one is marked as shown.
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(position).type);
        popupWindow.dismiss();
        // Searches again with the current text under the new type; with empty text nothing is
        // requested.
        doSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending search so its callbacks do not touch this screen's views after it is
        // destroyed.
        if(subscription != null){
            subscription.unsubscribe();
        }
    }
}
