/*
 * Walks the restricted-traffic flow end to end, using the Collecting helper and the camera shadow.
 * An earlier stored record of the same plate, already second-captured, makes the plate's history
 * count 1. The add form is then filled with a section, a plate photo, a scanned driver ID and an
 * address, and submitted. Photographing the same plate again reaches the second-capture screen.
 * Finally the plate's history must list both records, and the collection history screen must show
 * the plate.
 */
package com.tornerel.trafficpolice.ui.home.collection.breackban;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.recycler.RecyclerBaseAdapter;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Collecting;
import com.tornerel.trafficpolice.ui.LocationSearchActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.PictureCamera;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.collection.HistoryCollection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Restricted-traffic management: list, add with the driver's ID and counts, second capture, history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class RestrictedTrafficTest {
    /**
     * The scan result handed to the form: a JSON object whose name and idNo fill the driver's
     * fields.
     */
    private static final String DRIVER = "{\"name\":\"赵六\",\"idNo\":\"330102199001011234\"}";
    @Rule
    public final Screens s = new Screens();
    /**
     * Built on the same Screens rule, so its actions use the rule's activities and backend.
     */
    private final Collecting c = new Collecting(s);

    @Test
    public void aRecordIsAddedWithTheDriverAndCountsThenSecondCapturedAndInTheHistory() throws Exception {
        JsonObject earlier = c.stored("throughCollects", 1003, "5010", "浙A12345");  // another officer's, done
        // The same ID number as the driver scanned below makes the ID history count 1 as well.
        earlier.addProperty("identNo", "330102199001011234");
        // A secondTime on the earlier record marks it as already second-captured.
        earlier.addProperty("secondTime", System.currentTimeMillis());
        s.at(30.27, 120.15);
        Screens.camera();
        BreakBanListAct list = c.menu(ZHANG, "禁行管理", BreakBanListAct.class);
        list.findViewById(R.id.iv_add).performClick();
        AddBreakBanAct add = s.open(AddBreakBanAct.class);
        // The located flag is taken right after the form opens and is later handed to c.address.
        boolean[] located = Collecting.located(add);
        View confirm = add.findViewById(R.id.tv_confirm);
        // Nothing is submitted here, which the count of 2 after the real submit confirms: the
        // earlier record plus the new one.
        confirm.performClick();  // nothing taken yet: refused
        c.choose(add, R.id.tv_section, LocationSearchActivity.class, "延安路");
        c.photo(add, R.id.tv_accident, PLATE);  // its plate is read
        TextView carHistory = add.findViewById(R.id.tv_car_history);
        s.waitFor("the plate's count", () -> "历史1".contentEquals(carHistory.getText()));
        c.scan(add, R.id.tv_name, ScanActivity.class, DRIVER);
        assertEquals("赵六", Screens.field(add.findViewById(R.id.et_name)).getText().toString());
        TextView idHistory = add.findViewById(R.id.tv_num_history);
        s.waitFor("the ID's count", () -> "历史1".contentEquals(idHistory.getText()));
        c.address(add, located, "延安路3号");
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitForToast(add.getString(R.string.commitSuccess));
        assertEquals(2, s.backend.store.all("throughCollects").size());
        // Index 0 must be the new record, since only it carries the driver's name and ID from this
        // form.
        JsonObject record = s.backend.store.all("throughCollects").get(0);
        assertEquals("330102199001011234", record.get("identNo").getAsString());
        assertEquals("赵六", record.get("userName").getAsString());
        c.waitForRow(list, "浙A12345");

        // Photographing a plate that already has a record from this officer opens the
        // second-capture screen instead of filling the form.
        c.photo(add, R.id.tv_accident, PLATE);  // the same car again: its second capture
        AddBreakSecBanAct second = s.open(AddBreakSecBanAct.class);
        c.photo(second, R.id.rl_photos, null);
        c.wifi();
        View save = second.findViewById(R.id.tv_confirm);
        s.waitFor("the second capture complete", save::isEnabled);
        save.performClick();
        // Polls the record read from the store above until saving has given it a secondTime.
        s.waitFor("the second capture stored", () -> record.has("secondTime"));

        add.findViewById(R.id.tv_car_history).performClick();  // both officers' records of the plate
        BreakBanHistoryListAct history = s.open(BreakBanHistoryListAct.class);
        RecyclerView rows = history.findViewById(R.id.mRecyclerView);
        s.waitFor("both records", () -> ((RecyclerBaseAdapter<?>) rows.getAdapter()).getData().size() == 2);
        // Started directly with the plate in "num" and tag 3 in "illegallTag", the two extras this
        // screen is given here.
        HistoryCollection collected = Robolectric.buildActivity(HistoryCollection.class,
                new Intent().putExtra("num", "浙A12345").putExtra("illegallTag", 3)).setup().get();
        c.waitForRow(collected, "浙A12345");
        assertTrue(collected.findViewById(R.id.tv_title).isShown());
    }
}
