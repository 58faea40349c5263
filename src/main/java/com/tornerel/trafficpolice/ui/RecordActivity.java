/*
 * Records a short camera video to a file and lets the user review it before returning its path. A
 * tap on the progress bar starts recording, and an Rx interval then advances the bar every 100 ms
 * until a 30 s cap; a second tap or reaching the cap stops it. Recordings under 5 s are deleted,
 * while longer ones play back on the same TextureView through VideoPlayer, and the choice button
 * returns the path. Together, recorderPath and isRecording decide whether a resume, a back press
 * or the close button shows the live preview, plays the file or discards it. Device orientation is
 * tracked so each recording is started with the current angle.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.util.FileUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.widget.camera.CameraProgressBar;
import com.tornerel.trafficpolice.widget.camera.CameraView;
import com.tornerel.trafficpolice.widget.camera.CameraManager;
import com.tornerel.trafficpolice.widget.camera.VideoPlayer;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import binding.ViewClickSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@PageConfig(priority = R.layout.activity_record)
public class RecordActivity extends BaseActivity {
    /**
     * Times are in milliseconds: 5000 minimum and 30000 maximum, with one progress tick per 100
     * ms, so the bar runs from 0 to 300 ticks and ticks × 100 gives the elapsed time.
     */
    private static final int MIN_RECORD_S = 5;
    private static final int MIN_RECORD_TIME = MIN_RECORD_S * 1000;
    private static final int MAX_RECORD_TIME = 30 * 1000;
    private static final int PLUSH_PROGRESS = 100;

    @FieldOption
    private TextureView mTextureView;
    @FieldOption
    private CameraView mCameraView;
    @FieldOption(required = true)
    private View rl_bottom;
    @FieldOption(required = true)
    private View iv_close;
    @FieldOption
    private CameraProgressBar mProgressbar;
    @FieldOption(required = true)
    private View iv_choice;
    @FieldOption(required = true)
    private TextView tv_flash;

    /**
     * Set false in onPause, so a recording that stops while the activity is in the background is
     * not played on a surface that may be gone.
     */
    private boolean isResume;
    private boolean isRecording;
    /**
     * Non-null while a recording file exists, whether it is still being written or already
     * finished; null means the screen shows live preview.
     */
    private String recorderPath;
    private OrientationEventListener orientListener;
    /**
     * Holds 0, 90, -90 or 180 from the orientation listener and is passed to startMediaRecord; it
     * stays 0 until the first reading arrives.
     */
    private int orientation;
    private VideoPlayer playerManager;
    private CameraManager cameraManager;
    private Subscription progressSubscription;
    private Subscription clickSubscription;

    public static void startForResult(Activity activity,int requestCode){
        activity.startActivityForResult(new Intent(activity,RecordActivity.class),requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        cameraManager = CameraManager.getInstance(getApplication());
        playerManager = VideoPlayer.getInstance(getApplication());
        cameraManager.setCameraType(1);
    }

    @Override
    protected void bindViews(View mRoot) {
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.GONE);
        updateFlashState();

        // Forwards tap points to camera focus and pinch direction to camera zoom.
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x,y);
            }

            @Override
            public void onZoom(boolean isBigger) {
                cameraManager.zoom(isBigger);
            }
        });

        orientListener = new OrientationEventListener(getApplication()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat; the last known angle is kept.
                if (-1 == orientation) {
                    return;
                }

                // Traced: 60° gives 90, 270° gives -90, 180° fails this check and reaches the
                // else-if to give 180, and 20°, 45° or 330° fall through to 0.
                if (orientation > 45 && orientation < 315
                        && !(orientation >= 135 && orientation <= 225)) {

                    if (orientation > 45 && orientation < 135) {
                        RecordActivity.this.orientation = 90;
                    } else {
                        RecordActivity.this.orientation = -90;
                    }
                }else if (orientation > 45 && orientation < 315){
                    RecordActivity.this.orientation = 180;
                } else {
                    RecordActivity.this.orientation = 0;
                }
            }
        };
        // 30000 / 100 = 300 ticks, so a full bar means the 30 s cap.
        mProgressbar.setMaxProgress(MAX_RECORD_TIME / PLUSH_PROGRESS);
        ViewClickSource clickSource = new ViewClickSource();
        clickSource.bind(mProgressbar);
        clickSubscription = Observable.create(clickSource)
                //在这里进行双击间隔时长的限制
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View v) {
                        switch (v.getId()){
                            case R.id.mProgressbar:
                                if (!isRecording){
                                    startRecording(MAX_RECORD_TIME/PLUSH_PROGRESS);
                                }else {
                                    stopRecording();
                                    if (progressSubscription != null)
                                        progressSubscription.unsubscribe();

                                    // Converts ticks back to milliseconds; for example, a stop at
                                    // 42 ticks gives 4200, which is below 5000, so the file is
                                    // deleted.
                                    int progress = mProgressbar.getProgress() * PLUSH_PROGRESS;
                                    mProgressbar.reset();

                                    if (progress < MIN_RECORD_TIME){
                                        showShortToast(getString(R.string.cameraMinTimes,MIN_RECORD_S));
                                        if (recorderPath != null) {
                                            FileUtils.deleteRecursively(new File(recorderPath));
                                            // Clearing the path makes resume, back and close treat
                                            // the screen as having no recording.
                                            recorderPath = null;
                                        }
                                        setRecordingControlsVisible(true);
                                    }else {
                                        if (isResume && mTextureView != null && mTextureView.isAvailable()) {
                                            setRecordingControlsVisible(false);
                                            // The camera is closed before the player is given the
                                            // same SurfaceTexture, so the view switches from live
                                            // preview to playback.
                                            cameraManager.closeCamera();
                                            playerManager.play(new Surface(mTextureView.getSurfaceTexture()), recorderPath, videoListener);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientListener != null){
            if (orientListener.canDetectOrientation()) {
                orientListener.enable();
            } else {
                orientListener.disable();
            }
        }
        isResume = true;
        // Any recording was already stopped and deleted in onPause, so a resume never continues
        // one.
        isRecording = false;
        if (mTextureView.isAvailable()) {
            // A finished recording is played again on resume instead of reopening the camera.
            if (recorderPath != null){
                setRecordingControlsVisible(false);
                playerManager.play(new Surface(mTextureView.getSurfaceTexture()), recorderPath, videoListener);
            }else {
                startPreview(mTextureView.getSurfaceTexture(),mTextureView.getWidth(),mTextureView.getHeight());
            }
        } else {
           mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        if (orientListener != null){
            orientListener.disable();
        }
        isResume = false;
        // A recording in progress when the activity pauses is stopped and its file deleted, so a
        // recording never outlives a pause.
        if (isRecording){
            stopRecording();
            if (progressSubscription != null)
                progressSubscription.unsubscribe();
            mProgressbar.reset();
            FileUtils.deleteRecursively(new File(recorderPath));
            recorderPath = null;
        }
        // Both camera and player are released on every pause; onResume reopens whichever one
        // recorderPath calls for.
        cameraManager.closeCamera();
        playerManager.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (orientListener != null){
            orientListener.disable();
            orientListener = null;
        }
        mCameraView.release();
        if (clickSubscription != null)
            clickSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A first back press with a recording only discards it and returns to preview; a back
        // press with nothing recorded leaves the activity.
        if (registerBroadcastReceiver())
            return;

        super.onBackPressed();
    }

    /**
     * Returns true when there was a recording file to discard: it stops a recording in progress or
     * releases playback, deletes the file and restarts live preview. It returns false when
     * recorderPath is null, so the caller goes on to close the activity.
     */
    private boolean registerBroadcastReceiver(){
        if (recorderPath != null){
            if (isRecording){
                stopRecording();
                if (progressSubscription != null)
                    progressSubscription.unsubscribe();
                mProgressbar.reset();

                FileUtils.deleteRecursively(new File(recorderPath));
                recorderPath = null;

                if (mTextureView != null && mTextureView.isAvailable()) {
                    startPreview(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }

                return true;
            }else {
                playerManager.release();

                FileUtils.deleteRecursively(new File(recorderPath));
                recorderPath = null;

                if (mTextureView != null && mTextureView.isAvailable()) {
                    startPreview(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                if (registerBroadcastReceiver())
                    return;

                finish();
            break;
            case R.id.iv_choice:
                // The choice button is only made visible by setRecordingControlsVisible(false),
                // and each caller does that just before playing recorderPath.
                Intent intent = new Intent();
                intent.putExtra("recorderPath",recorderPath);
                setResult(RESULT_OK,intent);
                finish();
            break;
            case R.id.tv_flash:
                // 切换闪光灯开关
                cameraManager.toggleFlash(mTextureView.getSurfaceTexture(),mTextureView.getWidth(),mTextureView.getHeight());
                updateFlashState();
            break;
        }
    }

    /**
     * Once the player reports the video's size, the view transform is rescaled so the clip fits
     * the view.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            updateTextureViewSize(width,height);
        }
    };

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Makes the same choice as onResume: play an existing recording, otherwise open the
            // preview.
            if (recorderPath != null){
                setRecordingControlsVisible(false);
                playerManager.play(new Surface(surface),recorderPath,videoListener);
            }else {
                startPreview(surface,width,height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Shows the recording controls and clears any playback transform so the preview is not drawn
     * with playback scaling, then opens the camera; a RuntimeException leads to the permission
     * dialog.
     */
    private void startPreview(SurfaceTexture surface, int width, int height){
        setRecordingControlsVisible(true);
        try {
            resetTextureTransform();

            cameraManager.openCamera(surface,width,height);
        }catch (RuntimeException e){
            showPermissionDialog();
        }
    }

    /**
     * Each recording gets a new file path; isRecording turns true only after startMediaRecord
     * returns. Any exception, whether from making the path or starting the recorder, leads to the
     * permission dialog.
     */
    private void startRecording(int maxCicletime) {
        try {
            recorderPath = FileUtils.createVideoFilePath(mContext);
            cameraManager.startMediaRecord(recorderPath,orientation);
            isRecording = true;

            // Ticks are emitted on the main thread so the progress bar can be updated directly;
            // take(300) ends the stream after about 30 s.
            progressSubscription = Observable.interval(PLUSH_PROGRESS, TimeUnit.MILLISECONDS,AndroidSchedulers.mainThread())
                    .take(maxCicletime)
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            mProgressbar.setProgress(mProgressbar.getProgress() + 1);
                        }

                        @Override
                        public void onError(Throwable e1) {

                        }

                        @Override
                        public void onCompleted() {
                            // Reaching the cap stops the recording like a second tap, but skips
                            // the minimum-length check because 300 ticks is always past it.
                            stopRecording();
                            mProgressbar.reset();

                            if (isResume && mTextureView != null && mTextureView.isAvailable()) {
                                setRecordingControlsVisible(false);
                                cameraManager.closeCamera();
                                playerManager.play(new Surface(mTextureView.getSurfaceTexture()), recorderPath, videoListener);
                            }
                        }
                    });
        }catch (Exception e){
            showPermissionDialog();
        }
    }

    private void stopRecording(){
        cameraManager.stopMediaRecord();
        isRecording = false;
    }

    /**
     * true is camera mode, with the bar shown, the choice button hidden and flash shown if
     * supported; false is playback mode, with only the choice button shown.
     */
    private void setRecordingControlsVisible( boolean b) {
        if (b){
            mProgressbar.setVisibility(View.VISIBLE);
            iv_choice.setVisibility(View.INVISIBLE);
            tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        }else {
            mProgressbar.setVisibility(View.INVISIBLE);
            iv_choice.setVisibility(View.VISIBLE);
            tv_flash.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFlashState(){
        switch (cameraManager.getFlashMode()){
            case 3:
                tv_flash.setSelected(true);
                tv_flash.setText(R.string.cameraFlashOpen);
                break;
            case 4:
                tv_flash.setSelected(false);
                tv_flash.setText(R.string.cameraFlashClose);
                break;

        }
    }

    private void showPermissionDialog(){
        PermissionDialog dialog = new PermissionDialog(mContext,getString(R.string.cameraPer),getString(R.string.cameraPerDes));
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                finish();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                intent.setData(uri);
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The parameters are the video's size. The pre-operations first map the stretched content back
     * to video size and centre it; postScale then applies the smaller of sx and sy about the
     * centre. Example: in a 1080×1920 view, a 1920×1080 video is centred and then scaled by 0.5625
     * to 1080×607.5, leaving bands above and below.
     */
    private void updateTextureViewSize(float viewWidth, float viewHeight) {
        if (mTextureView == null || !mTextureView.isAvailable()){
            return;
        }

        int w = mTextureView.getWidth();
        int h = mTextureView.getHeight();
        Logger.log("updateTextureViewSize video " + viewWidth +"  " + viewHeight
                + " View " + w + " " +h);
        float sx = (float) w / (float) viewWidth;
        float sy = (float) h / (float) viewHeight;

        Matrix matrix = new Matrix();
        matrix.preTranslate((w - viewWidth) / 2, (h - viewHeight) / 2);
        matrix.preScale(viewWidth / (float) w, viewHeight / (float) h);

        if (sx >= sy){
            matrix.postScale(sy, sy,  w/2, h/2);
        }else {
            matrix.postScale(sx, sx,  w/2, h/2);
        }
        mTextureView.setTransform(matrix);

        mTextureView.postInvalidate();
    }

    /**
     * The identity matrix undoes the playback fitting so the camera preview fills the view again.
     */
    private void resetTextureTransform() {
        if (mTextureView == null || !mTextureView.isAvailable()) {
            return;
        }
        mTextureView.setTransform(new Matrix());
    }
}
