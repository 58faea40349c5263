/*
 * Records a second round of photos for an existing parking-ban collection record and uploads them.
 * initData reads the record id and an optional photo path and builds the two services, then
 * initAfterViews fetches the earlier record. On success, collected is filled and showCollected
 * lists the road, plate and server photos. New photos go into the parallel lists photos and
 * photoTakeTimes, newest first; these come from the camera, plus the optional passed-in path. The
 * delete broadcast removes from both lists at the same index. Confirm works only while
 * collected.illegalCollect is known and photos is non-empty, and submitCollection then sends the
 * photos with comma-joined remarks and taken times.
 */
package com.tornerel.trafficpolice.ui.home.collection.breackban;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.BanbreakCollected;
import com.tornerel.trafficpolice.bean.IllegalCollectionBean;
import com.tornerel.trafficpolice.bean.IllegalCollectionImageBean;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.Picture;
import com.tornerel.trafficpolice.dialog.CacheDialog;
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

import org.litepal.LitePal;

import com.bumptech.glide.Glide;

@PageConfig(order = R.layout.base_actionbar, priority = R.layout.activity_banbreakcollect2)
public class AddBreakSecBanAct extends BaseToolbarActivity {
    /**
     * Once photos holds this many entries the add tile rl_photos is hidden; it reappears after a
     * delete drops the count below it.
     */
    private static final int MAX_PHOTOS = 30;
    /**
     * Passed to CameraActivity.start and matched in onActivityResult to pick up the captured path.
     */
    public static final int REQUEST_PHOTO = 1;
    private static final int REQUESTCODE_PLATE = 3;
    /**
     * Bottom of the visible window frame at the last layout pass. It starts at 0, so the first
     * pass with a non-zero bottom always resizes the root.
     */
    private int mLastHeight;
    /**
     * Record id from the launching intent, sent to getThroughSecAdd; stays 0 when the extra is
     * missing.
     */
    private long id;
    @FieldOption
    private GridLayout gl_photos;
    @FieldOption(required = true)
    private View tv_confirm, rl_photos;
    @FieldOption
    private View sv_root;
    @FieldOption
    private TextView tv_road, tv_plateNum;
    /**
     * Local photo paths, newest at index 0; only these are uploaded, never the server photos shown
     * in gl_photos.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Kept parallel to photos: entry i is the time recorded for photos.get(i), so every add and
     * remove must touch both lists at the same index.
     */
    private ArrayList<String> photoTakeTimes = new ArrayList<>();
    /**
     * Rebuilt on each submitCollection call, with one entry per photo path that is an existing
     * file.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList = new ArrayList<>();
    @FieldOption
    private GridLayout gl_photos2;
    @FieldOption
    private LoadingView mLoadingView;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;
    private IllegalParkApi collectService;
    private IllegalCollectApi collectUploadService;
    /**
     * Earlier record returned by the server; it stays null until a request succeeds, and while
     * null, confirm stays disabled.
     */
    private BanbreakCollected collected;
    /**
     * Current fetch of the earlier record; replaced on retry and cancelled in onDestroy.
     */
    private Subscription secAddedSubscription;
    /**
     * Optional extra photo path from start; when non-null it becomes the first local photo once
     * the record loads.
     */
    private String parkedPhotoPath;
    private int imageWidth;
    private int imgCornner;

    public static void start(Context context, long id, String parkedPhotoPath) {
        Intent intent = new Intent(context, AddBreakSecBanAct.class);
        intent.putExtra("id", id);
        intent.putExtra("parkedPhotoPath", parkedPhotoPath);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        id = getIntent().getLongExtra("id", id);
        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        parkedPhotoPath = getIntent().getStringExtra("parkedPhotoPath");
    }

    @Override
    protected void bindViews(final View root) {
        // Watches every layout pass of the window so the root can follow the visible area, for
        // example when the soft keyboard opens.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // 可见区域底部变化时，将根布局高度调整到可见区域底部
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams lp = root.getLayoutParams();
                    // Height is measured from the root's own top: with a visible bottom of 1200 px
                    // and a root top of 100 px, the root becomes 1100 px tall.
                    lp.height = rect.bottom - root.getTop();
                    root.setLayoutParams(lp);
                }
            }
        });

        // Positions here line up with photos, because each new local photo view is added at the
        // start of gl_photos2 while its path is inserted at index 0.
        gl_photos2.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.ban_break_second);
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry with no network does nothing and leaves the error view in place.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    requestCollected();
                }
            }
        });
        // Without a network the error view is shown at once, and no request is made until a retry
        // passes the check.
        if (checkNetworkAvailable()) {
            requestCollected();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Leaving with local photos asks for confirmation first; with none, the screen
                // closes directly.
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
                // Recomputes and applies the enabled state before submitting, so a tap submits
                // only when a record and at least one photo are present.
                if (updateConfirmEnabled()) {
                    submitCollection();
                }
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            // The preview reports the deleted photo by its path; a missing path is ignored.
            String photoUrl = intent.getStringExtra("photoPath");
            if (photoUrl == null) {
                return;
            }
            int index = -1;
            // Scans from the end, so when a path appears twice, the last matching index is the one
            // removed.
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (photoUrl.equals(photos.get(i))) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                photos.remove(index);
                photoTakeTimes.remove(index);
                // A view is removed only below childCount - 1, so the last child of gl_photos2 is
                // never removed here. With four children, indexes 0 to 2 remove a view and index 3
                // does not.
                if (index < gl_photos2.getChildCount() - 1) {
                    gl_photos2.removeViewAt(index);
                }
                if (photos.size() < MAX_PHOTOS) {
                    rl_photos.setVisibility(View.VISIBLE);
                }
                updateConfirmEnabled();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled camera or a result without data leaves everything unchanged.
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO:
                String photoPath = intent.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }
                // Path and time both go in at index 0, and the view goes at the start of
                // gl_photos2, so the lists and the grid stay in the same order; the time is taken
                // when this result arrives.
                photos.add(0, photoPath);
                String tTime = DateUtils.getCurrentDateTime();
                photoTakeTimes.add(0, tTime);
                // gl_photos only supplies layout params, because attachToRoot is false; the view
                // itself is added to gl_photos2.
                View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                ScaleImageView mpiv = child.findViewById(R.id.iv_banbreak);
                mpiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loads the thumbnail at imageWidth square, then center-crops it and rounds the
                // corners by imgCornner pixels.
                Glide.with(mContext)
                        .load(photoPath)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(mpiv);
                TextView addTV = child.findViewById(R.id.tv_time) ;
                addTV.setText(DateUtils.formatTimeOfDay(tTime));
                gl_photos2.addViewAtStart(child);
                // At 30 photos the add tile is hidden, so no further camera launch is possible
                // until one is deleted.
                rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
                updateConfirmEnabled();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!photos.isEmpty()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a late response from touching views after the activity is gone.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 请求通过采集数据
     */
    private void requestCollected() {
        // Cancels any request still running, so only the latest retry can update the screen.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        secAddedSubscription = collectService.getThroughSecAdd(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakCollected>>() {
                    @Override
                    public void onNext(HttpResult<BanbreakCollected> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingView.showError();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    protected void handleResult(HttpResult<BanbreakCollected> result) {
                        if (result != null) {
                            // Success needs both code 0 and data; the content is then shown and
                            // the loading view hidden before showCollected reads collected.
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                collected = result.data;
                                showCollected();
                            } else {
                                // A non-zero code or missing data shows the error view with the
                                // server message, and the error view allows a retry.
                                mLoadingView.showError();
                                showShortToast(result.msg);
                            }
                        } else {
                            mLoadingView.showError();
                        }
                    }
                });
    }

    private void showCollected() {
        tv_road.setText(getString(R.string.banRoadName, collected.roadName));
        // The plate line is set only when a plate is known; otherwise tv_plateNum keeps its layout
        // text.
        if (collected.illegalCollect != null && collected.illegalCollect.carNo != null) {
            String plateNumText = getString(R.string.banPlateNum, collected.illegalCollect.carNo);
            SpannableStringBuilder ssbPlate = new SpannableStringBuilder(plateNumText);
            // Colors the last carNo.length() characters, so the plate must end the formatted
            // string: a 12-character line with a 7-character plate is colored from 5 to 12.
            ssbPlate.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)),
                    plateNumText.length() - collected.illegalCollect.carNo.length(), plateNumText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_plateNum.setText(ssbPlate);
        }
        // Server photos are appended in order to gl_photos and collected into urls for preview
        // only. They never enter photos, so they are neither uploaded nor removed by the delete
        // broadcast.
        if (collected.pictures != null) {
            final ArrayList<String> urls = new ArrayList<>();
            for (Picture pic : collected.pictures) {
                urls.add(pic.imgUrl);
                View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                final ScaleImageView mpiv = child.findViewById(R.id.iv_banbreak);
                mpiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.log("imageUrl " + pic.imgUrl);
                Glide.with(mContext)
                        .load(pic.imgUrl)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(mpiv);
                TextView addTV = child.findViewById(R.id.tv_time);
                addTV.setVisibility(View.VISIBLE);
                addTV.setText(DateUtils.formatMillis("HH:mm:ss", pic.uploadTime));
                gl_photos.addViewAtEnd(child);
            }
            gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    PhotoPreviewActivity.launch(mContext, urls, position, false);
                }
            });
        }
        // The passed-in photo is handled like a camera result, but only after a successful load,
        // so it shows alongside the earlier record.
        if (parkedPhotoPath != null){
            photos.add(0, parkedPhotoPath);
            String tTime = DateUtils.getCurrentDateTime();
            photoTakeTimes.add(0, tTime);
            View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
            ScaleImageView mpiv = child.findViewById(R.id.iv_banbreak);
            mpiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext)
                    .load(parkedPhotoPath)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(mpiv);
            TextView addTV = child.findViewById(R.id.tv_time) ;
            addTV.setText(DateUtils.formatTimeOfDay(tTime));
            gl_photos2.addViewAtStart(child);
            rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);
            updateConfirmEnabled();
        }
    }

    private void showExitDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                // Only confirming closes the screen, and the local photos are discarded with it.
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    private boolean updateConfirmEnabled() {
        // Confirm needs the earlier record's illegalCollect part, whose id and plate
        // submitCollection reads, plus at least one local photo.
        boolean hasEnabled = collected != null && collected.illegalCollect != null && !photos.isEmpty();
        tv_confirm.setEnabled(hasEnabled);
        return hasEnabled;
    }

    private void submitCollection() {
        final IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        illegalCollectionBean.setUserId(AccountManager.getInstance().getUserIdString());
        long millis = System.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        // The earlier record's id is the only identifying field sent in the upload map.
        map.put("id", String.valueOf(collected.illegalCollect.id));
        illegalCollectionBean.setOnceId(collected.illegalCollect.id);
        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute(millis + ""));
        illegalCollectionBean.setType(3001);
        illegalCollectionBean.setCarNo(collected.illegalCollect.carNo);
        illegalCollectionBean.setAddress(collected.illegalCollect.address);
        List<MultipartBean> pics = new ArrayList<>();
        StringBuilder remarks = new StringBuilder();
        StringBuilder taketimes = new StringBuilder();
        illegalCollectionImageBeanList.clear();
        // Only paths that are existing files are attached; for each one, a fixed remark and its
        // taken time are appended.
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file != null && file.isFile()) {
                pics.add(new MultipartBean("files", file));
                remarks.append(getString(R.string.parkedSecondPhoto));
                taketimes.append(photoTakeTimes.get(i));
                // A comma follows every entry except the one at the last index: three files with
                // times t0, t1 and t2 give taketimes "t0,t1,t2" and three matching remarks.
                if (i != photos.size() - 1) {
                    remarks.append(",");
                    taketimes.append(",");
                }
                IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
                illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
                illegalCollectionImageBean.setType(2);
                illegalCollectionImageBean.setPath(photos.get(i));
                illegalCollectionImageBean.setImageName(getString(R.string.parkedSecondPhoto));
                illegalCollectionImageBean.setCreatTime(photoTakeTimes.get(i));
                illegalCollectionImageBeanList.add(illegalCollectionImageBean);
            }

        }
        map.put("remarks", remarks.toString());
        map.put("taketimes", taketimes.toString());
        // The upload dialog opens only for network types 3 and 4; any other type shows a toast,
        // and nothing is sent.
        switch (AppUtils.getNetworkType(mContext)) {
            case 3:
            case 4:
                // The dialog receives the map and files, then calls onUpload with them as request
                // bodies and multipart parts.
                MapUploadDialog dialog = new MapUploadDialog(mContext, map, pics) {
                    @Override
                    protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> map, List<MultipartBody.Part> files) {
                        collectUploadService.saveThroughCollectSecondary(map, files)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HttpResult<String>>() {
                                    @Override
                                    public void onNext(HttpResult<String> result) {
                                        handleResult(result);
                                    }

                                    protected void handleResult(HttpResult<String> result) {
                                        if (result != null) {
                                            // Code 0 closes the dialog, shows success, broadcasts
                                            // BANBREAK_COLLECTED and finishes; other codes show
                                            // the server message.
                                            if (result.code == 0) {
                                                dialog.cancel();
                                                showShortToastRes(R.string.addSuccess);
                                                Intent intent = new Intent("BANBREAK_COLLECTED");
                                                sendBroadcast(intent);
                                                finish();
                                            } else {
                                                showShortToast(result.msg);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCompleted() {
                                        // The dialog is also cancelled on completion, so it closes
                                        // after a rejected response too.
                                        dialog.cancel();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Errors are only logged; the photos stay, so the user can
                                        // try again.
                                        dialog.cancel();
                                        Logger.error(e);
                                    }
                                });
                    }
                };
                dialog.show();
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
    }

    /**
     * Asks whether to cache or retry: cancelling saves the bean and its image beans with LitePal,
     * and confirming runs submitCollection again.
     */
    private void saveCache(final IllegalCollectionBean illegalCollectionBean, final List<IllegalCollectionImageBean> illegalCollectionImageBeanList) {
        CacheDialog cacheDialog = new CacheDialog(mContext);
        cacheDialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onCancel(CacheDialog dialog) {
                // The parent bean is saved before its image beans. The success toast and the
                // SAVE_ILLEGAL_COLLECTION_CACHE broadcast depend only on the parent save.
                if (illegalCollectionBean.save()) {
                    LitePal.saveAll(illegalCollectionImageBeanList);
                    showShortToast("保存数据成功");
                    Intent intent = new Intent("SAVE_ILLEGAL_COLLECTION_CACHE");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onConfirm(CacheDialog dialog) {
                // Retrying rebuilds the map, files and image bean list from the current photos.
                submitCollection();
            }
        });
        cacheDialog.show();
    }
}
