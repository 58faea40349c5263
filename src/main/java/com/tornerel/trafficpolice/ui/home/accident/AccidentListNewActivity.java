/*
 * Lists accident records for one module with paging, a status filter and a side drawer of search
 * fields, and keeps the list in step with other screens through broadcasts. initAfterViews sets
 * the default status and makes the first request. The radio group, the drawer's confirm and reset
 * buttons, pull refresh and paging all funnel into requestList with a code: 100 for a fresh load,
 * 101 for a refresh and 102 for the next page. requestList checks the user's permission for
 * listCode, drops any request still in flight, and sends paging, status and, once confirmed, the
 * non-empty drawer fields. Its subscriber then updates the loading view, adapter and footer
 * according to the code.
 */
package com.tornerel.trafficpolice.ui.home.accident;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.adapter.AccidentListAdapter;

import app.api.ViolationListApi;

import app.recycler.RecyclerBaseAdapter;

import app.util.AppUtils;
import app.util.DateUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentEntryActivity;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import com.bigkoo.pickerview.view.TimePickerView;

@PageConfig(priority = R.layout.activity_accident_new_list, order = R.layout.base_actionbar2)
public class AccidentListNewActivity extends RefreshRecyclerViewActivity<AccidentList> implements RecyclerBaseAdapter.OnItemClickListener {

    private ViolationListApi service;

    /**
     * Position of the last tapped row. The handled and audited broadcasts edit the row at this
     * index, which stays 0 until a row is tapped.
     */
    private int itemPosition = 0;

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_add;

    @FieldOption
    DrawerLayout drawer_main;

    //搜索条件
    @FieldOption
    private RadioGroup rg_type;
    @FieldOption
    private RadioButton rb_all;
    @FieldOption
    private RadioButton rb_un_handler;
    @FieldOption
    private RadioButton rb_handler;
    @FieldOption
    private RadioButton rb_focus;
    @FieldOption(required = true)
    private TextView et_search_time1;
    private TimePickerView pvTime;
    @FieldOption(required = true)
    private TextView et_search_time2;
    @FieldOption
    private EditText et_search_name;
    @FieldOption
    private EditText et_search_carno;
    @FieldOption
    private EditText et_search_address;
    @FieldOption(required = true)
    private TextView tv_confirm;
    @FieldOption(required = true)
    private TextView tv_reset;

    /**
     * The request currently in flight, kept so that a newer request or onDestroy can unsubscribe
     * it before its callbacks run.
     */
    private Subscription subscription;

    private int accidentTag;
    private String menuCode;//模块码
    private String listCode;//列表码
    private int keyCode = 3;//类型 待办0，已办1，关注信息2，全部3
    private String title;

    private String searchTag;

    /**
     * Set to true by the drawer's confirm button and to false by reset. The drawer fields are
     * added to the query only while it is true.
     */
    private boolean isCondition = false;

    public static void launch(Context context, int accidentTag) {
        Intent intent = new Intent(context, AccidentListNewActivity.class);
        intent.putExtra("accidentTag", accidentTag);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The default passed here is the field's own value, which is still 0, so a launch without
        // the extra behaves as tag 0.
        accidentTag = getIntent().getIntExtra("accidentTag", accidentTag);
        menuCode = getIntent().getStringExtra("menuCode");
        title = getIntent().getStringExtra("name");
        listCode = getIntent().getStringExtra("listCode");
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
        searchTag = null;
    }

    @Override
    protected RecyclerBaseAdapter createAdapter() {
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        tv_title.setText(title);
        // The gap between rows is a 0.5dp dimension converted to whole pixels.
        int itemCount = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(itemCount));

        iv_menu.setImageResource(R.drawable.main_search);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Retry reloads only when the network is up; otherwise tapping it leaves the error view as
        // it is.
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                if (AppUtils.isNetworkAvailable(mContext)) {
                    mLoadingView.showLoading();
                    requestList(100);
                }
            }
        });
        // The default selection is made before the listener is attached, so it does not start a
        // request of its own. The single initial load happens below.
        rg_type.check(R.id.rb_all);
        keyCode = 3;
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_all:
                        keyCode = 3;//全部
                        break;
                    case R.id.rb_un_handler://待办
                        keyCode = 0;
                        break;
                    case R.id.rb_handler:
                        keyCode = 1;//已办
                        break;
                    case R.id.rb_focus:
                        keyCode = 2;//关注
                        break;
                }
                // Any status change restarts from the first record and replaces the list using
                // code 100.
                start = 0;
                requestList(100);
            }
        });

        // Without a network the error view is shown, and nothing is requested until the user taps
        // retry.
        if (AppUtils.isNetworkAvailable(mContext)) {
            requestList(100);
        } else {
            mLoadingView.showError();
        }
    }


    @Override
    protected void findLastVisiblePosition() {
        // A pull while a request is marked as loading only stops the spinner. Otherwise the list
        // restarts from record 0 using code 101.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        requestList(101);
    }

    @Override
    protected void loadData(int page, int count) {
        requestList(102);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Saved so that onBroadcastReceived can find this row when the detail screen reports back.
        itemPosition = position;
        AccidentList data = mAdapter.getItem(position);
        AccidentHandledDetailActivity.startById(mContext, data.id, accidentTag == 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_add:
                // The add screen gets true for any tag other than 0, plus the title and both codes
                // this screen was launched with.
                AccidentEntryActivity.start(this, accidentTag == 0 ? false : true, title, listCode, menuCode);
                break;
            case R.id.et_search_time1:
                // A fresh picker is built around the field's current text each time. Showing it
                // with the tapped field as the anchor is what lets onTimeSelect write the chosen
                // time back into that same field.
                showTimePicker(et_search_time1.getText().toString());
                pvTime.show(et_search_time1, false);

                break;
            case R.id.et_search_time2:
                showTimePicker(et_search_time2.getText().toString());
                pvTime.show(et_search_time2, false);
                break;
            case R.id.iv_menu:
                drawer_main.openDrawer(Gravity.END);
                break;
            case R.id.tv_confirm://查询
                // Confirm turns the drawer filters on and reloads from the first record.
                drawer_main.closeDrawer(Gravity.END);
                isCondition = true;
                start = 0;
                requestList(100);
                break;
            case R.id.tv_reset:
                // Reset clears every drawer field and turns filtering off before reloading, so the
                // next query sends only paging and status.
                isCondition = false;
                et_search_time1.setText("");
                et_search_time2.setText("");
                et_search_carno.setText("");
                et_search_address.setText("");
                et_search_name.setText("");
                start = 0;
                requestList(100);
                break;
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // These are the actions handled in onBroadcastReceived, so an action added here needs a
        // branch there.
        return new String[]{
                "ACCIDENT_FAST_HANDLER",
                "ACCIDENT_FAST_AUDIT",
                "ACCIDENT_ENTRY"
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        // A handled broadcast sets the row's state to 0 and an audited one sets it to 9. Both
        // record the current user's real name as operator, then redraw just that row instead of
        // reloading.
        if ("ACCIDENT_FAST_HANDLER".equals(action)) {
            mAdapter.getItem(itemPosition).state = 0;
            mAdapter.getItem(itemPosition).operatorName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);
        } else if ("ACCIDENT_FAST_AUDIT".equals(action)) {
            mAdapter.getItem(itemPosition).state = 9;
            mAdapter.getItem(itemPosition).operatorName = AccountManager.getInstance().getRealName();
            mAdapter.notifyItemChanged(itemPosition);
        } else if ("ACCIDENT_ENTRY".equals(action)) {
            // A new entry cannot be patched in place, so the list is refreshed as if pulled, from
            // record 0 using code 101.
            findLastVisiblePosition();
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_accident_base_list;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a pending response from updating views after the screen is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void requestList(final int type) {
        // Without permission for listCode no request is sent; the spinner stops and the empty view
        // is shown.
        if (!AccountManager.getInstance().checkPermission(this, listCode, false)) {//权限判断
            mRefreshLayout.setRefreshing(false);
            mLoadingView.showEmpty();
            return;
        }
        // Dropping the previous request keeps a slower, earlier response from overwriting the
        // result of this one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        Map info = new HashMap<>();
        // start and count go out as strings under start and length, so start 0 with count 20
        // becomes "0" and "20".
        info.put("start", start + "");
        info.put("length", count + "");
        //待办0，已办1，关注信息2，全部3
        info.put("stateType", keyCode + "");
        // Each drawer field is sent only when it is non-empty. The car number field is sent under
        // the key search.
        if (isCondition) {
            if (!TextUtils.isEmpty(et_search_address.getText())) {
                info.put("address", et_search_address.getText().toString());
            }
            if (!TextUtils.isEmpty(et_search_carno.getText())) {
                info.put("search", et_search_carno.getText().toString());
            }
            if (!TextUtils.isEmpty(et_search_time1.getText())) {
                info.put("happenTimeStr", et_search_time1.getText().toString());
            }
            if (!TextUtils.isEmpty(et_search_time2.getText())) {
                info.put("happenTimeStrEnd", et_search_time2.getText().toString());
            }
            if (!TextUtils.isEmpty(et_search_name.getText())) {
                info.put("name", et_search_name.getText().toString());
            }
        }

        // The call runs on an IO thread and its callbacks run on the main thread, because they
        // touch views.
        subscription = service.getAccidentList(info).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResult<HttpList<AccidentList>>>() {

                    @Override
                    public void onError(Throwable e) {
                        // A failed first load shows the error view, and a failed refresh stops the
                        // spinner and shows a toast. A failed page load only clears the loading
                        // flag.
                        switch (type) {
                            case 100:
                                mLoadingView.showError();
                                break;
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                showShortToastRes(R.string.refreshError);
                                break;
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onNext(HttpResult<HttpList<AccidentList>> result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        // Only a refresh has a spinner to stop here, and every code clears the
                        // loading flag.
                        switch (type) {
                            case 101:
                                mRefreshLayout.setRefreshing(false);
                                break;
                        }
                        isLoading = false;
                    }

                    public void handleResult(HttpResult<HttpList<AccidentList>> result) {
                        // A null result is ignored and changes no views.
                        if (result == null) {
                            return;
                        }
                        // Success needs code 0 and a body. Anything else falls to the error
                        // branch, which shows the server's message.
                        if (result.code == 0 && result.data != null) {
                            HttpList<AccidentList> data = result.data;
                            if (data.list == null || data.list.isEmpty()) {
                                // An empty page means different things for each code. A fresh load
                                // or refresh empties the list and shows the empty view, while an
                                // empty next page just marks the end of the list with footer state
                                // 1.
                                switch (type) {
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
                            } else {
                                switch (type) {
                                    case 100:
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(data.list);
                                        // More pages remain while the server total exceeds the
                                        // rows held. For example, total 25 with 20 rows gives true
                                        // and footer 0. After the next page adds 5 rows, 25 > 25
                                        // is false and the footer switches to 1.
                                        hasNextPage = data.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                    case 101:
                                        mLoadingView.setVisibility(View.GONE);
                                        mAdapter.setData(data.list);
                                        hasNextPage = data.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        start = 0;
                                        break;
                                    case 102:
                                        // Page loads append to the rows already shown instead of
                                        // replacing them.
                                        mAdapter.addAll2(data.list);
                                        hasNextPage = data.total > mAdapter.getData().size();
                                        mAdapter.setFooterState(hasNextPage ? 0 : 1);
                                        mAdapter.notifyFooterChanged();
                                        break;
                                }
                            }
                        } else {
                            // A first-load failure shows the error view and a refresh failure
                            // stops the spinner. Every code then shows the server message as a
                            // toast.
                            switch (type) {
                                case 100:
                                    mLoadingView.showError();
                                    break;
                                case 101:
                                    mRefreshLayout.setRefreshing(false);
                                    break;
                            }
                            showShortToast(result.msg);
                        }
                    }
                });

    }

    public void showTimePicker(String time) {

        // The picker opens on the field's current value as parsed by DateUtils, or on the current
        // time when the field is empty.
        Calendar selectedDate = Calendar.getInstance();
        //系统当前时间
        if (!TextUtils.isEmpty(time)) {
            selectedDate.setTime(DateUtils.toDate(time));
        }
        //起始时间
        Calendar startDate = Calendar.getInstance();
        // Month 0 is January, so the earliest date that can be chosen is 1 January 2000.
        startDate.set(2000, 0, 1);
        //结束时间
        Calendar endDate = Calendar.getInstance();
        endDate.set(2050, 12, 31);

        // Each call replaces pvTime with a new picker whose six true flags show year through
        // second. The callback receives the anchor view that was passed to show and writes the
        // formatted date into it.
        pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                ((TextView) v).setText(DateUtils.formatDate("", date));
            }
        })
                .setType(new boolean[]{true, true, true, true, true, true})
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setContentTextSize(18)
                .setTitleSize(20)
                .setTitleText("选择日期")//标题文字
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLabel("", "", "", "", "", "")
                .isCenterLabel(true)
                .isDialog(true)
                .build();
    }
}
