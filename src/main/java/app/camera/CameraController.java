/*
 * Wraps the legacy android.hardware.Camera API. openCamera picks the first back-facing camera and
 * remembers its id, which setCameraDisplayOrientation needs later. closeCamera stops the preview,
 * clears the previewing flag and releases the device. Every opened camera must be passed to
 * closeCamera or releaseCamera, since the device stays held until released.
 */
package app.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens and closes the back camera for CameraPreviewer and turns its preview to the screen.
 */
public final class CameraController {

    private int cameraId = -1;
    private boolean previewing;

    public boolean isPreviewing() {
        return previewing;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Opens the back camera; throws a RuntimeException when there is none or it cannot be had.
     */
    public Camera openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Cameras are scanned in index order and the first back-facing one wins; cameraId stays -1
        // until one is found.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                return Camera.open(i);
            }
        }
        throw new RuntimeException("no back camera");
    }

    public void releaseCamera(Camera camera) {
        if (camera != null) {
            // The preview callback is cleared so the camera drops its reference to it before it is
            // released.
            camera.setPreviewCallback(null);
            camera.release();
        }
    }

    public void closeCamera(Camera camera) {
        if (camera != null) {
            // The preview is stopped before the release that follows.
            camera.stopPreview();
            previewing = false;
            releaseCamera(camera);
        }
    }

    /**
     * Turns the preview so that it stands upright in the activity's current rotation.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        // The display rotation constant becomes degrees; ROTATION_0 and any other value give 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angles are added and then inverted. Sensor 270 at
            // display 0 gives (360 - 270) % 360 = 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: sensor 90 at display rotation 90 gives (90 - 90 + 360) % 360 = 0, and
            // at rotation 0 it gives 90. The +360 keeps the value non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
