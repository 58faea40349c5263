/*
 * Runs the second stage of a parking-violation collection: it loads an existing record by id,
 * shows its road, plate and server pictures, lets the user add new photos, and uploads them with
 * the record's id. Local photos live in two index-aligned lists, paths and take times, which stay
 * in step with the thumbnails in gl_photos2. The add, delete and load callbacks each end by
 * calling refreshConfirmButton, which enables submit only after the record has loaded and at least
 * one photo exists. An upload error offers to save the record and its image rows through LitePal,
 * or to retry the submit.
 */
package com.tornerel.trafficpolice.ui;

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

@PageConfig(priority = R.layout.activity_banbreakcollect2, order = R.layout.base_actionbar)
public class BanBreakCollect2Activity extends BaseToolbarActivity {
    /**
     * Passed to CameraActivity.start; the returned "photoPath" extra is handled in
     * onActivityResult under this code.
     */
    public static final int REQUEST_PHOTO = 1;
    private static final int REQUESTCODE_PLATE = 3;

    /**
     * Upper bound on local photos: at this count the add tile rl_photos is hidden, and it comes
     * back when a delete drops below it.
     */
    private static final int MAX_PHOTOS = 30;

    /**
     * Both extras are read back in initData; a null parkedPhotoPath means no photo is preloaded
     * after the record loads.
     */
    public static void start(Context context, long id, String parkedPhotoPath) {
        Intent intent = new Intent(context, BanBreakCollect2Activity.class);
        intent.putExtra("id", id);
        intent.putExtra("parkedPhotoPath", parkedPhotoPath);
        context.startActivity(intent);
    }

    /**
     * Record id sent to getThroughSecAdd; it stays 0 if the extra is missing, because initData
     * passes the field's current value as the default.
     */
    private long id;

    private String parkedPhotoPath;
    private IllegalParkApi collectService;
    private IllegalCollectApi collectUploadService;

    @FieldOption
    private View sv_root;
    @FieldOption
    private LoadingView mLoadingView;
    /**
     * Held so that a reload can cancel the previous request and onDestroy can cancel one still in
     * flight.
     */
    private Subscription secAddedSubscription;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;

    @FieldOption
    private TextView tv_road;
    @FieldOption
    private TextView tv_plateNum;
    @FieldOption
    private GridLayout gl_photos;

    @FieldOption
    private GridLayout gl_photos2;

    @FieldOption(required = true)
    private View rl_photos;
    @FieldOption(required = true)
    private View tv_confirm;

    /**
     * Local photo paths, newest at index 0, kept index-aligned with photoTakeTimes.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Take times for photos; every insert and remove uses the same index as in photos.
     */
    private ArrayList<String> photoTakeTimes = new ArrayList<>();
    /**
     * Rebuilt on each submitCollect and handed to saveToCache if the upload fails.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList = new ArrayList<>();
    /**
     * Pixel size used for both the width and height of each Glide load, so thumbnails are decoded
     * as squares.
     */
    private int imageWidth;

    @Override
    protected void initData(Bundle savedInstanceState) {
        id = getIntent().getLongExtra("id", id);
        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // The multipart upload service comes from createUpload, while the read service comes from
        // create.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
        parkedPhotoPath = getIntent().getStringExtra("parkedPhotoPath");
    }

    @Override
    protected void bindViews(final View rootView) {
        final View decorView = getWindow().getDecorView();
        // On every layout pass the visible window frame is compared with mLastHeight; when its
        // bottom moves, the root is resized so its bottom meets the visible bottom, e.g.
        // frame.bottom 1800 with root top 200 gives height 1600.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                if (mLastHeight != frame.bottom) {
                    mLastHeight = frame.bottom;
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = frame.bottom - rootView.getTop();
                    rootView.setLayoutParams(params);
                }
            }
        });

        gl_photos2.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Opens a preview of the local photo list at the tapped index; this activity
                // handles removals only through the PHOTO_PREVIEW_DELETE broadcast.
                PhotoPreviewActivity.launchFromContext(mContext, photos, index);
            }
        });
    }

    /**
     * Corner radius in pixels for RoundedCornersTransformation, read from a dimension resource in
     * initAfterViews.
     */
    private int imgCornner;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.banBreakCollectSecond);

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        // Retry runs the load only when the network is available; otherwise the error view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadCollectInfo();
                }
            }
        });

        // Without a network the error view is shown at once, and the user can start the load from
        // its retry action.
        if (checkNetworkAvailable()) {
            loadCollectInfo();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                // Leaving with photos taken asks for confirmation first, the same rule
                // onBackPressed follows.
                if (!photos.isEmpty()) {
                    showBackDialog();
                } else {
                    finish();
                }

                break;
            case R.id.rl_photos:
                CameraActivity.start(mContext, REQUEST_PHOTO);
                break;

            case R.id.tv_confirm:
                // refreshConfirmButton re-checks the state and returns it, so a tap goes through
                // only when submitting is allowed.
                if (refreshConfirmButton()) submitCollect();
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Registers only for the preview-delete action handled in onBroadcastReceived.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }

            // Scans from the end and removes only the first match it finds, then breaks, so a
            // duplicate path earlier in the list stays; both lists lose the same index.
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (photoPath.equals(photos.get(i))) {
                    photos.remove(i);
                    photoTakeTimes.remove(i);

                    // A view is removed only when i is below childCount minus one, so the last
                    // child of gl_photos2 is never removed here; with 3 children, i = 2 leaves the
                    // grid as it is.
                    if (i < gl_photos2.getChildCount() - 1) {
                        gl_photos2.removeViewAt(i);
                    }
                    if (photos.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }

                    refreshConfirmButton();
                    break;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PHOTO:
                String photoPath = data.getStringExtra("photoPath");
                if (photoPath == null) {
                    return;
                }

                // The newest photo goes to index 0 in both lists and to the start of gl_photos2,
                // keeping list index equal to grid index.
                photos.add(0, photoPath);
                // The take time is the moment the result arrives, not a time read from the file.
                String photoTakeTime = DateUtils.getCurrentDateTime();
                photoTakeTimes.add(0, photoTakeTime);

                // Inflated with gl_photos as the parent for layout params only, without attaching,
                // then added to gl_photos2.
                final View itemView = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                ScaleImageView iv_photo = (ScaleImageView) itemView.findViewById(R.id.iv_banbreak);
                iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Decodes a bitmap at imageWidth square, center-crops it, then rounds the corners;
                // the crop comes first so the rounding applies to the visible square.
                Glide.with(mContext).load(photoPath).asBitmap()
                        .override(imageWidth, imageWidth).transform(
                        new BitmapTransformation[]{
                                new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)
                        }).into(iv_photo);

                TextView tv_photoTime = (TextView) itemView.findViewById(R.id.tv_time);
                tv_photoTime.setText(DateUtils.formatTimeOfDay(photoTakeTime));
                gl_photos2.addViewAtStart(itemView);

                // With 30 photos the add tile is hidden, and with 29 it is shown.
                rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);

                refreshConfirmButton();
                break;
        }

    }

    /**
     * Last visible-frame bottom seen by the layout listener; it starts at 0, so the first layout
     * pass always sets the root height.
     */
    private int mLastHeight;

    @Override
    public void onBackPressed() {
        if (!photos.isEmpty()) {
            showBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a load still in flight so its callbacks cannot touch views after destruction.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Stays null until a load succeeds; refreshConfirmButton and submitCollect both read it.
     */
    private BanbreakCollected collected;


    private void loadCollectInfo() {
        // Cancels any earlier load so only one response fills the views, e.g. after a retry.
        if (secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }

        secAddedSubscription = collectService.getThroughSecAdd(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object obj) {
                        // Raw Subscriber, so each emission is cast to the expected result type
                        // without a check.
                        handleResult((HttpResult<BanbreakCollected>) obj);
                    }

                    public void handleResult(HttpResult<BanbreakCollected> result) {
                        if (result != null) {
                            // Only code 0 with non-null data counts as success; any other code
                            // shows the error view and the server message.
                            if (result.code == 0 && result.data != null) {
                                sv_root.setVisibility(View.VISIBLE);
                                mLoadingView.setVisibility(View.GONE);
                                collected = result.data;
                                fillViews();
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

    private void fillViews() {
        tv_road.setText(getString(R.string.banRoadName, collected.roadName));
        if (collected.illegalCollect != null && collected.illegalCollect.carNo != null) {
            String plateNum = getString(R.string.banPlateNum, collected.illegalCollect.carNo);
            SpannableStringBuilder builder = new SpannableStringBuilder(plateNum);
            // Colours only the last carNo.length() characters of the formatted text, e.g. a
            // 12-character string with a 5-character plate colours positions 7 to 12, which is the
            // plate only if the format string ends with it.
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)), plateNum.length() - collected.illegalCollect.carNo.length(), plateNum.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_plateNum.setText(builder);
        }

        // Server pictures are appended to gl_photos in list order, and urls collects them in the
        // same order so a tapped grid index matches its URL in the preview.
        if (collected.pictures != null) {
            final ArrayList<String> urls = new ArrayList<>();
            for (final Picture pic : collected.pictures) {
                urls.add(pic.imgUrl);

                View itemView = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
                ScaleImageView iv_banbreak = (ScaleImageView) itemView.findViewById(R.id.iv_banbreak);
                iv_banbreak.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.log("imageUrl " + pic.imgUrl);
                Glide.with(mContext).load(pic.imgUrl).asBitmap()
                        .override(imageWidth, imageWidth).transform(
                        new BitmapTransformation[]{
                                new CenterCrop(mContext),
                                new RoundedCornersTransformation(mContext, imgCornner)
                        }).into(iv_banbreak);
                TextView tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_time.setVisibility(View.VISIBLE);
                // Server pictures show their upload time as HH:mm:ss, and the time view is made
                // visible here.
                tv_time.setText(DateUtils.formatMillis("HH:mm:ss", pic.uploadTime));

                gl_photos.addViewAtEnd(itemView);
            }

            gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    PhotoPreviewActivity.launch(mContext, urls, index, false);
                }
            });
        }

        // The caller's photo is preloaded as the first local photo only after the record loads,
        // with the current time as its take time.
        if (parkedPhotoPath != null) {
            photos.add(0, parkedPhotoPath);
            String photoTakeTime = DateUtils.getCurrentDateTime();
            photoTakeTimes.add(0, photoTakeTime);

            final View itemView = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);
            ScaleImageView iv_photo = (ScaleImageView) itemView.findViewById(R.id.iv_banbreak);
            iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext).load(parkedPhotoPath).asBitmap()
                    .override(imageWidth, imageWidth).transform(
                    new BitmapTransformation[]{
                            new CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)
                    }).into(iv_photo);

            TextView tv_photoTime = (TextView) itemView.findViewById(R.id.tv_time);
            tv_photoTime.setText(DateUtils.formatTimeOfDay(photoTakeTime));
            gl_photos2.addViewAtStart(itemView);

            rl_photos.setVisibility(photos.size() >= MAX_PHOTOS ? View.GONE : View.VISIBLE);

            // Called here because collected is now set, so one preloaded photo is enough to enable
            // submit.
            refreshConfirmButton();
        }
    }

    private void showBackDialog() {
        EntryBackDialog backDialog = new EntryBackDialog(mContext);
        backDialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        backDialog.show();
    }

    private boolean refreshConfirmButton() {
        // Submit needs a loaded record with an illegalCollect and at least one local photo.
        boolean canSubmit = collected != null && collected.illegalCollect != null && !photos.isEmpty();
        tv_confirm.setEnabled(canSubmit);
        return canSubmit;
    }

    private void submitCollect() {
        // The bean is built up front so the same object can be cached if the upload fails.
        final IllegalCollectionBean bean = new IllegalCollectionBean();

        bean.setUserId(AccountManager.getInstance().getUserIdString());
        long nowtime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        // The upload key "id" and the bean's onceId both take the record's illegalCollect id.
        params.put("id", String.valueOf(collected.illegalCollect.id));
        bean.setOnceId(collected.illegalCollect.id);

        // The current time in milliseconds is passed to formatDateMinute as a string.
        bean.setCreatTime(DateUtils.formatDateMinute(nowtime + ""));
        bean.setType(3001);
        bean.setCarNo(collected.illegalCollect.carNo);

        bean.setAddress(collected.illegalCollect.address);

        List<MultipartBean> multipartList = new ArrayList<>();
        StringBuilder remarks = new StringBuilder();
        StringBuilder taketimes = new StringBuilder();
        illegalCollectionImageBeanList.clear();
        // Paths that are not existing files are skipped; the comma separator depends on the index
        // in photos, so 3 valid files give "r,r,r" for remarks and the same layout for take times.
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file != null && file.isFile()) {
                multipartList.add(new MultipartBean("files", file));
                remarks.append(getString(R.string.parkedSecondPhoto));
                taketimes.append(photoTakeTimes.get(i));
                if (i != photos.size() - 1) {
                    remarks.append(",");
                    taketimes.append(",");
                }

                IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
                // Each image row points back to the parent bean, so the bean must be saved before
                // the image rows in saveToCache.
                illegalCollectionImageBean.setIllegalCollectionBean(bean);
                illegalCollectionImageBean.setType(2);
                illegalCollectionImageBean.setPath(photos.get(i));
                illegalCollectionImageBean.setImageName(getString(R.string.parkedSecondPhoto));
                illegalCollectionImageBean.setCreatTime(photoTakeTimes.get(i));
                illegalCollectionImageBeanList.add(illegalCollectionImageBean);
            }
        }
        params.put("remarks", remarks.toString());
        params.put("taketimes", taketimes.toString());

        // Only network types 3 and 4 from AppUtils.getNetworkType lead to an upload; any other
        // type shows an error toast and sends nothing.
        switch (AppUtils.getNetworkType((Context) mContext)) {
            case 3:
            case 4: {
                // The dialog gets the string params and file list and hands them back to onUpload
                // as request bodies and multipart parts.
                MapUploadDialog uploadDialog = new MapUploadDialog(mContext, params, multipartList) {

                    @Override
                    protected void onUpload(final MapUploadDialog uploadDialog, Map<String, RequestBody> params, List<MultipartBody.Part> multiparts) {
                        collectUploadService.saveThroughSec(params, multiparts)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber() {
                                    @Override
                                    public void onCompleted() {
                                        uploadDialog.cancel();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        uploadDialog.cancel();
                                        Logger.error(throwable);
                                        // A network failure closes the dialog and offers to cache
                                        // the bean and its image rows, or to retry.
                                        saveToCache(bean, illegalCollectionImageBeanList);
                                    }

                                    @Override
                                    public void onNext(Object obj) {
                                        handleResult((HttpResult<String>) obj);
                                    }

                                    public void handleResult(HttpResult<String> result) {
                                        if (result != null) {
                                            // Success shows a toast, broadcasts BANBREAK_COLLECTED
                                            // and finishes; any other code only shows the server
                                            // message, and onCompleted then closes the dialog.
                                            if (result.code == 0) {
                                                uploadDialog.cancel();
                                                BanBreakCollect2Activity.this.showShortToastRes(R.string.addSuccess);
                                                BanBreakCollect2Activity.this.sendBroadcast(new Intent("BANBREAK_COLLECTED"));
                                                BanBreakCollect2Activity.this.finish();
                                            } else {
                                                BanBreakCollect2Activity.this.showShortToast(result.msg);
                                            }
                                        }
                                    }
                                });

                    }

                };
                uploadDialog.show();
                break;
            }
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
    }

    /**
     * Despite its name, onCancel is the path that saves: image rows are saved only if the parent
     * bean saves, and a cache broadcast follows. onConfirm retries the upload instead.
     */
    private void saveToCache(final IllegalCollectionBean bean, final List<IllegalCollectionImageBean> imageBeans) {
        CacheDialog cacheDialog = new CacheDialog(mContext);
        cacheDialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onCancel(CacheDialog cacheDialog) {
                if (bean.save()) {
                    LitePal.saveAll(imageBeans);
                    showShortToast("保存数据成功");
                    sendBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onConfirm(CacheDialog cacheDialog1) {
                // Retrying rebuilds the bean and image list from the current photos.
                submitCollect();
            }
        });
        cacheDialog.show();
    }
}
