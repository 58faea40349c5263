/*
 * Walks accidents through their detail screens and reads the results back from the stored JSON
 * objects. twoParties stores an accident with a second party and a remark. The first test goes
 * from the home screen through the fast list to the current detail screen, handles the accident,
 * audits it and reopens it. legacyDetail starts the older detail screen directly for the other two
 * tests. The objects returned by the store are read after the app acts, so the backend's writes
 * show up in them and waitFor can poll their fields.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.AccidentEntryTest.choose;
import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest.accident;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An accident's detail: handling, audit and remarks, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccidentDetailTest {
    @Rule
    public final Screens s = new Screens();

    /** A stored accident of two parties (王五 and 赵六) with one remark. */
    private JsonObject twoParties(String collection, int state) {
        // The accident helper stores the accident with its first party. The returned object is the
        // stored one, so later reads of state see the app's changes.
        JsonObject stored = accident(s, collection, "庆春路口", "浙A33333", state, System.currentTimeMillis());
        JsonObject second = new JsonObject(), remark = new JsonObject();
        second.addProperty("name", "赵六");
        // Appending to the stored parties array makes the second party part of what the app loads.
        stored.getAsJsonArray("parties").add(second);
        // The remark is tied to the accident only through this id.
        remark.addProperty("accidentId", stored.get("id").getAsLong());
        remark.addProperty("contents", "双方已到场");
        remark.addProperty("createName", "张伟");
        s.backend.store.add("accidentRemarks", remark);
        return stored;
    }

    @Test
    public void aFastAccidentIsHandledThenAuditedAndShownSoWhenReopened() throws Exception {
        s.signIn(ZHANG);
        // State 11 in the fast collection is where the handle action appears. Handling moves the
        // accident to state 0 and auditing moves it to 9, as the waits below check.
        JsonObject fast = twoParties("fastAccidents", 11);
        s.start(HomeActivity.class).findViewById(R.id.tv_fast).performClick();
        AccidentListActivity list = s.open(AccidentListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("the fast accident", () -> find(rows, "地点：庆春路口") != null);
        Screens.tapRow(rows, "地点：庆春路口");
        AccidentHandledDetailActivity detail = s.open(AccidentHandledDetailActivity.class);
        TextView menu = detail.findViewById(R.id.tv_menu);
        s.waitFor("the handle action", () -> menu.getVisibility() == View.VISIBLE && "处理".contentEquals(menu.getText()));
        ((TabLayout) detail.findViewById(R.id.pager_tabs)).getTabAt(2).select();
        s.waitFor("the remark", () -> find(detail.findViewById(R.id.vp_list), "双方已到场") != null);

        menu.performClick();
        AccidentDetailHandlerActivity handler = s.open(AccidentDetailHandlerActivity.class);
        LinearLayout parties = handler.findViewById(R.id.ll_accident);
        s.waitFor("the parties", () -> parties.getChildCount() == 2);
        parties.getChildAt(0).findViewById(R.id.tv_responsib).performClick();
        // choose works on the latest dialog, so it must follow the click that opened the select
        // dialog.
        choose(0);
        assertFalse(handler.findViewById(R.id.tv_confirm).isEnabled());   // 赵六 has no responsibility yet
        parties.getChildAt(1).findViewById(R.id.tv_responsib).performClick();
        // The first party gets item 0 and the second gets item 2. The second is stored with 无责任,
        // and the reopened detail shows the first party with 全部责任.
        choose(2);
        handler.findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the accident handled", () -> fast.get("state").getAsInt() == 0);
        assertEquals("无责任", fast.getAsJsonArray("parties").get(1).getAsJsonObject().get("responsibilityName").getAsString());

        s.waitFor("the audit action", () -> "认定".contentEquals(menu.getText()));
        menu.performClick();
        // The audit asks for confirmation in a dialog before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("the accident audited", () -> fast.get("state").getAsInt() == 9);
        s.waitFor("no more action", () -> menu.getVisibility() == View.GONE);
        assertEquals("张伟", fast.get("identPoliceName").getAsString());
        // The list opened earlier is still running and refreshes its row to show the auditor.
        s.waitFor("the auditor on the list's row", () -> find(rows, "认定民警：张伟") != null);

        Screens.tapRow(rows, "地点：庆春路口");
        AccidentHandledDetailActivity reopened = s.open(AccidentHandledDetailActivity.class);
        s.waitFor("the responsibility shown", () -> find(reopened.findViewById(R.id.vp_list),
                reopened.getString(R.string.entryResponsibility3, "全部责任")) != null);
    }

    /** The older detail screen, started by its intent as only unhosted lists start it. */
    private AccidentDetailActivity legacyDetail(JsonObject stored, boolean fast) throws Exception {
        // accidentId picks the record and isQuickEntry picks the fast or the normal collection, as
        // the two tests use them.
        Intent intent = new Intent(s.app, AccidentDetailActivity.class).putExtra("accidentId", stored.get("id").getAsLong())
                .putExtra("isQuickEntry", fast);
        AccidentDetailActivity detail = Robolectric.buildActivity(AccidentDetailActivity.class, intent).setup().get();
        // The detail loads asynchronously, so callers get the activity only once getAccidentDetail
        // is set.
        s.waitFor("the detail", () -> detail.getAccidentDetail() != null);
        return detail;
    }

    @Test
    public void theOlderDetailTakesRemarksPartyChangesAndClosesTheCase() throws Exception {
        s.signIn(ZHANG);
        JsonObject stored = twoParties("accidents", 0);
        // A road is put on the stored accident before the detail screen loads it.
        stored.addProperty("roadId", 101);
        stored.addProperty("roadName", "解放路");
        AccidentDetailActivity detail = legacyDetail(stored, false);

        detail.findViewById(R.id.tv_remark).performClick();
        AccidentRemarkActivity remark = s.open(AccidentRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.et_remark)).setText("已通知保险公司");
        remark.findViewById(R.id.tv_commit).performClick();
        // Committing the remark returns to the detail screen, which shows the newest remark text.
        s.waitFor("the remark shown", () -> "已通知保险公司".contentEquals(((TextView) detail.findViewById(R.id.tv_remarks)).getText()));
        detail.findViewById(R.id.tv_total).performClick();
        RemarkListActivity remarks = s.open(RemarkListActivity.class);
        View rows = remarks.findViewById(R.id.mRecyclerView);
        // The full list holds both the remark just written and the one twoParties stored.
        s.waitFor("both remarks listed", () -> find(rows, "已通知保险公司") != null && find(rows, "双方已到场") != null);

        detail.findViewById(R.id.tv_update).performClick();
        AccidentUpdateActivity update = s.open(AccidentUpdateActivity.class);
        s.waitFor("the parties' pages", () -> update.findViewById(R.id.et_userName) != null);
        ((RadioButton) update.findViewById(R.id.rb_b)).setChecked(true);
        s.pump(100);
        // Hidden party pages stay in the frame as children, so the test looks for the visible page
        // rather than taking one by index.
        ViewGroup pages = update.findViewById(R.id.ffl_fragment);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {   // 乙方's page
                ((EditText) pages.getChildAt(i).findViewById(R.id.et_userName)).setText("赵六六");
            }
        }
        update.findViewById(R.id.tv_confirm).performClick();   // no cause recorded yet
        // The first confirm fails on the missing cause, shows a toast and changes nothing.
        s.waitForToast(update.getString(R.string.addicentSelect));
        update.findViewById(R.id.tv_cause).performClick();
        choose(0);
        update.findViewById(R.id.tv_confirm).performClick();
        // The update's result goes back to the detail screen, after which the stored second party
        // carries the new name.
        s.deliver(update, detail);
        assertEquals("赵六六", stored.getAsJsonArray("parties").get(1).getAsJsonObject().get("name").getAsString());

        detail.findViewById(R.id.tv_handle).performClick();
        AccidentHandleActivity handle = s.open(AccidentHandleActivity.class);
        ((EditText) handle.findViewById(R.id.et_fact)).setText("乙方追尾");
        ((EditText) handle.findViewById(R.id.et_mediate)).setText("乙方全责");
        assertTrue(handle.findViewById(R.id.tv_close).isShown());   // 张伟 may close cases
        handle.findViewById(R.id.tv_close).performClick();
        // Closing sets state 1 and finishes the detail screen. The fact text is stored under
        // casualties, as the next assert shows.
        s.waitFor("the case closed", () -> stored.get("state").getAsInt() == 1 && detail.isFinishing());
        assertEquals("乙方追尾", stored.get("casualties").getAsString());
    }

    @Test
    public void theOlderDetailHandlesAFastAccident() throws Exception {
        s.signIn(ZHANG);
        JsonObject stored = twoParties("fastAccidents", 11);
        AccidentDetailActivity detail = legacyDetail(stored, true);
        detail.findViewById(R.id.tv_handle).performClick();
        AccidentFastHandleActivity handle = s.open(AccidentFastHandleActivity.class);
        assertFalse(handle.findViewById(R.id.tv_commit).isEnabled());   // no responsibility written yet
        ((EditText) handle.findViewById(R.id.et_fact)).setText("王五负全责");
        handle.findViewById(R.id.tv_commit).performClick();
        // Committing stores the typed text under responsibility, sets state 9 and finishes the
        // detail screen.
        s.waitFor("the fast accident handled", () -> stored.get("state").getAsInt() == 9 && detail.isFinishing());
        assertEquals("王五负全责", stored.get("responsibility").getAsString());
    }
}
