/*
 * Collects one traffic violation record on a single screen: photos, a video, the time, the plate,
 * the address, owner and driver details, the chosen rules and a remark. It then posts them as a
 * flat string map through lawService.saveJointLaw. Each picker is started with one of the
 * REQUESTCODE_ constants, and onActivityResult routes the returned extra back into the matching
 * field or text box. The confirm button stays enabled only while both isPlateEdited and
 * isAddressEdited hold, so the text watchers, the location callback and the result handlers all
 * end in refreshConfirmState. On open, a location fix fills the address, and leaving the screen
 * asks for confirmation whenever hasInput finds something entered.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.JointLawService;
import app.api.LocationHelper;

import app.util.DateUtils;
import app.util.PhoneUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.IllegalRule;
import com.tornerel.trafficpolice.bean.ImgUpload;
import com.tornerel.trafficpolice.bean.LocationAddress;
import com.tornerel.trafficpolice.bean.VideoUpload;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.LawTimeDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;
import com.tornerel.trafficpolice.widget.ToastUtil;
import com.tornerel.trafficpolice.widget.SimpleTextWatcher;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_law)
public class LawActivity extends BaseToolbarActivity {

    /**
     * Each request code is distinct and does two jobs: it starts a picker and it selects the
     * branch in onActivityResult. A new picker needs a new unused value and a matching case there.
     */
    private static final int REQUESTCODE_PHOTO = 1;
    private static final int REQUESTCODE_VIDEO = 2;
    private static final int REQUESTCODE_PLATE = 3;
    private static final int REQUESTCODE_HANDLE = 4;
    private static final int REQUESTCODE_USERID = 5;
    private static final int REQUESTCODE_DRIVER = 6;
    private static final int REQUESTCODE_RULE = 7;

    /**
     * Every field marked required = true here has a matching case in onClick, and the other fields
     * are only read or written.
     */
    @FieldOption(required = true)
    public View iv_return;
    @FieldOption
    public TextView tv_title;
    @FieldOption
    public View sv_root;
    @FieldOption
    public LoadingView mLoadingView;
    @FieldOption
    public TextView tv_time;

    @FieldOption(required = true)
    public TextView tv_addImg;
    @FieldOption
    public GridLayout gl_photos;

    @FieldOption(required = true)
    public TextView tv_addVideo;
    @FieldOption(required = true)
    public View rl_video;
    @FieldOption
    public ImageView iv_video;

    @FieldOption(required = true)
    public View tv_select;

    @FieldOption(required = true)
    public View tv_scanPlate;
    @FieldOption
    public EditText et_plateNum;

    @FieldOption(required = true)
    public View tv_handle;
    @FieldOption
    public EditText et_address;

    @FieldOption(required = true)
    public View tv_scanUserID;
    @FieldOption
    public EditText et_userName;
    @FieldOption
    public EditText et_userID;
    @FieldOption
    public EditText et_phoneNum;

    @FieldOption
    public EditText et_driver;
    @FieldOption
    public EditText et_driverID;
    @FieldOption
    public EditText et_driverNum;
    @FieldOption(required = true)
    public View tv_scanDriver;

    @FieldOption(required = true)
    public View tv_rule;
    @FieldOption
    public TextView tv_rules;
    @FieldOption(required = true)
    public View tv_confirm;

    @FieldOption
    public EditText et_remark;

    /**
     * Stays null until the first non-empty photo result arrives. Each later result replaces the
     * whole list rather than appending to it.
     */
    private ArrayList<ImgUpload> imgUploads;
    private VideoUpload videoUpload;
    private ArrayList<IllegalRule> ruleList;
    /**
     * Pixel size of 100dp, used as the square Glide override for each photo thumbnail.
     */
    private int imageWidth;

    // 是否编辑完成了车牌和地点
    private boolean isPlateEdited;
    private boolean isAddressEdited;

    /**
     * Starts as the current date-time string and is replaced by whatever LawTimeDialog returns. It
     * is sent as illegalTimeStr.
     */
    private String currentTime;

    /**
     * Bottom of the last visible window frame that was handled. It starts at 0, so the first
     * layout pass always resizes the content view.
     */
    private int mLastHeight;

    private LocationHelper locationService;
    private JointLawService lawService;
    private Subscription subscription;

    /**
     * Starts the screen with a plain startActivity, so no result is returned to the caller.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LawActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        lawService = HttpFactory.getInstance(app).create(JointLawService.class);
        // The location helper is built with the once-client option, and its listener is set later
        // in initAfterViews before startLocation is called.
        locationService = new LocationHelper(app, LocationHelper.createOnceClientOption());
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
    }

    @Override
    protected void bindViews(final View contentView) {
        // Keeps the content view's bottom at the bottom of the visible window frame, for example
        // when the soft keyboard shrinks that frame. With a frame bottom of 1200 and a content top
        // of 150, the height becomes 1050.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 获取活动窗口可见区域：左上点(0, 0) 和右下点(statusWidth, statusHeight-statusBar)
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // 避免重回出现的唤起和收回
                        if (mLastHeight != r.bottom) {
                            mLastHeight = r.bottom;
                            ViewGroup.LayoutParams params = contentView.getLayoutParams();
                            params.height = r.bottom - contentView.getTop();
                            contentView.setLayoutParams(params);
                        }
                    }
                }
        );
        et_plateNum.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The plate counts as entered only when PhoneUtils.isCarNo accepts the trimmed,
                // upper-cased text. submit applies the same normalisation before sending plateno,
                // and setSelected mirrors the result on the box.
                isPlateEdited = PhoneUtils.isCarNo(s.toString().trim().toUpperCase());
                et_plateNum.setSelected(isPlateEdited);
                refreshConfirmState();
            }
        });
        et_address.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The address counts as entered as soon as it is non-blank after trimming; no
                // other check is made.
                isAddressEdited = !TextUtils.isEmpty(s.toString().trim());
                et_address.setSelected(isAddressEdited);
                refreshConfirmState();
            }
        });
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int postion) {
                // Ignores taps on grid cells past the uploaded list. The URL list is built in
                // upload order, so the tapped position opens the same photo in the preview.
                if (imgUploads == null || postion >= imgUploads.size()) {
                    return;
                }
                ArrayList<String> imgList = new ArrayList<>(imgUploads.size());
                for (ImgUpload imgUpload : imgUploads) {
                    imgList.add(imgUpload.imgUrl);
                }
                PhotoPreviewActivity.launch(mContext, imgList, postion, false);
            }
        });
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.mainLaw);

        // Defaults the violation time to now; tv_select can override it.
        currentTime = DateUtils.getCurrentDateTime();
        tv_time.setText(currentTime);

        locationService.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The fix can arrive after the user has left, so the views are not touched once
                // the activity is finishing.
                if (isFinishing()) return;
                // The form is revealed even when the fix fails, and both a null result and a
                // non-zero error code show the same toast. The user can then type an address or
                // pick one through tv_handle.
                sv_root.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                if (aMapLocation == null) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                if (aMapLocation.getErrorCode() != 0) {
                    showShortToastRes(R.string.refreshLocationError);
                    return;
                }
                // setText fires the et_address watcher, which sets isAddressEdited. Moving the
                // cursor to the end lets the user keep typing after the filled text.
                et_address.setText(LocationHelper.getAddress(aMapLocation));
                et_address.setSelection(et_address.getText().length());
                refreshConfirmState();
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry without a network does nothing, so the loading view keeps showing its
                // error state.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    locationService.startLocation();
                }
            }
        });
        // Location is only requested with a network. Otherwise the error view is shown, and its
        // retry listener starts the fix later.
        if (checkNetworkAvailable()) {
            locationService.startLocation();
        } else {
            mLoadingView.showError();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Behaves the same as onBackPressed: confirm when something was entered, otherwise
                // close at once.
                if (hasInput()) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tv_addImg:
                // Passes the current list so that the picker opens with the photos chosen before.
                PhotoAddActivity.launch(mContext, imgUploads, REQUESTCODE_PHOTO, 100);
                break;
            case R.id.tv_addVideo:
                VideoAddActivity.start(mContext, videoUpload, REQUESTCODE_VIDEO);
                break;
            case R.id.rl_video:
                // Tapping the video area does nothing until a video has been returned.
                if (videoUpload != null) {
                    VideoPreviewActivity.startPreview(mContext, videoUpload.videoPath, false);
                }
                break;
            case R.id.tv_select:
                LawTimeDialog timeDialog = new LawTimeDialog(mContext);
                // The chosen time replaces both currentTime and the label, and the callback itself
                // dismisses the dialog.
                timeDialog.setListener(new LawTimeDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(LawTimeDialog dialog, String dateTime) {
                        dialog.dismiss();
                        currentTime = dateTime;
                        tv_time.setText(currentTime);
                    }
                });
                timeDialog.show();
                break;
            case R.id.tv_scanPlate:
                // The plate, owner and driver scans all use ScanActivity; the request code alone
                // decides which fields receive the IdentifyResult.
                ScanActivity.start(mContext, 1, false, REQUESTCODE_PLATE);
                break;
            case R.id.tv_handle:
                HandleLocationActivity.start(mContext, REQUESTCODE_HANDLE);
                break;
            case R.id.tv_scanUserID:
                ScanActivity.start(mContext, 2, false, REQUESTCODE_USERID);
                break;
            case R.id.tv_scanDriver:
                ScanActivity.start(mContext, 2, false, REQUESTCODE_DRIVER);
                break;
            case R.id.tv_rule:
                // Passes ruleList so that the picker starts from the previous selection.
                IllegalRulesActivity.launch(mContext, ruleList, REQUESTCODE_RULE);
                break;
            case R.id.tv_confirm:
                submit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing intent leaves every field as it was.
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUESTCODE_PHOTO: {
                // A null or empty photo result keeps the previous photos and grid unchanged.
                // Otherwise the grid's views are recycled and rebuilt, one per upload.
                ArrayList<ImgUpload> imgUploads = (ArrayList<ImgUpload>) data.getSerializableExtra("imgUploads");
                if (imgUploads == null || imgUploads.isEmpty()) {
                    return;
                }
                tv_addImg.setText(R.string.reAdd);
                this.imgUploads = imgUploads;

                gl_photos.setVisibility(View.VISIBLE);
                gl_photos.recycleAllViews();
                this.imgUploads = imgUploads;
                for (ImgUpload imgUpload : imgUploads) {
                    View cacheView = gl_photos.getCacheView();
                    ScaleImageView photoView;
                    // A cached ScaleImageView is reused where available; new views are created
                    // with CENTER_CROP.
                    if (cacheView instanceof ScaleImageView) {
                        photoView = (ScaleImageView) cacheView;
                    } else {
                        photoView = new ScaleImageView(mContext);
                        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    // Each photo loads from its imgUrl into an imageWidth-square target.
                    Glide.with(mContext).load(imgUpload.imgUrl).fitCenter().override(imageWidth, imageWidth).into(photoView);
                    gl_photos.addViewAtEnd(photoView);
                }
                break;
            }
            case REQUESTCODE_VIDEO: {
                VideoUpload videoUpload = (VideoUpload) data.getSerializableExtra("videoUpload");
                if (videoUpload == null) return;
                tv_addVideo.setText(R.string.reAdd);
                rl_video.setVisibility(View.VISIBLE);
                this.videoUpload = videoUpload;
                // The thumbnail is only loaded when a poster path exists, so iv_video otherwise
                // keeps whatever it showed before.
                if (this.videoUpload.videoPhotoPath != null) {
                    Glide.with(mContext).load(videoUpload.videoPhotoPath).fitCenter().into(iv_video);
                }
                break;
            }
            case REQUESTCODE_PLATE: {
                IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                if (identifyResult == null) return;
                // The scanned plate is checked with the same isCarNo test as the watcher. On
                // failure the box is cleared, which makes the watcher reset isPlateEdited, and a
                // toast is shown.
                if (PhoneUtils.isCarNo(identifyResult.carNo)) {
                    et_plateNum.setText(identifyResult.carNo);
                    et_plateNum.setSelection(et_plateNum.getText().length());
                } else {
                    et_plateNum.setText("");
                    ToastUtil.show(mContext);
                }
                refreshConfirmState();
                break;
            }
            case REQUESTCODE_HANDLE: {
                LocationAddress locationAddress = (LocationAddress) data.getSerializableExtra("locationAddress");
                if (locationAddress == null) return;
                et_address.setText(locationAddress.address);
                et_address.setSelection(et_address.getText().length());
                refreshConfirmState();
                break;
            }
            case REQUESTCODE_USERID: {
                IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                if (identifyResult == null) return;
                // An owner scan fills only the name and ID number; the phone box is left for
                // manual entry.
                et_userName.setText(identifyResult.name);
                et_userName.setSelection(et_userName.getText().length());
                et_userID.setText(identifyResult.idNo);
                et_userID.setSelection(et_userID.getText().length());
                break;
            }
            case REQUESTCODE_DRIVER: {
                IdentifyResult identifyResult = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
                if (identifyResult == null) return;
                et_driver.setText(identifyResult.name);
                et_driver.setSelection(et_driver.getText().length());
                et_driverID.setText(identifyResult.idNo);
                et_driverID.setSelection(et_driverID.getText().length());
                break;
            }
            case REQUESTCODE_RULE: {
                // The result always replaces ruleList. When it is empty, tv_rules is cleared, so
                // hasInput no longer counts any rules.
                ruleList = (ArrayList<IllegalRule>) data.getSerializableExtra("ruleList");
                if (ruleList == null || ruleList.isEmpty()) {
                    tv_rules.setText("");
                } else {
                    showRules(ruleList);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (hasInput()) showExitDialog();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The photo grid's view cache is cleared before the activity is torn down.
        gl_photos.clearCache();
        super.onDestroy();

    }

    private boolean refreshConfirmState() {
        // Both flags come from the text watchers, so any path that changes the plate or address
        // text updates the button.
        boolean enable = isPlateEdited && isAddressEdited;
        tv_confirm.setEnabled(enable);
        return enable;
    }

    private boolean hasInput() {
        // The plate, address and time are not counted. A form holding only the auto-filled address
        // and a plate therefore closes without a prompt.
        return (imgUploads != null && !imgUploads.isEmpty())
                || videoUpload != null
                || !isTextEmpty(et_userName)
                || !isTextEmpty(et_userID)
                || !isTextEmpty(et_phoneNum)
                || !isTextEmpty(et_driver)
                || !isTextEmpty(et_driverID)
                || !isTextEmpty(et_driverNum)
                || !isTextEmpty(tv_rules)
                || !isTextEmpty(et_remark);
    }

    private boolean isTextEmpty(TextView textView) {
        return TextUtils.isEmpty(textView.getText());
    }

    /**
     * Only the dialog's confirm action closes the screen; dismissing it in any other way keeps the
     * form open.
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

    /**
     * Builds one line per rule: the code, a space and the content, then the fines and points when
     * present, each preceded by two spaces and a label. The final newline is trimmed, so two rules
     * give exactly two lines.
     */
    private void showRules(ArrayList<IllegalRule> rules) {
        StringBuilder rulesString = new StringBuilder();
        for (IllegalRule illegalRule : rules) {
            rulesString.append(illegalRule.illegalCode).append(" ").append(illegalRule.content);
            if (illegalRule.fines != null) {
                rulesString.append("  ").append(getString(R.string.lawRuleFines))
                        .append(illegalRule.fines);
            }
            if (illegalRule.points != null) {
                rulesString.append("  ").append(getString(R.string.lawRulePoints))
                        .append(illegalRule.points);
            }
            rulesString.append("\n");
        }
        tv_rules.setText(rulesString.toString().trim());
    }

    /**
     * The text fields are always put, so blank boxes are sent as empty strings. imgIds, videoIds
     * and dealResult are left out when nothing was picked.
     */
    private void submit() {
        Map<String, String> params = new HashMap<>();

        String imgIdsStr = joinImgIds();
        if (imgIdsStr != null) params.put("imgIds", imgIdsStr);

        if (videoUpload != null && videoUpload.videoId != null) {
            params.put("videoIds", videoUpload.videoId);
        }

        if (currentTime != null) params.put("illegalTimeStr", currentTime);

        params.put("plateno", et_plateNum.getText().toString().trim().toUpperCase());

        // Unlike the other text fields, the address is sent without trimming.
        String address = et_address.getText().toString();
        if (address != null) params.put("illegalAddress", address);

        String userNameStr = et_userName.getText().toString().trim();
        if (userNameStr != null) params.put("ownerName", userNameStr);
        String userIDStr = et_userID.getText().toString().trim();
        if (userIDStr != null) params.put("ownerIdCard", userIDStr);
        String userNumStr = et_phoneNum.getText().toString().trim();
        if (userNumStr != null) params.put("ownerPhone", userNumStr);

        String driverStr = et_driver.getText().toString().trim();
        if (driverStr != null) params.put("driverName", driverStr);
        String driverIDStr = et_driverID.getText().toString().trim();
        if (driverIDStr != null) params.put("driverIdCard", driverIDStr);
        String driverNumStr = et_driverNum.getText().toString().trim();
        if (driverNumStr != null) params.put("driverPhone", driverNumStr);

        String rulesStr = joinRuleCodes();
        if (rulesStr != null) params.put("dealResult", rulesStr);

        String remarkStr = et_remark.getText().toString().trim();
        if (remarkStr != null) params.put("dealRemark", remarkStr);

        // The request runs on the io scheduler and its callbacks run on the main thread. onStart
        // runs on the subscribing (main) thread before any result arrives, so the progress dialog
        // is shown first.
        subscription = lawService.saveJointLaw(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showShortToastRes(R.string.commitError);
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    private void handleResult(HttpResult<String> result) {
                        if (result != null) {
                            // Code 0 means success: the activity toasts and finishes. Any other
                            // code shows the server's msg and keeps the form open for another try,
                            // and onCompleted closes the progress dialog in that case.
                            if (result.code == 0) {
                                dismissProgressDialog();
                                showShortToastRes(R.string.commitSuccess1);
                                finish();
                            } else {
                                showShortToast(result.msg);
                            }
                        } else {
                            showShortToastRes(R.string.commitError);
                        }
                    }
                });
    }

    /**
     * Joins the image ids with commas and cuts off the trailing comma; for example, ids 12 and 15
     * give "12,15". It returns null when there are no photos, so the key is left out of the
     * request.
     */
    private String joinImgIds() {
        if (imgUploads == null || imgUploads.isEmpty()) return null;
        StringBuilder imgIds = new StringBuilder();
        for (ImgUpload imgUpload : imgUploads) {
            imgIds.append(imgUpload.imgId).append(",");
        }
        return imgIds.substring(0, imgIds.length() - 1);
    }

    /**
     * Joins the rule codes the same way, for example "1001,2002", and returns null when no rules
     * were chosen.
     */
    private String joinRuleCodes() {
        if (ruleList == null || ruleList.isEmpty()) return null;
        StringBuilder ruleCodes = new StringBuilder();
        for (IllegalRule rule : ruleList) {
            ruleCodes.append(rule.illegalCode).append(",");
        }
        return ruleCodes.substring(0, ruleCodes.length() - 1);
    }
}
