/*
 * Two Robolectric tests of the smart-parking screens, run with a tall screen and PictureCamera as
 * the camera. Both sign in as ZHANG, place the device at one GPS position and open the "智慧停车"
 * menu. The first filters the nearby berths by lot, first on the list and then on SearchActivity,
 * and opens one berth's record. The second gathers evidence for berth JF-001, with the plate read
 * from a gallery photo and then a scene photo, and reads the stored record back from the backend.
 * The private choose helper drives the lot picker popup that both screens share.
 */
package com.tornerel.trafficpolice.ui.Parkingforensics;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.SmartParkingCameraActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCollectActivity;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;
import com.tornerel.trafficpolice.widget.ParkingCheckDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Smart-parking forensics: berths near the officer by lot, a berth's record and its evidence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = PictureCamera.class) // lists show all their rows; the camera takes pictures
public class SmartParkingTest {
    /**
     * A fresh Screens per test starts the backend and resets the app's singletons before the test,
     * and stops the backend after it.
     */
    @Rule
    public final Screens s = new Screens();

    @Test
    public void berthsNearTheOfficerByLot() throws Exception {
        s.signIn(ZHANG);
        // The list is built from the berths around this position, so the position must be set
        // before the menu opens.
        s.at(30.2741, 120.1551);
        ListActivity list = s.menu("智慧停车", ListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        // Both lots have a berth near the position, so the unfiltered list shows JF-001 and YA-001
        // together.
        s.waitFor("the berths near", () -> Screens.find(rows, "JF-001") != null && Screens.find(rows, "YA-001") != null);
        assertNull(Screens.find(rows, "YA-099"));                            // 8 km away
        choose(list, "延安路片区");
        // Once 延安路片区 is chosen, JF-001 of the other lot must drop out of the list.
        s.waitFor("the lot's berths", () -> Screens.find(rows, "JF-001") == null);

        list.findViewById(R.id.tv_check_the_area).performClick();
        // SearchActivity opens on the first lot, so its berth JF-002 shows before any lot is
        // chosen there.
        SearchActivity lots = s.open(SearchActivity.class);
        View lotRows = lots.findViewById(R.id.mRecyclerView);
        s.waitFor("the first lot's berths", () -> Screens.find(lotRows, "JF-002") != null);
        choose(lots, "延安路片区");
        // YA-099 was left out of the nearby list but shows here, because this screen lists a whole
        // lot rather than the berths near the position.
        s.waitFor("the other lot's berths", () -> Screens.find(lotRows, "YA-099") != null);
        Screens.tapRow(lotRows, "YA-001");
        DetailActivity berth = s.open(DetailActivity.class);
        // The amount payable reaching "8.00元" marks the berth's record as loaded from the backend.
        s.waitFor("the berth's record", () -> "8.00元".contentEquals(((TextView) berth.findViewById(R.id.tv_amount_payable)).getText()));
        assertEquals(View.VISIBLE, berth.findViewById(R.id.ll_obtian_evidence).getVisibility());
    }

    @Test
    public void evidenceOfAnOccupiedBerth() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        // The only gallery photo carries the plate and colour as JSON that recognition reads, so
        // scanning it fills the plate field below.
        s.gallery(s.photo("plate", "{\"carNo\":\"浙A5P888\",\"color\":\"蓝\"}"));
        ListActivity list = s.menu("智慧停车", ListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the berths", () -> Screens.find(rows, "JF-001") != null);
        Screens.tapRow(rows, "JF-001");
        DetailActivity berth = s.open(DetailActivity.class);
        View evidence = berth.findViewById(R.id.ll_obtian_evidence);
        // The test waits until the evidence row is both visible and clickable, so the click is not
        // lost while the record is still loading.
        s.waitFor("the berth's record", () -> evidence.getVisibility() == View.VISIBLE && evidence.isClickable());
        evidence.performClick();
        SmartParkingCollectActivity collect = s.open(SmartParkingCollectActivity.class);

        collect.findViewById(R.id.tv_scanPlate).performClick();
        s.scanFromGallery(SmartParkingCollectScanActivity.class, collect, 0);
        TextView plate = collect.findViewById(R.id.et_plateNum);
        s.waitFor("the plate recognised", () -> "浙A5P888".contentEquals(plate.getText()));
        // A ParkingCheckDialog appears once the plate is known, and it is dismissed before the
        // form is used further.
        s.waitFor("the first-park notice", () -> ShadowDialog.getLatestDialog() instanceof ParkingCheckDialog);
        ShadowDialog.getLatestDialog().dismiss();
        Screens.pump(1200);                                                  // the plate field's check
        assertFalse(collect.findViewById(R.id.tv_confirm).isEnabled());      // no scene photo yet

        collect.findViewById(R.id.tv_accident).performClick();
        SmartParkingCameraActivity camera = s.open(SmartParkingCameraActivity.class);
        // The scene photo carries no text; it only supplies the picture the form requires before
        // it can be confirmed.
        PictureCamera.take(camera, s.photo("scene", null));
        s.deliver(camera, collect);
        // The returned string is checked below as the ending of the stored record's file list.
        String kept = new Collecting(s).morePhotos(collect, SmartParkingCameraActivity.class);
        s.waitFor("the evidence complete", () -> collect.findViewById(R.id.tv_confirm).isEnabled());
        collect.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the evidence stored", collect::isFinishing);
        // The first record stored under "parkProcesses" is the one just sent. Its fields are
        // joined with spaces so that one assertion covers berth id, plate, colour and remarks.
        JsonObject stored = s.backend.store.all("parkProcesses").get(0);
        assertEquals("P0101 浙A5P888 蓝 0,2,0", stored.get("fkParkplaceId").getAsString() + " " + stored.get("carNo").getAsString()
                + " " + stored.get("carColor").getAsString() + " " + stored.get("remarks").getAsString());
        assertTrue(stored.get("files").getAsString().endsWith(kept));  // scene, plate and the photo kept
        // The list screen, still open underneath, shows the berth as "已取证" once it refreshes.
        s.waitFor("the berth listed as done", () -> Screens.find(rows, "已取证") != null);
    }

    /** Chooses a lot in the screen's lot picker (a short list: scrolled to the lot). */
    private void choose(Activity screen, String lot) throws InterruptedException {
        // The lot button opens a popup window, and the most recent popup is taken as the picker.
        screen.findViewById(R.id.btn_type).performClick();
        RecyclerView lots = shadowOf(s.app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_type);
        // Rows are scrolled into view one position at a time, with a 40 ms pump each, until the
        // lot's text is bound or every position has been tried. The click then goes to the rl_item
        // of the text's parent row.
        for (int i = 0; Screens.find(lots, lot) == null && i < lots.getAdapter().getItemCount(); i++) {
            lots.scrollToPosition(i);
            Screens.pump(40);
        }
        ((View) Screens.find(lots, lot).getParent()).findViewById(R.id.rl_item).performClick();
    }
}
