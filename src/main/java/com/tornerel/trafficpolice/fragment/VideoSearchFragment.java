/*
 * Lists videos matching a keyword in a two-column staggered grid and opens the detail screen of
 * the tapped video. KeywordSearchFragment handles loading, refresh and paging, while this class
 * supplies the VideoCollectApi request built from the offset, the inherited page size and the
 * keyword.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import app.adapter.VideoListAdapter;

import app.recycler.RecyclerBaseAdapter;

import app.api.VideoCollectApi;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.VideoBean;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpList;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.VideoDetailActivity;

import rx.Observable;

/**
 * The search of VideoListSearchActivity as a page of the search results, for the given keyword.
 */
public class VideoSearchFragment extends KeywordSearchFragment<VideoBean> {

    private VideoCollectApi service;

    public static VideoSearchFragment newInstance(String keyword) {
        VideoSearchFragment fragment = new VideoSearchFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // super.initData reads the keyword first. The service is then built before onViewCreated
        // starts the first request.
        super.initData(savedInstanceState);
        service = HttpFactory.getInstance(app).create(VideoCollectApi.class);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns scrolling vertically, in place of the base class's layout manager.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected RecyclerBaseAdapter<VideoBean> createAdapter() {
        VideoListAdapter adapter = new VideoListAdapter(mContext);
        adapter.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Only the tapped item's id is passed to the detail screen.
        VideoDetailActivity.start(mContext, mAdapter.getItem(pos).id);
    }

    @Override
    protected Observable<HttpResult<HttpList<VideoBean>>> request(int offset) {
        // Takes the same offset and count paging as the other search pages, with the keyword as
        // the filter.
        return service.getVideoList(offset, count, keyword);
    }
}
