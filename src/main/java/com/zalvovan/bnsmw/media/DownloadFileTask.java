/*
 * Downloads the URL given as the first execute argument into a folder under the app cache and
 * reports the outcome to a DownloadListener. The local name is built from the last three URL path
 * segments, and an existing file with that name is reported as done without downloading again.
 * Progress goes through publishProgress to onProgressUpdate. onReceive is called from
 * doInBackground, off the main thread, with code 0 and a path on success, or a non-zero code and
 * null on failure.
 */
package com.zalvovan.bnsmw.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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

    private final String TAG = DownloadFileTask.class.getSimpleName();
    public static final String CONTENTS_FOLDER_NAME = "WorldAppMedia";

    Context context;

    DownloadListener listener;

    public DownloadFileTask(Context context, DownloadListener listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.e(TAG, params[0]);
        try{
            URL fileUrl = new URL(params[0]);

            //connect to get size
            URLConnection conexion = fileUrl.openConnection();
            conexion.connect();
            // Path segments feed the file name, e.g. /media/ab/12/clip.mp4 becomes ab_12_clip.mp4.
            // With fewer than three segments, get throws and the outer catch reports a failure.
            List<String> pathList = Uri.parse(params[0]).getPathSegments();

            // Used only to work out the progress percentage.
            int lenghtOfFile = conexion.getContentLength();

            String contentType = conexion.getContentType();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extensionName = mime.getExtensionFromMimeType(contentType);

            int pathListSize = pathList.size();

            String fileName = pathList.get(pathListSize - 3) + "_" + pathList.get(pathListSize - 2) + "_" + pathList.get(pathListSize - 1);

            File contentFolder = new File(context.getCacheDir(), CONTENTS_FOLDER_NAME);

            if(!contentFolder.exists()) {
                contentFolder.mkdirs();
            }

            File file = new File(contentFolder, fileName);

            // The separator is appended so a sibling folder sharing the name prefix does not pass.
            // Any name that resolves outside the folder is thrown as an IOException and reported
            // as a failure.
            String folderPath = contentFolder.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(folderPath)) {
                throw new IOException("invalid file name: " + fileName);
            }

            // A file from an earlier run counts as complete: it is reported with code 0 and its
            // path, and the response body is never read.
            if(file.exists()) {
                Result result = new Result(0, "file exists");
                listener.onReceive(result, file.getPath());
                return file.getPath();
            }

            InputStream input = new BufferedInputStream(fileUrl.openStream(), 8192);
            OutputStream output = new FileOutputStream(file);
            try {
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count=input.read(data)) != -1) {
                    //check if canceled and return null
                    if(isCancelled()){
                        input.close();
                        output.close();
                        // drop the partial file so it is not taken for a finished download later
                        file.delete();

                        Result result = new Result(131073, "user canceled.");
                        listener.onReceive(result, null);
                        return null;
                    }
                    total +=count;
                    // Percent of the length written so far, e.g. 512 of 2048 bytes gives 25.
                    int currentProgress = (int) (total * 100.0F / lenghtOfFile);
                    publishProgress(currentProgress);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                // drop the partial file so it is not taken for a finished download later
                file.delete();
                output.close();
                input.close();
                // Rethrown so the outer catch reports the failure to the listener.
                throw e;
            }

            Result result = new Result(0, "success.");
            listener.onReceive(result, file.getAbsolutePath());

            return file.getPath();

        } catch(Exception e){
            e.printStackTrace();
            Result result = new Result(65538, e.getMessage());
            listener.onReceive(result, null);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.e(TAG, result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the main thread, unlike onReceive.
        listener.onProgressUpdate(progress[0]);
    }

    public interface DownloadListener {
        public void onReceive(Result result, String filePath);
        public void onProgressUpdate(int progress);
    }
}
