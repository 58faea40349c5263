/*
 * Wraps the app's camera for the scanning screen. init must run once before getInstance, which
 * otherwise returns null. openDriver opens the camera and remembers the surface and size, which
 * toggleFlash passes back to the camera, so the flash should only be toggled after a driver has
 * been opened. Frames reach the decoder one at a time through requestPreviewFrame.
 */
package com.tornerel.trafficpolice.qrscan;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/**
 * The scanning screen's camera driver. It runs on the app's camera
 * ({@link com.tornerel.trafficpolice.widget.camera.CameraManager}) and hands single preview
 * frames to the decoder.
 */
public final class CameraManager {

    private static CameraManager instance;

    private final com.tornerel.trafficpolice.widget.camera.CameraManager camera;
    private SurfaceTexture surface;
    private int width;
    private int height;

    private CameraManager(Application application) {
        camera = com.tornerel.trafficpolice.widget.camera.CameraManager.getInstance(application);
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new CameraManager(application);
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * Opens the camera and starts the preview; throws a RuntimeException when no camera can be
     * had.
     */
    public void openDriver(SurfaceTexture surface, int width, int height) {
        // Kept because toggleFlash hands the same surface and size back to the camera.
        this.surface = surface;
        this.width = width;
        this.height = height;
        camera.openCamera(surface, width, height);
    }

    public void closeDriver() {
        camera.closeCamera();
    }

    public boolean isFlashSupported() {
        return camera.isFlashSupported();
    }

    public void toggleFlash() {
        camera.toggleFlash(surface, width, height);
    }

    public int getFlashMode() {
        return camera.getFlashMode();
    }

    /**
     * The next preview frame goes to the callback.
     */
    void requestPreviewFrame(Camera.PreviewCallback callback) {
        // Package-private: CaptureHandler calls this once at start and again after each frame
        // without a code.
        camera.requestPreviewFrame(callback);
    }
}
