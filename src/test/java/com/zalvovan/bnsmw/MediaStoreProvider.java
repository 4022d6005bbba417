/*
 * Serves the media authority from two in-memory SQLite tables, images and video, which have the
 * media store's column names. Tests call install, then addPicture; addPicture writes a real PNG
 * into the app's external files folder and inserts its row through the content resolver, which
 * reaches insert here. Each call finds its table from the second path segment; a fourth segment
 * names a single row by id, and getType and openFile read that row's mime_type and _data. delete
 * and update change nothing and report 0.
 */
package com.zalvovan.bnsmw;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's media store for the tests (Robolectric has none): the images and videos tables of the
 * "media" authority in an in-memory database, each row a file of the test's own, answered as the media
 * store answers queries, types and file opens.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Created in onCreate; SQLiteDatabase.create(null) makes an in-memory database, so rows last
     * only as long as this provider instance.
     */
    private SQLiteDatabase db;

    static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A PNG picture in the album, with the size the media store tells for it (its file's, if 0). */
    static Uri addPicture(String album, String name, long size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A black 40 by 30 picture; only that a readable PNG file exists matters.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A size of 0 or less falls back to the file's real length.
        values.put(MediaStore.MediaColumns.SIZE, size > 0 ? size : file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // The bucket id is the album name's hashCode as a string, so the same album name always
        // gives the same bucket.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(album.hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        // The answer is the images URI with the new row id appended.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // Both tables get the same columns, so images and videos are queried alike.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER)");
        }
        return true;
    }

    /** content://media/external/{images|video}/media[/id] */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private Cursor row(Uri uri, String[] projection) {
        // The last path segment is taken as the row id.
        return db.query(table(uri), projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(2).equals("thumbnails")) {
            return null;  // no thumbnails made
        }
        // Only a URI with an id after "media" has more than three segments; it answers with that
        // one row and ignores the caller's selection and sort.
        if (uri.getPathSegments().size() > 3) {
            return row(uri, projection);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // An unknown id gives no row and so a null type.
        try (Cursor cursor = row(uri, new String[]{"mime_type"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be added, and that -1 then ends the
        // returned URI.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = row(uri, new String[]{"_data"})) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file opens read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
