/*
 * Requests a gallery fragment sends to its host activity.
 */
package com.zalvovan.bnsmw.gallery;

import java.util.List;

public interface GalleryInteractionListener {
    void onReadAlbumList();
    void onReadPhotoList(Album album);
    void onSelectedPhotos(List<Photo> photoList);
}
