/*
 * Lists key-vehicle search results that the hosting KeycarInfoSearchActivity holds, and opens a
 * vehicle's detail page when a row is tapped. refreshList pulls the current list from that
 * activity and switches between the empty state and the list. A tap passes the row's plate number
 * to showVehicleDetail, which loads the KeyCarInfo through KeyCarRepository behind a progress
 * dialog and then starts KeyCarDetailActivity. searchVehicle looks up a vehicle's location by
 * plate, goes to the same detail path when it is found and shows a hint dialog when it is not.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.adapter.KeyVehicleSearchAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DataCallback;
import app.api.KeyCarRepository;
import app.api.VehicleLocationService;

import app.util.Logger;
import app.util.StringUtils;

import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.bean.KeyVehicle;
import com.tornerel.trafficpolice.bean.KeyVehicleSearch;
import com.tornerel.trafficpolice.dialog.KeycarHintDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.KeycarInfoSearchActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDetailActivity;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.List;

public class KeycarInfoFragment extends RecyclerViewFragment<KeyVehicleSearch> {

    /**
     * These values reach newInstance as "type" and are passed on to KeyVehicleSearchAdapter.
     */
    public static final int TYPE_PLATE = 0;
    public static final int TYPE_NUM = 1;
    private VehicleLocationService service;
    private int type = 0;
    private Subscription searchSubscription;

    /**
     * The type is stored in the arguments Bundle, which the framework keeps when the fragment is
     * re-created; initData reads it back from there.
     */
    public static KeycarInfoFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type",type);
        KeycarInfoFragment fragment = new KeycarInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // getArguments() is non-null only for instances built by newInstance.
        type = getArguments().getInt("type");
        service = HttpFactory.getInstance(app).create(VehicleLocationService.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts in the empty state; the list appears only after refreshList is called.
        mLoadingView.showEmpty();
    }

    @Override
    protected RecyclerBaseAdapter<KeyVehicleSearch> createAdapter() {
        KeyVehicleSearchAdapter adapter = new KeyVehicleSearchAdapter(mContext, type);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Only the plate number of the tapped row is used to fetch the detail.
                KeyVehicleSearch keyVehicleSearch = adapter.getData().get(position);
                showVehicleDetail(keyVehicleSearch.plateNo);
            }
        });
        return adapter;
    }

    @Override
    public void onDestroyView() {
        // The search request is handed to unsubscribe() when the view goes, before its callbacks
        // can touch it.
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * A null list, as when the host is not the search activity or is finishing, clears the
     * adapter, so the empty state is shown.
     */
    public void refreshList() {
        List<KeyVehicleSearch> list = getSearchResults();
        if (list == null) {
            mAdapter.clear();
        } else {
            mAdapter.setData(list);
        }
        if (mAdapter.getData().isEmpty()) {
            mLoadingView.showEmpty();
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private List<KeyVehicleSearch> getSearchResults() {
        // Results are read only while the host is a KeycarInfoSearchActivity that is not
        // finishing; otherwise null is returned.
        if (mContext instanceof KeycarInfoSearchActivity) {
            if (!mContext.isFinishing()) {
                return ((KeycarInfoSearchActivity)mContext).getKeyVehicleList();
            }
        }
        return null;
    }


    private void searchVehicle(final KeyVehicleSearch keyVehicleSearch) {
        // Cancels any earlier search before replacing the reference, so only the latest search can
        // open a detail page or a dialog.
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        searchSubscription = service.getLocationByPlateNo(keyVehicleSearch.plateNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<KeyVehicle>>() {
                    @Override
                    public void onNext(HttpResult<KeyVehicle> httpResult) {
                        // Code 0 with data opens the detail page for the returned plate; any other
                        // response shows the hint dialog for the searched plate; a null result
                        // does nothing.
                        if (httpResult != null) {
                            if (httpResult.code == 0 && httpResult.data != null) {
                                showVehicleDetail(httpResult.data.plateNo);
                            } else {
                                new KeycarHintDialog(mContext,keyVehicleSearch.plateNo).show();
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        // The progress dialog is shown on subscribe and dismissed in both onError
                        // and onCompleted, so it closes on either outcome.
                        showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }
                });
    }

    private void showVehicleDetail(final String plateNo) {
        // An empty plate is logged and returns before any progress dialog is shown, so nothing is
        // left to dismiss.
        if (TextUtils.isEmpty(plateNo)) {
            Logger.log("车牌号为空！");
            return;
        }
        showProgressDialog();
        KeyCarRepository.getInstance(app).loadByPlateNo(plateNo, new DataCallback<KeyCarInfo>() {
            @Override
            public void onData(KeyCarInfo keyCarInfo) {
                // Starts the detail screen with the plate, the fixed value 1, the loaded info and
                // the online status that StringUtils derives from it, then closes the progress
                // dialog.
                KeyCarDetailActivity.start(mContext, plateNo, 1, keyCarInfo, StringUtils.getCarOnlineStatus(keyCarInfo));
                dismissProgressDialog();
            }

            @Override
            public void onError(String msg) {
                // On failure the dialog is closed before the error message is shown.
                dismissProgressDialog();
                showToast(msg);
            }
        });
    }
}
