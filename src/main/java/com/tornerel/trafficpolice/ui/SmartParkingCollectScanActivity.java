/*
 * Runs a camera scan screen that captures a photo, crops it to the scan frame and hands an
 * IdentifyResult plus the photo path back to the caller through setResult. Callers start it with a
 * static launch method, passing a type, whether the gallery picker is shown, and optionally an
 * upload-only flag and a plot number. bindViews wires orientation tracking, touch focus and zoom,
 * and a throttled shutter click, and onResume opens the camera through CameraManager once the
 * TextureView surface exists. A shutter press saves the cropped picture on an IO thread, then
 * either returns the path directly in upload-only mode or posts the file to
 * AccidentService.identifyImage and returns the server's result; a failure deletes the file and
 * restarts the preview. photoPath, orientation and hasResume are state shared by the capture
 * callback, discardPhoto and the lifecycle methods.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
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
import com.tornerel.trafficpolice.widget.camera.ScanTitleTextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@PageConfig(priority = R.layout.activity_smart_parking_collect_scan)
public class SmartParkingCollectScanActivity extends BaseActivity {
    @FieldOption
    private TextureView mTextureView;

    @FieldOption
    private CameraView mCameraView;

    @FieldOption
    private ScanShadeView mScanShadeView;

    @FieldOption
    private ScanTextView tv_type;

    @FieldOption
    private ScanTitleTextView tv_title;

    @FieldOption(required = true)
    private TextView tv_flash;

    @FieldOption
    private CameraProgressBar mProgressbar;

    @FieldOption(required = true)
    private View iv_close, rl_camera, rl_bottom, tv_photo;

    /**
     * Request code for the gallery picker; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_PHOTO = 1;

    /**
     * takePhotoSubscription covers saving one captured picture and is cancelled on pause and
     * destroy; clickSubscription lives from bindViews until onDestroy.
     */
    private Subscription takePhotoSubscription, clickSubscription;

    private CameraManager cameraManager;
    private OrientationEventListener orientListener;
    private AccidentService service;
    /**
     * photoPath is the file of the picture now being processed, or null when there is none;
     * placenum, when not empty, is shown in the title.
     */
    private String photoPath, placenum;
    /**
     * hasResume lets discardPhoto restart the preview only while the activity is resumed, because
     * onPause closes the camera.
     */
    private boolean hasResume, showPhotoPicker = true, isUpload = false;
    /**
     * orientation holds only 0, 90, -90 or 180, set by the orientation listener and read when the
     * picture is cropped and saved.
     */
    private int orientation, type;
    /**
     * Passed to the shade view as its vertical scale for every type other than 1.
     */
    private static final float horizontalScale = 1.6f;

    /**
     * The only entry point that sets isUpload and placenum from its arguments. In upload-only mode
     * the picture is returned with an empty IdentifyResult and is never sent for recognition.
     */
    public static void launchWithPlate(Activity activity, int type, boolean showPhotoPicker, int requestCode, boolean isUpload, String placenum) {
        Intent intent = new Intent(activity, SmartParkingCollectScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", isUpload);
        intent.putExtra("placenum", placenum);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fixes isUpload to false and placenum to empty, so the title stays hidden and every picture
     * goes to recognition.
     */
    public static void launch(Activity activity, int type, boolean showPhotoPicker, int requestCode) {
        Intent intent = new Intent(activity, SmartParkingCollectScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", false);
        intent.putExtra("placenum", "");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same extras as launch, but the result is delivered to the fragment's onActivityResult.
     */
    public static void launchFromFragment(Fragment fragment, int type, boolean showPhotoPicker, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), SmartParkingCollectScanActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showPhotoPicker", showPhotoPicker);
        intent.putExtra("isUpload", false);
        intent.putExtra("placenum", "");
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A missing type defaults to 1, the plate mode; showPhotoPicker keeps its field default of
        // true when the extra is absent.
        type = getIntent().getIntExtra("type", 1);
        isUpload = getIntent().getBooleanExtra("isUpload", false);
        showPhotoPicker = getIntent().getBooleanExtra("showPhotoPicker", showPhotoPicker);
        placenum=getIntent().getStringExtra("placenum");
        cameraManager = CameraManager.getInstance(app);
        service = HttpFactory.getInstance(app).create(AccidentService.class);
    }

    @Override
    protected void bindViews(View view) {
        // INVISIBLE rather than GONE keeps the layout space when the picker is turned off.
        tv_photo.setVisibility(showPhotoPicker ? View.VISIBLE : View.INVISIBLE);

        // Only type 1 lets the shade view follow the device orientation; every other type uses a
        // fixed shade set up below.
        boolean plateMode = (type == 1);
        tv_type.setText(getTypeName(type));
        orientListener = new OrientationEventListener(getApplication()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat; the last known angle is kept.
                if (-1 == orientation || mScanShadeView == null) {
                    return;
                }

                // Selects the side ranges 46–134 and 226–314 degrees. For example 100 gives 90,
                // 270 gives -90, 200 falls through to 180 and 10 or 330 falls through to 0.
                if (orientation > 45 && orientation < 315 && (orientation < 135 || orientation > 225)) {
                    if (plateMode) {
                        mScanShadeView.setOrientation(0);
                    }
                    if (orientation > 45 && orientation < 135) {
                        SmartParkingCollectScanActivity.this.orientation = 90;
                        setTypeRotation(SmartParkingCollectScanActivity.this.orientation);
                        setTitleRotation(SmartParkingCollectScanActivity.this.orientation);
                    } else {
                        SmartParkingCollectScanActivity.this.orientation = -90;
                        setTypeRotation(SmartParkingCollectScanActivity.this.orientation);
                        setTitleRotation(SmartParkingCollectScanActivity.this.orientation);
                    }
                } else {
                    if (plateMode) {
                        mScanShadeView.setOrientation(1);
                    }

                    // Inside the else branch this test only holds for 135–225, the upside-down
                    // range; 0–45 and 315–359 give 0.
                    if (orientation > 45 && orientation < 315) {
                        SmartParkingCollectScanActivity.this.orientation = 180;
                        setTypeRotation(SmartParkingCollectScanActivity.this.orientation);
                        setTitleRotation(SmartParkingCollectScanActivity.this.orientation);
                    } else {
                        SmartParkingCollectScanActivity.this.orientation = 0;
                        setTypeRotation(SmartParkingCollectScanActivity.this.orientation);
                        setTitleRotation(SmartParkingCollectScanActivity.this.orientation);
                    }
                }
            }
        };

        // Non-plate types pin the shade to orientation 0 and stretch it vertically by
        // horizontalScale, and the listener never changes it afterwards.
        if (!plateMode) {
            mScanShadeView.setOrientation(0);
            mScanShadeView.setVerticalScale(horizontalScale);
        }

        // The flash toggle is only shown when the camera reports flash support; updateFlashIcon
        // then matches its selected state to the current mode.
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        updateFlashIcon();

        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x, y);
            }

            @Override
            public void onZoom(boolean isLargeAmplitude) {
                cameraManager.zoom(isLargeAmplitude);
            }
        });

        ViewClickSource mViewClickSource = new ViewClickSource();
        mViewClickSource.bind(mProgressbar);

        // throttleFirst drops any further shutter taps within one second of the first, so a double
        // tap takes a single picture. The picture is only taken when checkNetworkAvailable returns
        // true.
        clickSubscription = Observable.create(mViewClickSource)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1<View>() {
                    @Override
                    public void call(View view) {
                        if (view.getId() == R.id.mProgressbar) {
                            if (checkNetworkAvailable()) {
                                cameraManager.takePicture(callback);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasResume = true;
        // The listener is only enabled when the sensor can report orientation; otherwise the
        // labels keep their initial rotation.
        if (orientListener != null) {
            if (orientListener.canDetectOrientation()) {
                orientListener.enable();
            } else {
                orientListener.disable();
            }
        }

        // After a pause the surface may still exist, and then onSurfaceTextureAvailable will not
        // fire again, so the camera is opened directly; otherwise opening waits for the listener.
        if (mTextureView.isAvailable()) {
            startPreview(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }

        if(TextUtils.isEmpty(placenum)){
            Logger.log("aaaaaaaaaaaaaaaaaaaaaaaaaaaaa1");
            tv_title.setVisibility(View.INVISIBLE);
        }else{
            Logger.log("aaaaaaaaaaaaaaaaaaaaaaaaaaaaa2");
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.plot_num)+placenum);
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so that a discardPhoto arriving after this point does not restart the
        // preview on a closed camera.
        hasResume = false;
        if (orientListener != null) {
            orientListener.disable();
        }
        // Cancels a save still running in the background so its result does not reach a paused
        // screen.
        if (takePhotoSubscription != null) {
            takePhotoSubscription.unsubscribe();
        }
        cameraManager.closeCamera();
        // Dropping the path means later calls to discardPhoto or the close button no longer touch
        // this file.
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
        // Released only here because the click stream is created once in bindViews and must
        // survive pause and resume.
        if (clickSubscription != null) {
            clickSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Closing removes the picture currently being processed, if any, before leaving.
                if (photoPath != null) {
                    FileUtils.deleteRecursively(new File(photoPath));
                }
                finish();
                break;
            case R.id.tv_photo:
                PhotoPickerActivity.launchSimple(mContext, REQUEST_PHOTO);
                break;
            case R.id.tv_flash:
                // The toggle gets the current surface and size because CameraManager may need them
                // to reconfigure the camera.
                cameraManager.toggleFlash(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                updateFlashIcon();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with a non-null Intent is handled; a cancelled picker leaves the scan
        // screen as it was.
        switch (resultCode) {
            case RESULT_OK:
                if (data == null) {
                    break;
                }
                switch (requestCode) {
                    case REQUEST_PHOTO:
                        // The picker returns its chosen file under the same "photoPath" key that
                        // this activity uses for its own result.
                        String filePath = data.getStringExtra("photoPath");
                        uploadPhoto(filePath);
                        break;
                }
                break;
        }
    }

    /**
     * Handles a picture chosen from the gallery. Unlike uploadFile, there is no timeout, and a
     * failure shows a toast without deleting the file, since it belongs to the gallery.
     */
    private void uploadPhoto(final String path) {
        if (isUpload) {
            Intent intent = new Intent();
            intent.putExtra("IdentifyResult", new IdentifyResult());
            intent.putExtra("photoPath", path);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // subscribeOn(io) applies to just and flatMap, so compressing the image and building the
        // request both run off the main thread.
        Observable.just(path)
                .flatMap(new Func1<String, Observable<HttpResult<IdentifyResult>>>() {
                    @Override
                    public Observable<HttpResult<IdentifyResult>> call(String s) {
                        // The compressed copy, if one is made, is what gets uploaded, while the
                        // caller still receives the original path.
                        String newPath = FileUtils.compressImageIfNeeded(app, path);

                        File file = new File(newPath);
                        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                        // The type goes as a plain form part holding its decimal text, for example
                        // "2".
                        RequestBody fileType = RequestBody.create(null, String.valueOf(type));
                        return service.identifyImage(fileType, fileData);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                    @Override
                    public void onNext(HttpResult<IdentifyResult> data) {
                        if (data != null) {
                            // Only code 0 with a non-null payload counts as success; any other
                            // reply keeps the screen open and shows the server message.
                            if (data.code == 0 && data.data != null) {
                                Intent intent = new Intent();
                                intent.putExtra("IdentifyResult", data.data);
                                intent.putExtra("photoPath", path);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                showShortToast(data.msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog has to be closed here as well as in onCompleted, because
                        // RxJava calls only one of the two.
                        dismissProgressDialog();
                        Logger.error(e);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }
                });
    }

    /**
     * Sends a picture taken by this camera for recognition. Every failure path calls discardPhoto,
     * which deletes the file and restarts the preview so the user can shoot again.
     */
    private void uploadFile(final String path) {
        if (path != null) {
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                RequestBody fileType = RequestBody.create(null, String.valueOf(type));
                service.identifyImage(fileType, fileData)
                        .timeout(8, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                            @Override
                            public void onNext(HttpResult<IdentifyResult> data) {
                                if (data != null) {
                                    if (data.code == 0 && data.data != null) {
                                        Intent intent = new Intent();
                                        intent.putExtra("IdentifyResult", data.data);
                                        intent.putExtra("photoPath", path);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        discardPhoto();
                                        // Type 1 shows the fixed ToastUtil message instead of the
                                        // server text.
                                        if (type == 1) {
                                            ToastUtil.show(mContext);
                                        } else {
                                            showShortToast(data.msg);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                discardPhoto();
                                Logger.error(e);
                                // A timeout gets its own message whatever the type; other errors
                                // only show a toast for type 1 and are otherwise only logged.
                                if (e instanceof TimeoutException) {
                                    showShortToastRes(R.string.timeoutException);
                                } else if (type == 1) {
                                    ToastUtil.show(mContext);
                                }
                            }

                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onStart() {
                                showProgressDialog();
                            }
                        });
            } else {
                // A path that is not an existing regular file is discarded, which also brings back
                // the shutter.
                discardPhoto();
            }
        }
    }

    private void startPreview(SurfaceTexture surface, int width, int height) {
        // Shows the shutter and, where supported, the flash before opening, so the controls return
        // on every resume.
        setProgressVisible(true);
        try {
            cameraManager.openCamera(surface, width, height);
        } catch (RuntimeException e) {
            showPermissionDialog();
        }
    }

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview(surface, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells the TextureView that the SurfaceTexture may be released;
            // onPause has already closed the camera.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void updateFlashIcon() {
        // Only modes 3 and 4 change the selected state; any other mode leaves the icon as it was.
        switch (cameraManager.getFlashMode()) {
            case 3:
                tv_flash.setSelected(true);
                break;

            case 4:
                tv_flash.setSelected(false);
                break;
        }
    }

    /**
     * Hiding both controls while a picture is processed stops a second capture; showing them
     * re-checks flash support rather than always showing the flash.
     */
    private void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            mProgressbar.setVisibility(View.VISIBLE);
            tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        } else {
            mProgressbar.setVisibility(View.INVISIBLE);
            tv_flash.setVisibility(View.INVISIBLE);
        }
    }

    private Camera.PictureCallback callback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Hides the controls first so no new capture can start while this picture is being
            // saved or uploaded.
            setProgressVisible(false);
            // A fresh path is made for each capture and kept in the field, so the close button and
            // discardPhoto can delete it.
            photoPath = FileUtils.createPhotoFilePath(mContext);

            takePhotoSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    // Skips the costly crop and save when the stream was cancelled before it
                    // started, for example by onPause. onCompleted is never emitted, so only
                    // onNext matters.
                    if (!subscriber.isUnsubscribed()) {
                        // The crop uses the orientation held at the moment of saving and the shade
                        // view's frame, with the raw JPEG bytes from the camera.
                        boolean isSaved = FileUtils.savePhotoCropped(photoPath, data, orientation, mScanShadeView);
                        subscriber.onNext(isSaved);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            // A null or false result means the crop and save failed, and the photo
                            // is discarded.
                            if (aBoolean != null && aBoolean) {
                                // Upload-only mode returns the saved path with an empty
                                // IdentifyResult and skips the network request.
                                if (isUpload) {
                                    Intent intent = new Intent();
                                    intent.putExtra("IdentifyResult", new IdentifyResult());
                                    intent.putExtra("photoPath", photoPath);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    uploadFile(photoPath);
                                }
                            } else {
                                discardPhoto();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    };

    /**
     * Does nothing when there is no current photo, so a second call after the path is cleared is
     * harmless.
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
     * 显示权限说明对话框
     */
    private void showPermissionDialog() {
        // The title and description come from string resources; the dialog is shown when opening
        // the camera fails.
        PermissionDialog dialog = new PermissionDialog(mContext,
                getString(R.string.cameraPer),
                getString(R.string.cameraPerDes));
        // Both buttons finish the activity, so the scan screen is never left without a camera.
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                finish();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                // Opens this app's page in the system settings, where the user can grant the
                // camera permission.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 文本旋转
     */
    private void setTypeRotation(float degrees) {
        // The label is rotated by the negated angle. For example, a stored 90 rotates the text by
        // -90, and 180 by -180.
        if (tv_type != null) {
            tv_type.setDegrees(-degrees);
        }
    }

    /**
     * Same rule as setTypeRotation, applied to the plot number title.
     */
    private void setTitleRotation(float degrees) {
        if (tv_title != null) {
            tv_title.setDegrees(-degrees);
        }
    }

    /**
     * 剪裁照片的扫描区域并保存，返回保存路径，失败时返回空串
     */
    public String registerBroadcastReceiver() {
        // Starts empty, so any failure below, including a failure to get the output path, returns
        // the empty string.
        String filePath = "";
        try {
            filePath = FileUtils.getCutCarPlateImagePath(this);
            // 获取原始图片
            FileInputStream inputStream = new FileInputStream(photoPath);
            Bitmap originBitmap = BitmapFactory.decodeStream(inputStream);
            // 获取剪裁区域
            RectF position = mScanShadeView.computeRect(originBitmap.getWidth(), originBitmap.getHeight());
            // 创建被剪裁的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(originBitmap, (int) position.left, (int) position.top, (int) position.width(), (int) position.height());
            // 保存图片
            FileOutputStream fos = new FileOutputStream(filePath);// 获取文件流
            // Written as JPEG at quality 100, the highest setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            filePath = "";
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            filePath = "";
            error.printStackTrace();
        }
        return filePath;
    }

    /**
     * 获取识别类型名称
     */
    private String getTypeName(int type) {
        // Types 1 to 4 each have a fixed display label; any other value gives an empty label.
        switch (type) {
            case 1:
                return "车牌号识别";

            case 2:
                return "身份证识别";

            case 3:
                return "驾驶证识别";

            case 4:
                return "行驶证识别";

            default:
                return "";
        }
    }
}
