/*
 * Runs a full-screen back-camera capture screen and returns the saved photo's path to the caller.
 * CameraManager owns the camera: onResume opens the preview, once the TextureView surface exists,
 * and onPause closes it. A throttled tap on the progress bar asks CameraManager for a picture. The
 * PictureCallback then writes the JPEG bytes on an IO thread, rotated by the orientation last seen
 * by the OrientationEventListener. On success it returns the path as the "photoPath" extra with
 * RESULT_OK and finishes; on failure it deletes the partial file and restores the controls.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import binding.ViewClickSource;

import app.util.FileUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.widget.camera.CameraManager;
import com.tornerel.trafficpolice.widget.camera.CameraPrefs;
import com.tornerel.trafficpolice.widget.camera.CameraProgressBar;
import com.tornerel.trafficpolice.widget.camera.CameraView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 照片拍摄
 */
@PageConfig(priority = R.layout.activity_camera)
public class CameraActivity extends BaseActivity {
    private static final String TAG = "CameraActivity";

    @FieldOption
    private TextureView mTextureView;
    @FieldOption
    private CameraView mCameraView;
    @FieldOption
    private CameraProgressBar mProgressbar;
    @FieldOption(required = true)
    private TextView tv_flash;
    @FieldOption(required = true)
    private View iv_close;
    @FieldOption(required = true)
    private View rl_bottom;

    /**
     * Singleton camera helper. It is opened in startPreview, closed in onPause, and also supplies
     * flash support, flash mode, focus, zoom and capture.
     */
    private CameraManager cameraManager;
    private OrientationEventListener orientListener;
    /**
     * Path of the file being written for the current shot. It is set when a picture arrives, and
     * cleared on a failed save or in onPause. The close button deletes this file if the path is
     * still set.
     */
    private String photoPath;
    /**
     * Last device tilt, reduced to 0, 90, -90 or 180 by the orientation listener. It is read on
     * the IO thread when the JPEG is rotated.
     */
    private int orientation;

    /**
     * Pending save of a captured picture. It is cancelled in onPause so that no save work starts
     * after the camera is released.
     */
    private Subscription takePhotoSubscription;
    private Subscription clickSubscription;

    /**
     * Launches for a result; on success the returned Intent carries the saved file path under
     * "photoPath".
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
    }

    public static void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), CameraActivity.class), requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The camera preference is forced to the back-facing camera before any preview is opened.
        cameraManager = CameraManager.getInstance(getApplication());
        CameraPrefs.setCameraAround(getApplication(), Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    protected void bindViews(View rootView) {
        // Hides the flash toggle when CameraManager reports no flash support; INVISIBLE keeps its
        // layout space.
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);

        // Syncs the flash button's selected state and text with the current flash mode.
        registerBroadcastReceiver();
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x, y);
            }

            @Override
            public void onZoom(boolean enlarge) {
                cameraManager.zoom(enlarge);
            }
        });

        // Created here but only enabled in onResume, and then only when the sensor can detect
        // orientation.
        orientListener = new OrientationEventListener(getApplication()) {
            @Override
            public void onOrientationChanged(int rotation) {
                Log.d(TAG, "onOrientationChanged: " + rotation);
                // ORIENTATION_UNKNOWN is reported when the device lies flat. Returning early keeps
                // the last known orientation instead of resetting it.
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

                // Maps raw degrees into four buckets with exclusive bounds. For example, 100 maps
                // to 90, 270 to -90, 180 to 180, and 10 or 330 to 0. The boundary values 45 and
                // 315 fall to 0, and 135 and 225 fall to 180.
                if (rotation > 45 && rotation < 315 && (rotation < 135 || rotation > 225)) {// 横屏
                    if (rotation > 45 && rotation < 135) {
                        orientation = 90;
                    } else {
                        orientation = -90;
                    }
                } else {
                    if (rotation > 45 && rotation < 315) {
                        orientation = 180;
                    } else {
                        orientation = 0;
                    }
                }
            }
        };

        ViewClickSource c_ = new ViewClickSource();
        c_.bind(mProgressbar);
        // throttleFirst passes the first click and drops any further click within one second. A
        // fast double tap therefore triggers only one takePicture call.
        clickSubscription = Observable.create(c_)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        onViewClicked(view);
                    }

                    private void onViewClicked(View view) {
                        switch (view.getId()) {
                            // Only the progress bar is bound to this source, so this is the only
                            // id handled; the bar doubles as the shutter button.
                            case R.id.mProgressbar:
                                cameraManager.takePicture(callback);
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientListener != null) {
            if (orientListener.canDetectOrientation()) {
                orientListener.enable();
            } else {
                orientListener.disable();
            }
        }
        // If the surface already exists, as when the activity returns from the background, the
        // preview starts at once. Otherwise the listener starts it when the surface becomes
        // available.
        if (mTextureView.isAvailable()) {
            startPreview(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        if (orientListener != null) {
            orientListener.disable();
        }
        // Unsubscribing before closeCamera stops a save that has not started yet. The takePhoto
        // check on isUnsubscribed then skips writing the file.
        if (takePhotoSubscription != null) {
            takePhotoSubscription.unsubscribe();
        }
        cameraManager.closeCamera();
        // Forgetting the path means a later close press will not delete a file from an interrupted
        // shot.
        photoPath = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCameraView.release();
        if (orientListener != null) {
            orientListener.disable();
            orientListener = null;
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            // Deletes a file left from a capture whose save was never confirmed, then leaves
            // without setting a result.
            if (photoPath != null) {
                FileUtils.deleteRecursively(new File(photoPath));
            }
            finish();
        } else if (id == R.id.tv_flash) {
            // The flash is toggled with the current surface and size passed to CameraManager. The
            // button is then refreshed to show the new mode.
            cameraManager.toggleFlash(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            registerBroadcastReceiver();
        }
    }


    private void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        // Shows the shutter and, if supported, the flash button before the camera is opened.
        setProgressVisible(true);
        try {
            cameraManager.openCamera(surfaceTexture, width, height);
        } catch (RuntimeException e) {
            showPermissionDialog();
        }
    }

    // 根据闪光灯模式更新按钮状态
    private void registerBroadcastReceiver() {
        // Only modes 3 and 4 change the button; any other value leaves its current state and text
        // as they were.
        switch (cameraManager.getFlashMode()) {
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

    private void showPermissionDialog() {
        final PermissionDialog permissionDialog = new PermissionDialog(mContext,
                getString(R.string.cameraPer2), getString(R.string.cameraPerDes2));
        permissionDialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                // Both choices close this screen. Cancelling returns to the caller with no result,
                // and confirming does so after opening the system settings page.
                finish();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.setData(Uri.parse("package:" + mContext.getPackageName()));// 跳转到应用程序详细页面
                startActivity(mIntent);
                dialog.cancel();
                finish();
            }
        });
        permissionDialog.show();
    }

    /**
     * Starts the preview when the TextureView surface first becomes available. Size changes are
     * ignored.
     */
    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Shows or hides the shutter bar together with the flash button. Hiding both while a picture
     * is being saved blocks a second capture or a flash toggle.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            mProgressbar.setVisibility(View.VISIBLE);
            tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        } else {
            mProgressbar.setVisibility(View.INVISIBLE);
            tv_flash.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 照相回调
     */
    private Camera.PictureCallback callback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Controls stay hidden until the save finishes. handleResult shows them again only on
            // failure, since success finishes the activity.
            setProgressVisible(false);

            // A fresh file path is chosen for each shot; handleResult deletes that file if the
            // save fails.
            photoPath = FileUtils.createPhotoFilePath(mContext);
            // The save runs on Schedulers.io() and its result is delivered on the main thread.
            // This lets handleResult touch views and finish the activity.
            takePhotoSubscription = Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object o) {
                    takePhoto((Subscriber<? super Boolean>) o);
                }

                private void takePhoto(Subscriber<? super Boolean> subscriber) {
                    // If onPause has already unsubscribed, the bytes are not written and nothing
                    // is emitted.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(FileUtils.savePhotoRotated(photoPath, data, orientation));
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Boolean result) {
                            handleResult(result);
                        }

                        private void handleResult(Boolean result) {
                            // A null or false result counts as a failed save: controls come back,
                            // the partial file is removed and the path is cleared for the next
                            // shot.
                            if (result == null || !result) {
                                setProgressVisible(true);
                                if (photoPath != null) {
                                    FileUtils.deleteRecursively(new File(photoPath));
                                }
                                photoPath = null;
                            } else {
                                // The media scanner is told about the new file before the path is
                                // handed back to the caller.
                                FileUtils.notifyMediaScanner(mContext, photoPath);
                                Intent intent = new Intent();
                                intent.putExtra("photoPath", photoPath);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
        }
    };
}
