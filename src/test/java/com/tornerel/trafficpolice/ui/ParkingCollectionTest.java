package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.fragment.home.HomePageAllFragment;
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Parking-violation collection (jobs.md M08): the lists, the entry screens and one record, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.PhotoCamera.class)
public class ParkingCollectionTest {
    /** data.json's officer of 漳浦交警大队 (ZPJJ), whose collections take a car type. */
    private static final String WANG = "13700000003";
    /** What recognition reads from a plate photo. */
    private static final String PLATE = "{\"carNo\":\"浙A12345\",\"color\":\"蓝\"}";
    @Rule
    public final Screens s = new Screens();

    /** Signs in and opens home's "全部" tab; answers its grid of menu tiles once it shows this one. */
    private View menus(String phone, String menu) throws InterruptedException {
        s.signIn(phone);
        HomeActivity home = s.start(HomeActivity.class);
        ((TabLayout) home.findViewById(R.id.tl_layout)).getTabAt(1).select();
        View[] grid = new View[1];
        s.waitFor("the menu grid", () -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomePageAllFragment && Screens.find(fragment.getView(), menu) != null) {
                    grid[0] = fragment.getView();
                }
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    /** A record as the collection screens store it, of this officer, type and plate. */
    private JsonObject stored(String collection, long policeId, String type, String carNo) {
        JsonObject record = new JsonObject();
        record.addProperty("policeId", policeId);
        record.addProperty("type", type);
        record.addProperty("carNo", carNo);
        record.addProperty("roadName", "解放路");
        record.addProperty("collectTime", System.currentTimeMillis());
        record.addProperty("address", "解放路12号");
        record.addProperty("state", 1);
        record.addProperty("stateName", "已采集");
        record.add("picList", new com.google.gson.JsonArray());
        return s.backend.store.add(collection, record);
    }

    private void waitForRow(Activity screen, String text) throws InterruptedException {
        s.waitFor("the row " + text, () -> Screens.find(screen.findViewById(R.id.mRecyclerView), text) != null);
    }

    @Test
    public void eachListShowsMyRecordsOfItsTypeSearchesAndAddsThem() throws Exception {
        stored("illegalParks", 1001, "1", "浙A11111");
        stored("illegalParks", 1001, "1", "浙B22222");
        stored("illegalParks", 1001, "1001", "浙A33333");
        stored("illegalParks", 1003, "1", "浙A44444");
        stored("illegalThroughs", 1001, null, "浙A55555");
        View menus = menus(ZHANG, "违法停车");
        Screens.tapRow(menus, "违法停车");
        IllegallyListActivity parks = s.open(IllegallyListActivity.class);
        waitForRow(parks, "浙A11111");
        View rows = parks.findViewById(R.id.mRecyclerView);
        assertNotNull(Screens.find(rows, "浙B22222"));
        assertNull(Screens.find(rows, "浙A33333"));   // another type
        assertNull(Screens.find(rows, "浙A44444"));   // another officer's

        parks.findViewById(R.id.iv_menu).performClick();
        IllegallyListSearchActivity search = s.open(IllegallyListSearchActivity.class);
        Screens.field(search.findViewById(R.id.et_search)).setText("浙B");
        search.findViewById(R.id.tv_search).performClick();
        waitForRow(search, "浙B22222");
        assertNull(Screens.find(search.findViewById(R.id.mRecyclerView), "浙A11111"));

        parks.findViewById(R.id.iv_add).performClick();
        assertEquals(1, s.next(ParkedCollectActivity.class).getIntExtra("type", 0));

        Screens.tapRow(menus, "违反禁令");
        IllegallyListActivity throughs = s.open(IllegallyListActivity.class);
        waitForRow(throughs, "浙A55555");
        throughs.findViewById(R.id.iv_add).performClick();
        s.next(BanBreakCollectActivity.class);
    }

    /** Takes a photo with the app's camera screen, which the caller started for its result. */
    private void photo(Activity caller, int control, String text) throws Exception {
        caller.findViewById(control).performClick();
        CameraActivity camera = s.open(CameraActivity.class);
        s.shoot(camera, text);
        s.deliver(camera, caller);
    }

    /** Picks a row of a picker screen (road section, car type) that the caller started for its result. */
    private <T extends Activity> void choose(Activity caller, int control, Class<T> picker, String row)
            throws InterruptedException {
        caller.findViewById(control).performClick();
        T screen = s.open(picker);
        s.waitFor("the row " + row, () -> Screens.find(screen.getWindow().getDecorView(), row) != null);
        Screens.tapRow(screen.getWindow().getDecorView(), row);
        s.deliver(screen, caller);
    }

    /**
     * Whether the entry screen has its GPS fix, which sets its address field (to nothing here, where
     * the fix has no street address: the officer types it then).
     */
    private static boolean[] located(Activity entry) {
        boolean[] located = new boolean[1];
        Screens.field(entry.findViewById(R.id.et_address)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                located[0] = true;
            }
        });
        return located;
    }

    /** Taps a button of the dialog on top. */
    private void tapDialog(int button) throws InterruptedException {
        s.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(button) != null);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Screens.pump(100);
    }

    @Test
    public void aParkingViolationIsCollectedWithRecognisedPlateRoadAndCarTypeAfterTheDuplicateWarning() throws Exception {
        stored("illegalParks", 1001, "1", "浙A12345");
        s.at(30.27, 120.15);
        s.camera();
        Screens.tapRow(menus(WANG, "违法停车"), "违法停车");
        s.open(IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedCollectActivity collect = s.open(ParkedCollectActivity.class);
        boolean[] located = located(collect);
        View confirm = collect.findViewById(R.id.tv_confirm);
        confirm.performClick();                                  // no plate, no photos: refused
        assertEquals(1, s.backend.store.all("illegalParks").size());
        choose(collect, R.id.tv_section, LocationSearchActivity.class, "解放路");
        photo(collect, R.id.tv_accident, PLATE);                 // its plate is recognised
        tapDialog(R.id.tv_confirm);                              // 继续采集 despite the stored record
        s.waitFor("the GPS fix", () -> located[0]);
        Screens.field(collect.findViewById(R.id.et_address)).setText("解放路12号");
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitForToast("请选择车辆类型");
        choose(collect, R.id.tv_car_type, CarTypeSearchActivity.class, "小型汽车");
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        JsonObject record = s.backend.store.all("illegalParks").get(0);
        assertEquals("浙A12345", record.get("carNo").getAsString());
        assertEquals("1003", record.get("policeId").getAsString());
        assertEquals("小型汽车", record.get("carTypeName").getAsString());
        assertEquals("解放路", record.get("roadName").getAsString());
        assertEquals(2, record.getAsJsonArray("picList").size());    // the plate's cut and the scene
    }

    @Test
    public void vehicleInformationIsSavedWithTheScannedPlate() throws Exception {
        s.at(30.27, 120.15);
        s.camera();
        Screens.tapRow(menus(ZHANG, "车辆信息"), "车辆信息");
        s.open(IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedEntryActivity entry = s.open(ParkedEntryActivity.class);
        boolean[] located = located(entry);
        entry.findViewById(R.id.tv_scanPlate).performClick();
        ScanActivity scan = s.open(ScanActivity.class);
        s.shoot(scan, null);                                     // no plate to read: stays for another
        s.waitForToast("车牌识别失败，请重试或手动输入");
        Screens.pump(1000);                                      // the shutter takes one tap a second
        s.shoot(scan, PLATE);
        s.deliver(scan, entry);
        choose(entry, R.id.tv_section, LocationSearchActivity.class, "延安路");
        s.waitFor("the GPS fix", () -> located[0]);
        Screens.field(entry.findViewById(R.id.et_address)).setText("延安路8号");
        View confirm = entry.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitForToast(entry.getString(R.string.commitSuccess));
        JsonObject record = s.backend.store.all("illegalParks").get(0);
        assertEquals("2002", record.get("type").getAsString());
        assertEquals("浙A12345", record.get("carNo").getAsString());
        assertEquals("延安路", record.get("roadName").getAsString());
    }

    @Test
    public void anEBikeIsCollectedWithItsCroppedPlatePhotoOverWifiAndListed() throws Exception {
        s.at(30.27, 120.15);
        s.camera();
        Screens.tapRow(menus(ZHANG, "电动车采集"), "电动车采集");
        IllegallyListActivity list = s.open(IllegallyListActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        MotorbikeCollectionActivity collect = s.open(MotorbikeCollectionActivity.class);
        boolean[] located = located(collect);
        photo(collect, R.id.tv_plate, null);
        Intent crop = s.next(UCropActivity.class);              // the crop screen returns its cropped file
        shadowOf(collect).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, (Uri) crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)));
        choose(collect, R.id.tv_section, LocationSearchActivity.class, "庆春路");
        Screens.field(collect.findViewById(R.id.et_plateNum)).setText("杭州E12345");
        s.waitFor("the GPS fix", () -> located[0]);
        Screens.field(collect.findViewById(R.id.et_address)).setText("庆春路5号");
        View confirm = collect.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();                                  // on 2G it is not sent
        s.waitForToast(collect.getString(R.string.loadNetwork4GError));
        ConnectivityManager network = s.app.getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        assertEquals("2001", s.backend.store.all("illegalParks").get(0).get("type").getAsString());
        waitForRow(list, "杭州E12345");
    }

    @Test
    public void aRecordOpensFromItsListAndIsReportedAbnormalWithAPhoto() throws Exception {
        JsonObject record = stored("illegalParks", 1001, "1", "浙A11111");
        s.camera();
        Screens.tapRow(menus(ZHANG, "违法停车"), "违法停车");
        IllegallyListActivity list = s.open(IllegallyListActivity.class);
        waitForRow(list, "浙A11111");
        Screens.tapRow(list.findViewById(R.id.mRecyclerView), "浙A11111");
        ParkedDetailActivity detail = s.open(ParkedDetailActivity.class);
        View report = detail.findViewById(R.id.tv_error);
        s.waitFor("the detail", () -> report.getVisibility() == View.VISIBLE);
        assertEquals("车牌号：浙A11111", ((TextView) detail.findViewById(R.id.tv_plateNum)).getText().toString());
        assertEquals("采集状态：已采集", ((TextView) detail.findViewById(R.id.tv_state)).getText().toString());

        report.performClick();
        ReportExceptionActivity abnormal = s.open(ReportExceptionActivity.class);
        View submit = abnormal.findViewById(R.id.tv_error);
        assertFalse(submit.isEnabled());                         // no photo yet
        photo(abnormal, R.id.tv_accident, null);
        submit.performClick();
        s.waitForToast(abnormal.getString(R.string.commitSuccess));
        assertEquals(8, record.get("state").getAsInt());
        assertEquals(1, record.getAsJsonArray("abnormalPic").size());
        s.waitFor("the detail reloaded", () -> report.getVisibility() == View.GONE
                && detail.findViewById(R.id.iv_parked).getVisibility() == View.VISIBLE);
    }
}
