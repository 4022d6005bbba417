/*
 * Uploads one content URI as a multipart/form-data POST on a background thread and reports the
 * outcome to an UploadListener. doInBackground reads the item's MIME type and display name through
 * the content resolver. It then writes a text part holding the type, a file part with the raw
 * bytes and the closing boundary, and reads the body on a 2xx status. Every outcome becomes an
 * UploadResult: onPostExecute passes it to the listener, while a cancelled task reaches the
 * listener through onCancelled with a fixed cancel code.
 */
package com.zalvovan.bnsmw;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.zalvovan.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UploadFileTask extends AsyncTask<Uri, Integer, UploadFileTask.UploadResult> {
    private final String TAG = UploadFileTask.class.getSimpleName();
    /**
     * Delimiter written before each part and, wrapped in -- on both sides, after the last part;
     * the same value goes into the Content-Type header.
     */
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";

    Context context;
    String url;
    String cPlayerID;
    String cToken;
    UploadListener listener;

    public UploadFileTask(Context context, String url, String cPlayerID, String cToken,
                          UploadListener listener) {
        this.context = context;
        this.url = url;
        this.cPlayerID = cPlayerID;
        this.cToken = cToken;
        this.listener = listener;
    }

    @Override
    protected UploadResult doInBackground(Uri... params) {
        // Only the first URI is uploaded, and any further arguments are ignored.
        Log.e(TAG, params[0].toString());
        UploadResult result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The player ID and token travel as request headers, not as form fields.
            conn.setRequestProperty("PID", cPlayerID);
            conn.setRequestProperty("AuthToken", cToken);

            String fName = null;
            String fType = context.getContentResolver().getType(params[0]);
            // The _display_name column supplies the filename for the file part; if the query
            // returns no row, the name stays null.
            Cursor cursor = context.getContentResolver().query(params[0], null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fName = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                    conn.getOutputStream()));

            // The order of the body matters: first the type field part, then the file part header,
            // then the bytes, then CRLF and the closing boundary.
            dos.writeBytes(getParamString(fType));

            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(params[0], "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            dos.writeBytes(getFileString(fName,fType));

            FileInputStream fStrm = new FileInputStream(fileDescriptor);

            // Chunks are read in pieces of up to 1024 bytes until the end of the stream.
            int bufferSize = 1024;
            int bytesRead = 0;

            byte[] buffer = new byte[bufferSize];

            // copy file contents
            bytesRead = fStrm.read(buffer, 0, bufferSize);
            // The loop ends when a read returns -1 at the end of the stream.
            while (bytesRead > 0) {
                // Cancellation is checked once per chunk; once the task is cancelled, AsyncTask
                // delivers the returned result to onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    fStrm.close();
                    dos.close();
                    return new UploadResult(new com.zalvovan.Result(131073, "user canceled."), null);
                }

                dos.write(buffer, 0, bytesRead);
                bytesRead = fStrm.read(buffer, 0, bufferSize);
            }

            // The CRLF ends the file bytes before the closing --boundary-- line.
            dos.writeBytes("\r\n");
            fStrm.close();

            dos.writeBytes("--");
            dos.writeBytes(boundary);
            dos.writeBytes("--");
            dos.writeBytes("\r\n");

            dos.flush();
            dos.close();

            int serverResponseCode = conn.getResponseCode();
            // Any 2xx status counts as success; the body lines are joined without their newline
            // characters.
            if (200 <= serverResponseCode && serverResponseCode < 300) {
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = input.readLine()) != null) {
                    if (isCancelled()) {
                        input.close();
                        conn.disconnect();
                        return new UploadResult(new com.zalvovan.Result(131073, "user canceled."), null);
                    }

                    response.append(line);
                }

                input.close();

                result = new UploadResult(new com.zalvovan.Result(0, "Success"), response.toString());
            }
            else {
                // For a status outside 2xx, the HTTP status itself becomes the result code and no
                // body is kept.
                result = new UploadResult(new com.zalvovan.Result(serverResponseCode, "Fail"), null);
            }

            conn.disconnect();

        } catch (MalformedURLException ex) {
            // A malformed URL and any other I/O failure are reported with the same error code.
            result = new UploadResult(new com.zalvovan.Result(65539, "Fail"), null);
            ex.printStackTrace();
        } catch (IOException ioe) {
            result = new UploadResult(new com.zalvovan.Result(65539, "Fail"), null);
            ioe.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(UploadResult uploadResult) {
        if (listener != null && uploadResult != null) {
            Log.d(TAG, uploadResult.toString());
            listener.onReceive(uploadResult.result, uploadResult.response);
        }
    }

    @Override
    protected void onCancelled(UploadResult uploadResult) {
        Log.d(TAG, "onCancelled");
        // Both cancel overloads end in onCancelled(), so the listener gets the same cancel result
        // whichever one AsyncTask calls.
        onCancelled();
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
        if (listener != null) {
            listener.onReceive(new com.zalvovan.Result(131073, "user canceled."), null);
        }
    }

    private String getParamString(String fType) {
        StringBuilder sb = new StringBuilder();

        sb.append("--").append(boundary).append("\r\n");
        // The text field named type carries the MIME type from the content resolver.
        sb.append("Content-Disposition: form-data; name=\"").append("type").append("\"") .append("\r\n\r\n");
        sb.append(fType).append("\r\n");

        return sb.toString();
    }

    private String getFileString(String fName, String fType) {
        StringBuilder sb = new StringBuilder();

        sb.append("--").append(boundary).append("\r\n");
        // File part header; the raw bytes follow directly after the blank line written below.
        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fName + "\"" + "\r\n");
        sb.append("Content-Type:" + fType + "\r\n");
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Pairs a Result with the response body, which is non-null only after a 2xx response.
     */
    public class UploadResult {
        com.zalvovan.Result result;
        String response;

        public UploadResult(com.zalvovan.Result result, String response) {
            this.result = result;
            this.response = response;
        }
    }

    public interface UploadListener {
        void onReceive(com.zalvovan.Result result, String response);
    }
}
