/*
 * Static query and delete helpers over the LitePal ORM for records cached on the device.
 * Day-scoped queries format today's date with DateUtils as "yyyy-MM-dd" and match the creatTime
 * column with LIKE against that prefix plus "%". User-scoped queries add the current user id from
 * AccountManager and a type code bound as a string. The count, list and latest helpers for a given
 * type therefore see the same rows. Cleanup either clears whole cache tables or keeps only today's
 * violation and accident rows, while search history and parking info are kept with their own
 * filters.
 */
package app.util;

import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.CarParkingPoliceInfo;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;
import com.tornerel.trafficpolice.bean.HistorySearch;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.StepBean;

import java.util.List;

import org.litepal.LitePal;

public class DbUtils {

    private static final String TAG = "DBLiteUtils";

    /**
     * 获取今日步数
     *
     * @return
     */
    public static int getTodayStep() {
        // No "%" is appended here, so LIKE matches only a creatTime equal to the date string
        // itself, unlike the prefix matches elsewhere in this class.
        String todayDate = DateUtils.formatCurrentTime("yyyy-MM-dd");
        StepBean stepBean = LitePal.where("creatTime like ? ", todayDate)
                .findFirst(StepBean.class);
        int step = 0;
        if (stepBean != null) {
            // The step count is stored as text, so an empty or non-numeric value makes
            // Integer.parseInt throw NumberFormatException. With no row for today the result is 0.
            step = Integer.parseInt(stepBean.getStep());
        }
        return step;
    }


    /**
     * 获取今日步数 (返回实体类)
     *
     * @return
     */
    public static StepBean getTodayStepBean() {
        String todayDate = DateUtils.formatCurrentTime("yyyy-MM-dd");
        // Uses the same filter as getTodayStep but returns the row itself, or null when none
        // matches.
        return LitePal.where("creatTime like ? ", todayDate)
                .findFirst(StepBean.class);
    }

    /**
     * 根据ID删除数据
     *
     * @param clazz
     * @param id
     */
    public static void deleteById(Class<?> clazz, long id) {
        // Deletes the row of the given model class with that primary key; the affected-row count
        // LitePal returns is discarded.
        LitePal.delete(clazz, id);
    }

    /**
     * 删除缓存数据
     */
    public static void deleteCacheRecords() {
        // Both caches are cleared for every user and every date.
        LitePal.deleteAll(IllegalCollectionBean.class);
        LitePal.deleteAll(AccidentDetail.class);
    }

    /**
     * 删除数据库旧记录
     */
    public static void deleteOldRecords() {
        //删除违停记录
        LitePal.deleteAll(IllegalCollectionBean.class, "creatTime not like ?", DateUtils.formatCurrentTime("yyyy-MM-dd") + "%");
        //删除事故记录
        LitePal.deleteAll(AccidentDetail.class, "creatTime not like ? ", DateUtils.formatCurrentTime("yyyy-MM-dd") + "%");
    }


    /**
     * 查询今日事故数
     *
     * @return
     */
    public static int countAccidentsToday(int type) {
        // select("id") loads only the id column because only the list size is used. A row created
        // today by another user or with another type is not counted.
        List<AccidentDetail> accidentDetails = LitePal.select("id")
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(type), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").find(AccidentDetail.class);
        // A null list counts as zero.
        return accidentDetails != null ? accidentDetails.size() : 0;
    }

    /**
     * 获取今日事故列表
     *
     * @return
     */
    public static List<AccidentDetail> getAccidentsToday(int type) {
        // Uses the same filter as countAccidentsToday but loads whole rows.
        List<AccidentDetail> accidentDetails = LitePal
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(type), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").find(AccidentDetail.class);
        return accidentDetails;
    }

    /**
     * 获取最新事故信息
     *
     * @return
     */
    public static AccidentDetail getLatestAccident(int type) {
        // findLast returns the last matching row, or null when the current user has none of this
        // type today.
        AccidentDetail accident = LitePal
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(type), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").findLast(AccidentDetail.class);
        return accident;
    }

    /**
     * 查询今日违停采集数
     *
     * @return
     */
    public static int countIllegalToday(int code) {
        // Follows the same pattern as countAccidentsToday, with code bound as the type column
        // value.
        List<IllegalCollectionBean> illegalCollectionBeans = LitePal.select("id")
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(code), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").find(IllegalCollectionBean.class);
        return illegalCollectionBeans != null ? illegalCollectionBeans.size() : 0;
    }

    /**
     * 获取今日违停采集列表
     *
     * @return
     */
    public static List<IllegalCollectionBean> getIllegalToday(int code) {
        List<IllegalCollectionBean> illegalCollectionBeans = LitePal
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(code), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").find(IllegalCollectionBean.class);
        return illegalCollectionBeans;
    }

    /**
     * 获取最新违停采集信息
     *
     * @return
     */
    public static IllegalCollectionBean getLatestIllegal(int code) {
        IllegalCollectionBean illegalCollectionBean = LitePal
                .where("userId = ? and type = ? and creatTime like ?",
                        AccountManager.getInstance().getUserIdString(), String.valueOf(code), DateUtils.formatCurrentTime("yyyy-MM-dd") + "%").findLast(IllegalCollectionBean.class);
        return illegalCollectionBean;
    }

    /**
     * 保存搜索
     *
     * @param historySearch
     * @return
     */
    public static boolean saveHistorySearch(HistorySearch historySearch) {
        // save() returns whether LitePal stored the row, and unlike saveCarParkingInfo no
        // duplicate check is made.
        return historySearch.save();
    }


    /**
     * 查询历史搜索记录
     *
     * @param type
     * @return
     */
    public static List<HistorySearch> getHistorySearches(int type) {
        // There is no date filter, so every saved search of this user and type is returned.
        List<HistorySearch> historySearches = LitePal
                .where("userId = ? and type = ?", AccountManager.getInstance().getUserIdString(), String.valueOf(type))
                .find(HistorySearch.class);
        return historySearches;
    }

    /**
     * 获取指令下发的警员信息
     * @return
     */
    public static List<CommandSearchPolice> getCommandSearchPolice() {
        // Not filtered by user; every stored row is returned.
        List<CommandSearchPolice> commandSearchPolices = LitePal.findAll(CommandSearchPolice.class);
        return commandSearchPolices;
    }

    /**
     * 删除历史搜索记录
     *
     * @param type
     * @return
     */
    public static int deleteHistorySearches(int type) {
        // Returns the number of rows removed, which is 0 when this user has none of the type.
        int deleteNumber = LitePal.deleteAll(HistorySearch.class,
                "userId = ? and type = ?",
                AccountManager.getInstance().getUserIdString(),
                String.valueOf(type));
        return deleteNumber;
    }

    /**
     * 删除所有警员信息
     * @return
     */
    public static int deleteAllCommandSearch() {
        // Empties the table for all users and returns the number of rows removed.
        int deleteNumber = LitePal.deleteAll(CommandSearchPolice.class);
        return deleteNumber;
    }

    /**
     * 保存停车场缓存信息
     *
     * @return
     */
    public static boolean saveCarParkingInfo(CarParkingPoliceInfo carParkingPoliceInfo) {
        // An existing row with the same policeId counts as already cached. true is returned
        // without updating that row with the new values.
        List<CarParkingPoliceInfo> carParkingPoliceInfoListDb = LitePal.where("policeId = ?", String.valueOf(carParkingPoliceInfo.policeId)).find(CarParkingPoliceInfo.class);
        //如果数据库存在相同数据，不插入
        if (carParkingPoliceInfoListDb.size() > 0) {
            return true;
        }
        return carParkingPoliceInfo.save();
    }

    /**
     * 停车场缓存信息
     * <p>
     * 按id倒序
     *
     * @return
     */
    public static List<CarParkingPoliceInfo> getAllCarParkingInfo() {
        // Ordering by id descending puts the most recently inserted rows first.
        List<CarParkingPoliceInfo> carParkingPoliceInfoList = LitePal.order("id desc").find(CarParkingPoliceInfo.class);
        return carParkingPoliceInfoList;
    }


}
