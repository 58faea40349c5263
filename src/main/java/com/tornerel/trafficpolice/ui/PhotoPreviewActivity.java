/*
 * Shows photos full screen in a swipeable pager, starting at a chosen position, with a
 * "current/total" page indicator. initData reads the path list, start position and delete flag
 * from the intent, and initAfterViews builds the pager from those fields. When delete is allowed,
 * the menu button removes the current page, refreshes the indicator and shows the empty state once
 * no photos remain.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.adapter.PhotoPagerAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.widget.LoadingView;

import java.util.ArrayList;

@PageConfig(priority = R.layout.activity_photo_preivew, order = R.layout.actionbar_photo_preview)
public class PhotoPreviewActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_menu, iv_return;
    @FieldOption
    private TextView tv_menu;
    @FieldOption
    private ViewPager vp_list;
    @FieldOption
    private LoadingView mLoadingView;

    private ArrayList<String> photos;
    private int position;
    /**
     * Overwritten in initData, where a missing extra means false.
     */
    private boolean canDelete = true;

    private PhotoPagerAdapter adapter;

    public static void launch(Context context, ArrayList<String> photos, int position, boolean canDelete){
        // Does nothing when there are no photos or the position is past the end, so the pager
        // never opens on a missing page.
        if(photos == null || photos.isEmpty() || position >= photos.size()) return;
        Intent intent = new Intent(context,PhotoPreviewActivity.class);
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("position", position);
        intent.putExtra("canDelete", canDelete);
        context.startActivity(intent);
    }

    /**
     * Both wrappers allow deleting.
     */
    public static void launchFromContext(Context context, ArrayList<String> photos, int position){
        launch(context,photos,position,true);
    }

    public static void launchFromFragment(Fragment fragment, ArrayList<String> photos, int position){
        launch(fragment.getContext(),photos,position,true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        photos = getIntent().getStringArrayListExtra("photos");
        // Falls back to the field's initial 0 when the extra is absent.
        position = getIntent().getIntExtra("position",position);
        canDelete = getIntent().getBooleanExtra("canDelete", false);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        iv_menu.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        adapter = new PhotoPagerAdapter(photos,mContext);
        vp_list.setAdapter(adapter);
        vp_list.setCurrentItem(position);
        // The listener is added after setCurrentItem, so the starting page is shown by the direct
        // updatePageIndicator call below.
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        updatePageIndicator(position); //初始化页码位置显示
    }

    private void updatePageIndicator(int position){
        // Shows a one-based page over the adapter's count, e.g. index 0 of 5 shows "1/5".
        if(photos.size() > 0) {
            String text = ( position + 1 ) + "/" + adapter.getCount();
            tv_menu.setText(text);
        }else {
            tv_menu.setText("0/0");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                // Ignores the delete tap when the list is already empty.
                if(photos.size() <= 0) return;
                adapter.removePhoto(vp_list.getCurrentItem());
                // Once the last photo is removed, the delete button is hidden and the loading view
                // switches to its empty state.
                if(adapter.getCount() <= 0) {
                    iv_menu.setVisibility(View.GONE);
                    mLoadingView.showEmpty();
                }
                // Reads the current item again after removal, because the pager may now show a
                // different page.
                updatePageIndicator(vp_list.getCurrentItem());
                break;
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
