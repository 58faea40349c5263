/*
 * Shows the menu entries of one category in the recycler list that RecyclerViewFragment provides.
 * newInstance packs the list into the fragment arguments under "menuList". initData unpacks it
 * after the base class has run. initView then fills the MenuClassifyAdapter from createAdapter
 * with it and hides the loading view, because the data is already at hand and nothing is fetched.
 */
package com.tornerel.trafficpolice.ui.mian;

import android.os.Bundle;
import android.view.View;

import app.adapter.MenuClassifyAdapter;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.base.fragment.RecyclerViewFragment;
import com.tornerel.trafficpolice.bean.MenuInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the menu entries of one category.
 */
public class MenuFragment extends RecyclerViewFragment<MenuInfo.ClassifyMenuInfo> {

    public static MenuFragment newInstance(List<MenuInfo.ClassifyMenuInfo> list) {
        Bundle args = new Bundle();
        // The cast to Serializable throws a ClassCastException when the given List implementation
        // is not serializable; an ArrayList passes.
        args.putSerializable("menuList", (Serializable) list);
        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);
        return fragment;
    }
    private List<MenuInfo.ClassifyMenuInfo> menuList;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The unchecked cast takes whatever list is stored under "menuList" as it is; a fragment
        // built without newInstance has no arguments here.
        menuList=(List<MenuInfo.ClassifyMenuInfo>) getArguments().getSerializable("menuList");
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        // menuList must already be unpacked by initData before the adapter is filled.
        mAdapter.setData(menuList);
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected RecyclerBaseAdapter<MenuInfo.ClassifyMenuInfo> createAdapter() {
        return new MenuClassifyAdapter(mContext);
    }
}
