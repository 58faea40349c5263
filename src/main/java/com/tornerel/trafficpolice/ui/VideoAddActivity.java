/*
 * Lets the user record a video, preview it and upload it, then returns the server's record to the
 * caller. RecordActivity returns the video path, and loadThumbnail builds a cover on a background
 * thread. The cover path gates the confirm button, and a back press or return click asks for
 * confirmation while a video is held. A preview-delete broadcast resets both paths. On confirm, a
 * MapUploadDialog sends the file and any oldVideoId to JointLawService, and success finishes with
 * RESULT_OK plus the local paths.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.JointLawService;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.VideoThumbnail;
import com.tornerel.trafficpolice.bean.VideoUpload;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 类描述：上传视频
 */
@PageConfig(priority = R.layout.activity_videoadd)
public class VideoAddActivity extends BaseToolbarActivity {

    /**
     * Request code used to start RecordActivity; onActivityResult only reads the recorded path
     * when the result carries this code.
     */
    public static final int REQUEST_VIDEO = 2;

    /**
     * When videoUpload is non-null it travels as an extra, and its videoId is later sent as
     * oldVideoId. The caller gets the uploaded VideoUpload back in onActivityResult under the
     * given requestCode.
     */
    public static void start(Activity context, VideoUpload videoUpload, int requestCode) {
        Intent intent = new Intent(context, VideoAddActivity.class);
        if (videoUpload != null) {
            intent.putExtra("videoUpload", videoUpload);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Set only when a thumbnail loads successfully and cleared on a preview delete; while it is
     * null, tapping confirm does nothing.
     */
    private String videoPhotoPath;// 录制的视频封面图
    /**
     * Null when adding a new video; otherwise its id is sent so the upload is tied to an existing
     * video.
     */
    private VideoUpload videoUpload;// 带id的视频对象
    @FieldOption
    public TextView tv_title;
    @FieldOption
    public ImageView iv_video;// 视频缩略图
    @FieldOption(required = true)
    public View tv_confirm, iv_return, iv_videoAdd, rl_video;
    /**
     * Path returned by the recorder; while it is non-empty, leaving the screen goes through the
     * exit dialog.
     */
    private String videoPath;
    /**
     * Both are unsubscribed in onDestroy; preSubscrpiton is also cancelled and replaced on every
     * loadThumbnail call.
     */
    private Subscription uploadSubscription, preSubscrpiton;
    private JointLawService lawService;

    @Override
    protected void initData(Bundle savedInstanceState) {
        lawService = HttpFactory.getInstance(app).createUpload(JointLawService.class);
        videoUpload = (VideoUpload) getIntent().getSerializableExtra("videoUpload");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.add);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                // With a recorded video, leaving needs confirmation because the recording would be
                // abandoned.
                if (!TextUtils.isEmpty(videoPath)) {
                    showExitDialog();
                    return;
                }
                finish();
                break;
            case R.id.iv_videoAdd:
                RecordActivity.startForResult(mContext, REQUEST_VIDEO);
                break;
            case R.id.rl_video:
                if (!TextUtils.isEmpty(videoPath)) {
                    VideoPreviewActivity.start(mContext, videoPath);
                }
                break;
            case R.id.tv_confirm:// 提交
                // No cover means no finished recording, so the tap is ignored without a message.
                if (videoPhotoPath == null) {
                    return;
                }
                int networkType = AppUtils.getNetworkType(mContext);
                // 0：无网络；3、4直接上传；其余类型先提示再上传
                if (networkType == 0) {
                    showShortToastRes(R.string.loadNetworkError);
                } else if (networkType == 3 || networkType == 4) {
                    uploadVideo();
                } else {
                    showShortToastRes(R.string.loadNetwork4GError);
                    uploadVideo();
                }
                break;
        }
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        //视频删除
        if ("VIDEO_PREVIEW_DELETE".equals(action)) {
            // Only a delete of the video currently shown resets the screen; broadcasts for other
            // paths are ignored.
            String path = intent.getStringExtra("videoPath");
            if (videoPath != null && videoPath.equals(path)) {
                iv_videoAdd.setVisibility(View.VISIBLE);
                iv_video.setImageBitmap(null);
                rl_video.setVisibility(View.GONE);
                // The cover image file is removed from disk and both paths are cleared, so confirm
                // is disabled and back no longer prompts.
                if (videoPhotoPath != null) {
                    FileUtils.deleteRecursively(new File(videoPhotoPath));
                }
                videoPath = null;
                videoPhotoPath = null;
                tv_confirm.setEnabled(false);
            }
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"VIDEO_PREVIEW_DELETE"};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording or missing data leaves the current video and cover untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_VIDEO) {
            // A new recording replaces the old path, and loadThumbnail cancels any thumbnail job
            // still running for the previous one.
            videoPath = data.getStringExtra("recorderPath");
            loadThumbnail();
        }
    }

    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(videoPath)) {
            showExitDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling both jobs stops late callbacks from touching views or calling finish on a
        // destroyed activity.
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        if (preSubscrpiton != null) {
            preSubscrpiton.unsubscribe();
        }
        super.onDestroy();
    }

    private void uploadVideo() {
        // Extra form fields for the request; oldVideoId is added only when the screen was opened
        // with an existing video.
        Map<String, String> exMap = new HashMap<>();
        if (videoUpload != null) {
            Logger.log("addOldViewoId " + videoUpload.videoId);
            exMap.put("oldVideoId", String.valueOf(videoUpload.videoId));
        }
        List<MultipartBean> multipartBeans = new ArrayList<>();
        File file = new File(videoPath);
        // The recorded file goes into the multipart body under the part name "file".
        multipartBeans.add(new MultipartBean("file", file));
        // The dialog receives the fields and the file, and its onUpload override is given the
        // request-body map and parts to send.
        final MapUploadDialog dialog = new MapUploadDialog(mContext, exMap, multipartBeans) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> bodyMap, List<MultipartBody.Part> bodyParts) {
                // The request runs on the IO scheduler, and its callbacks are delivered on the
                // main thread so views and toasts can be used.
                uploadSubscription = lawService.uploadVideo(bodyMap, bodyParts)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<VideoUpload>>() {
                            @Override
                            public void onNext(HttpResult<VideoUpload> result) {
                                if (result == null) {
                                    return;
                                }
                                // Success needs code 0 and a non-null payload. The local video and
                                // cover paths are added to the returned object so the caller can
                                // show them, and then the screen finishes with RESULT_OK.
                                if (result.code == 0 && result.data != null) {
                                    showShortToastRes(R.string.addSuccess);
                                    Intent data = new Intent();
                                    result.data.videoPhotoPath = videoPhotoPath;
                                    result.data.videoPath = videoPath;
                                    data.putExtra("videoUpload", result.data);
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                } else {
                                    // A server-side failure only shows the message and keeps the
                                    // screen open for a retry.
                                    showShortToast(result.msg);
                                }
                            }

                            @Override
                            public void onCompleted() {
                                // The progress dialog is closed when the stream ends, whether or
                                // not the server reported success.
                                dialog.cancel();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A transport or parse failure closes the dialog, shows a generic
                                // upload error and logs the throwable.
                                dialog.cancel();
                                showShortToastRes(R.string.uploadError);
                                Logger.error(throwable);
                            }
                        });
            }
        };
        dialog.show();
    }

    /**
     * Only the confirm callback finishes the activity; dismissing the dialog any other way keeps
     * the screen and the recorded video.
     */
    private void showExitDialog() {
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

    private void loadThumbnail() {
        if (videoPath == null) {
            return;
        }

        // Cancelling the previous job keeps a slower, stale thumbnail from overwriting the one for
        // the current path.
        if (preSubscrpiton != null) {
            preSubscrpiton.unsubscribe();
        }
        // The add button is hidden while the cover is generated, and the error and null paths show
        // it again.
        iv_videoAdd.setVisibility(View.GONE);
        preSubscrpiton = Observable.create(new Observable.OnSubscribe<VideoThumbnail>() {
            @Override
            public void call(Subscriber<? super VideoThumbnail> subscriber) {
                // Runs on the IO scheduler, so extracting the frame does not block the UI thread.
                VideoThumbnail thumbnail = BitmapUtils.getVideoThumbnail(videoPath, app);
                // The thumbnail is passed on only while subscriber.isUnsubscribed() is false.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(thumbnail);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VideoThumbnail>() {
                    @Override
                    public void onCompleted() {
                        // nothing to do
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure only the add button returns; the confirm button keeps its
                        // previous state.
                        iv_videoAdd.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(VideoThumbnail thumbnail) {
                        // A non-null thumbnail stores its file path as the cover, shows the video
                        // area, enables confirm and loads the image with Glide. A null result
                        // restores the add button.
                        if (thumbnail != null) {
                            videoPhotoPath = thumbnail.thumbnail;
                            rl_video.setVisibility(View.VISIBLE);
                            iv_videoAdd.setVisibility(View.GONE);
                            tv_confirm.setEnabled(true);
                            Glide.with(mContext).load(videoPhotoPath).fitCenter().into(iv_video);
                            return;
                        }
                        iv_videoAdd.setVisibility(View.VISIBLE);
                    }
                });
    }

}
