/*
 * Glide bitmap transformation that redraws an image with rounded corners. The radius is given in
 * dp and converted to pixels once in the constructor. transform ignores the requested output size
 * and returns a bitmap the size of the source, reused from Glide's pool when one fits. getId folds
 * the radius into the cache key, so radii that round differently are cached separately.
 */
package com.tornerel.trafficpolice.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {

    private float radius = 0f;

    public RoundedCornersTransformation(Context context, int dp) {
        super(context);
        // Uses the system display density; for example, 4 dp at density 2.0 gives an 8 px radius.
        this.radius = dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public RoundedCornersTransformation(Context context) {
        this(context, 4);
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundBitmap(pool, toTransform);
    }

    private Bitmap roundBitmap(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
        if (source == null)
            return null;
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // The pool returns null when it holds no matching bitmap, so a new one is allocated
        // instead.
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The rectangle equals the source size, so each source pixel maps onto itself and only the
        // corners are cut away.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // For example, an 8 px radius yields the class name followed by "8".
        return getClass().getName() + Math.round(radius);
    }
}
