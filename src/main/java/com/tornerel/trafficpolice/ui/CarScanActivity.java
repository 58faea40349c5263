/*
 * Captures a photo of a car, uploads it for plate recognition and, when a valid plate comes back,
 * looks the car up and opens its detail page. onResume opens the camera, either directly or
 * through the texture listener once the surface exists. A throttled tap on the progress bar takes
 * a picture. The picture callback saves the bytes on an IO thread, then uploadPhoto sends the
 * file, and its result leads to queryCarInfo or back to a fresh preview. The photoPath and
 * hasResume fields are shared across these asynchronous steps and the lifecycle methods.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.api.AccidentService;
import app.api.DataCallback;
import app.api.KeyCarRepository;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.StringUtils;
import binding.ViewClickSource;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDetailActivity;
import com.tornerel.trafficpolice.widget.camera.CameraManager;
import com.tornerel.trafficpolice.widget.camera.CameraProgressBar;
import com.tornerel.trafficpolice.widget.camera.CameraView;
import com.tornerel.trafficpolice.widget.camera.ScanShadeView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 车辆扫描
 */
@PageConfig(priority = R.layout.activity_carscan)
public class CarScanActivity extends BaseActivity {

    private static final float horizontalScale = 1.6F;
    // 相机
    @FieldOption
    private TextureView mTextureView;
    @FieldOption
    private CameraView mCameraView;
    @FieldOption
    private ScanShadeView mScanShadeView;
    @FieldOption
    private CameraProgressBar mProgressbar;
    @FieldOption(required = true)
    private View rl_bottom;
    @FieldOption(required = true)
    private View rl_camera;
    @FieldOption(required = true)
    private View iv_close;
    @FieldOption(required = true)
    private TextView tv_flash;

    private CameraManager cameraManager;
    private Subscription clickSubscription;
    private AccidentService service;
    /**
     * Path of the current capture. While non-null, the close button discards the photo and
     * restarts preview instead of finishing.
     */
    private String photoPath;
    /**
     * Reused by the save pipeline and then by the upload, so onDestroy only unsubscribes whichever
     * was assigned last.
     */
    private Subscription subscription;
    /**
     * True between onResume and onPause. Asynchronous callbacks check it so they don't restart
     * preview on a camera that onPause has closed.
     */
    private boolean hasResume;

    /**
     * Used when the TextureView surface is not ready in onResume. It opens the camera once the
     * surface arrives, and treats a RuntimeException from openCamera as a missing camera
     * permission.
     */
    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            try {
                cameraManager.openCamera(surface, width, height);
            } catch (RuntimeException e) {
                showPermissionDialog();
            }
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

    private Camera.PictureCallback callback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Hides the shutter bar while the photo is saved and uploaded. Failure paths make it
            // visible again.
            mProgressbar.setVisibility(View.GONE);
            photoPath = FileUtils.createPhotoFilePath(mContext);
            // Emits a single Boolean with onNext and never calls onCompleted, so the subscriber's
            // onCompleted does nothing. The raw OnSubscribe receives the subscriber as Object and
            // casts it.
            subscription = Observable.create(new Observable.OnSubscribe() {
                private void emitPhoto(Subscriber<? super Boolean> subscriber) {
                    // Skips writing the file if the subscription was cancelled, for example by
                    // onDestroy, before the IO thread ran.
                    if (!subscriber.isUnsubscribed()) {
                        Logger.log("savePhoto " + photoPath);
                        // Writes the JPEG bytes to the new path with a rotation argument of 0 and
                        // reports success as a Boolean.
                        boolean result = FileUtils.savePhotoRotated(photoPath, data, 0);
                        subscriber.onNext(result);
                    }
                }

                @Override
                public void call(Object o) {
                    emitPhoto((Subscriber<? super Boolean>) o);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                }

                /**
                 * 拍摄结果处理
                 */
                private void handleSaveResult(Boolean success) {
                    // A null or false result means the save failed. The partial file is deleted,
                    // the path is cleared, and preview restarts only if the activity is still
                    // resumed.
                    if (success == null || !success) {
                        mProgressbar.setVisibility(View.VISIBLE);
                        // 删除文件
                        if (photoPath != null)
                            FileUtils.deleteRecursively(new File(photoPath));
                        photoPath = null;
                        if (hasResume) {
                            cameraManager.startPreview();
                        }
                    } else {
                        FileUtils.notifyMediaScanner(mContext, photoPath);
                        // Only a successfully saved file is handed to the upload.
                        CarScanActivity.this.uploadPhoto(photoPath);
                    }
                }

                @Override
                public void onNext(Boolean success) {
                    handleSaveResult(success);
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    };

    public static void start(Context context) {
        Intent starter = new Intent(context, CarScanActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // bindViews reads cameraManager for flash support, so this setup must run before it.
        cameraManager = CameraManager.getInstance(app);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
    }

    @Override
    protected void bindViews(View view) {
        mScanShadeView.setOrientation(1);
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.GONE);

        ViewClickSource source = new ViewClickSource();
        source.bind(mProgressbar);

        // throttleFirst lets through only the first click in each one-second window. For taps at
        // 0, 400 and 1200 ms, only the 0 and 1200 ms taps call takePicture.
        clickSubscription = Observable.create(source)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onViewClicked((View) o);
                    }

                    private void onViewClicked(View view) {
                        if (view.getId() == R.id.mProgressbar) {
                            cameraManager.takePicture(callback);
                        }
                    }
                });

        // Touch gestures on the camera view become focus at the touch point and zoom in or out.
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x, y);
            }

            @Override
            public void onZoom(boolean isScale) {
                cameraManager.zoom(isScale);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the shutter again on every resume, since a capture may have hidden it.
        mProgressbar.setVisibility(View.VISIBLE);
        // When returning to a screen whose surface still exists, the listener's available callback
        // will not fire again, so the camera is opened here directly.
        if (mTextureView.isAvailable()) {
            try {
                cameraManager.openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            } catch (RuntimeException e) {
                showPermissionDialog();
            }
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
        hasResume = true;
    }

    @Override
    protected void onPause() {
        // Cleared before closing the camera so that pending save or upload callbacks skip
        // startPreview.
        hasResume = false;
        cameraManager.closeCamera();
        // Forgets the capture without deleting its file. A later resetCapture then finds null and
        // does nothing.
        photoPath = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) subscription.unsubscribe();

        if (clickSubscription != null)
            clickSubscription.unsubscribe();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // If a photo is pending, it is discarded and the camera returns to preview. Otherwise
            // the screen closes.
            case R.id.iv_close:
                if (photoPath != null) {
                    FileUtils.deleteRecursively(new File(photoPath));
                    photoPath = null;
                    mProgressbar.setVisibility(View.VISIBLE);
                    cameraManager.startPreview();
                } else {
                    finish();
                }
                break;
            case R.id.tv_flash:
                cameraManager.toggleFlash(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                // Despite its name, this only refreshes the flash label from the camera's new
                // flash mode.
                registerBroadcastReceiver();
                break;
        }
    }

    private void registerBroadcastReceiver() {
        // Per the inline comments, mode 3 is flash on and mode 4 is off. Any other value leaves
        // the label unchanged.
        switch (cameraManager.getFlashMode()) {
            case 3://闪光灯开启状态
                tv_flash.setSelected(true);
                tv_flash.setText(R.string.cameraFlashOpen);
                break;
            case 4: //闪光灯关闭状态
                tv_flash.setSelected(false);
                tv_flash.setText(R.string.cameraFlashClose);
                break;
        }
    }

    /**
     * 显示权限说明
     */
    private void showPermissionDialog() {
        // Both choices finish this screen. Confirm first opens this app's system settings page so
        // the user can grant camera access.
        PermissionDialog dialog = new PermissionDialog(mContext,
                getString(R.string.cameraPer),
                getString(R.string.cameraPerDes));
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                finish();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                //跳到该应用的设置界面
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                intent.setData(uri);
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 上传拍摄照片
    ///////////////////////////////////////////////////////////////////////////

    private void uploadPhoto(String filePath) {
        // Returns without uploading when there is no path or the path is not an existing regular
        // file.
        if (filePath == null) return;
        File photoFile = new File(filePath);
        if (!photoFile.isFile() || !photoFile.exists())
            return;
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), photoFile);
        // The image is sent as form field "file" under its own file name, together with a text
        // part holding "1".
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", photoFile.getName(), requestBody);
        RequestBody type = RequestBody.create(null, "1");
        Logger.log("photoPath " + filePath);
        // Replaces the save subscription, which has already delivered its value.
        subscription = service.identifyImage(type, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onNext(HttpResult<IdentifyResult> result) {
                        handleResult(result);
                    }

                    private void handleResult(HttpResult<IdentifyResult> result) {
                        // A null result is ignored here; onCompleted still dismisses the progress
                        // dialog.
                        if (result == null)
                            return;
                        // Only code 0 with data counts as recognised. A plate that fails
                        // PhoneUtils.isCarNo counts as a scan error.
                        if (result.code == 0 && result.data != null) {
                            // A recognised plate that passes PhoneUtils.isCarNo goes on to the car
                            // lookup. The photo file and photoPath are left in place.
                            if (PhoneUtils.isCarNo(result.data.carNo)) {
                                queryCarInfo(result.data.carNo);
                            } else {
                                // This branch restarts preview but keeps photoPath, unlike
                                // resetCapture. A later close tap therefore deletes the file and
                                // retakes instead of finishing.
                                dismissProgressDialog();
                                showShortToastRes(R.string.plateNumScanError);
                                mProgressbar.setVisibility(View.VISIBLE);
                                cameraManager.startPreview();
                            }
                        } else {
                            // A non-zero code or missing data shows the server message and
                            // discards the capture.
                            showShortToast(result.msg);
                            resetCapture();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        // Runs when subscribe is called, before the request starts, so the dialog
                        // covers the whole upload.
                        showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        Logger.error(e);
                        // Network or parsing errors are logged and the capture is discarded, the
                        // same as a rejected result.
                        resetCapture();
                    }
                });
    }

    private void resetCapture() {
        // Does nothing when photoPath is already null, for example after onPause cleared it.
        if (photoPath != null) {
            FileUtils.deleteRecursively(new File(photoPath));
            photoPath = null;
            mProgressbar.setVisibility(View.VISIBLE);
            // 重新开启预览
            if (hasResume) {
                cameraManager.startPreview();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 根据车牌号查询车辆接口
    ///////////////////////////////////////////////////////////////////////////
    private void queryCarInfo(final String plateNo) {
        // An empty plate is only logged; no dialog is shown and the camera state is not touched.
        if (TextUtils.isEmpty(plateNo)) {
            Logger.log("车牌号为空！");
            return;
        }
        showProgressDialog();
        KeyCarRepository repository = KeyCarRepository.getInstance(app);
        repository.loadByPlateNo(plateNo, new DataCallback<KeyCarInfo>() {
            @Override
            public void onData(KeyCarInfo keyCarInfo) {
                // Passes the plate, the constant 1, the loaded info and its online status, then
                // finishes so Back does not return to the scanner.
                KeyCarDetailActivity.start(mContext, plateNo, 1, keyCarInfo,
                        StringUtils.getCarOnlineStatus(keyCarInfo));
                dismissProgressDialog();
                finish();
            }

            @Override
            public void onError(String msg) {
                // On lookup failure only a toast appears. Preview is not restarted and photoPath
                // stays set, so the close button retakes.
                dismissProgressDialog();
                showShortToast(msg);
            }
        });
    }
}
