/*
 * Searches violation records by keyword. KeywordSearchFragment supplies the loading, refresh and
 * paging, and this class adds the adapter, the click target and the request. The tag picks the
 * park list, always with type 1, or the through list. The keyword read by the base class is sent
 * with either request.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import app.adapter.IllegallListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.ViolationListApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegallList;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.ParkedDetailActivity;

import rx.Observable;

/**
 * The search of IllegallyListSearchActivity as a page of the search results: the keyword is
 * given, tag 0 searches the park list (type 1) and any other tag the through list.
 */
public class IllegallSearchFragment extends KeywordSearchFragment<IllegallList> {

    /**
     * The fixed park-list type, used both in the request and when opening the detail screen.
     */
    private static final int TYPE = 1;
    private ViolationListApi service;
    private int illegallTag;

    public static IllegallSearchFragment newInstance(int tag, String keyword) {
        IllegallSearchFragment fragment = new IllegallSearchFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Read before super.initData, which reads only the keyword argument.
        illegallTag = getArguments().getInt("tag");
        super.initData(savedInstanceState);
        // Built here so the service is ready before onViewCreated starts the first request.
        service = HttpFactory.getInstance(app).create(ViolationListApi.class);
    }

    @Override
    protected RecyclerBaseAdapter<IllegallList> createAdapter() {
        IllegallListAdapter adapter = new IllegallListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onItemClick(View view, int pos) {
        IllegallList item = mAdapter.getItem(pos);
        ParkedDetailActivity.launchWithTagAndType(mContext, item.id, illegallTag, TYPE);
    }

    @Override
    protected Observable<HttpResult<HttpList<IllegallList>>> request(int offset) {
        // Offset and the inherited page size come from the base class's load methods; keyword is
        // null if the argument was never set.
        return illegallTag == 0 ? service.getIllegalParkList(offset, count, TYPE, keyword)
                : service.getIllegalThroughList(offset, count, keyword);
    }
}
