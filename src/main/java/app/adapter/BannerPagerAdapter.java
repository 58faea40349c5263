/*
 * Supplies a ViewPager with one full-size ImageView per HomeBanner and loads each banner's imgUrl
 * through Glide. The page object that instantiateItem returns is the ImageView itself. That is why
 * isViewFromObject compares by identity and destroyItem casts the object back to a View to remove
 * it.
 */
package app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornerel.trafficpolice.bean.HomeBanner;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {
    /**
     * Held by reference, not copied, so changes made to the caller's list show up in getCount and
     * instantiateItem.
     */
    private final List<HomeBanner> banners;

    public BannerPagerAdapter(List<HomeBanner> banners) {
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final HomeBanner banner = banners.get(position);
        final ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // dontAnimate skips Glide's fade-in so the image appears at once, and fitCenter transforms
        // the loaded image before it reaches the view.
        com.bumptech.glide.Glide.with(container.getContext())
                .load(banner.imgUrl)
                .dontAnimate()
                .fitCenter()
                .into(imageView);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

}
