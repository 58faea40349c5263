/*
 * Static helpers that load an image from a URL, a file or a resource id into an ImageView through
 * Glide.with(context). The private constructor keeps the class from being instantiated.
 */
package com.tornerel.trafficpolice.glide;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

import com.bumptech.glide.Glide;

public class ImageLoader {

    private ImageLoader() {

    }

    public static void loadUrlStub(Context context, String url, ImageView view, int backgroundRes) {
    }

    public static void loadUrlNoop(Context context, String url, ImageView view) {
    }

    public static void loadUrlPlain(Context context, String url, ImageView view) {
    }

    /**
     * holderRes shows while the request runs, and errorRes replaces it if the load fails.
     */
    public static void loadWithPlaceholder(Context context, String url, int holderRes, int errorRes, ImageView view) {
        Glide.with(context)
                .load(url)
                .placeholder(holderRes)
                .error(errorRes)
                .into(view);
    }

    public static void loadUrl(Context context, String url, ImageView view) {
        // crossFade fades the loaded image in over the drawable the view held before.
        Glide.with(context)
                .load(url)
                .crossFade()
                .into(view);
    }

    public static void loadFile(Context context, File file, ImageView view) {
        Glide.with(context)
                .load(file)
                .into(view);
    }

    public static void loadResource(Context context, int resourceId, ImageView view) {
        Glide.with(context)
                .load(resourceId)
                .into(view);
    }
}
