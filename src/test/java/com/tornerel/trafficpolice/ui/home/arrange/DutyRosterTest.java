/*
 * Tests the duty roster. The month calendar is not read through child views. Instead, Drawing, a
 * Canvas subclass, replays the month view's draw and records where each day number's text and each
 * circle are drawn. A day counts as marked when a circle sits on its text, and taps go to the
 * recorded text position. The roster test picks a Monday and a Sunday of this month, expects only
 * the Monday marked, lists that day's duties and dials a phone, then expects the empty message for
 * Sunday. The detail test starts the day-detail screen directly with a date extra.
 */
package com.tornerel.trafficpolice.ui.home.arrange;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.DutyDetailActivity;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The duty roster from the home screen, against the stand-in's roster (data.json: duties Monday to Saturday). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen: the day's duties below the month
public class DutyRosterTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void theMonthMarksDutyDaysATappedDayListsItsDutiesAndACallDials() throws Exception {
        s.signIn(ZHANG);
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_arrange).performClick();
        ArrangeActivity arrange = s.open(ArrangeActivity.class);
        // Child 1 of the calendar view is taken to be the month grid, so this depends on the
        // calendar's child order.
        View month = ((ViewGroup) arrange.findViewById(R.id.calendarView)).getChildAt(1);
        View list = arrange.findViewById(R.id.mRecyclerView);
        int monday = dayOfThisMonth(DayOfWeek.MONDAY), sunday = dayOfThisMonth(DayOfWeek.SUNDAY);
        s.waitFor("the duty days marked", () -> new Drawing(month).ringed(monday));
        // The Monday must be ringed and the Sunday must not, matching a roster that covers
        // weekdays and Saturday only.
        assertFalse(new Drawing(month).ringed(sunday));

        // A fresh Drawing is made because the view may have redrawn; the Monday's text position
        // becomes the tap point.
        tap(month, new Drawing(month).texts.get(String.valueOf(monday)));
        s.waitFor("the day's duties", () -> Screens.find(list, "陈明") != null);
        ((View) Screens.find(list, "陈明").getParent()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_call_phone).performClick();
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button must start a dial intent, not a direct call, carrying the duty member's
        // number.
        assertEquals("tel:13700000004", dial.getDataString());

        tap(month, new Drawing(month).texts.get(String.valueOf(sunday)));
        s.waitFor("no duties that day", () -> Screens.find(list, arrange.getString(R.string.do_not_have_duty_information)) != null);
    }

    @Test
    public void theOlderDayDetailShowsThatDaysDuties() throws Exception {
        s.signIn(ZHANG);
        // with(MONDAY) gives the Monday of the current ISO week, e.g. two days back on a
        // Wednesday; plusDays(6) below is that week's Sunday.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        DutyDetailActivity detail = detail(monday);
        View root = detail.findViewById(R.id.sv_root);
        s.waitFor("the day's duties", () -> Screens.find(root, "一组：张伟、陈明") != null);
        assertNotNull(Screens.find(root, "王刚"));
        assertNotNull(Screens.find(root, "协勤组：刘洋"));

        DutyDetailActivity sunday = detail(monday.plusDays(6));
        LoadingView loading = sunday.findViewById(R.id.mLoadingView);
        s.waitFor("no duties that day", () -> Screens.find(loading, "暂无数据") != null);
    }

    /** The older day detail (its host, fragment/MineFragment, is unhosted), started by its intent. */
    private DutyDetailActivity detail(LocalDate day) {
        // setup runs create, start and resume, so the screen loads the day given in the "date"
        // extra in LocalDate's yyyy-MM-dd form.
        return Robolectric.buildActivity(DutyDetailActivity.class,
                new Intent(s.app, DutyDetailActivity.class).putExtra("date", day.toString())).setup().get();
    }

    /** A day of this month, of that weekday, that is not today and shows once in the grid (8 to 21). */
    private static int dayOfThisMonth(DayOfWeek weekday) {
        // Starting at the 8th and stepping a day at a time lands on the 8th to 14th, or a week
        // later if that day is today. E.g. if the 8th is a Friday and Monday is wanted, the result
        // is 11; if today is the 11th, it is 18.
        LocalDate day = LocalDate.now().withDayOfMonth(8);
        while (day.getDayOfWeek() != weekday || day.equals(LocalDate.now())) {
            day = day.plusDays(1);
        }
        return day.getDayOfMonth();
    }

    private static void tap(View view, PointF at) {
        // Down and up share one timestamp, so the calendar sees an instant tap at the text's
        // drawing point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    /** What the month view draws: where each text is, and the rings it draws around marked days. */
    private static final class Drawing extends Canvas {
        final Map<String, PointF> texts = new HashMap<>();
        final List<PointF> rings = new ArrayList<>();
        float radius;

        Drawing(View view) {
            // The bitmap only backs the canvas; the overridden text and circle calls record
            // positions instead of painting. A view that is not laid out has zero size, and
            // createBitmap throws on that.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // putIfAbsent keeps the first position drawn for each text, so a number drawn twice
            // resolves to its first place.
            texts.putIfAbsent(text, new PointF(x, y));
        }

        @Override
        public void drawCircle(float cx, float cy, float r, Paint paint) {
            rings.add(new PointF(cx, cy));
            // Only the last radius is kept, so ringed treats every ring as that size.
            radius = r;
        }

        boolean ringed(int day) {
            PointF at = texts.get(String.valueOf(day));
            for (PointF ring : rings) {
                // A ring marks a day when it shares the text's x and its centre lies within one
                // radius vertically; text at (100, 50) with a ring at (100, 40) and radius 20
                // counts.
                if (ring.x == at.x && Math.abs(ring.y - at.y) < radius) {
                    return true;
                }
            }
            return false;
        }
    }
}
