/*
 * Drives a screen of feature tiles: it shows the department name as the title, shows or hides
 * tiles based on a menu fetched from the server, shows an announcement banner, and routes taps to
 * other screens. initData creates the two HTTP service proxies. initView then sets the title and
 * calls loadMenu, which stores the result in menuInfo and passes it to showMenu. onResume reloads
 * the announcement every time the fragment comes back into view. onClick puts most tiles behind an
 * AccountManager permission check on the same code the menu uses. The parking-forensics tile first
 * asks a second service whether the user's phone is registered.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.Refreshable;

import app.api.HomeMenuService;
import app.api.ParkingApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.MenuInfo;
import com.tornerel.trafficpolice.bean.PoliceAnnouncement;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AnalysisActivity;
import com.tornerel.trafficpolice.ui.HomeNoticeActivity;
import com.tornerel.trafficpolice.ui.KeyVehicleActivity;
import com.tornerel.trafficpolice.ui.LawActivity;
import com.tornerel.trafficpolice.ui.ManagementActionActivity;
import com.tornerel.trafficpolice.ui.PoliceDistributionActivity;
import com.tornerel.trafficpolice.ui.SearchHistoryActivity;
import com.tornerel.trafficpolice.ui.SignInActivity;
import com.tornerel.trafficpolice.ui.SpecialVehicleManagementActivity;
import com.tornerel.trafficpolice.ui.carParking.CarListActivity;
import com.tornerel.trafficpolice.ui.courier.CourierListActivity;
import com.tornerel.trafficpolice.ui.dataSharing.FloderDataActivity;
import com.tornerel.trafficpolice.ui.epolice.EPoliceActivity;
import com.tornerel.trafficpolice.ui.illegal.IllegalExposureActivity;
import com.tornerel.trafficpolice.ui.mian.MenuActivity;
import com.tornerel.trafficpolice.ui.queueappointment.QueueListActivity;
import com.tornerel.trafficpolice.ui.routinepatrol.ListActivity;

import home.HomeMenuHelper;

import rx.Subscriber;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

public class HomePageFragment2 extends BaseFragment implements Refreshable {
    public static HomePageFragment2 newInstance() {
        return new HomePageFragment2();
    }

    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_notice_info;

    @FieldOption(required = true)
    private View ll_announcement, iv_signin;
    @FieldOption(required = true)
    private View tv_illegal, tv_accident, tv_direction, tv_vehicle, tv_lock, tv_fast,
            tv_video,
            tv_ban, tv_parking_forensics, tv_service_analysis, tv_courier_supervise, tv_action;

    @FieldOption(required = true)
    private View tv_command, tv_motorbick,
            tv_keypoint, tv_patrol, tv_special_vehicle,
            tv_car_parking_management, tv_data_sharing,
            tv_queque_appointment, tv_e_police, tv_law, tv_line_ball, tv_illegal_exposure
            , tv_shishi_illegal;

    @FieldOption(required = true)
    private View tv_menu_more;
    /**
     * Used for the menu request, the announcement request, and passed to HomeMenuHelper.openMenu
     * by the capture tiles.
     */
    private HomeMenuService homeService;
    /**
     * Used only by queryParkingForensics to ask isRegistered.
     */
    private ParkingApi parkService;

    /**
     * Stays null until loadMenu gets a response with code 0 and non-null data, and is never reset
     * afterwards. The more-menu tile reads it to decide between opening MenuActivity and showing a
     * toast.
     */
    private MenuInfo menuInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_homepage_2;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both proxies come from the same HttpFactory instance, but parkService is built through
        // createSmartParking rather than create.
        homeService = HttpFactory.getInstance(app).create(HomeMenuService.class);
        parkService = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
    }

    @Override
    protected void initView(View view) {
        // loadMenu below uses homeService, so initData must have run before initView; otherwise
        // the call dereferences a null service.
        Account account = AccountManager.getInstance().getAccount();
        tv_title.setText(account.departmentName);
        loadMenu();
    }

    @Override
    public void onClick(View view) {
        // Tiles are matched by view id. Most cases navigate only when checkPermission returns true
        // for the code that showMenu also uses to decide the tile's visibility.
        switch (view.getId()) {
            case R.id.iv_signin://签到
                SignInActivity.start(mContext);
                break;
            case R.id.ll_announcement://显示通知
                // Sends the banner text currently held in tv_notice_info, trimmed.
                // loadAnnouncement put that text there, so a tap before any announcement has
                // loaded sends whatever text the layout holds.
                HomeNoticeActivity.start(mContext, tv_notice_info.getText().toString().trim());
                break;
            case R.id.tv_search://搜索
                SearchHistoryActivity.launchWithType(mContext, 200);
                break;
            // From here down to the fast-processing case, the checked code is also handed to
            // HomeMenuHelper.openMenu together with homeService, so the helper receives the same
            // code that passed the permission check.
            case R.id.tv_illegal://违停
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_PARKING")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_PARKING");
                }
                break;
            case R.id.tv_accident://交通事故
                if (AccountManager.getInstance().checkPermission(mContext, "NORMAL_ACCIDENT_ADD")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "NORMAL_ACCIDENT_ADD");
                }
                break;
            case R.id.tv_direction://逆行
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_REVERSE_PARKING")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_REVERSE_PARKING");
                }
                break;
            case R.id.tv_ban://禁止通行（禁行）
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_THROUGH")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_THROUGH");
                }
                break;
            case R.id.tv_lock://锁车
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_LOCK_PARKING")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_LOCK_PARKING");
                }
                break;
            case R.id.tv_video://视频采集
                if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "VIDEO_COLLECT");
                }
                break;
            case R.id.tv_vehicle://车辆信息采集
                if (AccountManager.getInstance().checkPermission(mContext, "CAR_INFO_ADD")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "CAR_INFO_ADD");
                }
                break;
            case R.id.tv_motorbick://电三轮信息采集
                if (AccountManager.getInstance().checkPermission(mContext, "MOTOR_INFO_ADD")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "MOTOR_INFO_ADD");
                }
                break;
            case R.id.tv_line_ball://压黄色标线
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_INHIBIT_LINE")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_INHIBIT_LINE");
                }
                break;
            case R.id.tv_shishi_illegal://实时采集
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_PARK_COLLECT")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "ILLEGAL_PARK_COLLECT");
                }
                break;
            case R.id.tv_fast://快速处理
                if (AccountManager.getInstance().checkPermission(mContext, "FAST_ACCIDENT_ADD")) {
                    HomeMenuHelper.openMenu(mContext, homeService, "FAST_ACCIDENT_ADD");
                }
                break;
            case R.id.tv_keypoint://重点车辆
                // Navigation happens only when checkPermission returns true. Each permission code
                // is the same string showMenu uses to show or hide that tile.
                if (AccountManager.getInstance().checkPermission(mContext, "IMPORTANT_CAR")) {
                    KeyVehicleActivity.launch(mContext);
                }
                break;
            case R.id.tv_patrol://定点巡逻
                if (AccountManager.getInstance().checkPermission(mContext, "PATROL_MANAGE")) {
                    ListActivity.launch(mContext);
                }
                break;
            case R.id.tv_command://勤务指挥
                if (AccountManager.getInstance().checkPermission(mContext, "POLICE_COMMAND")) {
                    PoliceDistributionActivity.start(mContext);
                }
                break;
            case R.id.tv_e_police://电子警察
                if (AccountManager.getInstance().checkPermission(mContext, "ELE_POLICE_MANAGE")) {
                    EPoliceActivity.start(mContext);
                }
                break;
            case R.id.tv_law://联合执法
                if (AccountManager.getInstance().checkPermission(mContext, "JOINT_LAW_ENFORCEMENT")) {
                    LawActivity.start(mContext);
                }
                break;

            case R.id.tv_car_parking_management://车场采集
                if (AccountManager.getInstance().checkPermission(mContext, "CAR_YARD_COLLECT")) {
                    CarListActivity.launch(mContext);
                }
                break;
            case R.id.tv_special_vehicle://专项车辆管理
                if (AccountManager.getInstance().checkPermission(mContext, "SPECAIL_CAR_MANAGE")) {
                    SpecialVehicleManagementActivity.launch(mContext);
                }

                break;
            case R.id.tv_action://行动管理
                if (AccountManager.getInstance().checkPermission(mContext, "ACTION_MANAGE")) {
                    ManagementActionActivity.launch(mContext);
                }
                break;

            case R.id.tv_queque_appointment://排队预约管理
                if (AccountManager.getInstance().checkPermission(mContext, "BOOKING_RECEIVE")) {
                    QueueListActivity.launch(mContext);
                }
                break;
            case R.id.tv_data_sharing://数据共享
                if (AccountManager.getInstance().checkPermission(mContext, "DATA_SHARE")) {
                    FloderDataActivity.start(mContext);
                }
                break;

            // Unlike the other tiles, no permission is checked here. queryParkingForensics first
            // confirms the phone is registered and checks PARKING_COLLECT only after that.
            case R.id.tv_parking_forensics:
                //停车取证查询
                queryParkingForensics();
                break;

            case R.id.tv_service_analysis://服务分析
                if (AccountManager.getInstance().checkPermission(mContext, "POLICE_MANAGE")) {
                    AnalysisActivity.start(mContext);
                }
                break;
            case R.id.tv_illegal_exposure://非现场曝光
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_EXPOSURE")) {
                    IllegalExposureActivity.launchExposure(mContext, 5008);
                }
                break;
            case R.id.tv_courier_supervise://快递员信息采集
                if (AccountManager.getInstance().checkPermission(mContext, "DELVIERY_MANAGE")) {
                    CourierListActivity.start(mContext);
                }
                break;
            case R.id.tv_menu_more://更多菜单
                // loadMenu is called only from initView, so if that request fails or returns a
                // non-zero code, menuInfo stays null and every tap here shows the toast.
                if (null != menuInfo) {
                    MenuActivity.launch(mContext, menuInfo);
                } else {
                    showToast("\u6b63\u5728\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u518d\u91cd\u8bd5");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 查询当前手机号是否可使用停车取证，可用时再校验权限并进入列表
     */
    public void queryParkingForensics() {
        // The request body is a single-entry map holding the signed-in account's phone.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", AccountManager.getInstance().getAccount().phone);

        // The request runs on the IO scheduler, and its callbacks are observed on the Android main
        // thread, so the Toast and the activity launch below happen on the UI thread.
        parkService
                .isRegistered(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Integer>>() {
                    @Override
                    public void onError(Throwable e) {

                        // Any failure, whether in the network or in parsing, ends with this toast
                        // and no navigation.
                        Toast.makeText(mContext, "\u672a\u77e5\u9519\u8bef\uff0c\u6280\u672f\u4eba\u5458\u6b63\u5728\u4fee\u590d,\u8bf7\u7a0d\u540e\u5728\u8bd5", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(HttpResult<Integer> result) {
                        Integer data = result.data;
                        // Only a data value of exactly 1 continues. For example, 0 shows the
                        // toast. With 1 but no PARKING_COLLECT permission, nothing more happens
                        // here beyond whatever checkPermission does itself.
                        if (result.data == 1) {
                            if (AccountManager.getInstance().checkPermission(mContext, "PARKING_COLLECT")) {
                                // The class name is fully qualified because the routine-patrol
                                // ListActivity is already imported under the same simple name.
                                com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity.start(mContext);
                            }

                        } else {
                            showToast("\u60a8\u6682\u65e0\u6743\u9650\u4f7f\u7528\u6b64\u529f\u80fd");
                        }

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    public void loadMenu() {
        homeService
                .getMenuInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<MenuInfo>>() {

                    @Override
                    public void onNext(HttpResult<MenuInfo> result) {

                        // Only a response with code 0 and non-null data updates menuInfo and the
                        // tiles. Any other response leaves the previous menuInfo and the tile
                        // visibilities unchanged.
                        if (result.code == 0) {
                            if (result.data != null) {
                                menuInfo = result.data;
                                showMenu(menuInfo);
                            }
                        }

                    }

                    // Errors are swallowed, so the tiles keep their layout visibility and menuInfo
                    // stays as it was.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }


    /**
     * 根据数据动态决定是否显示
     */
    private void showMenu(MenuInfo menuInfo) {
        //电子执法模块
        for (MenuInfo.ClassifyMenuInfo item : menuInfo.illList) {
            // Each entry's isOrg flag chooses VISIBLE or GONE for its tile. Codes without a case
            // are skipped, and a tile with no entry in any list keeps the visibility from the
            // layout. The three lists are read without null checks, so the response must contain
            // all of them.
            switch (item.code) {
                case "ILLEGAL_PARKING":
                    tv_illegal.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_PARK_COLLECT":
                    tv_shishi_illegal.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_REVERSE_PARKING":
                    tv_direction.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_LOCK_PARKING":
                    tv_lock.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "CAR_INFO_ADD":
                    tv_vehicle.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_INHIBIT_LINE"://压线
                    tv_line_ball.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "MOTOR_INFO_ADD"://电摩
                    tv_motorbick.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "VIDEO_COLLECT"://视频采集
                    tv_video.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_THROUGH"://禁行
                    tv_ban.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "JOINT_LAW_ENFORCEMENT"://联合执法
                    tv_law.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;

                case "PARKING_COLLECT"://停车取证
                    tv_parking_forensics.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "DELVIERY_MANAGE"://快递员信息采集
                    tv_courier_supervise.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ILLEGAL_EXPOSURE"://非现场处理
                    tv_illegal_exposure.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        //快速处理模块
        for (MenuInfo.ClassifyMenuInfo item : menuInfo.accidentList) {
            // PATROL_MANAGE is handled both here and in the police list.
            switch (item.code) {
                case "NORMAL_ACCIDENT_ADD":
                    tv_accident.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "FAST_ACCIDENT_ADD":
                    tv_fast.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "PATROL_MANAGE":
                    tv_patrol.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        //勤务指挥模块
        for (MenuInfo.ClassifyMenuInfo item : menuInfo.policeList) {
            switch (item.code) {
                case "POLICE_COMMAND"://勤务指挥
                    tv_command.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "CAR_YARD_COLLECT"://车场采集
                    tv_car_parking_management.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "SPECAIL_CAR_MANAGE"://特殊车辆
                    tv_special_vehicle.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "IMPORTANT_CAR"://重点车辆管理
                    tv_keypoint.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ACTION_MANAGE"://行动管理
                    tv_action.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "BOOKING_RECEIVE"://预约管理
                    tv_queque_appointment.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "DATA_SHARE"://数据共享
                    tv_data_sharing.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "ELE_POLICE_MANAGE"://电警管理
                    tv_e_police.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                case "POLICE_MANAGE"://服务分析
                    tv_service_analysis.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
                // policeList is processed after accidentList, so the police entry decides this
                // tile. For example, isOrg true in accidentList but false in policeList leaves
                // tv_patrol GONE.
                case "PATROL_MANAGE"://定点巡逻
                    tv_patrol.setVisibility(item.isOrg ? View.VISIBLE : View.GONE);
                    break;
            }
        }

    }

    /**
     * Does nothing. The menu is loaded once from initView, and the announcement is reloaded in
     * onResume.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void onResume() {
        // Reloading on every resume means a banner switched off on the server disappears the next
        // time the screen is shown.
        super.onResume();
        //加载数据
        loadAnnouncement();
    }

    /**
     * 加载公告
     */
    public void loadAnnouncement() {
        homeService
                .getPoliceAnnouncement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<PoliceAnnouncement>>() {
                    @Override
                    public void onError(Throwable e) {
                        // Hiding the banner on failure keeps stale text out of sight, although
                        // tv_notice_info still holds the earlier content.
                        ll_announcement.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(HttpResult<PoliceAnnouncement> result) {
                        // The banner shows only when all three conditions hold: data is present,
                        // swicth equals 1, and content is non-empty. For example, swicth 1 with
                        // null content hides it.
                        if (null != result.data && result.data.swicth == 1 && !TextUtils.isEmpty(result.data.content)) {
                            ll_announcement.setVisibility(View.VISIBLE);
                            // This text is what the ll_announcement click later reads back and
                            // passes on to HomeNoticeActivity.
                            tv_notice_info.setText(result.data.content);
                        } else {
                            ll_announcement.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

}
