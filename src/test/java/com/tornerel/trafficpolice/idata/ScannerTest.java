/*
 * Starts the scanner demo by its explicit intent, sends the device scan broadcast twice and polls
 * the text view. A non-empty value shows the scan-result text with the value appended; an empty
 * value shows the failure text.
 */
package com.tornerel.trafficpolice.idata;

import android.content.Intent;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The PDA scanner demo (started by its intent): the device's scan broadcast shows on the screen. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aHardwareScanShowsAndAnEmptyOneFails() throws Exception {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class,
                new Intent(s.app, MainActivity.class)).setup().get();
        TextView text = demo.findViewById(R.id.tv_text);
        // Receivers run on the main looper, so the text is polled with waitFor instead of being
        // read at once.
        s.app.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "6901234567892"));
        s.waitFor("the scan", () -> "扫描结果:6901234567892".contentEquals(text.getText()));
        // The same action with an empty value is the failure case.
        s.app.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", ""));
        s.waitFor("the failed scan", () -> "扫描失败".contentEquals(text.getText()));
    }
}
