/*
 * Searches for officers, police vehicles or places and sends the picked result back by broadcast.
 * A popup built from mTypeList sets type: 1 and 2 go to LocationApi.searchLocation, and 3 asks
 * AMap Inputtips for place tips limited to city. Every non-empty search is saved as a
 * HistorySearch under 100, the value PoliceSearchHistoryActivity loads. Both result paths fill the
 * same CommandSearchPoliceAdapter, and the loading view shows error or empty states. Tapping a row
 * broadcasts it as "POLICE_DISTRIBUTION" within this package and closes the screen.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.adapter.CommandSearchPoliceAdapter;
import app.adapter.TypeListAdapter;

import app.api.LocationApi;

import app.util.AppUtils;

import app.recycler.RecyclerBaseAdapter;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.CommandPolice;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;
import com.tornerel.trafficpolice.bean.HistorySearch;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令搜索界面
 */
@PageConfig(order = R.layout.actionbar_police_distribution_search)
public class PolicedistributionSearchActivity extends RecyclerViewActivity<CommandSearchPolice>
        implements TypeListAdapter.OnTypeSelectedListener, Inputtips.InputtipsListener {
    @FieldOption(required = true)
    private TextView tv_cancel;
    @FieldOption
    private View rl_actionbar;
    @FieldOption
    private ClearEditText et_search;
    @FieldOption(required = true)
    private TextView tv_type;
    private LocationApi commandService;
    private Subscription subscription;
    private List<TypeBean> mTypeList;
    private TypeSelectPopup popupWindow;
    /**
     * Holds -1 until initAfterViews sets 1. onTypeSelected maps popup positions 0, 1 and 2 to the
     * codes 1, 2 and 3.
     */
    private int type = -1;// 1:人员 2:车辆 3:位置
    /**
     * search holds the text of the latest doSearch, which searchCommandPolice sends. searchName is
     * only the initial text from the intent.
     */
    private String search, searchName;
    /**
     * Limits place tips to this city.
     */
    private String city;

    public static void start(Activity activity, String city, String searchName) {
        // Turning null into "" means getStringExtra("city") is never null inside this screen.
        if (city == null) city = "";
        Intent intent = new Intent(activity, PolicedistributionSearchActivity.class);
        intent.putExtra("city", city);
        intent.putExtra("searchName", searchName);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        city = getIntent().getStringExtra("city");
        searchName = getIntent().getStringExtra("searchName");
        commandService = HttpFactory.getInstance(app).create(LocationApi.class);
        search = null;
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        // The list must exist before the popup is built, and initAfterViews reads entry 0. This
        // relies on bindViews running before initAfterViews.
        mTypeList = new ArrayList<TypeBean>();
        initTypeList();
        popupWindow = new TypeSelectPopup(this, mTypeList, this);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Pre-filled text is not searched at once; a search key action or a type change starts the
        // search.
        if (!TextUtils.isEmpty(searchName)) {
            et_search.setText(searchName);
        }
        // The first entry (police) is marked isShow in initTypeList, and type 1 matches it.
        tv_type.setText(mTypeList.get(0).type);
        type = 1;
        mLoadingView.setVisibility(View.GONE);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    doSearch();
                }
                return false;
            }
        });

        // Retry re-runs doSearch only when the network is available; otherwise nothing happens.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    doSearch();
                }
            }
        });
    }

    private void doSearch() {
        // The text is not trimmed, so text made only of spaces passes the check and is sent and
        // saved.
        search = et_search.getText().toString();
        if (!TextUtils.isEmpty(search)) {
            switch (type) {
                case 1:
                case 2:
                    searchCommandPolice();
                    break;
                case 3:
                    // The tips come back asynchronously through onGetInputtips, which this
                    // activity implements.
                    InputtipsQuery inputquery = new InputtipsQuery(search, city);
                    inputquery.setCityLimit(true);
                    Inputtips inputTips = new Inputtips(mContext, inputquery);
                    inputTips.setInputtipsListener(this);
                    inputTips.requestInputtipsAsyn();
                    break;
                default:
                    break;
            }
            // This is saved for each non-empty search, whatever the type or the outcome of the
            // request.
            new HistorySearch(search, 100).save();
        }
    }

    // 人员命令搜索
    private void searchCommandPolice() {
        // Any earlier search is passed to unsubscribe() before the field is replaced, so only the
        // latest search's reference is kept.
        if (subscription != null)
            subscription.unsubscribe();

        // type is 1 or 2 here. Results arrive on the main thread, because the adapter and views
        // are updated in the handlers.
        subscription = commandService.searchLocation(search, type).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Clearing the adapter stops an earlier result list from showing behind the error
                // view, whose retry calls doSearch.
                mAdapter.clear();
                mRecyclerView.setVisibility(View.GONE);
                mLoadingView.showError();
            }

            @Override
            public void onNext(Object policeHttpResult) {
                handleResult((HttpResult) policeHttpResult);
            }

            private void handleResult(HttpResult<CommandPolice> result) {
                // Only a code 0 reply with a non-empty resultList shows rows. Any other reply,
                // including an empty list, shows the empty view.
                if (result.code == 0 && result.data != null
                        && result.data.resultList != null && result.data.resultList.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    mAdapter.setData(result.data.resultList);
                } else {
                    mLoadingView.showEmpty();
                    mRecyclerView.setVisibility(View.GONE);
                    mAdapter.clear();
                }
            }
        });
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        CommandSearchPoliceAdapter adapter = new CommandSearchPoliceAdapter(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter is raw, so the item is cast to the row type.
                CommandSearchPolice bean = (CommandSearchPolice) mAdapter.getItem(position);
                Intent intent = new Intent("POLICE_DISTRIBUTION");
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(getPackageName());
                intent.putExtra("searchInfo", bean);
                sendBroadcast(intent);
                finish();
            }
        });
        return adapter;
    }

    /**
     * 显示类型选择弹窗
     */
    private void showTypePopup() {
        // Rebuilds the popup if it is missing, using the same type list and listener.
        if (popupWindow == null)
            popupWindow = new TypeSelectPopup(this, mTypeList, this);
        popupWindow.showAsDropDown(rl_actionbar);
    }

    /**
     * The order of these entries sets the popup positions that onTypeSelected maps: 0 is police, 1
     * is vehicle and 2 is place.
     */
    private void initTypeList() {
        mTypeList.clear();
        TypeBean typePerson = new TypeBean();
        typePerson.type = getString(R.string.police);
        typePerson.isShow = true;
        mTypeList.add(typePerson);

        TypeBean typeCar = new TypeBean();
        typeCar.type = getString(R.string.policeCar);
        typeCar.isShow = false;
        mTypeList.add(typeCar);

        TypeBean typeLocation = new TypeBean();
        typeLocation.type = getString(R.string.location);
        typeLocation.isShow = false;
        mTypeList.add(typeLocation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_type:
                showTypePopup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTypeSelected(int position) {
        // type briefly holds the raw position before the switch rewrites it. For example, picking
        // position 2 marks the location entry, sets type to 3, and the search then goes through
        // Inputtips.
        type = position;
        for (TypeBean bean : mTypeList) {
            bean.isShow = false;
        }
        mTypeList.get(position).isShow = true;
        tv_type.setText(mTypeList.get(position).type);
        switch (type) {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;

                break;
            case 2:
                type = 3;
                break;
            default:
                break;
        }
        // Changing the type reruns the search at once if the box holds text, so the list matches
        // the new type.
        popupWindow.dismiss();

        String search = et_search.getText().toString();
        if (!TextUtils.isEmpty(search)) {
            doSearch();
        }
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        // A success with tips shows them. A success with no tips falls through to the empty view.
        // The four listed codes show the error view with retry. Any other code also ends at the
        // empty view.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 正确返回
            if (tipList != null && !tipList.isEmpty()) {
                showTips(tipList);
                return;
            }
        } else if (rCode == 1806 || rCode == 1102 || rCode == 1103 || rCode == 1802) {// 网络错误
            mAdapter.clear();
            mLoadingView.showError();
            return;
        }
        mAdapter.clear();
        mLoadingView.showEmpty();
    }

    private void showTips(List<Tip> tipList) {
        // Each Tip becomes a row with type 3, its point's latitude and longitude, and its name as
        // userName. The mapping runs on the io scheduler, and the result is shown on the main
        // thread.
        Observable.<List<Tip>>just(tipList).map(new Func1<List<Tip>, List<CommandSearchPolice>>() {
                    @Override
                    public List<CommandSearchPolice> call(List<Tip> tipList) {
                        List<CommandSearchPolice> dataList = new ArrayList<CommandSearchPolice>();
                        for (Tip tip : tipList) {
                            CommandSearchPolice bean = new CommandSearchPolice();
                            bean.type = 3;
                            bean.latitude = tip.getPoint().getLatitude();
                            bean.longitude = tip.getPoint().getLongitude();
                            bean.userName = tip.getName();
                            dataList.add(bean);
                        }
                        return dataList;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the mapping throws, for instance on a tip with a null point, the list
                        // is cleared and the empty view is shown.
                        mRecyclerView.setVisibility(View.GONE);
                        mLoadingView.showEmpty();
                        mAdapter.clear();
                    }

                    @Override
                    public void onNext(Object dataList) {
                        showResult((List) dataList);
                    }

                    private void showResult(List<CommandSearchPolice> dataList) {
                        // The list is shown and the loading view hidden before setData, matching
                        // the success branch of searchCommandPolice.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        mAdapter.setData(dataList);
                    }
                });
    }
}
