/*
 * Drives two flows through the app's screens using the shared Screens rule. The first filters the
 * action list by status, searches it, opens an action and publishes it. The second filters the
 * on-the-spot task list by status and opens a task on its map. Each test signs in as ZHANG, taps a
 * home menu tile, then works on whichever screen the last tap opened, waiting on visible text
 * rather than fixed delays. The pickStatus and call helpers read the latest popup window, dialog
 * and started intent from the application's shadow, so each must run right after the click that
 * produces them.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.action.ActionActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Action management and on-the-spot action tasks, against the stand-in's actions (data.json). */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void actionsListByStatusSearchPublishAndCallAParticipant() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu("行动管理");
        ManagementActionActivity actions = s.open(ManagementActionActivity.class);
        View list = actions.findViewById(R.id.mRecyclerView);
        // Waits for a known action before filtering, so the status change is seen as a change to a
        // loaded list rather than to an empty one.
        s.waitFor("the actions", () -> Screens.find(list, "春运安保行动") != null);
        // The check needs both a published action present and an unpublished one gone; checking
        // presence alone would also pass on the unfiltered list.
        pickStatus(actions, R.string.released);
        s.waitFor("the published ones", () -> Screens.find(list, "夜查酒驾行动") != null
                && Screens.find(list, "春运安保行动") == null);

        // On the list screen the menu icon opens the search screen, not a menu.
        actions.findViewById(R.id.iv_menu).performClick();
        ManagementActionSearchActivity search = s.open(ManagementActionSearchActivity.class);
        EditText name = search.findViewById(R.id.et_search);
        // A name that matches nothing comes first, so the empty-state text in the loading view is
        // checked before a real match.
        name.setText("查无此行动");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        s.waitFor("nothing found", () -> Screens.find(search.findViewById(R.id.mLoadingView), "暂无数据") != null);
        name.setText("春运");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the action found", () -> Screens.find(found, "春运安保行动") != null);
        Screens.tapRow(found, "春运安保行动");

        ManagementActionDetailActivity detail = s.open(ManagementActionDetailActivity.class);
        View publish = detail.findViewById(R.id.tv_menu);
        // The publish control becomes visible only once the detail has loaded, so both the
        // participant call and the publish wait for it.
        s.waitFor("the publish control", () -> publish.getVisibility() == View.VISIBLE);
        call(detail.findViewById(R.id.mRecyclerView), "陈明", "tel:13700000004");
        // Publishing is checked twice: once by the toast, and once by the action appearing under
        // the published filter on the list screen, which is still alive behind the search and
        // detail screens.
        publish.performClick();
        s.waitForToast(detail.getString(R.string.publish_success));
        pickStatus(actions, R.string.released);
        s.waitFor("the published one listed", () -> Screens.find(list, "春运安保行动") != null);
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp") // a phone's screen: the map above the task's fields
    public void onTheSpotTasksByStatusOpenOnTheMapWithTheirMarker() throws Exception {
        s.signIn(ZHANG);
        s.tapMenu("随手办");
        ActionActivity tasks = s.open(ActionActivity.class);
        View list = tasks.findViewById(R.id.mRecyclerView);
        // At first only tasks of published actions are listed, so a task whose action is
        // unpublished must be absent.
        s.waitFor("my tasks of published actions", () -> Screens.find(list, "延安路卡点") != null
                && Screens.find(list, "火车站东广场疏导") == null);
        // Switching to completed must also remove the ongoing task, which shows the filter reloads
        // the list rather than adding to it.
        pickStatus(tasks, R.string.completed);
        s.waitFor("the completed one", () -> Screens.find(list, "西湖景区分流") != null
                && Screens.find(list, "延安路卡点") == null);
        pickStatus(tasks, R.string.ongoing);
        s.waitFor("the ongoing one", () -> Screens.find(list, "延安路卡点") != null);
        Screens.tapRow(list, "延安路卡点");

        TaskDetailActivity detail = s.open(TaskDetailActivity.class);
        MapView map = detail.findViewById(R.id.mMapView);
        // The marker is added only after the map loads, so the test waits before reading the
        // on-screen markers.
        s.waitFor("the task's marker", () -> !map.getMap().getMapScreenMarkers().isEmpty());
        List<Marker> markers = map.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        // There must be exactly one marker, at the task's coordinates, compared within 1e-6
        // degrees to allow for float rounding.
        assertEquals(30.2565, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(120.1640, markers.get(0).getPosition().longitude, 1e-6);
        // On the task detail the participant tag sits in the content layout, not in a list.
        call(detail.findViewById(R.id.ll_content), "王刚", "tel:13700000003");
    }

    /** Picks a status in the screen's type popup. */
    private void pickStatus(Activity screen, int status) throws InterruptedException {
        screen.findViewById(R.id.btn_type).performClick();
        // The popup is taken as the application's latest popup window, so this must follow the
        // click that opens it.
        View popup = shadowOf(s.app).getLatestPopupWindow().getContentView();
        s.waitFor("the statuses", () -> Screens.find(popup, screen.getString(status)) != null);
        // Rows are matched by the localized status string, so the test follows the app's resources
        // rather than fixed text.
        Screens.tapRow(popup, screen.getString(status));
    }

    /** Taps a person's tag and the call dialog's call control: the dial intent for that number. */
    private void call(View root, String person, String number) throws InterruptedException {
        // The click goes to the parent of the name's text view, which is the tag itself; the
        // dialog's call button then starts the dial intent.
        s.waitFor(person + " shown", () -> Screens.find(root, person) != null);
        ((View) Screens.find(root, person).getParent()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_call_phone).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call checks its own dial
        // and cannot confuse it with an earlier one.
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(number, dial.getDataString());
    }
}
