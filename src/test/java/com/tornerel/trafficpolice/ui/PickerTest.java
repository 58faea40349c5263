/*
 * Two tests of the pickers reached from collection forms. On the map screen a road is chosen
 * around a panned position and the form's address follows; a road-section dialog and then
 * LocationSearchActivity set the section. On ParkedCollectActivity, CarTypeSearchActivity filters
 * car types by a typed name and returns the chosen one. Each picker returns by finishing with a
 * result, which Screens.deliver hands back to the form.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.cartypezhangpu.CarTypeSearchActivity;
import com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The pickers as the collection forms open them: a place on the map, its road section, a car type. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /** data.json's officer of 市属交警支队, whose forms ask for the road section in a dialog. */
    private static final String ZHAO = "13600000017";
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aPlaceChosenOnTheMapAndItsRoadSectionReachTheForm() throws Exception {
        // ZHAO's unit is the one whose forms show the road-section dialog after a place is chosen.
        s.signIn(ZHAO);
        s.menu("车辆信息", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedEntryActivity entry = s.open(ParkedEntryActivity.class);
        entry.findViewById(R.id.tv_handle).performClick();
        HandleLocationActivity handle = s.open(HandleLocationActivity.class);
        ((MapView) handle.findViewById(R.id.mMapView)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2601, 120.1701), 16)); // the user pans there
        View places = handle.findViewById(R.id.mRecyclerView);
        // The list shows the roads around the map's centre, so both roads appear only after the
        // pan.
        s.waitFor("the roads around", () -> Screens.find(places, "解放路") != null && Screens.find(places, "延安路") != null);
        Screens.tapRow(places, "延安路");
        s.deliver(handle, entry);
        // The form's address field gets the full address text, which is asserted whole.
        assertEquals("浙江省杭州市上城区解放路", ((TextView) entry.findViewById(R.id.et_address)).getText().toString());

        Dialog roads = ShadowDialog.getLatestDialog();            // the road section, among the form's roads
        // Confirming before any row is chosen is refused with a toast, and the dialog stays open.
        roads.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast("未选择路段");
        View list = roads.findViewById(R.id.recyclerView);
        // The dialog's list of the form's roads loads asynchronously, so the test waits for it.
        s.waitFor("the matching roads", () -> Screens.find(list, "延安路") != null);
        Screens.tapRow(list, "延安路");
        roads.findViewById(R.id.tv_confirm).performClick();
        TextView section = entry.findViewById(R.id.tv_section);
        assertEquals("延安路", section.getText().toString());

        section.performClick();                                  // another road, searched by name
        LocationSearchActivity search = s.open(LocationSearchActivity.class);
        View found = search.findViewById(R.id.mRecyclerView);
        ((EditText) search.findViewById(R.id.et_search)).setText("中山");
        // The test also waits for 延安路 to disappear, so the list is known to show the search result
        // and not the unfiltered roads.
        s.waitFor("the road found", () -> Screens.find(found, "中山北路") != null && Screens.find(found, "延安路") == null);
        Screens.tapRow(found, "中山北路");
        s.deliver(search, entry);
        assertEquals("中山北路", section.getText().toString());
    }

    @Test
    public void aCarTypeFoundByNameReachesTheForm() throws Exception {
        s.signIn(ZHANG);
        // ZHANG's "违法停车" list opens ParkedCollectActivity from its add button.
        s.menu("违法停车", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedCollectActivity collect = s.open(ParkedCollectActivity.class);
        collect.findViewById(R.id.tv_car_type).performClick();
        CarTypeSearchActivity types = s.open(CarTypeSearchActivity.class);
        View list = types.findViewById(R.id.mRecyclerView);
        s.waitFor("the car types", () -> Screens.find(list, "小型汽车") != null);
        ((EditText) types.findViewById(R.id.et_search)).setText("大型");
        // 小型汽车 dropping out shows that the typed filter "大型" has been applied.
        s.waitFor("the search", () -> Screens.find(list, "小型汽车") == null);
        Screens.tapRow(list, "大型汽车");
        s.deliver(types, collect);
        // Delivering the result sets the form's car type to the tapped row's text.
        assertEquals("大型汽车", ((TextView) collect.findViewById(R.id.tv_car_type)).getText().toString());
    }
}
