package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MapLatLong;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key vehicles (J57-J64): the map, search, identification, detail, reports and alarm lists. */
@RunWith(RobolectricTestRunner.class)
public class KeyVehicleTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void keyVehiclesWithin5KmAreShownAndRefreshed() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        KeyVehicleActivity map = s.menu("重点车辆", KeyVehicleActivity.class);
        AMap amap = ((MapView) map.findViewById(R.id.mMapView)).getMap();
        s.waitFor("the key vehicle", () -> truck(amap) != null);
        assertEquals("[null, 浙A8K601]", CommandMapTest.shown(amap).toString()); // the circle's centre; not 浙A8K602, 20 km off
        Marker before = truck(amap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        s.waitFor("the vehicles fetched again", () -> truck(amap) != null && !truck(amap).equals(before));
    }

    @Test
    public void keyVehiclesAreFoundByPlateAndByTheirOwnNumber() throws Exception {
        s.signIn(ZHANG);
        KeyVehicleActivity map = s.menu("重点车辆", KeyVehicleActivity.class);
        map.findViewById(R.id.btn_search).performClick();
        KeycarInfoSearchActivity search = s.open(KeycarInfoSearchActivity.class);
        EditText words = search.findViewById(R.id.et_search);
        words.setText("8K6");
        search.findViewById(R.id.iv_search).performClick();
        View plates = search.findViewById(R.id.vp_list);
        s.waitFor("the plates found", () -> Screens.find(plates, "浙A8K601") != null && Screens.find(plates, "浙A8K602") != null);
        ((TabLayout) search.findViewById(R.id.pager_tabs)).getTabAt(1).select();
        words.setText("Z602");
        search.findViewById(R.id.iv_search).performClick();
        s.waitFor("the number found", () -> Screens.find(plates, "Z602") != null && Screens.find(plates, "Z601") == null);
    }

    /** The marker of a vehicle on the map, or null. */
    private static Marker truck(AMap map) {
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getObject() instanceof MapLatLong) {
                return marker;
            }
        }
        return null;
    }
}
