/*
 * Collects evidence for one parking place and uploads it. The evidence is a scene photo, a plate
 * photo, up to 30 extra photos and a typed plate number. launch passes the place ID and number as
 * extras, and initData reads them and builds the parking API client. The photo paths, the two
 * parallel extra-photo lists and the plate flags are shared by the click handler,
 * onActivityResult, the preview-delete broadcast and commit. Confirm is enabled only when the
 * plate text is valid and both the scene and plate photos exist. Local photo files are deleted
 * after a successful upload and again in onDestroy.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.ParkingApi;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;

import app.util.AppUtils;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.DateUtils;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.UploadDialog2;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.http.SmartParkingTokenInterceptor;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ParkingCheckDialog;

import rx.Observable;
import rx.Subscriber;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 采集页面
 */
@PageConfig(priority = R.layout.activity_smart_parking_collect)
public class SmartParkingCollectActivity extends BaseToolbarActivity {
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_SEARCH = 4;
    /**
     * Static, so its value carries over to later instances of this screen. When true, a typed
     * plate that passes isCarNo triggers a server first-park check in the text watcher. The plate
     * recognition result and some in-field edits change it.
     */
    public static boolean isFirstPark = true;
    /**
     * Extra-photo thumbnails are inserted at child index 2, so grid position minus 2 is the index
     * into morePhotos.
     */
    @FieldOption
    private GridLayout gl_photos;
    private static final int REQUEST_PHOTO_MORE = 2;
    private static final int REQUESTCODE_PLATE = 3;

    private static final int REQUESTCODE_PLATE_NEW = 6;
    private static final int REQUESTCODE_HANDLE = 5;

    private static final String TAG = "ParkedCollectActivity";

    /**
     * Once morePhotos reaches this size, the add-photo tile rl_photos is hidden.
     */
    private static final int MAX_PHOTOS = 30;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_confirm;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private ScrollView sv_root;

    @FieldOption
    private EditText et_plateNum;
    @FieldOption(required = true)
    private TextView tv_scanPlate;
    @FieldOption(required = true)
    private ImageView iv_plate;
    @FieldOption(required = true)
    private ImageView iv_parked;
    @FieldOption(required = true)
    private TextView tv_plate;
    @FieldOption(required = true)
    private TextView tv_tag;
    @FieldOption(required = true)
    private TextView tv_accident;

    @FieldOption(required = true)
    private View rl_photos;

    /**
     * Set only by the debounced text handler. It is true when the trimmed, uppercased text passes
     * isCarNo, and it is one of the three conditions for confirm.
     */
    private boolean isPlateEdited;
    private String parkedPhotoPath;
    private String platePhotoPath;


    /**
     * 停车点ID
     */
    String pkParkplaceId;
    /**
     * When true, commit sends platePhotoPath as a string parameter instead of a file. In this
     * class it is only ever set to false.
     */
    private boolean platePhotoPathFromCutUrl = false;
    /**
     * Holds the same value as platePhotoPath once a plate photo is taken. Previews use it, and
     * delete broadcasts are matched against it.
     */
    private String plateAbsoluteUrl;
    private String parkedCurrentTime;
    private String plateCurrentTime;
    /**
     * morePhotos and morePhotoTakeTimes are kept index-aligned, newest first, because both receive
     * inserts at 0 and removals at the same index.
     */
    private ArrayList<String> morePhotos = new ArrayList<>();
    private ArrayList<String> morePhotoTakeTimes = new ArrayList<>();

    /**
     * Last bottom of the visible window frame, so the root view is resized only when that bottom
     * actually moves.
     */
    private int mLastHeight;
    private ParkingApi mParkingService;
    private String placenum;
    private String carColor;
    @FieldOption
    private LoadingView mLoadingView;
    private int imgCornner;
    private int imageWidth;

    /**
     * Local photo files to delete. commit rebuilds it with the files it uploads, and onDestroy
     * appends whatever paths are still held.
     */
    ArrayList<String> deltePicPath = new ArrayList<>();

    /**
     * The extra keys here must match the ones initData reads back.
     */
    public static void launch(Context context,
                              String pkParkPlaceId,//停车点ID
                              String placeNum) {
        Intent intent = new Intent(context, SmartParkingCollectActivity.class);
        intent.putExtra("pkParkplaceId", pkParkPlaceId);
        intent.putExtra("placenum", placeNum);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedIns) {
        // Thumbnails are loaded as imageWidth-square bitmaps with imgCornner-radius rounded
        // corners.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
        pkParkplaceId = getIntent().getStringExtra("pkParkplaceId");
        placenum = getIntent().getStringExtra("placenum");
        // This single client serves the first-park check, the plate recognition and the final
        // saveParkProcess upload.
        mParkingService = HttpFactory.getInstance(app).createSmartParking(ParkingApi.class);
    }

    @Override
    protected void bindViews(View view) {


        final View activityRootView = getWindow().getDecorView();
        // Keeps the root view's bottom at the visible frame's bottom, for example while the soft
        // keyboard is shown. With view top 200 and frame bottom 1800 the height becomes 1600, and
        // if the keyboard raises the bottom to 1000 it becomes 800.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams p = view.getLayoutParams();
                    p.height = r.bottom - view.getTop();
                    view.setLayoutParams(p);
                }
            }
        });
        // Builds the preview list in the order scene, plate, extras. With both photos present,
        // position 2 (the newest extra) becomes 0 + 2 = 2, which is morePhotos[0] in allPhotos.
        // With only the plate photo present it becomes 1.
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                int selectedIndex = position - 2;

                ArrayList<String> allPhotos = new ArrayList<>();
                if (parkedPhotoPath != null) {
                    allPhotos.add(parkedPhotoPath);
                    selectedIndex++;
                }
                if (plateAbsoluteUrl != null) {
                    allPhotos.add(plateAbsoluteUrl);
                    selectedIndex++;

                }
                allPhotos.addAll(morePhotos);

                PhotoPreviewActivity.launchFromContext(mContext, allPhotos, selectedIndex);
            }
        });
        EditTextChangeSource textChangeSource = new EditTextChangeSource();
        textChangeSource.bind(et_plateNum);
        // The 1000 ms debounce means validation runs once typing pauses, not on every keystroke.
        // Errors are ignored.
        Observable.create(textChangeSource)
                .debounce(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        handlePlateText(s);
                    }

                    private void handlePlateText(String s) {
                        // Trimming and uppercasing here let a lowercase or space-padded entry
                        // still count as a valid plate.
                        isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
                        // The field's selected state is toggled to match plate validity.
                        et_plateNum.setSelected(isPlateEdited);

                        updateConfirmButton();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        et_plateNum.setTransformationMethod(new PlateTransformationMethod(true));
        // Adds a second, non-debounced listener that issues the server first-park check.
        addPlateTextWatcher();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.plot_num) + placenum);
    }

    /**
     * 事件处理
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Returns straight away only when there is no plate text, no plate photo and no scene
            // photo. Otherwise it asks for confirmation, the same rule as onBackPressed.
            case R.id.iv_return: {

                if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
                        && TextUtils.isEmpty(parkedPhotoPath)) {
                    finish();
                } else {
                    showBackDialog();
                }
                break;
            }


            // Both the scan button and the plate placeholder open the scanner with
            // REQUESTCODE_PLATE. Its result is handled in onActivityResult.
            case R.id.tv_scanPlate://这里是扫描拍摄车牌
            case R.id.tv_plate: {
                SmartParkingCollectScanActivity.launchWithPlate(mContext, 1, false, REQUESTCODE_PLATE, true, placenum);
                break;
            }

            // The preview list uses the order scene, plate, extras, so the plate sits at index 1
            // when a scene photo exists and at 0 otherwise.
            case R.id.iv_plate: {
                if (plateAbsoluteUrl != null) {
                    int selectedIndex = 0;
                    ArrayList<String> nList = new ArrayList<String>(morePhotos.size() + 2);
                    if (parkedPhotoPath != null) {
                        nList.add(parkedPhotoPath);
                        selectedIndex++;
                    }
                    nList.add(plateAbsoluteUrl);
                    if (!morePhotos.isEmpty()) {
                        nList.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, nList, selectedIndex);
                }
                break;
            }
            // The scene photo is always first in the list, so the preview opens at index 0.
            case R.id.iv_parked: {
                if (parkedPhotoPath != null) {
                    ArrayList<String> nList = new ArrayList<String>(morePhotos.size() + 2);
                    nList.add(parkedPhotoPath);
                    if (plateAbsoluteUrl != null) {
                        nList.add(plateAbsoluteUrl);
                    }
                    if (!morePhotos.isEmpty()) {
                        nList.addAll(morePhotos);
                    }
                    PhotoPreviewActivity.launchFromContext(mContext, nList, 0);
                }
                break;
            }

            // The scene photo and the extra photos come from the same camera screen. The request
            // code decides which field the result fills.
            case R.id.tv_accident: {
                SmartParkingCameraActivity.startForResult(mContext, REQUEST_PHOTO,placenum);
                break;
            }

            case R.id.rl_photos: {
                SmartParkingCameraActivity.startForResult(mContext, REQUEST_PHOTO_MORE,placenum);
                break;
            }
            case R.id.tv_confirm: {
                // updateConfirmButton refreshes the enabled state and gives the completeness
                // check. The network check comes before commit, which does its own type check as
                // well.
                if (updateConfirmButton()) {
                    if (!checkNetworkAvailable()) {
                        break;
                    }

                    commit();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Subscribes to preview-screen deletions, which arrive in onBroadcastReceived.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // The deleted path is matched against the plate photo, then the scene photo, then the
        // extras. Clearing the plate also drops carColor, because that came from recognising this
        // photo.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String photoPath = intent.getStringExtra("photoPath");
            if (photoPath == null) {
                return;
            }
            if (photoPath.equals(plateAbsoluteUrl)) {
                platePhotoPath = null;
                plateAbsoluteUrl = null;
                plateCurrentTime = null;
                tv_plate.setVisibility(View.VISIBLE);
                iv_plate.setImageDrawable(null);
                iv_plate.setVisibility(View.GONE);
                carColor = null;
                updateConfirmButton();
            } else if (photoPath.equals(parkedPhotoPath)) {  //现场照片
                parkedPhotoPath = null;
                parkedCurrentTime = null;
                tv_accident.setVisibility(View.VISIBLE);
                iv_parked.setImageDrawable(null);
                iv_parked.setVisibility(View.GONE);
                updateConfirmButton();
            } else {
                // Searches backwards for the match and removes the same index from both parallel
                // lists. k is then shifted by 2 to the grid position: k 0 maps to child 2. The
                // view is removed only when that position is below the last child index. The break
                // ends the loop, so changing k is harmless.
                for (int k = morePhotos.size() - 1; k >= 0; k--) {
                    if (photoPath.equals(morePhotos.get(k))) {
                        morePhotos.remove(k);
                        morePhotoTakeTimes.remove(k);
                        k += 2;   //因为morephoto页面index + 2才是后面几张照片
                        if (k < gl_photos.getChildCount() - 1)
                            gl_photos.removeViewAt(k);
                        // Uses the literal 30, which equals MAX_PHOTOS, to show the add tile
                        // again.
                        if (morePhotos.size() < 30) {
                            rl_photos.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or data-less results are ignored, and each case returns early when the camera
        // sent no photoPath.
        if (resultCode == RESULT_OK && data != null) {
            String photoPath;
            switch (requestCode) {
                // Stores the scene photo and its time, swaps the placeholder for the thumbnail,
                // then re-evaluates confirm because the scene photo is one of its conditions.
                case REQUEST_PHOTO: { // 添加现场照止
                    photoPath = data.getStringExtra("photoPath");
                    if (photoPath == null) {
                        return;
                    }
                    parkedPhotoPath = photoPath;
                    parkedCurrentTime = DateUtils.getCurrentDateTime();

                    tv_accident.setVisibility(View.GONE);
                    iv_parked.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(parkedPhotoPath).centerCrop()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)
                            }).into(iv_parked);
                    updateConfirmButton();
                    break;
                }
                case REQUEST_PHOTO_MORE: {
                    photoPath = data.getStringExtra("photoPath");
                    if (photoPath == null) {
                        return;
                    }
                    // Inserting at 0 in both lists, and the view at grid index 2, keeps grid order
                    // equal to list order (newest first). The click and delete index arithmetic
                    // depends on this.
                    morePhotos.add(0, photoPath);
                    morePhotoTakeTimes.add(0, DateUtils.getCurrentDateTime());

                    View view = mInflater.inflate(R.layout.public_morephoto_collect, null);
                    ImageView moreImage = (ImageView) view.findViewById(R.id.iv_more);
                    Glide.with(mContext).load(photoPath).centerCrop()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)
                            }).into(moreImage);
                    gl_photos.addViewAtIndexTwo(view);

                    // The tile hides once the list reaches 30; at 29 it stays visible.
                    rl_photos.setVisibility(morePhotos.size() < MAX_PHOTOS ? View.VISIBLE : View.GONE);
                    break;
                }
                // A scanned plate photo always counts as a file upload, so the cut-URL flag is
                // reset to false.
                case REQUESTCODE_PLATE: { // 拾取车牌照片
                    photoPath = data.getStringExtra("photoPath");
                    if (photoPath == null) {
                        return;
                    }
                    platePhotoPath = photoPath;
                    platePhotoPathFromCutUrl = false;
                    plateAbsoluteUrl = platePhotoPath;
                    plateCurrentTime = DateUtils.getCurrentDateTime();
                    tv_plate.setVisibility(View.GONE);

                    iv_plate.setVisibility(View.VISIBLE);

                    Glide.with(mContext).load(platePhotoPath).centerCrop()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)
                            }).into(iv_plate);

                    updateConfirmButton();
                    // Recognition is attempted only when online. Otherwise the plate number has to
                    // be typed by hand.
                    if (AppUtils.isNetworkAvailable(mContext)) {
                        uploadPlate(photoPath);
                    }
                    break;
                }
                case REQUESTCODE_PLATE_NEW:{

                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves directly only when nothing has been entered; the same rule as the return button.
        if (TextUtils.isEmpty(et_plateNum.getText()) && TextUtils.isEmpty(platePhotoPath)
                && TextUtils.isEmpty(parkedPhotoPath)) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }
    }

    /**
     * Collects any photos still referenced and deletes them, so photos taken here are discarded
     * whenever the screen ends. After a successful commit the same paths can appear twice.
     * File.delete on a file that is already gone just returns false.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(parkedPhotoPath)) {
            deltePicPath.add(parkedPhotoPath);
        }
        if (!TextUtils.isEmpty(platePhotoPath)) {
            deltePicPath.add(platePhotoPath);
        }
        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                deltePicPath.add(morePhotos.get(i));
            }
        }
        if (deltePicPath.size() > 0) {
            deletePictures(deltePicPath);
        }
    }

    /**
     * 判断数据是否完整
     */
    private boolean updateConfirmButton() {
        // Checks platePhotoPath, not the plate number. The plate number comes in through
        // isPlateEdited after the debounce, so confirm can lag up to a second behind typing.
        boolean b = isPlateEdited && platePhotoPath != null && parkedPhotoPath != null ;
        tv_confirm.setEnabled(b);
        return b;
    }

    public void addPlateTextWatcher() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "onTextChanged: s = " + s + ", start = " + start + ", before = " + before + ", count = " + count);
                // Sets the flag for edits that insert text after position 0. Typing a second
                // character (start 1, count 1) sets it. Deleting (count 0) or replacing the whole
                // text via setText (start 0) does not.
                if (start != 0 && count != 0) {
                    isFirstPark = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e(TAG, "afterTextChanged = "+s);
                // Unlike the debounced handler, this checks the raw text without trimming or
                // uppercasing.
                if (!PhoneUtils.isCarNo(s.toString())) {
                    return;
                }

                // The flag is not cleared here, so each later change that still passes isCarNo
                // while it is true sends another request.
                if (isFirstPark) {
                    mParkingService.isFirstPark(et_plateNum.getText().toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<HttpResult<Boolean>>() {
                                @Override
                                public void onStart() {
                                    showProgressDialog();
                                }

                                @Override
                                public void onCompleted() {

                                    dismissProgressDialog();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dismissProgressDialog();
                                }

                                @Override
                                public void onNext(HttpResult<Boolean> booleanHttpResult) {
                                    handleResult(booleanHttpResult);
                                }

                                private void handleResult(HttpResult<Boolean> result) {
                                    // Only a code-1 response whose data is true opens the parking
                                    // check dialog. Other results just close the progress dialog.
                                    if (result != null && result.code == 1) {
                                        if (result.data != null && result.data == true) {
                                            dismissProgressDialog();
                                            new ParkingCheckDialog(SmartParkingCollectActivity.this).show(SmartParkingCollectActivity.this);
                                        }
                                    }
                                }
                            });
                }
            }
        };
        et_plateNum.addTextChangedListener(watcher);
    }


    private void showBackDialog() {
        EntryBackDialog dialog = new EntryBackDialog(mContext);
        // Confirming finishes the screen, and onDestroy then deletes the photos still held.
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    private void commit() {
        int networkType = AppUtils.getNetworkType(mContext);
        // Type 0 stops the commit with a network error toast.
        if (networkType == 0) {
            showShortToastRes(R.string.loadNetworkError);
            return;
        }
        // Network types other than 3 and 4 only get a warning; the upload still goes on
        switch (networkType) {
            case 3:
            case 4:
                break;
            default:
                showShortToastRes(R.string.loadNetwork4GError);
                break;
        }
        // Normalised the same way as the debounced validity check.
        String plateNum = et_plateNum.getText().toString().trim().toUpperCase();

        // Rebuilt with exactly the files added below, so a successful upload deletes only what was
        // sent.
        deltePicPath.clear();
        final ArrayList<MultipartBean> fileList = new ArrayList<>();
        ArrayList<String> typeList = new ArrayList<>();

        // 现场
        File file;
        // Confirm enables commit only when parkedPhotoPath and platePhotoPath are both non-null,
        // which new File needs. The null test can never fail, so only isFile decides whether the
        // photo is attached.
        if ((file = new File(parkedPhotoPath)) != null && file.isFile()) {
            fileList.add(new MultipartBean("files", file));
            deltePicPath.add(parkedPhotoPath);

            // typeList stays parallel to fileList: "0" for the scene photo and the extras, "2" for
            // the plate photo, in the order scene, plate, extras.
            typeList.add("0");
        }

        // 车牌
        if (!platePhotoPathFromCutUrl) {//不是切图
            // When the plate came from a cut URL, no file is attached, and the dialog receives
            // platePhotoPath as a string instead.
            if ((file = new File(platePhotoPath)) != null && file.isFile()) {
                fileList.add(new MultipartBean("files", file));
                deltePicPath.add(platePhotoPath);
                typeList.add("2");
            }
        }

        if (!morePhotos.isEmpty()) {
            for (int i = 0; i < morePhotos.size(); i++) {
                if ((file = new File(morePhotos.get(i))) != null && file.isFile()) {
                    fileList.add(new MultipartBean("files", file));
                    deltePicPath.add(morePhotos.get(i));
                    typeList.add("0");

                }
            }
        }
        // UploadDialog2 builds the request bodies from these arguments and calls onUpload. An
        // empty string stands in for a missing cut-plate path or color.
        final UploadDialog2 dialog = new UploadDialog2
                (mContext, pkParkplaceId,

                        platePhotoPathFromCutUrl == true ? platePhotoPath : "",
                        plateNum, typeList, fileList, carColor != null ? carColor : "") {
                    @Override
                    protected void onUpload(final UploadDialog2 dialog, RequestBody typeParam, RequestBody carNoParam, RequestBody pkParkplaceId, List<RequestBody> list, List<MultipartBody.Part> listFile, RequestBody parkPlaceNo) {

                        mParkingService.saveParkProcess(typeParam, listFile, list, carNoParam, pkParkplaceId, parkPlaceNo)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<HttpResult>() {

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onCompleted() {
                                        // The upload dialog is cancelled on every completion or
                                        // error path, including a null result.
                                        dialog.cancel();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        dialog.cancel();
                                        showShortToastRes(R.string.commitError);
                                        Logger.error(e);

                                    }

                                    @Override
                                    public void onNext(HttpResult result) {
                                        handleResult(result);
                                    }

                                    private void handleResult(HttpResult<?> result) {
                                        // Code 1 shows success, notifies listeners with
                                        // SMART_PARK_OBTAIN, deletes the uploaded files and
                                        // closes. Code 99 also broadcasts and closes, leaving the
                                        // deletion to onDestroy. Any other code shows the server
                                        // message and keeps the form open for another try.
                                        if (result != null) {
                                            if (result.code == 1) {
                                                showShortToastRes(R.string.commitSuccess);
                                                dialog.cancel();

                                                sendBroadcast(new Intent("SMART_PARK_OBTAIN"));
                                                deletePictures(deltePicPath);
                                                finish();
                                            } else if (result.code == 99) {
                                                showShortToast("取证失败，请刷新后重试");
                                                dialog.cancel();
                                                sendBroadcast(new Intent("SMART_PARK_OBTAIN"));
                                                finish();
                                            } else {
                                                dialog.cancel();
                                                showShortToast(result.message);
                                            }
                                        }
                                    }
                                });


                    }
                };
        dialog.show();


    }


    /**
     * The return value of delete is ignored, so a path that cannot be deleted is skipped silently.
     */
    public void deletePictures(ArrayList<String> delteteList) {
        for (String imgPath : delteteList) {
            new File(imgPath).delete();
        }
    }

    /**
     * Returns the form to its empty state. setText("") passes through the debounced handler, which
     * re-evaluates isPlateEdited. Both extra-photo lists are cleared together and the grid's
     * middle views are recycled.
     */
    private void reset() {
        et_plateNum.setText("");
        carColor = null;

        parkedPhotoPath = null;
        platePhotoPath = null;
        plateAbsoluteUrl = null;
        morePhotos.clear();
        morePhotoTakeTimes.clear();

        parkedCurrentTime = null;
        plateCurrentTime = null;

        gl_photos.recycleMiddleViews();

        tv_plate.setVisibility(View.VISIBLE);
        iv_plate.setImageDrawable(null);

        iv_plate.setVisibility(View.GONE);
        tv_accident.setVisibility(View.VISIBLE);
        iv_parked.setImageDrawable(null);
        iv_parked.setVisibility(View.GONE);

        tv_confirm.setEnabled(false);

    }

    /**
     * Sends the plate photo as multipart part "file" with type "1". An 8-second timeout turns a
     * slow reply into onError, which shows the upload-timeout toast.
     */
    private void uploadPlate(String photoPath) {
        if (photoPath != null) {
            File file = new File(photoPath);
            if (file.isFile() && file.exists()) {
                RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
                RequestBody typeBody = RequestBody.create(null, "1");

                mParkingService.identifyImage(typeBody, part)

                        .timeout(8, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<IdentifyResult>>() {
                            @Override
                            public void onStart() {
                                showProgressDialog();
                            }

                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                                Logger.error(e);
                                showShortToastRes(R.string.uploadTimeout);
                            }

                            @Override
                            public void onNext(HttpResult<IdentifyResult> identifyResultHttpResult) {
                                handleResult(identifyResultHttpResult);
                            }

                            private void handleResult(HttpResult<IdentifyResult> result) {

                                if (result != null && result.code == 1 && result.data != null) {

                                    IdentifyResult identifyResult = result.data;
                                    // cutImageUrl is only tested for presence here. It is not
                                    // stored, and the cut-URL flag stays false.
                                    if (identifyResult != null && identifyResult.cutImageUrl != null) {
                                        if (identifyResult.isFristPark == true) {
                                            new ParkingCheckDialog(SmartParkingCollectActivity.this).show(SmartParkingCollectActivity.this);
                                            isFirstPark = false;
                                        } else {
                                            isFirstPark = true;
                                        }
                                        // This second branch sets the final flag value. A valid
                                        // recognised plate leaves it false, so the setText below
                                        // does not send another first-park request through the
                                        // watcher.
                                        if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                                            isFirstPark = false;
                                        } else {
                                            isFirstPark = true;
                                        }
                                        plateCurrentTime = DateUtils.getCurrentDateTime();
                                        // Setting the text also starts the debounced validity
                                        // check, which later sets isPlateEdited.
                                        et_plateNum.setText(identifyResult.carNo);
                                        carColor = identifyResult.color;
                                        et_plateNum.setSelection(et_plateNum.getText().length());

                                        tv_plate.setVisibility(View.GONE);
                                        iv_plate.setVisibility(View.VISIBLE);

                                        Glide.with(mContext).load(platePhotoPath).centerCrop()
                                                .override(imageWidth, imageWidth)
                                                .transform(new BitmapTransformation[]{new CenterCrop(mContext), new RoundedCornersTransformation(mContext, imgCornner)}).into(iv_plate);


                                        // Called now for the photo condition. The plate condition
                                        // is updated once the debounce fires.
                                        updateConfirmButton();
                                    } else {
                                        showShortToastRes(R.string.uploadTimeout);
                                    }
                                } else if (result != null) {
                                    // A token-related code shows the interceptor's token message
                                    // instead of the server message.
                                    if (SmartParkingTokenInterceptor.isToken(result.code)) {
                                        showShortToast(SmartParkingTokenInterceptor.tokeString());
                                    } else {
                                        showShortToast(result.message);
                                    }
                                } else {
                                    showShortToastRes(R.string.uploadTimeout);
                                }
                            }
                        });
            }
        }
    }


}
