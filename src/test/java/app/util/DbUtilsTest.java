/*
 * Checks DbUtils' LitePal queries with rows saved as the app saves them. The @Before method signs
 * in account 7, and the collection counts depend on that current user. Each test saves rows and
 * then checks counts, the latest row and the deletes.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.HistorySearch;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.StepBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

/** The offline cache, search history and step records, kept in SQLite through LitePal as the app saves them. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Before
    public void signIn() {
        // Id 7 matches the userId "7" the cached rows use; "8" rows belong to someone else.
        Account account = new Account();
        account.id = 7;
        account.token = "t";
        AccountManager.getInstance().saveAccount(account);
    }

    /**
     * Saves one cached collection of the given user, type and time, with one image. The images are
     * saved before the bean, so the bean's save can record its link to rows that already exist.
     */
    private IllegalCollectionBean cache(String userId, int type, String creatTime, String photo) {
        IllegalCollectionBean bean = new IllegalCollectionBean();
        bean.setUserId(userId);
        bean.setType(type);
        bean.setCarNo("粤A12345");
        bean.setCreatTime(creatTime);
        List<IllegalCollectionImageBean> images = new ArrayList<>();
        IllegalCollectionImageBean image = new IllegalCollectionImageBean();
        image.setIllegalCollectionBean(bean);
        image.setType(1);
        image.setPath(photo);
        images.add(image);
        bean.setImagePathList(images);
        LitePal.saveAll(images);
        bean.save();
        return bean;
    }

    @Test
    public void cachedCollectionsAreCountedPerUserTypeAndDay() {
        // Today's rows must use the same "yyyy-MM-dd HH:mm" pattern the app writes.
        String today = DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm");
        cache("7", 1, today, "/sdcard/a.jpg");
        cache("7", 1, today, "/sdcard/b.jpg");
        cache("7", 2, today, "/sdcard/c.jpg");
        cache("8", 1, today, "/sdcard/d.jpg");
        cache("7", 1, "2001-01-01 08:00", "/sdcard/old.jpg");

        // Only rows of user 7, type 1 and today count: a.jpg and b.jpg. Type 2, user 8 and the old
        // row are left out.
        assertEquals(2, DbUtils.countIllegalToday(1));
        IllegalCollectionBean latest = DbUtils.getLatestIllegal(1);
        // Of the two matching rows, the one saved last, b.jpg, is the latest.
        assertEquals("/sdcard/b.jpg", latest.getImagePathList().get(0).getPath());
        // No row of type 3 gives null, not an exception.
        assertNull(DbUtils.getLatestIllegal(3));

        // Only the old row goes, which leaves 4 of 5.
        DbUtils.deleteOldRecords();
        assertEquals(4, LitePal.findAll(IllegalCollectionBean.class).size());
        DbUtils.deleteById(IllegalCollectionBean.class, latest.getId());
        // Deleting b.jpg leaves a.jpg as the only one of today's type-1 rows.
        assertEquals(1, DbUtils.countIllegalToday(1));
        // Removes every cached collection regardless of user, type or date.
        DbUtils.deleteCacheRecords();
        assertEquals(0, LitePal.findAll(IllegalCollectionBean.class).size());
    }

    @Test
    public void searchHistoryIsKeptPerType() {
        // 200 and 300 are history types; each query and delete touches only its own type.
        DbUtils.saveHistorySearch(new HistorySearch("粤A12345", 200));
        DbUtils.saveHistorySearch(new HistorySearch("张三", 300));
        assertEquals("粤A12345", DbUtils.getHistorySearches(200).get(0).getName());
        // The delete returns the number of rows removed.
        assertEquals(1, DbUtils.deleteHistorySearches(200));
        assertEquals(0, DbUtils.getHistorySearches(200).size());
        assertEquals(1, DbUtils.getHistorySearches(300).size());
    }

    @Test
    public void todaysStepsAreRead() {
        // No step row for today reads as 0.
        assertEquals(0, DbUtils.getTodayStep());
        StepBean step = new StepBean();
        step.setCreatTime(DateUtils.formatCurrentTime("yyyy-MM-dd"));
        // The step count is stored as a string and read back as an int.
        step.setStep("1234");
        step.save();
        assertEquals(1234, DbUtils.getTodayStep());
    }
}
