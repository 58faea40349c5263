/*
 * Drives the video collection screens under Robolectric and checks what they leave in the
 * backend's "videos" collection. The first test reaches the recorder from the list's add button.
 * record() then supplies what a device would: a 480p camcorder profile, a back camera whose
 * preview surface preview() hands to the screen, the written clip file, and the duration and frame
 * a metadata read returns. The form turns these into the stored length and preview. The second
 * test seeds videos through video(), then follows the list, the search and the detail, ending at
 * the URL the detail's WebView loads.
 */
package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tornerel.trafficpolice.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Video collection: record and upload an evidence video, list, search and open the videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * JUnit builds a new VideoTest, and so a new Screens rule, for every test method.
     */
    @Rule
    public final Screens s = new Screens();

    @Test
    public void aRecordedVideoIsUploadedWithItsPlace() throws Exception {
        s.signIn(ZHANG);
        s.at(30.2741, 120.1551);
        VideoListActivity list = s.menu("视频采集", VideoListActivity.class);
        list.findViewById(R.id.iv_add).performClick();
        VideoRecordActivity form = s.open(VideoRecordActivity.class);
        // Lets a second of the screen's scheduled work run before the first tap.
        s.pump(1000);
        form.findViewById(R.id.tv_confirm).performClick(); // no video yet: nothing is sent
        // Confirm stays disabled and the store stays empty until a clip has been recorded.
        assertFalse(form.findViewById(R.id.tv_confirm).isEnabled());
        assertTrue(s.backend.store.all("videos").isEmpty());

        // The video control starts RecordActivity, and record() opens it as the screen just
        // started, so nothing else may start in between.
        form.findViewById(R.id.tv_video).performClick();
        record(s, form);
        // Polls rather than asserting at once, because confirm is enabled only after the clip's
        // preview has been made from the recorded file.
        s.waitFor("the clip's preview", () -> form.findViewById(R.id.tv_confirm).isEnabled());
        ((EditText) form.findViewById(R.id.et_introduce)).setText("路口违停");
        form.findViewById(R.id.tv_confirm).performClick();
        s.waitForToast(form.getString(R.string.addSuccess));

        List<JsonObject> videos = s.backend.store.all("videos");
        assertEquals(1, videos.size());
        assertEquals("路口违停", videos.get(0).get("memo").getAsString());
        // The length comes from the 6000 ms duration that record() gives the clip, stored as 6
        // whole seconds.
        assertEquals("6", videos.get(0).get("videoLength").getAsString());
        assertTrue(videos.get(0).get("previewUrl").getAsString().contains("/files/"));
        assertTrue(videos.get(0).get("path").getAsString().endsWith(".mp4"));
        assertTrue(form.isFinishing());
        // The list shows the same six seconds as "00:06", so the new row is found by that text.
        s.waitFor("the video listed", () -> Screens.find(list.findViewById(R.id.mRecyclerView), "00:06") != null);
    }

    @Test
    public void myVideosAreListedSearchedAndOpened() throws Exception {
        s.signIn(ZHANG);
        // Two videos belong to officer id 1001 and one to 1002; the list below must show both 1001
        // rows and not the 1002 one.
        video(1001, "文一路口");
        long wanted = video(1001, "学院路口");
        video(1002, "学院路东");
        VideoListActivity list = s.menu("视频采集", VideoListActivity.class);
        View rows = list.findViewById(R.id.mRecyclerView);
        s.waitFor("my videos", () -> Screens.find(rows, "文一路口") != null && Screens.find(rows, "学院路口") != null);
        assertNull(Screens.find(rows, "学院路东"));

        list.findViewById(R.id.iv_menu).performClick();
        VideoListSearchActivity search = s.open(VideoListSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("学院");
        search.findViewById(R.id.tv_search).performClick();
        View found = search.findViewById(R.id.mRecyclerView);
        s.waitFor("the found video", () -> Screens.find(found, "学院路口") != null);
        assertNull(Screens.find(found, "文一路口"));
        Screens.tapRow(found, "学院路口");
        VideoDetailActivity detail = s.open(VideoDetailActivity.class);
        String page = shadowOf((WebView) detail.findViewById(R.id.mWebView)).getLastLoadedUrl();
        // wanted is the id the store gave the second seeded video, which is the row tapped; the
        // assertion message is the loaded URL itself.
        assertTrue(page, page.startsWith("http://service.example/app/videoColect/detail.htm?token=")
                && page.endsWith("&id=" + wanted));
    }

    /** A video as the app uploads it, by the officer of that id. */
    private long video(long policeId, String address) {
        JsonObject video = new JsonObject();
        video.addProperty("policeId", String.valueOf(policeId));
        video.addProperty("address", address);
        video.addProperty("videoLength", "8");
        // add returns the stored record, which carries the id and createTime read below;
        // collectTime is given the same value as createTime.
        video = s.backend.store.add("videos", video);
        video.addProperty("collectTime", video.get("createTime").getAsString());
        return video.get("id").getAsLong();
    }

    /**
     * Records a six-second clip in the app's recorder (RecordActivity, just started by caller) on
     * Robolectric's camera and media shadows, and hands it back to the caller.
     */
    static void record(Screens s, Activity caller) throws InterruptedException, IOException {
        // Registers a 480p profile for camera 0, the id under which preview() registers the back
        // camera: MPEG-4 with H.264 at 720x480 and 30 fps, and mono 44.1 kHz AAC audio.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1)); // the camera's 480p video
        RecordActivity recorder = s.open(RecordActivity.class);
        // The camera preview must be available before the first tap on the progress bar, which
        // starts recording.
        preview(recorder);
        recorder.findViewById(R.id.mProgressbar).performClick();
        s.pump(6000); // six seconds recorded
        // A second tap stops recording; the 100 ms pump lets the stop finish so the playback
        // control is shown.
        recorder.findViewById(R.id.mProgressbar).performClick();
        s.pump(100);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.iv_choice).getVisibility()); // the clip plays
        recorder.findViewById(R.id.iv_choice).performClick();
        // The result carries, as "recorderPath", the path the recorder was told to write to; the
        // file and the metadata below are keyed on that same path.
        String path = shadowOf(recorder).getResultIntent().getStringExtra("recorderPath");
        // Robolectric's recorder writes no file: the clip that the device's recorder writes at the path
        // it was given, and what the device's media framework reads from it, its length and a frame
        Files.write(Paths.get(path), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The duration is in milliseconds: 6000 becomes the stored "6" and the listed "00:06".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        // A 32x24 frame at time 1, which the form reads to make the clip's preview.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // The result reaches the caller only now, after the file, duration and frame exist,
        // because the caller reads them when it receives the result.
        s.deliver(recorder, caller);
    }

    /** The device's back camera previews on the screen's TextureView, whose surface the device makes. */
    static void preview(Activity screen) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is reported as back-facing.
        ShadowCamera.addCameraInfo(0, back);
        TextureView texture = screen.findViewById(R.id.mTextureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Calls the screen's own listener as the device would once the surface is ready, at
        // 320x240; if the screen set no listener, this call throws a NullPointerException.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
    }
}
