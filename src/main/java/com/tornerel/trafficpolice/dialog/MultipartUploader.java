/*
 * Prepares a multipart upload of text fields and files without any UI, and passes the bodies
 * straight to onUpload from the constructor. File bodies report transferred bytes to an internal
 * listener. That listener adds them to a running sum and forwards a 0–100 percentage to the
 * caller's UploadListener.
 */
package com.tornerel.trafficpolice.dialog;

import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.http.UploadListener;
import com.tornerel.trafficpolice.http.UploadRequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class MultipartUploader {

    private UploadListener listener;
    private long uploadedBytes, totalLength;

    private Map<String, String> textValues;
    private Map<String, RequestBody> textBodies = new HashMap<>();
    private List<MultipartBody.Part> parts = new ArrayList<>();
    private List<MultipartBean> files;

    public MultipartUploader(Map<String, String> textValues,
                             List<MultipartBean> files,
                             UploadListener listener) {

        this.textValues = textValues;
        this.files = files;
        this.listener = listener;

        this.textBodies = new HashMap<>();
        this.parts = new ArrayList<>();

        // The whole build and the onUpload call run during construction, so a subclass's own field
        // initializers and constructor body have not run yet when onUpload is called.
        upload();
    }

    private void upload() {

        totalLength = 0;
        uploadedBytes = 0;
        buildRequestBodies();
        onUpload(textBodies, parts);
    }

    private void buildRequestBodies() {

        MediaType JSON = MediaType.parse("multipart/form-data");

        if (textValues != null) {
            for (Map.Entry<String, String> entry : textValues.entrySet()) {
                // String.valueOf turns a null value into the text "null".
                textBodies.put(entry.getKey(), RequestBody.create(JSON, String.valueOf(entry.getValue())));
            }
        }

        if (files != null) {

            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onProgress(long progress) {
                    uploadedBytes += progress;

                    // Computed from the running sum; for example, 750 of 3000 bytes sends 25, so
                    // the caller's listener receives a percentage, not a byte count.
                    int pg = (int) (uploadedBytes * 100L / totalLength);
                    listener.onProgress(pg);
                }
            };

            for (MultipartBean mb : files) {
                // Files that do not exist are left out of both the parts list and totalLength.
                if (mb.file.exists()) {
                    totalLength += mb.file.length();

                    UploadRequestBody requestBody = new UploadRequestBody(JSON, mb.file, uploadListener);
                    MultipartBody.Part part = MultipartBody.Part.createFormData(mb.key, mb.file.getName(), requestBody);
                    parts.add(part);
                }
            }
        }
    }

    protected abstract void onUpload(Map<String, RequestBody> reqBodies, List<MultipartBody.Part> parts);
}
