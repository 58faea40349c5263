/*
 * Shows upload progress for a multipart request that a subclass sends. onCreate turns the given
 * files into multipart parts, each wrapped so its write progress feeds a shared byte counter. When
 * the dialog is shown, onShow calls the abstract startUpload with the params, parts and texts. The
 * progress bar shows uploadedBytes over totalBytes as a percent. Neither the back key nor an
 * outside touch closes it, so it must be dismissed in code.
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

public abstract class UploadDialog extends Dialog implements DialogInterface.OnShowListener{

    private UploadProgressBar progressBar;
    private List<MultipartBody.Part> parts;
    private Map<String, RequestBody> partMap=new HashMap<>();

    /**
     * totalBytes sums the sizes of the existing files and uploadedBytes sums the progress
     * callbacks; onCreate resets both to zero before the parts are built.
     */
    private long totalBytes,uploadedBytes;

    private List<MultipartBean> multipartBeans;
    private Map<String, String> params;
    List<RequestBody> textBodies;
    List<String> texts;


    public UploadDialog(Context context, Map<String, String> params, List<String> texts, List<MultipartBean> multipartBeans) {
        super(context,R.style.baseDialogStyle);
        this.multipartBeans=multipartBeans;
        this.params=params;
        this.texts=texts;
        parts=new ArrayList<>();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_upload_dialog));
        progressBar = (UploadProgressBar) findViewById(R.id.pb_upload);
        totalBytes=0;uploadedBytes=0;
        prepareRequestBodies();
        // The show listener is set after the parts are built, so onShow finds them ready. onShow
        // is final, so subclasses cannot bypass the startUpload call.
        setOnShowListener(this);
    }


    @Override
    public final void onShow(DialogInterface dialogInterface) {
        startUpload(this,params,parts,texts);
    }

    private void prepareRequestBodies() {
        MediaType type=MediaType.parse("multipart/form-data");

        if(params!=null){
            for(Map.Entry<String, String> entry:params.entrySet()){
                partMap.put(entry.getKey(), RequestBody.create(type,String.valueOf(entry.getValue())));
            }
        }


        textBodies=new ArrayList<>();
        // texts must be non-null; each entry is converted with String.valueOf, so a null entry
        // becomes the text "null".
        for(String text:texts){
            textBodies.add(RequestBody.create(null,String.valueOf(text)));
        }

        if(multipartBeans!=null){
            for(MultipartBean bean:multipartBeans){
                // Files that do not exist are skipped, adding neither bytes to the total nor a
                // part.
                if(bean.file.exists()){
                    totalBytes+=bean.file.length();
                    UploadRequestBody requestBody = new UploadRequestBody(type,bean.file, new UploadListener() {
                        @Override
                        public void onProgress(long currentBytes) {
                            // Callbacks that arrive after the dialog is closed are ignored.
                            if(!isShowing())return;
                            // Each callback's value is added, so it is treated as the bytes
                            // written since the previous call. E.g. files of 300 and 700 bytes
                            // give totalBytes 1000, and after callbacks of 100 and 150 the
                            // progress is 250*100/1000 = 25.
                            uploadedBytes+=currentBytes;
                            int progress= (int) (uploadedBytes*100/totalBytes);
                            progressBar.setProgress(progress);
                        }
                    });
                    // The form field name comes from bean.key and the file name from the file on
                    // disk.
                    MultipartBody.Part part = MultipartBody.Part.createFormData(bean.key, bean.file.getName(), requestBody);
                    parts.add(part);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot close the dialog during the upload.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from onShow each time the dialog is shown, with the dialog itself, the raw params
     * map, the built file parts and the texts.
     */
    protected abstract void startUpload(UploadDialog dialog, Map<String, String> params, List<MultipartBody.Part> parts, List<String> texts);
}
