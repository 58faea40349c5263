/*
 * Lists earlier collection records matching one plate or ID number in a refreshable, paged list.
 * Every load goes through requestList, which sends the base class's start and count plus queryType
 * 0. The number goes under "carNo" when whichType is 0, or under "identNo" otherwise. The request
 * code is 100 for the first load in bindViews, 101 for a pull refresh and 102 for the next page.
 * Tapping a row opens its detail with the stored tag and -2.
 */
package com.tornerel.trafficpolice.ui.home.collection.breackban;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AccidentApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.IllegallyListSearchActivity;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PageConfig(order = R.layout.base_actionbar2, priority = R.layout.activity_illegal_history_list)
public class BreakBanHistoryListAct extends RefreshRecyclerViewActivity<IllegallList> implements RecyclerBaseAdapter.OnItemClickListener {
    private static final int TAG = 3;
    @FieldOption
    private TextView tv_type;
    @FieldOption(required = true)
    private RelativeLayout btn_type;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private ImageView iv_return;
    private String title;
    private AccidentApi service;
    private List<TypeBean> mTypeList;
    private HashMap<String, Object> map;
    private TypeSelectPopup popupWindow;
    private int type = 1;
    private int illegalType;
    private int illegalTag;
    private int whichType = 0;
    private String num = "";
    int preType = -1;

    /**
     * tag goes under "illegallTag" and illegalType under "type", matching the keys initData reads.
     * "timeType" is not set, so type stays 1.
     */
    public static void start(Activity activity, int tag, int illegalType, int whichType, String num) {
        Intent intent = new Intent(activity, BreakBanHistoryListAct.class);
        intent.putExtra("whichType", whichType);
        intent.putExtra("num", num);
        intent.putExtra("illegallTag", tag);
        intent.putExtra("type", illegalType);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        illegalTag = getIntent().getIntExtra("illegallTag", illegalTag);
        illegalType = getIntent().getIntExtra("type", 1);
        whichType = getIntent().getIntExtra("whichType", whichType);
        type = getIntent().getIntExtra("timeType", type);
        preType = type;
        // Without a "num" extra this is null, and requestList stores it as null in the query map.
        num = getIntent().getStringExtra("num");
        title = getString(R.string.history_collection);
        service = HttpFactory.getInstance(app).create(AccidentApi.class);
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        tv_title.setText(title);
        iv_menu.setImageResource(R.mipmap.main_search);
        // The search icon is hidden, so the iv_menu branch of onClick runs only if the icon is
        // shown again.
        iv_menu.setVisibility(View.GONE);
        mTypeList = new ArrayList<>();
        requestList(100);
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void loadData(int start, int count) {
        // The start and count arguments are not used; requestList reads the base class fields
        // instead.
        requestList(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        // A pull refresh during a load only stops the spinner, so a refresh does not start a
        // second request while one is running.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Resetting start to 0 makes the refresh fetch the first page again.
        start = 0;
        requestList(101);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_menu:
                IllegallyListSearchActivity.startWithTagAndType(this, illegalTag, illegalType);
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        IllegallList illegallList = mAdapter.getItem(position);
        // Passes -2 as the type; HistoryCollection overrides this method to pass its own
        // collectType.
        ParkedDetailActivity.launchWithTagAndType(mContext, illegallList.id, illegalTag, -2);
    }

    private void requestList(int requestCode) {
        Map<String, Object> map = new HashMap<>();
        map.clear();
        map.put("start", start);
        map.put("length", count);
        // whichType defaults to 0, so the plate key is used unless the launcher sends another
        // value.
        if (whichType == 0) {
            map.put("carNo", num);
        } else {
            map.put("identNo", num);
        }
        map.put("queryType", 0);
        requestData(service.getSyleTo(map), 1, requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
