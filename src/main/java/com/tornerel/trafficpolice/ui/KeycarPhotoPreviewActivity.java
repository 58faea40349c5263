/*
 * Shows a swipeable preview of vehicle images passed in the intent, starting at a chosen index.
 * start checks and packs the image list and index, and initData reads them back along with the
 * screen width. PhotoPagerAdapter builds one page per image and loads each picture from the
 * HttpFactory service address plus the image's path. The page-change listener keeps a 1-based
 * "current/total" label in tv_menu up to date.
 */
package com.tornerel.trafficpolice.ui;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.Logger;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.KeyCarInfo;
import com.tornerel.trafficpolice.http.HttpFactory;

import java.util.ArrayList;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoView;

/**
 * 大图预览
 */
@PageConfig(priority = R.layout.activity_keycar_photopre, order = R.layout.actionbar_keycar_photopre)
public class KeycarPhotoPreviewActivity extends BaseToolbarActivity {

    @FieldOption
    private ViewPager vp_list;
    @FieldOption
    private TextView tv_menu;
    @FieldOption(required = true)
    private View iv_return;

    /**
     * Images and the start index come from the intent. width is the display width in pixels and is
     * used for both sides of the requested image size.
     */
    private ArrayList<KeyCarInfo.KeyCarImg> imgs;
    private PhotoPagerAdapter adapter;
    private int position, width;
    private String watermark;

    /**
     * Does nothing when the list is null or empty or the position is past the end; for example,
     * position 3 with three images opens nothing.
     */
    public static void start(Context context, ArrayList<KeyCarInfo.KeyCarImg> imgs, int position) {
        if (null == imgs || imgs.isEmpty() || position >= imgs.size()) {
            return;
        }
        Intent intent = new Intent(context, KeycarPhotoPreviewActivity.class);
        intent.putExtra("imgs", imgs);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        // The extra is read back as a Serializable, the form in which putExtra stored the
        // ArrayList.
        imgs = (ArrayList<KeyCarInfo.KeyCarImg>) getIntent().getSerializableExtra("imgs");
        // The fallback is the field's current value, 0 on a fresh instance.
        position = getIntent().getIntExtra("position", position);
        watermark = getString(R.string.watermark);
        adapter = new PhotoPagerAdapter();
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        vp_list.setAdapter(adapter);
        // The start page is set before the listener is added, so its label comes from the explicit
        // call after the listener.
        vp_list.setCurrentItem(position);
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
            }
        });
        updatePageIndicator(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    private void updatePageIndicator(int position) {
        if (imgs.size() > 0) {
            // Position is 0-based, so the label adds 1: page index 2 of 5 images shows 3/5.
            String indicator = position + 1 + "/" + adapter.getCount();
            tv_menu.setText(indicator);
        } else {
            // An empty list shows 0/0 instead of 1/0.
            tv_menu.setText("0/0");
        }
    }

    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates its own layout, and its progress bar stays visible until Glide
            // delivers the image.
            View view = mInflater.inflate(R.layout.activity_photo_item, container, false);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.pv_photo);
            // 图片加载完成后隐藏进度条
            com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(photoView) {
                @Override
                public void onResourceReady(GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super GlideDrawable> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                    // Only a successful load hides the spinner; if the load fails, the spinner
                    // stays on screen.
                    progressBar.setVisibility(View.GONE);
                }
            };
            KeyCarInfo.KeyCarImg info = imgs.get(position);
            // The URL is the HttpFactory service address joined with the image's
            // mediaThumbWaterUrl, with no separator added between them.
            DrawableTypeRequest<String> request = Glide
                    .with(mContext)
                    .load(HttpFactory.getInstance(app).getService() + info.mediaThumbWaterUrl);
            Logger.log("imgId " + HttpFactory.getInstance(app).getService() + info.mediaThumbWaterUrl);
            // override(width, width) requests a square image of the screen width on each side, and
            // crossFade blends it in when it arrives.
            request.crossFade().override(width, width).into(imageViewTarget);
            container.addView(view);
            // The inflated view itself is returned as the page key. That is why isViewFromObject
            // compares by identity and destroyItem casts the key back to a View to remove it.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
