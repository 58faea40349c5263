/*
 * Reuses the parent's history list and changes only what a tapped row opens: the detail screen
 * gets the stored collectType instead of the fixed -2 that the parent passes.
 */
package com.tornerel.trafficpolice.ui.home.collection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;
import com.tornerel.trafficpolice.ui.home.collection.breackban.BreakBanHistoryListAct;

/**
 * 违停采集历史列表
 */
public class HistoryCollection extends BreakBanHistoryListAct {

    private int illegallTag;
    private int collectType;

    /**
     * Note the argument order: tag is stored under "whichType" and view under "illegallTag", the
     * same keys the parent's initData reads.
     */
    public static void startCollection(Context context, int tag, String num, int view,int type) {
        Intent intent = new Intent(context, HistoryCollection.class);
        intent.putExtra("whichType", tag);
        intent.putExtra("num", num);
        intent.putExtra("illegallTag", view);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        illegallTag = getIntent().getIntExtra("illegallTag", illegallTag);
        // Falls back to 1 when no "type" extra was sent.
        collectType = getIntent().getIntExtra("type", 1);
    }

    @Override
    public void onItemClick(View view, int position) {
        IllegallList data = mAdapter.getItem(position);
        ParkedDetailActivity.launchWithTagAndType(mContext, data.id, illegallTag, collectType);
    }
}
