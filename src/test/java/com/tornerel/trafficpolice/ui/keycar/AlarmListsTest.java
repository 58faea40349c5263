/*
 * Starts each key-vehicle alarm screen directly from an explicit intent that carries the extras
 * its caller would send. It then waits for the asynchronously loaded records and checks what each
 * screen shows or hides. The start helper builds any activity from the intent's component name and
 * returns its decor view, and count walks a view tree so that rows can be counted. The last steps
 * drive the key-vehicle search screen: a partial plate only raises a toast, while a full plate
 * opens the vehicle screen.
 */
package com.tornerel.trafficpolice.ui.keycar;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AlarmRecordBean;
import com.tornerel.trafficpolice.ui.KeyCarActivity;
import com.tornerel.trafficpolice.ui.KeyCarSearchActivity;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The key-vehicle alarm and reminder lists, each started by the intent that the vehicle's alarm tab
 * sends (KeyVehicleTest taps one there); the illegal-operation list by its intent, as nothing starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListsTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void theAlarmAndReminderListsShowTheirRecords() throws Exception {
        s.signIn(ZHANG);
        // The show type filters the vehicle's records. The road alarm and its speed must appear,
        // while the record checked absent next belongs to the other type.
        View speeds = start(new Intent(s.app, IntervalSpeedActivity.class).putExtra(IntervalSpeedActivity.SHOW_TYPE,
                IntervalSpeedActivity.TYPE_ROAD_SPEED).putExtra(IntervalSpeedActivity.VEHICLE_ID, 601L));
        s.waitFor("the road speed alarm", () -> Screens.find(speeds, "留祥路") != null);
        assertNotNull(Screens.find(speeds, "75km/h"));
        assertNull(Screens.find(speeds, "文一路")); // an area speed alarm

        // The window runs 14,400,000 ms, four hours, from the start. Two pictures fall within it,
        // each holding one tv_time.
        View fatigue = start(new Intent(s.app, FatigueDrivingActivity.class).putExtra(FatigueDrivingActivity.CAR_NUM,
                "浙A8K601").putExtra(FatigueDrivingActivity.START_TIME, 1780000000000L)
                .putExtra(FatigueDrivingActivity.END_TIME, 1780014400000L));
        s.waitFor("the pictures of the alarm's time", () -> count(fatigue, R.id.tv_time) == 2);

        AlarmRecordBean expiry = new AlarmRecordBean(); // as the vehicle's alarm tab hands it on
        expiry.inspectTimeEndDate = "1780000000000";
        // Only the inspection has a flag besides its date, and only its row is expected to be
        // visible. The commercial insurance has a date but no flag, and its row stays gone.
        expiry.inspectTimeEnd = 1;
        expiry.compInsuranceTimeEndDate = expiry.bussInsuranceTimeEndDate = "1790000000000";
        View due = start(new Intent(s.app, VehicleDueActivity.class).putExtra("expire", expiry));
        assertEquals(View.VISIBLE, due.findViewById(R.id.tv_vehicle_annual_expire).getVisibility());
        assertEquals(View.GONE, due.findViewById(R.id.tv_vehicle_commerce_expire).getVisibility());

        View operations = start(new Intent(s.app, IllegalityOperationsActivity.class));
        // Records arrive after setup, so the list is polled until it has a child, and the first
        // row's click must then open the detail.
        s.waitFor("the operations", () -> ((ViewGroup) operations.findViewById(R.id.mRecyclerView)).getChildCount() > 0);
        ((ViewGroup) operations.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        s.next(IllegalityOperatuinsInfoActivity.class);

        KeyCarSearchActivity search = Robolectric.buildActivity(KeyCarSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("浙A8K6");
        search.findViewById(R.id.iv_search).performClick(); // not a plate
        // The expected toast is read from the app's own string resource, so the check follows any
        // rewording.
        s.waitForToast(search.getString(R.string.inputPlateNumA));
        ((EditText) search.findViewById(R.id.et_search)).setText("浙A8K601");
        search.findViewById(R.id.iv_search).performClick();
        KeyCarActivity car = s.open(KeyCarActivity.class);
        s.waitFor("the vehicle", () -> "浙A8K601".equals(((TextView) car.findViewById(R.id.tv_plateNum)).getText().toString()));
    }

    /** Starts the screen that the explicit intent names; answers its views. */
    private View start(Intent intent) throws Exception {
        // Resolving the component's class name lets one helper build any of the screens. The
        // intent must be explicit, or getComponent returns null.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the views exist when the
        // decor view is returned.
        View root = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        Screens.pump(100);
        return root;
    }

    /** How many views of that id the tree holds. */
    private static int count(View root, int id) {
        // Counts the root itself when its id matches, then recurses into its children. For a
        // non-group the instanceof test ends the loop at once. For example, two rows each holding
        // one tv_time give 2.
        int n = root.getId() == id ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            n += count(((ViewGroup) root).getChildAt(i), id);
        }
        return n;
    }
}
