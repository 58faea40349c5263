/*
 * Runs one real-time parking flow under Robolectric with the PictureCamera shadow and the
 * Collecting helpers. Two records are seeded, one of them in state 8. The test searches by part of
 * a plate and confirms that record's abnormal. It then submits a new capture and scans the same
 * plate again, which opens the second-capture form and adds its time and photos to the first
 * capture.
 */
package com.tornerel.trafficpolice.ui.collectionshishi;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Real-time parking: list, search, confirm abnormal, first and second capture, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class RealTimeParkingTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Declared after s, so the rule already exists when Collecting is built from it; Java runs
     * field initializers in textual order.
     */
    private final Collecting c = new Collecting(s);

    @Test
    public void listSearchConfirmAbnormalThenFirstAndSecondCapture() throws Exception {
        JsonObject reported = c.stored("parkInfos", 1001, null, "浙A66666");
        // State 8 is the reported abnormal, which the confirm below must move to 9.
        reported.addProperty("state", 8);
        c.stored("parkInfos", 1001, null, "浙B77777");
        s.at(30.27, 120.15);
        Screens.camera();
        IllegallyListShiShiActivity list = c.menu(ZHANG, "实时停车", IllegallyListShiShiActivity.class);
        c.waitForRow(list, "浙B77777");
        list.findViewById(R.id.iv_menu).performClick();  // search by plate
        // "浙A6" matches only 浙A66666, so the other row disappears from the list.
        Screens.field(ShadowDialog.getLatestDialog().findViewById(R.id.et_car_no)).setText("浙A6");
        c.tapDialog(R.id.tv_confirm);
        s.waitFor("the search", () -> Screens.find(list.findViewById(R.id.mRecyclerView), "浙B77777") == null);
        View row = Screens.row(list.findViewById(R.id.mRecyclerView), "浙A66666");
        row.findViewById(R.id.iv_notice).performClick();  // confirm the reported abnormal
        row.findViewById(R.id.tv_action_except).performClick();
        // Polls the seeded object itself until its state reads 9.
        s.waitFor("the abnormal confirmed", () -> reported.get("state").getAsInt() == 9);

        list.findViewById(R.id.iv_add).performClick();
        ParkedCollectShiShiActivity collect = s.open(ParkedCollectShiShiActivity.class);
        View confirm = c.fillParkingForm(collect, PLATE, "解放路", "解放路12号");
        c.wifi();
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        // The two seeded records plus the new capture; index 0 holds the new one.
        assertEquals(3, s.backend.store.all("parkInfos").size());
        JsonObject first = s.backend.store.all("parkInfos").get(0);
        assertEquals("浙A12345", first.get("carNo").getAsString());
        c.listControl(collect.findViewById(R.id.iv_menu), IllegallyListShiShiActivity.class, "实时停车", "浙A12345");

        // the same car a while later: its second capture
        c.scan(collect, R.id.tv_plate, SmartParkingCollectScanActivity.class, PLATE);
        ParkedCollectShiShiActivity2 second = s.open(ParkedCollectShiShiActivity2.class);
        c.photo(second, R.id.rl_photos, null);
        View save = second.findViewById(R.id.tv_confirm);
        s.waitFor("the second capture complete", save::isEnabled);
        save.performClick();
        s.waitFor("the second capture stored", () -> first.has("secondTime"));
        // The second capture's photos join the first's, so the list grows past two.
        assertTrue(first.getAsJsonArray("picList").size() > 2);
    }
}
