/*
 * Tests key vehicles under Robolectric, with a camera shadow and the TurnedBitmap shadow installed
 * through @Config. Tests reach a vehicle either from its menu or through detail(). detail() signs
 * in, sets the position and opens the map only once per test, keeping it in keyMap, then taps the
 * vehicle's marker, which truck() finds by its attached object. Forms are filled one field at a
 * time: each child screen is opened and used, and its result is delivered back to the parent
 * before the next step. The backend store is read at the end to check what was submitted.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.tornerel.trafficpolice.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.bean.MapLatLong;
import com.tornerel.trafficpolice.ui.keycar.IntervalSpeedActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarCarInfoActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarCompanyInfoActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDetailActivity;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDriverInfoActivity;
import com.tornerel.trafficpolice.ui.keycar.ReportTruckActivity;
import com.tornerel.trafficpolice.ui.keycar.ReportedDetailsActivity;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** Key vehicles: the map, search, identification, detail, reports and the cargo box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, KeyVehicleTest.TurnedBitmap.class})
public class KeyVehicleTest {
    @Rule
    public final Screens s = new Screens();
    /** The key-vehicle map that detail() opened. */
    private KeyVehicleActivity keyMap;

    @Test
    public void keyVehiclesWithin5KmAreShownAndRefreshed() throws Exception {
        s.signIn(ZHANG);
        // The position is set before the map screen starts, so it is already in place when the map
        // first loads.
        s.at(30.2741, 120.1551);
        KeyVehicleActivity map = s.menu("重点车辆", KeyVehicleActivity.class);
        AMap amap = ((MapView) map.findViewById(R.id.mMapView)).getMap();
        s.waitFor("the key vehicle", () -> truck(amap) != null);
        assertEquals("[null, 浙A8K601]", CommandMapTest.shown(amap).toString()); // the circle's centre; not 浙A8K602, 20 km off
        Marker before = truck(amap);
        // Advancing the main looper ten seconds lets delayed posts run. The wait then needs a
        // vehicle marker that differs from the saved one, which shows the vehicles were drawn
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        s.waitFor("the vehicles fetched again", () -> truck(amap) != null && !truck(amap).equals(before));
    }

    @Test
    public void keyVehiclesAreFoundByPlateAndByTheirOwnNumber() throws Exception {
        s.signIn(ZHANG);
        KeyVehicleActivity map = s.menu("重点车辆", KeyVehicleActivity.class);
        map.findViewById(R.id.btn_search).performClick();
        KeycarInfoSearchActivity search = s.open(KeycarInfoSearchActivity.class);
        EditText words = search.findViewById(R.id.et_search);
        words.setText("8K6");
        search.findViewById(R.id.iv_search).performClick();
        View plates = search.findViewById(R.id.vp_list);
        // A partial plate on the first tab must match both vehicles.
        s.waitFor("the plates found", () -> Screens.find(plates, "浙A8K601") != null && Screens.find(plates, "浙A8K602") != null);
        ((TabLayout) search.findViewById(R.id.pager_tabs)).getTabAt(1).select();
        words.setText("Z602");
        search.findViewById(R.id.iv_search).performClick();
        // The second tab searches by the vehicle's own number, and an exact number must find that
        // vehicle and leave out the other.
        s.waitFor("the number found", () -> Screens.find(plates, "Z602") != null && Screens.find(plates, "Z601") == null);
    }

    @Test
    public void aVehicleIsIdentifiedByItsPlatePhotoOrItsQrCode() throws Exception {
        s.signIn(ZHANG);
        // The camera is prepared before either scan screen opens.
        Screens.camera();
        KeyVehicleActivity map = s.menu("重点车辆", KeyVehicleActivity.class);
        map.findViewById(R.id.ll_plateScan).performClick();
        CarScanActivity plate = s.open(CarScanActivity.class);
        s.shoot(plate, null); // the camera's picture shows no plate
        s.waitForToast("识别失败，请重新拍照或手动输入");
        Screens.pump(1000); // the shutter takes one tap a second
        // The second argument is what the picture yields, here a plate; the null above yielded
        // nothing to read.
        s.shoot(plate, "{\"carNo\":\"浙A8K601\"}");
        assertEquals("浙A8K601", text(s.open(KeyCarDetailActivity.class), R.id.tv_title));

        map.findViewById(R.id.ll_qrScan).performClick();
        QRScanActivity scan = s.open(QRScanActivity.class);
        PictureCamera.scan(scan, "KV-601");
        // The QR result goes back to the map, and the map opens the detail from it.
        s.deliver(scan, map);
        KeyCarDetailActivity detail = s.open(KeyCarDetailActivity.class);
        assertEquals("浙A8K601", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("(在线)", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void aKeyVehiclesDetailShowsItsPagesRoutesAlarmsAndPlace() throws Exception {
        KeyCarDetailActivity detail = detail();
        View pages = detail.findViewById(R.id.vp_list);
        s.waitFor("the vehicle page", () -> Screens.find(pages, "杭州城建渣土运输公司") != null);
        // Each info row opens its own screen, and one field of each is checked against the
        // vehicle's data.
        detail.findViewById(R.id.ll_car_info).performClick();
        assertEquals("LZZ8K601", text(s.open(KeyCarCarInfoActivity.class), R.id.tv_factoryno));
        detail.findViewById(R.id.ll_company_infos).performClick();
        assertEquals("文一路1号", text(s.open(KeyCarCompanyInfoActivity.class), R.id.tv_memAddress));
        detail.findViewById(R.id.ll_driver_info).performClick();
        assertEquals("陈力", text(s.open(KeyCarDriverInfoActivity.class), R.id.tv_driverName));

        TabLayout tabs = detail.findViewById(R.id.pager_tabs);
        // Tab 1 holds the approved route and tab 3 the alarms; tab 2, the reports, is used by
        // later tests.
        tabs.getTabAt(1).select();
        s.waitFor("the approved route", () -> Screens.find(pages, "北部消纳场") != null);
        tabs.getTabAt(3).select();
        s.waitFor("the alarms", () -> Screens.find(pages, "区域超速报警") != null && Screens.find(pages, "68km/h") != null);
        Screens.tapRow(pages, "区域超速报警");
        s.next(IntervalSpeedActivity.class);       // the alarm's list (AlarmListsTest shows them)

        detail.findViewById(R.id.iv_menu).performClick();
        KeyVehicleSearchActivity place = s.open(KeyVehicleSearchActivity.class);
        // The first marker on this screen is taken as the vehicle's place. The 1e-6 delta allows
        // for floating-point drift in the coordinates.
        Marker at = ((MapView) place.findViewById(R.id.mMapView)).getMap().getMapScreenMarkers().get(0);
        assertEquals(30.2730, at.getPosition().latitude, 1e-6);
        assertEquals(120.1610, at.getPosition().longitude, 1e-6);
    }

    @Test
    public void aTruckViolationIsReportedAndListedWithTheVehicle() throws Exception {
        // The gallery is seeded before the photo picker is opened.
        s.gallery(s.photo("truck", null));
        KeyCarDetailActivity detail = detail();
        detail.findViewById(R.id.btn_report).performClick();
        // The driver chooser is a dialog, so it is searched through the latest dialog's window
        // rather than an activity.
        View drivers = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        s.waitFor("the drivers", () -> Screens.find(drivers, "陈力") != null);
        Screens.find(drivers, "陈力").performClick();
        ReportTruckActivity report = s.open(ReportTruckActivity.class);
        TagFlowLayout codes = report.findViewById(R.id.tag);
        // All three violation codes must be laid out before one can be chosen.
        s.waitFor("the violation codes", () -> codes.getChildCount() == 3);
        ((EditText) report.findViewById(R.id.et_address)).setText("文一路口");
        report.findViewById(R.id.tv_section).performClick();
        LocationSearchActivity roads = s.open(LocationSearchActivity.class);
        Screens.tapRow(roads.findViewById(R.id.mRecyclerView), "解放路");
        s.deliver(roads, report);
        report.findViewById(R.id.btn_pick_photo).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, 0);
        s.deliver(picker, report);
        s.pump(1200);
        assertFalse(report.findViewById(R.id.tv_confirm).isEnabled()); // no violation chosen yet
        codes.getChildAt(0).performClick();
        report.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast(report.getString(R.string.commitSuccess));

        JsonObject stored = s.backend.store.all("truckReports").get(0);
        // The five fields are joined with spaces into one string, so a single failure message
        // shows them all.
        assertEquals("浙A8K601 陈力 330100199001010601 解放路 抛洒滴漏", stored.get("plateNo").getAsString() + " "
                + stored.get("driver").getAsString() + " " + stored.get("idCardNum").getAsString() + " "
                + stored.get("road").getAsString() + " " + stored.get("illegalType").getAsString());
        // The one picked photo must be stored as exactly one image.
        assertEquals(1, stored.getAsJsonArray("imgList").size());
        ((TabLayout) detail.findViewById(R.id.pager_tabs)).getTabAt(2).select();
        // The reports tab, index 2, lists the new report by its address.
        s.waitFor("the report listed", () -> Screens.find(detail.findViewById(R.id.vp_list), "文一路口") != null);
    }

    @Test
    public void aSubmittedReportsDetailOpensFromTheVehiclesReports() throws Exception {
        JsonObject report = new JsonObject(); // as the report form stores it
        for (String[] field : new String[][] {{"plateNo", "浙A8K601"}, {"driver", "陈力"}, {"idCardNum", "330100199001010601"},
                {"position", "古墩路口"}, {"road", "延安路"}, {"illegalType", "未密闭运输"}, {"creatorName", "张伟"}}) {
            report.addProperty(field[0], field[1]);
        }
        report.add("imgList", new JsonArray());
        // report.get("id") only works because store.add has put an id on report, so the calls on
        // this line must run in this order. The returned object then receives the same value under
        // Id.
        s.backend.store.add("truckReports", report).addProperty("Id", report.get("id").getAsString());
        KeyCarDetailActivity detail = detail();
        ((TabLayout) detail.findViewById(R.id.pager_tabs)).getTabAt(2).select();
        View reports = detail.findViewById(R.id.vp_list);
        s.waitFor("the report listed", () -> Screens.find(reports, "古墩路口") != null);
        Screens.tapRow(reports, "古墩路口");
        ReportedDetailsActivity shown = s.open(ReportedDetailsActivity.class);
        // The wait covers the report loading in; once the type appears, the other fields can be
        // read at once.
        s.waitFor("the report", () -> "未密闭运输".equals(text(shown, R.id.tv_reported_illegaltype)));
        assertEquals("古墩路口", text(shown, R.id.tv_reported_location));
        // endsWith is used because the shown text has a prefix before the creator's name.
        assertTrue(text(shown, R.id.tv_reported_people).endsWith("张伟"));
    }

    @Test
    public void aVehiclesCargoBoxAndItsPhotoAreEditedAndStored() throws Exception {
        s.gallery(s.photo("box", null));
        KeyCarDetailActivity detail = detail();
        detail.findViewById(R.id.ll_car_info).performClick();
        KeyCarCarInfoActivity info = s.open(KeyCarCarInfoActivity.class);
        info.findViewById(R.id.tv_edit).performClick();
        CarHopperEditActivity edit = s.open(CarHopperEditActivity.class);
        assertFalse(edit.findViewById(R.id.tv_confirm).isEnabled()); // nothing changed yet
        edit.findViewById(R.id.tv_carHopper).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, 0);
        s.deliver(picker, edit);
        ((EditText) edit.findViewById(R.id.et_carHopper)).setText("7.0*2.5*1.6");
        edit.findViewById(R.id.tv_confirm).performClick();
        s.deliver(edit, info);
        // Delivering the edit back makes the info screen show the new size through the
        // carHopperInfo format.
        assertEquals(info.getString(R.string.carHopperInfo, "7.0*2.5*1.6"), text(info, R.id.tv_carHopper));

        KeyCarDetailActivity again = detail(); // the vehicle as the stand-in now has it
        // A freshly opened detail must show the new size, which proves it was stored and not only
        // shown on screen.
        s.waitFor("the new cargo box", () -> Screens.find(again.findViewById(R.id.vp_list),
                again.getString(R.string.carHopperInfo, "7.0*2.5*1.6")) != null);
        again.findViewById(R.id.ll_car_info).performClick();
        View photos = s.open(KeyCarCarInfoActivity.class).findViewById(R.id.gl_carInfo);
        // The car-info grid must hold exactly one photo tile after the edit.
        assertEquals(1, ((ViewGroup) photos).getChildCount());
    }

    /** Signed in, from the key-vehicle map, a tap on 浙A8K601's marker opens its detail (again). */
    private KeyCarDetailActivity detail() throws Exception {
        // The map is opened only once per test. A second call reuses it, so a repeat detail is
        // opened from the same map.
        if (keyMap == null) {
            s.signIn(ZHANG);
            s.at(30.2741, 120.1551);
            keyMap = s.menu("重点车辆", KeyVehicleActivity.class);
        }
        MapView view = keyMap.findViewById(R.id.mMapView);
        s.waitFor("the key vehicle", () -> truck(view.getMap()) != null);
        // The marker must exist before the tap, and the tap picks it out by its plate.
        CommandMapTest.tap(view, "浙A8K601");
        return s.open(KeyCarDetailActivity.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's bitmaps, but a copy drawn through a matrix keeps the pixels, moved as Android moves
     * them (its legacy graphics leave such a copy blank): the plate screen turns its camera picture upright.
     */
    @Implements(Bitmap.class)
    public static class TurnedBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
            // The legacy shadow supplies the output bitmap and its size; only its pixels are
            // rewritten below.
            Bitmap made = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
            // The same bitmap returned, no matrix or an identity matrix all need no resampling.
            if (made == source || m == null || m.isIdentity()) {
                return made;
            }
            RectF bounds = new RectF(0, 0, width, height);
            // Mapping the source rectangle gives the output's bounds in the matrix's space. Their
            // left and top place each output pixel back into that space.
            m.mapRect(bounds);
            Matrix back = new Matrix();
            // Sampling goes in reverse: each output pixel asks which source pixel lands on it.
            // This leaves no gaps, which forward mapping would leave under rotation.
            m.invert(back);
            float[] v = new float[9];
            // v is the inverse as a row-major 3x3 matrix. Only its affine part, v[0] to v[5], is
            // used below, so perspective is ignored.
            back.getValues(v);
            int[] from = new int[width * height];
            // Reads the requested sub-rectangle with a row stride of width, so from[sy * width +
            // sx] indexes it.
            source.getPixels(from, 0, width, x, y, width, height);
            int[] to = new int[made.getWidth() * made.getHeight()];
            for (int i = 0; i < to.length; i++) {
                float u = bounds.left + i % made.getWidth() + .5f;
                float w = bounds.top + i / made.getWidth() + .5f;
                // The +.5 samples pixel centres, and floor rather than a cast sends negatives such
                // as -0.5 to -1 instead of 0. Example: a 2 by 1 source rotated 90° gives bounds
                // left -1, top 0; output pixel 1 gives u -0.5, w 1.5, so sx 1, sy 0, and it takes
                // the source's second pixel.
                int sx = (int) Math.floor(v[0] * u + v[1] * w + v[2]);
                int sy = (int) Math.floor(v[3] * u + v[4] * w + v[5]);
                // Output pixels that map outside the source become 0, which is fully transparent.
                to[i] = sx >= 0 && sx < width && sy >= 0 && sy < height ? from[sy * width + sx] : 0;
            }
            made.setPixels(to, 0, made.getWidth(), 0, 0, made.getWidth(), made.getHeight());
            return made;
        }
    }

    /** The marker of a vehicle on the map, or null. */
    private static Marker truck(AMap map) {
        // Only vehicle markers carry a MapLatLong object, so other markers, such as the one the
        // shown list prints as null, are skipped; the first vehicle found is returned.
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getObject() instanceof MapLatLong) {
                return marker;
            }
        }
        return null;
    }
}
