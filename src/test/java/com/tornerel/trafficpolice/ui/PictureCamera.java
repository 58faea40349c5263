package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.tornerel.trafficpolice.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's back camera for the app's camera screens: Robolectric's camera shadow hands an empty
 * picture to the app; this one hands the JPEG the test points the camera at.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    private static byte[] picture;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, null);
    }

    /**
     * On a camera screen (mTextureView, shutter mProgressbar): the preview's surface comes up, as the
     * display gives it, and the shutter is pressed with the camera pointed at the photo.
     */
    public static void take(Activity screen, String photo) throws Exception {
        picture = Files.readAllBytes(Paths.get(photo));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        TextureView preview = screen.findViewById(R.id.mTextureView);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        screen.findViewById(R.id.mProgressbar).performClick();
        Screens.pump(100);
    }
}
