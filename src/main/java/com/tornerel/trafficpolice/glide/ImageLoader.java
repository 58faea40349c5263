package com.tornerel.trafficpolice.glide;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

import r.l_2;

public class ImageLoader {

    /**
     * Only static helpers; never instantiated.
     */
    private ImageLoader() {

    }

    public static void loadUrlStub(Context context, String url, ImageView view, int backgroundRes) {
    }

    public static void loadUrlNoop(Context context, String url, ImageView view) {
    }

    public static void loadUrlPlain(Context context, String url, ImageView view) {
    }

    public static void loadWithPlaceholder(Context context, String url, int holderRes, int errorRes, ImageView view) {
        l_2.c(context)
                .a(url)
                .c(errorRes)
                .e(holderRes)
                .a(view);
    }

    public static void loadUrl(Context context, String url, ImageView view) {
        l_2.c(context)
                .a(url)
                .e()
                .a(view);
    }

    public static void loadFile(Context context, File file, ImageView view) {
        l_2.c(context)
                .a(file)
                .a(view);
    }

    public static void loadResource(Context context, int resourceId, ImageView view) {
        l_2.c(context)
                .a(resourceId)
                .a(view);
    }
}
