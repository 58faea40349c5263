/*
 * Files one joint law-enforcement case end to end. The test signs in, sets position, camera and
 * gallery, and opens the form from its menu. It then fills each field through its own child screen
 * or dialog, delivering every child's result back to the form before moving on. Finally it checks
 * that the backend store holds exactly one case whose fields match what was entered, with photo
 * and video ids that tie it to the other stored records.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.dialog.LawTimeDialog;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Joint law enforcement: a case with photos, a video, time, plate, parties, address and rule codes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class LawTest {
    @Rule
    public final Screens s = new Screens();
    /**
     * Built at field initialisation over the same rule instance the test uses, so it shares that
     * rule's sign-in and screens.
     */
    private final Collecting c = new Collecting(s);

    @Test
    public void aCaseIsFiledWithItsPhotosVideoAndRules() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        Screens.camera();
        s.gallery(s.photo("scene1", null), s.photo("scene2", null));
        LawActivity law = s.menu("联合执法", LawActivity.class);
        // The form's root becomes visible only after loading, so no field is touched before that.
        s.waitFor("the form", () -> law.findViewById(R.id.sv_root).getVisibility() == View.VISIBLE);

        law.findViewById(R.id.tv_addImg).performClick();
        PhotoAddActivity photos = s.open(PhotoAddActivity.class);
        RecyclerView tiles = photos.findViewById(R.id.mRecyclerView);
        // Before any photo, the list holds a single tile, the add tile.
        s.waitFor("the add tile", () -> tiles.getChildCount() == 1);
        tiles.getChildAt(0).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        // Both seeded gallery photos are picked.
        s.pick(picker, 0, 1);
        s.deliver(picker, photos);
        photos.findViewById(R.id.tv_confirm).performClick();
        s.deliver(photos, law);

        law.findViewById(R.id.tv_addVideo).performClick();
        VideoAddActivity video = s.open(VideoAddActivity.class);
        video.findViewById(R.id.iv_videoAdd).performClick();
        VideoTest.record(s, video);
        // Confirm becomes enabled once the recorded clip's preview is ready.
        s.waitFor("the clip's preview", () -> video.findViewById(R.id.tv_confirm).isEnabled());
        video.findViewById(R.id.tv_confirm).performClick();
        s.deliver(video, law);

        law.findViewById(R.id.tv_select).performClick();
        // The time picker is the latest dialog; the cast fails the test if a different dialog came
        // up.
        LawTimeDialog time = (LawTimeDialog) ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.wv_hour)).setCurrentItem(8);
        ((WheelView) time.findViewById(R.id.wv_min)).setCurrentItem(30);
        time.findViewById(R.id.iv_confirm).performClick();
        String when = ((TextView) law.findViewById(R.id.tv_time)).getText().toString();
        // Wheel items 8 and 30 must give 08:30, and the date and seconds are left free, so only "
        // 08:30:" is checked.
        assertTrue(when, when.contains(" 08:30:"));

        ((EditText) law.findViewById(R.id.et_address)).setText("文一路口");
        ((EditText) law.findViewById(R.id.et_plateNum)).setText("浙A123"); // not a plate: no submit
        // The plate field must hold a full plate before submit is enabled.
        assertFalse(law.findViewById(R.id.tv_confirm).isEnabled());
        law.findViewById(R.id.tv_scanPlate).performClick();
        ScanActivity scan = s.open(ScanActivity.class);
        s.shoot(scan, null); // no plate to read: stays for another
        s.waitForToast("车牌识别失败，请重试或手动输入");
        Screens.pump(1000); // the shutter takes one tap a second
        // This time the shot yields a plate, which the form then holds; the stored plate is
        // checked at the end.
        s.shoot(scan, Collecting.PLATE);
        s.deliver(scan, law);
        // Owner and driver are each filled by an ID scan that returns a name and an ID number.
        c.scan(law, R.id.tv_scanUserID, ScanActivity.class, "{\"name\":\"李四\",\"idNo\":\"330102199001011234\"}");
        c.scan(law, R.id.tv_scanDriver, ScanActivity.class, "{\"name\":\"王五\",\"idNo\":\"330102198505052345\"}");

        law.findViewById(R.id.tv_rule).performClick();
        IllegalRulesActivity rules = s.open(IllegalRulesActivity.class);
        View list = rules.findViewById(R.id.mRecyclerView);
        s.waitFor("the rule codes", () -> Screens.find(list, "1039") != null);
        // Rule code 1039 is chosen and confirmed, and it must come back as the case's dealResult.
        Screens.tapRow(list, "1039");
        rules.findViewById(R.id.tv_confirm).performClick();
        s.deliver(rules, law);
        ((EditText) law.findViewById(R.id.et_remark)).setText("联合检查");
        law.findViewById(R.id.tv_confirm).performClick();
        // The form uses commitSuccess1, not commitSuccess, as its success toast.
        s.waitForToast(law.getString(R.string.commitSuccess1));

        List<JsonObject> cases = s.backend.store.all("jointLaws");
        // Exactly one case must be stored, so the form submitted once.
        assertEquals(1, cases.size());
        JsonObject filed = cases.get(0);
        assertEquals("浙A12345", filed.get("plateno").getAsString());
        assertEquals("1039", filed.get("dealResult").getAsString());
        assertEquals("李四 330102199001011234 王五 330102198505052345", filed.get("ownerName").getAsString() + " "
                + filed.get("ownerIdCard").getAsString() + " " + filed.get("driverName").getAsString() + " "
                + filed.get("driverIdCard").getAsString());
        assertEquals("联合检查", filed.get("dealRemark").getAsString());
        // The stored time string must equal the text shown on the form, character for character.
        assertEquals(when, filed.get("illegalTimeStr").getAsString());
        // imgIds is a comma-joined list, so two entries mean both photos were linked.
        assertEquals(2, filed.get("imgIds").getAsString().split(",").length);
        // The case's videoIds must equal the single stored video's id.
        assertEquals(s.backend.store.all("lawVideos").get(0).get("videoId").getAsString(),
                filed.get("videoIds").getAsString());
    }
}
