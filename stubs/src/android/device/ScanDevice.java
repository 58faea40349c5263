/*
 * Plain stand-in for the iData handheld scanner SDK class android.device.ScanDevice (vendor SDK, not
 * served by any registry). There is no scanner here: it keeps the output mode it is set to, and no
 * scan result is broadcast.
 */
package android.device;

import android.content.Context;

public class ScanDevice {
    private int outScanMode;

    public ScanDevice(Context context) {
    }

    /** The app sets mode 1 and listens for the scan-result broadcast. */
    public void setMode(int mode) {
        outScanMode = mode;
    }
}
