/*
 * Hosts the five-tab main screen. A bottom RadioGroup switches pages of a FragmentFrameLayout and
 * keeps two badges in step with counters held statically in PushReceiver. Startup selects the work
 * tab and routes any NoticeMsg in the launch intent to a tab or detail screen. It also checks for
 * an app update, sets the JPush alias and tags, and starts the WebSocket and, depending on account
 * and preference flags, the location upload services. onNewIntent repeats the notice routing,
 * MSG_NOTIFICATION broadcasts refresh the badges, and onDestroy stops what startup began.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.adapter.MainPagerAdapter;

import app.api.AlarmPlayer;
import app.api.CommonApi;

import app.util.AppUtils;
import app.util.ParkingPresenter;
import app.util.SharedPrefsUtil;

import cn.jpush.android.api.JPushInterface;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.receiver.PushReceiver;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.service.PatrolLocationUploadService;
import com.tornerel.trafficpolice.service.WebSocketService;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.widget.RadioGroup;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Func1;

import rx.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_design_main)
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    @FieldOption
    private FragmentFrameLayout ffl_fragment;
    @FieldOption
    private RadioGroup rg_bottom;
    @FieldOption
    private RadioButton rb_accident;
    @FieldOption
    private TextView tv_msgCount;
    @FieldOption
    private TextView tv_schedule_msg;

    /**
     * Supplies the pages; indexes 0 to 4 follow the tab order in the listener below.
     */
    private MainPagerAdapter adapter;


    /**
     * Time of the last back press that only showed the exit toast; 0 until the first press.
     */
    private long lastPressTime;
    /**
     * Holds only the update check; checkAppUpdate cancels any earlier one before starting a new
     * one.
     */
    private Subscription subscription;
    private CommonApi service;

    /**
     * Handles type 103 notices; its subscriptions are released in onDestroy.
     */
    ParkingPresenter smartPartkingUtil;

    /**
     * Both starters open HomeActivity, not this class; launchHome adds FLAG_ACTIVITY_NEW_TASK so
     * it works from a non-Activity context.
     */
    public static void startHome(Context context) {
        context.startActivity(new Intent(context, HomeActivity.class));
    }

    public static void launchHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Starts the static interval stream defined at the end of this class.
        registerBroadcastReceiver();
        smartPartkingUtil = new ParkingPresenter(app,this);
        AppUtils.setStatusBarDarkMode(this);
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        service = HttpFactory.getInstance(app).create(CommonApi.class);
        ffl_fragment.setFrameAdapter(adapter);
        rg_bottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {
            @Override
            public void onCheckedChanged2(RadioGroup rg, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_homepage:
                        ffl_fragment.setCurrentItem(0);
                        break;
                    case R.id.rb_accident:
                        // Opening the accident tab hides the notice badge and shows
                        // PushReceiver.otherMsgCount on the message badge.
                        updateMsgBadges(PushReceiver.otherMsgCount, 0);
                        ffl_fragment.setCurrentItem(1);
                        break;
                    case R.id.rb_work:
                        //工作台
                        ffl_fragment.setCurrentItem(2);
                        break;
                    case R.id.rb_notice:
                        // The notice tab zeroes otherMsgCount first, so the message badge hides,
                        // and the notice badge shows if type100Count plus type101Count is above 0.
                        PushReceiver.otherMsgCount = 0;
                        //通告
                        updateMsgBadges(0, PushReceiver.type100Count + PushReceiver.type101Count);
                        ffl_fragment.setCurrentItem(3);
                        break;
                    case R.id.rb_mine:
                        //我的
                        ffl_fragment.setCurrentItem(4);
                        break;
                }
            }
        });

        // Only a fresh start defaults to page 2, the work tab; after recreation the restored page
        // is kept.
        if (savedInstanceState == null) {
            ffl_fragment.setCurrentItem(2);
        }
        if (getIntent() != null) {
            if (getIntent().hasExtra("noticeMsg")) {
                NoticeMsg noticeMsg = (NoticeMsg) getIntent().getSerializableExtra("noticeMsg");
                if(noticeMsg != null){
                    // Types 100 and 101 open page 1, and 101 also sets the adapter's selected
                    // position to 1. Type 103 goes to the parking presenter, types 1 to 4 open
                    // detail screens with the notice id, and other types do nothing.
                    switch (noticeMsg.type){
                        case 100:
                            rb_accident.setChecked(true);
                            ffl_fragment.setCurrentItem(1);
                            updateMsgBadges(PushReceiver.otherMsgCount, 0);
                            break;
                        case 101:
                            rb_accident.setChecked(true);
                            ffl_fragment.setCurrentItem(1);
                            adapter.setSelectedPosition(1);
                            updateMsgBadges(PushReceiver.otherMsgCount, 0);
                            break;
                        case 103:
                            smartPartkingUtil.checkPermission();
                            smartPartkingUtil.loadMessage(noticeMsg.id);
                            break;
                        case 1:
                            SpecialCarNoticeActivity.startWithMsgId(mContext, noticeMsg.id);
                            break;
                        case 2:
                            PoliceNoticeActivity.start(mContext, noticeMsg.id);
                            break;
                        case 3:
                            MsgDetailActivity.start(mContext, noticeMsg.id);
                            break;
                        case 4:
                            IllegalCarActivity.start(mContext, noticeMsg.id);
                            break;
                    }
                }
            }
        }
        checkAppUpdate();
        setPushAlias();
        WebSocketService.startSocket(mContext);
        // Location upload runs when work state is 1 or location reporting is on for the account;
        // patrol upload depends only on the upload_gps_patrol preference, which defaults to false.
        if (AccountManager.getInstance().getWorkState() == 1 || AccountManager.getInstance().isOpenReportLocation()) {
            LocationUploadService.start(mContext);
        }
        if ((boolean) SharedPrefsUtil.getValue(getApplication(), "upload_gps_patrol", false)) {
            PatrolLocationUploadService.start(mContext);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (intent.hasExtra("noticeMsg")) {
                NoticeMsg noticeMsg = (NoticeMsg) intent.getSerializableExtra("noticeMsg");
                if(noticeMsg != null){
                    switch (noticeMsg.type){
                        case 100:
                            rb_accident.setChecked(true);
                            ffl_fragment.setCurrentItem(1);
                            updateMsgBadges(PushReceiver.otherMsgCount, 0);
                            break;
                        case 101:
                            rb_accident.setChecked(true);
                            ffl_fragment.setCurrentItem(1);
                            adapter.setSelectedPosition(1);
                            updateMsgBadges(PushReceiver.otherMsgCount, 0);
                            break;
                        case 103:
                            smartPartkingUtil.checkPermission();
                            smartPartkingUtil.loadMessage(noticeMsg.id);
                            break;
                        case 1:
                            SpecialCarNoticeActivity.startWithMsgId(mContext, noticeMsg.id);
                            break;
                        case 2:
                            PoliceNoticeActivity.start(mContext, noticeMsg.id);
                            break;
                        case 3:
                            MsgDetailActivity.start(mContext, noticeMsg.id);
                            break;
                        case 4:
                            IllegalCarActivity.start(mContext, noticeMsg.id);
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Handled by onBroadcastReceived, which refreshes the badges from the PushReceiver
        // counters.
        return new String[]{"MSG_NOTIFICATION"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("MSG_NOTIFICATION".equals(action)) {
            // The open tab's own badge stays hidden. On the accident tab the notice badge is
            // cleared; on the notice tab the message badge hides and otherMsgCount resets; on
            // other tabs both badges reflect the counters.
            if (rg_bottom.getCheckedRadioButtonId() == R.id.rb_accident) {
                updateMsgBadges(PushReceiver.otherMsgCount, 0);
            } else if (rg_bottom.getCheckedRadioButtonId() == R.id.rb_notice) {
                updateMsgBadges(0, PushReceiver.type100Count + PushReceiver.type101Count);
                PushReceiver.otherMsgCount = 0;
            } else {
                updateMsgBadges(PushReceiver.otherMsgCount, PushReceiver.type100Count + PushReceiver.type101Count);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Exiting takes two presses within 2000 ms. A press at t=0 shows the toast and a second at
        // t=1500 exits, but a second press at t=2500 only shows the toast again and restarts the
        // window.
        if (currentTime - lastPressTime > 2000) {
            lastPressTime = currentTime;
            showShortToastRes(R.string.mainExit);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // The socket, alarm player and parking presenter are stopped here because this activity's
        // setup and notice handling started them.
        WebSocketService.stopSocket(mContext);
        AlarmPlayer.getInstance(mContext).stop();
        if(smartPartkingUtil != null){
            smartPartkingUtil.unsubscribeAll();
        }
        super.onDestroy();
    }

    /**
     * Static, so it is shared by all calls; take() reads it when registerBroadcastReceiver
     * subscribes, and each emission later lowers it.
     */
    static int countDown = 100;

    private void checkAppUpdate() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Results come back on the main thread so the dialog can be shown there; errors and
        // completion are ignored.
        subscription = service.getAppVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<HttpResult<AppUpdate>>() {
                    @Override
                    public void onNext(HttpResult<AppUpdate> response) {
                        if (response != null && response.code == 0 && response.data != null) {
                            AppUpdate update = response.data;
                            int localVersion = AppUtils.getAppVersionCode(mContext);
                            // Only a strictly higher server versionCode opens the dialog, e.g.
                            // server 12 against local 11; equal versions show nothing.
                            if (update.versionCode > localVersion) {
                                new AppUpdateDialog(mContext, update).show();
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    private void setPushAlias() {
        final Account account = getCurrentAccount();
        // Skipped when no account is logged in or its id is 0; otherwise the alias is the account
        // id as text.
        if (account == null || account.id == 0) {
            return;
        }
        JPushInterface.setAlias(mContext, 0, String.valueOf(account.id));
        if (!TextUtils.isEmpty(account.JPushTag)) {
            // JPushTag is one string, so the set has one element; sequence numbers 0 and 1 tell
            // the alias and tag calls apart.
            Set<String> set = new HashSet<>(Arrays.asList(account.JPushTag));
            JPushInterface.setTags(mContext, 1, set);
        }
    }

    /**
     * The message badge shows its count, while the notice badge is only shown or hidden; a zero or
     * negative count hides either one.
     */
    private void updateMsgBadges(int msgCount, int noticeCount) {
        if (msgCount <= 0) {
            tv_msgCount.setVisibility(View.INVISIBLE);
        } else {
            tv_msgCount.setVisibility(View.VISIBLE);
            tv_msgCount.setText(String.valueOf(msgCount));
        }
        if (noticeCount <= 0) {
            tv_schedule_msg.setVisibility(View.INVISIBLE);
        } else {
            tv_schedule_msg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Emits a tick each second, up to the countDown value read at subscription. Each tick sleeps
     * ten seconds and then emits 111 from an inner observable on an io thread. Every value that
     * reaches the main thread lowers countDown by one.
     */
    public static void registerBroadcastReceiver() {
        Observable.interval(1, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io())
                .take(countDown).flatMap(new Func1<Long, Observable<Long>>() {
            @Override
            public Observable<Long> call(Long aLong) {
                try {
                    // Blocks the thread delivering this tick for ten seconds before the inner
                    // observable is built.
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("dddddddddddddddddddddddddddy1:" +Thread.currentThread().getName());
                return Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object o) {
                        a((Subscriber<? super Long>) o);
                    }
                    public void a(Subscriber<? super Long> subscriber) {
                        System.out.println("dddddddddddddddddddddddddddy2:" +Thread.currentThread().getName());
                        subscriber.onNext(111L);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Long>() {
            public void onNext(Long o) {
                // Runs on the main thread; take already read countDown, so the decrement affects
                // only later calls.
                countDown--;
                System.out.println("dddddddddddddddddddddddddyyyyycountDown");
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }


}
