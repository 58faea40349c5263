/*
 * Keeps image loading out of the adapter: loadImage fills a view from a file path and cancelImage
 * stops that load.
 */
package photo;

import android.widget.ImageView;

/**
 * Loads image files into views for an adapter that does not know the image library.
 */
public interface ImageLoadCallback {
    void loadImage(String path, ImageView imageView);

    /**
     * Stops a load into imageView, e.g. when its row is recycled.
     */
    void cancelImage(ImageView imageView);
}
