/*
 * Lets the user photograph an illegally parked vehicle and submit that photo as an abnormal report
 * for the id given to start(). initData reads the id and thumbnail sizes. Tapping tv_accident
 * opens CameraActivity, and onActivityResult stores the returned path and shows a rounded
 * thumbnail. parkedPhotoPath is the shared state: updateSubmitState enables tv_error only while it
 * is set, and a "PHOTO_PREVIEW_DELETE" broadcast for that path clears it again. Tapping tv_error
 * sends the id and file through MapUploadDialog; on success it broadcasts "report_error" and
 * writes a processing message into tv_error.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.IllegalParkApi;

import app.util.DateUtils;
import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_report_exception, order = R.layout.base_actionbar)
public class ReportExceptionActivity extends BaseToolbarActivity {

    /**
     * Request code passed to CameraActivity.start and matched in onActivityResult to recognise the
     * returned photo.
     */
    public static final int REQUEST_PHOTO = 0x01;

    /**
     * Each view marked required here has its own case in onClick; tv_title has none and only gets
     * its text set.
     */
    @FieldOption(required = true)
    ImageView iv_return;
    @FieldOption(required = true)
    private TextView tv_accident;
    @FieldOption(required = true)
    private ImageView iv_parked;
    @FieldOption(required = true)
    private TextView tv_error;

    @FieldOption
    private TextView tv_title;

    /**
     * Path of the single captured photo, or null when there is none. It gates the submit button
     * and the thumbnail preview, and is cleared when the preview screen reports that this path was
     * deleted.
     */
    private String parkedPhotoPath;
    /**
     * Set to the current date-time when a photo is accepted and cleared together with
     * parkedPhotoPath.
     */
    private String parkedCurrentTime;

    private IllegalParkApi service;
    /**
     * Pixel sizes read from dimension resources in initData; the thumbnail is loaded as an
     * imageWidth by imageWidth square with corners rounded by imgCornner.
     */
    private int imageWidth;
    private int imgCornner;

    /**
     * Report id sent as the "id" form field.
     */
    private long illegallId;

    public static void start(Context context, long illegallId) {
        Intent intent = new Intent(context, ReportExceptionActivity.class);
        intent.putExtra("illegallId", illegallId);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(IllegalParkApi.class);

        // The fallback is the field's current value, which is 0 on a fresh instance, so a missing
        // extra submits id "0".
        illegallId = getIntent().getLongExtra("illegallId", illegallId);

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText("确认上报");

        // No photo exists yet, so this starts the submit button disabled.
        updateSubmitState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_accident:
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.iv_parked:
                // The thumbnail only opens a preview once a photo exists; the preview gets a
                // one-element list starting at index 0.
                if (parkedPhotoPath != null) {
                    ArrayList<String> data = new ArrayList<>();
                    data.add(parkedPhotoPath);
                    PhotoPreviewActivity.launchFromContext(this, data, 0);
                }
                break;
            case R.id.tv_error:
                // Submits only when the network check passes.
                if (checkNetworkAvailable()) {
                    //上报
                    submitReport();
                }
                break;
            default:
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Registers the only action this screen listens for, which onBroadcastReceived handles.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String deletePath = intent.getStringExtra("photoPath");
            // A deletion without a path or for another file is ignored; only the current photo
            // resets the screen back to the capture prompt.
            if (deletePath == null) {
                return;
            }
            if (deletePath.equals(parkedPhotoPath)) {
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateSubmitState();
            }
        }
    }

    /**
     * Returns the new enabled state so callers can branch on it; the callers shown ignore it.
     */
    private boolean updateSubmitState() {
        boolean enable = parkedPhotoPath != null;
        tv_error.setEnabled(enable);
        return enable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera screen or a result without data leaves the current photo unchanged.
        if (resultCode != mContext.RESULT_OK || data == null) {
            return;
        }
        String photoPath = null;
        if (requestCode == REQUEST_PHOTO) {
            photoPath = data.getStringExtra("photoPath");
            // A result without "photoPath" is ignored, so an earlier photo is kept.
            if (photoPath == null) {
                return;
            }
            parkedPhotoPath = photoPath;
            parkedCurrentTime = DateUtils.getCurrentDateTime();
            tv_accident.setVisibility(View.GONE);
            // The thumbnail is made visible before the Glide load below, which center-crops and
            // then rounds the corners so the square override is filled without distortion.
            iv_parked.setVisibility(View.VISIBLE);
            //加载
            Glide.with(mContext)
                    .load(parkedPhotoPath)
                    .centerCrop()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_parked);
            // The path is now set, so this enables the submit button.
            updateSubmitState();
        }
    }

    private Subscription applySubscription;

    private void submitReport() {
        // Cancels any subscription still held in the field before building a new request.
        if (applySubscription != null) {
            applySubscription.unsubscribe();
        }

        //公共params
        Map<String, String> params = new HashMap<>();
        // The id is sent as its decimal string, e.g. 42 becomes "42".
        params.put("id", String.valueOf(illegallId));
        //其他File
        List<MultipartBean> files = new ArrayList<>();
        // The photo is attached only if the path is non-empty and names an existing regular file;
        // otherwise the request carries just the id.
        if (!TextUtils.isEmpty(parkedPhotoPath)) {
            File file = new File(parkedPhotoPath);
            if (file != null && file.isFile()) {
                files.add(new MultipartBean("files", file));
            }
        }
        // MapUploadDialog gets the raw map and files and hands converted RequestBody fields and
        // multipart parts back to onUpload; show() displays it.
        new MapUploadDialog(mContext, params, files) {

            @Override
            protected void onUpload(MapUploadDialog mMapUploadDialog, Map<String, RequestBody> params, List<MultipartBody.Part> parts) {
                //提交请求
                service.uploadAbnormalReport("app/illegalPark/reportAbnormal.json", params, parts)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onCompleted() {
                                // The dialog is closed on every outcome: here on completion, in
                                // onError, and in handleResult.
                                mMapUploadDialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                mMapUploadDialog.cancel();
                                showShortToast("上报失败");
                                Logger.error(e);
                            }

                            @Override
                            public void onNext(HttpResult<String> result) {
                                handleResult(result);
                            }

                            public void handleResult(HttpResult<String> result) {
                                mMapUploadDialog.cancel();
                                if (result != null) {
                                    // Code 0 means success; any other code shows the server's msg.
                                    // A null result only closes the dialog.
                                    if (result.code == 0) {
                                        showShortToastRes(R.string.commitSuccess);

                                        // Disabling the button after success stops the same photo
                                        // being reported twice; parkedPhotoPath stays set.
                                        tv_error.setEnabled(false);

                                        //发送广播
                                        Intent intent = new Intent("report_error");
                                        // Other screens listening for "report_error" receive the
                                        // path of the photo that was reported.
                                        intent.putExtra("parkedPhotoPath", parkedPhotoPath);
                                        mContext.sendBroadcast(intent);

                                        //显示处理中
                                        showProcessingState("异常处理中");
                                    } else {
                                        showShortToast(result.msg);
                                    }
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * Formats collectState2 with the state and colours its last state.length() characters. For
     * example, a 12-character formatted text with a 5-character state is coloured from index 7 to
     * 12, which covers the state only when the format ends with it. Empty or null state leaves
     * tv_error untouched.
     */
    private void showProcessingState(String state) {
        if (!TextUtils.isEmpty(state)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.collectState2, state));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_f14827)),
                    spannableStringBuilder.length() - state.length(),
                    spannableStringBuilder.length(),
                    spannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_error.setText(spannableStringBuilder);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the subscription held in the field so no callback runs after the activity is
        // gone.
        if (applySubscription != null) {
            applySubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
