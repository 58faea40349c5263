/*
 * Drives the illegal-collection screen through Robolectric to check that records saved on a 2G
 * network land in the LitePal cache, appear in the screen's cache list and reach the backend
 * store. They get there either by a manual upload or by the auto-upload service. cache() and
 * upload() carry one record through the form and then out of the cache, while cached() and
 * cachedAccident() write rows straight into LitePal so the auto-upload test can mix types without
 * the form. All helpers share the Screens rule s and the Collecting helper c, and each test signs
 * in before any record or screen is made. Checks read both the local database and s.backend.store
 * collections, waiting on each side because the screens work asynchronously.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.util.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.Accident;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.service.UploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The offline collection cache and its auto-upload, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class OfflineCollectionTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Declared after the rule so that s is already assigned when c is built from it, and both then
     * act on the same app and backend.
     */
    private final Collecting c = new Collecting(s);

    /**
     * Collects a record of the offline screen's type (its form page open) on the 2G network, which
     * the officer confirms into the cache; answers the screen.
     */
    private ActivityController<IllegalCollectionActivity> cache(int type, String road) throws Exception {
        // The "type" extra is the only input that decides which kind of record the screen
        // collects; the tests here pass 1 and 3001.
        ActivityController<IllegalCollectionActivity> controller = Robolectric.buildActivity(IllegalCollectionActivity.class,
                new Intent(s.app, IllegalCollectionActivity.class).putExtra("type", type));
        IllegalCollectionActivity screen = controller.setup().get();
        // Read straight after setup, before any input, and handed to c.address below.
        boolean[] located = Collecting.located(screen);
        View confirm = screen.findViewById(R.id.tv_confirm);
        c.choose(screen, R.id.tv_section, LocationSearchActivity.class, road);
        c.photo(screen, R.id.tv_accident, PLATE);  // its plate is read
        // The second photo slot is given null content; only the tv_accident photo carries the
        // PLATE image.
        c.photo(screen, R.id.tv_plate, null);
        c.address(screen, located, road + "12号");
        // The form becomes complete asynchronously, and a click on a still-disabled confirm would
        // do nothing, so the test waits for it.
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        // Here the dialog's tv_confirm stores the record locally, whereas the accident test below
        // caches through tv_cancel.
        c.tapDialog(R.id.tv_confirm);
        // The toast marks the end of the LitePal save, which the caller counts right after.
        s.waitForToast("保存数据成功");
        return controller;
    }

    @Test
    public void collectionsOnA2gNetworkAreCachedListedAndUploadedFromTheCache() throws Exception {
        s.signIn(ZHANG);
        // The position and the camera shadow are both set before cache() builds the screen.
        s.at(30.27, 120.15);
        Screens.camera();
        ActivityController<IllegalCollectionActivity> screen = cache(1, "解放路");
        IllegalCollectionActivity parking = screen.get();
        assertEquals(1, LitePal.findAll(IllegalCollectionBean.class).size());
        // The tv_msg_count badge shows the number of cached records, here the single one just
        // saved.
        assertEquals("1", ((TextView) parking.findViewById(R.id.tv_msg_count)).getText().toString());
        // The cache row is found by its plate, and type 1 records land in the illegalParks
        // collection.
        JsonObject uploaded = upload(parking, "浙A12345", "illegalParks", IllegalCollectionBean.class);
        assertEquals("浙A12345", uploaded.get("carNo").getAsString());

        // upload() waits for exactly one record in a collection; this still holds for the second
        // record because type 3001 goes to illegalThroughs, not illegalParks.
        screen.pause().stop().destroy();  // the officer goes back
        IllegalCollectionActivity banBreak = cache(3001, "延安路").get();  // a ban-break, first capture
        upload(banBreak, "浙A12345", "illegalThroughs", IllegalCollectionBean.class);
    }

    /**
     * Shows the screen's cache list and uploads from it the one record there, listed by the row
     * text; waits until it is stored in the collection and out of the cache; answers it as stored.
     */
    private JsonObject upload(IllegalCollectionActivity screen, String row, String collection, Class<?> cached)
            throws InterruptedException {
        screen.findViewById(R.id.rb_cache).performClick();
        // The row must be listed before tv_upload is tapped, or the upload would find nothing to
        // send.
        c.waitForRow(screen, row);
        screen.findViewById(R.id.tv_upload).performClick();
        // The count must be exactly 1, so each call needs an empty target collection beforehand.
        s.waitFor("the cached record uploaded", () -> s.backend.store.all(collection).size() == 1);
        // Storing on the server and deleting the local row may finish at different times, so the
        // test waits for each separately.
        s.waitFor("the cache emptied", () -> LitePal.findAll(cached).isEmpty());
        return s.backend.store.all(collection).get(0);
    }

    @Test
    public void anAccidentOnA2gNetworkIsCachedListedAndUploadedFromTheCache() throws Exception {
        s.signIn(ZHANG);
        s.at(30.27, 120.15);
        // Type 4001 is built directly rather than through cache(), since its form has cause,
        // location and address fields instead of photos.
        IllegalCollectionActivity screen = Robolectric.buildActivity(IllegalCollectionActivity.class,
                new Intent(s.app, IllegalCollectionActivity.class).putExtra("type", 4001)).setup().get();
        TextView weather = screen.findViewById(R.id.et_weather);
        // The codes (shown once sv_root is visible) and the weather text both load asynchronously,
        // so both are awaited before any input.
        s.waitFor("the codes and the weather", () -> screen.findViewById(R.id.sv_root).getVisibility() == View.VISIBLE
                && "多云".contentEquals(weather.getText()));
        screen.findViewById(R.id.tv_cause).performClick();
        // Answers the cause list that the tv_cause tap opened.
        AccidentEntryTest.choose(1);
        c.choose(screen, R.id.tv_location, LocationSearchActivity.class, "延安路");
        Screens.field(screen.findViewById(R.id.et_address)).setText("延安路与庆春路口");
        screen.findViewById(R.id.tv_confirm).performClick();
        c.tapDialog(R.id.tv_cancel);  // not now: into the cache
        s.waitForToast("保存数据成功");
        // Accidents are cached as AccidentDetail rows, not IllegalCollectionBean.
        assertEquals(1, LitePal.findAll(AccidentDetail.class).size());

        JsonObject uploaded = upload(screen, "刮擦", "accidents", AccidentDetail.class);  // its cause names the row
        // The typed address survives the cache round trip unchanged.
        assertEquals("延安路与庆春路口", uploaded.get("address").getAsString());
    }

    /** A record of today that a collection screen cached for the signed-in officer, with its photo. */
    private IllegalCollectionBean cached(String carNo, int type) throws Exception {
        IllegalCollectionBean bean = new IllegalCollectionBean();
        // The userId is the current account's, so callers must sign in first for the screens to
        // list the row.
        bean.setUserId(AccountManager.getInstance().getUserIdString());
        bean.setCarNo(carNo);
        bean.setType(type);
        bean.setRoadId("101");
        bean.setAddress("解放路12号");
        // A creation time of the current minute makes the row part of today's cache.
        bean.setCreatTime(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
        // The bean is saved before the photo, so the photo row can link to a stored record.
        bean.save();
        IllegalCollectionImageBean photo = new IllegalCollectionImageBean();
        photo.setPath(s.photo(carNo, null));
        photo.setImageName("违停照片");
        photo.setCreatTime(DateUtils.getCurrentDateTime());
        photo.setIllegalCollectionBean(bean);
        photo.save();
        return bean;
    }

    /** Switches on the auto-upload of the offline screen of this type, in its settings; the system runs the service started. */
    private void autoUpload(int type) throws InterruptedException {
        // A throwaway screen of the given type is built only to tap its settings icon, which opens
        // AutoUploadActivity.
        Robolectric.buildActivity(IllegalCollectionActivity.class, new Intent(s.app, IllegalCollectionActivity.class)
                .putExtra("type", type)).setup().get().findViewById(R.id.iv_set).performClick();
        AutoUploadActivity settings = s.open(AutoUploadActivity.class);
        // Clears the service starts already recorded, so the service run next follows from this
        // switch.
        shadowOf(s.app).clearStartedServices();
        ((CompoundButton) settings.findViewById(R.id.is_auto_upload)).setChecked(true);
        s.runService(UploadService.class);
    }

    @Test
    public void autoUploadSendsTodaysCacheOfTheTypesSwitchedOnInOrder() throws Exception {
        s.signIn(ZHANG);
        // The cache starts with five rows: two of type 1, one each of 1001 and 2001, and a 3002
        // second capture.
        cached("浙A00001", 1);
        cached("浙A00002", 1);
        cached("浙A00003", 1001);  // its auto-upload stays off
        cached("浙A00004", 2001);  // an e-bike
        JsonObject first = new JsonObject();  // a ban-break's first capture, and its second one cached
        first.addProperty("carNo", "浙A00005");
        first.add("picList", new JsonArray());
        IllegalCollectionBean second = cached("浙A00005", 3002);
        // onceId links the cached second capture to the id the store gave its first capture.
        second.setOnceId(s.backend.store.add("illegalThroughs", first).get("id").getAsLong());
        // cached() already saved the bean, so it is saved again to persist onceId.
        second.save();
        autoUpload(1);
        s.waitFor("the cached records of type 1 uploaded", () -> s.backend.store.all("illegalParks").size() == 2);
        assertEquals("浙A00002", s.backend.store.all("illegalParks").get(0).get("carNo").getAsString());  // the newest
        // Cache trace: 5 rows minus the two of type 1 leaves 3.
        s.waitFor("the uploaded ones out of the cache", () -> LitePal.findAll(IllegalCollectionBean.class).size() == 3);

        autoUpload(2001);
        // Cache trace: 3 minus the e-bike leaves 2, and illegalParks grows from 2 to 3.
        s.waitFor("the e-bike uploaded", () -> s.backend.store.all("illegalParks").size() == 3
                && LitePal.findAll(IllegalCollectionBean.class).size() == 2);
        // As at the earlier get(0) check, the test expects index 0 to hold the record stored last.
        assertEquals("2001", s.backend.store.all("illegalParks").get(0).get("type").getAsString());
        IllegalCollectionBean unknown = cached("浙A00007", 3002);  // refused: its first capture is unknown
        unknown.setOnceId(999999);
        unknown.save();
        // Cache now holds four rows: 1001, and 3002 for 浙A00005, 浙A00007 and 浙A00006.
        cached("浙A00006", 3002);  // its first capture not on the server: uploaded as one
        autoUpload(3002);
        // The wait reads picList on first, the very object handed to store.add; the cache then
        // drops from 4 to 2, since 浙A00005 and 浙A00006 go and 浙A00007 stays.
        s.waitFor("the second capture uploaded", () -> first.getAsJsonArray("picList").size() == 1
                && LitePal.findAll(IllegalCollectionBean.class).size() == 2);
        assertEquals("浙A00006", s.backend.store.all("illegalThroughs").get(0).get("carNo").getAsString());
        // The two rows left are listed in the order they were saved, 1001 first.
        assertEquals("浙A00003", LitePal.findAll(IllegalCollectionBean.class).get(0).getCarNo());
        assertEquals("浙A00007", LitePal.findAll(IllegalCollectionBean.class).get(1).getCarNo());  // kept
        cachedAccident(4002);  // a quick entry
        autoUpload(4002);
        s.waitFor("the quick entry uploaded", () -> LitePal.findAll(AccidentDetail.class).isEmpty());
        // Type 4002 accidents go to the fastAccidents collection.
        assertEquals(1, s.backend.store.all("fastAccidents").size());
    }

    /** An accident of today that an entry screen of this type cached for the signed-in officer. */
    private void cachedAccident(int type) {
        AccidentDetail detail = new AccidentDetail();
        detail.setUserId(AccountManager.getInstance().getUserIdString());
        detail.setType(type);
        detail.setCreatTime(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm"));
        // An empty JSON array as the accident info.
        detail.setAccidentInfoStr("[]");
        // The detail is saved first so the Accident row below can link to it.
        detail.save();
        Accident accident = new Accident();
        accident.setAccident(detail);
        accident.setHappenTime(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"));
        // Unlike the bean's string roadId "101", the accident takes the road id as an int.
        accident.setRoadId(101);
        accident.setAddress("解放路12号");
        accident.save();
    }
}
