/*
 * Shows a record fetched from the server by id (road name, plate number and earlier pictures),
 * lets the user add new camera photos to it, and uploads those photos as a multipart second
 * collection. initData reads the id and optional photo path from the launch intent and builds both
 * API services. initAfterViews starts the load, and a successful load fills the header and seeds
 * the optional photo. After that, camera results add photos and preview-delete broadcasts remove
 * them, and the confirm view is enabled only while a record is loaded and at least one local photo
 * exists. submitCollect packs the photos, their take times and the record id and uploads them
 * through an upload dialog.
 */
package com.tornerel.trafficpolice.ui.collectionshishi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.IllegalCollectApi;
import app.api.IllegalParkApi;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.BanbreakCollected;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.Picture;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.CameraActivity;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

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

@PageConfig(priority = R.layout.activity_banbreakcollect2, order = R.layout.base_actionbar)
public class ParkedCollectShiShiActivity2 extends BaseToolbarActivity {
    /**
     * Passed to CameraActivity.start and matched again in onActivityResult to pick out camera
     * results.
     */
    public static final int REQUEST_PHOTO = 1;
    private static final int REQUESTCODE_PLATE = 3;
    /**
     * Once photos reaches this count the add-photo view rl_photos is hidden, so no further photos
     * can be taken until one is deleted.
     */
    private static final int MAX_PHOTOS = 30;
    /**
     * Local photo paths, newest first at index 0. Each index pairs with the same index in
     * photoTakeTimes and with the same child position in gl_photos2, so every add and remove must
     * touch both lists together.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private ArrayList<String> photoTakeTimes = new ArrayList<>();
    /**
     * Stays null until loadCollectInfo succeeds; refreshConfirmState keeps confirm disabled while
     * it is null, so submitCollect can read collected.illegalCollect.
     */
    private BanbreakCollected collected;
    /**
     * Pixel sizes read in initAfterViews: imageWidth is the square size each thumbnail is loaded
     * at, and imgCornner is the corner radius.
     */
    private int imageWidth;
    private int imgCornner;
    private long id;
    /**
     * Optional extra; when it is non-null, showCollectInfo inserts it as the first local photo
     * once the record has loaded.
     */
    private String parkedPhotoPath;
    private IllegalParkApi collectService;
    private IllegalCollectApi collectUploadService;
    /**
     * Kept so that a retry and onDestroy can unsubscribe the pending load request.
     */
    private Subscription secAddedSubscription;

    /**
     * Launches this screen with the record id to load and an optional photo path, which may be
     * null, to preload as the first new photo.
     */
    public static void start(Context context, long id, String parkedPhotoPath) {
        Intent i = new Intent(context, ParkedCollectShiShiActivity2.class);
        i.putExtra("id", id);
        i.putExtra("parkedPhotoPath", parkedPhotoPath);
        context.startActivity(i);
    }

    /**
     * Last visible-frame bottom applied to the root view; its initial value of 0 makes the first
     * layout pass always resize.
     */
    private int mLastHeight;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The current field value (0 on first creation) is the fallback when the intent carries no
        // id.
        id = getIntent().getLongExtra("id", id);
        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        parkedPhotoPath = getIntent().getStringExtra("parkedPhotoPath");
    }

    @Override
    protected void bindViews(final View rootView) {
        final View decorView = getWindow().getDecorView();
        // Resizes the root view to fit the window's visible frame whenever that frame's bottom
        // edge moves, so content stays above anything covering the lower part of the window.
        decorView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                decorView.getWindowVisibleDisplayFrame(r);
                                // setLayoutParams triggers another layout pass and so another
                                // callback; this check stops the loop once the height matches.
                                if (mLastHeight != r.bottom) {
                                    mLastHeight = r.bottom;
                                    ViewGroup.LayoutParams mView = rootView.getLayoutParams();
                                    // Example: a visible bottom of 1200 px and a root top of 80 px
                                    // give the root a height of 1120 px.
                                    mView.height = r.bottom - rootView.getTop();
                                    rootView.setLayoutParams(mView);
                                }
                            }
                        });
        gl_photos2.setOnItemClickListener(
                new GridLayout.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Previews the local photo list; deleting from the preview comes back as
                        // the PHOTO_PREVIEW_DELETE broadcast.
                        PhotoPreviewActivity.launchFromContext(mContext, photos, position);
                    }
                });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // 设置Title
        tv_title.setText(R.string.illegal_second_collect);
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        // Retry only shows loading and reloads when the network check passes; otherwise the error
        // state stays.
        mLoadingView.setOnRetryListener(
                new LoadingView.OnRetryListener() {
                    @Override
                    public void onRetry() {
                        if (checkNetworkAvailable()) {
                            mLoadingView.showLoading();
                            loadCollectInfo();
                        }
                    }
                });
        // 加载采集信息
        if (checkNetworkAvailable()) {
            loadCollectInfo();
        } else {
            // With no network the error view is shown at once, and its retry listener above starts
            // the load later.
            mLoadingView.showError();
        }
    }

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption
    private GridLayout gl_photos2;
    @FieldOption
    private View sv_root;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private TextView tv_road;
    @FieldOption
    private TextView tv_plateNum;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaving with unsent local photos asks for confirmation first; with none the
                // screen closes directly.
                if (!photos.isEmpty()) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;
            case R.id.tv_confirm:
                // Re-evaluates the conditions right before submitting and updates the confirm
                // view's enabled state as a side effect.
                if (refreshConfirmState()) {
                    submitCollect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // The only broadcast this screen handles is the delete notice from the photo preview.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String name, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(name)) {
            String path = intent.getStringExtra("photoPath");
            if (path == null) {
                return;
            }
            int target = -1;
            // Scans from the end, so if a path is listed twice the later, older entry is the one
            // removed.
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (path.equals(photos.get(i))) {
                    target = i;
                    break;
                }
            }
            if (target < 0) {
                return;
            }
            // Both lists lose the same index so that each photo stays paired with its take time.
            photos.remove(target);
            photoTakeTimes.remove(target);
            int childCount = gl_photos2.getChildCount();
            // 最后一个子view不是照片
            if (target < childCount - 1) {
                // The view at the same index is removed only when it lies before the trailing
                // non-photo child.
                gl_photos2.removeViewAt(target);
            }
            // Deleting any photo brings the count below the limit again, so the add-photo view
            // reappears.
            if (photos.size() < MAX_PHOTOS) {
                rl_photos.setVisibility(View.VISIBLE);
            }
            refreshConfirmState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored and leave the lists unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO:
                String path = data.getStringExtra("photoPath");
                if (path == null) {
                    return;
                }
                // A new photo goes in at index 0 of both lists and at the start of gl_photos2,
                // which keeps list indices and child positions aligned.
                photos.add(0, path);
                // The take time is the moment the result arrives here; it is not read from the
                // file.
                String timeStr = DateUtils.getCurrentDateTime();
                photoTakeTimes.add(0, timeStr);
                View child =
                        mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                ScaleImageView ivPhoto = child.findViewById(R.id.iv_banbreak);
                ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loads a thumbnail of imageWidth square, center-cropped and then given rounded
                // corners of imgCornner.
                Glide.with(mContext)
                        .load(path)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(
                                new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext, imgCornner)
                                })
                        .into(ivPhoto);
                TextView tvTime = child.findViewById(R.id.tv_time);
                tvTime.setText(DateUtils.formatTimeOfDay(timeStr));
                gl_photos2.addViewAtStart(child);
                // Example: on the 30th photo the size reaches MAX_PHOTOS and the add-photo view is
                // hidden.
                rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
                refreshConfirmState();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 有照片才会提示退出对话框
        if (!photos.isEmpty()) {
            showExitDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops a load still in flight so its callbacks do not touch views after the activity is
        // destroyed.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Fetches the record for id on an IO thread and handles the reply on the main thread, either
     * showing the content and filling it or showing the error view.
     */
    private void loadCollectInfo() {
        // Any earlier subscription is passed to unsubscribe() before the field is replaced, so a
        // retry never leaves the previous one unreferenced.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        secAddedSubscription =
                collectService
                        .getSecAddInfo(id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Subscriber() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A transport failure leaves sv_root hidden and shows the
                                        // retryable error view.
                                        mLoadingView.showError();
                                    }

                                    @Override
                                    public void onNext(Object result) {
                                        handleResult((HttpResult<BanbreakCollected>) result);
                                    }

                                    private void handleResult(HttpResult<BanbreakCollected> result) {
                                        if (result != null) {
                                            // Only code 0 with non-null data counts as success;
                                            // any other code shows the error view plus the server
                                            // message.
                                            if (result.code == 0
                                                    && result.data != null) {
                                                sv_root.setVisibility(View.VISIBLE);
                                                mLoadingView.setVisibility(View.GONE);
                                                // Set before showCollectInfo runs because that
                                                // method and refreshConfirmState both read it.
                                                collected = result.data;
                                                showCollectInfo();
                                            } else {
                                                mLoadingView.showError();
                                                showShortToast(result.msg);
                                            }
                                        } else {
                                            mLoadingView.showError();
                                        }
                                    }
                                });
    }

    private void showCollectInfo() {

        // The road name is passed to a format string resource.
        tv_road.setText(getString(R.string.banRoadName, collected.roadName));

        if (collected.illegalCollect != null && collected.illegalCollect.carNo != null) {
            String str = getString(R.string.banPlateNum, collected.illegalCollect.carNo);
            SpannableStringBuilder spanStr = new SpannableStringBuilder(str);
            // Colours only the plate at the end of the formatted text; e.g. a 13-character string
            // ending in a 6-character plate gets the span over characters 7 to 13.
            spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)), str.length() - collected.illegalCollect.carNo.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_plateNum.setText(spanStr);
        }

        if (collected.pictures != null) {
            // Collects the URLs in display order so a tapped grid position maps to the same index
            // in the preview.
            final ArrayList<String> imageUrls = new ArrayList<>();
            for (Picture picture : collected.pictures) {
                imageUrls.add(picture.imgUrl);
                View child =
                        mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                ScaleImageView ivPhoto = child.findViewById(R.id.iv_banbreak);
                ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.log("imageUrl " + picture.imgUrl);
                Glide.with(mContext)
                        .load(picture.imgUrl)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(
                                new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                                        new RoundedCornersTransformation(mContext, imgCornner)
                                })
                        .into(ivPhoto);
                TextView tvTime = child.findViewById(R.id.tv_time);
                tvTime.setVisibility(View.VISIBLE);
                // uploadTime is treated as epoch milliseconds and shown as hours, minutes and
                // seconds.
                tvTime.setText(DateUtils.formatMillis("HH:mm:ss", picture.uploadTime));
                // Appending keeps server pictures in the order the server returned them.
                gl_photos.addViewAtEnd(child);
            }
            gl_photos.setOnItemClickListener(
                    new GridLayout.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            PhotoPreviewActivity.launch(mContext, imageUrls, position, false);
                        }
                    });
        }

        // The launch photo is added like a camera result: index 0 in both lists, first in
        // gl_photos2 and timestamped now, which also allows confirm to be enabled without taking a
        // new photo.
        if (parkedPhotoPath != null) {
            photos.add(0, parkedPhotoPath);
            String timeStr = DateUtils.getCurrentDateTime();
            photoTakeTimes.add(0, timeStr);
            View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
            ScaleImageView ivPhoto = child.findViewById(R.id.iv_banbreak);
            ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext)
                    .load(parkedPhotoPath)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(
                            new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)
                            })
                    .into(ivPhoto);
            TextView tvTime = child.findViewById(R.id.tv_time);
            tvTime.setText(DateUtils.formatTimeOfDay(timeStr));
            gl_photos2.addViewAtStart(child);
            rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
            refreshConfirmState();

        }

    }

    /**
     * On confirm the dialog is cancelled and the activity finishes, discarding the local photos;
     * no other outcome is handled here.
     */
    private void showExitDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(
                new EntryBackDialog.EntryBackListener() {
                    @Override
                    public void onConfirm(EntryBackDialog dialog) {
                        dialog.cancel();
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Confirm is allowed only when a record with a non-null illegalCollect is loaded and at least
     * one local photo exists. The result is returned so onClick can use the same test.
     */
    private boolean refreshConfirmState() {
        boolean enabled =
                collected != null && collected.illegalCollect != null && !photos.isEmpty();
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    /**
     * Builds the text fields and file parts for the upload. The lists are walked in stored order,
     * newest first, and files that no longer exist on disk are skipped.
     */
    private void submitCollect() {
        // 文字参数列表
        Map<String, String> argMap = new HashMap<>();
        // Safe to dereference here because onClick calls this only after refreshConfirmState has
        // checked collected and illegalCollect.
        argMap.put("id", String.valueOf(collected.illegalCollect.id));
        // 图片参数列表
        List<MultipartBean> fileList = new ArrayList<>();
        StringBuilder remarks = new StringBuilder();
        StringBuilder takeTimes = new StringBuilder();
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file != null && file.isFile()) {
                // Every photo is sent under the same part name "files", so the server tells them
                // apart by order.
                fileList.add(new MultipartBean("files", file));
                // Every photo gets the same remark string, in the same position as its take time.
                remarks.append(getString(R.string.parkedSecondPhoto));
                takeTimes.append(photoTakeTimes.get(i));
                // Example: two existing photos give remarks "R,R" and take times "t0,t1", where t0
                // belongs to the newest photo.
                if (i != photos.size() - 1) {
                    remarks.append(",");
                    takeTimes.append(",");
                }
            }
        }
        argMap.put("remarks", remarks.toString());
        argMap.put("taketimes", takeTimes.toString());
        // 仅在允许的网络类型下上传
        switch (AppUtils.getNetworkType(mContext)) {
            case 3:
            case 4:
                // The dialog receives the raw map and file list and calls onUpload with them as
                // request bodies and multipart parts.
                new MapUploadDialog(mContext, argMap, fileList) {
                    @Override
                    protected void onUpload(
                            final MapUploadDialog uploadDialog,
                            Map<String, RequestBody> args,
                            List<MultipartBody.Part> files) {
                        // Runs the upload on an IO thread and handles the reply on the main
                        // thread.
                        collectUploadService
                                .saveParkInfoSec(args, files)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        new Subscriber() {
                                            @Override
                                            public void onCompleted() {
                                                // The dialog is closed on completion whether the
                                                // server accepted the data or not, so the user can
                                                // try again.
                                                uploadDialog.cancel();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // A transport error closes the dialog and is only
                                                // logged; the activity stays open with the photos
                                                // kept.
                                                uploadDialog.cancel();
                                                Logger.error(e);
                                            }

                                            @Override
                                            public void onNext(Object result) {
                                                handleResult((HttpResult<String>) result);
                                            }

                                            private void handleResult(HttpResult<String> result) {
                                                if (result != null) {
                                                    // On code 0 the two broadcasts tell other screens
                                                    // the collection succeeded, and then this screen
                                                    // closes.
                                                    if (result.code == 0) {
                                                        uploadDialog.cancel();
                                                        showShortToastRes(
                                                                R.string.addSuccess);
                                                        sendBroadcast(
                                                                new Intent(
                                                                        "BANBREAK_COLLECTED"));
                                                        sendBroadcast(
                                                                new Intent(
                                                                        "COLLECTION_SUCEESS"));
                                                        finish();
                                                    } else {
                                                        // A non-zero code shows the server message; the
                                                        // activity stays open with the photos kept.
                                                        showShortToast(result.msg);
                                                    }
                                                }
                                            }
                                        });
                    }
                }.show();
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
    }
}
