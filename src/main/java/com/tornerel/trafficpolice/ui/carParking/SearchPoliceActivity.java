/*
 * Lets the user pick a police officer from a list and returns the choice to the calling screen.
 * The list is fetched from the server by searchRemote and kept in infoList. Later keyword searches
 * in searchPolice filter that list locally by realName, and fall back to the server only while
 * nothing is loaded. Tapping a row stores the record through DbUtils and finishes with RESULT_OK,
 * carrying the record under the "police" extra.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.CarParkingPoliceAdapter;

import app.api.CarYardApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;
import app.util.DbUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CarParkingPoliceInfo;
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

@PageConfig(order = R.layout.actionbar_accident_list_search)
public class SearchPoliceActivity extends RecyclerViewActivity<CarParkingPoliceInfo> {
    @FieldOption
    private ClearEditText et_search;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private TextView tv_cancel;
    private String search;
    private HashMap<String, Object> map;
    private CarYardApi service;
    private Subscription subscription;
    private List<CarParkingPoliceInfo> infoList;
    private List<CarParkingPoliceInfo> filterList;


    /**
     * The caller receives the chosen record in onActivityResult under the given request code.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchPoliceActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        service = HttpFactory.getInstance(app).create(CarYardApi.class);
        // searchPolice fills this from the edit box before any request is made.
        search = null;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        et_search.setHint(getString(R.string.search));
        map = new HashMap<>();
        filterList = new ArrayList<>();
        infoList = new ArrayList<>();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The first call finds infoList empty, so it fetches from the server.
        searchPolice();

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    searchPolice();
                }
                return false;
            }
        });

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)){
                    // Switches the loading view back from the error state before searching again.
                    mLoadingView.showLoading();
                    searchPolice();
                }
            }
        });

    }

    // Filters the loaded list locally; loads it from the server when nothing is loaded yet
    private void searchPolice() {
        search = et_search.getText().toString();
        // There are three cases. An empty keyword with data loaded restores the full list. With
        // nothing loaded, the list is fetched from the server, sending the keyword if there is
        // one. Otherwise the loaded list is filtered locally.
        if (TextUtils.isEmpty(search) || infoList.size() <= 0) {
            if (infoList.size() > 0) {
                mAdapter.setData(infoList);
            } else {
                searchRemote();
            }
        } else {
            filterList.clear();
            for (CarParkingPoliceInfo info : infoList) {
                // This is a case-sensitive substring match on realName; for example, the keyword
                // "ab" keeps "xab" and "abc" but not "Ab".
                if (info.realName.contains(search)) {
                    filterList.add(info);
                }
            }
            mAdapter.setData(filterList);
        }
    }

    /**
     * Shows the records saved through DbUtils in place of a server list, or the empty state when
     * none are stored.
     */
    private void loadCachedList() {
        mLoadingView.setVisibility(View.VISIBLE);
        List<CarParkingPoliceInfo> list = DbUtils.getAllCarParkingInfo();
        if (list.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(list);
        } else {
            mLoadingView.showEmpty();
            mRecyclerView.setVisibility(View.GONE);
            mAdapter.clear();
        }
    }

    private void searchRemote() {
        // The list stays hidden while the request runs.
        mLoadingView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        if (subscription != null) {
            subscription.unsubscribe();
        }
        map.clear();
        // The keyword is sent as a realName filter. When it is non-empty, the stored infoList
        // holds only the matches, and later local filtering works within that subset.
        map.put("realName", search);
        subscription = service.getPoliceList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // searchRemote is reached only while infoList is empty, so after a failure
                        // the next search goes to the server again.
                        mAdapter.clear();
                        mRecyclerView.setVisibility(View.GONE);
                        mLoadingView.showError();
                    }

                    private void handleResult(HttpResult<List<CarParkingPoliceInfo>> result) {
                        if (result.code == 0 && result.data != null && result.data.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            // infoList is replaced by the response list, which later local filters
                            // read from.
                            infoList = result.data;
                            mAdapter.setData(infoList);
                        }else {
                            // A non-zero code, null data and an empty list all lead to the empty
                            // state.
                            mLoadingView.showEmpty();
                            mRecyclerView.setVisibility(View.GONE);
                            mAdapter.clear();
                        }
                    }
                });
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        CarParkingPoliceAdapter adapter = new CarParkingPoliceAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CarParkingPoliceInfo bean = (CarParkingPoliceInfo) mAdapter.getItem(position);
                // The picked record is stored before the result is returned to the caller.
                DbUtils.saveCarParkingInfo(bean);
                Intent intent = new Intent();
                intent.putExtra("police", bean);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_cancel:
                // Clearing the box makes searchPolice restore the full loaded list, or fetch it if
                // none is loaded.
                et_search.setText("");
                searchPolice();
                break;
        }
    }

}
