/*
 * An okio Source wrapper that passes reads, timeout and close through to the wrapped source and
 * reports each read's byte count to an UploadListener. The listener must add these counts itself,
 * e.g. reads of 8192 and 100 bytes mean 8292 bytes so far.
 */
package com.tornerel.trafficpolice.http;

import java.io.IOException;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

public class UploadSource implements  Source{
    final Source source;
    private UploadListener listener;
    public UploadSource(Source source, UploadListener listener) {
        this.source = source;
        this.listener = listener;
    }
    @Override public long read(Buffer sink, long byteCount) throws IOException {
        long read = source.read(sink, byteCount);
        // -1 marks end of stream, so it is not reported. A listener is still called for a
        // zero-byte read, and a null listener throws on the first read that returns data.
        if(read != -1){
            listener.onProgress(read);
        }
        return read;
    }

    @Override public Timeout timeout() {
        return source.timeout();
    }

    @Override public void close() throws IOException {
        source.close();
    }
}
