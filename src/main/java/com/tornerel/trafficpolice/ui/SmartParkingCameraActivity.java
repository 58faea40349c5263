/*
 * Opens a camera preview on a TextureView through CameraManager and takes one photo when the
 * shutter view is tapped. The photo is saved rotated to match how the device is held, on an IO
 * thread, and its path is returned as the activity result under "photoPath". An
 * OrientationEventListener keeps orientation current and turns the title so it stays upright. The
 * camera opens in onResume, either at once or when the surface becomes ready, and closes in
 * onPause, which also cancels any save still running. A RuntimeException while opening leads to a
 * dialog offering the app's settings page.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import binding.ViewClickSource;

import app.util.FileUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.widget.camera.CameraManager;
import com.tornerel.trafficpolice.widget.camera.CameraProgressBar;
import com.tornerel.trafficpolice.widget.camera.CameraView;
import com.tornerel.trafficpolice.widget.camera.ScanTitleTextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Action1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 智能泊车详情-拍照界面
 */
@PageConfig(priority = R.layout.activity_smart_parking_camera)
public class SmartParkingCameraActivity extends BaseActivity {
    
    /**
     * The log tag used for the orientation messages.
     */
    private static final String TAG = "CameraActivity";
    @FieldOption(required = true)
    private View iv_close;
    @FieldOption
    private TextureView mTextureView;
    @FieldOption
    private ScanTitleTextView tv_title;
    @FieldOption
    private CameraView mCameraView;
    @FieldOption
    private CameraProgressBar mProgressbar;
    @FieldOption(required = true)
    private TextView tv_flash;
    @FieldOption(required = true)
    private View rl_bottom;
    
    /**
     * A shared instance from getInstance; the flash mode and camera state live there, not in this
     * activity.
     */
    private CameraManager cameraManager;
    
    /**
     * Set when a capture starts and cleared on a failed save or on pause. While it is non-null a
     * file may exist at that path, so closing the page deletes it.
     */
    private String photoPath;
    private OrientationEventListener orientListener;
    /**
     * The last mapped device orientation, one of 0, 90, -90 or 180. It is read when the photo is
     * saved, to rotate the image.
     */
    private int orientation;
    
    private Subscription takePhotoSubscription;
    private Subscription clickSubscription;
    /**
     * Null when started through the Fragment overload, which adds no extra. In that case onResume
     * hides the title.
     */
    private String placenum;
    
    public static void startForResult(Activity context, int requestCode, String placenum) {
        Intent starter = new Intent(context, SmartParkingCameraActivity.class);
        starter.putExtra("placenum", placenum);
        context.startActivityForResult(starter, requestCode);
    }
    
    public static void startForResult(Fragment fragment, int requestCode) {
        Context context = fragment.getContext();
        Intent starter = new Intent(context, SmartParkingCameraActivity.class);
        fragment.startActivityForResult(starter, requestCode);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        cameraManager = CameraManager.getInstance(getApplication());
        // The flash mode is reset to 0 each time the page is created, so every visit starts from
        // the same mode.
        cameraManager.setFlashMode(0);
        placenum = getIntent().getStringExtra("placenum");
    }
    
    @Override
    protected void bindViews(View view) {
        boolean hasFlash = cameraManager.isFlashSupported();// 检测当前设备是否支持闪光灯
        tv_flash.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
        
        // Matches the flash button's selected state and text to the manager's current mode.
        registerBroadcastReceiver();
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void onFocus(float x, float y) {
                cameraManager.focus(x, y);// 对焦
            }
            
            @Override
            public void onZoom(boolean zoomIn) {
                cameraManager.zoom(zoomIn);
            }
        });
        
        // 监听手机旋转方向
        orientListener = new OrientationEventListener(getApplication()) {
            @Override
            public void onOrientationChanged(int rotation) {
                Log.d(TAG, "onOrientationChanged: " + rotation);
                // The raw rotation is 0–359 degrees, or ORIENTATION_UNKNOWN, for example when the
                // device lies flat. An unknown reading keeps the last orientation.
                if (ORIENTATION_UNKNOWN == rotation) return;
                // The ranges map as follows: (45,135) gives 90, (225,315) gives -90, [135,225]
                // gives 180, and ≤45 or ≥315 gives 0. For example, 100 gives 90, 270 gives -90,
                // 180 gives 180, and 20 or 340 gives 0. At the edges, 45 and 315 count as upright
                // and 135 and 225 as upside down.
                if (rotation > 45 && rotation < 315
                        && (rotation < 135 || rotation > 225)) {
                    if (rotation > 45 && rotation < 135) {// 横屏--右
                        orientation = 90;
                        setTitleRotation(orientation);
                    } else {// 横屏--左
                        orientation = -90;
                        setTitleRotation(orientation);
                    }
                } else if (rotation > 45 && rotation < 315) {// 竖屏--反
                    orientation = 180;
                    setTitleRotation(orientation);
                } else {// 竖屏
                    orientation = 0;
                    setTitleRotation(orientation);
                }
            }
        };
        
        // 创建View点击事件源
        ViewClickSource viewSource = new ViewClickSource();
        viewSource.bind(mProgressbar);// 拍摄照片view
        
        // throttleFirst passes the first tap and drops any further tap within the next 1000 ms, so
        // a quick double tap starts only one takePicture.
        clickSubscription = Observable.create(viewSource)
                                      .throttleFirst(1000, TimeUnit.MILLISECONDS)// 点击节流 单位毫秒
                                      .subscribe(new Action1<View>() {
                                          @Override
                                          public void call(View view) {
                                              onViewClicked(view);
                                          }
                                          
                                          public void onViewClicked(View view) {
                                              if (view.getId() == R.id.mProgressbar) {
                                                  // 拍摄
                                                  cameraManager.takePicture(callback);
                                              }
                                          }
                                      });
    }
    
    private void setTitleRotation(float rotation) {
        if (tv_title != null) {
            // The title is turned by the opposite angle so it stays readable; orientation 90 sets
            // it to -90 degrees.
            tv_title.setDegrees(-rotation);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // 监听手机旋转方向
        if (orientListener != null) {
            // The listener is enabled only when the device can report orientation; otherwise it
            // stays disabled and orientation keeps its last value.
            if (orientListener.canDetectOrientation()) {
                orientListener.enable();
            } else {
                orientListener.disable();
            }
        }
        
        // 显示TextureView
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
        
        // Title visibility and text are refreshed on every resume from placenum.
        if (TextUtils.isEmpty(placenum)) {
            Logger.log("aaaaaaaaaaaaaaaaaaaaaaaaaaaaa1");
            tv_title.setVisibility(View.INVISIBLE);
        } else {
            Logger.log("aaaaaaaaaaaaaaaaaaaaaaaaaaaaa2");
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.plot_num) + placenum);
        }
    }
    
    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        
        // 打开相机预览
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(surface, width, height);
        }
        
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        
        }
        
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the surface itself once it is destroyed.
            return true;
        }
        
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
        }
    };
    
    @Override
    protected void onPause() {
        // 停止监听手机旋转方向
        if (orientListener != null) {
            orientListener.disable();
        }
        // A save that is still running is cancelled and its result dropped. photoPath is then
        // reset, so a later close does not delete the file from that shot.
        if (takePhotoSubscription != null) {
            takePhotoSubscription.unsubscribe();
        }
        // 释放资源
        cameraManager.closeCamera();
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
        switch (v.getId()) {
            case R.id.iv_close:// 关闭
                // photoPath is non-null only between a capture and the end of its save, so this
                // deletes a file left by closing during a save.
                if (photoPath != null) {
                    FileUtils.deleteRecursively(new File(photoPath));
                }
                finish();
                break;
            case R.id.tv_flash:// 闪光灯
                // The flash is toggled using the current surface and its size, then the button is
                // refreshed from the manager's new mode.
                cameraManager.toggleFlash(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                registerBroadcastReceiver();
                break;
        }
    }
    
    private Camera.PictureCallback callback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // The capture UI is hidden during the save, so no second shot or flash toggle can
            // start.
            setCaptureUiVisible(false);
            // The path is created on the main thread before the background save, so the close and
            // failure handling can delete it.
            photoPath = FileUtils.createPhotoFilePath(mContext);
            // Emits one Boolean from savePhotoRotated, using orientation as it stands when the
            // save runs. No onCompleted is sent, so onNext does all the handling.
            takePhotoSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(FileUtils
                                .savePhotoRotated(photoPath,
                                        data, orientation));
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
                                                  public void onNext(Boolean aBoolean) {
                                                      // On success the media scanner is told about the
                                                      // file and the path is returned with RESULT_OK. On
                                                      // false the capture UI comes back, the file is
                                                      // deleted and the path is cleared, so the user can
                                                      // take another shot.
                                                      if (aBoolean != null && aBoolean) {
                                                          FileUtils.notifyMediaScanner(mContext, photoPath);
                                                          Intent intent = new Intent();
                                                          intent.putExtra("photoPath", photoPath);
                                                          setResult(RESULT_OK, intent);
                                                          finish();
                                                      } else {
                                                          setCaptureUiVisible(true);
                                                          if (photoPath != null) {
                                                              FileUtils.deleteRecursively(new File(photoPath));
                                                          }
                                                          photoPath = null;
                                                      }
                                                  }
                                              });
        }
    };
    
    /**
     * The capture UI is shown before opening, so the shutter and flash are ready. Any
     * RuntimeException from opening is treated as denied access and shows the settings dialog.
     */
    private void openCamera(SurfaceTexture surface, int width, int height) {
        setCaptureUiVisible(true);
        try {
            cameraManager.openCamera(surface, width, height);
        } catch (RuntimeException e) {
            showPermissionDenied();
        }
    }
    
    // 根据闪光灯模式更新按钮状态
    private void registerBroadcastReceiver() {
        // Only modes 3 and 4 change the button. Any other mode, including the 0 set in initData,
        // leaves it as it was.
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
    
    private void showPermissionDenied() {
        // Both choices close the activity; confirming first opens this app's system details page
        // through a "package:" URI.
        PermissionDialog dialog = new PermissionDialog(mContext, getString(R.string.cameraPer2), getString(R.string.cameraPerDes2));
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
                finish();
            }
            
            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + mContext.getPackageName()));
                startActivity(i);
                
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }
    
    /**
     * The flash button appears only when the device supports flash. Hiding the capture UI hides
     * the shutter and the flash button together.
     */
    private void setCaptureUiVisible(boolean show) {
        if (show) {
            mProgressbar.setVisibility(View.VISIBLE);
            boolean hasFlash = cameraManager.isFlashSupported();
            tv_flash.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
        } else {
            mProgressbar.setVisibility(View.INVISIBLE);
            tv_flash.setVisibility(View.INVISIBLE);
        }
    }
    
}
