/*
 * Configures Glide through the OkHttp integration module. Bitmaps decode preferring ARGB_8888, and
 * the disk cache is an LRU cache in an "imageCaches" folder under FileUtils.getAppDir.
 */
package com.tornerel.trafficpolice.glide;

import android.content.Context;

import app.util.FileUtils;

import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;

import java.io.File;

import com.bumptech.glide.GlideBuilder;

public class GlideModule extends OkHttpGlideModule {

    public static final int MAX_CACHE_MB = 30;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
        // The last argument caps the disk cache at 100 * 1024 * 1024 = 104,857,600 bytes.
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory(new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory.CacheDirectoryGetter() {
            @Override
            public File getCacheDirectory() {
                return new File(FileUtils.getAppDir(context), "imageCaches");
            }
        }, 100 * 1024 * 1024));
    }
}
