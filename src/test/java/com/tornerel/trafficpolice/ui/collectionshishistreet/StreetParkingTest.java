/*
 * Runs one street parking flow under Robolectric with the PictureCamera shadow and the Collecting
 * helpers. After one seeded record, a capture is submitted with extra photos. The form then stays
 * open for the next car, which is filled by hand, by section search and by plate scan, and
 * submitted as a third record. The list afterwards shows both new plates and narrows to the first
 * of them on a plate search.
 */
package com.tornerel.trafficpolice.ui.collectionshishistreet;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.SmartParkingCollectScanActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Street parking: list, search and collect, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class StreetParkingTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Declared after s so the rule exists when Collecting is built, since field initializers run
     * in textual order.
     */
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
        View confirm = c.fillParkingForm(collect, PLATE, "延安路", "延安路8号");
        c.morePhotos(collect, CameraActivity.class);
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        // The seeded record plus the one just submitted.
        assertEquals(2, s.backend.store.all("streetParks").size());

        // the next car on the form, which starts with its plate, scene and add tiles alone
        assertEquals(3, ((ViewGroup) collect.findViewById(R.id.gl_photos)).getChildCount());
        Screens.pump(1000);  // the form stays and locates again: its fix writes the address
        // Typed only after the pump, so the located address cannot overwrite it.
        Screens.field(collect.findViewById(R.id.et_address)).setText("解放路88号");
        c.choose(collect, R.id.tv_section, LocationSearchActivity.class, "解放路");
        c.scan(collect, R.id.tv_plate, SmartParkingCollectScanActivity.class, "{\"carNo\":\"渝B8K214\"}");
        c.photo(collect, R.id.tv_accident, null);
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitFor("the next car stored", () -> s.backend.store.all("streetParks").size() == 3);
        JsonObject next = s.backend.store.all("streetParks").get(0);
        // The newest record comes first: the next car, with its section stored as roadName and its
        // two photos.
        assertEquals("渝B8K214 解放路 2", next.get("carNo").getAsString() + " " + next.get("roadName").getAsString()
                + " " + next.getAsJsonArray("picList").size());
        // The first submitted car, now at index 1, keeps its three photos.
        assertEquals(3, s.backend.store.all("streetParks").get(1).getAsJsonArray("picList").size());
        c.waitForRow(list, "浙A12345");
        c.listControl(collect.findViewById(R.id.iv_menu), IgListShiShiStreetActivity.class, "路边停车", "渝B8K214");

        list.findViewById(R.id.iv_menu).performClick();  // search by plate
        // "浙A1" matches 浙A12345 but not the seeded 浙B88888.
        Screens.field(ShadowDialog.getLatestDialog().findViewById(R.id.et_car_no)).setText("浙A1");
        c.tapDialog(R.id.tv_confirm);
        s.waitFor("the search", () -> Screens.find(list.findViewById(R.id.mRecyclerView), "浙B88888") == null);
        c.waitForRow(list, "浙A12345");
    }
}
