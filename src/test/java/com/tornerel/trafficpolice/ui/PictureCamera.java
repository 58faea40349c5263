/*
 * A Robolectric shadow of android.hardware.Camera for the tests configured with it. takePicture
 * hands the app the bytes held in the static picture, which take sets here and Screens.shoot sets
 * as well. setOneShotPreviewCallback remembers the camera, so scan can feed it a built preview
 * frame. Both helpers first bring up the preview surface through Screens, so the app opens the
 * camera and sets its callback before any frame or shutter press arrives.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornerel.trafficpolice.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's back camera for the app's camera screens: Robolectric's camera shadow hands an empty
 * picture to the app; this one hands the JPEG the test points the camera at, and preview frames of
 * what it is pointed at.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /** The JPEG the camera is pointed at: what takePicture hands the app. */
    static byte[] picture;
    /** The camera whose preview callback waits for a frame. */
    private static PictureCamera previewing;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Only the JPEG callback is called, synchronously and with no Camera. The shutter and raw
        // callbacks are passed over.
        jpeg.onPictureTaken(picture, null);
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        // The parent shadow keeps the callback, so invokePreviewCallback can reach it later.
        super.setOneShotPreviewCallback(callback);
        previewing = this;
    }

    /**
     * On the QR scanning screen (mTextureView): the preview's surface comes up and the camera sees a
     * QR code of text, as zxing encodes it, in its next preview frame (NV21: the luminance first).
     */
    public static void scan(Activity screen, String text) throws Exception {
        surface(screen);
        // The pump gives the app time to open the camera and register its one-shot callback, which
        // is what sets previewing.
        Screens.pump(100);
        Camera.Size size = previewing.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes. A 640x480
        // preview gives 307200 plus 153600, 460800 bytes in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 leaves the chroma neutral, so the frame is grey-scale; the loop below
        // overwrites only the luminance part.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become black (0) and light ones white (255); row y starts at byte
                // y*width.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        previewing.invokePreviewCallback(frame);
        Screens.pump(200);
    }

    private static void surface(Activity screen) {
        Screens.camera();
        Screens.previewReady(screen);
    }

    /**
     * On a camera screen (mTextureView, shutter mProgressbar): the preview's surface comes up, as the
     * display gives it, and the shutter is pressed with the camera pointed at the photo.
     */
    public static void take(Activity screen, String photo) throws Exception {
        // The photo must be read before the shutter press, because takePicture hands over whatever
        // picture holds at that moment.
        picture = Files.readAllBytes(Paths.get(photo));
        surface(screen);
        screen.findViewById(R.id.mProgressbar).performClick();
        Screens.pump(100);
    }
}
