/*
 * Drives restricted-traffic collection in three steps. First, a capture is submitted with extra
 * photos. Then a second car is submitted from the same form. Finally the first car is captured
 * again, and the app routes it to its second-capture screen. The capture helper fills the entry
 * form through Collecting's pickers and camera, with the PictureCamera shadow registered by
 * @Config. Records are read from the backend store's illegalThroughs collection, newest first. The
 * network type decides whether the second capture is sent.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Collecting.PLATE;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Restricted-traffic (ban-break) collection: first and second capture, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class BanBreakTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Shares the rule, so its steps reach the same application and backend as the test.
     */
    private final Collecting c = new Collecting(s);

    /** Opens the entry screen from the list's add, picks the road and photographs the car (its plate is read). */
    private BanBreakCollectActivity capture(IllegallyListActivity list, String address) throws Exception {
        list.findViewById(R.id.iv_add).performClick();
        BanBreakCollectActivity collect = s.open(BanBreakCollectActivity.class);
        // The listener is attached before anything else so the address written by the GPS fix is
        // not missed.
        boolean[] located = Collecting.located(collect);
        c.choose(collect, R.id.tv_section, LocationSearchActivity.class, "庆春路");
        c.photo(collect, R.id.tv_accident, PLATE);
        // A null address is used for a car already stored: the form then leaves for the
        // second-capture screen, so no address is typed.
        if (address != null) {
            c.address(collect, located, address);
        }
        return collect;
    }

    @Test
    public void aFirstCaptureIsStoredAndTheSameCarThenTakesItsSecond() throws Exception {
        // Position and camera are set before the menu opens the list and its form.
        s.at(30.27, 120.15);
        Screens.camera();
        IllegallyListActivity list = c.menu(ZHANG, "违反禁令", IllegallyListActivity.class);
        BanBreakCollectActivity collect = capture(list, "庆春路9号");
        View confirm = collect.findViewById(R.id.tv_confirm);
        s.waitFor("the form complete", confirm::isEnabled);
        // Two more photos are added and one is deleted, so three are sent: plate, scene and the
        // kept extra.
        c.morePhotos(collect, CameraActivity.class);
        confirm.performClick();
        s.waitForToast(collect.getString(R.string.commitSuccess));
        // get(0) is the newest record; at this point it is the only one.
        JsonObject first = s.backend.store.all("illegalThroughs").get(0);
        assertEquals("浙A12345", first.get("carNo").getAsString());

        // the next car on the form, which starts with its plate, scene and add tiles alone
        assertEquals(3, ((ViewGroup) collect.findViewById(R.id.gl_photos)).getChildCount());
        Screens.pump(1000);  // the form stays and locates again: its fix writes the address
        Screens.field(collect.findViewById(R.id.et_address)).setText("解放路88号");
        c.choose(collect, R.id.tv_section, LocationSearchActivity.class, "解放路");
        c.photo(collect, R.id.tv_accident, "{\"carNo\":\"鲁C4W908\"}");
        s.waitFor("the form complete", confirm::isEnabled);
        confirm.performClick();
        s.waitFor("the next car stored", () -> s.backend.store.all("illegalThroughs").size() == 2);
        // With two stored, index 0 is the second car, since the store answers the latest record
        // first.
        JsonObject next = s.backend.store.all("illegalThroughs").get(0);
        // The second car has two photos, plate and scene, because no extras were added for it.
        assertEquals("鲁C4W908 解放路 2", next.get("carNo").getAsString() + " " + next.get("roadName").getAsString()
                + " " + next.getAsJsonArray("picList").size());
        c.waitForRow(list, "浙A12345");

        // The form is finished so that the list's add control opens a fresh entry screen.
        collect.finish();
        capture(list, null);  // the same car again: its second capture is offered
        BanBreakCollect2Activity second = s.open(BanBreakCollect2Activity.class);
        View save = second.findViewById(R.id.tv_confirm);
        s.waitFor("the second capture ready", save::isEnabled);  // with the scene photo just taken
        save.performClick();  // on 2G it is not sent
        s.waitForToast(second.getString(R.string.loadNetwork4GError));
        // first is the store's own record, so fields the backend adds to it later show up here.
        assertFalse(first.has("secondTime"));
        // Switching to wifi lets the same save be sent this time.
        c.wifi();
        save.performClick();
        s.waitForToast(second.getString(R.string.addSuccess));
        assertTrue(first.has("secondTime"));
        assertEquals(4, first.getAsJsonArray("picList").size());  // the first capture's three and the second's
    }
}
