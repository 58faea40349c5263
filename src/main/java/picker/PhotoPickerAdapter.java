/*
 * Builds a photo-picking grid from the all group of PhotoLoader's result. An optional camera tile
 * at adapter position 0 shifts every photo by one, and photoIndex undoes that shift. Click
 * listeners are attached once per holder and read the holder's current position when tapped.
 * selectedPhotos holds checked paths in the order they were checked, capped at maxCount. It is
 * changed by the check box and by addPhoto, and each change is reported through
 * OnPickerListener.onSelectionChanged with a photo index, not an adapter position.
 */
package picker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;

import java.util.ArrayList;
import java.util.List;

import photo.ImageLoadCallback;
import photo.PhotoItem;
import photo.PhotoItemInfo;

/**
 * Grid of the device's photos, optionally led by a camera tile. In select mode each photo has a
 * check box and a tap previews; otherwise a tap picks the photo at once.
 */
public class PhotoPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: the camera tile has no PhotoHolder, so bind and recycle skip it.
     */
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_PHOTO = 1;

    /**
     * The photos of the group shown, in display order. Index i is at adapter position i, or i+1
     * when there is a camera tile.
     */
    private final List<PhotoItemInfo> photos = new ArrayList<>();
    /**
     * Holds checked paths, not PhotoItemInfo objects, so a check survives setPhotos replacing the
     * photo objects.
     */
    private final ArrayList<String> selectedPhotos = new ArrayList<>();
    private final ImageLoadCallback imageLoader;
    private final boolean hasCamera;
    /**
     * Upper bound on selectedPhotos.size(); a check past it is ignored.
     */
    private final int maxCount;
    private final boolean hasSelect;
    private OnPickerListener listener;

    /**
     * groups may be null until setPhotos is called. selected holds the paths that start out
     * checked and may be null.
     */
    public PhotoPickerAdapter(List<PhotoItem> groups, ArrayList<String> selected, ImageLoadCallback imageLoader,
                              boolean hasCamera, int maxCount, boolean hasSelect) {
        this.imageLoader = imageLoader;
        this.hasCamera = hasCamera;
        this.maxCount = maxCount;
        this.hasSelect = hasSelect;
        // The paths are copied, so toggling check boxes never changes the caller's list.
        if (selected != null) {
            selectedPhotos.addAll(selected);
        }
        if (groups != null) {
            setPhotos(groups);
        }
    }

    public void setOnPickerListener(OnPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the first group, the one holding every photo.
     */
    public void setPhotos(List<PhotoItem> groups) {
        // Only groups.get(0) is used, which PhotoLoader fills with every image. Null or empty
        // groups clear the grid.
        photos.clear();
        if (groups != null && !groups.isEmpty()) {
            photos.addAll(groups.get(0).photos);
        }
        notifyDataSetChanged();
    }

    /**
     * Puts a new photo, e.g. one just taken, at the head of the grid and checks it while the
     * maximum is not reached.
     */
    public void addPhoto(String path) {
        // Id 0 stands for a photo that did not come from a media-store query.
        PhotoItemInfo photo = new PhotoItemInfo(0, path);
        // Inserting at index 0 shifts every later photo down by one, so the grid is fully
        // refreshed.
        photos.add(0, photo);
        notifyDataSetChanged();
        // The new photo is checked only in select mode, only below maxCount, and only if its path
        // is not checked already. A duplicate path is still shown in the grid but not checked
        // twice. The listener gets index 0, the photo's place in the grid.
        if (hasSelect && selectedPhotos.size() < maxCount && !selectedPhotos.contains(path)) {
            selectedPhotos.add(path);
            if (listener != null) {
                listener.onSelectionChanged(0, photo, selectedPhotos.size());
            }
        }
    }

    /**
     * The checked paths in the order they were checked.
     */
    public ArrayList<String> getSelectedPhotos() {
        // Returns a copy, so callers cannot change the adapter's selection.
        return new ArrayList<>(selectedPhotos);
    }

    @Override
    public int getItemCount() {
        // For example, 5 photos with the camera tile give 6 rows.
        return photos.size() + (hasCamera ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return hasCamera && position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
    }

    private int photoIndex(RecyclerView.ViewHolder holder) {
        // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while an update is pending, so the
        // result is negative then. The click handlers below use that to ignore the tap.
        return holder.getAdapterPosition() - (hasCamera ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SquareLayout tile = new SquareLayout(context);
        // One dp of padding on every side gives about two dp of gap between neighbouring tiles.
        int gap = (int) context.getResources().getDisplayMetrics().density;
        tile.setPadding(gap, gap, gap, gap);
        if (viewType == TYPE_CAMERA) {
            ImageView camera = new ImageView(context);
            camera.setScaleType(ImageView.ScaleType.CENTER);
            camera.setImageResource(R.mipmap.ic_epolice_camera);
            tile.addView(camera, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCameraClick();
                    }
                }
            });
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass for the
            // camera tile.
            return new RecyclerView.ViewHolder(tile) {
            };
        }
        final PhotoHolder holder = new PhotoHolder(tile);
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at tap time, not at creation time, so it stays right after
                // inserts and rebinding.
                int index = photoIndex(holder);
                if (index < 0 || listener == null) {
                    return;
                }
                // In select mode a tap opens a preview of every photo's path at the tapped index,
                // and checking is left to the check box. Otherwise the tapped path is picked at
                // once.
                if (hasSelect) {
                    ArrayList<String> paths = new ArrayList<>();
                    for (PhotoItemInfo photo : photos) {
                        paths.add(photo.path);
                    }
                    listener.onPreview(paths, index);
                } else {
                    listener.onPhotoSelected(photos.get(index).path);
                }
            }
        });
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = photoIndex(holder);
                if (index < 0) {
                    return;
                }
                PhotoItemInfo photo = photos.get(index);
                // A checked path is unchecked. An unchecked path is checked only below maxCount.
                // At the cap the tap returns before redrawing or notifying, so nothing changes.
                if (selectedPhotos.contains(photo.path)) {
                    selectedPhotos.remove(photo.path);
                } else if (selectedPhotos.size() < maxCount) {
                    selectedPhotos.add(photo.path);
                } else {
                    return;
                }
                // Rebinds this tile only, so its check box image switches.
                notifyItemChanged(holder.getAdapterPosition());
                if (listener != null) {
                    // Passes the photo index and the new count. For example, checking a third
                    // photo with maxCount 9 reports 3.
                    listener.onSelectionChanged(index, photo, selectedPhotos.size());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The camera tile is fully set up in onCreateViewHolder and needs no binding.
        if (!(holder instanceof PhotoHolder)) {
            return;
        }
        PhotoHolder photoHolder = (PhotoHolder) holder;
        String path = photos.get(photoIndex(holder)).path;
        imageLoader.loadImage(path, photoHolder.photo);
        // The check box is hidden in single-pick mode, where a tap on the photo picks it.
        photoHolder.check.setVisibility(hasSelect ? View.VISIBLE : View.GONE);
        photoHolder.check.setImageResource(selectedPhotos.contains(path)
                ? R.mipmap.check_box_active : R.mipmap.check_box);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof PhotoHolder) {
            // Stops a pending load so it does not land in a view that is now showing another row.
            imageLoader.cancelImage(((PhotoHolder) holder).photo);
        }
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView check;

        PhotoHolder(FrameLayout tile) {
            super(tile);
            Context context = tile.getContext();
            photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(photo, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            check = new ImageView(context);
            // Six dp of padding enlarges the check box's tap area without enlarging its image.
            int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
            check.setPadding(pad, pad, pad, pad);
            // Pins the check box to the tile's top end corner, above the photo.
            tile.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
    }

    /**
     * A tile as tall as the column is wide.
     */
    private static class SquareLayout extends FrameLayout {
        SquareLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measuring with the width spec in both places gives the tile a height equal to the
            // column width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    public interface OnPickerListener {
        /**
         * Single-pick mode: the tapped photo.
         */
        void onPhotoSelected(String path);

        /**
         * Select mode: the paths of all shown photos and the index of the one tapped.
         */
        void onPreview(ArrayList<String> photos, int position);

        void onCameraClick();

        /**
         * Fired when the check box or addPhoto changes the selection. position is the photo's
         * index in the grid.
         */
        void onSelectionChanged(int position, PhotoItemInfo photo, int selectCount);
    }
}
