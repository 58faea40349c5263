/*
 * Shows a paged list of illegal-parking or through-traffic records from ViolationListApi. The
 * intent's tag and sub-type choose the endpoint, the title and the screen the add button opens.
 * The base RefreshRecyclerViewActivity drives the flow: initData reads the extras, bindViews sets
 * the title, initAfterViews starts the first load, and the base paging and refresh hooks both call
 * the private loadData(mode). Each request cancels the previous subscription, and the result is
 * applied by mode: 100 is the first full load, 101 reloads from offset 0, and 102 appends a page.
 * The inherited start, count, isLoading and hasNextPage fields are state shared with the base
 * class.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

@PageConfig(priority = R.layout.activity_illegal_list, order = R.layout.base_actionbar2)
public class IllegallyListActivity extends RefreshRecyclerViewActivity<IllegallList> implements RecyclerBaseAdapter.OnItemClickListener {
    /**
     * Created in initData and used by loadData for both list endpoints.
     */
    private ViolationListApi service;
    /**
     * Read from the "type" extra. 0 selects the parking-list endpoint and the sub-type titles, and
     * any other value selects the through list; in onClick only 1 opens the ban-break collection
     * screen.
     */
    private int illegallTag;
    /**
     * Sub-type from the "subType" extra, default 1. It is sent with the parking-list request,
     * passed to the detail and search screens, and chooses the collection screen.
     */
    private int type;
    /**
     * Sent as the filter to both endpoints, but this class only ever sets it to null in initData,
     * so its requests always carry null.
     */
    private String searchTag;
    private String menuCode;
    /**
     * Comes from the "name" extra and may be null; when set it overrides the computed title and is
     * passed on to the collection screens.
     */
    private String title;
    /**
     * Gates both loading and opening search through AccountManager permission checks, and is
     * forwarded to the collection screens.
     */
    private String listCode;

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private ImageView iv_add;

    /**
     * Stores the tag under the "type" key and sets no "subType", so initData falls back to
     * sub-type 1.
     */
    public static void startWithTag(Context context, int illegallTag_, String listCode) {
        Intent intent = new Intent(context, IllegallyListActivity.class);
        intent.putExtra("type", illegallTag_);
        intent.putExtra("listCode", listCode);
        context.startActivity(intent);
    }

    /**
     * The tag goes under "type" and the sub-type under "subType", the reverse of what the key
     * names suggest; name becomes the screen title.
     */
    public static void startWithTagAndType(Context context, int illegallTag_, int type, String name,
                                           String listCode, String menuCode) {
        Intent intent = new Intent(context, IllegallyListActivity.class);
        intent.putExtra("type", illegallTag_);
        intent.putExtra("subType", type);
        intent.putExtra("name", name);
        intent.putExtra("listCode", listCode);
        intent.putExtra("menuCode", menuCode);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The default is the field's own value, 0 on a fresh instance, so a missing extra selects
        // the parking list.
        illegallTag = getIntent().getIntExtra("type", illegallTag);
        type = getIntent().getIntExtra("subType", 1);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        searchTag = null;
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void bindViews(View decorView) {
        super.bindViews(decorView);
        final int size_0_5 = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        // Picks a title from tag and type; a "name" extra, set just below, replaces it.
        if (illegallTag == 0) {
            // For example, tag 0 with sub-type 1 matches no case and gets the generic
            // illegallyList title.
            switch (type) {
                case 2001:
                    tv_title.setText(R.string.motoList);
                    break;
                case 2002:
                    tv_title.setText(R.string.illegallyVehicleList);
                    break;
                case 1001:
                    tv_title.setText(R.string.illegallyDirectionList);
                    break;
                case 1003:
                    tv_title.setText(R.string.lineBallList);
                    break;
                case 1002:
                    tv_title.setText(R.string.illegallyLockList);
                    break;
                default:
                    tv_title.setText(R.string.illegallyList);
                    break;
            }
        } else {
            tv_title.setText(R.string.banBreakList);
        }
        if (title != null) tv_title.setText(title);
        // The menu icon becomes a search button, which onClick routes to the search screen.
        iv_menu.setImageResource(R.mipmap.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // A retry while offline does nothing, so the error view stays until the network returns.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadData(100);
                }
            }
        });
        // The first load uses mode 100; when offline, the error view is shown instead so that the
        // retry listener can start the load later.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadData(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void loadData(int pageIndex, int pageSize) {
        loadData(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a request is running, the new refresh is dropped and only the spinner is stopped,
        // instead of cancelling the running request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Resets the offset so mode 101 fetches from the first record and replaces the list.
        start = 0;
        loadData(101);
    }

    @Override
    public void onItemClick(View v, int position) {
        IllegallList item = mAdapter.getItem(position);
        // Opens the detail for the tapped row's id, along with this screen's tag and sub-type.
        ParkedDetailActivity.launchWithTagAndType(mContext, item.id, illegallTag, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_add:
                // Tag 0 with sub-type 1 or 1001 to 1003 opens parking collection, 2002 opens the
                // entry screen, and 2001 opens motorbike collection; tag 1 opens ban-break
                // collection. Any other combination does nothing.
                switch (illegallTag) {
                    case 0:
                        switch (type) {
                            case 1:
                            case 1001:
                            case 1002:
                            case 1003:
                                ParkedCollectActivity.start(this, title, type, listCode, menuCode);
                                break;
                            case 2002:
                                ParkedEntryActivity.start(this, title, listCode, menuCode);
                                break;
                            case 2001:
                                MotorbikeCollectionActivity.start(this, title, type, listCode, menuCode);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        BanBreakCollectActivity.start(this, title, listCode, menuCode);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.iv_menu:
                // Search opens only if the permission check for listCode passes.
                if (AccountManager.getInstance().checkPermission(this, listCode)) {
                    IllegallyListSearchActivity.startWithTagAndType(this, illegallTag, type);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending request so its callbacks cannot touch views after the activity is
        // destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private Subscription subscription;

    /**
     * 加载列表数据
     */
    private void loadData(final int mode) {
        // Without permission for listCode, no request is sent and the list shows its empty state.
        if (!AccountManager.getInstance().checkPermission(this, listCode, false)) {
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }
        // Cancels the earlier request so its late response cannot overwrite the result of this
        // newer one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Tag 0 asks for parking records filtered by sub-type; any other tag asks for
        // through-traffic records.
        subscription = (illegallTag == 0
                ? service.getIllegalParkList(start, count, type, searchTag)
                : service.getIllegalThroughList(start, count, searchTag))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Only a mode 101 reload has a spinner to stop here; isLoading is cleared
                        // for every mode.
                        switch (mode) {
                            case 100:
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            case 102:
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load shows the error page, a failed reload stops the
                        // spinner and shows a toast, and a failed append is silent.
                        switch (mode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                            case 102:
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        // Items arrive untyped because the Subscriber is raw, so they are cast
                        // back to HttpResult here.
                        handleResult((HttpResult) o);
                    }

                    public void handleResult(HttpResult<HttpList<IllegallList>> result) {
                        // A null result changes nothing; onCompleted still clears isLoading.
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<IllegallList> items = result.data;
                                if (items.list != null && !items.list.isEmpty()) {
                                    switch (mode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(items.list);
                                            // More pages exist while the total exceeds the rows
                                            // held. For example, a total of 25 with 10 rows gives
                                            // hasNextPage true and footer state 0; at 25 rows it
                                            // gives footer state 1.
                                            hasNextPage = !(items.total <= mAdapter.getData().size());
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(items.list);
                                            hasNextPage = items.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            // Keeps the offset at 0 after a reload; advancing it
                                            // for later pages is left to the base class.
                                            start = 0;
                                            break;
                                        case 102:
                                            // Appends rather than replaces, so earlier pages stay
                                            // in the list.
                                            mAdapter.addAll2(items.list);
                                            hasNextPage = !(items.total <= mAdapter.getData().size());
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // An empty list clears the rows and shows the empty view on a
                                    // full load or reload, but an empty appended page only marks
                                    // the end of the data.
                                    switch (mode) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            if (mAdapter.getItemCount() > 0) {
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
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // A non-zero code or missing data is shown by mode, and the
                                // server's msg is always shown as a toast.
                                switch (mode) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                    case 102:
                                        break;
                                    default:
                                        break;
                                }
                                showShortToast(result.msg);
                            }
                        }
                    }
                });
    }

    /**
     * The only broadcast action this screen registers, through getBroadcastActions.
     */
    private static final String BROADCAST_ACTION = "COLLECTION_SUCEESS";

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{BROADCAST_ACTION};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        // Returns early when the refresh layout is not set.
        if (mRefreshLayout == null) {
            return;
        }
        // Only turns on the refresh indicator; no load is started from this method.
        mRefreshLayout.setRefreshing(true);
    }
}
