/*
 * Records accidents and their parties from the home screen, then checks the saved JSON and the
 * lists. choose and save are shared helpers, and AccidentListTest also calls save. choose works
 * the wheel of whichever select dialog opened last. save uses choose together with the road search
 * to complete and submit the entry screen. Results go back with deliver, so each sub-screen (photo
 * picker, road search, scan, party) is opened, worked and then delivered to the screen that
 * started it, in that order.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest.accident;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.dialog.AccidentRecordDialog;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.ui.home.accident.AccidentHistoryListAct;
import com.tornerel.trafficpolice.ui.home.accident.AccidentListNewActivity;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recording an accident and its parties, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccidentEntryTest {
    @Rule
    public final Screens s = new Screens();

    /** Picks the item at index in the wheel of the select dialog that is showing, and confirms. */
    static void choose(int index) {
        // Only the latest dialog is read, so this call must come right after the click that opened
        // the wanted select dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_select)).setCurrentItem(index);
        dialog.findViewById(R.id.iv_confirm).performClick();
    }

    /** Chooses the second cause and the road 延安路 on the entry screen, writes the address and saves. */
    static void save(Screens s, AccidentEntryActivity entry, String address) throws InterruptedException {
        entry.findViewById(R.id.tv_cause).performClick();
        // Index 1 is the cause that the first test expects to be saved as 刮擦.
        choose(1);
        entry.findViewById(R.id.tv_location).performClick();
        LocationSearchActivity roads = s.open(LocationSearchActivity.class);
        s.waitFor("the roads", () -> find(roads.findViewById(R.id.mRecyclerView), "延安路") != null);
        Screens.tapRow(roads.findViewById(R.id.mRecyclerView), "延安路");
        // The road search's result is delivered back to the entry screen before the address is
        // written and the entry is saved.
        s.deliver(roads, entry);
        ((EditText) entry.findViewById(R.id.et_address)).setText(address);
        entry.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void aNormalAccidentIsSavedWithPhotoCauseRoadAndWeatherAndListed() throws Exception {
        s.signIn(ZHANG);
        // A device location is set before the entry screen opens and loads its codes and weather.
        s.at(30.2741, 120.1551);
        s.gallery(s.photo("scene", null));
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.tv_accident).performClick();
        AccidentListNewActivity list = s.open(AccidentListNewActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        AccidentEntryActivity entry = s.open(AccidentEntryActivity.class);
        TextView weather = entry.findViewById(R.id.et_weather);
        // The cause codes and the weather both load asynchronously, so the test waits for both
        // before editing.
        s.waitFor("the codes and the weather", () -> entry.getAccidentCause() != null && "多云".contentEquals(weather.getText()));
        weather.setText("小雨");   // the officer corrects the loaded weather

        entry.findViewById(R.id.rl_photos).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, 0);
        s.deliver(picker, entry);
        entry.findViewById(R.id.tv_confirm).performClick();   // no cause chosen yet
        // The missing cause stops the save with a toast, and nothing is stored until save supplies
        // a cause.
        s.waitForToast(entry.getString(R.string.addicentSelect));
        save(s, entry, "延安路与庆春路口");

        // Exactly one record shows that the earlier, rejected confirm stored nothing.
        s.waitFor("the accident saved", () -> s.backend.store.all("accidents").size() == 1);
        JsonObject saved = s.backend.store.all("accidents").get(0);
        assertEquals("刮擦", saved.get("causesName").getAsString());
        assertEquals("延安路", saved.get("roadName").getAsString());
        assertEquals("小雨", saved.get("weather").getAsString());
        // The one picked photo is saved in picList.
        assertEquals(1, saved.getAsJsonArray("picList").size());
        View rows = list.findViewById(R.id.mRecyclerView);
        // The list screen underneath refreshes to show the new address.
        s.waitFor("the new accident listed", () -> find(rows, "地点：延安路与庆春路口") != null);
    }

    @Test
    public void aPartyIsAddedFromTheScansAndWarnedOfItsEarlierAccidents() throws Exception {
        s.signIn(ZHANG);
        // Two earlier accidents share the plate, in states 1 and 0. Both are counted, so the plate
        // shows 历史2.
        accident(s, "accidents", "解放路口", "浙A11111", 1, System.currentTimeMillis());
        accident(s, "accidents", "延安路口", "浙A11111", 0, System.currentTimeMillis());
        // The second argument is the text recognised from each photo: an identity card at index 0
        // and a vehicle licence at index 1.
        s.gallery(s.photo("idcard", "{\"name\":\"王五\",\"idNo\":\"330102199001011234\"}"),
                s.photo("licence", "{\"carNo\":\"浙A11111\",\"vehicleType\":\"小型汽车\"}"));
        s.start(HomeActivity.class).findViewById(R.id.tv_accident).performClick();
        s.open(AccidentListNewActivity.class).findViewById(R.id.iv_add).performClick();
        AccidentEntryActivity entry = s.open(AccidentEntryActivity.class);
        s.waitFor("the codes", () -> entry.getAccidentCause() != null);
        entry.findViewById(R.id.tv_add).performClick();
        AccidenResponsibleEntryActivity party = s.open(AccidenResponsibleEntryActivity.class);

        party.findViewById(R.id.tv_scanUserID).performClick();
        // The dialog offers kinds of scan, and this click picks the identity card.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_userID).performClick();
        scan(party, 0);
        party.findViewById(R.id.tv_scanPlate).performClick();
        scan(party, 1);
        // The two scans fill in the name and the vehicle type from the photos' text.
        assertEquals("王五", ((TextView) party.findViewById(R.id.et_userName)).getText().toString());
        assertEquals("小型汽车", ((TextView) party.findViewById(R.id.tv_carType)).getText().toString());
        TextView plateCount = party.findViewById(R.id.tv_plate_count);
        s.waitFor("the plate's earlier accidents", () -> "历史2".contentEquals(plateCount.getText()));
        plateCount.performClick();
        s.next(AccidentHistoryListAct.class);

        EditText phone = party.findViewById(R.id.et_phoneNum);
        // Ten digits are refused with a toast. The eleven-digit number that follows is accepted
        // and brings up the phone's accident record dialog.
        phone.setText("1370000000");
        party.findViewById(R.id.tv_commit).performClick();
        s.waitForToast(party.getString(R.string.inputPhoneNum));
        phone.setText("13700000009");
        s.waitFor("the phone's accident record", () -> ShadowDialog.getLatestDialog() instanceof AccidentRecordDialog);
        // The second commit goes through, and the party returns to the entry screen, which adds a
        // tab named after the party.
        party.findViewById(R.id.tv_commit).performClick();
        s.deliver(party, entry);
        s.waitFor("the party's tab", () -> find(entry.findViewById(R.id.vp_list), "王五") != null);
    }

    /** Recognises the gallery's photo at index on the scan screen that the party screen started. */
    private void scan(AccidenResponsibleEntryActivity party, int photo) throws Exception {
        // The party screen has already started the scan screen, so it is opened rather than
        // started. The picked photo goes to the scan screen, and the scan's result goes to the
        // party screen.
        ScanActivity scan = s.open(ScanActivity.class);
        scan.findViewById(R.id.tv_photo).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, photo);
        s.deliver(picker, scan);
        s.deliver(scan, party);
    }
}
