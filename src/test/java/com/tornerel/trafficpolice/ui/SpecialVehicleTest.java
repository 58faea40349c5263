/*
 * Drives the special-vehicle screens through Robolectric: filtering the records by team, searching
 * and opening a detail; adding and renaming teams, adding, renaming and deleting vehicles, and
 * choosing notice teams; and adding the first team when the backend has none. Teams and vehicles
 * both sit in the backend "groups" collection, with a vehicle pointing at its team through
 * parentId, and group() finds either by name. confirm() fills and confirms whatever dialog the
 * preceding tap opened. Each step waits on views or the store because the screens load
 * asynchronously.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Special vehicles: records by team, search, detail; teams and vehicles; notice teams. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // the two lists of the team screen show all their rows
public class SpecialVehicleTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void recordsByTeamSearchAndDetail() throws Exception {
        s.signIn(ZHANG);
        SpecialVehicleManagementActivity list = s.menu("特种车辆", SpecialVehicleManagementActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        // Both plates must be listed first, so that the team filter can later be judged by one of
        // them disappearing.
        s.waitFor("the records", () -> Screens.find(rows, "浙A119X1") != null && Screens.find(rows, "浙A120J1") != null);
        list.findViewById(R.id.btn_type).performClick();
        // The team list appears in the latest popup window, the one the btn_type tap opened.
        View popup = shadowOf(s.app).getLatestPopupWindow().getContentView();
        s.waitFor("the teams", () -> Screens.find(popup, "救护车队") != null);
        ((View) Screens.find(popup, "救护车队").getParent()).findViewById(R.id.rl_item).performClick();
        // The filter is judged by 浙A119X1 leaving the list while 浙A120J1 stays.
        s.waitFor("the team's records", () -> Screens.find(rows, "浙A119X1") == null);
        assertNotNull(Screens.find(rows, "浙A120J1"));

        list.findViewById(R.id.et_search).performClick();
        SpecialVehicleManagementSearchActivity search = s.open(SpecialVehicleManagementSearchActivity.class);
        TextView field = search.findViewById(R.id.et_search);
        field.setText("浙A119X1");
        // Sends the keyboard's search action, which starts the search; setting the text alone does
        // not.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the vehicle found", () -> Screens.find(found, "浙A119X1") != null);
        Screens.tapRow(found, "浙A119X1");
        SpecialVehicleManagementDetailActivity detail = s.open(SpecialVehicleManagementDetailActivity.class);
        // The three leading spaces are part of the expected text.
        assertEquals("   消防车队", ((TextView) detail.findViewById(R.id.tv_team)).getText().toString());
    }

    @Test
    public void teamsVehiclesAndNoticeTeams() throws Exception {
        s.signIn(ZHANG);
        // The iv_search tap on the list screen is what opens the set screen.
        s.menu("特种车辆", SpecialVehicleManagementActivity.class).findViewById(R.id.iv_search).performClick();
        SpecialVehicelManagementSetActivity set = s.open(SpecialVehicelManagementSetActivity.class);
        View teams = set.findViewById(R.id.ffl_team);
        View vehicles = set.findViewById(R.id.ffl_team_info);
        // Vehicles of the first team are shown before any team is chosen.
        s.waitFor("the first team's vehicles", () -> Screens.find(vehicles, "浙A120J1") != null);
        RecyclerView teamRows = teams.findViewById(R.id.mRecyclerView);
        // The add entry is the last adapter item, so its position is the count minus 1.
        int add = teamRows.getAdapter().getItemCount() - 1;                  // the add entry
        // findViewHolderForAdapterPosition answers null for rows not laid out, which the tall
        // screen qualifier prevents.
        teamRows.findViewHolderForAdapterPosition(add).itemView.performClick();
        // An empty team name is refused with the input_new_team_name toast.
        confirm("et_car_num", "");
        s.waitForToast(set.getString(R.string.input_new_team_name));
        confirm("et_car_num", "警用车队");                                    // listed first, and chosen
        s.waitFor("the new team", () -> Screens.find(teams, "警用车队") != null);
        // The vehicle list switches to the new team, which has no vehicles yet.
        s.waitFor("its vehicles (none yet)", () -> Screens.find(vehicles, "浙A120J1") == null);
        vehicles.findViewById(R.id.tv_edit).performClick();                  // the page's 编辑 (no vehicle rows yet)
        confirm("et_car_num", "警用一队");
        s.waitFor("the team renamed", () -> Screens.find(teams, "警用一队") != null);

        vehicles.findViewById(R.id.tv_add).performClick();
        confirm("et_car_num", "浙A110J3");
        s.waitFor("the new vehicle", () -> Screens.find(vehicles, "浙A110J3") != null);
        // The new vehicle's parentId equals the renamed team's id.
        assertEquals(group("警用一队").get("id"), group("浙A110J3").get("parentId"));
        ((View) Screens.find(vehicles, "浙A110J3").getParent()).findViewById(R.id.tv_edit).performClick();
        confirm("et_car_num", "浙A110J4");
        s.waitFor("the vehicle renamed", () -> Screens.find(vehicles, "浙A110J4") != null);
        ((View) Screens.find(vehicles, "浙A110J4").getParent()).findViewById(R.id.tv_delete).performClick();
        // The delete dialog has no field, so it is only confirmed.
        confirm(null, null);
        s.waitFor("the vehicle deleted", () -> Screens.find(vehicles, "浙A110J4") == null);
        // The vehicle is gone from the backend as well as from the list.
        assertNull(group("浙A110J4"));

        vehicles.findViewById(R.id.tv_notice).performClick();
        SpecialVehicleTeamNoticeActivity notice = s.open(SpecialVehicleTeamNoticeActivity.class);
        View noticeRows = notice.findViewById(R.id.mRecyclerView);
        s.waitFor("the teams", () -> Screens.find(noticeRows, "消防车队") != null);
        notice.findViewById(R.id.tv_confirm).performClick();                 // none chosen yet
        s.waitForToast(notice.getString(R.string.add_person));
        Screens.tapRow(noticeRows, "消防车队");
        notice.findViewById(R.id.tv_confirm).performClick();
        // The screen finishes once the chosen teams are saved.
        s.waitFor("the notice teams saved", notice::isFinishing);
        // With a single team chosen, noticeIds is just that team's id as a string.
        assertEquals(group("消防车队").get("id").getAsString(), group("警用一队").get("noticeIds").getAsString());
    }

    @Test
    public void theFirstTeamIsAddedFromTheAddEntry() throws Exception {
        s.signIn(ZHANG);
        // Removing every group leaves the set screen with only its add entry.
        for (JsonObject group : s.backend.store.all("groups")) {
            s.backend.store.remove("groups", group.get("id").getAsLong());
        }
        s.menu("特种车辆", SpecialVehicleManagementActivity.class).findViewById(R.id.iv_search).performClick();
        View teams = s.open(SpecialVehicelManagementSetActivity.class).findViewById(R.id.ffl_team);
        RecyclerView teamRows = teams.findViewById(R.id.mRecyclerView);
        // With no teams, the add entry is found by its text instead of by position.
        s.waitFor("the add entry", () -> Screens.find(teamRows, "添加车队") != null);
        Screens.tapRow(teamRows, "添加车队");
        confirm("et_car_num", "警用车队");
        s.waitFor("the first team", () -> Screens.find(teams, "警用车队") != null);
    }

    /** Types text into the dialog that opens (its field, when named) and confirms it. */
    private void confirm(String field, String text) throws InterruptedException {
        // The dialog must also be showing, since the latest dialog may be one already dismissed.
        s.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (field != null) {
            ((TextView) dialog.findViewById(s.app.getResources().getIdentifier(field, "id", s.app.getPackageName())))
                    .setText(text);
        }
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Runs after every confirm, before the caller's next wait.
        Screens.pump(100);
    }

    private JsonObject group(String name) {
        // Teams and vehicles are scanned alike; the first name match is returned, and null means
        // none, which the deletion check relies on.
        for (JsonObject group : s.backend.store.all("groups")) {
            if (name.equals(group.get("name").getAsString())) {
                return group;
            }
        }
        return null;
    }
}
