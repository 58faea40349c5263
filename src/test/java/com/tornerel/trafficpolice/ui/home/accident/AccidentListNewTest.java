/*
 * Tests the accident list and the caller-history path from the accident entry screen. The static
 * accident helper writes a record straight into the backend store, in the shape the entry screen
 * saves; other tests reuse it too. The tests open the list from the home screen and find rows by
 * their "地点：" address text. The first test filters by handling state and by plate search, then
 * opens the entry screen from the add button. The second types a caller's phone on the entry
 * screen, waits for the history count, and opens that history and then an accident's detail.
 */
package com.tornerel.trafficpolice.ui.home.accident;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.AccidentEntryActivity;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The normal accidents' list and the accident history, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccidentListNewTest {
    @Rule
    public final Screens s = new Screens();

    /**
     * An accident as the stand-in keeps it once the entry screen saved it: in "accidents" or
     * "fastAccidents", with one party (王五, 13700000009, a 小型汽车 of this plate) at this address, in this state, happened at time.
     */
    public static JsonObject accident(Screens s, String collection, String address, String carNo, int state, long time) {
        // Builds a single-party accident; only the collection, address, plate, state and time
        // vary, and every other field is fixed.
        JsonObject party = new JsonObject(), accident = new JsonObject();
        party.addProperty("name", "王五");
        party.addProperty("carNo", carNo);
        party.addProperty("idNo", "330102199001011234");
        party.addProperty("phone", "13700000009");
        party.addProperty("vehicleId", 1);
        party.addProperty("vehicleName", "小型汽车");
        JsonArray parties = new JsonArray();
        parties.add(party);
        accident.add("parties", parties);
        accident.add("picList", new JsonArray());
        accident.addProperty("address", address);
        accident.addProperty("state", state);
        accident.addProperty("happenTime", time);
        // happenTimeStr is formatted from the same millis in the JVM's default time zone, so the
        // text and the number describe the same moment; a time at local midnight gives "…
        // 00:00:00".
        accident.addProperty("happenTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        accident.addProperty("entryManName", "张伟");
        accident.addProperty("policeId", 1001);
        // The returned object is what the caller-history test adds callpoliceManPhone to after
        // storing.
        return s.backend.store.add(collection, accident);
    }

    @Test
    public void normalAccidentsListedByStateAndSearchedInTheDrawer() throws Exception {
        s.signIn(ZHANG);
        // One accident in state 0 and one in state 1; the un-handled filter below must hide the
        // state-1 row at 延安路口.
        accident(s, "accidents", "解放路口", "浙A11111", 0, System.currentTimeMillis());
        accident(s, "accidents", "延安路口", "浙A22222", 1, System.currentTimeMillis());
        s.start(HomeActivity.class).findViewById(R.id.tv_accident).performClick();
        AccidentListNewActivity list = s.open(AccidentListNewActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("both accidents", () -> find(rows, "地点：解放路口") != null && find(rows, "地点：延安路口") != null);

        list.findViewById(R.id.rb_un_handler).performClick();
        s.waitFor("the open accident only", () -> find(rows, "地点：延安路口") == null);
        // Switching back to all before searching makes the plate search, not the state filter, the
        // thing that removes the other row.
        list.findViewById(R.id.rb_all).performClick();
        ((EditText) list.findViewById(R.id.et_search_carno)).setText("浙A22222");
        list.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the searched plate's accident", () -> find(rows, "地点：延安路口") != null);
        // Checked after the wait: once the searched plate's row shows, the other plate's row must
        // be gone.
        assertNull(find(rows, "地点：解放路口"));

        list.findViewById(R.id.iv_add).performClick();
        s.next(AccidentEntryActivity.class);
    }

    @Test
    public void theCallersEarlierAccidentsAreListedFromTheEntry() throws Exception {
        s.signIn(ZHANG);
        // Only this accident carries the caller's phone, so the history must count 1 and list only
        // it.
        accident(s, "accidents", "庆春路口", "浙A55555", 0, System.currentTimeMillis()).addProperty("callpoliceManPhone", "13600000006");
        accident(s, "accidents", "解放路口", "浙A66666", 0, System.currentTimeMillis());
        s.start(HomeActivity.class).findViewById(R.id.tv_accident).performClick();
        s.open(AccidentListNewActivity.class).findViewById(R.id.iv_add).performClick();
        AccidentEntryActivity entry = s.open(AccidentEntryActivity.class);
        TextView history = entry.findViewById(R.id.tv_alarm_history);
        // Tapping history before a phone is entered must be refused with the inputPhoneNo toast.
        history.performClick();
        s.waitForToast(entry.getString(R.string.inputPhoneNo));
        ((EditText) entry.findViewById(R.id.et_alarm_phone)).setText("13600000006");
        // Typing the phone alone, with no further tap, must update the label to "历史1", one for the
        // single matching accident.
        s.waitFor("the caller's accident count", () -> "历史1".contentEquals(history.getText()));
        history.performClick();
        AccidentHistoryListAct list = s.open(AccidentHistoryListAct.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the caller's accident", () -> find(rows, "地点：庆春路口") != null);
        assertNull(find(rows, "地点：解放路口"));
        Screens.tapRow(rows, "地点：庆春路口");
        s.next(AccidentHandledDetailActivity.class);
    }
}
