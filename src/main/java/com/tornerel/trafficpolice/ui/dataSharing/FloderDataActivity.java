/*
 * Shows a paged list of shared-data folders, lets the user open a folder, and in edit mode lets
 * them create, rename or delete folders. loadList fetches one page through DataShareService using
 * the inherited start and count, and its mode decides whether the result replaces the list,
 * replaces it after a pull refresh, or is appended. saveFolder and deleteSelected patch the
 * adapter locally on success instead of reloading. Edit mode is tracked only by the text of
 * tv_menu: while it reads the edit string the list is in browse mode. The shared map is cleared
 * and refilled before every request, and reNamePosition is written by getSelectedItems and read
 * when a rename succeeds.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.DataSharingAdapter;

import app.api.DataShareService;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.DataSharingInfo;
import com.tornerel.trafficpolice.dialog.DataSharingEditDialog;
import com.tornerel.trafficpolice.dialog.PublicDialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import app.util.Logger;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 资料分享
 */

@PageConfig(priority = R.layout.activity_date_sharing, order = R.layout.base_actionbar)
public class FloderDataActivity extends RefreshRecyclerViewActivity<DataSharingInfo> {


    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption
    private LinearLayout ll_bottom;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private TextView tv_menu;

    @FieldOption
    private CheckBox ckb_all_select;

    @FieldOption(required = true)
    private TextView tv_create;

    @FieldOption(required = true)
    private TextView tv_rename;

    @FieldOption(required = true)
    private TextView tv_delete;

    @FieldOption(required = true)
    private LinearLayout btn_search;

    private DataShareService service;
    /**
     * Handle of the current list request; loadList unsubscribes it before starting another, so an
     * older page cannot land on top of newer data.
     */
    private Subscription subscription;
    //存放参数
    private HashMap<String, Object> map;
    /**
     * Index of the last checked item as left by getSelectedItems; saveFolder writes the new name
     * into the row at this index after a successful rename.
     */
    private int reNamePosition;

    /**
     * Starts the screen with no extras; the list is fetched from the server in initAfterViews.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FloderDataActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        // One map is reused by every request on this screen, so each request clears it before
        // putting its own parameters.
        map = new HashMap<String, Object>();
        service = HttpFactory.getInstance(app).create(DataShareService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry starts a first load again only when the network is available; otherwise the error
        // view stays.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if(AppUtils.isNetworkAvailable(mContext)){
                    mLoadingView.showLoading();
                    loadList(100);
                }
            }
        });
        //网络状态
        if(!AppUtils.isNetworkAvailable(mContext)){
            // With no network no request is made; the error view offers the retry that starts the
            // first load later.
            mLoadingView.showError();
        }else{
            loadList(100);
        }
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);
        tv_title.setText(getString(R.string.data_sharing));
        tv_menu.setTextColor(getResources().getColor(R.color.white));
        tv_menu.setText(getString(R.string.edit));
        // The bottom bar holding create, rename and delete starts hidden; only setEditMode(true)
        // shows it.
        ll_bottom.setVisibility(View.GONE);
        ckb_all_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkAll(true);
                } else {
                    checkAll(false);
                }
                // Both select-all and clear-all disable rename, since rename needs exactly one
                // checked item; select-all sets isCheck on every item, including folder id 1,
                // which item clicks refuse to toggle.
                tv_rename.setEnabled(false);
            }
        });
    }

    @Override
    protected void findLastVisiblePosition() {
        // While a load is running a pull refresh is dropped and its spinner stopped, so a second
        // list request does not replace the running one.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Paging goes back to the first page so the mode 101 result replaces the list, and edit
        // mode is left so no check marks refer to replaced items.
        start = 0;
        loadList(101);
        setEditMode(false);
    }

    @Override
    protected void loadData(int currentPage, int totalItemsCount) {
        // The base call runs first; the next page is then requested with start and count as they
        // stand after it, and edit mode is left so checks do not carry across pages.
        super.loadData(currentPage, totalItemsCount);
        loadList(102);
        setEditMode(false);
    }

    @Override
    protected RecyclerBaseAdapter<DataSharingInfo> createAdapter() {
        DataSharingAdapter adapter = new DataSharingAdapter(this);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DataSharingInfo info = mAdapter.getData().get(position);
                // In browse mode (menu shows the edit string) a tap opens the folder's contents by
                // its id and name.
                if (getString(R.string.edit).equals(tv_menu.getText().toString())) {
                    FileDataActivity.launch(FloderDataActivity.this, info.id, info.name);
                } else {
                    // In edit mode folder id 1 can never be checked; the tap only shows a toast.
                    if (info.id == 1) {
                        showShortToast("该文件夹无法编辑");
                    } else {
                        info.isCheck = !info.isCheck;
                        mAdapter.notifyDataSetChanged();
                        // Rename is enabled only with exactly one item checked, e.g. checking a
                        // second folder disables it; the call also updates reNamePosition.
                        tv_rename.setEnabled(getSelectedItems().size() == 1);
                    }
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
            case R.id.tv_menu:
                // The same menu button toggles between the two modes, its text telling which one
                // is active.
                if (getString(R.string.edit).equals(tv_menu.getText().toString())) {
                    setEditMode(true);
                } else {
                    setEditMode(false);
                }
                break;
            case R.id.btn_search:
                SearchActivity.start(this);
                break;
            case R.id.tv_create:
                // A null folder makes the dialog a create dialog, and saveFolder then treats the
                // result as new.
                showEditDialog(null);
                break;
            case R.id.tv_rename:
                // Rename is enabled only with one item checked, so the first selected item is also
                // the one at reNamePosition, and the dialog and the later list update refer to the
                // same row.
                if (getSelectedItems().size() > 0) {
                    showEditDialog(getSelectedItems().get(0));
                }
                break;
            case R.id.tv_delete:
                // Deletion runs only after the user confirms in a dialog.
                confirmDelete();
                break;
        }
    }

    /**
     * Switches the menu text, the bottom bar and every item's isEdit together, so these three
     * never disagree.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            tv_menu.setText(getString(R.string.picker_complete));
            ll_bottom.setVisibility(View.VISIBLE);
            setItemsEditable(true);
        } else {
            tv_menu.setText(getString(R.string.edit));
            ll_bottom.setVisibility(View.GONE);
            setItemsEditable(false);
        }
    }

    /**
     * Leaving edit mode also clears every isCheck, so a selection never survives a mode change.
     */
    private void setItemsEditable(boolean isEdit) {
        for (DataSharingInfo info : mAdapter.getData()) {
            info.isEdit = isEdit;
            if (!isEdit) {
                info.isCheck = false;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets every item's isCheck to the same value and redraws the whole list.
     */
    private void checkAll(boolean isCheck) {
        for (DataSharingInfo bean : mAdapter.getData()) {
            bean.isCheck = isCheck;
        }
        mAdapter.notifyDataSetChanged();
    }

    //100:首次请求
    //101:刷新
    //102:分页
    private void loadList(final int mode) {
        //判断请求
        if(subscription != null){
            // Cancels the pending list request so only the newest response updates the views.
            subscription.unsubscribe();
        }
        //请求数据
        map.clear();
        // start is the offset and count the page size, both inherited from the base class; type is
        // always 1 for this list.
        map.put("start", start);
        map.put("length", count);
        map.put("type", 1);
        // The request runs on an io thread and results arrive on the main thread; both onCompleted
        // and onError clear isLoading.
        subscription = service.listDataShares(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Only a pull refresh (101) has a spinner to stop here.
                        switch (mode){
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the first load shows the error view with retry, a refresh
                        // stops its spinner, and paging keeps the list as is; every mode shows the
                        // same toast.
                        switch (mode){
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                        showShortToastRes(R.string.refreshError);
                    }

                    @Override
                    public void onNext(Object t) {
                        handleResult((HttpResult<HttpList<DataSharingInfo>>) t);
                    }

                    public void handleResult(HttpResult<HttpList<DataSharingInfo>> result) {
                        // A null result is ignored and leaves the views as they are.
                        if (result == null)
                            return;
                        // A non-zero code or missing data is handled like a failure, but the toast
                        // carries the server's message.
                        if (result.code != 0 || result.data == null) {
                            switch (mode){
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                            }
                            showShortToast(result.msg);
                            return;
                        }
                        HttpList<DataSharingInfo> list = result.data;
                        if(list != null && list.list != null && !list.list.isEmpty()){
                            switch (mode){
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    // More pages exist while the server total exceeds the items
                                    // held, e.g. total 25 with 20 loaded gives hasNextPage true
                                    // and footer state 0, total 20 gives false and footer state 1.
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                                case 101:
                                    mLoadingView.setVisibility(View.GONE);
                                    mAdapter.setData(list.list);
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    // After a refresh the paging offset is set back to 0.
                                    start = 0;
                                    break;
                                case 102:
                                    // Paging appends rather than replaces, so hasNextPage compares
                                    // the total with the accumulated count, e.g. 20 plus 5 against
                                    // total 25 gives false.
                                    mAdapter.addAll2(list.list);
                                    hasNextPage = list.total > mAdapter.getData().size();
                                    mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        }else{
                            // An empty page means different things per mode: the first load and a
                            // refresh show the empty view, while an empty next page only ends
                            // paging and keeps loaded items.
                            switch (mode){
                                case 100:
                                    mRefreshLayout.setVisibility(View.VISIBLE);
                                    mLoadingView.showEmpty();
                                    if(mAdapter.getItemCount() > 0)
                                        mAdapter.clear();
                                    break;
                                case 101:
                                    mAdapter.clear();
                                    mLoadingView.showEmpty();
                                    mAdapter.setFooterState(0);
                                    start = 0;
                                    break;
                                case 102:
                                    hasNextPage = false;
                                    mAdapter.setFooterState(1);
                                    mAdapter.notifyFooterChanged();
                                    break;
                            }
                        }
                    }
                });
    }


    /**
     * Opens the folder name dialog; a null folder means create and a non-null one rename, and that
     * choice is passed to saveFolder as isEdit before the dialog closes.
     */
    private void showEditDialog(final DataSharingInfo dataSharingInfo){

      final DataSharingEditDialog dialog = new DataSharingEditDialog(this,dataSharingInfo);
        dialog.setListener(new DataSharingEditDialog.DataSharingEditListener() {
            @Override
            public void onConfirm(DataSharingInfo info) {
                saveFolder(info,dataSharingInfo != null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 保存修改
     * @param info
     * @param isEdit
     */
    private void saveFolder(final DataSharingInfo info , final boolean isEdit){

        // The loading view covers the list during the save; both onCompleted and onError hide it
        // again.
        mLoadingView.showLoading();
        map.clear();
        map.put("name",info.name);
        // The request carries an id only when info.id is positive; otherwise only the name is
        // sent.
        if (info.id > 0) {
            map.put("id", info.id);
        }
        service.saveFolder( "app/dataShare/folderSaveOrUpdate.json",map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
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
                        handleResult((HttpResult<DataSharingInfo>) t);
                    }

                    public void handleResult(HttpResult<DataSharingInfo> result) {
                        // The server message is shown whether or not the save succeeded.
                        showShortToast(result.msg);
                        if (result.code == 0) {
                            //重点
                            setEditMode(false);
                            // On success the list is patched without a reload: a rename writes the
                            // name into the row at reNamePosition, a create appends the returned
                            // folder at the end.
                            if (isEdit) {
                                mAdapter.getItem(reNamePosition).name = info.name;
                                mAdapter.notifyItemChanged(reNamePosition);
                            } else {
                                mAdapter.insert(mAdapter.getData().size(), result.data);
                            }
                        }
                    }
                });
    }

    /**
     * Asks for confirmation and runs deleteSelected only from the confirm button.
     */
    private void confirmDelete() {
        final PublicDialog publicDialog = new PublicDialog(this, R.string.is_sure_delete);
        publicDialog.setListener(new PublicDialog.OnConfirmListener() {
            @Override
            public void onConfirm(PublicDialog dialog) {
                deleteSelected();
                publicDialog.dismiss();
            }
        });
        publicDialog.show();
    }

    /**
     * Collects checked items in list order; as a side effect reNamePosition ends at the index of
     * the last checked item, and with none checked it keeps its previous value.
     */
    private List<DataSharingInfo> getSelectedItems() {
        List<DataSharingInfo> list = new ArrayList<>();
        List<DataSharingInfo> allList = mAdapter.getData();
        for (int i = 0; i < allList.size(); i++) {
            if (allList.get(i).isCheck) {
                list.add(allList.get(i));
                reNamePosition = i;
            }
        }
        return list;
    }

    private void deleteSelected() {
        String idStr = "";
        // The checked objects are kept so the success callback removes exactly these items, even
        // if checks change while the request runs.
        final List<DataSharingInfo> selectedList = new ArrayList<>();
        List<DataSharingInfo> allList = mAdapter.getData();
        for (int i = 0; i < allList.size(); i++) {
            if (allList.get(i).isCheck) {
                // Ids are joined with a trailing comma, e.g. folders 3 and 7 give "3,7,"; with
                // nothing checked the parameter is an empty string.
                idStr += (allList.get(i).id +",");
                selectedList.add(allList.get(i));
            }
        }

        mLoadingView.showLoading();
        map.clear();
        map.put("ids",idStr);
        service.deleteDataShare(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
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
                        handleResult((HttpResult<DataSharingInfo>) t);
                    }

                    public void handleResult(HttpResult<DataSharingInfo> result) {
                        showShortToast(result.msg);
                        if (result.code == 0) {
                            // Each deleted object is removed from the adapter's backing list, then
                            // edit mode is left, which clears the remaining checks.
                            for (int i = 0; i < selectedList.size(); i++) {
                                mAdapter.getData().remove(selectedList.get(i));
                                mAdapter.notifyDataSetChanged();
                            }
                            setEditMode(false);
                        }
                    }
                });
    }
}
