/*
 * Fills a grid with thumbnails from the image list passed as an argument, and opens a full-screen
 * preview of all the images when one is tapped. Each thumbnail reuses a view cached by the grid
 * when that view is a ScaleImageView, and Glide loads it at a fixed square size. The preview gets
 * the URLs in argument order, so the tapped position picks the same image there.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.ImgUpload;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

public class CarPictureFragment extends BaseFragment {
    @FieldOption
    public GridLayout gl_photos;

    /**
     * The list is stored as a Serializable, so the list passed in must implement Serializable;
     * otherwise the cast throws ClassCastException.
     */
    public static CarPictureFragment newInstance(List<ImgUpload> imgs) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("imgs", (Serializable) imgs);
        CarPictureFragment fragment = new CarPictureFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_parking_picture;
    }

    /**
     * No view in this fragment needs a click action.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pixel size of 100dp, used for both Glide override dimensions so each decoded image fits
        // a 100dp square.
        int width = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        final List<ImgUpload> imgs = (List<ImgUpload>) getArguments().getSerializable("imgs");
        for (ImgUpload img : imgs) {
            // A cached ScaleImageView keeps the scale type it already has; only newly created
            // views get CENTER_CROP.
            View cacheView = gl_photos.getCacheView();
            ScaleImageView imageView;
            if (cacheView instanceof ScaleImageView)
                imageView = (ScaleImageView) cacheView;
            else {
                imageView = new ScaleImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Glide.with(mContext).load(img.imgUrl).placeholder(R.mipmap.ic_car_parking_loading).fitCenter().override(width, width).into(imageView);
            gl_photos.addViewAtEnd(imageView);
        }
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Out-of-range positions are ignored; the URL list is rebuilt on each tap in the
                // same order as the thumbnails.
                if (imgs != null && position < imgs.size()) {
                    ArrayList<String> images = new ArrayList<String>(imgs.size());
                    for (ImgUpload img : imgs) {
                        images.add(img.imgUrl);
                    }
                    PhotoPreviewActivity.launch(mContext, images, position, false);
                }
            }
        });
    }
}
