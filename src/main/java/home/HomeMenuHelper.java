/*
 * Turns the server's home menu list into launchable entries and opens them. filterMenus keeps only
 * the menu codes it recognises and fills each kept HomeMenuInfo in place with an icon, a target
 * activity class name, routing numbers and permission flags. openMenu then builds an Intent from
 * those fields, decides by the flags whether a permission check is needed, and calls
 * clearActionBadge to reset the push counter when the action screen opens. The menuCode overload
 * and checkPermission send a request on the io scheduler, handle the reply on the main thread and
 * finish in openMenu, so openMenu works from fields that filterMenus has already set.
 */
package home;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.api.HomeMenuService;
import app.api.ParkingApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.HomeAllMenuInfo;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.receiver.PushReceiver;
import com.tornerel.trafficpolice.ui.WebActivity;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.action.ActionActivity;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static helpers and keeps no state of its own; the one shared value it touches is the
 * static counter PushReceiver.type101Count.
 */
public class HomeMenuHelper {

  /**
   *过滤掉app不支持显示的菜单
   */
  public static List<HomeMenuInfo> filterMenus(List<HomeMenuInfo> menus) {
    // The result is a new list, in input order, holding the same HomeMenuInfo objects changed in
    // place; an entry whose menuCode matches no branch is dropped, and an empty input gives an
    // empty list.
    List<HomeMenuInfo> list = new ArrayList<>();
    for (HomeMenuInfo info : menus) {
      // Every branch follows one pattern: isOrg chooses the coloured icon or its gray version,
      // activityName names the list screen, and template "2" switches the entry to the collection
      // or entry screen instead.
      if ("ILLEGAL_PARKING".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_illegally;
        } else {
          info.iconId = R.mipmap.main_illegally_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        // In openMenu, subType is sent under the key "type" and threeType under the key "subType";
        // a negative value means that extra is not sent at all.
        info.subType = 0;
        info.threeType = 1;
        // isMenu false together with isAuthByWidget true makes openMenu start the screen directly,
        // without asking AccountManager for permission.
        info.isMenu = false;
        info.isAuthByWidget = true;
        // listCode is always sent as the "listCode" extra, and it is the code checked for
        // permission when an entry has neither menuType "4", isAuthByWidget nor isMenu set.
        info.listCode = "ILLEGAL_LIST";
        // With template "2" the collection screen opens directly: "type" becomes 1, and threeType
        // -1 stops the "subType" extra from being sent.
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity";
          info.subType = 1;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("ILLEGAL_PARK_COLLECT".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_illegally;
        } else {
          info.iconId = R.mipmap.main_illegally_gray;
        }
        info.activityName =
          "com.tornerel.trafficpolice.ui.collectionshishi.IllegallyListShiShiActivity";
        info.subType = 0;
        info.threeType = 1;
        info.isMenu = false;
        info.isAuthByWidget = true;
        // Same layout as ILLEGAL_PARKING, but this code and the two screens it chooses between
        // belong to a separate package.
        info.listCode = "ILLEGAL_PARK_LIST";
        if ("2".equals(info.template)) {
          info.activityName =
            "com.tornerel.trafficpolice.ui.collectionshishi.ParkedCollectShiShiActivity";
          info.subType = 1;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("STREETPARK_MANAGE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_illegally_street;
        } else {
          info.iconId = R.mipmap.main_illegally_street_gray;
        }
        info.activityName =
          "com.tornerel.trafficpolice.ui.collectionshishistreet.IgListShiShiStreetActivity";
        info.subType = 0;
        info.threeType = 1;
        info.isMenu = false;
        info.isAuthByWidget = true;
        // Same layout again, pointing at the street parking list and its collection screen.
        info.listCode = "STREETPARK_LIST";
        if ("2".equals(info.template)) {
          info.activityName =
            "com.tornerel.trafficpolice.ui.collectionshishistreet.PcShiShiStreetActivity";
          info.subType = 1;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("ILLEGAL_REVERSE_PARKING".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_direction;
        } else {
          info.iconId = R.mipmap.main_direction_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        info.subType = 0;
        // Shares IllegallyListActivity with ILLEGAL_PARKING; only threeType tells them apart, for
        // example 1001 is sent as "subType" here against 1 there.
        info.threeType = 1001;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "ILLEGAL_REVERSE_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity";
          // With template "2" the 1001 moves from threeType to subType, so the collection screen
          // receives it as "type" and gets no "subType" extra.
          info.subType = 1001;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("ILLEGAL_INHIBIT_LINE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_line;
        } else {
          info.iconId = R.mipmap.main_line_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        info.subType = 0;
        // 1003 marks the no-crossing-line variant on the shared list screen, and moves to subType
        // for template "2" in the same way as 1001.
        info.threeType = 1003;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "ILLEGAL_INHIBIT_LINE_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity";
          info.subType = 1003;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("ILLEGAL_LOCK_PARKING".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_carlock;
        } else {
          info.iconId = R.mipmap.main_carlock_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        info.subType = 0;
        // 1002 marks the lock variant; 1001, 1002 and 1003 are the only values that tell these
        // three list entries apart.
        info.threeType = 1002;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "ILLEGAL_LOCK_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity";
          info.subType = 1002;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("CAR_INFO_ADD".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_carinfo;
        } else {
          info.iconId = R.mipmap.main_carinfo_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        info.subType = 0;
        info.threeType = 2002;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "CAR_INFO_LIST";
        if ("2".equals(info.template)) {
          // For template "2" car info goes to ParkedEntryActivity rather than the shared
          // collection screen, still with "type" 2002.
          info.activityName = "com.tornerel.trafficpolice.ui.ParkedEntryActivity";
          info.subType = 2002;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("MOTOR_INFO_ADD".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_moto;
        } else {
          info.iconId = R.mipmap.main_moto_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        info.subType = 0;
        info.threeType = 2001;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "MOTOR_INFO_LIST";
        if ("2".equals(info.template)) {
          // Motorbike entries use their own collection screen, with "type" 2001 and no "subType"
          // extra.
          info.activityName = "com.tornerel.trafficpolice.ui.MotorbikeCollectionActivity";
          info.subType = 2001;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("ILLEGAL_THROUGH".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_ban;
        } else {
          info.iconId = R.mipmap.main_ban_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.IllegallyListActivity";
        // Unlike the neighbouring list branches, threeType is not set here, so whether the
        // "subType" extra is sent depends on the value the entry already carries.
        info.subType = 1;
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "THROUGH_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.BanBreakCollectActivity";
          // subType -1 means BanBreakCollectActivity gets no "type" extra.
          info.subType = -1;
        }
        list.add(info);
      } else if ("VIDEO_COLLECT".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_video;
        } else {
          info.iconId = R.mipmap.main_video_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.VideoListActivity";
        // isAuthByWidget is not set here, so unless menuType is "4" or the flag is already true,
        // openMenu checks permission against VIDEO_COLLECT_LIST.
        info.isMenu = false;
        info.listCode = "VIDEO_COLLECT_LIST";
        list.add(info);
      } else if ("JOINT_LAW_ENFORCEMENT".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_law;
        } else {
          info.iconId = R.mipmap.main_law_gray;
        }
        // Branches of this shorter form set only the icon and the activity; subType, threeType and
        // the permission flags keep their prior values, so the route openMenu takes depends on
        // what the entry already carries.
        info.activityName = "com.tornerel.trafficpolice.ui.LawActivity";
        list.add(info);
      } else if ("PARKING_COLLECT".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_car_evidence;
        } else {
          info.iconId = R.mipmap.main_car_evidence_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.Parkingforensics.ListActivity";
        // isJudge is set only in this branch.
        info.isJudge = 1;
        list.add(info);
      } else if ("DELVIERY_MANAGE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_delivery;
        } else {
          info.iconId = R.mipmap.main_delivery_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.courier.CourierListActivity";
        list.add(info);
      } else if ("ILLEGAL_EXPOSURE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_illegal_exposure;
        } else {
          info.iconId = R.mipmap.main_illegal_exposure_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.illegal.IllegalExposureListActivity";
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "EXPOSURE_LIST";
        // subType 5008 is set both before and inside the template check, so either screen receives
        // "type" 5008; threeType is reset to -1 only for template "2".
        info.subType = 5008;
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.illegal.IllegalExposureActivity";
          info.subType = 5008;
          info.threeType = -1;
        }
        list.add(info);
      } else if ("THROUGH_MANAGE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_ban_break;
        } else {
          info.iconId = R.mipmap.main_ban_break_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.home.collection.breackban.BreakBanListAct";
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "THROUGH_COLLECT_LIST";
        if ("2".equals(info.template)) {
          // subType and threeType are left as they were for both screens, so their extras follow
          // the incoming values.
          info.activityName = "com.tornerel.trafficpolice.ui.home.collection.breackban.AddBreakBanAct";
        }
        list.add(info);
      } else if ("NORMAL_ACCIDENT_ADD".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_accident_p;
        } else {
          info.iconId = R.mipmap.main_accident_p_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.home.accident.AccidentListNewActivity";
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "ACCIDENT_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.AccidentEntryActivity";
        }
        // Placed after the template check so that both screens get it: openMenu turns subType 0
        // into isQuickEntry false for template "2", and into accidentTag 0 otherwise.
        info.subType = 0;   // 常规事故进来
        list.add(info);
      } else if ("FAST_ACCIDENT_ADD".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_fast;
        } else {
          info.iconId = R.mipmap.main_fast_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.AccidentListActivity";
        info.isMenu = false;
        info.isAuthByWidget = true;
        info.listCode = "FASTACC_LIST";
        if ("2".equals(info.template)) {
          info.activityName = "com.tornerel.trafficpolice.ui.AccidentEntryActivity";
        }
        // subType 1 becomes isQuickEntry true for template "2", and accidentTag 1 otherwise; that
        // value alone separates fast handling from normal accidents on the shared entry screen.
        info.subType = 1;   // 快处快赔
        list.add(info);
      } else if ("PATROL_MANAGE".equals(info.menuCode)) {// 日常巡逻
        if (info.isOrg) {
          info.iconId = R.mipmap.ic_routine_patrol;
        } else {
          info.iconId = R.mipmap.ic_routine_patrol_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.routinepatrol.ListActivity";
        list.add(info);
      } else if ("IMPORTANT_CAR".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_keypoint;
        } else {
          info.iconId = R.mipmap.main_keypoint_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.KeyVehicleActivity";
        list.add(info);
      } else if ("POLICE_COMMAND".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_police;
        } else {
          info.iconId = R.mipmap.main_police_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.PoliceDistributionActivity";
        list.add(info);
      } else if ("ACTION_MANAGE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_action;
        } else {
          info.iconId = R.mipmap.main_action_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.ManagementActionActivity";
        list.add(info);
      } else if ("SPECAIL_CAR_MANAGE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_special_vehicle;
        } else {
          info.iconId = R.mipmap.main_special_vehicle_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.SpecialVehicleManagementActivity";
        list.add(info);
      } else if ("CAR_YARD_COLLECT".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_car_parking;
        } else {
          info.iconId = R.mipmap.main_car_parking_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.carParking.CarListActivity";
        list.add(info);
      } else if ("DATA_SHARE".equals(info.menuCode)) {
        if (info.isOrg) {
          info.iconId = R.mipmap.main_data_sharing;
        } else {
          info.iconId = R.mipmap.main_data_sharing_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.dataSharing.FloderDataActivity";
        list.add(info);
      }else if ("POLICE_MANAGE".equals(info.menuCode)) {//警情综合
        if (info.isOrg) {
          info.iconId = R.mipmap.main_analysis;
        } else {
          info.iconId = R.mipmap.main_analysis_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.AnalysisActivity";
        list.add(info);
      } else if ("ELE_POLICE_MANAGE".equals(info.menuCode)) {// 电子警察管理
        if (info.isOrg) {
          info.iconId = R.mipmap.main_epolice;
        } else {
          info.iconId = R.mipmap.main_epolice_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.epolice.EPoliceActivity";
        list.add(info);
      } else if ("BOOKING_RECEIVE".equals(info.menuCode)) {     //排队预约
        if (info.isOrg) {
          info.iconId = R.mipmap.ic_main_queue;
        } else {
          info.iconId = R.mipmap.ic_main_queue_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.queueappointment.QueueListActivity";
        list.add(info);
      } else if ("ACTION_MANGE".equals(info.menuCode)) {     //随手办
        if (info.isOrg) {
          info.iconId = R.mipmap.ic_main_action;
        } else {
          info.iconId = R.mipmap.ic_main_action_gray;
        }
        // Copies the pending push count held in PushReceiver into the entry; clearActionBadge sets
        // it back to zero once this screen has been opened.
        info.newCount = PushReceiver.type101Count;
        // Must equal ActionActivity.class.getName(), because clearActionBadge recognises the
        // action screen only by comparing this string.
        info.activityName = "com.tornerel.trafficpolice.ui.home.action.ActionActivity";
        list.add(info);
      } else if ("TASK_MANAGE".equals(info.menuCode)) {    // 交通任务接受
        if (info.isOrg) {
          info.iconId = R.mipmap.main_task;
        } else {
          info.iconId = R.mipmap.main_task_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.home.task.TaskActivity";
        list.add(info);
      } else if ("NOTICE_MANAGE".equals(info.menuCode)) { //请查看公告
        if (info.isOrg) {
          info.iconId = R.mipmap.main_notice_n;
        } else {
          info.iconId = R.mipmap.main_notice_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.HomeNoticeActivity";
        list.add(info);
      } else if ("LOGISTICS_MANAGE".equals(info.menuCode)) { //快递管理
        if (info.isOrg) {
          info.iconId = R.mipmap.main_fast_mail;
        } else {
          info.iconId = R.mipmap.main_fast_mail_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.home.fastmail.FastMailListActivity";
        list.add(info);
      } else if ("ACCIDENT_REPORTS".equals(info.menuCode)) { //事故统计
        if (info.isOrg) {
          info.iconId = R.mipmap.main_data_analysis;
        } else {
          info.iconId = R.mipmap.main_data_analysis_gray;
        }
        info.activityName = "com.tornerel.trafficpolice.ui.home.dataanalysis.DataAnalysisActivity";
        list.add(info);
      }
    }
    return list;
  }

  /**
   * 跳转模块界面
   *
   * @param context 跳转界面的context
   * @param info 模块信息
   */
  public static void openMenu(Context context, HomeMenuInfo info) {

    //第三方站点
    if ("0".equals(info.template)) {
      // Template "0" is treated as an external web page: only url is used, and no class lookup or
      // permission check runs.
      WebActivity.start(context, info.url);
      // clearActionBadge calls equals on activityName, so this path also needs a non-null
      // activityName.
      clearActionBadge(context, info);
      return;
    }

    //直接打开代码匹配的界面
    String activityName = info.activityName;

    try {
      // Reflection resolves the class name chosen by filterMenus; an unknown name throws
      // ClassNotFoundException, which is only printed, so nothing opens.
      Class<?> c2 = Class.forName(activityName);
      Intent it = new Intent(context, c2);
      // Accident menus send subType under their own keys instead of "type": with template "2" it
      // becomes the boolean isQuickEntry (0 gives false, 1 gives true), otherwise it is sent as
      // the int accidentTag.
      if (info.subType >= 0) {    //处理subType
        if ("NORMAL_ACCIDENT_ADD".equals(info.menuCode) || "FAST_ACCIDENT_ADD".equals(
          info.menuCode)) {
          //事故的快捷录入与单页面处理有所区分
          if ("2".equals(info.template)) {
            it.putExtra("isQuickEntry", info.subType != 0);
          } else {
            it.putExtra("accidentTag", info.subType);
          }
        } else {
          it.putExtra("type", info.subType);
        }
      }
      // threeType travels under the key "subType", for example 1001 for reverse parking; a value
      // of -1 leaves it out.
      if (info.threeType >= 0) {  //处理threeType
        it.putExtra("subType", info.threeType);
      }
      it.putExtra("name", info.menuName);
      it.putExtra("menuCode", info.menuCode);
      it.putExtra("listCode", info.listCode);
      // Checks run in this order: menuType "4" or isAuthByWidget opens at once, then isMenu checks
      // permission on menuCode, and otherwise permission is checked on listCode; when the check
      // fails, this method starts nothing.
      if ("4".equals(info.menuType)) {
        context.startActivity(it);
        clearActionBadge(context, info);
      } else if (info.isAuthByWidget) {
        context.startActivity(it);
        clearActionBadge(context, info);
      } else if (info.isMenu) {
        if (AccountManager.getInstance().checkPermission(context, info.menuCode)) {
          context.startActivity(it);
          clearActionBadge(context, info);
        }
      } else {
        if (AccountManager.getInstance().checkPermission(context, info.listCode)) {
          context.startActivity(it);
          clearActionBadge(context, info);
        }
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * 按菜单码打开账号自己的菜单（取"全部"页同一份菜单，界面标题为其名称）
   *
   * @param context 跳转界面的context
   * @param menuCode 菜单码
   */
  public static Subscription openMenu(final Context context, HomeMenuService homeService, final String menuCode) {
    // Each call fetches the whole menu list again, runs the request on the io scheduler and
    // handles the reply on the main thread; the returned Subscription lets the caller cancel it.
    return homeService.getAllMenuInfo()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Subscriber<HttpResult<HomeAllMenuInfo>>() {
        @Override
        public void onNext(HttpResult<HomeAllMenuInfo> result) {
          // A reply without data or without a menu list ends here without opening anything.
          if (result.data == null || result.data.menuList == null) {
            return;
          }
          // The list passes through filterMenus so the match has its activity and flags set; only
          // the first entry whose code equals menuCode opens, and a code that is missing or not
          // recognised opens nothing.
          for (HomeMenuInfo info : filterMenus(result.data.menuList)) {
            if (menuCode.equals(info.menuCode)) {
              openMenu(context, info);
              return;
            }
          }
        }

        // Completion needs no action, since all the work is done in onNext.
        @Override
        public void onCompleted() {

        }

        // A failed request is dropped here, with no message and nothing opened.
        @Override
        public void onError(Throwable e) {

        }
      });
  }

  //打开随手办时清空其推送计数
  private static void clearActionBadge(Context context, HomeMenuInfo info) {
    // Only the action screen triggers a reset; every other menu leaves the counter alone.
    if (info.activityName.equals(ActionActivity.class.getName())) {
      PushReceiver.type101Count = 0;
      // Broadcasting HOME_ACTION after the count is set to zero lets any receiver registered for
      // it refresh.
      context.sendBroadcast(new Intent("HOME_ACTION"));
      // When opened from HomeActivity, that activity is also told that the action screen is now
      // current.
      if (context instanceof HomeActivity) {
        ((HomeActivity) context).setCurrentTo(ActionActivity.class.getName());
      }
    }
  }

  /**
   * 按账号手机号校验权限，通过后打开模块
   *
   * @param context 用于跳转与消息提示
   * @param info 模块信息
   */
  public static Subscription checkPermission(final ParkingApi parkingApi,final Context context, final HomeMenuInfo info) {

    HashMap<String, Object> params = new HashMap<>();
    // The logged-in account's phone number is the only parameter sent, so getAccount() must return
    // an account when this is called.
    String username = AccountManager.getInstance().getAccount().phone;
    params.put("phone", username);

    return parkingApi.isRegistered(params)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Subscriber<HttpResult<Integer>>() {
        @Override
        public void onNext(HttpResult<Integer> result) {
          Integer data = result.data;
          // A value of 1 from isRegistered hands over to openMenu, which may still run its own
          // permission checks; any other value only shows the permission message.
          if (result.data == 1) {
            openMenu(context,info);
          } else {
            Toast.makeText(context, R.string.permission, Toast.LENGTH_SHORT).show();
          }
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
          // Any failure of the request shows a generic retry message instead of opening the menu.
          Toast.makeText(context, "未知错误，技术人员正在修复,请稍后在试", Toast.LENGTH_SHORT).show();
        }
      });
  }
}
