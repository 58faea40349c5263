/*
 * Two tests of ScanActivity as reached from its callers. From ParkedEntryActivity, a camera shot
 * carrying no text is refused, the screen is closed by hand and the plate is typed on the app's
 * plate keyboard. From QueueListActivity, a card kind is chosen on a wheel dialog and a gallery
 * photo is recognised: its read text fills the keyword, and a photo without text leaves the
 * keyword unchanged. The private scan helper walks through the kind dialog, the picker and the
 * result hand-offs.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.queueappointment.QueueListActivity;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recognition (ScanActivity) as its callers open it: a photo's text fills their fields, else typing does. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aPlateShotWithoutTextIsRefusedAndThePlateKeyboardTypesIt() throws Exception {
        s.signIn(ZHANG);
        // The camera and the accelerometer must exist before ScanActivity opens.
        Screens.camera();
        s.menu("车辆信息", IllegallyListActivity.class).findViewById(R.id.iv_add).performClick();
        ParkedEntryActivity entry = s.open(ParkedEntryActivity.class);
        entry.findViewById(R.id.tv_scanPlate).performClick();
        ScanActivity scan = s.open(ScanActivity.class);
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.tv_photo).getVisibility()); // plates: the camera only
        // The camera shadow's picture carries no text.
        Screens.previewReady(scan);
        // mProgressbar is the shutter, and Robolectric's own camera shadow supplies the picture
        // here.
        scan.findViewById(R.id.mProgressbar).performClick();
        // A failed recognition shows this toast and keeps the scan screen open, which the next
        // line checks.
        s.waitFor("the refusal", () -> ShadowToast.showedToast("车牌识别失败，请重试或手动输入"));
        assertFalse(scan.isFinishing());
        // Closing by hand finishes the screen, so its result can still be delivered to the entry
        // form.
        scan.findViewById(R.id.iv_close).performClick();
        s.deliver(scan, entry);

        EditText plate = entry.findViewById(R.id.et_plateNum);
        View keyboard = entry.findViewById(R.id.cl_car_palate_keyboard);
        plate.requestFocus();  // the plate keyboard opens
        Screens.pump(100);
        for (String key : new String[] {"浙", "A", "1", "2", "3", "4", "5"}) {
            // Each key is found by its label and tapped as a row of the keyboard's list, with a
            // pump between taps.
            Screens.tapRow(keyboard, key);
            Screens.pump(40);
        }
        assertEquals("浙A12345", plate.getText().toString());
    }

    @Test
    public void aLicencePhotoFillsTheSearchAndOneWithoutTextLeavesItToTyping() throws Exception {
        s.signIn(ZHANG);
        QueueListActivity queue = s.menu("排队预约", QueueListActivity.class);
        EditText keyword = queue.findViewById(R.id.et_keyword);
        // Gallery photo 0 carries a name in its comment segment; photo 1 carries no text.
        s.gallery(s.photo("licence", "{\"name\":\"孙七\"}"), s.photo("blank", null));
        scan(queue, 1, 0);                                   // 驾驶证, the licence photo
        assertEquals("孙七", keyword.getText().toString());

        ScanActivity scan = scan(queue, 2, 1);               // 行驶证, a photo without text
        s.waitForToast("识别失败，请重新拍照或手动输入");
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.iv_close).performClick();
        s.deliver(scan, queue);
        assertEquals("孙七", keyword.getText().toString());   // left for the user to type
    }

    /** Scans a card of the chosen kind with the gallery's photo; answers the scan screen. */
    private ScanActivity scan(QueueListActivity queue, int kind, int photo) throws InterruptedException {
        // The scan icon opens a dialog whose wheel selects the card kind.
        queue.findViewById(R.id.iv_scan).performClick();
        Dialog kinds = ShadowDialog.getLatestDialog();
        ((WheelView) kinds.findViewById(R.id.wv_select)).setCurrentItem(kind);
        kinds.findViewById(R.id.iv_confirm).performClick();
        ScanActivity scan = s.open(ScanActivity.class);
        // The wheel index maps to the scan type by adding 2, so index 1 gives type 3 and index 2
        // gives type 4.
        assertEquals(kind + 2, scan.getIntent().getIntExtra("type", 0));
        scan.findViewById(R.id.tv_photo).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, photo);
        // The picker's result goes to the scan screen, which recognises the chosen photo.
        s.deliver(picker, scan);
        // Only photo 0 is recognised, which finishes the scan screen with its answer. Photo 1
        // leaves the screen open, so the calling test deals with it.
        if (photo == 0) {
            s.deliver(scan, queue);
        }
        return scan;
    }
}
