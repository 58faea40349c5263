/*
 * Lets the user pick up to nine local photos, shows them in a three-column grid with a trailing
 * add tile, and uploads them as multipart files. Photos come from PhotoPickerActivity through
 * onActivityResult, which replaces uploadPaths, and buildAdapterItems rebuilds the adapter items
 * from that list. Deletions from a tile's delete button or a PHOTO_PREVIEW_DELETE broadcast remove
 * the same index from both. Confirm uploads through MapUploadDialog to an endpoint chosen from the
 * "type" extra, sends the ids of earlier images as oldImgIds, and returns the server's ImgUpload
 * list as the activity result.
 */
package com.tornerel.trafficpolice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.adapter.PhotoAddAdapter;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.RecyclerBaseAdapter;

import app.api.JointLawService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.ImgUpload;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.EntryBackDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;

import rx.android.schedulers.AndroidSchedulers;

import rx.Subscriber;
import rx.Subscription;

import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@PageConfig(priority = R.layout.activity_photoadd)
public class PhotoAddActivity extends RecyclerViewActivity<ListItem> implements RecyclerBaseAdapter.OnItemClickListener {

    @FieldOption(required = true)
    public View                  iv_return;
    @FieldOption
    public TextView              tv_title;
    @FieldOption
    public RecyclerView          mRecyclerView;
    @FieldOption(required = true)
    public View                  tv_confirm;

    /**
     * Request code for the photo picker, checked in onActivityResult.
     */
    public static final int      REQUEST_PHOTO = 1;

    private Subscription         uploadSubscription;

    /**
     * Local file paths in adapter order: index i here is adapter item i, and the add tile, when
     * present, comes after them.
     */
    private ArrayList<String>    uploadPaths;

    private JointLawService      lawService;

    /**
     * Previously uploaded images passed in by launch; only their ids are used, joined into
     * oldImgIds.
     */
    private ArrayList<ImgUpload> imgUploads;

    private String               url;

    public static void launch(Activity context, ArrayList<ImgUpload> imgUploads, int requestCode, int type) {
        Intent intent = new Intent(context, PhotoAddActivity.class);
        intent.putExtra("type", type);
        // A null or empty list is not put in the intent, so imgUploads stays null and no oldImgIds
        // field is sent.
        if (imgUploads != null && !imgUploads.isEmpty()) {
            intent.putExtra("imgUploads", imgUploads);
        }
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        lawService = HttpFactory.getInstance(app).createUpload(JointLawService.class);
        imgUploads = (ArrayList<ImgUpload>) getIntent().getSerializableExtra("imgUploads");
        // Type 100 selects the joint-law upload path; any other value, including the missing-extra
        // default of 0, selects the car-yard path.
        if (getIntent().getIntExtra("type",0) == 100){
            url = "app/jointLaw/imgUpload.json";
        }else {
            url= "app/carYardCollect/saveImage.json";
        }
        uploadPaths = new ArrayList<>();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    @Override
    protected RecyclerBaseAdapter<ListItem> createAdapter() {
        PhotoAddAdapter adapter = new PhotoAddAdapter(mContext) {
            @Override
            protected void onItemCreated(final BaseViewHolder holder) {
                holder.getView(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position can be negative during layout changes; the bounds
                        // check skips that case and any index outside the photo items.
                        int position = holder.getAdapterPosition();
                        if (position >= 0 && position < uploadPaths.size()) {
                            uploadPaths.remove(position);
                            mAdapter.remove(position);
                            // Reaching 8 means the list held 9 before, when buildAdapterItems left
                            // out the add tile, so the items are rebuilt to bring it back. At
                            // other counts the existing add tile is still there.
                            if (uploadPaths.size() == 8) {
                                mAdapter.setData(buildAdapterItems());
                            }
                            tv_confirm.setEnabled(!uploadPaths.isEmpty());
                        }
                    }
                });
            }
        };
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        ListItem item = mAdapter.getItem(position);
        // Type 1 is the add tile. The picker gets a limit of 9 and the current selection, so it
        // returns the whole new list. For a photo tile, the position is a valid uploadPaths index
        // because photos come before the add tile.
        if (item.type == 1) {
            if (uploadPaths.size() < 9) {
                PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO, 9, true, uploadPaths);
            }
        } else {
            PhotoPreviewActivity.launchFromContext(mContext, uploadPaths, position);
        }
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.add);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                if (uploadPaths != null && !uploadPaths.isEmpty()) {
                    // Shows the discard confirmation dialog instead of closing while photos are
                    // selected.
                    findLastVisiblePosition();
                } else {
                    finish();
                }
                break;
            case R.id.tv_confirm:
                if (uploadPaths == null || uploadPaths.isEmpty()) {
                    return;
                }
                int connectType = AppUtils.getNetworkType((Context) mContext);
                // Network type 0 blocks the upload with an error toast; 3 and 4 upload without a
                // warning; any other type shows the mobile-data warning and still uploads.
                switch (connectType) {
                    case 0:
                        showShortToastRes(R.string.loadNetworkError);
                        break;
                    case 3:
                    case 4:
                        uploadImages();
                        break;
                    default:
                        showShortToastRes(R.string.loadNetwork4GError);
                        uploadImages();
                        break;
                }
                break;
            default:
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
            String deletePath = intent.getStringExtra("photoPath");
            if (deletePath == null) {
                return;
            }
            // Scans from the end and removes only the last matching entry, keeping the adapter in
            // step and restoring the add tile the same way as the delete button.
            for (int i = uploadPaths.size() - 1; i >= 0; i--) {
                if (deletePath.equals(uploadPaths.get(i))) {
                    uploadPaths.remove(i);
                    mAdapter.remove(i);
                    if (uploadPaths.size() == 8) {
                        mAdapter.setData(buildAdapterItems());
                    }
                    tv_confirm.setEnabled(!uploadPaths.isEmpty());
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_PHOTO) {
                ArrayList<String> photoPaths = data.getStringArrayListExtra("photoPaths");
                if (photoPaths == null || photoPaths.isEmpty()) {
                    return;
                }
                // The picker was given the current selection, so its result replaces the list
                // instead of being appended.
                uploadPaths = photoPaths;
                mAdapter.setData(buildAdapterItems());
                tv_confirm.setEnabled(!uploadPaths.isEmpty());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (uploadPaths != null && !uploadPaths.isEmpty()) {
            findLastVisiblePosition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void findLastVisiblePosition() {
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
     * Photo items have type 2 and the add tile type 1. For example, 3 paths give 3 photo items
     * plus the add tile, while 9 paths give 9 items and no add tile.
     */
    private List<ListItem> buildAdapterItems() {
        List<ListItem> items = new ArrayList<>();
        for (String path : uploadPaths) {
            items.add(new ListItem(2, path));
        }
        if (items.size() < 9) {
            items.add(new ListItem(1, 0));
        }
        return items;
    }

    private void uploadImages() {
        Map<String, String> bodyMap = new HashMap<>();
        final List<MultipartBean> fileList = new ArrayList<>();

        String oldImgIds = joinOldImageIds();
        if (oldImgIds != null) {
            Logger.log("oldImgIds " + oldImgIds);
            bodyMap.put("oldImgIds", oldImgIds);
        }

        // Paths that are not existing regular files are skipped without notice.
        for (String path : uploadPaths) {
            File file = new File(path);
            if (file != null && file.isFile()) {
                fileList.add(new MultipartBean("files", file));
            }
        }
        // The dialog turns the two maps into request bodies and parts and then calls onUpload; it
        // is cancelled on completion or on error.
        new MapUploadDialog(mContext, bodyMap, fileList) {
            @Override
            protected void onUpload(final MapUploadDialog dialog, Map<String, RequestBody> bodyMap, List<MultipartBody.Part> fileList) {
                uploadSubscription = lawService.uploadImages(url, bodyMap, fileList)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HttpResult<List<ImgUpload>>>() {
                            @Override
                            public void onNext(HttpResult<List<ImgUpload>> result) {
                                handleResult(result);
                            }

                            @Override
                            public void onCompleted() {
                                dialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dialog.cancel();
                                showShortToastRes(R.string.uploadError);
                                Logger.error(e);
                            }

                            // Success needs code 0 and non-null data; the returned list goes back
                            // as the "imgUploads" extra before the activity finishes. Otherwise
                            // the server message is shown and the user stays on the screen.
                            public void handleResult(HttpResult<List<ImgUpload>> result) {
                                if (result != null) {
                                    if (result.code == 0 && result.data != null) {
                                        showShortToastRes(R.string.addSuccess);
                                        Intent intent = new Intent();
                                        intent.putExtra("imgUploads", (ArrayList<ImgUpload>) result.data);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        showShortToast(result.msg);
                                    }
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * Joins the ids with commas and cuts the trailing one, so ids 5, 7, 9 give "5,7,9". Returns
     * null when there are none, so the oldImgIds field is left out.
     */
    private String joinOldImageIds() {
        if (imgUploads == null || imgUploads.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (ImgUpload upload : imgUploads) {
            builder.append(upload.imgId).append(",");
        }
        return builder.substring(0, builder.length() - 1);
    }
}
