/*
 * Opens the address book from the home screen and checks its first row. It then presses the side
 * letter index at the L slot to jump the list, checks that a contact with no number cannot dial,
 * and checks that another contact dials its number. The row helper climbs from a found text view
 * to the list's direct child, so that row's own buttons can be reached.
 */
package com.tornerel.trafficpolice.ui.home.contact;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Screens;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address book from the home screen, against the stand-in's contacts (data.json). */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void theAddressBookJumpsByItsIndexAndDials() throws Exception {
        s.signIn(ZHANG);
        HomeActivity home = s.start(HomeActivity.class);
        home.findViewById(R.id.iv_contact).performClick();
        ContactActivity book = s.open(ContactActivity.class);
        RecyclerView list = book.findViewById(R.id.mRecyclerView);
        s.waitFor("the contacts", () -> list.getChildCount() > 0);
        assertNotNull(Screens.find(list.getChildAt(0), "曹军"));

        View index = book.findViewById(R.id.cv_mail);
        long now = SystemClock.uptimeMillis();
        // The y is the middle of slot 11 of 27 equal slots; with a height of 540 that gives 540 ×
        // 11.5 / 27 = 230.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, index.getWidth() / 2f,
                index.getHeight() * (11 + 0.5f) / 27, 0));                                   // L
        // The up event's position does not matter; it only ends the index gesture.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.pump(100);
        // After the jump, the L contact must be in the list's first visible row.
        assertNotNull(Screens.find(list.getChildAt(0), "李强"));
        assertFalse(row(list, "刘洋").findViewById(R.id.iv_phone).isEnabled());          // no number to dial

        row(list, "李强").findViewById(R.id.iv_phone).performClick();
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());
    }

    private static View row(RecyclerView list, String name) {
        View view = Screens.find(list, name);
        // Climbs one parent at a time until the parent is the RecyclerView itself, so the result
        // is the whole row.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }
}
