package com.tornerel.trafficpolice.widget.camera;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import app.util.SharedPrefsUtil;

/**
 * [存储相机相关设置]
 */
public final class CameraPrefs {

    /**
     * These are stored preference keys. Renaming them drops values already saved on devices.
     */
    static final String KEY_CAMERA_FLASH = "camera_flash1";
    static final String KEY_CAMERA_AROUND = "camera_around";

    private CameraPrefs() {
    }

    /**
     * 闪关灯模式获取
     *
     * @param context the context
     * @return the flash mode
     */
    public static int getFlashMode(Context context) {
        // Falls back to 4 when nothing has been stored.
        return (int) SharedPrefsUtil.getValue(context, KEY_CAMERA_FLASH, 4);
    }

    /**
     * Sets flash mode.
     *
     * @param context   the context
     * @param flashMode the flash mode
     */
    public static void setFlashMode(Context context, int flashMode) {
        SharedPrefsUtil.putValue(context, KEY_CAMERA_FLASH, flashMode);
    }

    public static int getCameraAround(Context context, int cameraIndex) {
        // cameraIndex is only the fallback returned when nothing is stored, not part of the key.
        return (int) SharedPrefsUtil.getValue(context, KEY_CAMERA_AROUND, cameraIndex);
    }

    public static void setCameraAround(Context context, int cameraIndex) {
        SharedPrefsUtil.putValue(context, KEY_CAMERA_AROUND, cameraIndex);
    }

    /**
     * 是否相机受限
     *
     * @return the boolean
     */
    public static boolean isCameraRestricted() {
        // Always false; no restriction is ever reported.
        return false;
    }

    /**
     * 是否有闪光灯
     *
     * @param context        the context
     */
    public static boolean hasFlashFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] fs = pm.getSystemAvailableFeatures();
        // True on the first system feature named FEATURE_CAMERA_FLASH; false if the list has none
        // (the package manager returns null then).
        if (fs == null) {
            return false;
        }
        for (FeatureInfo f : fs) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                return true;
            }
        }
        return false;
    }
}
