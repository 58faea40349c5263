/*
 * Collects one video record: it locates the device through the location helper and fills the
 * address field, lets the user record a video in another screen, builds a thumbnail and duration
 * from the returned path, and uploads the coordinates, address, optional memo, thumbnail and video
 * as a multipart request. The fields currentLatLng, videoPath, videoPhotoPath and videoLength are
 * the shared state, and refreshConfirmState enables confirm only when the first three are set. A
 * broadcast from the preview screen clears the video state, and a successful upload sends two
 * broadcasts and closes the screen.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.LocationHelper;
import app.api.VideoCollectApi;

import binding.ViewClickSource;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.VideoThumbnail;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.functions.Action1;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_videorecord, order = R.layout.base_actionbar)
public class VideoRecordActivity extends BaseToolbarActivity {
    /**
     * Request code for RecordActivity; onActivityResult reads the recorded path only for this code
     * and only with RESULT_OK.
     */
    public static final int REQUEST_VIDEO = 2;
    /**
     * Read from the "name" extra in initData, shown as the toolbar title and passed on to
     * VideoListActivity.
     */
    String title;
    @FieldOption
    private EditText et_address;
    @FieldOption
    private EditText et_introduce;
    @FieldOption(required = true)
    private ImageView iv_video;
    @FieldOption(required = true)
    private ImageView iv_play;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;

    private VideoCollectApi service;
    /**
     * Null until a location succeeds and again after resetLocation; submitRecord reads longitude
     * and latitude from it.
     */
    private LatLng currentLatLng;
    /**
     * Set from the recorder result and cleared by the delete broadcast; a non-empty value makes
     * back and return ask before leaving.
     */
    private String videoPath;
    /**
     * Thumbnail file path, set only once the thumbnail loads, so confirm stays disabled until
     * then; this file is deleted when the video is removed.
     */
    private String videoPhotoPath;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption(required = true)
    private View tv_video;
    @FieldOption
    private RelativeLayout rl_video;
    @FieldOption
    private TextView tv_refresh;
    @FieldOption
    private TextView tv_title;
    private Subscription clickSubscription;
    private LocationHelper locationService;
    /**
     * Duration in whole seconds as text, set together with the thumbnail and sent as the
     * videoLength field.
     */
    private String videoLength;


    public static void launch(Context context) {
        launchWithTitle(context, "视频采集");
    }
    public static void launchWithTitle(Context context,String name) {
        Intent intent = new Intent(context, VideoRecordActivity.class);
        intent.putExtra("name",name);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both helpers must exist before initAfterViews, which registers a listener on
        // locationService and starts it.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        service = HttpFactory.getInstance(app).createUpload(VideoCollectApi.class);
        title=getIntent().getStringExtra("name");
    }

    @Override
    protected void bindViews(View contentView) {
        iv_menu.setImageResource(R.mipmap.ic_list);
        iv_menu.setVisibility(View.GONE);
        tv_title.setText(title);
        final View view=contentView;
        final View decorView = getWindow().getDecorView();
        // Keep the content view above the soft keyboard
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // Sizes the content view to end at the visible frame bottom whenever that
                        // bottom moves: bottom 1920 and view top 200 give height 1720, and a
                        // keyboard that raises the bottom to 1100 shrinks it to 900.
                        if(mLastHeight != r.bottom)
                        {
                            mLastHeight = r.bottom;
                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                            lp.height = r.bottom-view.getTop();
                            view.setLayoutParams(lp);
                        }
                    }
                }
        );


    }
    /**
     * Last visible frame bottom that was applied; it starts at 0, so the first layout pass always
     * sets the height.
     */
    private int mLastHeight;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // A location can arrive after the user has left; it is ignored then.
                if (isFinishing()) {
                    return;
                }
                // Each outcome dismisses the progress dialog shown by resetLocation and re-enables
                // refresh, so the user can retry after a null or error result.
                if (location == null) {
                    dismissProgressDialog();
                    showShortToastRes(R.string.errorAndRefreshLocation);
                    tv_refresh.setEnabled(true);
                } else if (location.getErrorCode() != 0) {
                    dismissProgressDialog();
                    showShortToastRes(R.string.errorAndRefreshLocation);
                    tv_refresh.setEnabled(true);
                } else {
                    dismissProgressDialog();
                    tv_refresh.setEnabled(true);
                    et_address.setText(location.getAddress());
                    // Moves the cursor to the end of the filled address.
                    et_address.setSelection(et_address.getText().length());
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The location may be the last missing piece, so the confirm button is
                    // re-evaluated.
                    refreshConfirmState();
                }
            }
        });
        ViewClickSource viewClickSource= new ViewClickSource();
        viewClickSource.bind(tv_refresh);
        // throttleFirst passes the first tap and drops taps for the next 1000 ms; taps at 0, 400
        // and 1200 ms trigger two refreshes, at 0 and 1200.
        clickSubscription = Observable.create(viewClickSource)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View v) {
                        onRefreshClick(v);
                    }
                    public   void onRefreshClick(View view) {
                        switch (view.getId()) {
                            case R.id.tv_refresh:
                                resetLocation();
                                break;
                        }
                    }
                });
        // First location request when the screen opens; later ones come from resetLocation.
        locationService.startLocation();

    }

    @Override
    public void onBackPressed() {
        // Leaves directly only when there is no video and the description is empty; otherwise the
        // back dialog asks before discarding.
        if (TextUtils.isEmpty(videoPath) && TextUtils.isEmpty(et_introduce.getText())) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Same check as onBackPressed.
                if (TextUtils.isEmpty(videoPath)
                        && TextUtils.isEmpty(et_introduce.getText())) {
                    finish();
                } else {
                    showBackDialog();
                }
                break;
            case R.id.iv_menu:
                // The list opens only if the account check passes; the menu icon itself is hidden
                // in bindViews.
                if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT_LIST")) {
                    VideoListActivity.start(mContext, title);
                }
                break;
            case R.id.tv_confirm:
                // Also updates the button; a location, a recorded video and its thumbnail are required.
                if (refreshConfirmState()) {
                    // Network types 3 and 4 submit directly, 0 stops with an error toast, and any
                    // other value shows a warning toast and still submits.
                    switch (AppUtils.getNetworkType(mContext)) {
                        case 3:
                        case 4:
                            submitRecord();
                            break;
                        case 0:
                            showShortToastRes(R.string.loadNetworkError);
                            break;
                        default:
                            showShortToastRes(R.string.loadNetwork4GError);
                            submitRecord();
                            break;
                    }
                }
                break;
            case R.id.iv_video:
            case R.id.iv_play:
                // Both the thumbnail and the play icon open the preview with the current path.
                VideoPreviewActivity.start(mContext, videoPath);
                break;
            case R.id.tv_video:
                RecordActivity.startForResult(mContext, REQUEST_VIDEO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording or missing data leaves the previous video state untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_VIDEO:
                    // A new path replaces the old one, but the thumbnail fields change only once
                    // loadThumbnail succeeds.
                    videoPath = data.getStringExtra("recorderPath");
                    loadThumbnail();
                    break;
            }
        }
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // Only a path matching the current video resets the screen to the record button and
        // disables confirm.
        if ("VIDEO_PREVIEW_DELETE".equals(action)) {
            String path = intent.getStringExtra("videoPath");
            if (videoPath != null && videoPath.equals(path)) {
                tv_video.setVisibility(View.VISIBLE);
                iv_video.setImageBitmap(null);
                rl_video.setVisibility(View.GONE);
                if (videoPhotoPath != null) {
                    // Only the thumbnail file is removed here.
                    FileUtils.deleteRecursively(new File(videoPhotoPath));
                }
                videoPath = null;
                videoPhotoPath = null;
                videoLength = null;
                refreshConfirmState();
            }
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"VIDEO_PREVIEW_DELETE"};
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and stops the refresh click stream.
        locationService.destroy();
        if (clickSubscription != null)
            clickSubscription.unsubscribe();
        super.onDestroy();
    }

    private void submitRecord() {
        // Confirm calls this only after refreshConfirmState returned true, so both file paths are
        // set; the location check still guards the coordinates.
        if (currentLatLng == null) {
            showShortToast("请重新定位");
        } else {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("longitude", String.valueOf(currentLatLng.longitude));
            dataMap.put("latitude", String.valueOf(currentLatLng.latitude));
            dataMap.put("address", et_address.getText().toString().trim());
            String memo = et_introduce.getText().toString().trim();
            // videoLength is always put, and memo only when it is non-empty after trimming.
            dataMap.put("videoLength",videoLength);
            if (!TextUtils.isEmpty(memo)) {
                dataMap.put("memo", memo);
            }

            List<MultipartBean> fileParamList = new ArrayList<>();
            // The part names "preview" and "file" carry the thumbnail and the video.
            fileParamList.add(new MultipartBean("preview", new File(videoPhotoPath)));
            fileParamList.add(new MultipartBean("file", new File(videoPath)));
            new MapUploadDialog(mContext, dataMap, fileParamList) {
                @Override
                protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> params, List<MultipartBody.Part> files) {
                    // The save request runs on an io thread and its result is handled on the main
                    // thread; the dialog is cancelled on completion or on error.
                    VideoRecordActivity.this.service.saveVideo(params, files)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<String>>() {

                                @Override
                                public void onCompleted() {
                                    dialog.cancel();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dialog.cancel();
                                    Logger.error(e);
                                }

                                @Override
                                public void onNext(HttpResult<String> httpResult) {
                                    handleResult(httpResult);
                                }

                                public void handleResult(HttpResult<String> result) {
                                    // Code 0 means saved: a toast, two broadcasts, then finish.
                                    // Any other code shows the server message and keeps the form,
                                    // and a null result is ignored.
                                    if (result != null) {
                                        if (result.code == 0) {
                                            VideoRecordActivity.this.showShortToastRes(R.string.addSuccess);
                                            VideoRecordActivity.this.sendBroadcast(new Intent("COLLECTION_SUCEESS"));
                                            VideoRecordActivity.this.sendBroadcast(new Intent("VIDEO_COLLECTED"));
                                            VideoRecordActivity.this.finish();
                                        } else {
                                            VideoRecordActivity.this.showShortToast(result.msg);
                                        }
                                    }
                                }
                            });
                }
            }.show();
        }
    }

    private void loadThumbnail() {
        // Hides the record button while the thumbnail is built off the main thread.
        if (videoPath == null)
            return;
        tv_video.setVisibility(View.GONE);
        Observable.create(new Observable.OnSubscribe<VideoThumbnail>() {
            @Override
            public void call(Subscriber<? super VideoThumbnail> subscriber) {
                VideoThumbnail thumbnail = BitmapUtils.getVideoThumbnail(videoPath, app);
                // Nothing is emitted if the subscriber has already unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(thumbnail);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VideoThumbnail>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Restores the record button so the user can record again.
                        tv_video.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(VideoThumbnail thumbnail) {
                        handleThumbnail(thumbnail);
                    }

                    public void handleThumbnail(VideoThumbnail thumbnail) {
                        // A null thumbnail also brings the record button back and leaves confirm
                        // disabled.
                        if (thumbnail != null) {
                            videoPhotoPath = thumbnail.thumbnail;
                            videoLength = formatDurationSeconds(thumbnail.duration);
                            Logger.log(videoPhotoPath + " " + videoLength);
                            rl_video.setVisibility(View.VISIBLE);
                            tv_video.setVisibility(View.GONE);
                            Glide.with(mContext).load(videoPhotoPath)
                                    .centerCrop()
                                    .into(iv_video);
                            // The thumbnail path is now set, which may enable confirm.
                            refreshConfirmState();
                        } else {
                            tv_video.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Parses milliseconds and truncates to whole seconds, so "125400" gives "125"; a null or
     * non-numeric value is logged and gives "0".
     */
    private String formatDurationSeconds(String duration) {
        try {
            long millis = Long.parseLong(duration.trim());
            return String.valueOf(millis / 1000);
        } catch (Exception e) {
            Logger.error(e);
        }
        return "0";
    }

    private boolean refreshConfirmState() {
        // The confirm click calls this too, so after resetLocation clears the location, a click
        // disables the button instead of submitting.
        boolean enabled = currentLatLng != null && videoPath != null && videoPhotoPath != null;
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    private void showBackDialog() {
        // Confirming closes the dialog and finishes the screen.
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    private void resetLocation() {
        // Skipped without a network; otherwise the old location and address are cleared before a
        // new request, and the listener later dismisses the progress dialog.
        if (checkNetworkAvailable()) {
            showProgressDialog();
            currentLatLng = null;
            et_address.setText("");
            locationService.startLocation();
        }
    }
}
