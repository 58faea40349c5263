/*
 * Shows one special-duty message fetched by id: its time, its text and, when it carries
 * coordinates, a map marker. loadMessage fills msgBean, and showMessage then turns on the map's
 * my-location layer with this activity as its LocationSource. The map then calls activate, which
 * feeds LocationHelper fixes to the map. The first good fix recenters the camera on the user only
 * when the message has no point. The confirm button pauses the alarm, marks an unread message as
 * read and broadcasts NOTICE_CONFIRM with the message id, while the activity's lifecycle callbacks
 * are forwarded to the MapView.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.AlarmPlayer;
import app.api.LocationHelper;
import app.api.MessageApi;

import app.util.Logger;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.MsgBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import app.util.DateUtils;

/*特勤消息*/

@PageConfig(priority = R.layout.activity_specialcar_notice)
public class SpecialCarNoticeActivity extends BaseToolbarActivity implements LocationSource {

    @FieldOption
    private View rl_root;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private MapView mMapView;
    @FieldOption
    private TextView tv_content;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_confirm;

    private MessageApi service;
    private LocationHelper locationService;
    /**
     * hasPoint is set in showMessage. isFirstLocation drops to false after the first recentering,
     * so later fixes never move the camera.
     */
    private boolean hasPoint, isFirstLocation = true;
    /**
     * 0 means no message; startWithMsgId refuses 0, and initData uses 0 as the default.
     */
    private long msgId;
    private AMap aMap;
    /**
     * Set by the map in activate and cleared in deactivate; location fixes reach the map only
     * while it is non-null.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private MsgBean msgBean;
    /**
     * Kept so that onDestroy can cancel a pending load request or read request.
     */
    private Subscription msgSubscription, readSubscription;

    public static void startWithMsgId(Context context, long msgId) {
        if (msgId == 0) return;
        Intent intent = new Intent(context, SpecialCarNoticeActivity.class);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle bundle) {
        msgId = getIntent().getLongExtra("msgId", 0);
        service = HttpFactory.getInstance(app).create(MessageApi.class);
        // Built with a one-shot client option; its listener is attached in bindViews, before any
        // location request starts.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
    }

    @Override
    protected void bindViews(View view) {
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Fixes with a nonzero error code are dropped entirely.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(aMapLocation);
                    }
                    // Recenters at zoom 16 only on the first fix, only if the map exists, and only
                    // if the message had no coordinates, so a message marker keeps the camera.
                    if (isFirstLocation && aMap != null && !hasPoint) {
                        Logger.log("onlocation...");
                        LatLng selfLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(selfLocation, 16f)));
                        isFirstLocation = false;
                    }
                }
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.specialcarNotice2);
        // MapView.onCreate receives the saved state and runs before getMap is called in setupMap.
        mMapView.onCreate(savedInstanceState);
        setupMap();
        // Retry reloads only when online, and shows the loading state first.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadMessage();
                }
            }
        });
        // Without a network the error view is shown at once, and the user retries through it.
        if (checkNetworkAvailable()) {
            loadMessage();
        } else {
            mLoadingView.showError();
        }
    }

    private void setupMap() {
        // The guard keeps a second call from reapplying the settings. Zoom and scale controls and
        // the my-location button are hidden, and the zoom starts at 16.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setScaleControlsEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_confirm:
                // The alarm is paused on every confirm tap, even offline, while the read request
                // needs a network.
                AlarmPlayer.getInstance(mContext).pause();
                if (checkNetworkAvailable()) {
                    confirmMessage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView gets the page's resume, pause, save and destroy calls so that it follows the
        // activity's lifecycle.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Replays the last known fix to the map at once, then starts a fresh location request
        // whose results arrive in the listener set in bindViews.
        locationChangedListener = onLocationChangedListener;
        if (locationService != null) {
            AMapLocation lastLocation = locationService.getLastKnownLocation();
            if (lastLocation != null) {
                locationChangedListener.onLocationChanged(lastLocation);
            }
            locationService.startLocation();
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        // Destroys the helper as well as detaching the listener, so location stops when the map
        // turns off its location layer.
        locationService.destroy();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled before the MapView is destroyed and before
        // super.onDestroy.
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }
        if (msgSubscription != null) {
            msgSubscription.unsubscribe();
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    private void loadMessage() {
        msgSubscription = service.getMsgDetail(msgId)
                                 .subscribeOn(Schedulers.io())
                                 .observeOn(AndroidSchedulers.mainThread())
                                 .subscribe(new Subscriber<HttpResult<MsgBean>>() {
                                     @Override
                                     public void onCompleted() {
                                     }

                                     @Override
                                     public void onError(Throwable e) {
                                         Logger.error(e);
                                         mLoadingView.showError();
                                     }

                                     @Override
                                     public void onNext(HttpResult<MsgBean> value) {
                                         // Every failure path ends in the loading view's error
                                         // state with retry: a null body, an error code or a
                                         // network error. Only success hides the loading view and
                                         // shows rl_root.
                                         if (value != null) {
                                             if (value.code == 0 && value.data != null) {
                                                 rl_root.setVisibility(View.VISIBLE);
                                                 mLoadingView.setVisibility(View.GONE);
                                                 msgBean = value.data;
                                                 showMessage();
                                             } else {
                                                 showShortToast(value.msg);
                                                 mLoadingView.showError();
                                             }
                                         } else {
                                             mLoadingView.showError();
                                         }
                                     }
                                 });
    }

    private void showMessage() {
        // createTime is formatted as a full date and time down to the second.
        tv_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", msgBean.createTime));
        tv_content.setText(msgBean.content);
        // flag 0 marks an unread message and shows the confirm button; INVISIBLE keeps the
        // button's layout space.
        tv_confirm.setVisibility(msgBean.flag == 0 ? View.VISIBLE : View.INVISIBLE);

        // Enabling the my-location layer with this activity as its source makes the map call
        // activate.
        aMap.setMyLocationStyle(LocationHelper.createLocationStyle());
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        // Both coordinates must be non-null for a marker. The location listener also reads
        // hasPoint to skip centering on the user.
        hasPoint = (msgBean.latitude != null) && (msgBean.longitude != null);
        if (hasPoint) {
            Logger.log("msgBean not null...");
            LatLng point = new LatLng(msgBean.latitude, msgBean.longitude);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_leader_point);
            MarkerOptions markerOption = new MarkerOptions()
                                                 .position(point)
                                                 .icon(bitmapDescriptor);
            aMap.addMarker(markerOption);
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(point, 16f)));
        }
    }

    private void confirmMessage() {
        // Already-read messages send nothing, and a pending read request is cancelled before a new
        // one starts.
        if (msgBean.flag != 0) return;
        if (readSubscription != null) {
            readSubscription.unsubscribe();
        }

        readSubscription = service.setMsgRead(msgBean.id)
                                  .subscribeOn(Schedulers.io())
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(new Subscriber<HttpResult<String>>() {
                                      @Override
                                      public void onStart() {
                                          showProgressDialog();
                                      }

                                      @Override
                                      public void onCompleted() {
                                          dismissProgressDialog();
                                      }

                                      @Override
                                      public void onError(Throwable e) {
                                          dismissProgressDialog();
                                          showShortToastRes(R.string.commitError2);
                                      }

                                      @Override
                                      public void onNext(HttpResult<String> value) {
                                          if (value != null) {
                                              if (value.code == 0) {
                                                  // Sets the local flag so that a second tap is
                                                  // ignored, hides the button and notifies receivers
                                                  // with the message id.
                                                  msgBean.flag = 1;
                                                  tv_confirm.setVisibility(View.INVISIBLE);
                                                  Intent intent = new Intent("NOTICE_CONFIRM");
                                                  intent.putExtra("MsgBeanId", msgBean.id);
                                                  sendBroadcast(intent);
                                              } else {
                                                  showShortToast(value.msg);
                                              }
                                          }
                                      }
                                  });
    }
}
