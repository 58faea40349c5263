/*
 * Shows a message list in a recycler view with a back button. The list is filled in initAfterViews
 * with three default-constructed MsgBean entries, and the activity itself receives row clicks.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.adapter.MsgListAdapter;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.RecyclerViewActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.MsgBean;

import java.util.ArrayList;
import java.util.List;

public class MsgListActivity extends RecyclerViewActivity<MsgBean> implements RecyclerBaseAdapter.OnItemClickListener {
    public static void start4(Context context) {
        Intent intent = new Intent(context, MsgListActivity.class);
        context.startActivity(intent);
    }

    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View iv_return;

    @Override
    protected RecyclerBaseAdapter<MsgBean> createAdapter() {
        MsgListAdapter adapter = new MsgListAdapter(mContext);
        // Taps on rows are delivered to this activity's onItemClick.
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(R.string.message);
        // Three default-constructed MsgBean entries are appended through addAll2 once the adapter
        // exists.
        List<MsgBean> msgs = new ArrayList<>();
        msgs.add(new MsgBean());
        msgs.add(new MsgBean());
        msgs.add(new MsgBean());
        mAdapter.addAll2(msgs);
    }

    @Override
    public void onItemClick(View v, int position) {
        MsgBean msg = mAdapter.getItem(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return: {
                finish();
            } break;
        }
    }
}
