/*
 * Exercises routine patrol for an officer whose shift list opens either a route patrol or a
 * fixed-point duty. Each of these shows its sign points as titled markers on the map. Signing at a
 * point is refused until patrolling starts. Once it starts, the position upload service is built
 * from the very intent the screen sent, and the test waits for its first stored position before
 * stopping. On both screens the shortcut icons must open the exposure, ban-break and video
 * screens. The helpers map, points and tap find markers and touch them with real motion events,
 * and uploads reads the screen's service requests in order.
 */
package com.tornerel.trafficpolice.ui.routinepatrol;

import static com.tornerel.trafficpolice.ui.Screens.LI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.service.PatrolLocationUploadService;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.VideoRecordActivity;
import com.tornerel.trafficpolice.ui.illegal.IllegalExposureActivity;
import com.tornerel.trafficpolice.widget.RoutinePatrolInfoWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Routine patrol: the officer's shifts, a route patrol and a fixed-point duty (李强 patrols). */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aRoutePatrolSignedAtAPointWithItsTrackUploaded() throws Exception {
        s.signIn(LI);
        s.at(30.2741, 120.1551);                                             // the map has it GCJ-02-shifted: by the first point
        ListActivity shifts = s.menu("日常巡逻", ListActivity.class);
        View rows = shifts.findViewById(R.id.mRecyclerView);
        s.waitFor("the shifts", () -> Screens.find(rows, "解放路巡逻线") != null && Screens.find(rows, "武林广场岗") != null);
        Screens.tapRow(rows, "解放路巡逻线");
        RoutinePatrolActivity patrol = s.open(RoutinePatrolActivity.class);
        // At zoom 15 both of the route's sign points are on screen. The camera then zooms to 18 on
        // a spot where only one shows, so points yields exactly that marker.
        AMap map = map(patrol, 30.2724, 120.1647, 15, 2);                    // the route's two sign points
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2722, 120.1598), 18));
        s.waitFor("the first point", () -> points(map).size() == 1);
        Marker first = points(map).get(0);
        tap(patrol, first);
        s.waitForToast("请开启巡逻");                                           // not patrolling yet

        patrol.findViewById(R.id.iv_menu).performClick();                    // start patrolling
        // Robolectric only records a started service, so the service is built and started here
        // from the screen's own intent, which lets its uploads run.
        Robolectric.buildService(PatrolLocationUploadService.class, uploads()).create().startCommand(0, 1);
        tap(patrol, first);
        // The tapped marker's info window holds a view tagged "sign", and clicking it sends the
        // sign request.
        patrol.routinePatrolWin.getInfoWindow(first).findViewWithTag("sign").performClick();
        s.waitForToast(patrol.getString(R.string.sign_success));
        JsonObject sign = s.backend.store.all("patrolSigns").get(0);
        // Patrol, shift and point ids are joined into one string, so one assertion checks all
        // three.
        assertEquals("801 9001 1", sign.get("patrolId").getAsString() + " " + sign.get("shiftId").getAsString() + " "
                + sign.get("point").getAsString());
        shortcuts(patrol);
        // Polls for up to 45 seconds of wall clock, longer than one 30 s interval, and stops as
        // soon as a position is stored. The assertion after the loop fails if no position came.
        for (long end = System.currentTimeMillis() + 45000; s.backend.store.all("patrolPositions").isEmpty()
                && System.currentTimeMillis() < end; ) {
            Screens.pump(200);                                               // a fix every 30 s
        }
        // The stored position carries the signed-in officer's police id, 1002.
        assertEquals(1002, s.backend.store.all("patrolPositions").get(0).get("policeId").getAsInt());
        patrol.findViewById(R.id.iv_menu).performClick();                    // stop patrolling
        // uploads skips requests for other services, so this reads the upload service's next
        // request, which for a stop carries tag 1.
        assertEquals(1, uploads().getIntExtra("tag", 0));                    // its stop request
    }

    @Test
    public void aFixedPointDutySignedIn() throws Exception {
        s.signIn(LI);
        s.at(30.2741, 120.1551);
        ListActivity shifts = s.menu("日常巡逻", ListActivity.class);
        View rows = shifts.findViewById(R.id.mRecyclerView);
        s.waitFor("the shifts", () -> Screens.find(rows, "武林广场岗") != null);
        Screens.tapRow(rows, "武林广场岗");
        RoutineStandActivity stand = s.open(RoutineStandActivity.class);
        // A fixed-point duty has a single sign point, expected on screen at zoom 18 around its
        // position.
        Marker point = points(map(stand, 30.2722, 120.1598, 18, 1)).get(0);
        tap(stand, point);
        stand.routinePatrolWin.getInfoWindow(point).findViewWithTag("sign").performClick();
        s.waitForToast("签到成功");
        // The patrol id and pointType are joined, so one assertion checks both.
        assertEquals("802 0", s.backend.store.all("pointSigns").get(0).get("patrolId").getAsString() + " "
                + s.backend.store.all("pointSigns").get(0).get("pointType").getAsString());
        shortcuts(stand);
    }

    /** The screen's map once it knows where the officer is, panned to where its sign points show. */
    private AMap map(Activity screen, double latitude, double longitude, int zoom, int points) throws InterruptedException {
        AMap map = ((MapView) screen.findViewById(R.id.mMapView)).getMap();
        // A latitude of 0 counts as no fix yet, so the wait lasts until the shadowed location
        // reaches the map.
        s.waitFor("the map's location", () -> map.getMyLocation() != null && map.getMyLocation().getLatitude() != 0);
        Screens.pump(500);
        // Any running camera animation is stopped first, so the move that follows is the camera's
        // final state.
        map.stopAnimation();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        // Markers are added asynchronously, so the expected count is awaited rather than read
        // once.
        s.waitFor("the sign points", () -> points(map).size() == points);
        return map;
    }

    /** The next request the screen sent to the position upload service. */
    private Intent uploads() {
        Intent next;
        // Pops started services in order and discards those aimed at other services. It must be
        // called only when the screen has sent such a request, since an exhausted queue yields
        // null.
        do {
            next = shadowOf(s.app).getNextStartedService();
        } while (!PatrolLocationUploadService.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The sign points' markers (the map's own location marker has no title). */
    private static List<Marker> points(AMap map) {
        List<Marker> points = new ArrayList<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            // Keeps the map's order. Callers take index 0 when only one sign point is visible.
            if (marker.getTitle() != null) {
                points.add(marker);
            }
        }
        return points;
    }

    /** The shortcuts to exposure, ban-break collection and video open their screens. */
    private void shortcuts(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.iv_illegal).performClick();
        s.next(IllegalExposureActivity.class);
        screen.findViewById(R.id.iv_chuang).performClick();
        s.next(com.tornerel.trafficpolice.ui.BanBreakCollectActivity.class);
        screen.findViewById(R.id.iv_video).performClick();
        s.next(VideoRecordActivity.class);
    }

    /** Taps the marker on the map view as a finger does. */
    private static void tap(Activity screen, Marker marker) throws InterruptedException {
        MapView view = screen.findViewById(R.id.mMapView);
        // The marker's position is projected to view pixels at the current camera, so the touch
        // lands on the marker at any zoom.
        Point at = view.getMap().getProjection().toScreenLocation(marker.getPosition());
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time and are separated by a short pump. The longer pump
        // afterwards gives the resulting info window or toast time to appear.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        Screens.pump(60);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        Screens.pump(500);
    }
}
