/*
 * Lists the remarks of an accident that were passed in through the arguments, handing them to
 * AccidentRemarkAdapter without making any request. When the list is null or empty, the loading
 * view shows its empty state; otherwise it is hidden so the list shows.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;

import app.adapter.AccidentRemarkAdapter;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.AccidentRemark;

import java.util.ArrayList;

/**
 * Use the {@link AccidentRemarkFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccidentRemarkFragment extends RecyclerViewFragment<AccidentRemark> {

    private ArrayList<AccidentRemark> remarks;

    /**
     * The list travels in the arguments, so initData can restore it when the fragment is
     * recreated.
     */
    public static AccidentRemarkFragment newInstance(ArrayList<AccidentRemark> remarks) {
        Bundle args = new Bundle();
        args.putSerializable("remarks", remarks);
        AccidentRemarkFragment fragment = new AccidentRemarkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The cast is unchecked; the Bundle returns whatever newInstance stored under this key.
        remarks = (ArrayList<AccidentRemark>) getArguments().getSerializable("remarks");
    }

    @Override
    protected RecyclerBaseAdapter<AccidentRemark> createAdapter() {
        return new AccidentRemarkAdapter(mContext, remarks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (remarks == null || remarks.isEmpty()) {
            mLoadingView.showEmpty();
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
