/*
 * Checks the command map screens against the officer and vehicle positions in the backend. It
 * covers which markers are in view, the dialogs their taps open, searches that move the camera,
 * and notices sent to the officers inside a circle. Distances are measured from the location set
 * with s.at before each screen opens. The shown and tap helpers identify a marker by the object
 * attached to it: a CommandSearchPolice by its user name, a MapLatLong by its plate. Sent notices
 * are read back from the store's messages collection.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;
import com.tornerel.trafficpolice.bean.MapLatLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The police command map: officers and vehicles on the map, search, and notices to a circle. */
@RunWith(RobolectricTestRunner.class)
public class CommandMapTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void onDutyOfficersAndVehiclesAreShownAndTheCircleIsNotified() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        PoliceDistributionActivity map = s.menu("警力指挥", PoliceDistributionActivity.class);
        MapView view = map.findViewById(R.id.mMapView);
        // Waits for exactly three markers, then compares the sorted names so the order the map
        // adds them in does not matter.
        s.waitFor("the markers", () -> shown(view.getMap()).size() == 3);
        assertEquals("[张伟, 浙A0501警, 王刚]", shown(view.getMap()).toString()); // 赵敏 is off the view, 刘洋 offline

        // Tapping the officer's marker opens his info dialog, whose call button starts a dial
        // intent.
        tap(view, "王刚");
        assertEquals("王刚", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        // Action and number are joined into one string, so a single assertion names both on
        // failure.
        assertEquals(Intent.ACTION_DIAL + " tel:13800000003", dial.getAction() + " " + dial.getData());
        tap(view, "浙A0501警");
        assertEquals("浙A0501警", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_plate)).getText().toString());

        // The notice dialog lists the officers in view, joined by commas; its confirm opens the
        // screen for writing the notice.
        map.findViewById(R.id.iv_broad).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("张伟,王刚", ((TextView) dialog.findViewById(R.id.tv_notice_name)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        PoliceDistributionBroadActivity broad = s.open(PoliceDistributionBroadActivity.class);
        broad.findViewById(R.id.tv_publish).performClick(); // nothing written: not sent
        // The empty notice is refused with a hint toast, and the screen stays open.
        s.waitForToast(broad.getString(R.string.commandBroadHint));
        ((EditText) broad.findViewById(R.id.et_broad)).setText("速到文一路口");
        broad.findViewById(R.id.tv_publish).performClick();
        // Publishing finishes the notice screen with a result; delivering it to the map leads to
        // the send and the map's success toast.
        s.deliver(broad, map);
        s.waitForToast(map.getString(R.string.radiusSendSuccess));
        // One message is stored per officer listed, identified by police id, in the store's order.
        List<String> sent = new ArrayList<>();
        for (JsonObject message : s.backend.store.all("messages")) {
            sent.add(message.get("policeId") + " " + message.get("content").getAsString());
        }
        assertEquals("[1003 速到文一路口, 1001 速到文一路口]", sent.toString());
    }

    @Test
    public void anOfficerFoundBySearchIsCentredAndTheSearchKept() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        PoliceDistributionActivity map = s.menu("警力指挥", PoliceDistributionActivity.class);
        // The map's search field opens the history screen rather than taking input itself.
        map.findViewById(R.id.et_search).performClick();
        PoliceSearchHistoryActivity history = s.open(PoliceSearchHistoryActivity.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_hint).getVisibility()); // no searches yet
        history.findViewById(R.id.et_search).performClick();
        PolicedistributionSearchActivity search = s.open(PolicedistributionSearchActivity.class);
        EditText words = search.findViewById(R.id.et_search);
        words.setText("王");
        // The editor action searches just as the keyboard's search key would.
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the officer found", () -> Screens.find(found, "王刚") != null);
        Screens.tapRow(found, "王刚");
        // The map screen is still alive under the search screens, so its camera can be checked
        // once the row tap returns to it.
        AMap amap = ((MapView) map.findViewById(R.id.mMapView)).getMap();
        s.waitFor("the map on him", () -> Math.abs(amap.getCameraPosition().target.latitude - 30.265) < 1e-3
                && Math.abs(amap.getCameraPosition().target.longitude - 120.17) < 1e-3);

        map.findViewById(R.id.et_search).performClick();
        history = s.open(PoliceSearchHistoryActivity.class);
        // The earlier search word now appears in the history, and tapping it reopens the search
        // with that word filled in.
        Screens.find(history.findViewById(R.id.sl_search), "王").performClick();
        search = s.open(PolicedistributionSearchActivity.class);
        assertEquals("王", ((EditText) search.findViewById(R.id.et_search)).getText().toString());

        ((EditText) search.findViewById(R.id.et_search)).setText("解放"); // a place: 位置 searches at once
        // Choosing the location type searches the written word at once, with no editor action.
        search.findViewById(R.id.tv_type).performClick();
        View types = shadowOf(s.app).getLatestPopupWindow().getContentView();
        String place = search.getString(R.string.location);
        s.waitFor("the types", () -> Screens.find(types, place) != null);
        Screens.tapRow(types, place);
        View places = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the place found", () -> Screens.find(places, "解放路") != null);
        Screens.tapRow(places, "解放路");
        s.waitFor("the map on it", () -> Math.abs(amap.getCameraPosition().target.latitude - 30.26) < 1e-3 // to the map's pixel
                && Math.abs(amap.getCameraPosition().target.longitude - 120.17) < 1e-3);
    }

    @Test
    public void theCommandMapShowsWhoIsNearAndMarksAGroup() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        CommandActivity command = s.start(CommandActivity.class); // nothing starts it
        AMap amap = ((MapView) command.findViewById(R.id.mMapView)).getMap();
        // Only the two nearest markers are in view at the starting zoom.
        s.waitFor("the markers near", () -> shown(amap).size() == 2);
        // moveCamera changes the view at once; the markers are reloaded for the new view, which is
        // why the test waits.
        amap.moveCamera(CameraUpdateFactory.zoomTo(13)); // the officer zooms out
        s.waitFor("the markers", () -> shown(amap).size() == 4);
        assertEquals("[刘洋, 张伟, 浙A0501警, 王刚]", shown(amap).toString()); // within 5 km: not 赵敏

        // The group field opens a wheel dialog, confirmed unchanged; the popup's confirm then
        // marks that group's officers with type 4.
        command.findViewById(R.id.iv_group).performClick();
        s.waitFor("the groups", () -> shadowOf(s.app).getLatestPopupWindow() != null);
        View groups = shadowOf(s.app).getLatestPopupWindow().getContentView();
        groups.findViewById(R.id.tv_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_confirm).performClick(); // the first, 一组
        groups.findViewById(R.id.tv_confirm).performClick();
        Set<String> marked = new TreeSet<>();
        for (Marker marker : amap.getMapScreenMarkers()) {
            // Only markers carrying an officer with type 4 are counted as marked.
            if (marker.getObject() instanceof CommandSearchPolice && ((CommandSearchPolice) marker.getObject()).type == 4) {
                marked.add(((CommandSearchPolice) marker.getObject()).userName);
            }
        }
        assertEquals("[张伟, 王刚]", marked.toString());

        command.findViewById(R.id.iv_distance).performClick(); // a 1 km circle around 解放路
        MapSearchActivity search = s.open(MapSearchActivity.class);
        search.findViewById(R.id.tv_menu).performClick();
        // rb_1 is the radius option chosen in the search screen's menu popup.
        shadowOf(s.app).getLatestPopupWindow().getContentView().findViewById(R.id.rb_1).performClick();
        ((EditText) search.findViewById(R.id.et_search)).setText("解放");
        search.findViewById(R.id.tv_search).performClick();
        View tips = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the place", () -> Screens.find(tips, "解放路") != null);
        Screens.tapRow(tips, "解放路");
        // The chosen place returns to the command screen as the search's result; the notice dialog
        // then targets the circle around it.
        s.deliver(search, command);
        command.findViewById(R.id.iv_broad).performClick();
        View broad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(broad.findViewById(R.id.tv_confirm).isEnabled()); // nothing written: nothing to send
        ((EditText) broad.findViewById(R.id.et_broad)).setText("封闭解放路");
        broad.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast(command.getString(R.string.radiusSendSuccess));
        assertEquals("1003 封闭解放路", s.backend.store.all("messages").get(0).get("policeId") + " "
                + s.backend.store.all("messages").get(0).get("content").getAsString()); // only 王刚 is inside
    }

    /** The names or plates of the markers on the map's view, sorted. */
    static Set<String> shown(AMap map) {
        // A TreeSet both sorts the names and drops duplicates, so two markers with the same name
        // count once.
        Set<String> names = new TreeSet<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            Object item = marker.getObject();
            // Any other object, including null, falls back to String.valueOf, so a marker without
            // an object shows up as the text null.
            names.add(item instanceof CommandSearchPolice ? ((CommandSearchPolice) item).userName
                    : item instanceof MapLatLong ? ((MapLatLong) item).plateNo : String.valueOf(item));
        }
        return names;
    }

    /** Taps the marker of that name or plate with a finger on the map. */
    static void tap(MapView view, String name) throws InterruptedException {
        // Every marker matching the name is tapped, each followed by its own pump.
        for (Marker marker : view.getMap().getMapScreenMarkers()) {
            Object item = marker.getObject();
            if (item instanceof CommandSearchPolice && name.equals(((CommandSearchPolice) item).userName)
                    || item instanceof MapLatLong && name.equals(((MapLatLong) item).plateNo)) {
                // Projects the marker's position into the view's pixel coordinates.
                Point at = view.getMap().getProjection().toScreenLocation(marker.getPosition());
                long now = SystemClock.uptimeMillis();
                // The touch lands 10 pixels above the projected position.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
                // The up event comes 50 ms after the down and shares its down time, so the map
                // reads it as a short tap rather than a long press or a drag.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
                // The pump lets the map handle the click and show its dialog before the caller
                // reads it.
                Screens.pump(300);
            }
        }
    }
}
