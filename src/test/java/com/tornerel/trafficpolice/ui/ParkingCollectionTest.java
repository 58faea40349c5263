/*
 * Robolectric tests for parking-violation collection: the per-type lists and their search, the
 * entry screens for parking, vehicle information and e-bikes, and the detail screen with its
 * abnormal report. Records are seeded in the backend through Collecting.stored, screens are
 * reached as an officer through Collecting.menu, and forms are filled through Collecting's photo,
 * choose and address helpers. Each test then reads the record the backend stored and asserts the
 * fields the screen sent.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Collecting.WANG;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Parking-violation collection: the lists, the entry screens and one record, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class ParkingCollectionTest {
    @Rule
    public final Screens s = new Screens();
    private final Collecting c = new Collecting(s);

    @Test
    public void eachListShowsMyRecordsOfItsTypeSearchesAndAddsThem() throws Exception {
        // The second argument is the officer and the third is the type, as the assertions on
        // 浙A33333 (another type) and 浙A44444 (another officer's) show.
        c.stored("illegalParks", 1001, "1", "浙A11111");
        c.stored("illegalParks", 1001, "1", "浙B22222");
        c.stored("illegalParks", 1001, "1001", "浙A33333");
        c.stored("illegalParks", 1020, "1", "浙A44444");
        // A null type in illegalThroughs still appears in the 违反禁令 list checked below.
        c.stored("illegalThroughs", 1001, null, "浙A55555");
        IllegallyListActivity parks = c.menu(ZHANG, "违法停车", IllegallyListActivity.class);
        c.waitForRow(parks, "浙A11111");
        View rows = parks.findViewById(R.id.mRecyclerView);
        assertNotNull(Screens.find(rows, "浙B22222"));
        assertNull(Screens.find(rows, "浙A33333"));  // another type
        assertNull(Screens.find(rows, "浙A44444"));  // another officer's

        parks.findViewById(R.id.iv_menu).performClick();
        IllegallyListSearchActivity search = s.open(IllegallyListSearchActivity.class);
        // Searching "浙B" must return 浙B22222 and leave out 浙A11111.
        Screens.field(search.findViewById(R.id.et_search)).setText("浙B");
        search.findViewById(R.id.tv_search).performClick();
        c.waitForRow(search, "浙B22222");
        assertNull(Screens.find(search.findViewById(R.id.mRecyclerView), "浙A11111"));

        parks.findViewById(R.id.iv_add).performClick();
        // The add button on the parking list opens ParkedCollectActivity with type 1.
        assertEquals(1, s.next(ParkedCollectActivity.class).getIntExtra("type", 0));

        IllegallyListActivity throughs = s.menu("违反禁令", IllegallyListActivity.class);
        c.waitForRow(throughs, "浙A55555");
        throughs.findViewById(R.id.iv_add).performClick();
        s.next(BanBreakCollectActivity.class);
    }

    @Test
    public void aParkingViolationIsCollectedWithTheReadPlateRoadAndCarTypeAfterTheDuplicateWarning() throws Exception {
        // 3 × 3600000 ms puts the earlier record three hours back, and the duplicate dialog then
        // shows "3小时前".
        c.stored("illegalParks", 1001, "1", "浙A12345").addProperty("createTime",
                System.currentTimeMillis() - 3 * 3600000);  // 3 hours ago
        s.at(30.27, 120.15);
        Screens.camera();
        // WANG collects a plate already stored under officer 1001, which raises the duplicate
        // warning.
        c.menu(WANG, "违法停车", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedCollectActivity collect = s.open(ParkedCollectActivity.class);
        boolean[] located = Collecting.located(collect);
        View confirm = collect.findViewById(R.id.tv_confirm);
        // Nothing is stored yet; the backend still holds only the seeded record.
        confirm.performClick();  // no plate, no photos: refused
        assertEquals(1, s.backend.store.all("illegalParks").size());
        c.choose(collect, R.id.tv_section, LocationSearchActivity.class, "解放路");
        c.photo(collect, R.id.tv_accident, PLATE);  // its plate is recognised
        c.tapDialog(R.id.tv_confirm);  // 继续采集 despite the stored record
        // The dialog shown after continuing lists the earlier record's age and address.
        assertNotNull(Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3小时前  解放路12号"));
        // The file name kept from the extra photos is later matched against the third picture's
        // URL.
        String kept = c.morePhotos(collect, CameraActivity.class);
        c.address(collect, located, "解放路12号");
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        // Even a complete form is refused until a car type is chosen.
        s.waitForToast("请选择车辆类型");
        c.choose(collect, R.id.tv_car_type, CarTypeSearchActivity.class, "小型汽车");
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        JsonObject record = s.backend.store.all("illegalParks").get(0);
        assertEquals("浙A12345", record.get("carNo").getAsString());
        // The record is stored under WANG's officer id, 1020, not under the seeded record's
        // officer.
        assertEquals("1020", record.get("policeId").getAsString());
        assertEquals("小型汽车", record.get("carTypeName").getAsString());
        assertEquals("解放路", record.get("roadName").getAsString());
        JsonArray pictures = record.getAsJsonArray("picList");  // the plate's cut, the scene and the photo kept
        assertEquals(3, pictures.size());
        assertTrue(pictures.get(2).getAsJsonObject().get("imgUrl").getAsString().endsWith(kept));
    }

    @Test
    public void withLocationOffThePlacePickedOnTheMapIsKeptWhenTheFixArrivesAndStoredWithItsPosition() throws Exception {
        Screens.camera();
        c.menu(ZHANG, "违法停车", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedCollectActivity collect = s.open(ParkedCollectActivity.class);
        collect.findViewById(R.id.tv_menu).performClick();  // automatic location off: the place is picked
        s.pickOnMap(collect);
        s.at(30.27, 120.15);  // the GPS fix comes now: the picked place stays
        c.photo(collect, R.id.tv_accident, PLATE);
        // The address comes from the place picked on the map, not from the later position.
        assertEquals("浙江省杭州市上城区解放路", ((TextView) collect.findViewById(R.id.et_address)).getText().toString());
        View confirm = collect.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        JsonObject record = s.backend.store.all("illegalParks").get(0);
        // 30.2601 is the picked place's latitude; the later position, 30.27, differs by more than
        // 1e-4 and would fail.
        assertEquals(30.2601, record.get("latitude").getAsDouble(), 1e-4);
    }

    @Test
    public void vehicleInformationIsSavedWithTheScannedPlate() throws Exception {
        s.at(30.27, 120.15);
        Screens.camera();
        c.menu(ZHANG, "车辆信息", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedEntryActivity entry = s.open(ParkedEntryActivity.class);
        boolean[] located = Collecting.located(entry);
        entry.findViewById(R.id.tv_scanPlate).performClick();
        ScanActivity scan = s.open(ScanActivity.class);
        s.shoot(scan, null);  // no plate to read: stays for another
        s.waitForToast("车牌识别失败，请重试或手动输入");
        Screens.pump(1000);  // the shutter takes one tap a second
        s.shoot(scan, PLATE);
        // Delivers the scanned plate from ScanActivity back to the entry screen.
        s.deliver(scan, entry);
        c.choose(entry, R.id.tv_section, LocationSearchActivity.class, "延安路");
        c.address(entry, located, "延安路8号");
        View confirm = entry.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitForToast(entry.getString(R.string.commitSuccess));
        JsonObject record = s.backend.store.all("illegalParks").get(0);
        // Vehicle information is stored in illegalParks with type 2002.
        assertEquals("2002", record.get("type").getAsString());
        assertEquals("浙A12345", record.get("carNo").getAsString());
        assertEquals("延安路", record.get("roadName").getAsString());
        // The entry screen's menu opens the 车辆信息 list, which must show the new plate.
        c.listControl(entry.findViewById(R.id.iv_menu), IllegallyListActivity.class, "车辆信息", "浙A12345");
    }

    @Test
    public void anEBikeIsCollectedWithItsCroppedPlatePhotoOverWifiAndListed() throws Exception {
        s.at(30.27, 120.15);
        Screens.camera();
        IllegallyListActivity list = c.menu(ZHANG, "电动车采集", IllegallyListActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        MotorbikeCollectionActivity collect = s.open(MotorbikeCollectionActivity.class);
        boolean[] located = Collecting.located(collect);
        c.photo(collect, R.id.tv_plate, null);
        Intent crop = s.next(UCropActivity.class);  // the crop screen returns its cropped file
        // Answers with RESULT_OK and the same output URI the crop request named, as uCrop would
        // return it.
        shadowOf(collect).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, (Uri) crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)));
        c.choose(collect, R.id.tv_section, LocationSearchActivity.class, "庆春路");
        // The e-bike plate is typed in by hand; no plate recognition is involved.
        Screens.field(collect.findViewById(R.id.et_plateNum)).setText("杭州E12345");
        c.address(collect, located, "庆春路5号");
        View confirm = collect.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();  // on 2G it is not sent
        s.waitForToast(collect.getString(R.string.loadNetwork4GError));
        // Only after switching to wifi does the same confirm send the record.
        c.wifi();
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        assertEquals("2001", s.backend.store.all("illegalParks").get(0).get("type").getAsString());
        // The list opened before collecting must refresh to show the new plate.
        c.waitForRow(list, "杭州E12345");
    }

    @Test
    public void aRecordOpensFromItsListAndIsReportedAbnormalWithAPhoto() throws Exception {
        JsonObject record = c.stored("illegalParks", 1001, "1", "浙A11111");
        Screens.camera();
        IllegallyListActivity list = c.menu(ZHANG, "违法停车", IllegallyListActivity.class);
        c.waitForRow(list, "浙A11111");
        Screens.tapRow(list.findViewById(R.id.mRecyclerView), "浙A11111");
        ParkedDetailActivity detail = s.open(ParkedDetailActivity.class);
        View report = detail.findViewById(R.id.tv_error);
        // The report button becomes visible once the detail has loaded.
        s.waitFor("the detail", () -> report.getVisibility() == View.VISIBLE);
        assertEquals("车牌号：浙A11111", ((TextView) detail.findViewById(R.id.tv_plateNum)).getText().toString());
        assertEquals("采集状态：已采集", ((TextView) detail.findViewById(R.id.tv_state)).getText().toString());

        report.performClick();
        ReportExceptionActivity abnormal = s.open(ReportExceptionActivity.class);
        View submit = abnormal.findViewById(R.id.tv_error);
        assertFalse(submit.isEnabled());  // no photo yet
        c.photo(abnormal, R.id.tv_accident, null);
        submit.performClick();
        s.waitForToast(abnormal.getString(R.string.commitSuccess));
        // The abnormal report sets state 8 and stores its one photo in abnormalPic.
        assertEquals(8, record.get("state").getAsInt());
        assertEquals(1, record.getAsJsonArray("abnormalPic").size());
        // After reloading, the detail hides the report button and shows iv_parked.
        s.waitFor("the detail reloaded", () -> report.getVisibility() == View.GONE
                && detail.findViewById(R.id.iv_parked).getVisibility() == View.VISIBLE);
    }
}
