/*
 * Searches car-yard records by keyword and by a selectable search type, and shows the results in a
 * paged list with pull-to-refresh. Every search goes through performSearch with a load code: 100
 * for a first load (from the keyboard, a retry, a type change or the launching keyword), 101 for a
 * refresh and 102 for the next page. performSearch reads the current text and sends nothing when
 * it is empty; otherwise requestSearch cancels any pending request and posts the start, length,
 * keyword and type. The response callbacks branch on the same load code to choose between
 * replacing and appending rows, to pick the placeholder view and to decide when to stop the
 * refresh indicator. The type popup and the type label share mTypeList, and an entry's index there
 * is the type code sent to the server.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.adapter.CarParkingAdapter;
import app.adapter.TypeListAdapter;

import app.api.CarYardApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CarParkingInfo;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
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
public class SearchActivity extends RefreshRecyclerViewActivity<CarParkingInfo> implements TypeListAdapter.OnTypeSelectedListener {
    @FieldOption(required = true)
    private TextView tv_type;
    @FieldOption
    private ClearEditText et_search;
    @FieldOption(required = true)
    private TextView tv_cancel;
    @FieldOption
    private View rl_actionbar;
    /**
     * Starts as the launching keyword, then is overwritten from the edit box on every
     * performSearch call, so it holds the text that requestSearch actually sends.
     */
    private String search;
    /**
     * Request parameters, cleared and refilled for each request.
     */
    private HashMap<String, Object> map;
    private CarYardApi service;
    /**
     * The pending request, kept so that a newer search or onDestroy can cancel it.
     */
    private Subscription subscription;
    private int type = 0; //查询类型：0车牌号码,1强制号码,2马号
    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;

    /**
     * The keyword is put into the edit box by initAfterViews and searched at once when it is
     * non-empty.
     */
    public static void startSearch(Activity activity, String search){
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("search", search);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.base_refresh_recyclerview_gray;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(CarYardApi.class);
        search = getIntent().getStringExtra("search");
        // Page size: each request asks for 30 rows through the length parameter.
        count = 30;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        map = new HashMap<>();
        mTypeList = new ArrayList<>();
        // The type list must exist before initAfterViews reads its first entry for the label.
        initTypeList();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
    }

    /**
     * Acts as the pull-to-refresh handler: it ignores the gesture while a request is running, and
     * otherwise restarts from offset 0 with load code 101.
     */
    @Override
    protected void findLastVisiblePosition(){
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        performSearch(101);
        // performSearch sends nothing for an empty box, so no callback would ever stop the refresh
        // indicator; it is stopped here instead.
        if (TextUtils.isEmpty(search)) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Next-page request: performSearch(102) sends the inherited start and count fields, not these
     * parameters.
     */
    @Override
    protected void loadData(final int start, int count) {
        super.loadData(start, count);
        performSearch(102);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_type.setText(mTypeList.get(0).type);

        // The loading view stays hidden until a search starts, so an empty box shows no
        // placeholder.
        mLoadingView.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(search)){
            et_search.setText(search);
            performSearch(100);
        }

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    performSearch(100);
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            }
        });

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry is ignored while offline, which leaves the error view in place.
                if (AppUtils.isNetworkAvailable(mContext)){
                    performSearch(100);
                }
            }
        });
    }

    // loadType: 100 first load, 101 pull-to-refresh, 102 next page
    private void performSearch(final int loadType){
        // The keyword is read again from the edit box on every call, so a refresh or next page
        // uses whatever is typed now, not the text of the first search.
        search = et_search.getText().toString();
        if(!TextUtils.isEmpty(search)){
            // Only a first load resets the offset and shows the full-screen loading state; a
            // refresh or next page keeps the list on screen.
            if (loadType == 100) {
                start = 0;
                mLoadingView.showLoading();
            }
            requestSearch(loadType);
        }
    }

    private void requestSearch(final int loadType) {
        // Cancelling the previous request keeps its late response from overwriting this one's
        // results, for example after the type is switched in mid-request.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        map.put("start", start);
        map.put("length", count);
        map.put("searchWord", search);
        map.put("type", type);

        // The request runs on the IO scheduler and every callback runs on the main thread, where
        // the views are changed.
        subscription = service.listCarYards(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                        // A successful refresh stops its indicator here rather than in
                        // handleResult; isLoading is cleared for every load code.
                        switch (loadType) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        switch (loadType) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    // A null result changes nothing. Code 0 with data is handled by whether the
                    // list is empty, and any other code shows the server message.
                    private void handleResult(HttpResult<HttpList<CarParkingInfo>> result) {
                        if(result != null){
                            if (result.code == 0 && result.data != null) {
                                if (result.data.list != null && !result.data.list.isEmpty()) {
                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(result.data.list);
                                            // hasNextPage compares the server total with the rows
                                            // now held. For example, with a total of 45, a first
                                            // page of 30 gives true and footer state 0; after a
                                            // 102 page adds 15 more, 45 > 45 is false and the
                                            // footer switches to state 1.
                                            hasNextPage = result.data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(result.data.list);
                                            hasNextPage = result.data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            start = 0;
                                            break;
                                        case 102:
                                            // The next page is appended instead of replacing the
                                            // rows.
                                            mAdapter.addAll2(result.data.list);
                                            hasNextPage = result.data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }

                                }else {
                                    // An empty list ends paging for 102. For 100 and 101 it means
                                    // there are no matches, so old rows are cleared and the empty
                                    // view is shown.
                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            if(mAdapter.getItemCount() > 0){
                                                mAdapter.clear();
                                            }
                                            break;
                                        case 101:
                                            mAdapter.clear();
                                            mLoadingView.showEmpty();
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;
                                        case 102:
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            }else {
                                // A server-side failure gets the same placeholder handling as
                                // onError, plus the server's message as a toast.
                                switch (loadType) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                showShortToast(result.msg);
                            }
                        }

                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        CarParkingAdapter adapter = new CarParkingAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row opens its detail screen with that record.
                CarParkingInfo bean = (CarParkingInfo) mAdapter.getItem(position);
                DetailActivity.start(SearchActivity.this, bean);
            }
        });
        return adapter;
    }

    private void showPopupWindow() {
        // The popup is recreated if it is missing, and it is anchored under the action bar so the
        // type list drops down from it.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(rl_actionbar);
    }

    /**
     * Order matters: an entry's position is the type code sent to the server (the codes listed at
     * the type field). Only the first entry starts out marked, which matches type's initial value
     * of 0.
     */
    private void initTypeList() {
        mTypeList.clear();
        TypeBean bean0 = new TypeBean();
        bean0.type = getString(R.string.car_no);
        bean0.isShow = true;
        mTypeList.add(bean0);

        TypeBean bean1 = new TypeBean();
        bean1.type = getString(R.string.mandatory_no);
        bean1.isShow = false;
        mTypeList.add(bean1);

        TypeBean bean2 = new TypeBean();
        bean2.type = getString(R.string.horse_no);
        bean2.isShow = false;
        mTypeList.add(bean2);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_type:
                showPopupWindow();
                break;
        }
    }

    @Override
    public void onTypeSelected(int position) {
        // The selected position becomes the type code directly, and isShow is moved so that only
        // this entry is marked.
        type = position;
        for (TypeBean typeBean : mTypeList) {
            typeBean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(position).type);
        popupWindow.dismiss();
        // A type change reruns the search from the first page if the box holds text.
        performSearch(100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running request so that its callbacks do not touch the views of a finished
        // screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
