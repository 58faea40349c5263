/*
 * Creates a sign-in and a sign-out for the signed-in officer through the home screen's sign
 * control. It then checks that the analysis screen counts these records only for the chosen date,
 * group and department. The analysis first shows a day with no records for the officer, so the
 * officer appears only after the date dialog is confirmed. The choose helper drives the department
 * and group filters through their wheel dialogs by index.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in statistics by department, group and date, counted from the stored sign records. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void theOfficersWhoSignedInOnADayAreListedWithTheirRecords() throws Exception {
        s.signIn(ZHANG);
        s.at(30.26, 120.17);                                   // 张伟 signs in and out today
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_sign).performClick();
        SignInActivity sign = s.open(SignInActivity.class);
        RecyclerView signs = sign.findViewById(R.id.mRecyclerView);
        s.waitFor("the sign header", () -> signs.getChildCount() > 0);
        // The first row holds the sign control; the first click signs in, and its label then turns
        // to the sign-out text.
        signs.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        s.waitFor("signed in", () -> Screens.find(signs, sign.getString(R.string.signOut)) != null);
        // The second click asks for confirmation before signing out; afterwards the store holds
        // two sign records, one for each click.
        signs.getChildAt(0).findViewById(R.id.ll_sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        s.waitFor("signed out", () -> s.backend.store.all("signs").size() == 2);
        AnalysisActivity analysis = s.menu("勤务分析", AnalysisActivity.class);
        TextView group = analysis.findViewById(R.id.tv_grouping);
        View list = analysis.findViewById(R.id.mRecyclerView);
        // Once loaded, the department and group filters default to their first entries.
        s.waitFor("the department's first group", () -> "一组".contentEquals(group.getText()));
        assertEquals("一中队", ((TextView) analysis.findViewById(R.id.tv_department)).getText().toString());
        // A fixed pump is used here instead of a wait because the check is for absence: waiting
        // for null would pass before the list had even loaded.
        Screens.pump(500);
        assertEquals(null, Screens.find(list, "张伟")); // yesterday nobody signed in

        analysis.findViewById(R.id.tv_date).performClick();
        // The dialog is confirmed without moving its wheel, so the dialog's initial date is the
        // one chosen.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_confirm).performClick(); // today
        s.waitFor("张伟 counted", () -> Screens.find(list, "张伟") != null);
        Screens.tapRow(list, "张伟");
        AnalysisDetailActivity detail = s.open(AnalysisDetailActivity.class);
        View records = detail.findViewById(R.id.mRecyclerView);
        // The detail must show both records, on duty and off duty.
        s.waitFor("his sign records", () -> Screens.find(records, "在岗") != null
                && Screens.find(records, "离岗") != null);

        // The filters are changed on the analysis screen, which stays alive under the detail
        // screen. Another group hides the officer, and another department resets the group to that
        // department's own first group.
        choose(group, 1);                                      // 二组
        s.waitFor("the other group's empty day", () -> Screens.find(list, "张伟") == null);
        choose(analysis.findViewById(R.id.tv_department), 1);  // 二中队
        s.waitFor("the other department's group", () -> "三组".contentEquals(group.getText()));
    }

    /** Opens the filter's choice dialog and confirms the entry at index. */
    private void choose(View filter, int index) throws InterruptedException {
        filter.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_select)).setCurrentItem(index);
        // The index is zero-based, so 1 is the second entry; confirming reads the wheel's current
        // item, and the short pump lets the filter's reload start before the caller waits.
        dialog.findViewById(R.id.iv_confirm).performClick();
        Screens.pump(100);
    }
}
