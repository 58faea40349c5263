/*
 * Shows the photos of one camera device in a grid, loading the picture list from
 * ElectronicPoliceService by the id passed in the start intent. A LoadingView covers the grid
 * until the list arrives. It switches to an error state when the network is unavailable or the
 * request fails, and its retry reloads. Glide loads each photo into a square, center-cropped,
 * rounded thumbnail. Tapping a thumbnail opens PhotoPreviewActivity at that position with all the
 * URLs.
 */
package com.tornerel.trafficpolice.ui.epolice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ElectronicPoliceService;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.PicList;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;
import com.tornerel.trafficpolice.http.HttpFactory;
import com.tornerel.trafficpolice.http.HttpResult;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import rx.Subscriber;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

import app.util.Logger;

@PageConfig(priority = R.layout.activity_epolice_lookup_photos)
public class EPoliceLookUpPhotos extends BaseToolbarActivity {


    @FieldOption
    GridLayout gl_photos;

    @FieldOption
    LoadingView mLoadingView;

    @FieldOption
    private TextView tv_title;

    @FieldOption(required = true)
    private View iv_return;

    Subscription subscription;

    ElectronicPoliceService ePoliceService;

    List<PicList> picLists = new ArrayList<>();

    /**
     * Device id read from the intent extra; it stays 0 when the extra is absent.
     */
    private long id = 0;

    /**
     * Thumbnail edge length and corner radius in pixels, read from dimension resources in
     * initData.
     */
    private int imageWidth;
    private int imgCornner;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        ePoliceService = HttpFactory.getInstance(app)
                .create(ElectronicPoliceService.class);
        id = getIntent().getLongExtra("id", id);
        imageWidth = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        imgCornner = getResources().getDimensionPixelSize(R.dimen.size_03dp);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
        tv_title.setText(R.string.epolice_position_photos);
        gl_photos.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps until a photo list has loaded.
                if (picLists.isEmpty()) {
                    return;
                }
                ArrayList<String> imgUrls = new ArrayList<>();
                for (PicList list : picLists) {
                    // Inserting at index 0 puts the URLs in the reverse order of picLists.
                    // showPhotos also adds each view with addViewAtStart, so photos A, B, C give
                    // C, B, A in both places, and position 0 refers to C in each.
                    imgUrls.add(0, list.imgUrl);
                }
                PhotoPreviewActivity.launch(mContext, imgUrls, position, false);
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry only reloads when the network is available; otherwise the error state
                // stays.
                if (checkNetworkAvailable()) {
                    mLoadingView.showLoading();
                    loadPhotos();
                }
            }
        });
        if (checkNetworkAvailable()) {
            loadPhotos();
        } else {
            mLoadingView.showError();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request so its callback cannot touch views after destroy.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void loadPhotos() {
        // Cancels any earlier request so only one response updates the list.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = ePoliceService.listPictures(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.error(error);
                        mLoadingView.showError();
                    }

                    public void handleResult(HttpResult<List<PicList>> result) {
                        // A missing result or missing data shows the same error state as a failed
                        // request. An empty list hides the loader and shows no photos.
                        if (result == null || result.data == null) {
                            mLoadingView.showError();
                            return;
                        }
                        mLoadingView.setVisibility(View.GONE);
                        // Replaces the list rather than appending, so picLists holds only the
                        // latest response.
                        picLists.clear();
                        picLists.addAll(result.data);
                        showPhotos();
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    private void showPhotos() {
        for (PicList list : picLists) {
            ScaleImageView imageView = new ScaleImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Requests an imageWidth-square bitmap, center-crops it, then rounds its corners by
            // imgCornner pixels.
            Glide.with(mContext).load(list.imgUrl).fitCenter()
                    .override(imageWidth, imageWidth)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext),
                            new RoundedCornersTransformation(mContext, imgCornner)})
                    .into(imageView);
            gl_photos.addViewAtStart(imageView);
        }
    }

    /**
     * The id goes under the "id" extra that initData reads.
     */
    public static void start(Context context, long id) {
        Intent intent = new Intent(context, EPoliceLookUpPhotos.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }
}
