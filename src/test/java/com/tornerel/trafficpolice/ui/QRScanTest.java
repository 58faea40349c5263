package com.tornerel.trafficpolice.ui;

import static com.tornerel.trafficpolice.ui.Screens.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.courier.CourierListActivity;
import com.tornerel.trafficpolice.widget.camera.CameraManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR scanning: a code in the camera's preview frame is decoded by the app's scanner for its caller. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {
    @Rule
    public final Screens s = new Screens();
    /** The request lines that the app's HTTP log (OkHttp's logging interceptor) writes. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) {
            sent.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Test
    public void aCodeInThePreviewFrameIsHandedToTheCaller() throws Exception {
        s.signIn(ZHANG);
        Screens.camera();
        CourierListActivity couriers = s.menu("快递员管理", CourierListActivity.class);
        couriers.findViewById(R.id.tv_scan).performClick();
        QRScanActivity scanner = s.open(QRScanActivity.class);
        Screens.previewReady(scanner);

        // The camera hands the scanner's preview callback a frame that shows the code.
        Field opened = CameraManager.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(CameraManager.getInstance(s.app));
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("http://courier.example/card/KD20261215", size));
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(log);
        s.deliver(scanner, couriers);
        assertEquals("http://courier.example/card/KD20261215", shadowOf(scanner).getResultIntent().getStringExtra("QRcode"));
        s.waitFor("the caller's search for the code", () -> sent.stream().anyMatch(
                line -> line.startsWith("--> GET") && line.contains("getCourierList.json") && line.contains("key=KD20261215")));
    }

    @After
    public void stopListening() {
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(log);
    }

    /** An NV21 preview frame of that size showing the QR code of text (black on white). */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        return nv21;
    }
}
