package com.zalvovan.bnsmw.gallery;

/**
 * A folder (bucket) of the device's media store with the number of its pictures or videos.
 */
public class Album {
    private final String id;
    private final String name;
    /**
     * Counted when the albums were read, so it does not follow later changes to the media store.
     */
    private final int count;

    public Album(String id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    /** The media store's bucket id, by which GalleryManager reads the album's items. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
