/*
 * Shows the account's clock-in and clock-out history and lets the user clock in or out at their
 * current location. On start it loads the sign list from SignApi, fills the adapter, shows the
 * server date and runs a one-second clock seeded from the server time. A tap in the list stores
 * the requested action in tag, shows progress and asks for a single location fix. The location
 * listener then calls sign, which posts either signIn or signOut. A successful post puts a new
 * record at the top and starts or stops LocationUploadService, and onDestroy cancels all three Rx
 * subscriptions.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.adapter.SigninAdapter;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import app.api.LocationHelper;
import app.api.SignApi;

import app.util.AppUtils;
import app.util.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.SignList;
import com.tornerel.trafficpolice.bean.SigninBean;
import com.tornerel.trafficpolice.dialog.SignOutDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 上下班打卡
 */
@PageConfig(priority = R.layout.activity_signin)
public class SignInActivity extends RecyclerViewActivity<SigninBean> {
    
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private TextView tv_name;
    @FieldOption
    private TextView tv_group;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    
    /**
     * Set up for a single location fix. Its listener, attached in bindViews, is the only caller of
     * sign, so each fix received leads either to one request or to one error toast.
     */
    private LocationHelper locationService;
    /**
     * Written just before a location request and read later by sign when the fix arrives. It
     * carries the user's choice across the asynchronous location step.
     */
    private int tag;//0 - 签入 1 - 签出
    
    private SignApi service;
    /**
     * The request that loads the sign list, made on first start and again on each retry.
     */
    private Subscription subscription;
    /**
     * The ticker behind the on-screen clock, started once the list has loaded.
     */
    private Subscription clockSubscription;
    /**
     * The sign-in or sign-out request in flight; the previous one is cancelled before each new tap
     * is handled.
     */
    private Subscription signSubscription;
    
    public static void start(Context context) {
        Intent starter = new Intent(context, SignInActivity.class);
        context.startActivity(starter);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        // bindViews and initAfterViews use both helpers. locationService must exist before
        // bindViews attaches its listener to it.
        service = HttpFactory.getInstance(app).create(SignApi.class);
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }
    
    @Override
    protected RecyclerBaseAdapter<SigninBean> createAdapter() {
        SigninAdapter adapter = new SigninAdapter(mContext);
        adapter.setListener(new SigninAdapter.SignClickListener() {
            @Override
            public void onSignClick(final int state) {
                // The listener receives the state shown on the tapped item. State 1 means the user
                // is currently working, so the tap signs out; any other value signs in.
                if (!checkNetworkAvailable()) {
                    return;
                }
                // Cancelling a pending request first stops an older response from inserting a
                // second record after this one.
                if (signSubscription != null) {
                    signSubscription.unsubscribe();
                }
                // Signing out needs confirmation through SignOutDialog. Nothing is stored or
                // requested unless the user confirms.
                if (state == 1) {// 工作中点击下班
                    SignOutDialog dialog = new SignOutDialog(mContext);
                    dialog.setListener(new SignOutDialog.SignOutListener() {
                        @Override
                        public void onSignOut(SignOutDialog dialog) {
                            dialog.cancel();
                            
                            // tag is assigned only on confirmation, so dismissing the dialog
                            // leaves the earlier value and sends no request.
                            tag = state;
                            showProgressDialog();
                            locationService.startLocation();
                        }
                    });
                    dialog.show();
                } else {
                    // Signing in skips confirmation and goes straight to the location request.
                    tag = state;
                    showProgressDialog();
                    locationService.startLocation();
                }
            }
        });
        return adapter;
    }
    
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // The list stays hidden until the list request succeeds, so the loading view shows in its
        // place.
        mRecyclerView.setVisibility(View.INVISIBLE);
        int spaceSize = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(spaceSize));
        
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A fix can arrive after the page has been closed; this check stops a request
                // being sent from a finished screen.
                if (isFinishing()) {
                    return;
                }
                
                // Only error code 0 goes on to sign. Any other code closes the progress dialog and
                // reports that the user could not be signed without a location.
                if (aMapLocation.getErrorCode() == 0) {
                    String place = LocationHelper.getAddress(aMapLocation);
                    sign(place, aMapLocation.getLongitude(), aMapLocation.getLatitude());
                } else {
                    dismissProgressDialog();
                    showShortToastRes(R.string.locationErrorNotSign);
                }
            }
        });
    }
    
    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.signinForWork);
        Account account = getCurrentAccount();
        // The account may be null; then the name and group keep their layout defaults, and a
        // missing department leaves only the group unset.
        if (account != null) {
            tv_name.setText(account.realName);
            if (account.departmentName != null) {
                tv_group.setText(account.departmentName);
            }
        }
        
        // Retry reloads only when the network check passes, so tapping it offline changes nothing.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    findLastVisiblePosition();
                }
            }
        });
        
        // With no network the error view shows at once, and loading waits for a retry.
        if (AppUtils.isNetworkAvailable(mContext)) {
            findLastVisiblePosition();
        } else {
            mLoadingView.showError();
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_return) {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The location client is released first, so no late fix can start a request once the
        // subscriptions are cancelled.
        locationService.destroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (signSubscription != null) {
            signSubscription.unsubscribe();
        }
        if (clockSubscription != null) {
            clockSubscription.unsubscribe();
        }
        super.onDestroy();
    }
    
    /**
     * Loads the sign history and the server time. Any failure ends in the error view with retry: a
     * network error, a null result, a non-zero code or missing data. A non-zero code also shows
     * the server message.
     */
    private void findLastVisiblePosition() {
        subscription = service.getSignList()
                              .subscribeOn(Schedulers.io())
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(new Subscriber<HttpResult<SignList>>() {
                                  @Override
                                  public void onCompleted() {
                                  }
    
                                  @Override
                                  public void onError(Throwable e) {
                                      mLoadingView.showError();
                                  }
    
                                  @Override
                                  public void onNext(HttpResult<SignList> result) {
                                      if (result != null) {
                                          if (result.code == 0 && result.data != null) {
                                              mRecyclerView.setVisibility(View.VISIBLE);
                                              mLoadingView.setVisibility(View.INVISIBLE);
        
                                              mAdapter.addAll2(result.data.list);
                                              tv_time.setVisibility(View.VISIBLE);
                                              tv_time.setText(DateUtils.formatMillis("yyyy.MM.dd", result.data.currentTime));
        
                                              // The clock runs from the server's currentTime, not
                                              // the device clock, so the time shown follows the
                                              // server.
                                              startClock(result.data.currentTime);
                                          } else {
                                              showShortToast(result.msg);
                                              mLoadingView.showError();
                                          }
                                      } else {
                                          mLoadingView.showError();
                                      }
                                  }
                              });
    }
    
    /**
     * interval emits 0, 1, 2, … once a second on the main thread, the first after one second. Tick
     * n therefore shows startTime + (n+1)·1000. For example, startTime 08:00:00 shows 08:00:01 on
     * the first tick and 08:00:03 on the third.
     */
    private void startClock(final long startTime) {
        clockSubscription = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                      .subscribe(new Action1<Long>() {
                                          @Override
                                          public void call(Long aLong) {
                                              long time = startTime + (aLong + 1) * 1000;
                                              updateClockView(time);
                                          }
                                      });
    }
    
    private void updateClockView(long time) {
        if (mRecyclerView == null) {
            return;
        }
        // Only the holder at adapter position 0 is updated, and only when it is a BaseViewHolder
        // of view type 273. If that row is scrolled off screen the lookup returns null and the
        // tick is skipped.
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder instanceof BaseViewHolder) {
            if (viewHolder.getItemViewType() == 273) {
                ((BaseViewHolder) viewHolder).setText(R.id.tv_time, DateUtils.formatMillis("HH:mm:ss", time));
            }
        }
    }
    
    // 打卡
    private void sign(final String place, double lng, double lat) {
        // The request is chosen from tag, which also sets the new work state. tag 0 posts signIn
        // and leads to state 1; tag 1 posts signOut and leads to state 0.
        Observable<HttpResult<Long>> observable;
        if (tag == 0) {
            observable = service.signIn(place, lng, lat);
        } else {
            observable = service.signOut(place, lng, lat);
        }
        // signState and errorRes are captured now, so the callbacks use this request's values even
        // if tag changes before the response arrives.
        final int signState = tag == 0 ? 1 : 0;
        final int errorRes = tag == 0 ? R.string.signinError : R.string.signoutError;
        signSubscription = observable.subscribeOn(Schedulers.io())
                                     .observeOn(AndroidSchedulers.mainThread())
                                     .subscribe(new Subscriber<HttpResult<Long>>() {
                                         @Override
                                         public void onCompleted() {
                                             // Both onCompleted and onError close the progress
                                             // dialog, so it also closes when onNext gets a null
                                             // result.
                                             dismissProgressDialog();
                                         }
                                         
                                         @Override
                                         public void onError(Throwable e) {
                                             dismissProgressDialog();
                                             showShortToastRes(errorRes);
                                         }
                                         
                                         @Override
                                         public void onNext(HttpResult<Long> result) {
                                             if (result != null) {
                                                 dismissProgressDialog();
                                                 if (result.code == 0) {
                                                     // The new record, built from the new state, the
                                                     // place and result.data, goes in at position 0, the
                                                     // top of the list.
                                                     SigninBean bean = new SigninBean(signState, place, result.data);
                                                     mAdapter.insert(0, bean);
                                                     
                                                     // Work state and background upload change only after
                                                     // the server has accepted the action.
                                                     updateLocationService(signState);
                                                 } else {
                                                     showShortToast(result.msg);
                                                 }
                                             } else {
                                                 showShortToastRes(errorRes);
                                             }
                                         }
                                     });
    }
    
    /**
     * Stores the new work state and keeps LocationUploadService running only while the state is 1;
     * state 0 stops it.
     */
    private void updateLocationService(int state) {
        AccountManager.getInstance().setWorkState(state);
        if (state == 1) {
            LocationUploadService.start(mContext);
        } else {
            LocationUploadService.stop(mContext);
        }
    }
}
