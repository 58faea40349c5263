/*
 * Shows the groups under one parent id in a pull-to-refresh list, 100 rows per request, and lets
 * the user add, edit and delete them through dialogs. The parent id is set only by the
 * SPECIAL_VEHICLE_TEAM_INFO local broadcast, which also starts a fresh load. Retry,
 * pull-to-refresh and load-more all go through loadPage with a mode code. The edit and add dialogs
 * pass their result to submitTeam, and delete confirmations go to deleteTeam; both send the
 * request on an IO thread and update the adapter on the main thread. The shared parameter map and
 * the two Subscription fields are reused, so each new request clears or cancels what the previous
 * one left.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import app.adapter.SpecialVehicleTeamInfoAdapter;

import app.api.DutyService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;
import com.tornerel.trafficpolice.dialog.SpecialVehicleTeamInfoDeleteialog;
import com.tornerel.trafficpolice.dialog.SpecialVehicleTeamInfoEditDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.SpecialVehicleTeamNoticeActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.HashMap;

public class SpecialVehicleManagementTeamInfoFragment extends RefreshRecyclerViewFragment<SpecialVehicleManagementTeamBean> {

    /**
     * 新增车队
     */
    public static final int ADD_TEAM = 100;
    /**
     * 新增车辆
     */
    public static final int ADD_VEHICLE = 200;
    /**
     * 编辑车队
     */
    public static final int MOFIDY_TEAM = 101;
    /**
     * 编辑车辆
     */
    public static final int MOFIDY_VEHICLE = 201;
    @FieldOption(required = true)
    TextView tv_edit;
    @FieldOption(required = true)
    TextView tv_add;
    @FieldOption(required = true)
    TextView tv_notice;

    /**
     * Id of the parent whose groups are listed. It stays 0 until a SPECIAL_VEHICLE_TEAM_INFO
     * broadcast supplies one, and is also 0 when that broadcast lacks the parentId extra. It is
     * sent with every list request, becomes the parent of newly added groups and is passed to the
     * notice screen.
     */
    private long parentId = 0;

    private DutyService service;
    /**
     * One request-parameter map shared by loadPage and submitTeam; each clears it before filling
     * it, so keys from one kind of request are not sent with the other.
     */
    private HashMap<String, Object> map;
    /**
     * Pending list request. loadPage cancels it before starting another, so a late response for an
     * older mode cannot overwrite the result of a newer one.
     */
    private Subscription subscription;
    /**
     * Shared by the saveGroup and deleteGroup requests: starting either one cancels whichever of
     * the two is still pending, and onDestroy cancels it.
     */
    private Subscription deleteSubscription;

    public SpecialVehicleManagementTeamInfoFragment() {
    }

    public static SpecialVehicleManagementTeamInfoFragment newInstance() {
        return new SpecialVehicleManagementTeamInfoFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(DutyService.class);
        map = new HashMap<>();
        // Page size for every list request. loadPage sends it as length, and the hasNextPage check
        // compares the server total with the rows accumulated so far.
        count = 100;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_special_vehicle_team_info;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Retry reissues the initial load only when the network is available; otherwise the tap
        // leaves the loading view unchanged.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadPage(100);
                }
            }
        });

    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"SPECIAL_VEHICLE_TEAM_INFO"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {

        if ("SPECIAL_VEHICLE_TEAM_INFO".equals(action)) {
            // A missing extra yields 0, and the list for that parent is then reloaded from offset
            // 0 in initial-load mode.
            parentId = intent.getLongExtra("parentId", 0);
            loadPage(100);
        }
    }

    /**
     * mode: 100 initial load, 101 pull-to-refresh, 102 load more
     */
    private void loadPage(final int mode) {
        map.clear();
        // Modes 100 and 101 always restart at offset 0, and only load-more (102) keeps the current
        // start; with count 100, a first page asks for rows starting at 0 with length 100.
        if (mode != 102) {
            start = 0;
        }
        map.put("start", start);
        map.put("length", count);
        map.put("parentId", parentId);
        // Cancel any list request still in flight so that only this mode's callbacks touch the
        // views.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = service.listGroups(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<HttpList<SpecialVehicleManagementTeamBean>>>() {
            @Override
            public void onNext(HttpResult<HttpList<SpecialVehicleManagementTeamBean>> bean) {
                if (bean != null) {
                    if (bean.code == 0 && bean.data != null) {
                        HttpList<SpecialVehicleManagementTeamBean> list = bean.data;
                        // A successful response with rows: modes 100 and 101 replace the adapter
                        // contents, and mode 102 appends to them.
                        if (list.list != null && !list.list.isEmpty()) {
                            switch (mode) {
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    // Example: with total 150 and 100 rows shown, hasNextPage is
                                    // true and footer state 0 is set; after a load-more adds 50,
                                    // the check 150 > 150 is false and state 1 is set, so state 1
                                    // marks the end of the list.
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();

                                    break;
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    // The offset is also kept at 0 after a refresh result has been
                                    // applied.
                                    start = 0;
                                    break;
                                case 102:
                                    mAdapter.addAll2(list.list);
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        } else {
                            // No rows: initial load shows the empty view and drops any stale rows,
                            // refresh clears the rows outright, and load-more only marks the end
                            // of the list with footer state 1.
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
                            }
                        }
                    } else {
                        // Non-zero code or missing data: only initial load switches to the error
                        // view, and only refresh stops its spinner; load-more just shows the
                        // server message.
                        switch (mode) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        showToast(bean.msg);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                switch (mode) {
                    case 100:
                        mLoadingView.showError();
                        break;
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                }
                // isLoading is cleared on both error and completion, so onRefresh is not left
                // blocked after a failed request.
                isLoading = false;
                showToastResId(R.string.refreshError);
            }

            @Override
            public void onCompleted() {
                // A successful refresh keeps its spinner until the stream completes, because only
                // this callback stops it on success.
                switch (mode) {
                    case 101:
                        mRefreshLayout.setRefreshing(false);
                        break;
                }
                isLoading = false;
            }
        });

    }

    @Override
    protected void onRefresh() {
        // While isLoading is set, the pull gesture is cancelled at once instead of starting a
        // second list request.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        loadPage(101);
    }

    @Override
    protected void loadData(int cur, int total) {
        // super.loadData runs first. Mode 102 never resets the offset, so loadPage then sends
        // whatever start holds after that call returns.
        super.loadData(cur, total);
        loadPage(102);
    }

    @Override
    protected RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> createAdapter() {
        SpecialVehicleTeamInfoAdapter adapter = new SpecialVehicleTeamInfoAdapter(mContext);
        adapter.setListener(new SpecialVehicleTeamInfoAdapter.EditDeleteListener() {
            @Override
            public void onEditDeleteClick(View view, final int position) {
                // The item and position are captured when the row button is tapped, and both
                // dialog callbacks use those captured values.
                final SpecialVehicleManagementTeamBean team = mAdapter.getItem(position);
                switch (view.getId()) {
                    case R.id.tv_edit:
                        final SpecialVehicleTeamInfoEditDialog dialog = new SpecialVehicleTeamInfoEditDialog(mContext, team);
                        dialog.setListener(new SpecialVehicleTeamInfoEditDialog.TeamInfoListener() {
                            @Override
                            public void onTeamInfoConfirmed(SpecialVehicleManagementTeamBean item) {
                                dialog.cancel();
                                // Edits are saved in MOFIDY_VEHICLE mode, which on success updates
                                // the name and remark of the row at this same position.
                                submitTeam(MOFIDY_VEHICLE, item, position);
                            }
                        });
                        dialog.show();

                        break;
                    case R.id.tv_delete:
                        final SpecialVehicleTeamInfoDeleteialog deleteialog = new SpecialVehicleTeamInfoDeleteialog(mContext);
                        deleteialog.setListener(new SpecialVehicleTeamInfoDeleteialog.DeleteListener() {
                            @Override
                            public void onDeleteConfirmed() {
                                deleteialog.cancel();
                                // Deletion sends the id of the item captured at tap time and, once
                                // the server returns code 0, removes the row at the captured
                                // position.
                                deleteTeam(team.id, position);
                            }
                        });
                        deleteialog.show();
                        break;
                }
            }
        });
        return adapter;

    }

    public void submitTeam(final int mode, final SpecialVehicleManagementTeamBean team, final int position) {
        // ADD_VEHICLE attaches the new group to the fragment's current parentId. MOFIDY_VEHICLE
        // sends the edited group's own id and parentId. Any other mode leaves the map empty.
        map.clear();
        switch (mode) {
            case ADD_VEHICLE:
                map.put("parentId", parentId);
                map.put("name", team.name);
                map.put("remark", team.remark);
                break;
            case MOFIDY_VEHICLE:
                map.put("groupId", team.id);
                map.put("parentId", team.parentId);
                map.put("name", team.name);
                map.put("remark", team.remark);
                break;
        }
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }

        deleteSubscription = service.saveGroup(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<SpecialVehicleManagement>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Network or parsing failures only show the exception message; the list is left
                // untouched.
                showToast(e.getMessage());
            }

            @Override
            public void onNext(HttpResult<SpecialVehicleManagement> result) {
                // On an add, the list is reloaded from offset 0 so the new group appears in server
                // order. On an edit, only name and remark are copied onto the existing bean, and
                // that row is refreshed, with the adapter accounting for its header.
                if (result.code == 0) {
                    switch (mode) {
                        case ADD_VEHICLE:
                            loadPage(100);
                            break;
                        case MOFIDY_VEHICLE:
                            SpecialVehicleManagementTeamBean bean = mAdapter.getItem(position);
                            bean.name = team.name;
                            bean.remark = team.remark;
                            mAdapter.notifyItemChangedWithHeader(position);
                            break;
                    }
                } else {
                    showToast(result.msg);
                }
            }
        });
    }


    public void deleteTeam(long groupId, final int position) {
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }
        deleteSubscription = service.deleteGroup(groupId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpResult<SpecialVehicleManagement>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                showToast(e.getMessage());
            }

            @Override
            public void onNext(HttpResult<SpecialVehicleManagement> result) {
                if (result.code == 0) {
                    // Removal uses the position captured when delete was tapped.
                    mAdapter.remove(position);
                } else {
                    showToast(result.msg);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_add:
                // Passing null opens the dialog with no existing group; the position argument 0 is
                // never read in ADD_VEHICLE mode.
                final SpecialVehicleTeamInfoEditDialog dialog = new SpecialVehicleTeamInfoEditDialog(mContext, null);
                dialog.setListener(new SpecialVehicleTeamInfoEditDialog.TeamInfoListener() {
                    @Override
                    public void onTeamInfoConfirmed(SpecialVehicleManagementTeamBean item) {
                        dialog.cancel();
                        submitTeam(ADD_VEHICLE, item, 0);
                    }
                });
                dialog.show();

                break;
            case R.id.tv_edit:
                // This button does not edit anything here; it only sends a SPECIAL_VEHICLE_TEAM
                // local broadcast for another receiver to handle.
                Intent intent = new Intent("SPECIAL_VEHICLE_TEAM");
                sendLocalBroadcast(intent);
                break;

            case R.id.tv_notice:
                // The notice screen gets the current parentId, which is 0 until an info broadcast
                // has arrived.
                SpecialVehicleTeamNoticeActivity.launch(mContext, parentId);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Both pending requests are cancelled before the base class tears down, so no callback
        // touches views after destruction.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
