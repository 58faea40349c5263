package com.tornerel.trafficpolice.glide;

import android.content.Context;

import app.util.FileUtils;

import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;

import java.io.File;

import r.m_2;

public class GlideModule extends OkHttpGlideModule {

    public static final int MAX_CACHE_MB = 30;

    @Override
    public void applyOptions(Context context, m_2 builder) {
        builder.a(v.a_2.PREFER_ARGB_8888);
        // The size is 100 * 1024 * 1024 = 104,857,600 bytes, with a directory named imageCaches
        // under FileUtils.getAppDir.
        builder.a(new y.d_2(new y.d_2.a_2() {
            @Override
            public File a() {
                return new File(FileUtils.getAppDir(context), "imageCaches");
            }
        }, 100 * 1024 * 1024));
    }
}
