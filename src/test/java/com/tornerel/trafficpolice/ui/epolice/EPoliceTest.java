/*
 * Checks the electronic-police map screen. After sign-in and the map's first location report, the
 * camera moves to the seeded cameras. Choosing a type then cuts the markers from 2 to 1. The
 * tapped marker's info window must show the camera's name and type, and its look-up action opens
 * the photo screen with one photo. The tap helper projects a marker's map position to screen
 * coordinates and sends a real down/up touch pair to the map view, retrying until the activity's
 * info window exists.
 */
package com.tornerel.trafficpolice.ui.epolice;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Electronic police: the cameras of a type on the map, a camera's info window and its photos. */
@RunWith(RobolectricTestRunner.class)
public class EPoliceTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void camerasOfATypeShowOnTheMapWithTheirPhotos() throws Exception {
        s.signIn(ZHANG);
        EPoliceActivity police = s.menu("电子警察", EPoliceActivity.class);
        AMap map = police.mMapView.getMap();
        // The map's own network location finds no network here: once it has reported, the user pans to the cameras.
        s.waitFor("the map's location", () -> map.getMyLocation() != null);
        // Letting the map's own animation run and then stopping it keeps that animation from
        // overriding the moveCamera below.
        Screens.pump(500);
        map.stopAnimation();
        // Zoom 16 centred here must bring both seeded cameras on screen, which the next wait
        // counts as 2 markers.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2605, 120.1705), 16));
        s.waitFor("every type's cameras", () -> map.getMapScreenMarkers().size() == 2);
        // The type label gets text only once the types have loaded, so the popup opened next has
        // rows to tap.
        s.waitFor("the types", () -> !police.tv_type.getText().toString().isEmpty());

        police.findViewById(R.id.rl_type).performClick();
        // The type list is a popup window, so it is reached through the application's shadow and
        // not through the activity's views.
        View types = shadowOf(s.app).getLatestPopupWindow().getContentView();
        s.waitFor("the type list", () -> Screens.find(types, "超速抓拍") != null);
        Screens.tapRow(types, "超速抓拍");
        s.waitFor("the speed cameras", () -> map.getMapScreenMarkers().size() == 1);
        assertEquals("超速抓拍", police.tv_type.getText().toString());
        View window = tap(police, map.getMapScreenMarkers().get(0));
        assertEquals("庆春路测速", ((TextView) window.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("超速抓拍", ((TextView) window.findViewById(R.id.tv_type)).getText().toString());
        window.findViewById(R.id.tv_look_up).performClick();
        EPoliceLookUpPhotos photos = s.open(EPoliceLookUpPhotos.class);
        s.waitFor("the camera's photo", () -> photos.gl_photos.getChildCount() == 1);
    }

    /** Taps the marker on the map view as a finger does, again while the map settles; answers its info window. */
    private static View tap(EPoliceActivity police, Marker marker) throws InterruptedException {
        // At most 5 attempts, stopping as soon as the info window exists; the marker is
        // re-projected each time because the map may still be moving.
        for (int i = 0; i < 5 && police.ePoliceWin.getInfoWindowView() == null; i++) {
            Point at = police.mMapView.getMap().getProjection().toScreenLocation(marker.getPosition());
            long down = SystemClock.uptimeMillis();
            police.mMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
            // The 60 ms gap between down and up keeps it a short tap; the 500 ms pump afterwards
            // gives the map time to open the window.
            Screens.pump(60);
            police.mMapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, at.x, at.y, 0));
            Screens.pump(500);
        }
        // Still null if all 5 taps missed, in which case the caller's findViewById on the result
        // throws.
        return police.ePoliceWin.getInfoWindowView();
    }
}
