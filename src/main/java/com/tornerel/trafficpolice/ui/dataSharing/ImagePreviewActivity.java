/*
 * Shows one image from the URL given to start, titled with the given name and fitted into the view
 * by Glide. A tap on anything but the back button opens PhotoPreviewActivity on a one-element list
 * holding the same URL, at index 0.
 */
package com.tornerel.trafficpolice.ui.dataSharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

/**
 * 预览页面
 */

@PageConfig(priority = R.layout.activity_date_sharing_image_previwe, order = R.layout.base_actionbar)
public class ImagePreviewActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private ImageView iv_return;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private ImageView iv_picture;

    private String url;
    private ArrayList<String> uploadPaths;

    /**
     * The URL and title travel as intent extras and are read back in initAfterViews.
     */
    public static void start(Context context,String url,String title) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        tv_title.setText(title);
        Glide.with(mContext)
                .load(url)
                .fitCenter()
                .into(iv_picture);

        // Wraps the single URL in a list, because the full-screen preview takes a list of paths
        // plus a start index.
        uploadPaths = new ArrayList<>();
        uploadPaths.add(url);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_return:
                finish();
                break;
            // Every click that is not the back button, such as one on the picture, opens the
            // full-screen preview.
            default:
                PhotoPreviewActivity.launchFromContext(mContext, uploadPaths, 0);
                break;
        }

    }
}
