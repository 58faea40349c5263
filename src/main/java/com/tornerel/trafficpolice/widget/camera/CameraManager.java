/*
 * Holds one process-wide camera session behind getInstance, together with the state its methods
 * share: the open Camera, its id, facing and sensor orientation, the display orientation, the
 * surface size and whether the preview runs. A screen sets the camera type and calls openCamera
 * with its surface. It then uses takePicture and startPreview, focus, zoom, the flash calls, or
 * startMediaRecord and stopMediaRecord, and finally calls closeCamera. Most calls return quietly
 * when no camera is open and log driver errors instead of throwing; openCamera and
 * startMediaRecord throw so the caller can react.
 */
package com.tornerel.trafficpolice.widget.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.WindowManager;

import app.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * 相机管理
 * <p>
 * One camera (android.hardware.Camera) shared by the capture screens: it previews on a TextureView's
 * SurfaceTexture, takes pictures, focuses on a touched point, zooms, switches the flash and records
 * video. Opening throws a RuntimeException when no camera can be had (no device, no permission);
 * the screens show their permission dialog then. The flash mode (3 on, 4 off, other auto) and the
 * camera facing are kept in {@link CameraPrefs}.
 */
public class CameraManager {

    private static final int FLASH_ON = 3;
    private static final int FLASH_OFF = 4;

    /**
     * Created once; later getInstance calls ignore their argument and return the first instance.
     */
    private static CameraManager instance;

    private final Application context;
    private Camera camera;
    private int cameraId;
    private boolean facingFront;
    /**
     * The number of degrees the sensor image is turned from the device's natural orientation,
     * taken from CameraInfo; it is used for both the preview and the recording orientation.
     */
    private int sensorOrientation;
    private int displayOrientation;
    /**
     * False while no preview runs, including from takePicture until startPreview; it guards
     * takePicture, focus and requestPreviewFrame.
     */
    private boolean previewing;
    /**
     * The preview surface size in pixels from the last openCamera; focus maps touches against it.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * 0 photo, 1 video: video keeps continuous video focus.
     */
    private int cameraType;
    private MediaRecorder mediaRecorder;

    private CameraManager(Application context) {
        this.context = context;
    }

    public static CameraManager getInstance(Application application) {
        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new CameraManager(application);
                }
            }
        }
        return instance;
    }

    /**
     * Read by setupParameters, so a change takes effect at the next openCamera.
     */
    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Opens the camera chosen in CameraPrefs (the back one by default) if it is not open yet, and
     * (re)starts its preview on the surface.
     */
    public void openCamera(SurfaceTexture surface, int width, int height) {
        if (CameraPrefs.isCameraRestricted()) {
            throw new RuntimeException("camera restricted");
        }
        if (camera == null) {
            int facing = CameraPrefs.getCameraAround(context, Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = -1;
            // The first camera with the wanted facing is used; if there is none, the call throws.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                    break;
                }
            }
            if (id < 0) {
                throw new RuntimeException("no camera");
            }
            camera = Camera.open(id);
            cameraId = id;
            facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            sensorOrientation = info.orientation;
        } else if (previewing) {
            // An already open camera only stops its preview, because the preview size cannot
            // change while the preview runs.
            camera.stopPreview();
            previewing = false;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        try {
            setupParameters(width, height);
            // getRotation returns 0 to 3 quarter turns, so multiplying by 90 gives degrees.
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation() * 90;
            // Back camera with sensor 90 and the screen upright gives 90; at rotation 90 it gives
            // 0. Front camera with sensor 270 upright gives 360 - 270 = 90, the front formula
            // allowing for the mirrored preview.
            displayOrientation = facingFront ? (360 - (sensorOrientation + rotation) % 360) % 360
                    : (sensorOrientation - rotation + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewTexture(surface);
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            // Any failure here releases the camera, so a retry opens it afresh.
            closeCamera();
            throw new RuntimeException(e);
        }
    }

    /**
     * Preview size nearest the surface's shape, the largest picture size of the same shape,
     * continuous focus and the stored flash mode. A device that refuses them keeps its defaults.
     */
    private void setupParameters(int width, int height) {
        try {
            Camera.Parameters p = camera.getParameters();
            Camera.Size preview = nearestSize(p.getSupportedPreviewSizes(),
                    (float) Math.max(width, height) / Math.max(1, Math.min(width, height)));
            if (preview != null) {
                p.setPreviewSize(preview.width, preview.height);
                Camera.Size picture = nearestSize(p.getSupportedPictureSizes(), (float) preview.width / preview.height);
                if (picture != null) {
                    p.setPictureSize(picture.width, picture.height);
                }
            }
            // Video mode uses continuous-video focus and photo mode continuous-picture focus; an
            // unsupported mode is left unset.
            String focus = cameraType == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if (supports(p.getSupportedFocusModes(), focus)) {
                p.setFocusMode(focus);
            }
            applyFlash(p);
            camera.setParameters(p);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * Picks the size whose width/height ratio is nearest the target, preferring larger sizes
     * within 0.01 of the best difference so far. For 1.78 with 640x480, 1280x720 and 1920x1080 in
     * that order: 640x480 is taken first, 1280x720 (difference 0) replaces it, and 1920x1080 (also
     * 0, but larger) wins. A null list gives null.
     */
    private static Camera.Size nearestSize(List<Camera.Size> sizes, float ratio) {
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size s : sizes) {
            float diff = Math.abs((float) s.width / s.height - ratio);
            if (best == null || diff < bestDiff - 0.01f
                    || (diff <= bestDiff + 0.01f && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    private static boolean supports(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    private void applyFlash(Camera.Parameters p) {
        int mode = getFlashMode();
        // On maps to torch, so the light stays lit through preview and recording; off is off, and
        // every other stored value means auto.
        String flash = mode == FLASH_ON ? Camera.Parameters.FLASH_MODE_TORCH
                : mode == FLASH_OFF ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO;
        if (supports(p.getSupportedFlashModes(), flash)) {
            p.setFlashMode(flash);
        }
    }

    /**
     * Restarts the preview after a picture; does nothing while it runs or with no camera.
     */
    public void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.startPreview();
            previewing = true;
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * Takes a JPEG in the sensor's orientation (the screens rotate it when saving). The preview
     * stops until {@link #startPreview()}.
     */
    public void takePicture(Camera.PictureCallback callback) {
        if (camera == null || !previewing) {
            return;
        }
        try {
            // Cleared before the call because a capture stops the preview; a second tap before
            // startPreview then does nothing.
            previewing = false;
            camera.takePicture(null, null, callback);
        } catch (RuntimeException e) {
            Logger.error(e);
            // A failed capture restarts the preview so the screen does not stay frozen.
            startPreview();
        }
    }

    /**
     * Focuses and meters on the touched point, given in the preview view's coordinates.
     */
    public void focus(float x, float y) {
        // A zero surface size would make the mapping matrix below impossible to invert.
        if (camera == null || !previewing || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.getMaxNumFocusAreas() <= 0 || !supports(p.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                return;
            }
            // Driver coordinates run from -1000 to 1000 over the sensor, shown turned by the
            // display orientation (and mirrored for the front camera).
            Matrix matrix = new Matrix();
            matrix.setScale(facingFront ? -1 : 1, 1);
            matrix.postRotate(displayOrientation);
            // Going forward, the matrix maps driver coordinates to view pixels: a 2000-unit span
            // becomes the surface width or height, and 0,0 lands on the surface centre.
            matrix.postScale(surfaceWidth / 2000f, surfaceHeight / 2000f);
            matrix.postTranslate(surfaceWidth / 2f, surfaceHeight / 2f);
            Matrix inverse = new Matrix();
            // The inverse takes the touched pixel back to driver coordinates: a touch at the
            // surface centre gives 0,0 and the area -100,-100 to 100,100.
            matrix.invert(inverse);
            float[] point = {x, y};
            inverse.mapPoints(point);
            // Clamping to ±900 keeps the 200-unit square inside -1000..1000, even for a touch at
            // an edge.
            int cx = Math.max(-900, Math.min(900, (int) point[0]));
            int cy = Math.max(-900, Math.min(900, (int) point[1]));
            List<Camera.Area> areas = Collections.singletonList(
                    new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
            camera.cancelAutoFocus();
            p.setFocusAreas(areas);
            if (p.getMaxNumMeteringAreas() > 0) {
                p.setMeteringAreas(areas);
            }
            // Focus stays in auto mode after this until setupParameters restores the continuous
            // mode at the next openCamera.
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * One zoom step in or out, a twentieth of the range.
     */
    public void zoom(boolean enlarge) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            if (!p.isZoomSupported()) {
                return;
            }
            int max = p.getMaxZoom();
            // For example, max 60 gives steps of 3, and max 10 gives 0, which is raised to 1.
            // Values stay in 0..max, and an unchanged value skips setParameters.
            int step = Math.max(1, max / 20);
            int zoom = enlarge ? Math.min(max, p.getZoom() + step) : Math.max(0, p.getZoom() - step);
            if (zoom != p.getZoom()) {
                p.setZoom(zoom);
                camera.setParameters(p);
            }
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    public boolean isFlashSupported() {
        return CameraPrefs.hasFlashFeature(context);
    }

    public int getFlashMode() {
        return CameraPrefs.getFlashMode(context);
    }

    /**
     * Stores the mode and applies it to the open camera.
     */
    public void setFlashMode(int flashMode) {
        CameraPrefs.setFlashMode(context, flashMode);
        if (camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();
                applyFlash(p);
                camera.setParameters(p);
            } catch (RuntimeException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Switches between on and off. Outside a recording the preview is restarted on the surface so
     * that every device takes the new mode.
     */
    public void toggleFlash(SurfaceTexture surface, int width, int height) {
        setFlashMode(getFlashMode() == FLASH_ON ? FLASH_OFF : FLASH_ON);
        // During a recording the camera belongs to MediaRecorder, so it is not reopened.
        if (camera != null && mediaRecorder == null && surface != null) {
            try {
                // Reopening an open camera only stops the preview, re-applies every parameter with
                // the new flash mode and starts the preview again.
                openCamera(surface, width, height);
            } catch (RuntimeException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Hands the next preview frame to the callback (one frame per call).
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            // The camera clears a one-shot callback after one frame, so each frame needs a new
            // request.
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * Records video with sound from the open camera to the path. orientation is the device
     * rotation the screens compute (0, 90, -90 or 180). Throws when recording cannot start.
     */
    public void startMediaRecord(String path, int orientation) {
        if (camera == null) {
            throw new IllegalStateException("camera not open");
        }
        mediaRecorder = new MediaRecorder();
        try {
            // unlock lets MediaRecorder take the camera; releaseRecorder locks it back for the
            // preview.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs its sources set before setProfile, which sets the output format,
            // encoders, frame size and bit rates, and it needs setOutputFile before prepare and
            // start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Uses 480p when the camera offers that profile, and its lowest quality otherwise.
            mediaRecorder.setProfile(CamcorderProfile.get(cameraId,
                    CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                            ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
            mediaRecorder.setOutputFile(path);
            // Back camera with sensor 90: orientation 0 gives 90, and -90 gives 0. Front camera
            // with sensor 270 and orientation 90 gives 180. Adding 360 keeps the result positive
            // for negative orientations.
            mediaRecorder.setOrientationHint(facingFront ? (sensorOrientation - orientation + 360) % 360
                    : (sensorOrientation + orientation + 360) % 360);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // A failed start hands the camera back to the preview before rethrowing.
            releaseRecorder();
            throw new RuntimeException(e);
        }
    }

    public void stopMediaRecord() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // A stop right after the start leaves no valid file; the screen deletes short clips.
            Logger.error(e);
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        // reset then release frees the recorder; clearing the field tells stopMediaRecord and
        // toggleFlash that no recording runs.
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        try {
            camera.lock();
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * Stops any recording and the preview and releases the camera.
     */
    public void closeCamera() {
        // The recorder must give the camera back before the camera is released.
        stopMediaRecord();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                Logger.error(e);
            }
            // Released even when stopping the preview failed, so the camera is not left held.
            camera.release();
            camera = null;
        }
        previewing = false;
    }
}
