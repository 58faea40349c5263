/*
 * Runs the scan loop between the main thread and a background decode thread. The constructor
 * starts the thread and asks for a first preview frame. onPreviewFrame sends each frame to the
 * decode handler, and decode posts back success or failure. On failure the main-thread handler
 * asks for one more frame, so only one frame is in flight at a time. The running flag ends the
 * loop on the first result or on quitSynchronously; after that, frames and results are dropped.
 */
package com.tornerel.trafficpolice.qrscan;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Asks the camera for one preview frame at a time, decodes it for a QR code on a background
 * thread and, once one is found, posts its text to the screen's handleDecodeResult on the main
 * thread. A frame without a code asks for the next one.
 */
public final class CaptureHandler extends Handler implements Camera.PreviewCallback {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureCallback callback;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("QRDecode");
    private final Handler decodeHandler;
    private boolean running = true;

    public CaptureHandler(CaptureCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
        // Only QR codes are tried and text is read as UTF-8. When there is a viewfinder, possible
        // result points found during decoding are passed to it.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (callback.getViewfinderView() != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                    new ViewfinderResultPointCallback(callback.getViewfinderView()));
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // CameraManager.init must have run before this, since getInstance is used without a null
        // check.
        CameraManager.getInstance().requestPreviewFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!running || data == null) {
            return;
        }
        // The frame buffer carries no size, so the preview size is read from the camera and sent
        // in arg1 and arg2.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeHandler.obtainMessage(DECODE, size.width, size.height, data).sendToTarget();
    }

    /**
     * The frame's luminance, turned a quarter clockwise as the portrait screen shows it, so that
     * the result points fall where the viewfinder draws them.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the first width*height bytes, the luminance, are read. Source pixel (x, y) moves to
        // row x, column height-1-y of an image that is height wide. With width 4 and height 3,
        // pixel (0,0) lands at index 2, the top right corner.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        ViewfinderView viewfinderView = callback.getViewfinderView();
        if (viewfinderView != null) {
            // Width and height are swapped because the rotated image is height wide and width
            // tall.
            viewfinderView.setFrameSize(height, width);
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                    0, 0, height, width, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Reset after every attempt so state from decodeWithState does not carry into the next
            // frame.
            reader.reset();
        }
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result.getText()).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED) {
            // Cleared before the callback so that any later result or failure message is ignored.
            running = false;
            callback.handleDecodeResult((String) msg.obj);
        } else if (msg.what == DECODE_FAILED) {
            CameraManager.getInstance().requestPreviewFrame(this);
        }
    }

    /**
     * Stops decoding and waits (briefly) for the decode thread to end.
     */
    public void quitSynchronously() {
        running = false;
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
