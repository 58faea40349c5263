/*
 * Edits one vehicle's carriage-hopper value and its single photo, then submits both in one
 * multipart request. The caller passes the vehicle id, current value and current image through
 * start. The text watcher, the photo picker result and the PHOTO_PREVIEW_DELETE broadcast each set
 * a dirty flag. Those flags enable the confirm button and decide whether leaving needs a
 * confirmation dialog. commit builds the request from the trimmed text, the chosen local file and
 * the old image id. On a success code it returns the server's image, the value and a replace flag
 * to the caller.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.VehicleService;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.SimpleTextWatcher;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 编辑车厢
 */
@PageConfig(priority = R.layout.activity_carhopperedit)
public class CarHopperEditActivity extends BaseToolbarActivity {
    /**
     * Request code for the photo picker; the picker's "photoPaths" result is handled in
     * onActivityResult.
     */
    public static final int REQUEST_PHOTO = 1;

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    public EditText et_carHopper;
    @FieldOption(required = true)
    public TextView tv_carHopper;
    @FieldOption(required = true)
    public ImageView iv_carHopper;
    @FieldOption(required = true)
    public View tv_confirm;

    private VehicleService keyCarService;

    private Subscription subscription;
    /**
     * True only while the trimmed text is non-empty and differs from the original value.
     */
    private boolean carHopperEdited; // 输入框是否编辑
    /**
     * Set once an image is picked or deleted in this session; it is never reset.
     */
    private boolean imgEdited; // 是否改变图片
    private String vehicleid;
    private String carHopper;
    /**
     * Local file chosen in the picker but not yet uploaded; null when none is pending.
     */
    private String photoPath;// 新图片
    /**
     * Server image record passed in by the caller. Its URLs are cleared in place when the preview
     * reports deleting that image.
     */
    private KeyCarInfo.KeyCarImg keyCarImg;
    /**
     * Pixel size of the square the thumbnail is resized to; imgCornner is the rounded-corner
     * radius in pixels.
     */
    private int imageWidth;
    private int imgCornner;

    public static void start(Activity activity, String vehicleid, String carHopper, KeyCarInfo.KeyCarImg keyCarImg, int requestCode) {
        // With no vehicle id the call returns silently and no screen is opened.
        if (vehicleid == null) {
            return;
        }
        Intent intent = new Intent(activity, CarHopperEditActivity.class);
        intent.putExtra("vehicleid", vehicleid);
        intent.putExtra("carHopper", carHopper);
        intent.putExtra("keyCarImg", keyCarImg);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        keyCarService = HttpFactory.getInstance(app).create(VehicleService.class);

        vehicleid = getIntent().getStringExtra("vehicleid");
        carHopper = getIntent().getStringExtra("carHopper");
        keyCarImg = (KeyCarInfo.KeyCarImg) getIntent().getSerializableExtra("keyCarImg");

        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
    }

    @Override
    protected void bindViews(View rootView) {
        et_carHopper.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is compared after trimming. With an original value of "1.2", typing "
                // 1.2 " leaves carHopperEdited false, while clearing the box also gives false.
                String hopper = s.toString().trim();
                boolean empty = TextUtils.isEmpty(hopper);
                // The selected state marks the field as filled, for example to change its
                // background.
                et_carHopper.setSelected(!empty);
                carHopperEdited = !hopper.equals(carHopper) && !empty;
                updateConfirmState();
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.edit));
        if (carHopper != null) {
            et_carHopper.setText(carHopper);
        }
        // The existing image counts as present when its watermarked URL is set. The thumbnail URL
        // is loaded after prefixing the base string from getService().
        if (keyCarImg != null && keyCarImg.mediaThumbWaterUrl != null) {// 有图片
            tv_carHopper.setVisibility(View.GONE);
            iv_carHopper.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(HttpFactory.getInstance(app).getService() + keyCarImg.mediaThumbUrl)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_carHopper);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Unsaved text or image changes first ask for confirmation; otherwise the screen
                // closes directly.
                if (carHopperEdited || imgEdited) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tv_carHopper:
                // Opens the picker for a single image; the result arrives with REQUEST_PHOTO.
                PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO, 1, true, null);
                break;
            case R.id.iv_carHopper:
                ArrayList<String> list = new ArrayList<>();
                // The server image takes precedence over a newly picked local file while its
                // watermarked URL is still set. If neither exists, an empty list is passed.
                if (keyCarImg!=null && keyCarImg.mediaThumbWaterUrl != null) {
                    Logger.log("url " + keyCarImg.mediaUrl);
                    list.add(keyCarImg.mediaUrl);
                }else if (photoPath != null){
                    list.add(photoPath);
                }
                PhotoPreviewActivity.launchFromContext(mContext, list, 0);
                break;
            case R.id.tv_confirm:
                commit();
                break;
        }
    }

    /**
     * 提示退出Dialog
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

    @Override
    protected String[] getBroadcastActions() {
        // Subscribes to the broadcast sent when an image is deleted in the preview screen.
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String deleteLocalPath = intent.getStringExtra("photoPath");
            if (deleteLocalPath != null) {
                boolean show = false;
                // The deleted path is matched first against the server image, whose URLs are then
                // all cleared, and otherwise against the pending local file. Either match shows
                // the add-photo placeholder again and marks the image as edited.
                if (keyCarImg != null && deleteLocalPath.equals(keyCarImg.mediaUrl)) {
                    keyCarImg.mediaThumbWaterUrl = null;
                    keyCarImg.mediaThumbUrl = null;
                    keyCarImg.mediaUrl = null;
                    show = true;
                }else if (deleteLocalPath.equals(photoPath)){// 删除还没有提交的图片
                    photoPath = null;
                    show = true;
                }

                if (show){
                    iv_carHopper.setImageDrawable(null);
                    iv_carHopper.setVisibility(View.GONE);
                    tv_carHopper.setVisibility(View.VISIBLE);
                    imgEdited = true;
                    updateConfirmState();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers or results without data are ignored and leave the current image in
        // place.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_PHOTO) {
            ArrayList<String> photoPaths = data.getStringArrayListExtra("photoPaths");
            if (photoPaths == null || photoPaths.isEmpty()) return;
            // Only the first path is used, matching the single-image picker; the image is shown
            // with the same crop and rounded corners as the server image.
            photoPath = photoPaths.get(0);

            tv_carHopper.setVisibility(View.GONE);
            iv_carHopper.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(photoPath)
                    .fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(iv_carHopper);
            imgEdited = true;
            updateConfirmState();
        }
    }

    private void updateConfirmState() {
        // Confirm is enabled while either flag is set. The text flag goes back to false if the
        // edit is undone, but the image flag stays true.
        tv_confirm.setEnabled(carHopperEdited || imgEdited);
    }

    private void commit() {
        final String carHopper = et_carHopper.getText().toString().trim();
        // Nothing is sent when the text is empty, even if only the image changed.
        if (TextUtils.isEmpty(carHopper)) {
            return;
        }
        Map<String, RequestBody> params = new HashMap<>();
        params.put("vehicleId", RequestBody.create(null, vehicleid));
        params.put("carriageOutsideH", RequestBody.create(null, carHopper));

        MultipartBody.Part imgFile = null;
        boolean isReplace = false;
        // oldImgId is sent when a server image record exists and either its image was deleted or a
        // new file replaces it. Example: image deleted with no new file gives oldImgId and no
        // file, and isReplace is true. A changed text alone gives neither, and isReplace is false.
        if (keyCarImg != null && (keyCarImg.mediaThumbWaterUrl == null || photoPath != null)) {// 原来没有图片(add)  或者图片改变过(update)
            params.put("oldImgId", RequestBody.create(null, keyCarImg.id));
            isReplace = true;
        }
        if (photoPath != null) {
            File file = new File(photoPath);
            RequestBody imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            imgFile = MultipartBody.Part.createFormData("imgFile", file.getName(), imageBody);
            // Any upload of a new file counts as a replacement, even when there was no previous
            // image record.
            isReplace = true;
        }


        // Copied to a final local so the anonymous subscriber can read it.
        final boolean finalReplace = isReplace;
        subscription = keyCarService.updateReportInfo(params, imgFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<KeyCarInfo.KeyCarImg>>() {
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
                        showShortToastRes(R.string.commitError);
                    }

                    @Override
                    public void onNext(HttpResult<KeyCarInfo.KeyCarImg> result) {
                        handleResult(result);
                    }

                    private void handleResult(HttpResult<KeyCarInfo.KeyCarImg> result) {
                        if (result != null) {
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess1);
                                Intent intent = new Intent();
                                if (result.data != null) {
                                    // The returned image is tagged with resType "40" before it is
                                    // handed back to the caller.
                                    result.data.resType = "40";
                                }
                                intent.putExtra("keyCarImg", result.data);
                                // The trimmed value that was sent is returned, not the original
                                // extra.
                                intent.putExtra("carHopper", carHopper);
                                intent.putExtra("isReplace", finalReplace);
                                Logger.log("result isReplace " + finalReplace);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // A non-zero code shows the server's message and keeps the screen
                                // open for another attempt.
                                showShortToast(result.msg);
                            }
                        } else {
                            showShortToastRes(R.string.commitError);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops delivery of a pending response, so its callbacks do not touch views after the
        // activity is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
