/*
 * Shows the accident records found for one search value, taken from the launching Intent, in a
 * pull-to-refresh list with no paging. launch packs the search type, the value and the accident
 * tag as extras, and initData reads them back. bindViews fires the first request and a pull
 * refresh repeats it. requestList turns the search type into the field the value is sent under.
 * Tapping a row opens that record's detail screen.
 */
package com.tornerel.trafficpolice.ui.home.accident;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AccidentListAdapter;

import app.api.AccidentApi;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RefreshRecyclerViewActivity;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.bean.TypeBean;
import com.tornerel.trafficpolice.dialog.TypeSelectPopup;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史查询 车牌号查询 驾驶证号查询 执法人查询
 */
@PageConfig(order = R.layout.base_actionbar2)
public class AccidentHistoryListAct extends RefreshRecyclerViewActivity<AccidentList> implements RecyclerBaseAdapter.OnItemClickListener {

    private static final int TAG = 3;


    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption(required = true)
    private ImageView iv_menu;
    @FieldOption(required = true)
    private RelativeLayout btn_type;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private TextView tv_type;

    private TypeSelectPopup popupWindow;
    private List<TypeBean> mTypeList;

    private String num = "";
    private int accidentTag;
    private int whichType = 0;//查询分类 1:车牌号查询 2 驾驶证号查询 3 执法人查询
    private AccidentApi service;
    private String title;
    private int illegalType;

    private HashMap<String,Object> map;

    /**
     * The extra keys written here are the ones initData reads, so changing one side alone makes
     * the screen fall back to its defaults (search type 0, tag 0).
     */
    public static void launch(Activity activity, int accidentTag, int whichType, String num) {
        Intent intent = new Intent(activity, AccidentHistoryListAct.class);
        intent.putExtra("whichType", whichType);
        intent.putExtra("num", num);
        intent.putExtra("accidentTag", accidentTag);
        activity.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        accidentTag = getIntent().getIntExtra("accidentTag", accidentTag);
        whichType = getIntent().getIntExtra("whichType", 0);
        num = getIntent().getStringExtra("num");
        title = "历史记录";
        service = HttpFactory.getInstance(app).create(AccidentApi.class);

    }


    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        tv_title.setText(title);
        iv_menu.setImageResource(R.mipmap.main_search);
        iv_menu.setVisibility(View.GONE);
        // The first load uses request code 100, a refresh 101 and loadData 102. The query map is
        // built the same way each time, so only the code differs between calls.
        requestList(100);

    }


    @Override
    protected RecyclerBaseAdapter createAdapter() {
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void loadData(int page, int count) {
        requestList(102);
    }

    @Override
    protected void findLastVisiblePosition() {
        // A pull while a request is still marked as loading only stops the spinner, so two
        // requests for the same list do not overlap.
        if (isLoading) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        start = 0;
        requestList(101);
    }

    @Override
    protected boolean shouldLoadMore() {
        // Returning false tells the base list that no further pages are wanted, and the query
        // never sends a start or length.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_return) {
            finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        AccidentList data = mAdapter.getItem(position);
        // The detail screen is told whether the tag is 1, the same flag the adapter was built
        // with.
        AccidentHandledDetailActivity.start(mContext, data.id, accidentTag == 1,-1);
    }


    /**
     * @param requestCode
     */
    private void requestList(final int requestCode) {
        Map<String, Object> info = new HashMap<>();
        info.clear();
        // Search type 1 sends the value as carNo and type 3 as callpoliceMan. Every other type,
        // including the default 0 and type 2, sends it as cardNo.
        if (whichType == 1) {
            info.put("carNo", num);
        } else if (whichType == 3) {
            info.put("callpoliceMan", num);
        } else {
            info.put("cardNo", num);
        }
        info.put("queryType", whichType);
        // Tag 0 maps to accidentType 1 and any other tag to 2, so tag 1 gives 2.
        info.put("accidentType", accidentTag == 0 ? 1 : 2);

        requestData(service.getAccidentList(info), 1, requestCode);
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
