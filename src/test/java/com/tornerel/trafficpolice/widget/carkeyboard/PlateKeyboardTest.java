/*
 * Robolectric tests that open ParkedEntryActivity, focus its plate field and type through the
 * on-screen plate keyboard, a RecyclerView of keys. press finds a key by its label, scrolling the
 * grid to its start and end because only laid-out children can be clicked, while showsKey reads
 * the first key to tell which key set is up: "京" for provinces, "1" for letters and digits. The
 * tests cover the switch from province to letters, deleting and inserting at the caret, replacing
 * the province, the seven-character limit without a province, and hiding the keyboard and showing
 * it again.
 */
package com.tornerel.trafficpolice.widget.carkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.ParkedEntryActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Typing a plate on the plate keyboard of the parking entry screen. */
@RunWith(RobolectricTestRunner.class)
public class PlateKeyboardTest {
    private View keyboard;
    private RecyclerView keys;
    private ClearEditText plate;

    @Before
    public void openScreen() {
        ParkedEntryActivity activity = Robolectric.buildActivity(ParkedEntryActivity.class).setup().get();
        keyboard = activity.findViewById(R.id.cl_car_palate_keyboard);
        keys = activity.findViewById(R.id.rv_car_palate_keyboard);
        plate = activity.findViewById(R.id.et_plateNum);
        // The tests expect the keyboard visible once the plate field has focus, so the field gets
        // focus before any assertion.
        plate.requestFocus();
        idle();
    }

    /**
     * Runs pending main-looper work so layouts after a scroll and updates after a click happen
     * before the next read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key with this label ("delete" and "hide" are the last two keys), scrolling the grid to reach it. */
    private void press(String... labels) {
        // Once a key is clicked, continue next moves to the next label; reaching fail means
        // neither scroll position showed that key.
        next:
        for (String label : labels) {
            // Positions 0 and 39 bring the start and the end of the grid into view, the end
            // holding the delete key at 38 and the hide key.
            for (int scrollTo : new int[]{0, 39}) {
                keys.scrollToPosition(scrollTo);
                idle();
                for (int i = 0; i < keys.getChildCount(); i++) {
                    View key = keys.getChildAt(i);
                    TextView text = key.findViewById(R.id.app_car_palate_keyboard_item_btn);
                    int position = keys.getChildAdapterPosition(key);
                    // A key with visible text matches by its text; a key whose text is hidden is
                    // an icon key, taken as delete at adapter position 38 and as hide anywhere
                    // else.
                    if (text.getVisibility() == View.VISIBLE ? label.equals(text.getText().toString())
                            : label.equals(position == 38 ? "delete" : "hide")) {
                        key.performClick();
                        idle();
                        continue next;
                    }
                }
            }
            fail("no key " + label);
        }
    }

    private boolean showsKey(String label) {
        // After scrolling to the top, the first child is the first key of whichever set is
        // showing.
        keys.scrollToPosition(0);
        idle();
        return label.equals(((TextView) keys.getChildAt(0).findViewById(R.id.app_car_palate_keyboard_item_btn)).getText().toString());
    }

    @Test
    public void typesProvinceThenLettersAndDigits() {
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertTrue(showsKey("京"));
        // Picking a province switches the keys to the letter-and-digit set, which starts with "1".
        press("粤");
        assertTrue(showsKey("1"));
        press("A", "1", "2", "3", "4", "5", "6");
        assertEquals("粤A123456", plate.getText().toString());

        press("delete");
        assertEquals("粤A12345", plate.getText().toString());
        // The caret goes after "粤A1", so delete removes that "1" and leaves the caret at 2, where
        // "B" is then inserted.
        plate.setSelection(3);
        idle();
        press("delete");
        assertEquals("粤A2345", plate.getText().toString());
        assertEquals(2, plate.getSelectionStart());
        press("B");
        assertEquals("粤AB2345", plate.getText().toString());

        // With the caret at the start, the province keys return, and "京" replaces "粤" instead of
        // adding to it, so the length stays the same and the set switches back to letters and
        // digits.
        plate.setSelection(0);
        idle();
        assertTrue(showsKey("京"));
        press("京");
        assertEquals("京AB2345", plate.getText().toString());
        assertTrue(showsKey("1"));
    }

    @Test
    public void plateWithoutProvinceStopsAtSevenAndHideComesBackOnTap() {
        plate.setText("A12345");
        plate.setSelection(6);
        idle();
        // A plate with no province stops at seven characters, so "6" is added and "7" is dropped.
        press("6", "7");
        assertEquals("A123456", plate.getText().toString());

        press("hide");
        assertEquals(View.GONE, keyboard.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (1, 1) counts as a tap on the field and brings the hidden keyboard
        // back.
        plate.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.VISIBLE, keyboard.getVisibility());
    }
}
