package com.tornerel.trafficpolice.ui.collectionshishistreet;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Street parking (jobs.md J46): list, search and collect, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class StreetParkingTest {
    @Rule
    public final Screens s = new Screens();
    private final Collecting c = new Collecting(s);

    @Test
    public void streetParkingIsListedSearchedAndCollected() throws Exception {
        c.stored("streetParks", 1001, null, "浙B88888");
        s.at(30.27, 120.15);
        Screens.camera();
        IgListShiShiStreetActivity list = c.menu(ZHANG, "路边停车", IgListShiShiStreetActivity.class);
        c.waitForRow(list, "浙B88888");
        list.findViewById(R.id.iv_add).performClick();
        PcShiShiStreetActivity collect = s.open(PcShiShiStreetActivity.class);
        View confirm = c.fillParkingForm(collect, "延安路", "延安路8号");
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        assertEquals(2, s.backend.store.all("streetParks").size());
        c.waitForRow(list, "浙A12345");

        list.findViewById(R.id.iv_menu).performClick();  // search by plate
        Screens.field(ShadowDialog.getLatestDialog().findViewById(R.id.et_car_no)).setText("浙A1");
        c.tapDialog(R.id.tv_confirm);
        s.waitFor("the search", () -> Screens.find(list.findViewById(R.id.mRecyclerView), "浙B88888") == null);
        c.waitForRow(list, "浙A12345");
    }
}
