/*
 * Shows an upload progress dialog and prepares a multipart upload of a map of text fields plus a
 * list of files. Once the dialog is visible, it hands the prepared bodies to the subclass's
 * onUpload. onCreate builds the bodies and then registers the show listener, so onUpload runs only
 * after both creation and showing. Each file body reports bytes through one shared listener, which
 * adds them into uploadedBytes and sets the progress bar to a percentage of totalLength. Neither
 * the back key nor a touch outside closes the dialog.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class MapUploadDialog extends Dialog implements DialogInterface.OnShowListener {

    private UploadProgressBar progressBar;
    /**
     * Both counters are reset in onCreate and changed only by buildRequestBodies and the progress
     * callback.
     */
    private long uploadedBytes, totalLength;

    private Map<String, String> textValues;
    private Map<String, RequestBody> textBodies = new HashMap<>();
    private List<MultipartBody.Part> parts = new ArrayList<>();
    private List<MultipartBean> files;

    public MapUploadDialog(Context context,
                           Map<String, String> textValues,
                           List<MultipartBean> files) {

        super(context, R.style.baseDialogStyle);

        this.textValues = textValues;
        this.files = files;

        this.textBodies = new HashMap<>();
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
        // Registered after the bodies are built, so onShow passes the filled collections.
        setOnShowListener(this);
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        onUpload(this, textBodies, parts);
    }

    private void buildRequestBodies() {

        MediaType JSON = MediaType.parse("multipart/form-data");

        if (textValues != null) {
            for (Map.Entry<String, String> entry : textValues.entrySet()) {
                // String.valueOf turns a null value into the text "null" rather than skipping the
                // entry.
                textBodies.put(entry.getKey(), RequestBody.create(JSON, String.valueOf(entry.getValue())));
            }
        }

        if (files != null) {

            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onProgress(long progress) {
                    // Progress that arrives after the dialog has closed is ignored, so the bar is
                    // not touched.
                    if (!isShowing()) return;
                    uploadedBytes += progress;

                    // Percentage of the bytes of all files together; for example, 500 of 2000
                    // bytes gives 25.
                    int pg = (int) (uploadedBytes * 100L / totalLength);
                    progressBar.setProgress(pg);
                }
            };

            for (MultipartBean mb : files) {
                // Files missing on disk are skipped silently and add nothing to totalLength.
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
        if(keyCode== KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    protected abstract void onUpload(MapUploadDialog dialog, Map<String, RequestBody> reqBodies, List<MultipartBody.Part> parts);
}
