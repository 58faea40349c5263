/*
 * Shows an upload progress dialog like MapUploadDialog, but with fixed text fields: four single
 * values plus one list, sent alongside the file parts. onCreate turns every value into a
 * RequestBody and builds one part per existing file. It then registers the dialog as its own show
 * listener, so onShow passes all bodies to the subclass's onUpload in constructor order, with
 * textBody4 last. A shared progress listener adds up bytes from all files and sets the bar to the
 * percentage of their total length. Neither the back key nor a touch outside closes the dialog.
 */
package com.tornerel.trafficpolice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.http.UploadListener;
import com.tornerel.trafficpolice.http.UploadRequestBody;
import com.tornerel.trafficpolice.widget.UploadProgressBar;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class UploadDialog2 extends Dialog implements DialogInterface.OnShowListener {

    private UploadProgressBar progressBar;
    private long uploadedBytes, totalLength;

    String textValue1;
    String textValue2;
    String textValue3;
    List<String> textValues;
    String textValue4;

    RequestBody textBody1;
    RequestBody textBody2;
    RequestBody textBody3;
    /**
     * Holds one body per entry of textValues, in the same order.
     */
    List<RequestBody> textBodies;
    RequestBody textBody4;
    private List<MultipartBody.Part> parts = new ArrayList<>();
    private List<MultipartBean> files;


    public UploadDialog2(Context context, String textValue1, String textValue2, String textValue3,
                         List<String> textValues, List<MultipartBean> files, String textValue4) {
        super(context, R.style.baseDialogStyle);

        this.files = files;
        this.textValue1 = textValue1;
        this.textValue2 = textValue2;
        this.textValue3 = textValue3;
        this.textValue4 = textValue4;
        this.textValues = textValues;
        this.parts = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_upload_dialog));
        progressBar = (UploadProgressBar) findViewById(R.id.pb_upload);
        totalLength = 0;
        uploadedBytes = 0;
        buildRequestBodies();
        setOnShowListener(this);
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        onUpload(this, textBody1, textBody2, textBody3, textBodies, parts, textBody4);
    }

    private void buildRequestBodies() {

        MediaType JSON = MediaType.parse("multipart/form-data");

        // A null media type leaves the body without a Content-Type, and String.valueOf sends a
        // null value as the text "null".
        textBody1 = RequestBody.create(null, String.valueOf(textValue1));
        textBody2 = RequestBody.create(null, String.valueOf(textValue2));
        textBody3 = RequestBody.create(null, String.valueOf(textValue3));
        textBody4 = RequestBody.create(null, String.valueOf(textValue4));

        textBodies = new ArrayList<>();
        // textValues is iterated without a null check, so callers must pass a list; an empty list
        // yields no bodies.
        for (String s: textValues) {
            textBodies.add( RequestBody.create(null, String.valueOf(s)));
        }


        if (files != null) {

            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onProgress(long progress) {
                    // Ignores progress once the dialog is no longer showing.
                    if (!UploadDialog2.this.isShowing()) return;
                    uploadedBytes += progress;

                    // For example, 300 of 1200 total bytes sets the bar to 25.
                    int pg = (int) (uploadedBytes * 100L / totalLength);
                    progressBar.setProgress(pg);
                }
            };

            for (MultipartBean mb : files) {

                // Files missing on disk are skipped and not counted in totalLength.
                if (mb.file.exists()) {
                    totalLength += mb.file.length();

                    UploadRequestBody requestBody = new UploadRequestBody(JSON, mb.file, uploadListener);
                    MultipartBody.Part part = MultipartBody.Part.createFormData(mb.key, mb.file.getName(), requestBody);
                    parts.add(part);
                }
            }
        }
    }

    /**
     * 按返回键不退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the back key keeps the dialog open while the upload runs.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Called from onShow with the bodies built in onCreate; the file parts' progress updates this
     * dialog's bar while it is showing.
     */
    protected abstract void onUpload(UploadDialog2 dialog, RequestBody textBody1, RequestBody textBody2, RequestBody textBody3, List<RequestBody> textBodies,
                                     List<MultipartBody.Part> parts, RequestBody textBody4);
}
