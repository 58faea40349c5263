package com.tornerel.trafficpolice.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.NoticeListAdapter;
import app.adapter.TypeListAdapter;

import app.api.MessageApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;
import app.util.Logger;
import app.util.ParkingPresenter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.DutyTaskMsgActivity;
import com.tornerel.trafficpolice.ui.IllegalCarActivity;
import com.tornerel.trafficpolice.ui.MsgDetailActivity;
import com.tornerel.trafficpolice.ui.PoliceNoticeActivity;
import com.tornerel.trafficpolice.ui.SpecialCarNoticeActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知
 */
public class NoticeFragment
        extends RefreshRecyclerViewFragment<MsgBean>
        implements TypeListAdapter.OnTypeSelectedListener {

    private MessageApi service;
    /**
     * Type filter sent with every list request. It starts at 0, the value onTypeSelected also
     * sends for the first popup entry, so the initial list matches the "全部" choice.
     */
    private int type = 0;
    /**
     * Only one list request is kept; every load unsubscribes the previous one before assigning
     * this.
     */
    private Subscription subscription;
    @FieldOption(required = true) RelativeLayout btn_type;
    @FieldOption TextView tv_title, tv_type;
    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;

    ParkingPresenter smartPartkingUtil;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notice;
    }

    public static NoticeFragment newInstance() {
        return new NoticeFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        smartPartkingUtil = new ParkingPresenter(app, getContext());
        service = HttpFactory.getInstance(app).create(MessageApi.class);
        // Page size for every list request, including the first page and pull-to-refresh.
        count = 20;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        // The account must already be set, because its department name is read directly.
        Account account = AccountManager.getInstance().getAccount();
        tv_title.setText(account.departmentName);
        int mSpacingPx = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(mSpacingPx));
        // The list is filled before the popup is built. The popup gets this same list, and its
        // order fixes the positions passed back to onTypeSelected.
        mTypeList = new ArrayList<>();
        initTypeList();
        popupWindow = new TypeSelectPopup(getActivity(), mTypeList, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                // While offline a retry does nothing and the error view stays.
                if (AppUtils.isNetworkAvailable((Context) mContext)) {
                    mLoadingView.showLoading();
                    loadPage(true);
                }
            }
        });
        // Offline at start goes straight to the error view, which gives the user the retry path
        // instead of a request.
        if (AppUtils.isNetworkAvailable((Context) mContext)) {
            loadPage(true);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected RecyclerBaseAdapter<MsgBean> createAdapter() {
        NoticeListAdapter adapter = new NoticeListAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                MsgBean msgBean = mAdapter.getItem(position);
                // Types not listed here, such as 102, do nothing on click.
                switch (msgBean.type) {

                    // 特殊车辆报警
                    case 1:
                        SpecialCarNoticeActivity.startWithMsgId(mContext, msgBean.id);

                        break;

                    // 事故报警
                    case 2:
                        PoliceNoticeActivity.start(mContext, msgBean.id);
                        break;

                    // 警务消息
                    case 3:
                        MsgDetailActivity.start(mContext, msgBean.id);
                        break;

                    // 非法运营
                    case 4: {
                        IllegalCarActivity.start(mContext, msgBean.id);
                    }
                    break;
                    case 100:
                    case 101:
                        DutyTaskMsgActivity.launch(mContext, msgBean.id);
                        break;
                    case 103:
                        // For parking-evidence messages the permission check runs before the
                        // message is loaded.
                        smartPartkingUtil.checkPermission();
                        smartPartkingUtil.loadMessage(msgBean.id);
                        break;
                }
            }

        });
        return adapter;
    }

    @Override
    protected void loadData(int page, int pageSize) {
        loadPage(false);
    }

    @Override
    protected void onRefresh() {
        // While a load is running, a pull only stops the spinner. This keeps the request in flight
        // from being cancelled and replaced by loadFirstPage.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        loadFirstPage();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "MSG_NOTIFICATION",
                "NOTICE_CONFIRM",
                "NOTICE_COMPLETE",
                "NOTICE_ILLEGALCAR"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // New-message and illegal-car broadcasts start a refresh of the list.
        if ("MSG_NOTIFICATION".equals(action)) {
            mRefreshLayout.setRefreshing(true);
        } else if ("NOTICE_CONFIRM".equals(action)) {
            // 0 is the default when the extra is absent and is treated as having no id.
            long id = intent.getLongExtra("MsgBeanId", 0);
            if (mAdapter != null && id != 0) {
                List<MsgBean> list = mAdapter.getData();
                for (int i = 0; i < list.size(); i++) {
                    MsgBean tmpBean = mAdapter.getItem(i);
                    // Only the first item with a matching id is updated, then the method returns.
                    if (tmpBean.id == id) {
                        tmpBean.flag = 1;
                        mAdapter.notifyItemChanged(i);
                        return;
                    }
                }
            }

        } else if ("NOTICE_COMPLETE".equals(action)) {
            long id = intent.getLongExtra("MsgBeanId", 0);
            if (mAdapter != null && id != 0) {
                List<MsgBean> list = mAdapter.getData();
                for (int i = 0; i < list.size(); i++) {
                    MsgBean tmpBean = mAdapter.getItem(i);
                    if (tmpBean.id == id) {
                        tmpBean.flag = 1;
                        tmpBean.state = 1;//标示任务完成
                        mAdapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        } else if ("NOTICE_ILLEGALCAR".equals(action)) {
            mRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before super keeps late callbacks from reaching the refresh layout,
        // loading view and adapter after the view is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (smartPartkingUtil != null) {
            smartPartkingUtil.unsubscribeAll();
        }
        super.onDestroyView();
    }

    /**
     * Reloads from offset 0 and replaces the adapter data. start is reset only after a successful
     * response, so a failed refresh keeps the current offset.
     */
    private void loadFirstPage() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getMsgList(0, count, type).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<MsgBean>>>() {

            @Override
            public void onStart() {
                isLoading = true;
            }

            @Override
            public void onCompleted() {
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
                showToastResId(R.string.refreshError);
                Logger.error(e);
            }

            @Override
            public void onNext(HttpResult<HttpList<MsgBean>> result) {
                if (result != null) {
                    if (result.code == 0 && result.data != null) {
                        HttpList<MsgBean> page = result.data;
                        if (page.list != null && !page.list.isEmpty()) {
                            mLoadingView.setVisibility(View.GONE);
                            mAdapter.setData(page.list);
                            // More pages exist while the server total exceeds the rows held. With
                            // a total of 45, 20 rows gives true and 45 rows gives false.
                            hasNextPage = page.total > mAdapter.getData().size();
                            // Footer layout 1 marks the end of the list, 0 otherwise.
                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                            mAdapter.notifyFooterChanged();
                        } else {
                            // An empty first page clears the old rows before the empty view is
                            // shown.
                            mAdapter.clear();
                            mLoadingView.showEmpty();
                            mAdapter.setFooterState(0);
                        }
                        start = 0;
                    } else {
                        showToast(result.msg);
                    }
                }
            }
        });
    }

    /**
     * With firstPage the result replaces the data and drives the loading and error views.
     * Otherwise rows are appended and failures are only logged.
     */
    private void loadPage(final boolean firstPage) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.getMsgList(start, count, type).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<MsgBean>>>() {

            @Override
            public void onStart() {
                isLoading = true;
            }

            @Override
            public void onCompleted() {
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                // An error on a later page leaves the list and the loading view as they are.
                if (firstPage) {
                    mLoadingView.showError();
                }
                isLoading = false;
                Logger.error(e);
            }

            @Override
            public void onNext(HttpResult<HttpList<MsgBean>> result) {
                if (result != null) {
                    if (result.code == 0 && result.data != null) {
                        HttpList<MsgBean> page = result.data;
                        if (page.list != null && !page.list.isEmpty()) {
                            if (firstPage) {
                                mRefreshLayout.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                mAdapter.setData(page.list);
                            } else {
                                mAdapter.addAll2(page.list);
                            }
                            // With a total of 45, hasNextPage stays true after 20 and 40 rows and
                            // turns false at 45.
                            hasNextPage = page.total > mAdapter.getData().size();
                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                            mAdapter.notifyFooterChanged();
                        } else if (firstPage) {
                            mRefreshLayout.setVisibility(View.INVISIBLE);
                            mLoadingView.showEmpty();
                        } else {
                            hasNextPage = false;
                            mAdapter.setFooterState(1);
                            mAdapter.notifyFooterChanged();
                        }
                    } else if (firstPage) {
                        mLoadingView.showError();
                        showToast(result.msg);
                    }
                }
            }
        });
    }

    /**
     * Index order is what onTypeSelected receives: positions 0 to 6 here are the values it maps to
     * server types. Only the first entry starts marked, matching type 0.
     */
    private void initTypeList() {
        mTypeList.clear();
        TypeBean bean1 = new TypeBean();
        bean1.type = "全部";
        bean1.isShow = true;
        mTypeList.add(bean1);
        TypeBean bean2 = new TypeBean();
        bean2.type = "特殊车辆报警";
        bean2.isShow = false;
        mTypeList.add(bean2);
        TypeBean bean3 = new TypeBean();
        bean3.type = "事故报警";
        bean3.isShow = false;
        mTypeList.add(bean3);
        TypeBean bean4 = new TypeBean();
        bean4.type = "警务消息";
        bean4.isShow = false;
        mTypeList.add(bean4);
        TypeBean bean5 = new TypeBean();
        bean5.type = "非法运营工程车报警";
        bean5.isShow = false;
        mTypeList.add(bean5);
        TypeBean bean6 = new TypeBean();
        bean6.type = "系统消息";
        bean6.isShow = false;
        mTypeList.add(bean6);
        TypeBean bean7 = new TypeBean();
        bean7.type = "停车取证通知";
        bean7.isShow = false;
        mTypeList.add(bean7);
        tv_type.setText(bean1.type);
    }

    private void showTypePopup() {
        // The popup is normally built in initView; this covers the case where it is absent.
        if (popupWindow == null) {
            popupWindow = new TypeSelectPopup(getActivity(), mTypeList, this);
        }
        popupWindow.showAsDropDown(btn_type);
    }

    @Override
    public void onTypeSelected(int type) {
        // type is first used as a popup position to index mTypeList, so it must be 0 to 6. The
        // switch below then replaces it with the server type.
        this.type = type;
        for (TypeBean item : mTypeList) {
            item.isShow = false;
        }
        mTypeList.get(type).isShow = true;
        tv_type.setText(mTypeList.get(type).type);
        // Positions 0 to 4 are sent unchanged. Position 6 becomes 103, and any other position,
        // including 5, becomes 100.
        switch (this.type) {
            case 0:
                this.type = 0;
                break;
            case 1:
                this.type = 1;
                break;
            case 2:
                this.type = 2;
                break;
            case 3:
                this.type = 3;
                break;
            case 4:
                this.type = 4;
                break;
            case 6://停车取证通知的type
                this.type = 103;
                break;
            default:
                this.type = 100;
                break;
        }
        // A new filter restarts at offset 0 and loads as a first page, so the old rows are
        // replaced.
        start = 0;
        loadPage(true);
        popupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Any click reaching this fragment opens the type popup after the base handling.
        super.onClick(v);
        showTypePopup();
    }
}
