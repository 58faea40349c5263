/*
 * Runs the home screen: a collapsing header shows the signed-in account's department, name, phone
 * and round avatar, a tab strip drives a two-page pager, and shortcut icons carry unread badges.
 * Start-up in initAfterViews wires the header scroll animation, routes any push notice carried by
 * the launch intent, checks for an app update, binds the push alias and starts the socket and
 * location upload services. Badge numbers live in static counters on PushReceiver, which clicks,
 * notice routing and the MSG_NOTIFICATION broadcast reset before redrawing through
 * updateBadgeCounts. currentTo records which screen was opened from here, so a broadcast arriving
 * while it is open zeroes that screen's counter, and onResume clears it again.
 */
package com.tornerel.trafficpolice.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CachedFragmentPagerAdapter;

import app.api.AlarmPlayer;
import app.api.CommonApi;

import app.util.AppUtils;
import app.util.ParkingPresenter;
import app.util.SharedPrefsUtil;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.AppUpdate;
import com.tornerel.trafficpolice.bean.NoticeMsg;
import com.tornerel.trafficpolice.dialog.AppUpdateDialog;
import com.tornerel.trafficpolice.fragment.home.HomePageAllFragment;
import com.tornerel.trafficpolice.fragment.main.HomePageFragment;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.receiver.PushReceiver;
import com.tornerel.trafficpolice.service.LocationUploadService;
import com.tornerel.trafficpolice.service.PatrolLocationUploadService;
import com.tornerel.trafficpolice.service.WebSocketService;
import com.tornerel.trafficpolice.ui.IllegalCarActivity;
import com.tornerel.trafficpolice.ui.MsgDetailActivity;
import com.tornerel.trafficpolice.ui.PoliceNoticeActivity;
import com.tornerel.trafficpolice.ui.SearchHistoryActivity;
import com.tornerel.trafficpolice.ui.SettingActivity;
import com.tornerel.trafficpolice.ui.SignInActivity;
import com.tornerel.trafficpolice.ui.SpecialCarNoticeActivity;
import com.tornerel.trafficpolice.ui.home.action.ActionActivity;
import com.tornerel.trafficpolice.ui.home.arrange.ArrangeActivity;
import com.tornerel.trafficpolice.ui.home.contact.ContactActivity;
import com.tornerel.trafficpolice.ui.home.message.MessageActivity;
import com.tornerel.trafficpolice.widget.ExceptionViewPagerFixed;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_home)
public class HomeActivity extends BaseActivity {

    /**
     * viewpager
     */
    CachedFragmentPagerAdapter adapter;
    /**
     * Loaded from the apps string array in registerBroadcastReceiver; its length fixes how many
     * tabs and pages exist and supplies their labels.
     */
    String[] titles;
    @FieldOption
    private ExceptionViewPagerFixed vp;
    @FieldOption(required = true)
    ImageView iv_search, iv_head;
    @FieldOption
    private CoordinatorLayout cd_layout;
    @FieldOption
    private CollapsingToolbarLayout ctb_layout;
    @FieldOption
    private TextView tv_name, tv_phone, tv_department;
    @FieldOption(required = true)
    ImageView iv_sign,
            iv_arrange,//上班编排
            iv_contact,//通讯录
            iv_message;//消息
    @FieldOption
    TextView tv_sign_count,
            tv_arrange_count, //上班编排未读消息数
            tv_contact_count,
            tv_message_count; //其它消息未读消息数

    @FieldOption
    private TabLayout tl_layout;
    @FieldOption
    private View v_tap;
    @FieldOption
    private View v_line;

    @FieldOption
    private AppBarLayout ab_layout;
    @FieldOption
    private Toolbar toolbar;

    //Tab
    int page = 0;

    /**
     * Built in initAfterViews and used by checkAppUpdate for the version request.
     */
    private CommonApi service;
    /**
     * Holds the pending update-check request so it can be cancelled before a new one starts and
     * when the activity is destroyed.
     */
    private Subscription subscription;

    //智能停车
    ParkingPresenter smartPartkingUtil;
    //返回键按下时间
    private long lastPressTime;


    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context such as the application or a
     * service.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, HomeActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this runs
        // ahead of the super call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.initData(savedInstanceState);
    }


    /**
     * Pixel sizes read once in initAfterViews: the expanded top margin (64dp), the full avatar
     * width (56dp) and the collapsed avatar width (35dp), which the offset listener interpolates
     * between.
     */
    int ivMarginTop = 0, ivWidth = 0, ivWidthMin = 0;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        // On Lollipop and later the layout is drawn under a transparent status bar, so the header
        // image reaches the top of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        service = HttpFactory.getInstance(app).create(CommonApi.class);
        smartPartkingUtil = new ParkingPresenter(app, this);
        ivMarginTop = (int) getResources().getDimension(R.dimen.size_64dp);
        ivWidth = (int) getResources().getDimension(R.dimen.size_56dp);
        ivWidthMin = (int) getResources().getDimension(R.dimen.size_35dp);
        // verticalOffset runs from 0 when the header is fully expanded to minus scrollRange when
        // it is fully collapsed; every size below is a linear blend driven by its absolute value.
        ab_layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // A repeated callback with an unchanged offset returns early, avoiding redundant
                // layout passes.
                if(preOffset == verticalOffset) return;
                int scrollRange = ctb_layout.getHeight() - toolbar.getHeight(); //收起时的绝对距离
                // Name and phone fade out as the header collapses; for example, with scrollRange
                // 300 and offset -150 the alpha is 1 - 150/300 = 0.5.
                tv_phone.setAlpha(1 - (Math.abs(verticalOffset) * 1.0f / (scrollRange * 1.0f)));
                tv_name.setAlpha(tv_phone.getAlpha());

                ctb_layout.setBackgroundResource(R.mipmap.ic_home_top_bg);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tv_department.getLayoutParams();
                // The department label rises by up to two thirds of v_tap's height. The product is
                // formed before dividing, so integer truncation stays small: with margin 192,
                // v_tap 90, scrollRange 300 and offset -150, 150*90*2/900 = 30, giving 162.
                params.topMargin = ivMarginTop - Math.abs(verticalOffset)* v_tap.getHeight() * 2/(3 * scrollRange);
                tv_department.setLayoutParams(params);

                ConstraintLayout.LayoutParams ivParams = (ConstraintLayout.LayoutParams) iv_head.getLayoutParams();
                // Avatar width shrinks linearly from ivWidth to ivWidthMin; with 168 and 105
                // pixels at half collapse, 150*63/300 truncates to 31, giving 137.
                ivParams.width = ivWidth - Math.abs(verticalOffset) * (ivWidth - ivWidthMin) / scrollRange;
                // The avatar keeps following the department label's margin and rises a further
                // 5/12 of the minimum width at full collapse.
                ivParams.topMargin = params.topMargin - Math.abs(verticalOffset) * ( ivWidthMin * 5 / 12 ) / scrollRange;
                iv_head.setLayoutParams(ivParams);
                // Only an exact full collapse switches to the second background and hides the
                // divider; any partial offset restores the expanded look.
                if (Math.abs(verticalOffset) == scrollRange) {
                    ctb_layout.setBackgroundResource(R.mipmap.ic_home_top_bg_2);
                    v_line.setVisibility(View.INVISIBLE);

                } else {
                    ctb_layout.setBackgroundResource(R.mipmap.ic_home_top_bg);
                    v_line.setVisibility(View.VISIBLE);
                }
                // Remembered for the early-return check at the top of the next callback.
                preOffset = verticalOffset;
            }
        });

        // Opens the screen for a push notice carried by the launch intent; onNewIntent does the
        // same for notices delivered while this activity already exists.
        handleNoticeIntent(getIntent());

        //获取版本升级
        checkAppUpdate();
        bindPushAlias();

        WebSocketService.startSocket(mContext);
        // Location upload starts when the work state is 1 or location reporting is switched on;
        // patrol upload depends separately on the upload_gps_patrol preference, which defaults to
        // false.
        if (AccountManager.getInstance().getWorkState() == 1 ||
                AccountManager.getInstance().isOpenReportLocation()) {
            LocationUploadService.start(mContext);
        }
        if ((Boolean) SharedPrefsUtil.getValue(getApplication(), "upload_gps_patrol", false)){
            PatrolLocationUploadService.start(mContext);
        }

    }


    /**
     * Starts at 0, matching the fully expanded offset, so an initial callback at offset 0 changes
     * nothing.
     */
    int preOffset = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNoticeIntent(intent); // 启动消息详情
    }

    /**
     * Fills the header from the current account when one exists, then builds the tabs and pager.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        iv_search.setVisibility(View.GONE);

        Account info = AccountManager.getInstance().getAccount();
        if (info != null) {
            // A blank orgName contributes nothing, so the label is just departmentName; otherwise
            // the two are joined without a separator.
            tv_department.setText((TextUtils.isEmpty(info.orgName) ? "" : info.orgName) + info.departmentName);
            tv_name.setText(info.realName);
            tv_phone.setText(info.phone);
            // The avatar is requested at 56dp square, center-cropped and then rounded with a
            // radius of half that size, which yields a circle; the default icon is shown while
            // loading and on failure.
            Glide.with(mContext).load(info.photoUrl).asBitmap().override((int) getResources().getDimension(R.dimen.size_56dp),
                    (int) getResources().getDimension(R.dimen.size_56dp)).
                    transform(new BitmapTransformation[]{new CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext,
                                    ((int) getResources().getDimension(R.dimen.size_56dp)) / 2)}).
                    placeholder(R.mipmap.ic_home_mine)
                    .error(R.mipmap.ic_home_mine)
                    .into(iv_head);
        }
        registerBroadcastReceiver();
    }


    /**
     * Reports through a toast whether the device declares camera hardware and returns the same
     * answer.
     */
    private boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            //具备摄像头硬件
            Toast.makeText(this, "搜索到摄像头硬件", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            //不具备摄像头硬件
            Toast.makeText(this, "不具备摄像头硬件", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen means no child screen is open any more, so later broadcasts
        // must not zero a counter on its behalf.
        currentTo = "";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String[] getBroadcastActions() {
        // MSG_NOTIFICATION is the only action this activity listens for.
        return new String[]{"MSG_NOTIFICATION"};
    }

    /**
     * Class name of the screen last opened from here, or empty when none is open.
     */
    public String currentTo = "";

    /**
     * Zeroes the counter belonging to the screen currently open from here, then redraws both
     * badges with the latest static counts.
     */
    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("MSG_NOTIFICATION".equals(action)) {
            if (MessageActivity.class.getName().equals(currentTo)) {
                PushReceiver.otherMsgCount = 0;
            } else if (ArrangeActivity.class.getName().equals(currentTo)) {
                PushReceiver.type100Count = 0;
            } else if (ActionActivity.class.getName().equals(currentTo)) {
                PushReceiver.type101Count = 0;
                // The action screen also gets a HOME_ACTION broadcast so its content can refresh
                // while it is in front.
                sendBroadcast(new Intent("HOME_ACTION"));
            }
            if (intent.hasExtra("msgType")) {
                // A message of type 101 triggers HOME_ACTION whichever screen is open.
                if (intent.getIntExtra("msgType", 0) == 101) {
                    sendBroadcast(new Intent("HOME_ACTION"));
                }
            }
            // Only the message and arrange counters have badges here; type101Count is reset but
            // never displayed.
            updateBadgeCounts(PushReceiver.otherMsgCount, PushReceiver.type100Count);
        }
    }

    /**
     * The arrange and message shortcuts record currentTo and clear their counter and badge before
     * launching, so the badge is already gone when the user returns; the other shortcuts just
     * navigate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_contact:
                ContactActivity.launchContacts(this);
                break;
            case R.id.iv_arrange:
                currentTo = ArrangeActivity.class.getName();
                PushReceiver.type100Count = 0;
                updateBadgeCounts(PushReceiver.otherMsgCount, PushReceiver.type100Count);
                ArrangeActivity.open(this);
                break;
            case R.id.iv_search:
                SearchHistoryActivity.launchWithType(mContext, 200);
                break;
            case R.id.iv_sign:
                SignInActivity.start(mContext);
                break;
            case R.id.iv_message:
                currentTo = MessageActivity.class.getName();
                PushReceiver.otherMsgCount = 0;
                updateBadgeCounts(PushReceiver.otherMsgCount, PushReceiver.type100Count);
                MessageActivity.launch(this);
                break;
            case R.id.iv_head:
                SettingActivity.launch(mContext);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        // Exit needs two presses within 2000 ms: a press at t shows the toast, a second at t+1500
        // closes the activity, while one at t+2500 only shows the toast again and restarts the
        // window.
        if (curTime - lastPressTime > 2000) {
            lastPressTime = curTime;
            showShortToastRes(R.string.mainExit);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        // Cancels the update request, stops the socket, any playing alarm and the parking
        // subscriptions before the activity goes away.
        if (subscription != null) subscription.unsubscribe();
        WebSocketService.stopSocket(mContext);
        AlarmPlayer.getInstance(mContext).stop();
        if (smartPartkingUtil != null) smartPartkingUtil.unsubscribeAll();
        super.onDestroy();
    }

    //Tab相关

    private void registerBroadcastReceiver() {
        // Although named for a receiver, this builds the pager and tab strip; the adapter keeps
        // its pages through the factory callback.
        titles = getApplicationContext().getResources().getStringArray(R.array.apps);

        //tab 选中监听
        tl_layout.addOnTabSelectedListener(tabSelectedListener);

        adapter = new CachedFragmentPagerAdapter(getSupportFragmentManager(), titles, new CachedFragmentPagerAdapter.FragmentFactory() {
            @Override
            public Fragment createFragment(int position) {
                return HomeActivity.this.createFragment(position);
            }
        });
        // With a cache size of 2 both home pages can stay built while switching tabs.
        adapter.setCacheSize(2);
        vp.setAdapter(adapter);
        tl_layout.setupWithViewPager(vp);
        // Tabs exist only after setupWithViewPager, so custom views are attached here, and each
        // tab's look is set by hand because the listener only reacts to later changes.
        for (int i = 0; i < titles.length; i++) {
            TabLayout.Tab tab = tl_layout.getTabAt(i);
            tab.setCustomView(R.layout.tab_home);
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_tab);
            View indicator = tab.getCustomView().findViewById(R.id.line_indicator);
            setTabSelected(i == page, tv, indicator);
            tv.setText(adapter.getPageTitle(i));
        }
        vp.setCurrentItem(page);
        // Explicit selection makes the tab strip and pager agree on the starting page, 0 by
        // default.
        tl_layout.getTabAt(page).select();
    }

    /**
     * Maps pager positions to fragments: 0 is the home page and 1 the full list; any other
     * position returns null.
     */
    private Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return HomePageFragment.newInstance();
            case 1:
                return HomePageAllFragment.newInstance();
        }
        return null;
    }

    /**
     * Reselecting an already selected tab leaves its appearance unchanged.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            updateTabState(tab, true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTabState(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };


    /**
     * Tabs without a custom view are skipped, since the text and indicator views come only from
     * the tab_home layout attached during setup.
     */
    private void updateTabState(TabLayout.Tab tab, boolean isSelected) {
        if (tab != null && tab.getCustomView() != null) {
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_tab);
            View indicator = tab.getCustomView().findViewById(R.id.line_indicator);
            setTabSelected(isSelected, tv, indicator);
        }
    }

    private void setTabSelected(boolean isSelected, TextView tv, View indicator) {
        if (isSelected) {
            setTabActive(tv, indicator);
        } else {
            setTabInactive(tv, indicator);
        }
    }

    /**
     * The active tab uses dark 17sp text with its underline shown; the inactive style uses grey
     * 15sp text with the underline removed.
     */
    private void setTabActive(TextView tv, View indicator) {
        tv.setSelected(true);
        tv.setTextColor(getColorCompat(R.color.color_333333));
        tv.setTextSize(17);
        indicator.setVisibility(View.VISIBLE);
    }

    private void setTabInactive(TextView tv, View indicator) {
        tv.setTextColor(getColorCompat(R.color.color_999999));
        tv.setTextSize(15);
        indicator.setVisibility(View.GONE);
    }

    //网络请求
    private void checkAppUpdate() {
        // Cancels any earlier check, runs the request on the io scheduler and delivers the result
        // on the main thread; the dialog appears only when the server returns code 0 with data
        // whose versionCode is higher than the installed one, and errors are dropped silently.
        if (subscription != null) subscription.unsubscribe();
        subscription = service.getAppVersion()
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<HttpResult<AppUpdate>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpResult<AppUpdate> result) {
                        if (result != null && result.code == 0) {
                            if (result.data != null) {
                                final AppUpdate data = result.data;
                                int curCode = AppUtils.getAppVersionCode(mContext);
                                if (data.versionCode > curCode) {
                                    new AppUpdateDialog(mContext, data).show();
                                }
                            }
                        }
                    }
                });
    }
    //JPush
    private void bindPushAlias() {
        // Binds the push alias to the account id so notices can target this user, with 0 and 1 as
        // sequence numbers telling the two calls apart; an account id of 0 skips binding entirely.
        Account info = getCurrentAccount();
        if (info != null && info.id != 0) {
            JPushInterface.setAlias(mContext, 0, String.valueOf(info.id));
            if (!TextUtils.isEmpty(info.JPushTag)) {
                // A non-empty JPushTag is registered as a one-element tag set.
                JPushInterface.setTags(mContext, 1, new HashSet<>(Arrays.asList(info.JPushTag)));
            }
        }
    }

    //启动push点击Intent

    private void handleNoticeIntent(Intent intent) {
        // Routes by notice type: 1 to 4 open their detail screens by id, 100 and 101 behave like
        // opening the arrange or action screen with their counters reset, and 103 checks parking
        // permissions before loading that message; other types do nothing.
        if (intent != null && intent.hasExtra("noticeMsg")) {
            NoticeMsg noticeMsg = (NoticeMsg) intent.getSerializableExtra("noticeMsg");
            if (noticeMsg == null) return;
            switch (noticeMsg.type) {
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
                    //违章处理消息
                    IllegalCarActivity.start(mContext, noticeMsg.id);
                    break;
                case 100:
                    currentTo = ArrangeActivity.class.getName();
                    PushReceiver.type100Count = 0;
                    updateBadgeCounts(PushReceiver.otherMsgCount, PushReceiver.type100Count);
                    ArrangeActivity.open(this);
                    break;
                case 101:
                    currentTo = ActionActivity.class.getName();
                    PushReceiver.type101Count = 0;
                    ActionActivity.open(this);
                    sendBroadcast(new Intent("HOME_ACTION"));
                    break;
                case 103:
                    //智能停车
                    smartPartkingUtil.checkPermission();
                    smartPartkingUtil.loadMessage(noticeMsg.id);
                    break;
            }

        }
    }

    /**
     * A count of zero or less hides a badge with INVISIBLE, keeping its space in the layout; a
     * count of 3 shows the text 3.
     */
    private void updateBadgeCounts(int otherMsgCount, int type100Count) {
        if (otherMsgCount <= 0) {
            tv_message_count.setVisibility(View.INVISIBLE);
        } else {
            tv_message_count.setVisibility(View.VISIBLE);
            tv_message_count.setText(String.valueOf(otherMsgCount));
        }

        if (type100Count <= 0) {
            tv_arrange_count.setVisibility(View.INVISIBLE);
        } else {
            tv_arrange_count.setVisibility(View.VISIBLE);
            tv_arrange_count.setText(String.valueOf(type100Count));
        }
    }

    /**
     * Lets code outside this class record the opened screen, with the same effect on
     * onBroadcastReceived as the assignments made in onClick.
     */
    public void setCurrentTo(String to) {
        currentTo = to;
    }
}
