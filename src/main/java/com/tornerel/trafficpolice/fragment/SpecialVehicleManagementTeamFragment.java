/*
 * Shows a pageable, pull-to-refresh list of special vehicle teams from DutyService.listGroups, and
 * keeps a blank bean as the last row to act as the "add team" entry. loadTeams handles the first
 * load, refresh and load-more cases, and shares the map, start, count, isLoading and hasNextPage
 * fields with the rest of the class. saveTeam adds or renames a team through saveGroup and reruns
 * the first load on success. The chosen team's id goes out as a SPECIAL_VEHICLE_TEAM_INFO local
 * broadcast, and a SPECIAL_VEHICLE_TEAM broadcast opens the rename dialog for that team. Requests
 * run on the io scheduler and their results are handled on the main thread.
 */
package com.tornerel.trafficpolice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import app.adapter.SpecialVehicleTeamAdapter;

import app.api.DutyService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.fragment.RefreshRecyclerViewFragment;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;
import com.tornerel.trafficpolice.dialog.SpecialVehicleTeamEditDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

public class SpecialVehicleManagementTeamFragment extends RefreshRecyclerViewFragment<SpecialVehicleManagementTeamBean> {
    private DutyService service;
    private Subscription subscription;
    private Subscription deleteSubscription;
    /**
     * One request map is reused by saveTeam and loadTeams, and each clears it before filling it,
     * so keys from one request never leak into the next.
     */
    private HashMap<String, Object> map;
    /**
     * Holds the currently selected team. It stays null until a first load returns rows or a
     * non-placeholder item is clicked, and broadcasts are ignored while it is null.
     */
    private SpecialVehicleManagementTeamBean teamBean;
    public static  SpecialVehicleManagementTeamFragment newInstance(){
        SpecialVehicleManagementTeamFragment fragment=new SpecialVehicleManagementTeamFragment();
        return fragment;
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service=HttpFactory.getInstance(app).create(DutyService.class);
        map=new HashMap<>();
        // Sets the page size, which is sent as "length" on every list request.
        count=100;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A retry does nothing while the network is down, so the error view stays until a retry
        // happens with a connection.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if(AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadTeams(100);
                }
            }
        });
        // Starts with a first load (type 100) when the network check passes. Otherwise it goes
        // straight to the error view and waits for a retry.
        if (checkNetwork()) {
            loadTeams(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"SPECIAL_VEHICLE_TEAM"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if("SPECIAL_VEHICLE_TEAM".equals(action) && teamBean != null){
            // This reopens the dialog in rename mode for the current team, once a first load that
            // returned rows or an item click has set teamBean.
            showEditDialog(101,teamBean.name,teamBean.id);
        }
    }

    /**
     * type and id are final so the listener can pass them to saveTeam. Confirming a name saves it
     * and then dismisses the dialog.
     */
    private void showEditDialog(final int type,String name,final long id){
        final SpecialVehicleTeamEditDialog dialog=new SpecialVehicleTeamEditDialog(mContext,name);
        dialog.setListener(new SpecialVehicleTeamEditDialog.TeamEditListener() {
            @Override
            public void onTeamNameConfirmed(String name) {
                saveTeam(type,name,id);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    // type 100 adds a new team, 101 renames the team with the given id
    public void saveTeam(int type,String name,long id){
        // Clearing drops the start and length keys left by loadTeams. A type other than 100 or 101
        // would send an empty map.
        map.clear();
        switch (type){
            case 100:
                map.put("name",name);
                break;

            case 101:
                map.put("groupId",id);
                map.put("name",name);
                break;
        }
        // Any save still pending is cancelled first, so only the latest save's result can trigger
        // a reload.
        if(deleteSubscription!=null)deleteSubscription.unsubscribe();
        deleteSubscription=service.saveGroup(map)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        // The cast is unchecked because saveGroup's result arrives as a plain
                        // Object.
                        handleResult((HttpResult<SpecialVehicleManagement>) o);
                    }
                    public void handleResult(HttpResult<SpecialVehicleManagement> result) {
                        // On success the list is reloaded as a first load, which reselects the
                        // first row and broadcasts its id.
                        if(result.code==0){
                            loadTeams(100);
                        }else{
                            showToast(result.msg);
                        }
                    }
                });
    }
    // type 100: first load, 101: pull to refresh, 102: load more
    private void loadTeams(final int type) {
        map.clear();
        // Only load more (102) keeps the current start. The first load and refresh always request
        // from offset 0.
        if (type != 102) {
            start = 0;
        }
        map.put("start", start);
        map.put("length", count);
        // The subscription is kept only so onDestroy can cancel the list request.
        subscription = service.listGroups(map)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onCompleted() {

                        // Only a refresh has a spinner to stop here. isLoading is cleared for
                        // every type once the stream completes.
                        switch (type) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure shows in a different place for each type: the error view for
                        // a first load, a stopped spinner for a refresh, and only the toast for
                        // load more.
                        switch (type) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                        showToastResId(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<HttpList<SpecialVehicleManagementTeamBean>>) o);
                    }

                    public void handleResult(HttpResult<HttpList<SpecialVehicleManagementTeamBean>> result) {
                        // A null result changes nothing in the UI. onCompleted still runs
                        // afterwards and clears isLoading.
                        if(result!=null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<SpecialVehicleManagementTeamBean> data = result.data;
                                if (data.list == null || data.list.isEmpty()) {
                                    switch (type) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            // An empty first load also drops rows left from
                                            // earlier, such as those present before a save
                                            // triggered the reload. Only the "add team" entry
                                            // stays, so the first team can be added.
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
                                            mAdapter.insert(0, new SpecialVehicleManagementTeamBean());
                                            break;

                                        case 101:
                                            // An empty refresh leaves only the "add team" entry,
                                            // sets footer state 0 and resets start to 0.
                                            mAdapter.clear();
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.insert(0, new SpecialVehicleManagementTeamBean());
                                            mAdapter.setFooterState(0);
                                            start = 0;
                                            break;

                                        case 102:
                                            // An empty page during load more ends paging and sets
                                            // footer state 1.
                                            hasNextPage = false;
                                            mAdapter.setFooterState(1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                } else {
                                    // the trailing empty item is the "add team" entry
                                    switch (type) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            data.list.add(new SpecialVehicleManagementTeamBean());
                                            mAdapter.setData(data.list);
                                            // The size includes the appended placeholder, so it is
                                            // one more than the rows received and is reduced by one
                                            // here. For example, with total 7 and 5 rows returned,
                                            // the adapter holds 6, and 7 > 5 means another page
                                            // exists. With total 5 and 5 rows, 5 > 5 is false.
                                            hasNextPage = data.total > mAdapter.getData().size() - 1;
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            // The first returned team becomes the selection and
                                            // its info is opened without a click.
                                            teamBean=data.list.get(0);
                                            openTeamInfo(teamBean.id);
                                            break;

                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            data.list.add(new SpecialVehicleManagementTeamBean());
                                            mAdapter.setData(data.list);
                                            // Uses the same placeholder-adjusted check as the
                                            // first load. With total 12 and 10 rows, the adapter
                                            // holds 11, and 12 > 10 sets footer state 0.
                                            hasNextPage = data.total > mAdapter.getData().size() - 1;
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            // start is reset so the next load more begins again
                                            // from the refreshed first page.
                                            start = 0;
                                            break;
                                        case 102:
                                            // Signals removal of the last position, where the
                                            // previous page's placeholder sits, before the new
                                            // rows plus a fresh placeholder are appended through
                                            // addAll2.
                                            mAdapter.notifyItemRemoved(mAdapter.getItemCount() - 1);
                                            data.list.add(new SpecialVehicleManagementTeamBean());
                                            mAdapter.addAll2(data.list);
                                            // This comparison uses the full adapter size,
                                            // placeholder included, and does not subtract one as
                                            // the other two cases do.
                                            hasNextPage = data.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }
                                }
                            } else {
                                // Reached when code is non-zero or data is null. The server
                                // message is shown after the same per-type handling as in onError.
                                switch (type) {
                                    case 100:
                                        mLoadingView.showError();
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }
                                showToast(result.msg);
                            }
                        }
                    }

                });
    }


    @Override
    protected void onRefresh() {
        // A refresh started while a load is running is dropped at once and its spinner stopped, so
        // two list requests never overlap from this path.
        if(isLoading){
            mRefreshLayout.setRefreshing(false);
            return;
        }
        loadTeams(101);

    }

    @Override
    protected void loadData(int offset, int limit) {
        // The offset and limit are not sent on. The request is built from the start and count
        // fields inside loadTeams.
        super.loadData(offset, limit);
        loadTeams(102);
    }

    @Override
    protected RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> createAdapter() {
        final SpecialVehicleTeamAdapter adapter=new SpecialVehicleTeamAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The last position is treated as the "add team" entry and opens the dialog for a
                // new team, with no name and id 0.
                if(position==mAdapter.getItemCount()-1){
                    showEditDialog(100,null,0L);
                }else{
                    // Any other row is highlighted, stored as teamBean for later rename
                    // broadcasts, and its id is broadcast.
                    adapter.setSelectedIndex(position);
                    teamBean=mAdapter.getItem(position);
                    openTeamInfo(teamBean.id);
                }
            }
        });
        return adapter;
    }

    private void openTeamInfo(long parentId){
        // Listeners receive the team id under the "parentId" extra.
        Intent intent=new Intent("SPECIAL_VEHICLE_TEAM_INFO");
        intent.putExtra("parentId",parentId);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Only the list request is cancelled here, and the superclass teardown runs afterwards.
        if(subscription!=null)subscription.unsubscribe();
        super.onDestroy();
    }
}
