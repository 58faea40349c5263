/*
 * Drives the courier management screens under Robolectric with the PictureCamera shadow, asserting
 * on the "courierReports" records and on what the screens show. courier() signs in, searches the
 * list by keyword and opens the matching courier. It keeps the list in a field so a test can
 * return to that list later. evidenceForm() fills either evidence form the same way, leaving the
 * company for last. A report from the registered form returns to the courier's detail and updates
 * the points. The temporary form takes the name and ID number from a recognised card photo.
 */
package com.tornerel.trafficpolice.ui.courier;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.QRScanActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Couriers: found by search or by their QR code, their detail, vehicles, evidence and points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class CourierTest {
    @Rule
    public final Screens s = new Screens();

    /**
     * Set by courier(); the QR scan step goes back to this same list.
     */
    private CourierListActivity list;

    /** Signed in, from the home menu: the courier list searched by name for key, and the courier opened. */
    private CourierDetailActivity courier(String key, String name) throws InterruptedException {
        s.signIn(ZHANG);
        list = s.menu("快递员管理", CourierListActivity.class);
        ((TextView) list.findViewById(R.id.et_keyword)).setText(key);
        list.findViewById(R.id.tv_search).performClick();
        View rows = list.findViewById(R.id.mRecyclerView);
        // The search result arrives asynchronously, so the wait comes before the row is tapped.
        s.waitFor("the courier found", () -> Screens.find(rows, name) != null);
        Screens.tapRow(rows, name);
        return s.open(CourierDetailActivity.class);
    }

    @Test
    public void aCourierFoundBySearchOrQrCodeWithVehicle() throws Exception {
        CourierDetailActivity courier = courier("王", "王五");
        // The detail counts as loaded once its bound vehicle row appears; that row then opens the
        // vehicle's detail.
        s.waitFor("the courier's detail", () -> Screens.find(courier.findViewById(R.id.ll_bindind_car), "浙A8D001") != null);
        assertEquals("330106199001011234", ((TextView) courier.findViewById(R.id.tv_id_number)).getText().toString());
        Screens.find(courier.findViewById(R.id.ll_bindind_car), "浙A8D001").performClick();
        CarDetailActivity car = s.open(CarDetailActivity.class);
        TextView frame = car.findViewById(R.id.tv_horse_no);
        s.waitFor("the vehicle's detail", () -> "LXD2024001".contentEquals(frame.getText()));

        list.findViewById(R.id.tv_scan).performClick();
        QRScanActivity scan = s.open(QRScanActivity.class);
        // The scan screen reads the given QR text as a courier code. Delivered to the list, it
        // opens that courier's detail, a different courier with their own ID number.
        PictureCamera.scan(scan, "http://courier.example/code/C002");
        s.deliver(scan, list);
        CourierDetailActivity scanned = s.open(CourierDetailActivity.class);
        TextView licence = scanned.findViewById(R.id.tv_id_number);
        s.waitFor("the scanned courier's detail", () -> "330106199202021234".contentEquals(licence.getText()));
    }

    @Test
    public void theCouriersPointsRecordAndTheTypePicker() throws Exception {
        JsonObject report = new JsonObject();                                // a report on 王五, as the app stores it
        report.addProperty("driver", "C001");
        report.addProperty("illegalType", "101,201");
        report.addProperty("illegalName", "闯红灯,未穿工服");
        report.addProperty("points", 4);
        report.addProperty("address", "文三路88号");
        report.add("picList", new JsonArray());
        // The report is stored before the courier is opened, so the detail's points come from it.
        s.backend.store.add("courierReports", report);
        CourierDetailActivity courier = courier("王五", "王五");
        TextView points = courier.findViewById(R.id.tv_deduction_scores);
        s.waitFor("the courier's points", () -> "4".contentEquals(points.getText()));
        courier.findViewById(R.id.ll_deduction_scores).performClick();
        PointsrecordListActivity record = s.open(PointsrecordListActivity.class);
        View violations = record.findViewById(R.id.mRecyclerView);
        // Both a violation name and a "-1" entry must show before any row is tapped.
        s.waitFor("the violations", () -> Screens.find(violations, "闯红灯") != null && Screens.find(violations, "-1") != null);
        Screens.tapRow(violations, "未穿工服");
        IllegalDtailActivity detail = s.open(IllegalDtailActivity.class);
        TextView address = detail.findViewById(R.id.tv_address);
        s.waitFor("the report's detail", () -> address.getText().toString().endsWith("文三路88号"));

        // Built straight from Robolectric rather than reached through navigation; setup() takes it
        // through create, start and resume.
        IllegalTypeListActivity types = Robolectric.buildActivity(IllegalTypeListActivity.class).setup().get();
        View typeRows = types.findViewById(R.id.mRecyclerView);
        s.waitFor("the types", () -> Screens.find(typeRows, "逆向行驶") != null);
        types.findViewById(R.id.tv_commit).performClick();                  // none chosen yet
        s.waitForToast("请选择违法类型");
        Screens.tapRow(typeRows, "逆向行驶");
        types.findViewById(R.id.tv_commit).performClick();
        // Only 逆向行驶 was tapped, and its type id comes back as the whole "typeIds" value.
        assertEquals("102", shadowOf(types).getResultIntent().getStringExtra("typeIds"));
    }

    @Test
    public void evidenceOfARegisteredCouriersViolation() throws Exception {
        // A single gallery photo, the scene, which the form picks at index 0.
        s.gallery(s.photo("scene", null));
        CourierDetailActivity courier = courier("王五", "王五");
        // The collection button becomes visible only once the detail has loaded.
        s.waitFor("the courier's detail", () -> courier.findViewById(R.id.tv_collection).getVisibility() == View.VISIBLE);
        courier.findViewById(R.id.tv_collection).performClick();
        ObtainEvidenceActivity evidence = s.open(ObtainEvidenceActivity.class);
        evidenceForm(evidence, "闯红灯");
        evidence.findViewById(R.id.tv_confirm).performClick();
        // The form's result returns to the detail, which reloads and shows the new points.
        s.deliver(evidence, courier);
        TextView points = courier.findViewById(R.id.tv_deduction_scores);
        s.waitFor("the courier's new points", () -> "3".contentEquals(points.getText()));
        JsonObject report = s.backend.store.all("courierReports").get(0);
        // The map place chosen in evidenceForm() gives the address, and the one picked photo gives
        // a picList size of 1.
        assertEquals("C001 闯红灯 浙江省杭州市上城区解放路 1", report.get("driver").getAsString() + " "
                + report.get("illegalName").getAsString() + " " + report.get("address").getAsString() + " "
                + report.getAsJsonArray("picList").size());
        assertEquals(30.26, report.get("lat").getAsDouble(), 0.01);          // the place chosen on the map
        assertEquals(120.17, report.get("lng").getAsDouble(), 0.01);
    }

    @Test
    public void temporaryEvidenceOfAnUnregisteredCourier() throws Exception {
        // Photo 0 is the card, recognised as a name and an ID number; photo 1 is the scene.
        s.gallery(s.photo("card", "{\"name\":\"孙九\",\"idNo\":\"330106199303031234\"}"), s.photo("scene", null));
        s.signIn(ZHANG);
        s.menu("快递员管理", CourierListActivity.class).findViewById(R.id.tv_collect).performClick();
        TemporaryObtainEvidenceActivity evidence = s.open(TemporaryObtainEvidenceActivity.class);
        evidence.findViewById(R.id.tv_scanUserID).performClick();
        s.scanFromGallery(ScanActivity.class, evidence, 0);                  // the ID card recognised
        assertEquals("孙九", ((TextView) evidence.findViewById(R.id.et_name)).getText().toString());
        evidenceForm(evidence, "逆向行驶");
        evidence.findViewById(R.id.tv_confirm).performClick();
        // This form finishes once the report is stored, rather than returning a result to another
        // screen.
        s.waitFor("the evidence stored", evidence::isFinishing);
        JsonObject report = s.backend.store.all("courierReports").get(0);
        // Two photos: the card's, which is already in the form, and the picked scene.
        assertEquals("孙九 330106199303031234 逆向行驶 2", report.get("userName").getAsString() + " "
                + report.get("identNo").getAsString() + " " + report.get("illegalName").getAsString() + " "
                + report.getAsJsonArray("picList").size());
        assertEquals(30.26, report.get("lat").getAsDouble(), 0.01);
        assertEquals(120.17, report.get("lng").getAsDouble(), 0.01);
    }

    /**
     * Fills an evidence form: the place chosen on the map (its road), the violation, the photos;
     * the company last, as the form refuses to submit without it.
     */
    private void evidenceForm(Activity form, String violation) throws InterruptedException {
        // The place picked here gives the address, and the lat and lng that the tests check to
        // within 0.01.
        s.pickOnMap(form);
        View types = form.findViewById(R.id.ll_illegal_type);
        // The violation types load asynchronously, so the wait comes before the tap.
        s.waitFor("the violations", () -> Screens.find(types, violation) != null);
        Screens.find(types, violation).performClick();
        form.findViewById(R.id.rl_photos).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, form instanceof TemporaryObtainEvidenceActivity ? 1 : 0);   // the scene (the card's photo is in)
        s.deliver(picker, form);
        assertFalse(form.findViewById(R.id.tv_confirm).isEnabled());         // no company yet
        form.findViewById(R.id.tv_company).performClick();
        Dialog companies = ShadowDialog.getLatestDialog();
        ((WheelView) companies.findViewById(R.id.wv_select)).setCurrentItem(1);
        companies.findViewById(R.id.iv_confirm).performClick();
    }
}
