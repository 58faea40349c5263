/*
 * Covers the queue-appointment screens. Adding with an empty name is refused with a toast. A typed
 * name and a name read from an ID-card photo are then submitted together. The list, its keyword
 * filter and row deletion are checked against both the screen and the backend's "queue"
 * collection. The second test only opens the settings screen from its intent and reads its title.
 */
package com.tornerel.trafficpolice.ui.queueappointment;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.ui.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The queue: names typed or read from an ID card are stored and listed, searched and deleted. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void namesTypedOrReadFromAnIdCardAreQueuedSearchedAndDeleted() throws Exception {
        s.signIn(ZHANG);
        QueueListActivity queue = s.menu("排队预约", QueueListActivity.class);
        queue.findViewById(R.id.tv_add).performClick();
        QueueAddActivity add = s.open(QueueAddActivity.class);
        // Confirm with no name must be refused before anything is stored.
        add.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast("请输入姓名");

        ((EditText) add.findViewById(R.id.etv_name)).setText("王五");
        add.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_confirm).performClick(); // 身份证
        ScanActivity scan = s.open(ScanActivity.class);
        // The scan screen knows it is reading an ID card from its type extra, 2. A missing extra
        // reads as 0 and fails the check.
        assertEquals(2, scan.getIntent().getIntExtra("type", 0));
        // The card photo enters the gallery only once the scan screen is open. Its JSON payload
        // carries the name that ends up queued.
        s.gallery(s.photo("card", "{\"name\":\"赵六\",\"idNo\":\"330102199001011234\"}"));
        scan.findViewById(R.id.tv_photo).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        s.pick(picker, 0);
        // Results travel back one screen at a time: from the picker to the scan screen, then from
        // the scan screen to the add form.
        s.deliver(picker, scan);
        s.deliver(scan, add);
        add.findViewById(R.id.tv_confirm).performClick();
        // One confirm stores two entries, the typed name and the card's name, hence the count of
        // 2.
        s.waitFor("the names stored", () -> s.backend.store.all("queue").size() == 2);
        RecyclerView list = queue.findViewById(R.id.mRecyclerView);
        s.waitFor("the names listed", () -> Screens.find(list, "请赵六到窗口办理") != null
                && Screens.find(list, "请王五到窗口办理") != null);

        ((EditText) queue.findViewById(R.id.et_keyword)).setText("赵六");
        // The list filters as the keyword changes, with no search click. Clearing the keyword
        // brings the whole queue back.
        s.waitFor("the search", () -> Screens.find(list, "请王五到窗口办理") == null);
        ((EditText) queue.findViewById(R.id.et_keyword)).setText("");
        s.waitFor("the whole queue", () -> Screens.find(list, "请王五到窗口办理") != null);
        ((android.view.View) Screens.find(list, "请王五到窗口办理").getParent()).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick(); // 确定
        s.waitFor("the name deleted", () -> Screens.find(list, "请王五到窗口办理") == null);
        // After the deletion only the card's entry remains, so it is the first and only record.
        assertEquals("赵六", s.backend.store.all("queue").get(0).get("name").getAsString());
    }

    @Test
    public void theQueueSettingsOpenByTheirIntent() throws Exception {
        s.signIn(ZHANG);
        QueueSettingActivity settings = Robolectric.buildActivity(QueueSettingActivity.class,
                new Intent(s.app, QueueSettingActivity.class)).setup().get();
        assertEquals("排队设置", ((TextView) settings.findViewById(R.id.tv_content)).getText().toString());
    }
}
