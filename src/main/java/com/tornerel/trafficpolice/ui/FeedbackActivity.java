/*
 * Collects feedback text and up to nine photos and posts them in one multipart request. Text
 * changes set isEdited and enable the commit button. Photos come back from PhotoPickerActivity
 * through onActivityResult and are drawn into gl_photos, and a "PHOTO_PREVIEW_DELETE" broadcast
 * removes one. The photos list and the grid's children stay in the same order, ahead of the grid's
 * last child. On submit each photo is compressed on an io thread and attached as a "files" part,
 * and a successful response closes the page. Leaving with unsaved input asks for confirmation
 * first.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.CommonApi;

import app.util.FileUtils;
import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * 我的反馈
 */
@PageConfig(priority = R.layout.activity_feedback, order = R.layout.actionbar_feedback)
public class FeedbackActivity extends BaseToolbarActivity {

    /**
     * Request code passed to PhotoPickerActivity and matched in onActivityResult.
     */
    public static final int REQUEST_PHOTO = 1;

    /**
     * Limit passed to the picker and checked before the add button is used or shown.
     */
    private static final int MAX_PHOTOS = 9;

    @FieldOption(required = true)
    private View iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View tv_commit;

    @FieldOption
    private EditText et_feedback;

    @FieldOption
    private GridLayout gl_photos;

    @FieldOption(required = true)
    private View iv_add;

    /**
     * Set in initAfterViews. imageWidth is the square size each thumbnail is decoded at, and
     * imgCornner is the corner radius in pixels.
     */
    private int imageWidth, imgCornner;

    private CommonApi service;

    private Subscription subscription;

    /**
     * True while the text field holds text other than whitespace. Together with the photos, it
     * decides whether leaving asks for confirmation.
     */
    private boolean isEdited;

    /**
     * Selected image paths in grid order, so index i matches gl_photos child i.
     */
    private ArrayList<String> photos = new ArrayList<>();

    public static void launch(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);

        service = HttpFactory.getInstance(app).create(CommonApi.class);
        tv_title.setText(R.string.helpFeedback);

        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The preview gets the whole list and the tapped position.
                PhotoPreviewActivity.launchFromContext(mContext, photos, position);
            }
        });

        et_feedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as unedited, so "   " keeps commit disabled.
                isEdited = !TextUtils.isEmpty(s.toString().trim());
                tv_commit.setEnabled(isEdited);
            }
        });
    }

    /**
     * 输入法显示或隐藏时调整内容区域高度
     */
    @Override
    protected void bindViews(final View contentView) {
        // Sizes the content view down to the visible frame so the input stays above the keyboard.
        // Example: a frame bottom of 1800 px and a content top of 200 px give a height of 1600 px,
        // and when the keyboard closes the height grows with the bottom.
        final View decorView = getWindow().getDecorView();
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Skips an unchanged bottom, so setLayoutParams runs only on real changes and not
                // on every layout pass it causes itself.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = contentView.getLayoutParams();
                    params.height = r.bottom - contentView.getTop();
                    contentView.setLayoutParams(params);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // With nothing entered the page closes at once. Otherwise it shows the same
                // confirmation as Back.
                if (photos.isEmpty() && !isEdited) {
                    finish();
                    return;
                }
                showExitDialog();
                break;
            case R.id.iv_add:
                // The picker gets the current photos as a preselection, so its result replaces the
                // whole list.
                if (photos.size() < MAX_PHOTOS) {
                    PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO, MAX_PHOTOS, true, photos);
                }
                break;
            case R.id.tv_commit:
                String content = et_feedback.getText().toString().trim();
                // Needs network and text that is not blank; photos alone are not enough to submit.
                if (!checkNetworkAvailable() || TextUtils.isEmpty(content)) return;
                submitFeedback(content);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) subscription.unsubscribe();
        // Unsubscribing first stops the upload chain before app.clearTempFiles runs.
        app.clearTempFiles();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (photos.isEmpty() && !isEdited) {
            super.onBackPressed();
            return;
        }
        showExitDialog();
    }

    private void showExitDialog() {
        EntryBackDialog dialog= new EntryBackDialog(mContext);
        dialog.setListener(new EntryBackDialog.EntryBackListener() {
            @Override
            public void onConfirm(EntryBackDialog dialog) {
                // Only confirming closes the page; dismissing the dialog any other way keeps the
                // input.
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"PHOTO_PREVIEW_DELETE"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        // Searches from the end and removes only the first match found. A path that is not in the
        // list changes nothing.
        if ("PHOTO_PREVIEW_DELETE".equals(action)) {
            String path = data.getStringExtra("photoPath");
            if (path == null) return;
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (path.equals(photos.get(i))) {
                    photos.remove(i);
                    // The grid's last child is never removed here. Example: two photos give
                    // children [p0, p1, last], and deleting p1 (i=1) removes child 1 because 1 <
                    // 2.
                    if (i < gl_photos.getChildCount() - 1) gl_photos.removeViewAt(i);
                    // Removing a photo leaves fewer than nine, so the add button shows again.
                    if (photos.size() < MAX_PHOTOS) {
                        iv_add.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result leaves the current photos as they are.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO:
                ArrayList<String> dt = data.getStringArrayListExtra("photoPaths");
                if (dt == null || dt.isEmpty()) return;
                photos.clear();
                // Recycles every photo view except the last child, so that getCacheView can hand
                // them out again below.
                gl_photos.recycleAllButLast();
                for (String path : dt) {
                    // Inserting at 0 here and calling addViewAtStart below both reverse the
                    // picker's order, which keeps the indexes aligned. Picker order [a, b, c]
                    // gives photos [c, b, a] and children c, b, a, then the last child.
                    photos.add(0, path);
                    View view = gl_photos.getCacheView();
                    ScaleImageView imageView;
                    // Reuses a cached ScaleImageView when one is available; otherwise a new
                    // center-cropped one is made.
                    if (view instanceof ScaleImageView) {
                        imageView = (ScaleImageView) view;
                    } else {
                        imageView = new ScaleImageView(mContext);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    // Decodes at an imageWidth square, then applies a center crop and rounded
                    // corners.
                    Glide.with(mContext).load(path).fitCenter()
                            .override(imageWidth, imageWidth)
                            .transform(new BitmapTransformation[]{
                                    new CenterCrop(mContext),
                                    new RoundedCornersTransformation(mContext, imgCornner)
                            })
                            .into(imageView);
                    gl_photos.addViewAtStart(imageView);
                }
                // Nine photos hides the add button.
                iv_add.setVisibility(photos.size() >= 9 ? View.GONE : View.VISIBLE);
                break;
        }

    }

    /**
     * The last visible-frame bottom seen by the bindViews listener. It starts at 0, so the first
     * pass always sets the height.
     */
    private int mLastHeight;

    private void submitFeedback(final String content) {
        if (subscription != null) subscription.unsubscribe();
        // Compression and part building run on the io scheduler set by subscribeOn, and the upload
        // result is delivered on the main thread.
        subscription = Observable.<ArrayList<String>>just(photos)
                .map(new Func1<ArrayList<String>, ArrayList<String>>() {
                    @Override
                    public ArrayList<String> call(ArrayList<String> filePaths) {
                        ArrayList<String> newPaths = new ArrayList<>();
                        for (String path : filePaths) {
                            // Each photo is swapped for the path that compressImageIfNeeded
                            // returns, and the list order is kept.
                            newPaths.add(FileUtils.compressImageIfNeeded(app, path));
                        }
                        return newPaths;
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<ArrayList<String>, Observable<HttpResult<String>>>() {
                    @Override
                    public Observable<HttpResult<String>> call(ArrayList<String> paths) {
                        List<MultipartBody.Part> parts = new ArrayList<>();
                        for (String path : paths) {
                            File file = new File(path);
                            // Paths that do not name an existing file are skipped, so the request
                            // may carry fewer parts than there are photos.
                            if (file != null && file.isFile()) {
                                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                MultipartBody.Part part = MultipartBody.Part.createFormData("files", file.getName(), requestFile);
                                parts.add(part);
                            }
                        }

                        // The text is sent as a request body with no media type, next to the
                        // "files" parts.
                        return service.postAdvice(RequestBody.create(null, content), parts);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<String>>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the subscribing thread, which is the main thread because
                        // onClick calls submitFeedback.
                        showProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure dismisses the progress dialog and logs the error, and the
                        // input stays so the user can submit again.
                        dismissProgressDialog();
                        Logger.error(e);
                    }

                    @Override
                    public void onNext(HttpResult<String> result) {
                        handleResult(result);
                    }

                    // A null result does nothing here, and onCompleted still dismisses the dialog.
                    // Code 0 toasts success and finishes. Any other code toasts the server's msg
                    // and keeps the page.
                    protected void handleResult(HttpResult<String> result) {
                        if (result == null) {
                            return;
                        }
                        if (result.code == 0) {
                            showShortToastRes(R.string.commitSuccess1);
                            dismissProgressDialog();
                            finish();
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }


}
