/*
 * Offers an app update and, once confirmed, downloads the APK over HTTP and hands it to the system
 * installer. Tapping update calls installApk, which installs a file already in the download
 * directory or else starts downloadApk. downloadApk runs performDownload on an io thread and
 * handles the outcome on the main thread. On success it restores the buttons and calls installApk
 * again. Data is written to a temp file and renamed to the final name only at the end, so the
 * final APK existing means the download finished.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AppUpdate;

import rx.Observable;
import rx.Subscriber;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdateDialog extends BaseDialog {
    private AppUpdate update;
    /**
     * The final file name; for example, versionCode 12 gives "TrafficPolice12.apk". If this file
     * exists in the download directory, the download is complete.
     */
    private String apkName;
    /**
     * The name written to during the download, for example "TrafficPolice12.temp", so a partial
     * file never carries the final name.
     */
    private String tempApkName;

    @FieldOption private TextView tv_appName;
    @FieldOption private TextView tv_addNew;
    @FieldOption private View ll_bottom;
    @FieldOption(required = true) private TextView tv_cancel;
    @FieldOption(required = true) private TextView tv_update;
    @FieldOption private ProgressBar pb_download;

    public AppUpdateDialog(Context context,AppUpdate update) {
        super(context, R.layout.dialog_app_update);
        this.update = update;
    }

    @Override
    protected void initView(View view) {
        tempApkName = "TrafficPolice"+update.versionCode+".temp";
        apkName = "TrafficPolice"+update.versionCode+".apk";
        tv_appName.setText("TrafficPolice"+update.versionName);
        tv_addNew.setText(update.versionMemo);
        // isForce equal to 1 marks a forced update: the cancel button reads exit, and it gets a
        // tag that onClick checks.
        tv_cancel.setText(update.isForce ==1?R.string.exit:R.string.cancel);
        if (update.isForce ==1){
            // Any non-null tag works, because only whether a tag is present matters.
            tv_cancel.setTag(new Object());
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // The dialog can be closed only through its buttons, so a forced update cannot be skipped
        // with back press or an outside touch.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Four fifths of the screen width; for example, 864 pixels on a display 1080 pixels wide.
        layoutParams.width = wm.getDefaultDisplay().getWidth()*4/5;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                cancel();
                // A tag means a forced update, so cancelling also exits the whole app.
                if (v.getTag() != null){
                    AppUtils.exitApp();
                }
                break;
            case R.id.tv_update:
                installApk();
                break;
        }
    }

    private void installApk(){
        File targetFile = new File(FileUtils.getDownloadDirPath(getContext()),apkName);
        if (targetFile.exists()){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uriForFile = FileProvider.getUriForFile(getContext(),
                        "com.tornerel.trafficpolice.fileProvider", targetFile);
                intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            } else {
                Uri mUri = Uri.fromFile(targetFile);
                intent.setDataAndType(mUri, "application/vnd.android.package-archive");
            }
            getContext().startActivity(intent);
        }else{
            // There is no finished APK yet, so download it first; on completion the download calls
            // installApk again.
            downloadApk();
        }
    }

    private void downloadApk(){
        // Hides the buttons and shows the progress bar while downloading. Both callbacks below
        // undo this.
        ll_bottom.setVisibility(View.GONE);
        pb_download.setVisibility(View.VISIBLE);
        // performDownload never calls onNext; it signals only completion or an error, so the Void
        // stream carries just the outcome.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                performDownload(subscriber);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                    }

                    @Override
                    public void onCompleted() {
                        ll_bottom.setVisibility(View.VISIBLE);
                        pb_download.setProgress(0);
                        pb_download.setVisibility(View.GONE);
                        // The renamed APK now exists, so this call installs it instead of
                        // downloading again.
                        installApk();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ll_bottom.setVisibility(View.VISIBLE);
                        pb_download.setProgress(0);
                        pb_download.setVisibility(View.GONE);
                    }
                });
    }
    /**
     * Time of the last progress update. It starts at 0, so the first chunk always updates the bar.
     */
    long lastModifyTime;
    private void performDownload(Subscriber<? super Void> subscriber){
        InputStream is = null;
        FileOutputStream fos = null;
        File actualFile = new File(FileUtils.getDownloadDirPath(getContext()),apkName);
        // A finished APK from an earlier run is reused without making a network request.
        if (actualFile.exists()){
            subscriber.onCompleted();
            return;
        }
        File tempFile = new File(FileUtils.getDownloadDirPath(getContext()), tempApkName);
        try {
            Request request = new Request.Builder()
                    .url(update.versionUrl)
                    .build();
            Response response;
            response = new OkHttpClient().newCall(request).execute();
            // Any status other than 200 is reported as an error before anything is written.
            if (response.code() != 200){
                subscriber.onError(new Exception("http code is not 200"));
                return;
            }
            long contentLength = response.body().contentLength();
            is = response.body().byteStream();
            fos = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            long total = 0;
            int len;
            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
                total += len;
                long time = System.currentTimeMillis();
                // Updates the progress bar at most once every 300 ms.
                if (time-lastModifyTime >= 300){
                    lastModifyTime = time;
                    // Percent of bytes received; for example, 512000 of 2048000 bytes gives 25.
                    // total is multiplied by 100 before the integer division so the percentage is
                    // not lost to rounding.
                    int percent = (int) ((total * 100) / contentLength);
                    pb_download.setProgress(percent);
                }
            }
            // The rename publishes the finished file under the name that installApk looks for.
            tempFile.renameTo(actualFile);
            subscriber.onCompleted();
        } catch (Exception e) {
            Logger.error(e);
            subscriber.onError(e);
        }finally {
            // Closes the output stream whether the copy succeeded or failed.
            FileUtils.closeQuietly(fos);
        }
    }

}
