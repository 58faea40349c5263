/*
 * Searches management actions by name and filters them by status, showing paged results in a
 * refreshable list. Pressing the keyboard search key restarts the query at offset zero through
 * loadActions. Picking a status in the drop-down popup does the same, but only while the search
 * box holds text. loadData appends further results through the same method with refresh false, and
 * findLastVisiblePosition reloads the first page through refreshActions. All of these paths share
 * the search and type fields, one request map and one subscription, which each new request cancels
 * before it starts. A publish broadcast updates a matching row in place, and tapping a row opens
 * that action's detail screen.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.ManagementActionAdapter;
import app.adapter.TypeListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DutyService;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.ManagementAction;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@PageConfig(priority = R.layout.activity_management_action, order = R.layout.actionbar_accident_list_search)
public class ManagementActionSearchActivity extends RefreshRecyclerViewActivity<ManagementAction> implements TypeListAdapter.OnTypeSelectedListener {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private EditText et_search;
    @FieldOption
    TextView tv_type;

    @FieldOption(required = true)
    LinearLayout btn_type;
    @FieldOption(required = true)
    private View tv_cancel;

    /**
     * 行动名称搜索
     */
    private String search;

    /**
     * 行动状态
     */
    private int type = -1;

    /**
     * The four status entries built by initTypes, in a fixed order. Position 0 is "all" and
     * positions 1 to 3 become server statuses 0 to 2 in onTypeSelected. isShow marks the single
     * entry currently selected.
     */
    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;
    /**
     * 网络请求参数
     */
    private HashMap<String, Object> map;
    /**
     * Holds the one request in flight. loadActions, refreshActions and onDestroy unsubscribe it
     * first, so the callbacks of an older request stop firing once a newer one starts.
     */
    private Subscription subscription;
    private DutyService service;

    public static void launch(Context context) {
        Intent intent = new Intent(context, ManagementActionSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The service is built once here and reused by both loaders.
        service = HttpFactory.getInstance(app).create(DutyService.class);
        search = null;
        map = new HashMap<>();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // The type list must be filled before the popup is built, because the popup is handed this
        // same list and reads its isShow flags.
        mTypeList = new ArrayList<>();
        initTypes();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        et_search.setHint("请输入行动名");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    // A new search resets paging to offset zero and loads with refresh true. That
                    // hides the list and shows the loading view until the response arrives.
                    search = et_search.getText().toString().trim();
                    start = 0;
                    loadActions(true);
                    AppUtils.hideKeyboard(et_search);
                }
                // Returning false leaves the editor's default handling of the search action in
                // place.
                return false;
            }
        });

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry happens only when the network is available; otherwise the tap does
                // nothing.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadActions(true);
                }
            }
        });
        // The loading view starts hidden, and this method sends no request of its own.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is running, only the refresh spinner is stopped, so no second request is
        // started from here.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        // Takes whatever is typed, even if search was never pressed, so a refresh applies the
        // current box text.
        search = et_search.getText().toString().trim();


        refreshActions();
    }

    @Override
    protected void loadData(int start, int count) {
        // The start and count arguments are not used; loadActions reads the inherited start and
        // count fields instead and appends with refresh false.
        loadActions(false);
    }

    @Override
    protected RecyclerBaseAdapter<ManagementAction> createAdapter() {
        ManagementActionAdapter adapter = new ManagementActionAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ManagementAction actions = mAdapter.getItem(position);
                // The detail screen is opened with only the tapped action's id.
                ManagementActionDetailActivity.launch(mContext, actions.id);
            }
        });
        return adapter;
    }

    /**
     * 加载行动数据
     */
    private void loadActions(final boolean refresh) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The map is shared with refreshActions, so it is cleared to drop an actionName or status
        // key left by the previous request.
        map.clear();
        map.put("start", start);
        map.put("length", count);
        // The name and status are sent only when set. An empty search or a type of -1 leaves the
        // key out, so the request carries no such filter.
        if (!TextUtils.isEmpty(search)) {
            map.put("actionName", search);
        }
        if (type != -1) {
            map.put("status", type);
        }
        subscription = service.listActions(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<ManagementAction>>>() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are shown only for a fresh load; a failed extra page just clears
                        // isLoading and leaves the list as it is.
                        if (refresh) {
                            mLoadingView.showError();
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<ManagementAction>> httpResult) {
                        handleResult(httpResult);
                    }

                    @Override
                    public void onStart() {
                        // For a fresh load the list is hidden behind the loading view. Setting
                        // isLoading makes findLastVisiblePosition skip its refresh until
                        // onCompleted or onError clears it.
                        if (refresh) {
                            mRefreshLayout.setVisibility(View.GONE);
                            mLoadingView.showLoading();
                        }
                        isLoading = true;
                    }

                    public void handleResult(HttpResult<HttpList<ManagementAction>> result) {
                        // A null result changes nothing here; isLoading is still cleared by
                        // onCompleted.
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<ManagementAction> list = result.data;
                            if (list.list == null || list.list.isEmpty()) {
                                // An empty first page shows the empty view and drops any rows left
                                // from an earlier query.
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    if (mAdapter.getItemCount() > 0) {
                                        mAdapter.clear();
                                    }
                                } else {
                                    // An empty extra page marks the end of the results: paging
                                    // stops and the footer is set to state 1.
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                }
                            } else {
                                if (refresh) {
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                } else {
                                    mAdapter.addAll2(list.list);
                                }
                                // Compares the server total with the rows now held. With a total
                                // of 45 and pages of 20, the list holds 20 and then 40, so more
                                // pages remain (footer 0). At 45 there are none left (footer 1).
                                hasNextPage = list.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                        } else {
                            if (refresh) {
                                // A server error code is reported only for fresh loads; a failed
                                // extra page is silent.
                                showShortToast(result.msg);
                                mLoadingView.showError();
                            }
                        }
                    }
                });
    }

    /**
     * 刷新行动数据
     */
    private void refreshActions() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        // Always asks for offset zero and, unlike loadActions, always puts actionName, even when
        // search is empty.
        map.put("start", 0);
        map.put("length", count);
        map.put("actionName", search);
        if (type != -1) {
            map.put("status", type);
        }
        subscription = service.listActions(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<ManagementAction>>>() {
                    @Override
                    public void onCompleted() {
                        // The refresh spinner is stopped on both completion and error.
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<ManagementAction>> httpResult) {
                        handleResult(httpResult);
                    }

                    public void handleResult(HttpResult<HttpList<ManagementAction>> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0 && result.data != null) {
                            HttpList<ManagementAction> list = result.data;
                            if (list.list == null || list.list.isEmpty()) {
                                // An empty refresh clears the list, shows the empty view and sets
                                // the footer to state 0.
                                mAdapter.clear();
                                mLoadingView.showEmpty();
                                mAdapter.setFooterState(0);
                            } else {
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(list.list);
                                hasNextPage = list.total > mAdapter.getData().size();
                                mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                mAdapter.notifyFooterChanged();
                            }
                            // start returns to zero only after a successful response; after a
                            // server error it keeps its previous value.
                            start = 0;
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    /**
     * The order of entries matters, because onTypeSelected turns the list position into a status
     * value.
     */
    private void initTypes() {
        mTypeList.clear();
        TypeBean TypeBean = new TypeBean();
        TypeBean.type = getString(R.string.all);
        TypeBean.isShow = true;
        mTypeList.add(TypeBean);

        TypeBean TypeBean1 = new TypeBean();
        TypeBean1.type = getString(R.string.toBeReleased);
        TypeBean1.isShow = false;
        mTypeList.add(TypeBean1);

        TypeBean TypeBean2 = new TypeBean();
        TypeBean2.type = getString(R.string.released);
        TypeBean2.isShow = false;
        mTypeList.add(TypeBean2);

        TypeBean TypeBean3 = new TypeBean();
        TypeBean3.type = getString(R.string.finished);
        TypeBean3.isShow = false;
        mTypeList.add(TypeBean3);
    }

    private void showTypePopup() {
        // The popup is normally created in bindViews; it is only built here if that has not
        // happened.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_type: {
                showTypePopup();
            } break;

            case R.id.iv_return: {
                finish();
            } break;

            case R.id.tv_cancel: {
                finish();
            } break;
        }
    }

    @Override
    public void onTypeSelected(int position) {
        // type first holds the list position so the label can be read from mTypeList. The switch
        // below then turns it into the status value; for example, position 2 (released) becomes
        // status 1.
        type = position;
        for (TypeBean TypeBean : mTypeList) {
            TypeBean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(type).type);

        // 列表位置转为接口的状态值，-1 表示全部
        switch (type){
            case 0: {
                type = -1;
            } break;

            case 1: {
                type = 0;
            } break;

            case 2: {
                type = 1;
            } break;

            case 3: {
                type = 2;
            } break;
        }
        // The query reruns only when the box has text. With an empty box the new status is just
        // stored, and the next search or refresh uses it.
        if (!TextUtils.isEmpty(et_search.getText().toString())) {
            search = et_search.getText().toString().trim();
            start = 0;
            loadActions(true);
        }
        popupWindow.dismiss();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"ACTION_PUBLISH"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("ACTION_PUBLISH".equals(action)) {
            // A missing extra reads as 0 and is ignored, as is a broadcast that arrives before the
            // adapter exists.
            int actionID = intent.getIntExtra("actionID", 0);
            if (mAdapter == null || actionID == 0) {
                return;
            }
            // Scans the rows for the published action and sets status 1, the value onTypeSelected
            // uses for "released". Only the first matching row is updated.
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                ManagementAction actions = mAdapter.getItem(i);
                if (actions.id == actionID) {
                    actions.status = 1;
                    mAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending list request so its callbacks no longer run after the activity is
        // destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
