/*
 * Lists the remarks of one accident, starting from the list handed to launch, so the loading view
 * is hidden straight away. The add button opens AccidentRemarkActivity for the same accident. Each
 * ACCIDENT_REMARK broadcast that carries a remark is inserted at the top of the list.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.AccidentRemarkAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.AccidentService;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.AccidentRemark;
import com.tornerel.trafficpolice.http.HttpFactory;

import rx.Subscription;

import java.util.ArrayList;

@PageConfig(priority = R.layout.activity_remarklist)
public class RemarkListActivity extends RecyclerViewActivity<AccidentRemark> {
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View tv_add;

    @FieldOption
    private View rl_root;
    @FieldOption
    private TextView tv_title;

    private AccidentService service;
    private long accidentId;
    private boolean isQuickEntry;
    private ArrayList<AccidentRemark> remarks;

    private Subscription subscription;

    public static void launch(Context context,long accidentId,boolean isQuickEntry,ArrayList<AccidentRemark> remarks){
        // With an id that is not positive or a null list, nothing starts and the caller gets no
        // feedback.
        if (accidentId > 0 && remarks != null){
            Intent intent  = new Intent(context,RemarkListActivity.class);
            intent.putExtra("accidentId",accidentId);
            intent.putExtra("accidentId",accidentId);
            intent.putExtra("isQuickEntry",isQuickEntry);
            intent.putExtra("remarks",remarks);
            context.startActivity(intent);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        service = HttpFactory.getInstance(app).create(AccidentService.class);
        // The defaults are the fields' own values at this point, which are 0 and false.
        accidentId = getIntent().getLongExtra("accidentId",accidentId);
        isQuickEntry = getIntent().getBooleanExtra("isQuickEntry",isQuickEntry);
        remarks = (ArrayList<AccidentRemark>) getIntent().getSerializableExtra("remarks");
    }

    @Override
    protected RecyclerBaseAdapter<AccidentRemark> createAdapter() {
        // The adapter is built on the list passed in through the intent.
        return new AccidentRemarkAdapter(mContext,remarks);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        mLoadingView.setVisibility(View.GONE);
        tv_title.setText(R.string.remark);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
            break;
            case R.id.tv_add:
                AccidentRemarkActivity.start(mContext,accidentId,isQuickEntry);
            break;
        }
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("ACCIDENT_REMARK".equals(action)){
            AccidentRemark remark = (AccidentRemark) intent.getSerializableExtra("remark");
            // A broadcast without a remark is ignored; inserting at position 0 puts the newest
            // remark first.
            if (remark != null)
                mAdapter.insert(0,remark);
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        // Must list the same action string that onBroadcastReceived compares against, or new
        // remarks never reach the list.
        return new String[]{"ACCIDENT_REMARK"};
    }
}
