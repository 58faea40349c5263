/*
 * Lets the user pick one or more violation types from a server list and returns the choice to the
 * calling Activity. launch starts it for a result. loadTypes fetches the list, and fillAdapter
 * wraps each entry as a group header when floor is 0 and as a selectable row otherwise. Tapping a
 * row flips isChecked on that entry's info object, which the adapter keeps. On commit, the checked
 * ids and names are joined with commas and sent back as "typeIds" and "illegalNames" with
 * RESULT_OK.
 */
package com.tornerel.trafficpolice.ui.courier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.CourierIllegalTypeAdapter2;

import app.recycler.ListItem;
import app.recycler.RecyclerBaseAdapter;

import app.api.CourierService;

import app.util.AppUtils;
import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CourierIllegalTypeInfo;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.widget.LoadingView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@PageConfig(priority = R.layout.courier_illegal_type_list_activity)
public class IllegalTypeListActivity extends RecyclerViewActivity<ListItem> {

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return, tv_commit;

    private CourierService service;
    private Subscription subscription;

    /**
     * The selection comes back to the caller's onActivityResult under the given requestCode.
     */
    public static void launch(Activity context, int requestCode) {
        Intent intent = new Intent(context, IllegalTypeListActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(CourierService.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.illegalAction2));
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Without a network the retry does nothing and the error state stays on screen.
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    loadTypes();
                }
            }
        });

        if (AppUtils.isNetworkAvailable(mContext)) {
            loadTypes();
        } else {
            mLoadingView.showError();
        }
    }

    private void loadTypes() {
        if (subscription != null) {
            subscription.isUnsubscribed();
        }
        // The request runs on the IO scheduler and its callbacks on the main thread, because
        // handleResult changes view visibility and the adapter.
        subscription = service.listIllegalTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e.getMessage());
                        mRecyclerView.setVisibility(View.GONE);
                        mLoadingView.showError();
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<List<CourierIllegalTypeInfo>>) o);
                    }

                    public void handleResult(HttpResult<List<CourierIllegalTypeInfo>> result) {

                        // Success needs code 0 and a non-empty list, and the commit button is made
                        // visible only on this path. An error code and an empty list both end in
                        // the else branch, which toasts the server msg and shows the empty state
                        // rather than the error state.
                        if (result.code == 0 && result.data != null && result.data.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            tv_commit.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            fillAdapter(result.data);
                        } else {
                            showShortToast(result.msg);
                            mRecyclerView.setVisibility(View.GONE);
                            mLoadingView.showEmpty();
                        }
                    }
                });
    }

    private void fillAdapter(List<CourierIllegalTypeInfo> data) {
        // View type 1 marks headers (floor 0) and view type 2 marks selectable rows, keeping the
        // server's order.
        List<ListItem> orgList = new ArrayList<>();
        for (CourierIllegalTypeInfo info : data) {
            // top-level entries are group headers, the rest are checkable items
            if (info.floor == 0)
                orgList.add(new ListItem(1, info));
            else
                orgList.add(new ListItem(2, info));
        }
        mAdapter.setData(orgList);
    }

    @Override
    protected RecyclerBaseAdapter<ListItem> createAdapter() {
        CourierIllegalTypeAdapter2 adapter = new CourierIllegalTypeAdapter2(mContext);
        adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Header rows (floor 0) cannot be selected. Other rows toggle isChecked on the
                // shared info object, which the two getChecked methods read later, and then the
                // whole list is redrawn.
                ListItem listItem = mAdapter.getData().get(position);
                CourierIllegalTypeInfo info = (CourierIllegalTypeInfo) listItem.data;
                if (info.floor == 0)
                    return;

                info.isChecked = !info.isChecked;

                mAdapter.notifyDataSetChanged();
            }
        });
        return adapter;
    }

    /**
     * Joins the ids of checked entries in list order. For example, checked ids 3 and 7 first build
     * "3,7,", and cutting at the last comma gives "3,7". With nothing checked it returns an empty
     * string.
     */
    private String getCheckedTypeIds() {
        List<ListItem> checkTypes = mAdapter.getData();
        String ids = "";
        for (int i = 0; i < checkTypes.size(); i++) {
            ListItem item = checkTypes.get(i);
            CourierIllegalTypeInfo info = (CourierIllegalTypeInfo) item.data;
            if (info.isChecked) {
                ids += info.id + ",";
            }
        }

        if (ids.length() > 0) {
            ids = ids.substring(0, ids.lastIndexOf(","));
        }

        return ids;
    }

    /**
     * Builds the same comma-joined list as getCheckedTypeIds, in the same order, so the nth name
     * matches the nth id.
     */
    private String getCheckedTypeNames() {
        List<ListItem> checkTypes = mAdapter.getData();
        String names = "";
        for (int i = 0; i < checkTypes.size(); i++) {
            ListItem item = checkTypes.get(i);
            CourierIllegalTypeInfo info = (CourierIllegalTypeInfo) item.data;
            if (info.isChecked) {
                names += info.illegalName + ",";
            }
        }

        if (names.length() > 0) {
            names = names.substring(0, names.lastIndexOf(","));
        }

        return names;
    }

    @Override
    public void onClick(View view) {
        // An empty id string means nothing is checked, so the page stays open and shows a prompt.
        // Otherwise both joined strings go back with RESULT_OK and the page closes.
        if (view.getId() == R.id.tv_commit) {
            String ids = getCheckedTypeIds();
            if (ids.length() > 0) {
                Intent data = new Intent();
                data.putExtra("typeIds", getCheckedTypeIds());
                data.putExtra("illegalNames", getCheckedTypeNames());
                setResult(RESULT_OK, data);
                finish();
            } else {
                showLongToast("请选择违法类型");
            }
        } else {
            // Any other click, such as the back view, closes without setting a result, so the
            // caller gets the default canceled result.
            finish();
        }
    }
}
