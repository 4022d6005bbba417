/*
 * Downloads the file at the URL given as the first parameter on a background thread and saves it
 * in a folder under the public Movies directory. The saved name joins the URL's last three path
 * segments. Progress percentages pass through publishProgress to the listener on the UI thread.
 * The outcome (saved, already present, canceled or failed) goes to DownloadListener.onReceive from
 * the background thread, and the task's result is the saved path or null.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    /**
     * Subfolder of the public Movies directory that holds every downloaded file.
     */
    public static final String CONTENTS_FOLDER_NAME = "RevolutionTalk";

    /**
     * onReceive is called from doInBackground, so it runs off the UI thread; onProgressUpdate is
     * delivered on the UI thread.
     */
    public interface DownloadListener {
        void onReceive(Result result, String filePath);

        void onProgressUpdate(int progress);
    }

    private final String TAG = DownloadFileTask.class.getSimpleName();

    Context context;
    DownloadListener listener;

    public DownloadFileTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is read; further URLs are ignored.
        Log.e(TAG, params[0]);
        String filePath = null;

        try {

            URL url = new URL(params[0]);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();

            Uri fileUri = Uri.parse(params[0]);
            List<String> segment = fileUri.getPathSegments();
            int fileLength = urlConnection.getContentLength();
            String type = urlConnection.getContentType();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeTypeMap.getExtensionFromMimeType(type);
            int size = segment.size();
            // For a path /a/b/c/d.mp4 the segments end b, c, d.mp4, giving "b_c_d.mp4"; a path
            // with fewer than three segments throws here.
            String fileName = segment.get(size - 3) + "_" + segment.get(size - 2) + "_" + segment.get(size - 1);

            File folder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), CONTENTS_FOLDER_NAME);

            // Creates the folder and any missing parents on the first download.
            if (!folder.exists())
                folder.mkdirs();

            File file = new File(folder, fileName);

            // An existing file with the same name is returned as is and is never downloaded again.
            // A download is written to a ".part" file first and renamed only once complete.
            if (!file.exists()) {

                File partFile = new File(folder, fileName + ".part");
                // The data is read through a second stream opened from the URL, buffered at 8 KB
                // and copied 1 KB at a time.
                InputStream input = new BufferedInputStream(url.openStream(), 1024 * 8);
                OutputStream output = new FileOutputStream(partFile);

                byte data[] = new byte[1024];
                int sum = 0;
                int count;

                // On cancel, the listener gets 131073, the partial file is removed and the task
                // ends with null.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        output.close();
                        partFile.delete();
                        Result result = new Result(131073, "user canceled.");
                        listener.onReceive(result, null);
                        return null;
                    }
                    sum += count;
                    // Multiplying as a float keeps large files from overflowing int: 512000 of
                    // 1024000 bytes gives 50.
                    publishProgress((int) ((sum * 100f) / fileLength));
                    output.write(data, 0, count);
                }

                // Streams are flushed and closed before the rename so the final file holds every
                // byte written.
                output.flush();
                output.close();
                input.close();
                if (!partFile.renameTo(file)) {
                    throw new IOException("cannot rename " + partFile.getPath());
                }

                Result result = new Result(0, "success.");
                // The listener gets the absolute path, while the task returns file.getPath().
                listener.onReceive(result, file.getAbsolutePath());

                filePath = file.getPath();
            } else {
                // An existing file counts as success with code 0.
                Result result = new Result(0, "file exists");
                listener.onReceive(result, file.getPath());

                filePath = file.getPath();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a network error, a short URL path or a storage error, is
            // reported to the listener with no path.
            listener.onReceive(new Result(65538, e.getMessage()), null);
        }

        return filePath;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with the path returned by doInBackground.
        Log.e(TAG, result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Forwards the single percentage passed to each publishProgress call.
        listener.onProgressUpdate(values[0]);
    }
}
