/*
 * Shows a searchable, paged list of accidents and opens the detail screen for a tapped item. The
 * search text is read from et_search in two cases: when the keyboard's search action fires,
 * loadPage(true) runs behind a full-screen loading view; when a pull-to-refresh reaches
 * findLastVisiblePosition, requestFirstPage runs instead and swaps in the new first page while the
 * current list stays on screen. Paging calls from the base class arrive in loadData, which runs
 * loadPage(false) to append rows. Every path sends start, count and searchTag to one of two
 * endpoints chosen by accidentTag. All paths share the single subscription field, so a newer
 * request replaces an older one.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.adapter.AccidentListAdapter;
import app.api.ViolationListApi;
import app.recycler.RecyclerBaseAdapter;
import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

// 事故列表搜索页面
@PageConfig(order = R.layout.actionbar_accident_list_search)
public class AccidentListSearchActivity extends RefreshRecyclerViewActivity<AccidentList> implements
        RecyclerBaseAdapter.OnItemClickListener {

    @FieldOption(required = true)
    private View iv_return;// 返回按钮

    /**
     * Both this button and iv_return lead to finish() in onClick.
     */
    @FieldOption(required = true)
    private View tv_cancel;// 取消按钮

    @FieldOption
    private ClearEditText et_search;// 搜索框

    private ViolationListApi service;


    /**
     * Null until the first search or refresh; after that it holds the trimmed text of et_search,
     * which is an empty string when the box is blank. It is passed as the last argument of every
     * list request.
     */
    private String searchTag;// 搜索条件

    /**
     * 0 selects getAccidentList and any other value selects getFastAccidentList; only 1 also turns
     * on the flag passed to the adapter and to the detail screen.
     */
    private int accidentTag;

    /**
     * Holds the latest list request; onDestroy unsubscribes it.
     */
    private Subscription subscription;


    /**
     * @param accidentTag 事故类型标记
     */
    public static void start3(Context context, int accidentTag) {
        // The tag travels as the "accidentTag" int extra, which initData reads back.
        Intent intent = new Intent(context, AccidentListSearchActivity.class);
        intent.putExtra("accidentTag", accidentTag);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing extra falls back to the field's initial 0, which selects the untagged
        // getAccidentList endpoint.
        accidentTag = getIntent().getIntExtra("accidentTag", accidentTag);
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        // Cleared so that no filter applies until the user searches or refreshes.
        searchTag = null;
    }


    @Override
    protected RecyclerBaseAdapter createAdapter() {
        // Only tag 1 sets the adapter flag. Any non-zero tag still queries getFastAccidentList,
        // so a tag of 2 uses that endpoint with the flag off.
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }


    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // A 0.5dp gap between rows, converted to whole pixels for the decoration.
        int spacing = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(spacing);
        mRecyclerView.addItemDecoration(itemDecoration);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Only the keyboard's search action starts a query. Returning false lets the editor go on
        // with its default handling of the action, so the keyboard is closed by the explicit
        // hideKeyboard call.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {// 点击搜索按钮
                    searchTag = et_search.getText().toString().trim();
                    loadPage(true);// 搜索
                    hideKeyboard();// 隐藏键盘
                }
                return false;
            }
        });

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Without a connection a retry tap does nothing, and the error view stays.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadPage(true);
                }
            }
        });
        // Hidden at start so the page stays blank until the first search, instead of showing a
        // loading or empty state.
        mLoadingView.setVisibility(View.GONE);
    }


    @Override
    protected void findLastVisiblePosition() {
        // While a request is marked as loading, the refresh gesture is ended at once instead of
        // starting a second request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        // The refresh reads the box again, so text that was typed but never submitted with the
        // search key is used here.
        searchTag = et_search.getText().toString().trim();// 输入的搜索条件
        requestFirstPage();// 刷新第1页
    }


    @Override
    protected void loadData(int pageNo, int pageSize) {
        // The base class's pageNo and pageSize are ignored; the request uses the start and count
        // fields instead.
        loadPage(false);
    }


    @Override
    public void onItemClick(View view, int position) {
        AccidentList accidentList = mAdapter.getItem(position);
        // Passes the item id and the same tag-equals-1 flag that the adapter received.
        AccidentHandledDetailActivity.startById(mContext, accidentList.id, accidentTag == 1);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Cancel and return both just close the page.
            case R.id.tv_cancel:// 取消
            case R.id.iv_return:// 返回
                finish();
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Stops a pending request so its callbacks no longer run once the activity is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 刷新第1页
     */
    private void requestFirstPage() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Always asks for offset 0 with the current count, whatever start holds. No loading view
        // is shown, so the old list stays visible under the refresh spinner until the reply
        // arrives.
        subscription = (accidentTag == 0 ? service.getAccidentList(0, count, searchTag)
                : service.getFastAccidentList(0, count, searchTag))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Unlike loadPage, a failed refresh keeps the current list and only shows
                        // a toast.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<AccidentList> pageList = result.data;
                                if (pageList.list != null && !pageList.list.isEmpty()) {
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(pageList.list);
                                    // Footer state 0 means more pages and 1 means the end. With
                                    // total 25 and 20 rows loaded, hasNextPage is true and the
                                    // footer gets 0; with total 20 it is false and the footer gets
                                    // 1.
                                    hasNextPage = pageList.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                } else {// 搜索结果为空
                                    // An empty result removes the old rows before the empty view
                                    // is shown.
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                }
                                // The offset is reset to 0 after any successful reply, matching
                                // the first page just shown.
                                start = 0;
                            } else {
                                // A non-zero code or missing data only toasts the server message
                                // and leaves the current list as it is.
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * 加载数据
     *
     * @param isFirstPage 是否是第1页
     */
    private void loadPage(boolean isFirstPage) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Each new request first passes the previous subscription through unsubscribe() and then
        // replaces it, so only the latest request is held.
        subscription = (accidentTag == 0 ? service.getAccidentList(start, count, searchTag)
                : service.getFastAccidentList(start, count, searchTag))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {
                    @Override
                    public void onStart() {
                        // Only a first page replaces the list with the full-screen loading view;
                        // appends keep the list visible.
                        if (isFirstPage) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();// 显示加载视图
                        }
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable error) {
                        // An error on a later page is silent apart from clearing isLoading.
                        if (isFirstPage) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<AccidentList> pageList = result.data;
                                boolean isEmpty = pageList.list == null || pageList.list.isEmpty();
                                if (!isEmpty) {
                                    if (isFirstPage) {
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(pageList.list);
                                    } else {
                                        mAdapter.addAll2(pageList.list); // 数据在后面添加
                                    }
                                    hasNextPage = pageList.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                } else if (isFirstPage) {// 第1页数据为空
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();// 显示空界面

                                    // Rows left from a previous search are removed so they do not
                                    // stay in the adapter behind the empty view.
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();// 清空适配器
                                    }
                                } else {// 无新数据可加载
                                    // An empty later page ends paging, even if total would allow
                                    // more rows.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();// 更新页脚
                                }
                            } else if (isFirstPage) {
                                showShortToast(result.msg);
                                if (result.code == 222) {
                                    mLoadingView.showPermission();
                                } else {
                                    mLoadingView.showError();
                                }
                            }
                        }
                    }
                });
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
        manager.hideSoftInputFromWindow(et_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
