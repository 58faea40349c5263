/*
 * Shows vehicle images loaded by URL with Glide, each cropped, resized to a fixed square and given
 * rounded corners. A tap on an image is forwarded to a listener as the row position. Both pixel
 * sizes are read from dimension resources once, in the constructor.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.KeyCarImgBean;
import com.tornerel.trafficpolice.glide.RoundedCornersTransformation;

import com.bumptech.glide.Glide;
import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class KeyCarImgAdapter extends RecyclerBaseAdapter<KeyCarImgBean> {
    /**
     * Holds the context passed to the constructor and is used for the Glide request and the
     * drawable lookups.
     */
    private Context context3;
    /**
     * Side length of the square target, in pixels. It is read with getDimensionPixelSize, so it
     * already reflects the screen density.
     */
    private int imageSize;
    /**
     * Pixel value handed to the rounded-corner transformation.
     */
    private int borderWidth;

    public KeyCarImgAdapter(Context context) {
        super(context);
        this.context3 = context;
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.size_90dp);
        borderWidth = context.getResources().getDimensionPixelSize(R.dimen.size_02dp);
    }

    @Override
    protected void convert(BaseViewHolder holder, final KeyCarImgBean item, final int position) {
        ImageView imageView = holder.getView(R.id.item_reported_img);
        // The image is center-cropped, resized to an imageSize square, then passed through CenterCrop and
        // a rounded-corner transformation using borderWidth. Drawables show while loading and on
        // failure.
        Glide.with(context3)
                .load(item.mediaUrl)
                .error(context3.getResources().getDrawable(R.mipmap.ic_load_error))//加载出错的图片
                .placeholder(context3.getResources().getDrawable(R.mipmap.ic_loading))//加载中显示的图片
                .centerCrop()
                .override(imageSize, imageSize)
                .transform(
                        new CenterCrop(context3),
                        new RoundedCornersTransformation(context3, borderWidth))
                .into(imageView);
        // The listener is read when the tap happens, so it can be set after binding; while it is
        // null, taps do nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(position);
                }
            }
        });
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.base_reported_layout;
    }


    public interface ImageClickListener {
        void onImageClick(int position);
    }

    /**
     * Package-private and null until setListener is called.
     */
    ImageClickListener listener;

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }
}
