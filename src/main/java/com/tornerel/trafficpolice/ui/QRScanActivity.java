/*
 * Scans QR codes with a camera preview drawn on a TextureView, with decoding run by a
 * CaptureHandler and decoded text coming back through the CaptureCallback methods. onResume opens
 * the camera, either at once when the surface is ready or later from the surface listener, and
 * onPause closes it and drops the handler so the next resume builds a new one. Decoded text either
 * goes back to the caller as a result extra or, when the queryCar extra is set, is looked up
 * through KeyCarRepository to open the car detail screen. If the camera fails to open, a dialog
 * offers the app's system settings page.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.api.DataCallback;
import app.api.KeyCarRepository;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.dialog.PermissionDialog;
import com.tornerel.trafficpolice.qrscan.ViewfinderView;
import com.tornerel.trafficpolice.qrscan.CameraManager;
import com.tornerel.trafficpolice.qrscan.CaptureCallback;
import com.tornerel.trafficpolice.qrscan.CaptureHandler;
import com.tornerel.trafficpolice.qrscan.BeepManager;
import com.tornerel.trafficpolice.ui.keycar.KeyCarDetailActivity;

@PageConfig(priority = R.layout.activity_qrscan, order = R.layout.base_actionbar)
public class QRScanActivity extends BaseToolbarActivity implements CaptureCallback {
    @FieldOption
    private TextureView mTextureView;
    /**
     * iv_return and tv_flash are the fields marked required, and they are the two ids that onClick
     * handles.
     */
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_flash;
    @FieldOption
    private ViewfinderView vfv_scan;

    private BeepManager soundManager;
    private CameraManager cameraManager;
    /**
     * Created by openCamera only while null and set back to null in onPause, so null means no
     * capture loop is running.
     */
    private CaptureHandler handler;

    /**
     * Only the two forResult launchers get the "QRcode" extra back; start(Activity) launches
     * without a request code, so the decoded result is looked up as a car instead.
     */
    public static void startForResult(Activity activity,int requestCode){
        activity.startActivityForResult(new Intent(activity,QRScanActivity.class),requestCode);
    }

    public static void start(Activity activity){
        activity.startActivity(new Intent(activity,QRScanActivity.class).putExtra("queryCar",true));
    }

    /**
     * Uses the fragment's own startActivityForResult, so the result reaches that fragment's
     * onActivityResult rather than only its host activity's.
     */
    public static void startForResultFromFragment(Fragment fragment,int requestCode){
        fragment.startActivityForResult(new Intent(fragment.getContext(), QRScanActivity.class),requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
       // The sound manager is set up once here and released in onDestroy, so it lasts the whole
       // activity life while the camera opens and closes on each resume.
       soundManager = BeepManager.getInstance(this);
       soundManager.updatePrefs();

        // init has to run before getInstance; openCamera and onPause also call getInstance and
        // depend on this having run in initData.
        CameraManager.init(getApplication());
        cameraManager = CameraManager.getInstance();
    }

    @Override
    protected void setStatusBarColor(){
        AppUtils.setStatusBarColor(this,getResources().getColor(R.color.color_232323));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // INVISIBLE rather than GONE keeps the flash button's space in the toolbar when the camera
        // has no flash.
        tv_flash.setVisibility(cameraManager.isFlashSupported() ? View.VISIBLE : View.INVISIBLE);
        updateFlashState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
            break;
            case R.id.tv_flash:
                // 切换闪光灯开关
                cameraManager.toggleFlash();
                // The label is read back from the manager's mode after the toggle instead of being
                // tracked here, so button and camera cannot drift apart.
                updateFlashState();
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A TextureView that already holds a surface, for example on return from the background,
        // will not call onSurfaceTextureAvailable again, so the camera is opened directly.
        if (mTextureView.isAvailable()) {
           openCamera(mTextureView.getSurfaceTexture(),mTextureView.getWidth(),mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause, so onResume always has to reopen it; nulling the
        // handler makes openCamera create a fresh one.
        CameraManager.getInstance().closeDriver();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        soundManager.release();
        super.onDestroy();
    }

    /**
     * Maps the manager's flash mode to the button's selected state and label; any mode other than
     * the two handled cases leaves the button unchanged.
     */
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

    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(surface,width,height);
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
     * Any RuntimeException from openDriver is treated as a camera that cannot be used and leads to
     * the permission dialog; the handler is only created after the driver has opened.
     */
    private void openCamera(SurfaceTexture surface, int width, int height){
        try {
            CameraManager.getInstance().openDriver(surface,width,height);
            if (handler == null) {
                handler = new CaptureHandler(this);
            }
        }catch (RuntimeException e){
            showPermissionDialog();
        }
    }

    /**
     * Both buttons close the scanner; confirm first opens this app's details page in system
     * settings, where the camera permission can be granted before the next scan.
     */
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

    @Override
    public ViewfinderView getViewfinderView() {
        return vfv_scan;
    }

    @Override
    public void handleDecodeResult(String result) {
        // The beep and vibration come before the branch, so both the car lookup and the returned
        // result give feedback.
        soundManager.playBeepAndVibrate();
        if (getIntent().getBooleanExtra("queryCar",false)) {
            queryCarInfo(result);
            return;
        }
        // Result path: the decoded text goes back under the QRcode extra with RESULT_OK, then the
        // scanner closes.
        Intent intent = new Intent();
        intent.putExtra("QRcode",result);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void queryCarInfo(final String qrCode){
        // An empty code is logged and dropped with no progress dialog, network call or message to
        // the user.
        if (TextUtils.isEmpty(qrCode)){
            Logger.log("二维码为空！");
            return;
        }

        showProgressDialog();
        KeyCarRepository.getInstance(app).loadByQrCode(qrCode, new DataCallback<KeyCarInfo>() {
            @Override
            public void onData(final KeyCarInfo response) {
                // The detail screen gets the scanned code, the response and an online status
                // computed from it; finishing afterwards keeps the scanner out of the back stack.
                KeyCarDetailActivity.start(mContext,qrCode,0,response, StringUtils.getCarOnlineStatus(response));
                dismissProgressDialog();

                finish();
            }

            @Override
            public void onError(String error) {
                // On error the scanner stays open and only shows the toast; it does not finish.
                dismissProgressDialog();
                showShortToast(error);
            }
        });
    }

    @Override
    public int getToolbarLayout() {
        return R.layout.activity_qrscan_toolbar;
    }
}
