/*
 * Fetches a stored collection record by its id and shows its road, plate number and earlier
 * pictures, then lets the officer add up to 30 new photos and submit them against that record.
 * loadSecAddInfo fetches the record, handleResult stores it, and bindCollectedData draws it and
 * adds the optional photo passed in. Camera results, preview deletions and that optional photo all
 * update the parallel lists photos and photoTakeTimes, which are kept newest-first.
 * submitCollection turns those lists into a multipart upload through MapUploadDialog, and falls
 * back to a local LitePal save offered by CacheDialog when there is no connection or the upload
 * fails.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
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

public class IllegalCollectionBanBreak2Fragment extends BaseFragment {

    /**
     * Declared here but not used in any request or result branch of this class.
     */
    private static final int REQUESTCODE_PLATE = 3;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View rl_photos;

    @FieldOption
    private GridLayout gl_photos;

    @FieldOption
    private GridLayout gl_photos2;

    @FieldOption
    private TextView tv_road, tv_plateNum;

    @FieldOption
    private LoadingView mLoadingView;

    @FieldOption
    private View sv_root;

    @FieldOption(required = true)
    private View tv_confirm;

    /**
     * Local paths of new photos, newest first; index i always matches index i of photoTakeTimes,
     * so every insert or removal must touch both lists.
     */
    private ArrayList<String> photos = new ArrayList<>();

    /**
     * Capture timestamps from DateUtils.getCurrentDateTime, kept in step with photos and sent
     * comma-joined as the taketimes field.
     */
    private ArrayList<String> photoTakeTimes = new ArrayList<>();

    /**
     * Bottom edge of the visible window frame from the last layout pass, so the root view is only
     * resized when that edge actually moves.
     */
    private int mLastHeight;

    private int imageWidth;

    /**
     * Corner radius in pixels for the rounded thumbnails, read from a dimension resource in
     * initData.
     */
    private int imgCornner;

    private int parkedType;

    private long id;

    private String parkedPhotoPath;

    /**
     * Record returned by the server; while it is null, or its illegalCollect is null,
     * refreshConfirmEnabled keeps the confirm button disabled.
     */
    private BanbreakCollected collected;

    /**
     * Image rows rebuilt on each submit and handed to saveOffline; the same list object is cleared
     * and refilled, so a retry from CacheDialog replaces its contents.
     */
    private List<IllegalCollectionImageBean> illegalCollectionImageBeanList = new ArrayList<>();

    private IllegalParkApi collectService;

    private IllegalCollectApi collectUploadService;

    /**
     * Handle of the pending record request, so a retry or onDestroy can unsubscribe it.
     */
    private Subscription secAddedSubscription;

    public static final int REQUEST_PHOTO = 1;

    private static final int MAX_PHOTOS = 30;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_banbreakcollect2;
    }

    /**
     * The three argument keys written here must match the keys initData reads back; id selects the
     * record to load, and parkedPhotoPath may be null.
     */
    public static IllegalCollectionBanBreak2Fragment newInstance(int parkedType, long id, String parkedPhotoPath) {
        Bundle bundle = new Bundle();
        bundle.putInt("parkedType", parkedType);
        bundle.putLong("id", id);
        bundle.putString("parkedPhotoPath", parkedPhotoPath);
        IllegalCollectionBanBreak2Fragment illegalCollectionBanBreak2Fragment = new IllegalCollectionBanBreak2Fragment();
        illegalCollectionBanBreak2Fragment.setArguments(bundle);
        return illegalCollectionBanBreak2Fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Thumbnails are decoded at imageWidth by imageWidth pixels, so the same dimension serves
        // as both width and height.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        illegalCollectionImageBeanList = new ArrayList<>();
        parkedType = getArguments().getInt("parkedType");
        id = getArguments().getLong("id");
        parkedPhotoPath = getArguments().getString("parkedPhotoPath");
        collectService = HttpFactory.getInstance(app).create(IllegalParkApi.class);
        // Record lookups use the service from create, while the multipart upload uses the separate
        // one built by createUpload.
        collectUploadService = HttpFactory.getInstance(app).createUpload(IllegalCollectApi.class);
    }

    @Override
    protected void initView(View view) {
        // mContext is the hosting Activity, so its decor view gives the whole window for measuring
        // the visible frame.
        View rootView = mContext.getWindow().getDecorView();
        // 设置输入框被遮住的情况
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // When the soft keyboard opens, the visible frame's bottom shrinks, for example
                // from 1920 to 1100. The fragment's root is then given a height of 1100 minus its
                // own top, so the content above the keyboard can still scroll.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = r.bottom - view.getTop();
                    view.setLayoutParams(params);
                }
            }
        });
        gl_photos2.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped position indexes straight into photos, which relies on gl_photos2
                // holding the new photos in the same newest-first order.
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // The retry path re-checks the network, and with no connection it leaves the error
                // state showing instead of starting a request.
                if(checkNetwork()) {
                    mLoadingView.showLoading();
                    loadSecAddInfo();
                }
            }
        });

        if(checkNetwork()) {
            loadSecAddInfo();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_photos:
                CameraActivity.start(this, REQUEST_PHOTO);
                break;
            case R.id.tv_confirm:
                // The enabled state is recomputed here instead of trusting the button, so a click
                // only submits when a record is loaded and at least one photo exists.
                if (refreshConfirmEnabled()) {
                    submitCollection();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{
                "PHOTO_PREVIEW_DELETE"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // The preview screen reports deleted photos by path, and this handler removes the newest
        // entry with that path from both parallel lists.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String path = intent.getStringExtra("photoPath");
            if (path == null) {
                return;
            }
            // The scan runs from the end of the list; the return after the first match means only
            // one entry is removed per broadcast.
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (path.equals(photos.get(i))) {
                    photos.remove(i);
                    photoTakeTimes.remove(i);
                    // A grid child is only removed when i is below the child count minus one, so
                    // the grid's last child is never removed here.
                    if (i < gl_photos2.getChildCount() - 1) {
                        gl_photos2.removeViewAt(i);
                    }
                    // Dropping below 30 photos shows the add-photo tile again.
                    if (photos.size() < MAX_PHOTOS) {
                        rl_photos.setVisibility(View.VISIBLE);
                    }

                    refreshConfirmEnabled();
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = mContext;
        // A cancelled camera screen or a result without data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO: {
                final String path = data.getStringExtra("photoPath");
                if (path == null) {
                    return;
                }
                // Inserting at index 0 keeps the lists newest-first: taking A and then B gives
                // photos [B, A] and times [tB, tA], which matches addViewAtStart on the grid.
                photos.add(0, path);
                final String time = DateUtils.getCurrentDateTime();
                photoTakeTimes.add(0, time);

                // The view is inflated against gl_photos only to get layout parameters; it is not
                // attached there, and it is added to gl_photos2 below.
                View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);

                ScaleImageView iv_photo = (ScaleImageView) child.findViewById(R.id.iv_banbreak);

                iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Glide.with(mContext)
                        .load(path)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv_photo);

                TextView tvTime = (TextView) child.findViewById(R.id.tv_time);
                tvTime.setText(DateUtils.formatTimeOfDay(time));

                gl_photos2.addViewAtStart(child);

                // At exactly 30 photos the add tile is hidden, so the camera cannot be opened for
                // a 31st photo.
                rl_photos.setVisibility(photos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                refreshConfirmEnabled();
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Any pending request is handed to unsubscribe() before the fragment goes away, as
        // loadSecAddInfo does before starting a new one.
        if(secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void loadSecAddInfo() {
        // Any earlier request is dropped first, so a retry cannot lead to two responses both
        // binding data.
        if(secAddedSubscription != null) {
            secAddedSubscription.unsubscribe();
        }
        // The network call runs on the io scheduler, and its result is delivered on the main
        // thread, because handleResult touches views.
        secAddedSubscription = collectService.getThroughSecAdd(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<BanbreakCollected>>() {
                    @Override
                    public void onNext(HttpResult<BanbreakCollected> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed call only shows the error state, whose retry listener set in
                        // onViewCreated can start the request again.
                        mLoadingView.showError();
                    }
                });
    }

    private void handleResult(HttpResult<BanbreakCollected> result) {
        if(result != null) {
            // Only code 0 with a non-null payload counts as success; a non-zero code shows the
            // error state and the server's message as a toast.
            if(result.code == 0 && result.data != null) {
                sv_root.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                collected = result.data;
                bindCollectedData();
            } else {
                mLoadingView.showError();
                showToast(result.msg);
            }
        } else {
            mLoadingView.showError();
        }
    }

    private void bindCollectedData() {
        tv_road.setText(getString(R.string.banRoadName, collected.roadName));
        if(collected.illegalCollect != null) {
            if(collected.illegalCollect.carNo != null) {
                String text = getString(R.string.banPlateNum, collected.illegalCollect.carNo);
                SpannableStringBuilder styledText = new SpannableStringBuilder(text);
                // The span colours the last carNo.length characters of the formatted text. For
                // example, "Plate: ABC123" has 13 characters and the plate has 6, so characters 7
                // to 13 are coloured; this lines up with the plate only when the format string
                // ends with it.
                styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_4281e8)), text.length() - collected.illegalCollect.carNo.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_plateNum.setText(styledText);
            }
        }
        if(collected.pictures != null) {
            // This list of server URLs is separate from photos, so previews of earlier pictures
            // open with the delete flag set to false and never send the delete broadcast.
            final ArrayList<String> imageUrls = new ArrayList<>();
            for (Picture picture : collected.pictures) {
                imageUrls.add(picture.imgUrl);
                View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);

                ScaleImageView iv_photo = (ScaleImageView) child.findViewById(R.id.iv_banbreak);

                iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.log("imageUrl " + picture.imgUrl);

                Glide.with(mContext)
                        .load(picture.imgUrl)
                        .fitCenter()
                        .override(imageWidth, imageWidth)
                        .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                        .into(iv_photo);
                TextView tvTime = (TextView) child.findViewById(R.id.tv_time);
                tvTime.setVisibility(View.VISIBLE);
                // Server pictures show their upload time in milliseconds, formatted as HH:mm:ss,
                // while new photos show the capture time string.
                tvTime.setText(DateUtils.formatMillis("HH:mm:ss", picture.uploadTime));
                gl_photos.addViewAtEnd(child);
            }
            gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    PhotoPreviewActivity.launch(mContext, imageUrls, position, false);
                }
            });
        }

        // The contains check stops the passed-in photo from being inserted twice if binding runs
        // more than once. Its recorded time is the moment of binding, not when it was taken.
        if (parkedPhotoPath != null && !photos.contains(parkedPhotoPath)) {
            photos.add(0, parkedPhotoPath);
            final String time = DateUtils.getCurrentDateTime();
            photoTakeTimes.add(0, time);

            View child = mInflater.inflate(R.layout.activity_banbreak_photo, gl_photos, false);

            ScaleImageView iv_photo = (ScaleImageView) child.findViewById(R.id.iv_banbreak);

            iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(mContext)
                    .load(parkedPhotoPath)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_photo);

            TextView tvTime = (TextView) child.findViewById(R.id.tv_time);
            tvTime.setText(DateUtils.formatTimeOfDay(time));

            gl_photos2.addViewAtStart(child);

            rl_photos.setVisibility(photos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
            // This is called after collected is set, so the button turns on as soon as both the
            // record and this photo are present.
            refreshConfirmEnabled();
        }
    }

    private void showEntryBackDialog() {
        final EntryBackDialog dialog = new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private boolean refreshConfirmEnabled() {
        // The button needs a loaded record with a non-null illegalCollect and at least one new
        // photo; the removal handler and camera result call this to keep the button in step.
        boolean enabled = collected != null && collected.illegalCollect != null && !photos.isEmpty();
        tv_confirm.setEnabled(enabled);
        return enabled;
    }

    private void submitCollection() {
        final IllegalCollectionBean illegalCollectionBean = new IllegalCollectionBean();
        final String loginUserId = AccountManager.getInstance().getUserIdString();
        illegalCollectionBean.setUserId(loginUserId);

        long time = System.currentTimeMillis();

        Map<String, String> map = new HashMap<>();
        // The server links the upload to the record through the id field, the same value stored as
        // onceId in the offline bean.
        map.put("id", String.valueOf(collected.illegalCollect.id));
        illegalCollectionBean.setOnceId(collected.illegalCollect.id);

        // The current time in milliseconds is passed to DateUtils as a decimal string to produce a
        // minute-precision creation time.
        illegalCollectionBean.setCreatTime(DateUtils.formatDateMinute("" + time));
        illegalCollectionBean.setType(parkedType);
        illegalCollectionBean.setCarNo(collected.illegalCollect.carNo);
        illegalCollectionBean.setAddress(collected.illegalCollect.address);

        // 图片
        final List<MultipartBean> photoFileParts = new ArrayList<>();
        StringBuilder photoTypes = new StringBuilder();
        StringBuilder photoTimes = new StringBuilder();
        illegalCollectionImageBeanList.clear();
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            // Only paths that still point to a regular file become upload parts and image rows; a
            // path with no file is left out of files, remarks and taketimes.
            if (file != null && file.isFile()) {
                photoFileParts.add(new MultipartBean("files", file));

                photoTypes.append(getString(R.string.parkedSecondPhoto));
                photoTimes.append(photoTakeTimes.get(i));

                // Separators go after every index except the last, so two usable photos give
                // remarks of the label twice, joined by a comma, and taketimes of "tB,tA".
                if (i != photos.size() - 1) {
                    photoTypes.append(",");
                    photoTimes.append(",");
                }

                IllegalCollectionImageBean illegalCollectionImageBean = new IllegalCollectionImageBean();
                illegalCollectionImageBean.setIllegalCollectionBean(illegalCollectionBean);
                // Each cached image row is saved with type 2 and the second-photo label, and it
                // keeps a reference to the shared bean so it can be stored with it.
                illegalCollectionImageBean.setType(2);
                illegalCollectionImageBean.setPath(photos.get(i));
                illegalCollectionImageBean.setImageName(getString(R.string.parkedSecondPhoto));
                illegalCollectionImageBean.setCreatTime(DateUtils.getCurrentDateTime());
                illegalCollectionImageBeanList.add(illegalCollectionImageBean);
            }
        }
        map.put("remarks", photoTypes.toString());
        map.put("taketimes", photoTimes.toString());

        final MapUploadDialog entryBackDialog;
        // Network types 3 and 4 go straight to the upload dialog, and type 0 diverts to the
        // offline save. Any other type shows a warning toast but still uploads.
        switch (AppUtils.getNetworkType((Context) mContext)) {
            case 3:
            case 4:
                break;
            case 0:
                // no connection: offer to cache the collection locally
                showToastResId(R.string.loadNetworkError);
                saveOffline(illegalCollectionBean, illegalCollectionImageBeanList);
                return;
            default:
                showToastResId(R.string.loadNetwork4GError);
                break;
        }

        entryBackDialog = new MapUploadDialog(mContext, map, photoFileParts) {

            @Override
            protected void onUpload(final MapUploadDialog uploadDialog, Map<String, RequestBody> map, List<MultipartBody.Part> fileParts) {
                // The map and file parts come from MapUploadDialog, built from the string map and
                // MultipartBeans passed to its constructor above.
                collectUploadService.saveThroughSec(map, fileParts)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> uploadResult) {
                                handleResult(uploadDialog, uploadResult);
                            }

                            @Override
                            public void onCompleted() {
                                // onCompleted closes the dialog whatever the code was, so a
                                // non-zero result shows its message and the dialog still closes.
                                uploadDialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                uploadDialog.cancel();
                                Logger.error(e);
                                // A transport failure offers to cache the same bean and image rows
                                // locally, so the collected data is kept.
                                saveOffline(illegalCollectionBean, illegalCollectionImageBeanList);
                            }
                        });
            }

            private void handleResult(MapUploadDialog uploadDialog, HttpResult<String> result) {
                if (result != null) {
                    if (result.code == 0) {
                        uploadDialog.cancel();
                        showToastResId(R.string.addSuccess);
                        // BANBREAK_COLLECTED is only broadcast for code 0; a failed upload never
                        // sends it.
                        sendLocalBroadcast(new Intent("BANBREAK_COLLECTED"));
                    } else {
                        showToast(result.msg);
                    }
                }
            }
        };

        entryBackDialog.show();
    }

    private void saveOffline(final IllegalCollectionBean bean, final List<IllegalCollectionImageBean> images) {
        final CacheDialog dialog = new CacheDialog(mContext);
        dialog.setListener(new CacheDialog.CacheActionListener() {
            @Override
            public void onConfirm(CacheDialog dialog) {
                // The bean is saved before its image rows, and the success toast and broadcast
                // depend only on bean.save().
                if (bean.save()) {
                    LitePal.saveAll(images);
                    showToast("保存数据成功");
                    sendLocalBroadcast(new Intent("SAVE_ILLEGAL_COLLECTION_CACHE"));
                }
            }

            @Override
            public void onCancel(CacheDialog dialog) {
                // Declining the cache calls submitCollection again, which re-reads the network
                // type; if there is still no connection, this dialog appears again.
                submitCollection();
            }
        });
        dialog.show();
    }

}
