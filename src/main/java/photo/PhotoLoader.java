/*
 * Loads the device's images through a LoaderManager and groups them by folder. onCreateLoader
 * builds a CursorLoader over external image media, filtered by MIME type and sorted newest first.
 * onLoadFinished walks the cursor and adds each image both to an "all" group and to its bucket's
 * group. It then hands the list, with the all group first, to the LoadCallback. The cursor is only
 * read here, never closed or kept.
 */
package photo;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries the device's images, newest first, through a LoaderManager. The result lists the group of
 * all images first, then one group per folder. The loader args may set "SHOW_GIF" to include GIFs.
 */
public class PhotoLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * onLoadFinished reads these four columns back by name, and getColumnIndexOrThrow throws if
     * one of them is dropped.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    private final Context context;
    private final LoadCallback callback;

    public PhotoLoader(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is null when the loader is started without a Bundle, and a missing key reads as
        // false, so GIFs are left out by default.
        boolean showGif = args != null && args.getBoolean("SHOW_GIF", false);
        String mimeType = MediaStore.Images.Media.MIME_TYPE;
        // There is one "=?" placeholder per MIME type, and the placeholders must match
        // selectionArgs one for one: three without GIF, four with it.
        String selection = mimeType + "=? or " + mimeType + "=? or " + mimeType + "=?";
        String[] selectionArgs = {"image/jpeg", "image/png", "image/webp"};
        if (showGif) {
            selection += " or " + mimeType + "=?";
            selectionArgs = new String[]{"image/jpeg", "image/png", "image/webp", "image/gif"};
        }
        // The newest-first order carries into every group, because onLoadFinished appends rows in
        // cursor order.
        return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        PhotoItem all = new PhotoItem(null, null);
        // A LinkedHashMap keeps folders in the order of their newest image. For rows A(bucket 1),
        // B(bucket 2), C(bucket 1) the result is all[A,B,C], then 1[A,C], then 2[B].
        Map<String, PhotoItem> folders = new LinkedHashMap<>();
        if (cursor != null) {
            // The cursor is reused when the loader delivers again, so start from the top.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                PhotoItemInfo photo = new PhotoItemInfo(
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                PhotoItem folder = folders.get(bucketId);
                if (folder == null) {
                    folder = new PhotoItem(bucketId, cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    folders.put(bucketId, folder);
                }
                // The same PhotoItemInfo object sits in both the folder list and the all list.
                folder.photos.add(photo);
                all.photos.add(photo);
            }
        }
        List<PhotoItem> result = new ArrayList<>();
        // The all group is always at index 0, which is the group PhotoPickerAdapter.setPhotos
        // shows. A null or empty cursor gives a list holding only an empty all group.
        result.add(all);
        result.addAll(folders.values());
        callback.onLoadFinished(result);
    }

    /**
     * No cursor reference is kept, so there is nothing to drop here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public interface LoadCallback {
        void onLoadFinished(List<PhotoItem> photos);
    }
}
