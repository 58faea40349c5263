/*
 * A named group of media-store images that PhotoLoader fills; the photo list starts empty and is
 * appended to.
 */
package photo;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of images: one media-store folder, or all images when id is null.
 */
public class PhotoItem {
    public final String id;
    public final String name;
    public final List<PhotoItemInfo> photos = new ArrayList<>();

    public PhotoItem(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
