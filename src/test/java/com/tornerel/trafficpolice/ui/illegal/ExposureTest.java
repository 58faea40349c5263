/*
 * Walks one off-site exposure from the list's add control through capture to display. On the
 * capture screen the plate is read from a gallery photo and the scene photo is taken through the
 * shadowed camera. A road is picked from a search, a company is chosen on a wheel dialog, and a
 * violation is ticked before confirm stores the record. The location and the plate photo are set
 * up before the screen opens, so both are ready when it asks for them. The stored record is read
 * back from the backend's "exposures" collection, and the still-open list must then show it and
 * open its detail.
 */
package com.tornerel.trafficpolice.ui.illegal;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.SmartParkingCameraActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Off-site exposure: an exposure captured from the list's "+", stored, listed and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class ExposureTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Built from the rule field, so it drives the same application and backend as s. Field
     * initialisers run in declaration order, so s already exists here.
     */
    private final Collecting c = new Collecting(s);

    @Test
    public void anExposureIsStoredListedAndShown() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        s.gallery(s.photo("plate", "{\"carNo\":\"浙A6E777\"}"));
        IllegalExposureListActivity list = s.menu("非现场曝光", IllegalExposureListActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        IllegalExposureActivity exposure = s.open(IllegalExposureActivity.class);
        // Its result is used only later, by c.address.
        boolean[] located = Collecting.located(exposure);
        // The plate passed here is the one listControl then expects to find listed, so the two
        // arguments must agree.
        c.stored("exposures", 1001, null, "浙A5D321");
        c.listControl(exposure.findViewById(R.id.iv_menu), IllegalExposureListActivity.class,
                "非现场曝光", "车牌号：浙A5D321");

        exposure.findViewById(R.id.tv_plate).performClick();
        // At this point the gallery holds only the plate photo, hence index 0. Its JSON payload
        // supplies the plate that is awaited next.
        s.scanFromGallery(SmartParkingCollectScanActivity.class, exposure, 0);
        s.waitFor("the plate recognised", () -> "浙A6E777".contentEquals(((TextView) exposure.findViewById(R.id.et_card_num)).getText()));
        exposure.findViewById(R.id.tv_accident).performClick();
        SmartParkingCameraActivity camera = s.open(SmartParkingCameraActivity.class);
        // The scene photo carries no payload, since nothing is read from it.
        PictureCamera.take(camera, s.photo("scene", null));
        s.deliver(camera, exposure);
        String kept = c.morePhotos(exposure, SmartParkingCameraActivity.class);
        exposure.findViewById(R.id.tv_section).performClick();
        LocationSearchActivity roads = s.open(LocationSearchActivity.class);
        Screens.tapRow(roads.findViewById(R.id.mRecyclerView), "延安路");
        s.deliver(roads, exposure);
        c.address(exposure, located, "延安路100号");  // once the GPS fix has written its own
        exposure.findViewById(R.id.tv_company).performClick();
        Dialog companies = ShadowDialog.getLatestDialog();
        ((WheelView) companies.findViewById(R.id.wv_select)).setCurrentItem(1);
        companies.findViewById(R.id.iv_confirm).performClick();
        assertEquals("中通快递", ((TextView) exposure.findViewById(R.id.tv_company)).getText().toString());
        // Confirm stays disabled until a violation is picked, so the violations are awaited and
        // one is chosen before submitting.
        assertFalse(exposure.findViewById(R.id.tv_confirm).isEnabled());     // no violation chosen yet
        View types = exposure.findViewById(R.id.ll_illegal_type);
        s.waitFor("the violations", () -> Screens.find(types, "占用消防通道") != null);
        Screens.find(types, "占用消防通道").performClick();
        exposure.findViewById(R.id.tv_confirm).performClick();
        // The screen finishes only after the store call, so isFinishing marks that the record
        // exists.
        s.waitFor("the exposure stored", exposure::isFinishing);
        JsonObject stored = s.backend.store.all("exposures").get(0);
        JsonArray pictures = stored.getAsJsonArray("pictureList");  // plate, scene and the photo kept
        // The four values are joined into one string, so a mismatch reports every field at once.
        assertEquals("浙A6E777 延安路 占用消防通道 3", stored.get("carNo").getAsString() + " " + stored.get("roadName").getAsString()
                + " " + stored.get("illegalName").getAsString() + " " + pictures.size());
        // The third picture's URL must end with the name that morePhotos returned, which ties the
        // kept photo to the stored record and fixes the order of pictureList.
        assertTrue(pictures.get(2).getAsJsonObject().get("imgUrl").getAsString().endsWith(kept));

        // The list opened at the start is still alive and must pick up the new record without
        // being reopened.
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the exposure listed", () -> Screens.find(rows, "车牌号：浙A6E777") != null);
        Screens.tapRow(rows, "车牌号：浙A6E777");
        IllegalExposureInfoActivity info = s.open(IllegalExposureInfoActivity.class);
        TextView violation = info.findViewById(R.id.tv_illegal_name);
        s.waitFor("the exposure's detail", () -> "违法行为：占用消防通道".contentEquals(violation.getText()));
        assertEquals("采集人：张伟", ((TextView) info.findViewById(R.id.tv_userName)).getText().toString());
    }
}
