/*
 * Static helpers around Bitmap. They decode with power-of-two subsampling through a two-pass
 * BitmapFactory read, rotate by EXIF, compress JPEG step by step down to a byte limit, capture
 * video frames to a temp file and render drawables. decodeScaledFile chains decodeFileScaled and
 * rotateBitmap, and every decoder shares calculateInSampleSize. Failures in EXIF reading and video
 * handling are logged through Logger rather than thrown.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.tornerel.trafficpolice.base.App;
import com.tornerel.trafficpolice.bean.VideoThumbnail;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @description : 图片解码、压缩、旋转帮助类
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 按JPEG压缩，质量逐步降低直到不超过maxSize字节（最低质量10）
     */
    public static byte[] compressBitmapToBytes(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality drops 100, 90, ... down to 10, so there are at most ten encodings, and if
        // quality 10 is still over maxSize that result is returned anyway. With maxSize 100000,
        // outputs of 300 KB at 100, 180 KB at 90 and 95 KB at 80 stop at 80.
        while (baos.size() > maxSize && quality > 10) {
            quality -= 10;
            // reset empties the stream so that each attempt is measured on its own.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    /**
     * 旋转图片，recycle为true时回收原图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree, boolean recycle) {
        // A null bitmap, and any multiple of 360 including 0 and negative ones, returns the same
        // object untouched.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the rotated pixels, and the new size follows the rotation, so 90
        // degrees swaps width and height.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, so recycling is skipped in that case to avoid
        // handing back a recycled bitmap.
        if (recycle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 按最大宽高采样解码图片数据
     */
    public static Bitmap decodeSampledBytes(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight, without allocating
        // pixels. The second pass then decodes with the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 按最大宽高采样解码图片文件
     */
    public static Bitmap decodeFileScaled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 按最大宽高采样解码图片文件，exifRotate为true时按照片的EXIF方向转正
     */
    public static Bitmap decodeScaledFile(String path, int maxWidth, int maxHeight, boolean exifRotate) {
        Bitmap bitmap = decodeFileScaled(path, maxWidth, maxHeight);
        if (bitmap == null || !exifRotate) {
            return bitmap;
        }
        int degree = 0;
        try {
            // EXIF orientation is read from the original file; flip and transpose values are
            // treated as no rotation.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (IOException e) {
            // A failed EXIF read is logged, and the bitmap is returned unrotated because degree
            // stays 0.
            Logger.error(e);
        }
        // With recycle true, the unrotated decode is freed once a rotated copy exists.
        return rotateBitmap(bitmap, degree, true);
    }

    /**
     * 取视频第一帧存为临时图片，返回时长（毫秒）和预览图路径；失败返回null
     */
    public static VideoThumbnail getVideoThumbnail(String videoPath, App app) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileOutputStream fos = null;
        try {
            retriever.setDataSource(videoPath);
            // The duration stays the raw metadata string, which can be null.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            String thumbnailPath = FileUtils.createTempPhotoPath(app);
            fos = new FileOutputStream(thumbnailPath);
            // The frame is written at JPEG quality 80 to a new temp path, then recycled because
            // only the file is kept.
            frame.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            recycleBitmap(frame);
            return new VideoThumbnail(duration, thumbnailPath);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            // The stream is closed and the retriever released on every path, including the early
            // null return. Errors from release are logged, not thrown.
            FileUtils.closeQuietly(fos);
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * 回收图片
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 按Drawable自身宽高绘制成Bitmap
     */
    public static Bitmap drawableToSizedBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so both sides are clamped to at least 1
        // because createBitmap rejects non-positive sizes.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw paints into the drawable's bounds, so they are set to the full bitmap first.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int inSampleSize = 1;
        // Doubles the sample size while the halved image would still meet both limits, keeping the
        // decoded size at or above them when the source is. For a 4000x3000 image with limits
        // 1000x1000, a size of 2 gives 2000x1500, while 4 would leave a height of 750, so the
        // result is 2. Non-positive limits give 1.
        while (maxWidth > 0 && maxHeight > 0 && options.outWidth / (inSampleSize * 2) >= maxWidth
                && options.outHeight / (inSampleSize * 2) >= maxHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
