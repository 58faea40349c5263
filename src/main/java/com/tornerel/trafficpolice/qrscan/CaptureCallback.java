/*
 * The decoder's view of the scanning screen; the viewfinder may be null, and then no result points
 * are drawn.
 */
package com.tornerel.trafficpolice.qrscan;

/**
 * The scanning screen as the decoder sees it: where possible result points are drawn and where a
 * decoded text goes.
 */
public interface CaptureCallback {

    ViewfinderView getViewfinderView();

    /**
     * Called on the main thread with the text of the first code decoded.
     */
    void handleDecodeResult(String result);

    int getToolbarLayout();
}
