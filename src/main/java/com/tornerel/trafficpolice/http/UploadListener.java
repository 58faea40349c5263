/*
 * A callback that receives the byte count of each chunk read by UploadSource, not a running total.
 */
package com.tornerel.trafficpolice.http;

public interface UploadListener {
    void onProgress(long byteRead);
}
