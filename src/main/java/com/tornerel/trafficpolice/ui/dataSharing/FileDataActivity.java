/*
 * Lists the data-sharing entries under one parent folder in a paged, pull-to-refresh list, and
 * lets the user preview, upload, rename, change visibility of and delete them. Every list request
 * goes through loadPage. Its load type (100 first load, 101 refresh, 102 load more) decides how a
 * response updates the loading view, the refresh spinner and the adapter footer. An edit mode,
 * toggled from the title-bar menu button, shows the bottom action bar and per-item check flags,
 * and item clicks either open a preview or toggle a check depending on the menu text. The shared
 * map field is cleared and refilled by each request, and reNamePosition is set by getCheckedItems
 * and later read by updateDataShare to patch the edited row.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.DataSharingFileAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.DataShareService;

import app.util.AppUtils;
import app.util.Logger;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.DataSharingInfo;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.dialog.DataSharingEditDialog;
import com.tornerel.trafficpolice.dialog.DataSharingSeeDialog;
import com.tornerel.trafficpolice.dialog.MapUploadDialog;
import com.tornerel.trafficpolice.dialog.PublicDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPickerActivity;
import com.tornerel.trafficpolice.widget.LoadingView;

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

/**
 *  数据共享
 */
@PageConfig(priority = R.layout.activity_date_sharing, order = R.layout.base_actionbar)
public class FileDataActivity extends RefreshRecyclerViewActivity<DataSharingInfo> {

    /**
     * Request parameters reused by loadPage, updateDataShare and deleteCheckedItems; each clears
     * it before filling it, so it holds only the latest request's keys.
     */
    private HashMap<String, Object> map;
    private String title;
    /**
     * Folder id from the launch intent, or -1 when the extra is absent; it is sent as parentId
     * when listing and as id when uploading.
     */
    private int parentId;
    private DataShareService service;
    /**
     * Holds the latest list or upload subscription; each new request overwrites it.
     */
    private Subscription subscription;
    /**
     * Request code passed to the photo picker and matched again in onActivityResult.
     */
    public static final int REQUEST_PHOTO = 1;
    /**
     * Maximum number of files the picker lets the user choose for one upload.
     */
    public static final int UPLOAD_MAXCOUNT = 1;
    /**
     * Index of the last checked row seen by getCheckedItems; updateDataShare writes the server
     * reply into this row.
     */
    private int reNamePosition;

    @FieldOption(required = true)
    private TextView tv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private LinearLayout btn_search;
    @FieldOption
    private CheckBox ckb_all_select;
    @FieldOption
    private LinearLayout ll_bottom;
    @FieldOption(required = true)
    private TextView tv_create;
    @FieldOption(required = true)
    private TextView tv_rename;
    @FieldOption(required = true)
    private TextView tv_cansee;
    @FieldOption(required = true)
    private TextView tv_delete;

    /**
     * Both extras are read back in initData, so callers must pass them here for the list request
     * and the title to be filled.
     */
    public static void launch(Activity act , int parentId,String title){
        Intent intent = new Intent(act ,FileDataActivity.class);
        intent.putExtra("parentId",parentId);
        intent.putExtra("title",title);
        act.startActivity(intent);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        map = new HashMap<>();
        // The service must exist before initAfterViews starts the first load.
        service = HttpFactory.getInstance(app).create(DataShareService.class);
        parentId = getIntent().getIntExtra("parentId",-1);
        title = getIntent().getStringExtra("title");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Search is hidden and the visibility button is shown, so the shared bottom bar offers the
        // visibility action.
        btn_search.setVisibility(View.GONE);
        tv_cansee.setVisibility(View.VISIBLE);
        //设置新建按钮  为上传数据
        tv_create.setText(getString(R.string.upload_data));
        Drawable top = getResources().getDrawable(R.mipmap.ic_data_sharing_upload);
        tv_create.setCompoundDrawablesWithIntrinsicBounds(null,top,null,null);
        // Retry reloads only when the network is up; otherwise the error view simply stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadPage(100);
                }
            }
        });
        // The first load uses type 100, which on success swaps the loading view for the list.
        if (AppUtils.isNetworkAvailable(mContext)) {
            loadPage(100);
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        tv_title.setText(title);
        //设置编辑按钮  文字为白色
        tv_menu.setTextColor(getResources().getColor(R.color.white));
        tv_menu.setText(getString(R.string.edit));
        ll_bottom.setVisibility(View.GONE);
        // Checking or clearing all rows disables rename and visibility, which act on exactly one
        // item; an item click turns them back on when exactly one row is checked.
        ckb_all_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkAll(true);
                } else {
                    checkAll(false);
                }
                tv_rename.setEnabled(false);
                tv_cansee.setEnabled(false);
            }
        });
    }

    @Override
    protected void findLastVisiblePosition() {
        // A refresh arriving while a load is in flight is dropped, and the spinner is stopped so
        // it does not hang.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Restarting at offset 0 with type 101 replaces the whole list, and leaving edit mode
        // clears every check.
        start=0;
        loadPage(101);
        setEditMode(false);
    }

    @Override
    protected void loadData(int start, int count) {
        super.loadData(start, count);
        // Type 102 appends the next page; leaving edit mode also clears all check flags.
        loadPage(102);
        setEditMode(false);
    }

    @Override
    protected RecyclerBaseAdapter<DataSharingInfo> createAdapter() {
        DataSharingFileAdapter adapter = new DataSharingFileAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                DataSharingInfo info = mAdapter.getData().get(pos);
                // The menu text doubles as the mode flag: while it reads "edit" the list is in
                // browse mode, so a click previews the file, IMG items in the image viewer and all
                // others in the web file preview.
                if (getString(R.string.edit).equals(tv_menu.getText().toString())) {
                    if(info.dataType.equals("IMG")){
                        ImagePreviewActivity.start(FileDataActivity.this,info.url,info.name);
                    }else {
                        FilePreviewActivity.start(FileDataActivity.this,info.url,info.name);
                    }
                } else {
                    // In edit mode a click toggles the check; rename and visibility are enabled
                    // only for exactly one checked row, e.g. checking a second row disables both.
                    info.isCheck = !info.isCheck;
                    mAdapter.notifyDataSetChanged();
                    int count = getCheckedItems().size();
                    tv_rename.setEnabled(getCheckedItems().size() == 1);
                    tv_cansee.setEnabled(getCheckedItems().size() == 1);
                }
            }
        });
        return adapter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_create:
                // 选择图片
                PhotoPickerActivity.launchWithSelect(mContext, REQUEST_PHOTO, UPLOAD_MAXCOUNT, true,null);
                break;
            case R.id.tv_rename:
                // Only the first checked item is edited; calling getCheckedItems here also
                // refreshes reNamePosition for updateDataShare.
                if (getCheckedItems().size() > 0) {
                    DataSharingInfo info = getCheckedItems().get(0);
                    showEditDialog(info);
                }
                break;
            case R.id.tv_menu:
                // The menu button toggles between browse and edit mode, based on its own current
                // text.
                if (getString(R.string.edit).equals(tv_menu.getText().toString())) {
                    setEditMode(true);
                } else {
                    setEditMode(false);
                }
                break;
            case R.id.tv_cansee:
                if (getCheckedItems().size() > 0) {
                    DataSharingInfo info = getCheckedItems().get(0);
                    showSeeDialog(info);
                }
                break;
            case R.id.tv_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result returns early, so no upload dialog appears.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_PHOTO) {
            // 选择图片
            ArrayList<String> paths = data
                    .getStringArrayListExtra("photoPaths");
            if (paths == null || paths.isEmpty())
                return;
            uploadPhotos(paths);
        }
    }

    // 上传图片
    private void uploadPhotos(List<String> paths) {
        Map<String, String> params = new HashMap<>();
        // The upload targets the current folder by sending parentId under the key id.
        params.put("id", parentId + "");
        List<MultipartBean> files = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            // Paths that are not existing regular files are skipped without notice, so the list
            // may end up shorter than the selection.
            if (file != null && file.isFile()) {
                files.add(new MultipartBean("files", file));
            }
        }
        // The dialog is built with plain params and files; onUpload receives them as request
        // bodies and multipart parts, ready for the service call.
        final MapUploadDialog dialog = new MapUploadDialog(mContext, params, files) {

            @Override
            protected void onUpload(final MapUploadDialog dialog,
                                    Map<String, RequestBody> params, List<MultipartBody.Part> files) {
                subscription = service.uploadFile(params, files)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {

                            @Override
                            public void onCompleted() {
                                // The dialog is closed on completion and on error, so it never
                                // stays open after the request ends.
                                dialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dialog.cancel();
                                showShortToastRes(R.string.uploadError);
                                Logger.error(e);
                            }

                            @Override
                            public void onNext(Object t) {
                                onResult(((HttpResult<DataSharingInfo>) t));
                            }

                            private void onResult(
                                    HttpResult<DataSharingInfo> result) {
                                if (result != null) {

                                    // Code 0 means success. The screen leaves edit mode and
                                    // reloads from offset 0 as a refresh, so the new file shows
                                    // up.
                                    if (result.code == 0) {
                                        setEditMode(false);
                                        showShortToastRes(R.string.addSuccess);
                                        FileDataActivity.this.start = 0;
                                        loadPage(101);
                                    } else {
                                        showShortToast(result.msg);
                                    }
                                }
                            }
                        });
            }

        };
        dialog.show();
    }

    /**
     * Switches the menu text between complete and edit; item clicks and the menu click read that
     * text to tell which mode is active.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            tv_menu.setText(getString(R.string.picker_complete));
            ll_bottom.setVisibility(View.VISIBLE);
            updateEditState(true);
        } else {
            tv_menu.setText(getString(R.string.edit));
            ll_bottom.setVisibility(View.GONE);
            updateEditState(false);
        }
    }

    /**
     * Leaving edit mode clears every check, while entering it keeps existing checks.
     */
    private void updateEditState(boolean isEdit) {
        for (DataSharingInfo info : mAdapter.getData()) {
            info.isEdit = isEdit;
            if (!isEdit) {
                info.isCheck = false;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void checkAll(boolean isCheckAll) {
        for (DataSharingInfo info : mAdapter.getData()) {
            info.isCheck = isCheckAll;
        }
        mAdapter.notifyDataSetChanged();
    }


    // requestLoadType: 100 首次加载, 101 下拉刷新, 102 加载更多
    private void loadPage(final int requestLoadType) {
        //取消上一次的订阅
        if (subscription != null) {
            subscription.isUnsubscribed();
        }
        // Clearing drops keys left by update or delete requests, such as id, name or ids, before
        // the paging keys are added.
        map.clear();
        map.put("start",start);
        map.put("length",count);
        map.put("parentId",parentId);
        subscription = service.listDataShares(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop on completion; isLoading is cleared
                        // for every type.
                        switch (requestLoadType) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;

                            default:
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        switch (requestLoadType) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                            default:
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object t) {
                        onResult((HttpResult<HttpList<DataSharingInfo>>) t);
                    }

                    private void onResult(HttpResult<HttpList<DataSharingInfo>> result) {
                        if (result == null) {
                            return;
                        }
                        // A non-zero code or null data falls to the else branch; an empty page is
                        // treated separately from a failure.
                        if (result.code == 0 && result.data != null) {
                            HttpList<DataSharingInfo> list = result.data;
                            if (list.list != null
                                    && !list.list.isEmpty()) {
                                switch (requestLoadType) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(list.list);
                                        // For example, with total 25 and 10 rows loaded
                                        // hasNextPage is true and footer state 0 offers more; once
                                        // 25 rows are held the footer is set to 1, the end state.
                                        hasNextPage = list.total > mAdapter
                                                .getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0
                                                : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(list.list);
                                        hasNextPage = list.total > mAdapter
                                                .getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0
                                                : 1);

                                        mAdapter.notifyFooterChanged();
                                        // Refresh keeps start at 0 after replacing the data.
                                        start = 0;
                                        break;
                                    case 102:
                                        // Load more appends instead of replacing, so hasNextPage
                                        // compares the total against the grown list.
                                        mAdapter.addAll2(list.list);
                                        hasNextPage = list.total > mAdapter
                                                .getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0
                                                : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                }
                            } else {
                                // The server answered with no rows; each load type shows that
                                // differently.
                                switch (requestLoadType) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.showEmpty();
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                        break;
                                    case 102:
                                        // An empty extra page marks the end of the list.
                                        hasNextPage = false;
                                        mAdapter.setFooterState(1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        // An empty refresh removes the stale rows and shows the
                                        // empty view.
                                        mAdapter.clear();
                                        mLoadingView.showEmpty();
                                        mAdapter.setFooterState(0);
                                        start = 0;
                                        break;
                                }
                            }
                        } else {
                            // Failure handling mirrors onError, but the toast shows the server's
                            // message.
                            switch (requestLoadType) {
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                                default:
                                    break;
                            }
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    /**
     * The dialog edits the entry, and confirming sends only the new name.
     */
    private void showEditDialog(final DataSharingInfo data) {
        final DataSharingEditDialog dialog = new DataSharingEditDialog(this, data);
        dialog.setListener(new DataSharingEditDialog.DataSharingEditListener() {

            @Override
            public void onConfirm(DataSharingInfo bean) {
                updateDataShare(bean,true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The dialog picks a department, and confirming sends only the departmentId.
     */
    private void showSeeDialog(final DataSharingInfo data){
        final DataSharingSeeDialog dialog = new DataSharingSeeDialog(this, data);
        dialog.setListener(new DataSharingSeeDialog.DataSharingSeeListener() {
            @Override
            public void onConfirm(DataSharingInfo bean) {
                updateDataShare(bean,false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the entry's id together with either name (rename) or departmentId (visibility) to the
     * file update endpoint, then patches the row in place instead of reloading.
     */
    private void updateDataShare(final DataSharingInfo info, boolean isReName){
        // The loading view covers the list until onCompleted or onError restores it.
        mLoadingView.showLoading();
        map.clear();
        map.put("id",info.id);
        if(isReName){
            map.put("name", info.name);
        }else {
            map.put("departmentId", info.departmentId);
        }

        service.saveFolder("app/dataShare/fileUpdate.json",map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        Logger.error(e.toString());
                    }

                    @Override
                    public void onNext(Object t) {
                        onResult((HttpResult<DataSharingInfo>)t);
                    }

                    private void onResult(HttpResult<DataSharingInfo> result) {
                        if (result.code == 0) {
                            showShortToastRes(R.string.commitSuccess1);
                            setEditMode(false);
                            // The row is at reNamePosition, the single checked item when the
                            // dialog was opened; setEditMode above clears checks but not that
                            // index.
                            if(isReName){
                                mAdapter.getItem(reNamePosition).name = result.data.name;
                                mAdapter.notifyItemChanged(reNamePosition);
                            }else {
                                mAdapter.getItem(reNamePosition).departmentName = result.data.departmentName;
                                mAdapter.getItem(reNamePosition).departmentId = result.data.departmentId;
                                mAdapter.notifyItemChanged(reNamePosition);
                            }
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }

    /**
     * Deletion runs only after the user confirms in the dialog.
     */
    private void confirmDelete() {
        final PublicDialog confirmDialog = new PublicDialog(this,
                R.string.is_sure_delete);
        confirmDialog
                .setListener(new PublicDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(PublicDialog dialog) {
                        deleteCheckedItems();
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    /**
     * Collects checked rows in list order and, as a side effect, stores the index of the last one,
     * e.g. rows 1 and 4 checked gives reNamePosition 4.
     */
    private List<DataSharingInfo> getCheckedItems() {
        List<DataSharingInfo> checked = new ArrayList<>();
        List<DataSharingInfo> items = mAdapter.getData();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCheck) {
                checked.add(items.get(i));
                reNamePosition = i;
            }
        }
        return checked;
    }

    private void deleteCheckedItems() {
        // Ids are joined with a trailing comma, e.g. entries 3 and 7 give "3,7,".
        String ids="";
        // This snapshot of the sent items is what the success handler removes, so rows are taken
        // out only after the server accepts.
        final List<DataSharingInfo> checked = new ArrayList<>();
        List<DataSharingInfo> items = mAdapter.getData();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCheck) {
                ids += items.get(i).id+",";
                checked.add(items.get(i));
            }
        }
        mLoadingView.showLoading();
        map.clear();
        map.put("ids", ids);
        service.deleteDataShare(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                        Logger.error(e.toString());
                    }

                    @Override
                    public void onNext(Object t) {
                        onResult((HttpResult<DataSharingInfo>)t);
                    }

                    private void onResult(HttpResult<DataSharingInfo> result) {
                        if (result.code == 0) {
                            showShortToastRes(R.string.commitSuccess1);
                                // Each deleted item is removed from the adapter's backing list by
                                // object.
                                for(int i=0;i<checked.size();i++){
                                    mAdapter.getData().remove(checked.get(i));
                                    mAdapter.notifyDataSetChanged();
                                }
                            setEditMode(false);
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }
}
