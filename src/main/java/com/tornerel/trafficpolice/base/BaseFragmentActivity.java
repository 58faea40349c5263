/*
 * Toolbar screen whose content is a single fragment container, fl_frag, filled through
 * replaceFragment.
 */
package com.tornerel.trafficpolice.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.tornerel.trafficpolice.R;

/**
 * 配合fragment
 */
public abstract class BaseFragmentActivity extends BaseToolbarActivity {

    protected FragmentManager manager = getSupportFragmentManager();
    protected FrameLayout flFrag;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_base_fragment;
    }

    @Override
    protected void bindViews(View root) {
        flFrag = (FrameLayout) root.findViewById(R.id.fl_frag);
    }

    protected void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.fl_frag, fragment, tag);
        // Allows commits after the state is saved, so no exception is thrown then, though the
        // change may not be restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
    }

}
