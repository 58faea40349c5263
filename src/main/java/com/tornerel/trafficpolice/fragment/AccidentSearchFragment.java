/*
 * Results page of an accident keyword search, built on KeywordSearchFragment. newInstance stores
 * the tag and keyword as arguments. request returns one page of results for a given offset from
 * either the accident or the fast accident list, and a tapped row opens the detail screen by the
 * item's id.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import app.adapter.AccidentListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AccidentList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;
import com.tornerel.trafficpolice.widget.SpaceItemDecoration;

import rx.Observable;

/**
 * The search of AccidentListSearchActivity as a page of the search results: the keyword is
 * given, tag 0 searches accidents and any other tag fast accidents.
 */
public class AccidentSearchFragment extends KeywordSearchFragment<AccidentList> {

    private ViolationListApi service;
    private int accidentTag;

    public static AccidentSearchFragment newInstance(int tag, String keyword) {
        AccidentSearchFragment fragment = new AccidentSearchFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // accidentTag is set before super.initData runs, so anything the base does there already
        // sees the tag.
        accidentTag = getArguments().getInt("tag");
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
    }

    @Override
    protected RecyclerBaseAdapter<AccidentList> createAdapter() {
        // The adapter and the detail screen get true only for tag 1.
        AccidentListAdapter adapter = new AccidentListAdapter(mContext, accidentTag == 1);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        int divider = getResources().getDimensionPixelOffset(R.dimen.size_0_5dp);
        // Half a dp, in pixels, of space between rows.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(divider));
    }

    @Override
    public void onItemClick(View view, int pos) {
        AccidentList accidentList = mAdapter.getItem(pos);
        AccidentHandledDetailActivity.startById(mContext, accidentList.id, accidentTag == 1);
    }

    @Override
    protected Observable<HttpResult<HttpList<AccidentList>>> request(int offset) {
        // count and keyword are fields of the base class, and the offset is passed through
        // unchanged.
        return accidentTag == 0 ? service.getAccidentList(offset, count, keyword)
                : service.getFastAccidentList(offset, count, keyword);
    }
}
