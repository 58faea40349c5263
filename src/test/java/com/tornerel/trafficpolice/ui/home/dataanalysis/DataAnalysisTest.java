/*
 * Seeds accidents timed this month, last month and two months back through
 * AccidentListNewTest.accident, then checks the statistics screen's three monthly counts for the
 * open state. It then switches the state wheel to closed, checks the counts again, and drills into
 * this month's closed list.
 */
package com.tornerel.trafficpolice.ui.home.dataanalysis;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static com.tornerel.trafficpolice.ui.Screens.find;
import static com.tornerel.trafficpolice.ui.home.accident.AccidentListNewTest.accident;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The accident statistics and their drill-down list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataAnalysisTest {
    @Rule
    public final Screens s = new Screens();

    /**
     * Calendar.add clamps the day, so on 31 March going back one month gives the last day of
     * February, still inside the previous month.
     */
    private static long monthsBack(int months) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MONTH, -months);
        return time.getTimeInMillis();
    }

    @Test
    public void theStatisticsCountTheAccidentsOfEachMonthOpenOrClosed() throws Exception {
        s.signIn(ZHANG);
        accident(s, "accidents", "解放路口", "浙A11111", 0, monthsBack(0));
        accident(s, "accidents", "延安路口", "浙A22222", 0, monthsBack(0));
        accident(s, "accidents", "庆春路口", "浙A33333", 1, monthsBack(0));
        accident(s, "accidents", "中山北路口", "浙A44444", 0, monthsBack(1));
        // A fast accident two months back with state 11; the third count below must stay 0 for the
        // open state.
        accident(s, "fastAccidents", "中山北路口", "浙A55555", 11, monthsBack(2));
        DataAnalysisActivity analysis = s.menu("事故统计", DataAnalysisActivity.class);
        TextView month = analysis.findViewById(R.id.tv_thirty_count), last = analysis.findViewById(R.id.tv_sixty_count),
                before = analysis.findViewById(R.id.tv_ninety_count);
        // Open accidents by month: two in state 0 this month, one last month, none the month
        // before.
        s.waitFor("the open accidents by month", () -> "2".contentEquals(month.getText())
                && "1".contentEquals(last.getText()) && "0".contentEquals(before.getText()));

        analysis.findViewById(R.id.tv_type_state).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_select)).setCurrentItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_confirm).performClick();
        s.waitFor("the closed accidents by month", () -> "1".contentEquals(month.getText()) && "0".contentEquals(last.getText()));
        analysis.findViewById(R.id.v_thirty_click).performClick();
        DataAccidentListActivity list = s.open(DataAccidentListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("this month's closed accident", () -> find(rows, "地点：庆春路口") != null);
        // The drill-down lists only the closed accident, not the open ones from the same month.
        assertNull(find(rows, "地点：解放路口"));
    }
}
