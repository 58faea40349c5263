/*
 * Pager adapter that builds one blank ImageView per page with the splash activity's context and
 * removes that view when the page is destroyed. getCount returns 0, so a pager using it shows no
 * pages.
 */
package com.tornerel.trafficpolice.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class SplashPagerAdapter extends PagerAdapter {

    final SplashActivity activity;

    SplashPagerAdapter(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // activity.context is set only after SplashActivity.onCreate passes its bring-to-front
        // check, and stays null before that.
        ImageView iv = new ImageView(activity.context);
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view, so the identity check is enough.
        return view == object;
    }

}
