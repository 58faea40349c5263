/*
 * Pages through full-screen photos from a list of paths, each page a zoomable PhotoView with a
 * loading bar that is hidden once Glide delivers the image. Pages are plain views that serve as
 * their own keys and are removed from the container when the pager drops them. removePhoto shrinks
 * the list, broadcasts the removed path and forces all pages to be rebuilt.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tornerel.trafficpolice.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> photoPaths;
    private LayoutInflater inflater;

    public PhotoPagerAdapter(List<String> photoPaths, Context context) {
        this.photoPaths = photoPaths;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.activity_photo_item, container, false);
        final ProgressBar loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
        PhotoView photoView = (PhotoView) itemView.findViewById(R.id.pv_photo);

        // The subclassed target hides loadingBar only in onResourceReady, after the parent call
        // has set the drawable on the PhotoView.
        com.bumptech.glide.request.target.GlideDrawableImageViewTarget target = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(photoView) {
            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                loadingBar.setVisibility(View.GONE);
            }
        };
        com.bumptech.glide.Glide.with(context).load(photoPaths.get(position)).crossFade().into(target);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void removePhoto(int position) {
        // Out-of-range positions, including any position on an empty list, are ignored.
        if (position >= photoPaths.size() || position < 0) return;
        // This removes from the list passed to the constructor, not a copy, so the caller sees the
        // deletion.
        String photoFilePaths = photoPaths.remove(position);

        // The PHOTO_PREVIEW_DELETE broadcast carries the removed path as the photoPath extra for
        // any receiver registered for that action.
        Intent intent = new Intent("PHOTO_PREVIEW_DELETE");
        intent.putExtra("photoPath", photoFilePaths);
        context.sendBroadcast(intent);

        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard every page on notifyDataSetChanged and call
        // instantiateItem again, so pages after a removed photo shift down by one.
        return POSITION_NONE;
    }
}
