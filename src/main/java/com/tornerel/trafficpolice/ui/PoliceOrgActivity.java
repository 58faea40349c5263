/*
 * Lists the organisations given by the caller and lets the user pick one before going on to login.
 * start passes the list as a Serializable extra. initAfterViews reads it back and hands it to the
 * adapter. Item clicks record a single selection in position. tv_next broadcasts the chosen code
 * as "SELECT_POLICE_ORG", closes the screen and opens LoginActivity.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.PoliceOrgAdapter;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.bean.PoliceOrg;

import java.io.Serializable;
import java.util.List;

@PageConfig(priority = R.layout.activity_police_org, order = R.layout.base_actionbar2)
public class PoliceOrgActivity extends RecyclerViewActivity<PoliceOrg>
        implements RecyclerBaseAdapter.OnItemClickListener {
    @FieldOption(required = true)
    ImageView iv_return;
    @FieldOption
    TextView tv_title;
    @FieldOption(required = true)
    TextView tv_next;
    /**
     * -1 means nothing is chosen, and tv_next refuses to continue while it stays -1.
     */
    int position = -1;

    public static void start(Context context, List<PoliceOrg> lists) {
        Intent intent = new Intent(context, PoliceOrgActivity.class);
        // The cast throws ClassCastException if the list's class is not Serializable, for example
        // some views returned by subList.
        intent.putExtra("policeOrgList", (Serializable) lists);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // The data comes from the intent rather than the network, so the loading view is hidden at
        // once.
        mLoadingView.setVisibility(View.GONE);
        List<PoliceOrg> policeOrgList = (List<PoliceOrg>) getIntent().getSerializableExtra("policeOrgList");
        tv_title.setText(R.string.select_mode);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setData(policeOrgList);
    }

    @Override
    protected RecyclerBaseAdapter<PoliceOrg> createAdapter() {
        return new PoliceOrgAdapter(mContext);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_return) {
            finish();
        } else if (view.getId() == R.id.tv_next) {
            if (position == -1) {
                showShortToastRes(R.string.please_select_org);
                return;
            }
            Intent intent = new Intent("SELECT_POLICE_ORG");
            intent.putExtra("policeOrgCode", mAdapter.getItem(position).code);
            sendBroadcast(intent);
            // finish() only marks the activity to close, so the toast and LoginActivity.start
            // below still run.
            finish();
            showShortToast(mAdapter.getItem(position).name);
            LoginActivity.start(mContext);
        }


    }

    @Override
    public void onItemClick(View view, int position) {
        // Every row is cleared first, so at most one is marked; notifyDataSetChanged then redraws
        // all rows so the old mark disappears.
        for (int i = 0; i < mAdapter.getData().size(); i++) {
            mAdapter.getItem(i).isSelect = false;
        }
        this.position = position;
        mAdapter.getItem(position).isSelect = true;
        mAdapter.notifyDataSetChanged();
    }
}
