/*
 * A media-store image id and file path; PhotoPickerAdapter.addPhoto uses id 0.
 */
package photo;

/**
 * One image of the device's media store.
 */
public class PhotoItemInfo {
    public final long id;
    public final String path;

    public PhotoItemInfo(long id, String path) {
        this.id = id;
        this.path = path;
    }
}
