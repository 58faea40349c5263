/*
 * Plays a video file full screen on a TextureView through the shared VideoPlayer, scaled to keep
 * its aspect ratio and centred, and can delete that file. onResume starts playback at once if the
 * TextureView's surface already exists; otherwise the surface listener starts it when the surface
 * becomes available. onPause releases the player, so each return to the page starts playback
 * again. The player's video-size callback feeds updateTextureViewSize. Deleting removes the file,
 * broadcasts a "VIDEO_PREVIEW_DELETE" intent carrying its path, and closes the page.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import app.util.FileUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.widget.camera.VideoPlayer;

import java.io.File;

/**
 * 视频预览播放界面
 */
@PageConfig(priority = R.layout.activity_video_preview)
public class VideoPreviewActivity extends BaseActivity {

    @FieldOption(required = true)
    private View iv_return, iv_menu;

    @FieldOption
    private TextureView mTextureView;

    private String videoPath;
    /**
     * Controls whether the delete button appears; it defaults to true and also serves as the
     * fallback when the intent lacks the extra.
     */
    private boolean showDelete = true;
    private VideoPlayer playerManager;

    public static void start(Context context, String videoPath) {
        startPreview(context, videoPath, true);
    }

    /**
     * A null path returns without starting anything, so the page is never opened without a file to
     * play.
     */
    public static void startPreview(Context context, String videoPath, boolean showDelete) {
        if (videoPath == null) {
            return;
        }
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("showDelete", showDelete);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        videoPath = getIntent().getStringExtra("videoPath");
        playerManager = VideoPlayer.getInstance(app);
        showDelete = getIntent().getBooleanExtra("showDelete", showDelete);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Hides the delete button when the caller asked for a preview without deletion.
        iv_menu.setVisibility(showDelete ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning from pause the surface already exists and no availability callback will
        // arrive, so playback starts on it directly.
        if (mTextureView.isAvailable()) {
            playerManager.play(new Surface(mTextureView.getSurfaceTexture()), videoPath, videoListener);
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and frees the player each time the page leaves the foreground; onResume
        // starts playback again.
        playerManager.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                final File file = new File(videoPath);
                // Only an existing regular file is deleted; otherwise the tap does nothing.
                if (file.isFile()) {
                    // Playback is stopped before the file is removed from disk.
                    playerManager.release();
                    FileUtils.deleteRecursively(file);
                    Intent intent = new Intent("VIDEO_PREVIEW_DELETE");
                    intent.putExtra("videoPath", videoPath);
                    sendBroadcast(intent);
                    finish();
                }
                break;
        }
    }

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            playerManager.play(new Surface(surface), videoPath, videoListener);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            updateTextureViewSize(width, height);
        }
    };

    /**
     * 按视频宽高比等比缩放画面，并在 TextureView 中居中显示
     *
     * @param videoW 视频宽度
     * @param videoH 视频高度
     */
    private void updateTextureViewSize(float videoW, float videoH) {
        // Skips resizing while the view has no surface yet.
        if (mTextureView != null && mTextureView.isAvailable()) {
            int viewW = mTextureView.getWidth();
            int viewH = mTextureView.getHeight();
            Logger.log("updateTextureViewSize video "
                    + videoW + "  " + videoH + " View " + viewW + " " + viewH);

            // These are the scale factors that would make the video fill the view's width (ratioX)
            // or its height (ratioY).
            float ratioX = viewW / videoW;
            float ratioY = viewH / videoH;


            Matrix matrix = new Matrix();
            // Center
            matrix.preTranslate((viewW - videoW) / 2, (viewH - videoH) / 2);
            // Together with the translation, this undoes the TextureView's stretch of the frame to
            // the view, leaving the frame at its own size and centred. For example, a view of
            // 1080x1920 and a video of 1920x1080 give a scale of (1.78, 0.5625) and an offset of
            // (-420, 420).
            matrix.preScale(videoW / viewW, videoH / viewH);

            // The smaller ratio is used so the whole frame fits. In that example ratioX is 0.5625
            // and ratioY is 1.78, so the frame is scaled to 1080x607.5 about the view centre, with
            // bars above and below.
            if (ratioX >= ratioY) {
                // fit height
                matrix.postScale(ratioY, ratioY, viewW / 2, viewH / 2);
            } else {
                // fit width
                matrix.postScale(ratioX, ratioX, viewW / 2, viewH / 2);
            }

            mTextureView.setTransform(matrix);
            mTextureView.postInvalidate();

        }
    }
}
