/*
 * Shows the booking queue page by page and lets the user search, add, scan a card, delete one
 * entry or clear them all. Every load goes through fetchPage. It builds the query from start,
 * count and the trimmed keyword, then handles the reply by load type: 100 for a first or
 * new-search load, which drives the loading view; 101 for a refresh, which drives the pull-down
 * spinner; 102 to append the next page. Typing a keyword, the "QUEUE_ADD" broadcast from the add
 * screen and a successful delete all restart from page 0. start, count, isLoading, hasNextPage and
 * the adapter are inherited from the base class.
 */
package com.tornerel.trafficpolice.ui.queueappointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.QueueListAdapter;

import app.api.BookReceiveApi;

import binding.EditTextChangeSource;
import binding.PlateTransformationMethod;

import app.util.AppUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.IdentifyResult;
import com.tornerel.trafficpolice.bean.QueueListItem;
import com.tornerel.trafficpolice.dialog.EntrySelectDialog;
import com.tornerel.trafficpolice.dialog.QueueDeleteialog;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ScanActivity;
import com.tornerel.trafficpolice.widget.ClearEditText;
import com.tornerel.trafficpolice.widget.LoadingView;

import app.recycler.RecyclerBaseAdapter;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists the queue entries, searchable by name.
 */
@PageConfig(priority = R.layout.activity_queue_list)
public class QueueListActivity extends RefreshRecyclerViewActivity<QueueListItem> {

    /**
     * Request code for the card scan; onActivityResult uses a result only when it matches.
     */
    private static final int REQUESTCODE_DRIVES = 3;

    @FieldOption
    private RelativeLayout rl_clear;

    @FieldOption(required = true)
    private TextView tv_clear;

    @FieldOption(required = true)
    private TextView tv_add;

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption(required = true)
    private ImageView iv_scan;

    @FieldOption(required = true)
    private ClearEditText et_keyword;

    @FieldOption
    private TextView tv_title;


    /**
     * The running page request. Each new load cancels it, so only the latest reply updates the
     * list.
     */
    private Subscription subscription;
    /**
     * The pending delete is kept apart from the page request, so a delete and a load can run at
     * the same time.
     */
    private Subscription deleteSubscription;

    private BookReceiveApi service;

    /**
     * Query parameters for getBookingList. The map is reused and cleared before each request, so a
     * keyword from an earlier search does not linger.
     */
    private HashMap<String, Object> map;


    public static void launch(Context context) {
        Intent intent = new Intent(context, QueueListActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // 50 rows per page; the reply's total is compared with the rows shown to decide whether
        // more pages remain.
        count = 50;
        map = new HashMap<>();
        service = HttpFactory.getInstance(app).create(BookReceiveApi.class);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {

        tv_title.setText(getString(R.string.queue_title));

        // The loading view stays hidden until a reply or an error decides what to show.
        mLoadingView.setVisibility(View.GONE);

        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    // Retry runs only when a network is available. Otherwise the error view stays.
                    // Like any first load, it starts from the first page.
                    start = 0;
                    requestPage(100);
                }
            }
        });

        et_keyword.setTransformationMethod(new PlateTransformationMethod(true));
        EditTextChangeSource mEditTextChangeSource = new EditTextChangeSource();
        // Binds the change source to the keyword field, so edits there feed the debounced stream
        // below.
        mEditTextChangeSource.bind(et_keyword);
        // Reload the list once typing in the keyword field has paused
        Observable.create(mEditTextChangeSource)
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors and completion of the text stream are ignored; only new text matters.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        // Each new keyword is a fresh search, so it starts again at page 0 as a
                        // first load.
                        start = 0;
                        requestPage(100);
                    }
                });
        // The clear-all bar stays hidden until a reply shows a non-empty list with no keyword.
        rl_clear.setVisibility(View.GONE);
        // The first load starts at page 0 and uses whatever text the keyword field already holds.
        requestPage(100);
    }


    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void requestPage(final int loadType) {
        // Every load passes through here with the second argument false.
        fetchPage(loadType, false);
    }


    // loadType: 100 first load, 101 refresh, 102 load more
    private void fetchPage(final int loadType, boolean clearTip) {

        AppUtils.hideKeyboard(et_keyword);

        // The keyword is trimmed, so a field holding only spaces sends no "name" parameter.
        String search = et_keyword.getText().toString().trim();

        // Cancelling the previous request keeps an older, slower reply from overwriting the list.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        map.clear();
        map.put("page", start);
        map.put("rows", count);
        if (!TextUtils.isEmpty(search)) {
            map.put("name", search);
        }

        subscription = service.getBookingList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<QueueListItem>>>() {
                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop. isLoading is cleared for every
                        // type so the next refresh or load-more is accepted.
                        switch (loadType) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load swaps the list for the error view, whose retry
                        // starts over. A failed refresh only stops the spinner and keeps the rows
                        // shown. A failed load-more changes nothing here apart from isLoading.
                        switch (loadType) {
                            case 100:
                                mLoadingView.showError();
                                if (mAdapter.getItemCount() > 0) {
                                    mAdapter.clear();
                                }
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<QueueListItem>> result) {
                        if (result != null) {
                            if (result.code == 0 && result.data != null) {
                                HttpList<QueueListItem> entity = result.data;

                                if (entity.list != null && !entity.list.isEmpty()) {

                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(entity.list);
                                            // Example: a total of 120 with 50 rows shown gives
                                            // hasNextPage true and footer state 0. A total of 40
                                            // with 40 rows shown gives false and footer state 1.
                                            hasNextPage = entity.total > mAdapter.getData().size() ? true : false;
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                        case 101:
                                            mLoadingView.setVisibility(View.GONE);
                                            mAdapter.setData(entity.list);
                                            hasNextPage = entity.total > mAdapter.getData().size();
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            // After a successful refresh the page index goes back
                                            // to 0, to match the first page now shown.
                                            start = 0;
                                            break;
                                        case 102:
                                            // Appends to the existing rows, so hasNextPage
                                            // compares the total with every row shown. For
                                            // example, 50 rows plus 50 appended against a total of
                                            // 120 still leaves a next page.
                                            mAdapter.addAll2(entity.list);
                                            hasNextPage = entity.total > mAdapter.getData().size() ? true : false;
                                            mAdapter.setFooterState(!hasNextPage ? 1 : 0);
                                            mAdapter.notifyFooterChanged();
                                            break;
                                    }

                                } else {
                                    // For an empty page, a first load shows the empty view and a
                                    // refresh clears the list with footer 0. A load-more marks the
                                    // end with footer state 1.
                                    switch (loadType) {
                                        case 100:
                                            mRefreshLayout.setVisibility(View.VISIBLE);
                                            mLoadingView.showEmpty();
                                            if (mAdapter.getItemCount() > 0) {
                                                mAdapter.clear();
                                            }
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
                            } else {
                                // A non-zero code or missing data makes a first load show the
                                // server message as the empty state; a refresh only stops its
                                // spinner.
                                switch (loadType) {
                                    case 100:
                                        mLoadingView.setEmptyState(result.msg);
                                        if (mAdapter.getItemCount() > 0) {
                                            mAdapter.clear();
                                        }
                                        break;
                                    case 101:
                                        mRefreshLayout.setRefreshing(false);
                                        break;
                                }

                            }

                            // Runs after every non-null reply, because both the rows and the
                            // keyword may have changed.
                            updateClearButton();
                        }
                    }
                });
    }

    @Override
    protected void findLastVisiblePosition() {
        // A load is already running, so this refresh gesture sends no request, and its spinner is
        // stopped after 500 ms.
        if (isLoading) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                }
            }, 500);
            return;
        }
        // A pull-down refresh reloads from page 0 as load type 101.
        start = 0;
        requestPage(101);
    }


    @Override
    protected void loadData(int loadMore, int lastVisibleItem) {
        super.loadData(loadMore, lastVisibleItem);
        // The base implementation runs first; the request then uses the current start and count.
        requestPage(102);
    }

    @Override
    protected RecyclerBaseAdapter<QueueListItem> createAdapter() {
        QueueListAdapter adapter = new QueueListAdapter(mContext);
        adapter.setDeleteListener(new QueueListAdapter.DeleteListener() {
            @Override
            public void onDeleteClick(View view, final int position) {
                // The item is read when the icon is tapped, so its id is fixed before the dialog
                // opens.
                final QueueListItem item = mAdapter.getItem(position);
                if (view.getId() == R.id.iv_delete) {
                    QueueDeleteialog dialog = new QueueDeleteialog(mContext, "");
                    // Here the dialog's onCancel callback is the confirmation: it closes the
                    // dialog and deletes by the item's id.
                    dialog.setListener(new QueueDeleteialog.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            dialog.cancel();

                            deleteItem(item.id);
                        }
                    });
                    dialog.show();
                }
            }
        });
        return adapter;
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"QUEUE_ADD"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        // The add screen sends this action after a successful save; the list then refreshes from
        // page 0.
        if ("QUEUE_ADD".equals(action)) {
            start = 0;
            requestPage(101);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_scan:
                showCardTypeDialog();
                break;
            case R.id.tv_add:
                QueueAddActivity.launch(this);
                break;
            case R.id.tv_clear:
                // Clear-all first asks for confirmation with a tip text; confirming deletes
                // through deleteItem.
                QueueDeleteialog dialog = new QueueDeleteialog(mContext, getString(R.string.queue_clear_tip));
                dialog.setListener(new QueueDeleteialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        dialog.cancel();

                        // an id of 0 clears the whole queue
                        deleteItem(0l);
                    }
                });
                dialog.show();
                break;
            case R.id.iv_return:
                finish();
                break;
        }
    }

    /**
     * The id is sent as a decimal string, so 42 becomes "42".
     */
    public void deleteItem(long index) {
        if (deleteSubscription != null) {
            deleteSubscription.unsubscribe();
        }

        deleteSubscription = service.deleteBookReceive(String.valueOf(index)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures show the exception's message as a toast and leave the list as
                        // it is.
                        showShortToast(e.getMessage());
                    }

                    @Override
                    public void onNext(HttpResult<Object> result) {
                        // On success the list refreshes from page 0, so removed entries disappear;
                        // any other code shows the server's message.
                        if (result.code == 0) {
                            start = 0;
                            requestPage(101);
                        } else {
                            showShortToast(result.msg);
                        }
                    }
                });
    }


    /**
     * Offers the same three card types as the add screen, with ids 2, 3 and 4; the chosen id is
     * passed to ScanActivity.
     */
    private void showCardTypeDialog() {
        List<CommonBean> menuList = new ArrayList<>();
        CommonBean car = new CommonBean();
        car.id = 2;
        car.name = "身份证";
        menuList.add(car);
        CommonBean hand = new CommonBean();
        hand.id = 3;
        hand.name = "驾驶证";
        menuList.add(hand);
        CommonBean card = new CommonBean();
        card.id = 4;
        card.name = "行驶证";
        menuList.add(card);
        EntrySelectDialog<CommonBean> dialog = new EntrySelectDialog<>(mContext, menuList, getString(R.string.queue_card_type), car);
        dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommonBean>() {
            @Override
            public void onSelect(CommonBean item) {
                int id = (int) item.id;
                ScanActivity.start(QueueListActivity.this, id, true, REQUESTCODE_DRIVES);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        } else {
            IdentifyResult result = (IdentifyResult) data.getSerializableExtra("IdentifyResult");
            String photoPath = data.getStringExtra("photoPath");

            if (result == null) {
                return;
            }

            if (requestCode == REQUESTCODE_DRIVES) {
                // The scanned name becomes the search keyword; the rest of the scan result is not
                // used.
                et_keyword.setText(result.name);
            }
        }
    }

    private void updateClearButton() {
        // Clear-all is offered only for the unfiltered list with at least one row. Any keyword, or
        // an empty list, hides it.
        if (TextUtils.isEmpty(et_keyword.getText()) && mAdapter.getItemCount() > 0) {
            rl_clear.setVisibility(View.VISIBLE);
        } else {
            rl_clear.setVisibility(View.GONE);
        }
    }
}
