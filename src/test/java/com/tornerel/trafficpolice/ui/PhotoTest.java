/*
 * One test of the photo tools reached from the settings' feedback screen, using Robolectric's own
 * camera shadow rather than PictureCamera. A photo taken in CameraActivity and one picked from the
 * gallery both land in the feedback photo grid. Deleting one in PhotoPreviewActivity shrinks that
 * grid, and a new preview then receives only the remaining path.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.home.HomeActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared photo tools as a caller (feedback) opens them: camera, gallery picker, preview and delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Rule
    public final Screens s = new Screens();

    @Test
    public void photosTakenOrPickedArePreviewedAndTheCallerKeepsTheOnesNotDeleted() throws Exception {
        s.signIn(ZHANG);
        // The back camera and the accelerometer must exist before CameraActivity opens.
        Screens.camera();
        String road = s.photo("road", null);
        // road is listed first, so it is gallery photo 0.
        s.gallery(road, s.photo("sign", null));
        s.start(HomeActivity.class).findViewById(R.id.iv_head).performClick();
        s.open(SettingActivity.class).findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity feedback = s.open(FeedbackActivity.class);
        feedback.findViewById(R.id.iv_add).performClick();
        PhotoPickerActivity picker = s.open(PhotoPickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.mRecyclerView);
        s.waitFor("the picker's camera tile", () -> grid.getChildCount() > 0);
        // The grid's first child is the camera tile, which opens CameraActivity.
        grid.getChildAt(0).performClick();
        CameraActivity camera = s.open(CameraActivity.class);
        // The shutter takes the camera shadow's picture (empty bytes, which the bitmap shadow still
        // decodes), and the app saves it as a photo.
        Screens.previewReady(camera);
        camera.findViewById(R.id.mProgressbar).performClick();
        s.deliver(camera, picker);
        // The camera screen's result carries the saved file's path, and that file must exist on
        // disk.
        String taken = shadowOf(camera).getResultIntent().getStringExtra("photoPath");
        assertTrue(new File(taken).isFile());
        s.pick(picker, 1);                       // the taken photo is checked already; the gallery's road too
        s.deliver(picker, feedback);

        ViewGroup photos = feedback.findViewById(R.id.gl_photos);
        assertEquals(3, photos.getChildCount()); // road, the taken one, the add button
        photos.getChildAt(1).performClick();
        // openCopy gives the preview its own parcelled extras, so the grid shrinking below comes
        // from the app's result handling, not from a list shared with the preview.
        PhotoPreviewActivity pager = s.openCopy(PhotoPreviewActivity.class);
        TextView page = pager.findViewById(R.id.tv_menu);
        // The page counter reads position over total, here the second of two photos.
        assertEquals("2/2", page.getText().toString());
        pager.findViewById(R.id.iv_menu).performClick(); // delete the taken one
        Screens.pump(100);
        assertEquals("1/1", page.getText().toString());
        // The grid now holds road and the add button.
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).performClick();
        // A fresh preview opened from the first tile receives a path list holding only road.
        assertEquals(Arrays.asList(road),
                s.open(PhotoPreviewActivity.class).getIntent().getStringArrayListExtra("photos"));
    }
}
