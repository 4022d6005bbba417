/*
 * Full-screen dialog that shows an image or video message built from a JSON payload. onCreate
 * reads downloadUrl and runningTime, loads the preview with Glide, and, for contentType 2,
 * prepares a local video file; any other type is shown as a zoomable image. Download results
 * arrive on a worker thread, so the play-button update and the failure alert are posted to the
 * main looper. Once videoFilePath is set, the play button hands the file to an external player
 * through an ACTION_VIEW intent, wrapping non-content paths with FileProvider.
 */
package com.zalvovan.bnsmw.media;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.bnsmw.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMediaView extends AlertDialog implements View.OnClickListener {

    private final String TAG = ShowMediaView.class.getSimpleName();

    private Context context;

    /**
     * Expected to hold the keys downloadUrl and runningTime.
     */
    private JSONObject payload;
    /**
     * 2 is handled as video; any other value is handled as an image.
     */
    private int contentType;
    /**
     * True lets a non-http downloadUrl be used as a local path without downloading.
     */
    private boolean myVideoMessage;

    private View mediaDialogTopBar;
    private Button exitButton;
    private Button videoPlayButton;
    private ProgressBar videoPlayProgressBar;
    private TextView videoRunningTimeTextView;

    private TouchImageView fileImageView;

    private String downloadUrl;
    /**
     * Stays empty until a download or a local path is ready; until then the play button does
     * nothing.
     */
    private String videoFilePath;

    private DownloadCompleteListener listener;

    public ShowMediaView(Context context, JSONObject payload, int contentType, boolean myVideoMessage) {
        // A full-screen theme without an action bar, so the media fills the screen.
        super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        this.context = context;
        this.payload = payload;
        this.contentType = contentType;
        this.myVideoMessage = myVideoMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_media_view);

        mediaDialogTopBar = findViewById(R.id.media_dialog_top_bar);
        exitButton = findViewById(R.id.message_imageview_exit_button);
        // The exit and play buttons share this dialog's onClick, which switches on the view ID.
        exitButton.setOnClickListener(this);
        fileImageView = findViewById(R.id.message_imageview);
        // A single tap toggles the top bar. Returning false in each callback leaves the event
        // unconsumed.
        fileImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mediaDialogTopBar.getVisibility() == View.VISIBLE) {
                    mediaDialogTopBar.setVisibility(View.GONE);
                } else {
                    mediaDialogTopBar.setVisibility(View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        videoPlayButton = findViewById(R.id.video_play_button);
        videoPlayProgressBar = findViewById(R.id.video_play_progressbar);
        videoRunningTimeTextView = findViewById(R.id.video_runningtime_textview);

        videoPlayButton.setOnClickListener(this);

        // onReceive runs on DownloadFileTask's worker thread, so the view changes are posted to
        // the main looper.
        listener = new DownloadCompleteListener() {
            @Override
            public void onAvailablePlayVideo() {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayButton.setVisibility(View.VISIBLE);
                        videoPlayProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        };

        // A missing key is only printed. A missing runningTime leaves the text unset, and a
        // missing downloadUrl leaves the field null.
        try {
            downloadUrl = payload.getString("downloadUrl");
            String runningtime = payload.getString("runningTime");
            videoRunningTimeTextView.setText(runningtime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int placeHolderResourceID = R.drawable.thumbnail_image;

        // The placeholder also serves as the error image: the video thumbnail for 2 and the image
        // thumbnail otherwise.
        switch (contentType) {
            case 1:
                placeHolderResourceID = R.drawable.thumbnail_image;
                break;
            case 2:
                placeHolderResourceID = R.drawable.thumbnail_video;
                break;
        }

        if(context != null) {
            Glide.with(context)
                .load(downloadUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showDownloadFailAlert();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(new RequestOptions().fitCenter().placeholder(placeHolderResourceID).error(placeHolderResourceID))
                .into(fileImageView);
        }

        // The play button starts INVISIBLE and the progress bar shows until onAvailablePlayVideo
        // swaps them. Zooming is turned off for video and on for images.
        if (contentType == 2) {
            videoPlayProgressBar.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.INVISIBLE);
            videoRunningTimeTextView.setVisibility(View.VISIBLE);
            if (myVideoMessage) {
                executeMyDownloadFileTask();
            } else {
                executeDownloadFileTask();
            }
            fileImageView.setUseTouchImageView(false);
        } else {
            videoPlayProgressBar.setVisibility(View.GONE);
            videoPlayButton.setVisibility(View.INVISIBLE);
            videoRunningTimeTextView.setVisibility(View.GONE);

            fileImageView.setUseTouchImageView(true);
        }
    }

    private void executeMyDownloadFileTask() {
        Log.d(TAG, "donwloadUrl:  " + downloadUrl);
        // Any http or https URL is downloaded. Anything else is taken as an existing local path or
        // URI and made playable at once.
        if (downloadUrl.startsWith("http")) {
            DownloadFileTask downloadFileTask = new DownloadFileTask(context, new DownloadFileTask.DownloadListener() {
                @Override
                public void onReceive(Result result, String filePath) {
                    Log.d(TAG, "result: " + result.toString());
                    Log.d(TAG, "filePath: " + filePath);
                    if (result.isSuccess()) {
                        if (listener != null) {
                            listener.onAvailablePlayVideo();
                        }
                        videoFilePath = filePath;
                    } else {
                        showDownloadFailAlert();
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                }
            });
            downloadFileTask.execute(downloadUrl);
        } else {
            if (listener != null) {
                // Local path case: there is no download, so the button is enabled and the path
                // stored right away.
                listener.onAvailablePlayVideo();
            }
            videoFilePath = downloadUrl;
        }
    }


    /**
     * Always downloads, whatever form the URL takes, and logs progress.
     */
    private void executeDownloadFileTask() {
        DownloadFileTask downloadFileTask = new DownloadFileTask(context, new DownloadFileTask.DownloadListener() {
            @Override
            public void onReceive(Result result, String filePath) {
                Log.d(TAG, "result: " + result.toString());
                Log.d(TAG, "filePath: " + filePath);
                if (result.isSuccess()) {
                    listener.onAvailablePlayVideo();
                    videoFilePath = filePath;
                } else {
                    showDownloadFailAlert();
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                Log.d(TAG, "progress: " + progress);
            }
        });

        downloadFileTask.execute(downloadUrl);
    }

    private void showDownloadFailAlert() {
        // Posted to the main looper because it is also called from DownloadFileTask's worker
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Not cancelable; the confirm button does nothing beyond closing the alert.
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false)
                        .setMessage(R.string.chatting_message_alert_download_fail)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_imageview_exit_button:
                dismiss();
                break;
            case R.id.video_play_button:
                if (context != null && !TextUtils.isEmpty(videoFilePath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(videoFilePath);
                    Log.d(TAG, "load uri1: " + uri);
                    // Only content URIs are passed as they are. Anything else, such as a plain
                    // cache path, is turned into a content URI with the app's .fileprovider
                    // authority, so the player can be granted read access.
                    if (uri.getScheme() == null ||
                            (uri.getScheme() != null && !uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT))) {
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(videoFilePath));
                    }
                    Log.d(TAG, "load uri2: " + uri);
                    try {
                        intent.setDataAndType(uri, "video/*");
                        // Grants the receiving player temporary read access to the URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.chatting_message_alert_available_play);
                        builder.setMessage(R.string.chatting_message_alert_unsupported_file_type);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Lets the download callbacks signal that a playable file is ready.
     */
    private interface DownloadCompleteListener {
        void onAvailablePlayVideo();
    }
}
