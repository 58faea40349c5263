/*
 * Lets the user pick device photos from a grid and returns their paths to the caller as an
 * activity result. The static launch helpers pack the options into intent extras, and
 * initAfterViews reads them back, sizes thumbnails from the screen width, builds the adapter with
 * a Glide image callback and starts a loader whose callback fills the adapter. With selection on,
 * picks are returned together under "photoPaths" when confirm is tapped. Otherwise a single pick
 * is returned at once under "photoPath". The camera tile asks for camera permission first, and a
 * photo it takes is either added to the grid or passed straight back, depending on hasSelect.
 */
package com.tornerel.trafficpolice.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import photo.ImageLoadCallback;
import photo.PhotoItem;
import photo.PhotoItemInfo;
import photo.PhotoLoader;

import picker.PhotoPickerAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.dialog.PermissionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_photo_picker, order = R.layout.actionbar_photo_picker)
public class PhotoPickerActivity extends BaseToolbarActivity{

    /**
     * Identifies this screen's loader to the support LoaderManager, which reuses an existing
     * loader with the same id instead of creating a new one.
     */
    private static final int LOADER_ID = 1000;
    /**
     * Request code for CameraActivity, matched again in onActivityResult.
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * Keys shared by the launch helpers and initAfterViews, so a renamed key must change in both
     * places.
     */
    private static final String EXTRA_HASCAMERA = "hasCamera";
    private static final String EXTRA_COLUMN = "column";
    private static final String EXTRA_COUNT = "maxCount";
    private static final String EXTRA_HASSELECT = "hasSelect";
    private static final String EXTRA_ORIGIN = "origin";

    private boolean hasSelect = true;//是否有选择功能
    /**
     * Width and height in pixels for each thumbnail, set in initAfterViews as display width
     * divided by the column count, e.g. 1080 / 3 = 360.
     */
    private int imageWidth;
    private int maxCount = 30;//多选的最大值

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private TextView tv_confirm;
    @FieldOption
    private RecyclerView mRecyclerView;

    private PhotoPickerAdapter adapter;

    /**
     * origin holds paths that start out selected and may be null, as launchSimple passes.
     */
    public static void launch(Activity act, int requestCode, boolean hasCamera, int column, int maxCount, boolean hasSelect, ArrayList<String> origin){
        Intent intent = new Intent(act,PhotoPickerActivity.class);
        intent.putExtra(EXTRA_HASCAMERA, hasCamera);
        intent.putExtra(EXTRA_COLUMN, column);
        intent.putExtra(EXTRA_COUNT, maxCount);
        intent.putExtra(EXTRA_HASSELECT, hasSelect);
        intent.putStringArrayListExtra(EXTRA_ORIGIN, origin);
        act.startActivityForResult(intent,requestCode);
    }

    /**
     * Started from the fragment so the result is delivered to that fragment's onActivityResult
     * rather than to the host activity's.
     */
    public static void launchFromFragment(Fragment fragment, int requestCode, boolean hasCamera, int column, int maxCount, boolean hasSelect, ArrayList<String> origin){
        Intent intent = new Intent(fragment.getContext(),PhotoPickerActivity.class);
        intent.putExtra(EXTRA_HASCAMERA, hasCamera);
        intent.putExtra(EXTRA_COLUMN, column);
        intent.putExtra(EXTRA_COUNT, maxCount);
        intent.putExtra(EXTRA_HASSELECT, hasSelect);
        intent.putStringArrayListExtra(EXTRA_ORIGIN, origin);
        fragment.startActivityForResult(intent,requestCode);
    }

    /**
     * Fixed three-column grid with the camera tile and multi-select on.
     */
    public static void launchWithList(Activity act, int requestCode, int maxCount, ArrayList<String> origin){
        launch(act,requestCode,true,3,maxCount,true,origin);
    }

    public static void launchWithSelect(Activity act, int requestCode, int maxCount, boolean hasSelect, ArrayList<String> origin){
        launch(act,requestCode,true,3,maxCount,hasSelect,origin);
    }

    public static void launchFromFragmentWithSelect(Fragment fragment, int requestCode, int maxCount, boolean hasSelect, ArrayList<String> origin){
        launchFromFragment(fragment,requestCode,true,3,maxCount,hasSelect,origin);
    }

    /**
     * Single-pick mode with no camera tile, a limit of one and selection off, so the confirm
     * button is hidden and the caller gets one "photoPath".
     */
    public static void launchSimple(Activity act,int requestCode){
        launch(act,requestCode,false,3,1,false,null);
    }


    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Missing extras fall back to camera on, three columns and the field defaults for
        // hasSelect and maxCount.
        boolean hasCamera = getIntent().getBooleanExtra(EXTRA_HASCAMERA,true);
        hasSelect = getIntent().getBooleanExtra(EXTRA_HASSELECT,hasSelect);
        int column = getIntent().getIntExtra(EXTRA_COLUMN,3);
        maxCount = getIntent().getIntExtra(EXTRA_COUNT,maxCount);
        tv_confirm.setVisibility(hasSelect ? View.VISIBLE : View.GONE);
        ArrayList<String> origin = getIntent().getStringArrayListExtra(EXTRA_ORIGIN);
        // A non-empty pre-selection enables confirm and shows its count straight away; otherwise
        // the button keeps its state from the layout.
        if(origin != null && !origin.isEmpty()) {
            tv_confirm.setEnabled(true);
            tv_confirm.setText(getString(R.string.picker_select, origin.size(), maxCount));
        }

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Integer division drops the remainder, e.g. 1080 / 4 = 270.
        imageWidth = display.getWidth() / column;

        StaggeredGridLayoutManager layManager = new StaggeredGridLayoutManager(column, StaggeredGridLayoutManager.VERTICAL);
        // Lets the layout manager shift items between spans to close gaps left after items change.
        layManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        mRecyclerView.setLayoutManager(layManager);
        ImageLoadCallback imageCallback = new ImageLoadCallback() {
            @Override
            public void loadImage(String path, ImageView imageView) {
                // Loads the file center-cropped to an imageWidth square without animation, showing
                // a half-resolution thumbnail first.
                Glide.with(mContext).load(new File(path)).centerCrop().override(imageWidth,imageWidth).dontAnimate().thumbnail(0.5f).into(imageView);
            }

            @Override
            public void cancelImage(ImageView imageView) {
                // Clears any pending Glide request on the view so a late load cannot land in a
                // reused cell.
                Glide.clear(imageView);
            }
        };
        // Starts with no photos, since the device list arrives later through the loader callback.
        adapter = new PhotoPickerAdapter(null, origin, imageCallback, hasCamera, maxCount, hasSelect);
        adapter.setOnPickerListener(new PhotoPickerAdapter.OnPickerListener() {
            @Override
            public void onPhotoSelected(String path) {
                // Single-pick path: the chosen path is returned at once and the picker closes.
                Intent intent = new Intent();
                intent.putExtra("photoPath",path);
                setResult(RESULT_OK,intent);
                finish();
            }

            @Override
            public void onPreview(ArrayList<String> photos, int position) {
                // Opens the preview with delete turned off, so photos cannot be removed from the
                // preview.
                PhotoPreviewActivity.launch(mContext, photos, position, false);
            }

            @Override
            public void onCameraClick() {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                // The camera opens here only when this call returns true;
                // onRequestPermissionsResult also opens it once the user grants the request.
                if(AppUtils.requestPermissions(mContext, permissions, 0)) {
                    CameraActivity.start(mContext, REQUEST_PHOTO);
                }
            }

            @Override
            public void onSelectionChanged(int position, PhotoItemInfo photo, int selectCount) {
                // Keeps confirm in step with the selection, e.g. 2 picked of 30 shows
                // picker_select with 2 and 30, while 0 shows picker_complete and disables it.
                if(selectCount > 0) {
                    tv_confirm.setEnabled(true);
                    tv_confirm.setText(getString(R.string.picker_select, selectCount, maxCount));
                }else {
                    tv_confirm.setText(R.string.picker_complete);
                    tv_confirm.setEnabled(false);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);

        Bundle loaderArgs = new Bundle();
        loaderArgs.putBoolean("SHOW_GIF", false);
        PhotoLoader.LoadCallback loadCallback = new PhotoLoader.LoadCallback() {
            @Override
            public void onLoadFinished(List<PhotoItem> photos) {
                // Drops results that arrive after the activity has begun finishing.
                if(isFinishing()) return;
                adapter.setPhotos(photos);
            }
        };
        // Photos are loaded without GIFs.
        getSupportLoaderManager().initLoader(LOADER_ID, loaderArgs, new PhotoLoader(this, loadCallback));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_confirm:
                Intent done = new Intent();
                // The multi-select result uses the list key "photoPaths", not the single
                // "photoPath".
                done.putStringArrayListExtra("photoPaths", adapter.getSelectedPhotos());
                setResult(RESULT_OK, done);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a result with no intent is ignored.
        if(resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PHOTO:
                // In select mode the new photo joins the grid. Otherwise the camera's result
                // intent, which carries "photoPath", is forwarded unchanged as this picker's own
                // result.
                if(hasSelect) {
                    String path = data.getStringExtra("photoPath");
                    if(adapter == null || path == null) return;
                    adapter.addPhoto(path);
                }else {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 matches the request code passed in onCameraClick.
        if(requestCode == 0) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CameraActivity.start(mContext, REQUEST_PHOTO);
            }else {
                showPermissionDialog();
            }
        }
    }

    /**
     * Shown after camera permission is refused. Confirm opens this app's system settings page
     * through a "package:" URI so the permission can be granted there.
     */
    private void showPermissionDialog(){
        final PermissionDialog dialog = new PermissionDialog(this, getString(R.string.cameraPer),getString(R.string.cameraPerDes));
        dialog.setListener(new PermissionDialog.OnPermissionListener() {
            @Override
            public void onCancel(PermissionDialog dialog) {
                dialog.cancel();
            }

            @Override
            public void onConfirm(PermissionDialog dialog) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
