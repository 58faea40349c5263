/*
 * Shows the details of one parking place and controls the button that opens evidence collection
 * for it. start puts the place number and id into the intent, and initData reads them back.
 * initAfterViews then requests the record, or shows the error state if there is no network. A
 * successful reply goes to applyStatus, which picks the sections to show for the place's status,
 * and then to showInfo, which fills in times and amounts and sets up the evidence button from the
 * authority flag. A delayed collection starts a one-second countdown that reloads the record when
 * it ends, and a SMART_PARK_OBTAIN broadcast also reloads it.
 */
package com.tornerel.trafficpolice.ui.Parkingforensics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ParkingApi;

import app.util.AppUtils;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.BerthageInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SmartParkingTokenInterceptor;
import com.tornerel.trafficpolice.ui.SmartParkingCollectActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action0;
import rx.functions.Func1;

import app.util.Logger;

import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 取证详情页
 */
@PageConfig(priority = R.layout.activity_parking_forensics_detail)
public class DetailActivity extends BaseToolbarActivity {

    /**
     * 空闲
     */
    private static final int Free = 0;
    /**
     * 未登记
     */
    private static final int UN_REGISTER = 1;
    /**
     * 已登记
     */
    private static final int REGISTERED = 2;
    /**
     * 已取证
     */
    private static final int EVIDENCE = 3;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    LinearLayout ll_work_order_info;
    @FieldOption
    CardView cv_register_time;
    @FieldOption
    CardView cv_obtain_evidence_time;
    @FieldOption
    CardView cv_park;
    @FieldOption
    TextView tv_entrance_time;
    @FieldOption
    TextView tv_stop_time;
    @FieldOption
    TextView tv_amount_payable;
    @FieldOption
    TextView tv_amount_paid;
    @FieldOption
    TextView tv_unpaid_amount;
    @FieldOption
    TextView tv_obtain_evidence_time;
    @FieldOption
    TextView tv_register_time;
    @FieldOption
    TextView tv_park;
    @FieldOption
    ImageView iv_park;
    @FieldOption
    private TextView tv_title;
    /**
     * Label whose text switches between the obtain-evidence string and the minutes-remaining
     * countdown text.
     */
    @FieldOption(required = true)
    TextView tv_obtian_evidence;
    /**
     * Acts as the evidence button: applyStatus shows it only for the unregistered status, and
     * showInfo and startCountdown make it clickable or grey it out.
     */
    @FieldOption(required = true)
    LinearLayout ll_obtian_evidence;
    @FieldOption
    private LoadingView mLoadingView;


    private HashMap<String, Object> map;
    private ParkingApi service;
    /**
     * Holds the latest record request; each call to loadBerthageInfo replaces it, and onDestroy
     * unsubscribes it.
     */
    private Subscription subscription;
    /**
     * Holds the running countdown, so that a new countdown can cancel the old one and onDestroy
     * can stop it.
     */
    private Subscription countdownSubscription;
    /**
     * Place id, sent as parkPlaceId and passed on to the collection screen.
     */
    private String id;
    private String placenum;
    /**
     * Authority flag from the last record. showInfo treats 1 as collection allowed and 2 as
     * collection delayed, and onClick treats 0 as already dispatched.
     */
    private int isHasQz;

    /**
     * The keys placenum and id must match the keys read in initData.
     */
    public static void start(Context context, String location_number, String park_id) {
        Intent starter = new Intent(context, DetailActivity.class);
        starter.putExtra("placenum", location_number);
        starter.putExtra("id", park_id);
        context.startActivity(starter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        map = new HashMap<>();
        service = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
        placenum = getIntent().getStringExtra("placenum");
        id = getIntent().getStringExtra("id");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The place number from the intent is used as the page title.
        tv_title.setText(placenum);
        // Retry sends the request again only when the network is up; otherwise the error state
        // stays on screen.
        mLoadingView.setOnRetryListener(() -> {
            if (AppUtils.isNetworkAvailable(mContext)) {
                mLoadingView.showLoading();
                loadBerthageInfo();
            }
        });
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadBerthageInfo();
        } else {
            mLoadingView.showError();
        }

    }

    /**
     * 加载详情数据
     */
    private void loadBerthageInfo() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("parkPlaceId", id);
        // The request runs on the io scheduler, and the reply is handled on the main thread, where
        // the views are changed.
        subscription = service.getParkPlaceRecord(parameters)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<HttpResult<BerthageInfo>>() {
                @Override
                public void onNext(HttpResult<BerthageInfo> result) {
                    // Success needs a non-null result, code 1 and the success flag; only then is
                    // the loading view hidden and the record applied.
                    if (result != null && result.code == 1 && result.success) {
                        mLoadingView.setVisibility(View.GONE);
                        applyStatus(result.data);
                    } else {
                        if (result != null) {
                            // Token-related codes show the interceptor's fixed message instead of
                            // the server's message, and every failure ends in the error state so
                            // retry stays possible.
                            if (SmartParkingTokenInterceptor.isToken(result.code)) {
                                showShortToast(SmartParkingTokenInterceptor.tokeString());
                            } else {
                                showShortToast(result.message);
                            }
                        } else {
                            showShortToast("网络异常,请稍后再试");
                        }
                        mLoadingView.showError();
                    }
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // A transport error shows the error state, so the retry listener can start the
                    // next attempt, and the exception is logged.
                    mLoadingView.showError();
                    Logger.error(e.toString());
                }
            });
    }

    private void applyStatus(BerthageInfo info) {
        // A null status skips the visibility switch but still fills in the details; an unknown
        // status also leaves the current visibility unchanged.
        if (info.getStatus() != null) {
            // Status 0 shows only the park card. Status 1 shows the work order info and the
            // evidence button, status 2 shows the work order info and the register time card, and
            // status 3 shows the work order info and the evidence time card. Each case sets all
            // five sections, so a new status fully replaces the previous layout.
            switch (info.getStatus()) {
                case Free:
                    setParkVisible(true);
                    setEvidenceTimeVisible(false);
                    setRegisterTimeVisible(false);
                    setObtainEvidenceVisible(false);
                    setWorkOrderVisible(false);
                    break;
                case UN_REGISTER:
                    setParkVisible(false);
                    setEvidenceTimeVisible(false);
                    setRegisterTimeVisible(false);
                    setObtainEvidenceVisible(true);
                    setWorkOrderVisible(true);
                    break;
                case REGISTERED:
                    setParkVisible(false);
                    setEvidenceTimeVisible(false);
                    setRegisterTimeVisible(true);
                    setObtainEvidenceVisible(false);
                    setWorkOrderVisible(true);
                    break;
                case EVIDENCE:
                    setParkVisible(false);
                    setEvidenceTimeVisible(true);
                    setRegisterTimeVisible(false);
                    setObtainEvidenceVisible(false);
                    setWorkOrderVisible(true);
                    break;
                default:
                    break;
            }
        }
        showInfo(info);
    }

    /**
     * 车位卡片
     *
     * @param visible：是否显示
     */
    public void setParkVisible(boolean visible) {
        // Each visibility helper maps true to VISIBLE and false to GONE, so hidden sections take
        // no layout space.
        if (visible) {
            cv_park.setVisibility(View.VISIBLE);
        } else {
            cv_park.setVisibility(View.GONE);
        }
    }

    public void setWorkOrderVisible(boolean visible) {
        if (visible) {
            ll_work_order_info.setVisibility(View.VISIBLE);
        } else {
            ll_work_order_info.setVisibility(View.GONE);
        }
    }

    public void setRegisterTimeVisible(boolean visible) {
        if (visible) {
            cv_register_time.setVisibility(View.VISIBLE);
        } else {
            cv_register_time.setVisibility(View.GONE);
        }
    }

    public void setEvidenceTimeVisible(boolean visible) {
        if (visible) {
            cv_obtain_evidence_time.setVisibility(View.VISIBLE);
        } else {
            cv_obtain_evidence_time.setVisibility(View.GONE);
        }
    }

    public void setObtainEvidenceVisible(boolean visible) {
        if (visible) {
            ll_obtian_evidence.setVisibility(View.VISIBLE);
        } else {
            ll_obtian_evidence.setVisibility(View.GONE);
        }
    }

    /**
     * 显示车位详情
     */
    public void showInfo(BerthageInfo info) {
        // Stored so that onClick can decide later what a tap on the evidence button does.
        isHasQz = info.getHasQzAuthority();
        //入场时间
        tv_entrance_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", info.getStartTime()));
        //停车时长
        StringBuffer buffer = new StringBuffer();
        // The parking duration joins only the non-zero parts, in day, hour, minute, second order.
        // For 0 days, 2 hours, 0 minutes and 5 seconds the text is 2小时5秒, and a missing diff
        // leaves it empty.
        if (info.getDateDiff() != null) {
            if (info.getDateDiff().getDay() > 0) {
                buffer.append(info.getDateDiff().getDay());
                buffer.append("天");
            }
            if (info.getDateDiff().getHour() > 0) {
                buffer.append(info.getDateDiff().getHour());
                buffer.append("小时");
            }
            if (info.getDateDiff().getMinute() > 0) {
                buffer.append(info.getDateDiff().getMinute());
                buffer.append("分钟");
            }
            if (info.getDateDiff().getSeconde() > 0) {
                buffer.append(info.getDateDiff().getSeconde());
                buffer.append("秒");
            }
        }
        tv_stop_time.setText(buffer.toString());
        //停车费信息
        tv_amount_payable.setText(info.getPayAmount() + "元");
        tv_amount_paid.setText(info.getPayedAmount() + "元");
        tv_unpaid_amount.setText(info.getWaitPayAmount() + "元");
        // An evidence date of 0 or less leaves the previous evidence time text in place.
        if (info.getEvidenceDate() > 0) {
            tv_obtain_evidence_time.setText(DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", info.getEvidenceDate()));
        }
        // Flag 1 enables the button with its normal label and colours. Flag 2 either disables it
        // when the delay is negative or starts a countdown. Any other value leaves the button as
        // it was.
        if (isHasQz == 1) {
            ll_obtian_evidence.setClickable(true);
            tv_obtian_evidence.setText(getResources().getString(R.string.obtain_evidence));
            tv_obtian_evidence.setTextColor(getResources().getColor(R.color.color_f0f0f0));
            ll_obtian_evidence.setBackground(getResources().getDrawable(R.drawable.bg_3396fc_5));
        } else if (isHasQz == 2) {
            if (info.getDelaySecond() < 0) {
                showShortToast("网络异常,请稍后再试");
                ll_obtian_evidence.setClickable(false);
                ll_obtian_evidence.setBackground(getResources().getDrawable(R.drawable.bg_d8d8d8_18));
                tv_obtian_evidence.setTextColor(getResources().getColor(R.color.color_232323));
                tv_obtian_evidence.setText(getResources().getString(R.string.obtain_evidence));
            } else {
                long second = info.getDelaySecond();
                // Minutes are rounded by integer division plus one: 125 seconds gives 2 + 1 = 3
                // minutes, and exactly 120 seconds also gives 3.
                tv_obtian_evidence.setText((int) (second / 60) + 1 + "分钟后才可取证");
                // The countdown also greys out the button and makes it unclickable while it runs.
                startCountdown(info.getDelaySecond());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.iv_return:
                finish();
                break;
            //取证
            case R.id.ll_obtian_evidence:
                // Flags 0 and 2 only show a toast; any other value, including 1, opens the
                // collection screen with the place id and number.
                if (isHasQz == 0) {
                    showShortToast("已派单");
                } else if (isHasQz == 2) {
                    showShortToast("网络异常,请稍后再试");
                } else {
                    SmartParkingCollectActivity.launch(mContext, id, placenum);
                }
                break;
            default:
        }
    }

    private void startCountdown(long second) {
        // Cancelling an earlier countdown stops two timers from both writing the label and both
        // triggering a reload.
        if (countdownSubscription != null) {
            countdownSubscription.unsubscribe();
        }
        // interval emits 0, 1, 2 and so on, one second apart, on the main thread; take keeps
        // second + 1 of them, and map turns each into the seconds left. For second = 3 the label
        // gets 3, 2, 1, 0, the last one four seconds after subscribing.
        countdownSubscription = Observable
            .interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .take((int) second + 1)
            .map(new Func1<Long, Long>() {
                @Override
                public Long call(Long seconds) {
                    return second - seconds;
                }
            }).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Runs at subscription, before the first tick, so the button is greyed out for the
                // whole wait.
                ll_obtian_evidence.setClickable(false);
                ll_obtian_evidence.setBackground(getResources().getDrawable(R.drawable.bg_d8d8d8_18));
                tv_obtian_evidence.setTextColor(getResources().getColor(R.color.color_232323));
            }
        }).subscribe(new Subscriber<Long>() {
            @Override
            public void onNext(Long aLong) {
                onTick(aLong);

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {
                // After the last tick the record is reloaded, so the button state comes from the
                // server again.
                loadBerthageInfo();
            }

            public void onTick(Long second) {
                updateCountdownText(second);
            }
        });
    }

    public void updateCountdownText(long second) {
        // Uses the same rounding as showInfo: 59 seconds shows 1 minute and 60 seconds shows 2. At
        // 0 the normal label returns, but only the reload makes the button clickable again.
        int min = (int) (second / 60) + 1;
        if (second == 0) {
            tv_obtian_evidence.setText(getResources().getString(R.string.obtain_evidence));
        } else {
            tv_obtian_evidence.setText(min + "分钟后才可取证");
        }
    }

    @Override
    protected void onDestroy() {
        // Both subscriptions are stopped before the base teardown, so no callback runs against the
        // views of a destroyed activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (countdownSubscription != null) {
            countdownSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected String[] getBroadcastActions() {
        // Registers for the same action that ListActivity handles; receiving it reloads this
        // record.
        return new String[]{
            "SMART_PARK_OBTAIN"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        if ("SMART_PARK_OBTAIN".equals(action)) {
            loadBerthageInfo();
        }
    }
}
