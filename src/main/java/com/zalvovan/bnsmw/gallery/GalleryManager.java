/*
 * The four public getters pick the images or videos collection and pass it to readAlbums or
 * readPhotos. Those queue a task on the single worker thread that queries the content resolver,
 * builds a list and posts it back through mainHandler to the listener. With one worker thread,
 * requests run one at a time in the order they were made, so the answers arrive in that order too.
 * Both kinds of answer go to the one listener given at construction.
 */
package com.zalvovan.bnsmw.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the albums and the pictures or videos of the device's media store, newest first, on a thread of
 * its own; the answers come to the listener on the main thread.
 */
public class GalleryManager {

    public interface GalleryListener {
        void onGetAlbums(List<Album> albumList);
        void onGetPhotos(List<Photo> photoList);
    }

    /**
     * The image column names are used for the video collection as well.
     */
    private static final String BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
    private static final String BUCKET_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
    /**
     * Passed as the query's sort order, so rows come back most recently added first.
     */
    private static final String NEWEST_FIRST = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    private final Context context;
    private final GalleryListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GalleryManager(Context context, GalleryListener listener) {
        // Keeping the application context means queued tasks hold no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void getImageAlbums() {
        readAlbums(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void getVideoAlbums() {
        readAlbums(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public void getImagePhotos(Album album) {
        readPhotos(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album);
    }

    public void getVideoPhotos(Album album) {
        readPhotos(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, album);
    }

    /** One album per bucket, in the order of each bucket's newest item. */
    private void readAlbums(final Uri collection) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Insertion order is kept, and rows arrive newest first, so each bucket's place is
                // fixed by its newest item. For example, rows A, B, A give names {A, B} and counts
                // A=2, B=1.
                Map<String, String> names = new LinkedHashMap<>();
                Map<String, Integer> counts = new LinkedHashMap<>();
                // A null cursor is allowed: the loop and close skip it, and an empty list is
                // posted.
                Cursor cursor = context.getContentResolver().query(collection, new String[]{BUCKET_ID, BUCKET_NAME}, null, null, NEWEST_FIRST);
                while (cursor != null && cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    // Every row of a bucket puts its name again, so the last row's name is the one
                    // kept.
                    names.put(id, cursor.getString(1));
                    counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
                }
                if (cursor != null) {
                    cursor.close();
                }
                final List<Album> albums = new ArrayList<>();
                for (String id : names.keySet()) {
                    albums.add(new Album(id, names.get(id), counts.get(id)));
                }
                // The list is built off the main thread and handed to the listener on it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetAlbums(albums);
                    }
                });
            }
        });
    }

    private void readPhotos(final Uri collection, final Album album) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Photo> photos = new ArrayList<>();
                // A null album makes no query, and the listener gets an empty list. The bucket id
                // goes in as a bound argument for the "?" placeholder.
                Cursor cursor = album == null ? null : context.getContentResolver().query(collection,
                        new String[]{MediaStore.MediaColumns._ID}, BUCKET_ID + " = ?", new String[]{album.getId()}, NEWEST_FIRST);
                while (cursor != null && cursor.moveToNext()) {
                    // The item's content uri is the collection uri with the row's _ID appended;
                    // for example, id 42 gives the collection uri ending in /42.
                    photos.add(new Photo(ContentUris.withAppendedId(collection, cursor.getLong(0)).toString()));
                }
                if (cursor != null) {
                    cursor.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetPhotos(photos);
                    }
                });
            }
        });
    }
}
