/*
 * Shared constants, held in an interface so every field is implicitly public, static and final.
 * They cover server addresses, the status codes that responses carry, list page size, a role key
 * and command operation keys. The nested CollectionType holds the integer codes for each
 * collection type, and BroadcastAction holds the action strings that broadcast senders and
 * receivers must match exactly. Primitive and String constants are inlined where they are read at
 * compile time, so changing one requires recompiling every class that uses it.
 */
package app.util;

public interface Constants {
    /////////////////////////////////////////
    //server url
    boolean DEBUG_MODE = true;

    String APP_NAME = "TrafficPolice";

    /**
     * Holds only the part after the scheme, so a base URL can be formed with any scheme in front.
     */
    String SERVER_URL_SUFFIX = "://server.example/";
    String SERVER_BASE_URL = "http" + SERVER_URL_SUFFIX;

    String PARKING_API_URL = "http://parking.example/api/";

    //返回的状态码
    int CODE_SUCCESS = 100;
    /**
     * Each status code is a distinct int, so a returned code matches at most one of CODE_SUCCESS
     * (100), 101, 102 and CODE_NO_DATA (200).
     */
    int CODE_RELOGIN = 101;
    int CODE_FAILED = 102;
    int CODE_NO_DATA = 200;

    //服务器列表单页大小
    int PAGE_SIZE = 100;

    /**
     * Role values are plain strings, so they are compared by exact value, including case.
     */
    String ROLE_BIG_LEADER = "BIG_LEADER";//总领导

    /**
     * 指令下发
     */
    String TASK_CREATE = "task_create";//下发指令
    /**
     * These task keys are lower-case strings compared by value, and TASK_CREATE plus these three
     * are all distinct.
     */
    String TASK_SEARCH = "task_select_search";//查询指令
    String TASK_REPLY = "task_reply";//评论指令
    String TASK_HANDLE = "task_handle";//处理指令

    /**
     * All int codes here are distinct, so each identifies one type. They sit in the 1xxx to 6xxx
     * ranges apart from TYPE_DEFAULT, and TYPE_CODE_NINE is the one String member.
     */
    interface CollectionType {

        String KEY_COLLECTION_TYPE = "COLLECTION_TYPE";

        /**
         * At 1, TYPE_DEFAULT is below every four-digit code, so it cannot collide with a real
         * type.
         */
        int TYPE_DEFAULT = 1;//请选择

        /**
         * 信息采集
         */
        int TYPE_ILLEGAL_PARKING = 1001;//违章停车 -
        int TYPE_ACCIDENT = 1002;//事故登记 -
        int TYPE_CAR_CHECK = 1003;//车辆检查

        int TYPE_BANNED = 2002;//视频通话记录（禁止逃逸） -

        int TYPE_PARKING = 3001;//停车查询 -
        int TYPE_DIRECTION = 3002;//方向盘抽检 -

        int TYPE_CAR_INFO = 4001;
        int TYPE_LOCK = 4002;//解锁布控

        /**
         * 视频通话
         */
        int TYPE_VIDEO = 2001;
        // 收案审核异常事件
        int TYPE_ABNORMAL = 6001;
        //发起队列通知
        int TYPE_QUEUE = 3014;

        //Notify type
        int TYPE_NOTIFY = 5008;

        /**
         * Unlike the int codes this is a String, so it must be compared with equals.
         */
        String TYPE_CODE_NINE = "9";//所有类型

    }

    /**
     * Matching uses the string value, not the constant name, and the two do not always agree
     * letter for letter. For instance, ACTION_CAR_PARKING_UPDATE carries "CAR_PARKING_UPDATA", so
     * changing a value breaks any receiver filtering on the old string.
     */
    interface BroadcastAction {
        /**
         * Most values are upper case, but ACTION_REPORT_ERROR and ACTION_CONFIRM_REPORT_ERROR are
         * lower case, and action matching is case-sensitive.
         */
        String ACTION_DELETE_ILLEGAL_COLLECTION_CACHE = "DELETE_ILLEGAL_COLLECTION_CACHE";
        /**
         * 订阅执勤完成广播
         */
        String ACTION_POLICE_DISTRIBUTION = "POLICE_DISTRIBUTION";
        /**
         * 停车时更新车辆信息
         */
        String ACTION_CAR_PARKING_UPDATE = "CAR_PARKING_UPDATA";
        /**
         * 添加车辆信息
         */
        String ACTION_CAR_PARKING_ADD = "CAR_PARKING_ADD";
        /**
         * 上报纠错
         */
        String ACTION_REPORT_ERROR = "report_error";
        /**
         * 事故快处
         */
        String ACTION_ACCIDENT_FAST_HANDLE = "ACCIDENT_FAST_HANDLER";
        /**
         * 快处审核
         */
        String ACTION_ACCIDENT_FAST_AUDIT = "ACCIDENT_FAST_AUDIT";
        //智慧停车
        String ACTION_SMART_PARK_OBTAIN = "SMART_PARK_OBTAIN";
        /**
         * 确认上报纠错
         */
        String ACTION_CONFIRM_REPORT_ERROR = "confirm_report_error";
        /**
         * 订阅添加广播
         */
        String ACTION_QUEUE_ADD = "QUEUE_ADD";
        /**
         * 首页添加广播
         */
        String ACTION_HOME_ADD_NORMAL = "HOME_ADD_NORMAL";
        /**
         * 首页操作
         */
        String ACTION_HOME = "HOME_ACTION";
        /**
         * 采集成功广播
         */
        String ACTION_COLLECTION_SUCCESS = "COLLECTION_SUCEESS";
        /**
         * 上一级广播信息
         */
        String ACTION_BROADCAST_FROM = "BROADCAST_FROM";
        /**
         * 删除图片预览
         */
        String ACTION_PHOTO_PREVIEW_DELETE = "PHOTO_PREVIEW_DELETE";
        /**
         * 删除视频预览
         */
        String ACTION_VIDEO_PREVIEW_DELETE = "VIDEO_PREVIEW_DELETE";
        /**
         * 事故登记
         */
        String ACTION_ACCIDENT_ENTRY = "ACCIDENT_ENTRY";
        /**
         * 事故备注
         */
        String ACTION_ACCIDENT_REMARK = "ACCIDENT_REMARK";
        /**
         * 快速登记
         */
        String ACTION_ACCIDENT_ENTRY_FAST = "ACCIDENT_ENTRY_FAST";
        /**
         * 停车信息收集
         */
        String ACTION_PARKED_COLLECTED = "PARKED_COLLECTED";
        /**
         * 方向盘抽检收集
         */
        String ACTION_DIRECTION_COLLECTED = "DIRECTION_COLLECTED";
        /**
         * 车辆信息收集
         */
        String ACTION_CARINFO_COLLECTED = "CARINFO_COLLECTED";
        /**
         * 解锁信息收集
         */
        String ACTION_LOCK_COLLECTED = "LOCK_COLLECTED";
        /**
         * 逃逸视频收集
         */
        String ACTION_BANBREAK_COLLECTED = "BANBREAK_COLLECTED";
        /**
         * 视频上传
         */
        String ACTION_VIDEO_COLLECTED = "VIDEO_COLLECTED";
        /**
         * 消息推送
         */
        String ACTION_MSG_NOTIFICATION = "MSG_NOTIFICATION";
        /**
         * 打开消息推送
         */
        String ACTION_NOTIFICATION_OPEN = "NOTIFICATION_OPEN";
        /**
         * 事故处理
         */
        String ACTION_ACCIDENT_HANDLER = "ACCIDENT_HANDLER";
        /**
         * The fast variant is a separate action, so a receiver registered only for
         * ACTION_ACCIDENT_HANDLER does not get it.
         */
        String ACTION_ACCIDENT_HANDLER_FAST = "ACCIDENT_HANDLER_FAST";
        /**
         * 专项提醒（总领导）
         */
        String ACTION_NOTICE_CONFIRM = "NOTICE_CONFIRM";
        /**
         * 结案消息（总领导）
         */
        String ACTION_NOTICE_COMPLETE = "NOTICE_COMPLETE";
        /**
         * 违法车辆处理（总领导）
         */
        String ACTION_NOTICE_ILLEGALCAR = "NOTICE_ILLEGALCAR";
        /**
         * 发布成功
         */
        String ACTION_PUBLISH = "ACTION_PUBLISH";
        /**
         * 选择通讯录广播
         */
        String ACTION_SELECT_POLICE_ORG = "SELECT_POLICE_ORG";
        /**
         * 关键车辆队伍新增修改信息
         */
        String ACTION_SPECIAL_VEHICLE_TEAM_INFO = "SPECIAL_VEHICLE_TEAM_INFO";
        /**
         * 关键车辆队伍列表
         */
        String ACTION_SPECIAL_VEHICLE_TEAM = "SPECIAL_VEHICLE_TEAM";
        /**
         * 关键车辆列表
         */
        String ACTION_SPECIAL_VEHICLE_LIST = "SPECIAL_VEHICLE_LIST";

        /**
         * 违停采集异常
         */
        String ACTION_ILLEGAL_COLLECTION_ABNORMAL = "ILLEGAL_COLLECTION_ABNORMA";
        /**
         * 保存违停采集缓存
         */
        String ACTION_SAVE_ILLEGAL_COLLECTION_CACHE = "SAVE_ILLEGAL_COLLECTION_CACHE";
    }
}
