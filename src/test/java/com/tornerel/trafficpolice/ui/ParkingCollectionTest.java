package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.fragment.home.HomePageAllFragment;
import com.tornerel.trafficpolice.ui.collection.ParkedCollectActivity;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parking-violation collection (jobs.md M08): the lists, the entry screens and one record, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParkingCollectionTest {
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
    private void stored(String collection, long policeId, String type, String carNo) {
        JsonObject record = new JsonObject();
        record.addProperty("policeId", policeId);
        record.addProperty("type", type);
        record.addProperty("carNo", carNo);
        record.addProperty("roadName", "解放路");
        record.addProperty("collectTime", System.currentTimeMillis());
        s.backend.store.add(collection, record);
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
}
