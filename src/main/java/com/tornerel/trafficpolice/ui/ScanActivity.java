/*
 * Runs a full-screen camera scan that captures or picks a photo and returns an IdentifyResult plus
 * the photo path to the caller through setResult. Both photo sources pass the photo to
 * AccidentService.identifyImage with the numeric type, unless isUpload is set, in which case the
 * path comes back with an empty IdentifyResult. onResume opens the camera through CameraManager
 * once the TextureView surface exists, and onPause closes it. Taps on the capture bar are
 * throttled, and each picture is saved rotated to the last device orientation before upload. A
 * failed capture or recognition goes through discardPhoto, which deletes the file and restarts the
 * preview only while the screen is resumed.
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
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.api.AccidentService;

import app.util.FileUtils;
import app.util.Logger;

import binding.ViewClickSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.tornerel.trafficpolice.widget.camera.CameraManager;
import com.tornerel.trafficpolice.widget.camera.CameraProgressBar;
import com.tornerel.trafficpolice.widget.camera.CameraView;
import com.tornerel.trafficpolice.widget.camera.ScanShadeView;
import com.tornerel.trafficpolice.widget.camera.ScanTextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;
import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@PageConfig(priority = R.layout.activity_scan)
public class ScanActivity extends BaseActivity {

    /**
     * Vertical scale applied to the scan shade for every type except the plate type (1).
     */
    private static final float horizontalScale = 1.6f;

    /**
     * Request code for PhotoPickerActivity, matched in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 1;

    @FieldOption
    private TextureView mTextureView;
    @FieldOption
    private CameraProgressBar mProgressbar;
    @FieldOption
    private CameraView mCameraView;
    @FieldOption(required = true)
    private View rl_camera;
    @FieldOption(required = true)
    private View rl_bottom;
    @FieldOption
    private ScanShadeView mScanShadeView;
    @FieldOption(required = true)
    private View tv_photo;

    @FieldOption
    private ScanTextView tv_type;
    @FieldOption(required = true)
    private TextView tv_flash;
    @FieldOption(required = true)
    private View iv_close;

    /**
     * Recognition type from the intent; 1 to 4 select a title in getTypeTitle and it is sent to
     * the server as a text part. Type 1, the plate, also gets an orientation-dependent shade and
     * ToastUtil failure messages.
     */
    private int type;

    /**
     * Defaults to true; launchers override it. It decides whether the gallery button is visible.
     */
    private boolean showPhotoPicker = true;
    /**
     * When true, neither captured nor picked photos are sent for recognition; the caller receives
     * the path and an empty IdentifyResult.
     */
    private boolean isUpload = false;

    private AccidentService service;
    private CameraManager cameraManager;

    @Override
    protected void initData(Bundle savedInstanceState) {

        // A missing type falls back to 1, the plate type.
        type = getIntent().getIntExtra("type", 1);
        isUpload = getIntent().getBooleanExtra("isUpload", false);
        showPhotoPicker = getIntent().getBooleanExtra("showPhotoPicker", showPhotoPicker);

        cameraManager = CameraManager.getInstance(app);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
    }

    @Override
    protected void bindViews(View view) {
        // INVISIBLE rather than GONE keeps the button's layout space when the picker is off.
        tv_photo.setVisibility(showPhotoPicker ? View.VISIBLE : View.INVISIBLE);

        // Captured as final so the anonymous orientation listener below can read it.
        final boolean isPlate = type == 1;

        tv_type.setText(getTypeTitle(type));

        orientListener = new OrientationEventListener(getApplication()) {
            @Override
            public void onOrientationChanged(int orie) {
                if (-1 == orie || mScanShadeView == null) {
                    return;
                }

                // The listener treats 45 < orie < 135 and 225 < orie < 315 as landscape, mapping
                // them to 90 and -90. Everything else is portrait: 45 < orie < 315 (that is, 135
                // to 225) gives 180, otherwise 0. For example, 100 gives 90, 270 gives -90, 135
                // gives 180, and 45 or 315 give 0. The value -1 means orientation is unknown and
                // is skipped.
                if (!((orie > 45 && orie < 315) && ((orie < 135 || orie > 225)))) {
                    //竖屏
                    if (isPlate) {
                        // Only the plate type switches the shade: orientation 1 in portrait, 0 in
                        // landscape.
                        mScanShadeView.setOrientation(1);
                    }
                    if (orie > 45 && orie < 315) {
                        //180
                        orientation = 180;
                        // rotateTypeLabel negates the angle, so the label turns opposite to the
                        // device and stays readable.
                        rotateTypeLabel(orientation);
                    } else {
                        orientation = 0;
                        rotateTypeLabel(orientation);
                    }
                } else {
                    //横屏
                    if ((orie > 45 && orie < 135)) {
                        orientation = 90;
                        rotateTypeLabel(orientation);
                    } else {
                        orientation = -90;
                        rotateTypeLabel(orientation);
                    }

                    if (isPlate) {
                        mScanShadeView.setOrientation(0);
                    }
                }
            }
        };

        // Non-plate types keep a fixed shade orientation of 0 and the 1.6 scale, because the
        // listener changes the shade only when isPlate is true.
        if (!isPlate) {
            mScanShadeView.setOrientation(0);
            mScanShadeView.setVerticalScale(horizontalScale);
        }


        // Hidden as INVISIBLE when the camera has no flash; updateFlashState then sets the label
        // from the current mode.
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        updateFlashState();

        // Touch gestures on the preview are forwarded as focus at the touched point and zoom
        // steps.
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x, y);
            }

            @Override
            public void onZoom(boolean isTouch) {
                cameraManager.zoom(isTouch);
            }
        });

        ViewClickSource clickSource = new ViewClickSource();
        // Only the progress bar is bound, so it acts as the shutter button.
        clickSource.bind(mProgressbar);

        // throttleFirst passes the first tap and drops further taps for 1000 ms. Rapid double taps
        // therefore trigger a single takePicture.
        clickSubscription = Observable.create(clickSource)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View view) {
                        onClickAction(view);
                    }

                    public void onClickAction(View view) {
                        switch (view.getId()) {
                            case R.id.mProgressbar:
                                // A picture is taken only when the network check passes.
                                if (checkNetworkAvailable()) {
                                    // The picture is delivered to callback, which saves and
                                    // processes it.
                                    cameraManager.takePicture(callback);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Enabled in onResume only if the device can detect orientation; disabled in onPause and
     * released in onDestroy.
     */
    private OrientationEventListener orientListener;
    /**
     * Last angle chosen by the listener (0, 90, -90 or 180); it starts at 0 and is passed to
     * savePhotoRotated.
     */
    private int orientation;

    @Override
    protected void onResume() {
        super.onResume();

        // discardPhoto reads this flag to decide whether the camera may be restarted.
        hasResume = true;

        //注册方向角度
        if (orientListener != null) {
            if (orientListener.canDetectOrientation()) {
                orientListener.enable();
            } else {
                orientListener.disable();
            }
        }

        // If the surface already exists the camera opens now; otherwise listener opens it in
        // onSurfaceTextureAvailable.
        if (mTextureView.isAvailable()) {
            startPreview(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    /**
     * True between onResume and onPause, the window in which the camera is open.
     */
    private boolean hasResume;

    @Override
    protected void onPause() {
        hasResume = false;

        if (orientListener != null) {
            orientListener.disable();
        }
        // Cancels a pending save so its callback cannot run after the camera is closed.
        if (takePhotoSubscription != null) {
            takePhotoSubscription.unsubscribe();
        }
        cameraManager.closeCamera();
        // Forgets the current photo without deleting its file, so a later discardPhoto does
        // nothing.
        photoPath = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientListener != null) {
            orientListener.disable();
            orientListener = null;
        }
        if (takePhotoSubscription != null) {
            takePhotoSubscription.unsubscribe();
        }
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
    }

    /**
     * Same intent as start(Activity, ...) except the caller chooses isUpload.
     */
    public static void launch(Activity activity, int type, boolean showPhotoPicker, int requestCode, boolean isUpload) {
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", isUpload);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, int type, boolean showPhotoPicker, int requestCode) {
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starting through the fragment delivers the result to the fragment's onActivityResult.
     */
    public static void start(Fragment fragment, int type, boolean showPhotoPicker, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), ScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", false);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_photo:
                PhotoPickerActivity.launchSimple(mContext, REQUEST_PHOTO);
                break;
            case R.id.tv_flash:
                // The camera takes the surface and its size for the toggle; the label is refreshed
                // from the resulting mode afterwards.
                cameraManager.toggleFlash(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                updateFlashState();
                break;
            case R.id.iv_close:
                // Closing deletes the captured photo, if any, so an abandoned capture leaves no
                // file.
                if (photoPath != null) {
                    FileUtils.deleteRecursively(new File(photoPath));
                }
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            // Picked photos go through identifyPhoto, not uploadPhoto, so they are never deleted
            // by discardPhoto.
            String photoPath = data.getStringExtra("photoPath");
            identifyPhoto(photoPath);
        }
    }

    /**
     * Handles gallery photos. With isUpload the path returns at once. Otherwise the image is
     * compressed if needed and sent for recognition on the io scheduler, with results on the main
     * thread. Unlike uploadPhoto there is no timeout, and a failure only logs or toasts the server
     * msg, leaving the screen open.
     */
    private void identifyPhoto(final String filePath) {
        if (isUpload) {
            Intent intent = new Intent();
            IdentifyResult result = new IdentifyResult();
            intent.putExtra("IdentifyResult", result);
            intent.putExtra("photoPath", filePath);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Observable.just(filePath)
                    .flatMap(new Func1<String, Observable<HttpResult<IdentifyResult>>>() {
                        @Override
                        public Observable<HttpResult<IdentifyResult>> call(String path) {
                            // Runs inside flatMap so compression happens on the io thread; path
                            // and filePath are the same value.
                            String compressFile = FileUtils.compressImageIfNeeded(app, filePath);
                            File file = new File(compressFile);
                            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                            // The type goes as a plain text part with no media type, e.g. "2" for
                            // type 2.
                            RequestBody description = RequestBody.create(null, String.valueOf(type));
                            return service.identifyImage(description, body);
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                        @Override
                        public void onStart() {
                            // onStart runs synchronously on the subscribing main thread, so the
                            // dialog shows before the request starts.
                            showProgressDialog();
                        }

                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                            Logger.error(e);
                        }

                        @Override
                        public void onNext(HttpResult<IdentifyResult> result) {
                            handleResult(result);
                        }

                        public void handleResult(HttpResult<IdentifyResult> result) {
                            if (result != null) {
                                // Success requires both code 0 and a non-null data; the result and
                                // path are returned and the screen closes.
                                if (result.code == 0 && result.data != null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("IdentifyResult", result.data);
                                    intent.putExtra("photoPath", filePath);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    showShortToast(result.msg);
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Sends a freshly captured photo for recognition with an 8-second timeout. Every failure path
     * calls discardPhoto, which deletes the file and resumes the preview for another attempt. A
     * null path does nothing, and a missing file is discarded right away.
     */
    private void uploadPhoto(final String filePath) {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            discardPhoto();
            return;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        RequestBody description = RequestBody.create(null, String.valueOf(type));
        service.identifyImage(description, body)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        discardPhoto();
                        Logger.error(e);
                        // A request that exceeds the 8 seconds fails with TimeoutException and
                        // gets its own message. Other errors show ToastUtil only for plates, and
                        // are only logged for other types.
                        if (e instanceof TimeoutException) {
                            showShortToastRes(R.string.timeoutException);
                        } else if (type == 1) {
                            ToastUtil.show(mContext);
                        }
                    }

                    @Override
                    public void onNext(HttpResult<IdentifyResult> result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpResult<IdentifyResult> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                Intent intent = new Intent();
                                intent.putExtra("IdentifyResult", result.data);
                                intent.putExtra("photoPath", filePath);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                discardPhoto();
                                // For plates a rejected result shows the ToastUtil message instead
                                // of the server's msg.
                                if (type == 1) {
                                    ToastUtil.show(mContext);
                                } else {
                                    showShortToast(result.msg);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Negates the device angle, e.g. 90 becomes -90, and does nothing if the label view is absent.
     */
    private void rotateTypeLabel(float rotation) {
        if (tv_type != null) {
            tv_type.setDegrees(-rotation);
        }
    }


    /**
     * Shows the shutter and flash controls and opens the camera on the given surface. A
     * RuntimeException from openCamera is handled as missing camera permission through
     * showPermissionDialog.
     */
    private void startPreview(SurfaceTexture surface, int width, int height) {
        setProgressVisible(true);
        try {
            cameraManager.openCamera(surface, width, height);
        } catch (RuntimeException e) {
            showPermissionDialog();
        }
    }

    /**
     * Path of the photo currently being saved or uploaded, null when none; shared by callback,
     * uploadPhoto, discardPhoto and the close button.
     */
    private String photoPath;

    /**
     * Hides the shutter while a capture is processed, then creates a new file path. The JPEG bytes
     * are written on the io thread, rotated by the orientation current at capture time.
     */
    private Camera.PictureCallback callback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            setProgressVisible(false);
            photoPath = FileUtils.createPhotoFilePath(mContext);
            takePhotoSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    // Skips the write if the subscription was already cancelled, for example by
                    // onPause; otherwise it emits one success flag.
                    if (!subscriber.isUnsubscribed()) {
                        boolean success = FileUtils.savePhotoRotated(photoPath, data, orientation);
                        subscriber.onNext(success);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Boolean success) {
                            handleResult(success);
                        }

                        public void handleResult(Boolean success) {
                            // A saved photo is registered with the media scanner, then returned
                            // directly when isUpload is set or uploaded for recognition. A failed
                            // save is discarded so the preview resumes.
                            if (success != null && success) {
                                FileUtils.notifyMediaScanner(mContext, photoPath);

                                if (isUpload) {
                                    Intent intent = new Intent();
                                    IdentifyResult result = new IdentifyResult();
                                    intent.putExtra("IdentifyResult", result);
                                    intent.putExtra("photoPath", photoPath);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    uploadPhoto(photoPath);
                                }
                            } else {
                                discardPhoto();
                            }
                        }
                    });

        }
    };

    private Subscription takePhotoSubscription;
    private Subscription clickSubscription;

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
            // Returning true lets the TextureView release the SurfaceTexture itself when it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private void updateFlashState() {
        // Mode 3 shows the selected "open" label and mode 4 the "close" label; any other value
        // leaves the button as it was.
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

    /**
     * Controls the flash button along with the shutter: while hidden both are INVISIBLE, and when
     * shown flash appears only if supported.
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
     * Does nothing when no photo is held. Otherwise it deletes the file, clears the path and shows
     * the controls again, and restarts the preview only while resumed, because onPause has already
     * closed the camera.
     */
    private void discardPhoto() {
        if (photoPath != null) {
            FileUtils.deleteRecursively(new File(photoPath));
            photoPath = null;
            setProgressVisible(true);
            if (hasResume) {
                cameraManager.startPreview();
            }
        }
    }

    /**
     * Both choices finish the scan; confirming first opens this app's system settings page so
     * permission can be granted there.
     */
    private void showPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog(mContext, getString(R.string.cameraPer), getString(R.string.cameraPerDes));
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
     * Types outside 1 to 4 get an empty title.
     */
    private String getTypeTitle(int type) {
        String title = "";
        switch (type) {
            case 1:
                title = "车牌号识别";
                break;
            case 2:
                title = "身份证识别";
                break;
            case 3:
                title = "驾驶证识别";
                break;
            case 4:
                title = "行驶证识别";
                break;
        }
        return title;
    }


}
