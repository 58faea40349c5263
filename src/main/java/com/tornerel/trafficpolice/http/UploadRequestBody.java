/*
 * Streams a file as an OkHttp request body, wrapping the file's source in an UploadSource that is
 * given the listener, so the listener can follow the bytes while OkHttp writes the body. The
 * declared length is the file size at the moment OkHttp asks for it.
 */
package com.tornerel.trafficpolice.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 上传文件的请求体，写出时通过UploadListener报告每次读取的字节数
 */
public class UploadRequestBody extends RequestBody {
    private final MediaType contentType;
    private final File file;
    private final UploadListener listener;

    public UploadRequestBody(MediaType contentType, File file, UploadListener listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = new UploadSource(Okio.source(file), listener);
        try {
            sink.writeAll(source);
        } finally {
            // Closing in finally releases the file even when the write fails part way.
            source.close();
        }
    }
}
