/*
 * Full-screen dialog that shows a chat attachment's image through Glide and, for content type 2,
 * offers playback of the attached video. For that type, onCreate makes the play button visible and
 * prepares a playable file. A remote URL is fetched by DownloadFileTask, whose callback fills
 * videoFilePath and sets availablePlayVideo, while a non-http path from the user's own message is
 * used directly. onClick reads those two fields, so a tap on play does nothing until preparation
 * has succeeded. Once ready, the tap sends an ACTION_VIEW intent, turning bare file paths into
 * FileProvider content URIs and showing an alert when nothing can open the video.
 */
package com.zalvovan.bnsmw;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.bnsmw.adapter.MessageRecyclerAdapter;

public class ChattingMessageImageFile extends AlertDialog implements View.OnClickListener {
    private final String TAG = MessageRecyclerAdapter.class.getSimpleName();

    private Context context;
    private ImageView fileImageView;
    private Button exitButton;
    private Button videoPlayButton;

    /**
     * Image source for Glide and, for content type 2, the video location. It may be an http URL
     * or, for the user's own messages, a local path.
     */
    private String downloadUrl;
    /**
     * Becomes true only after a successful download or for a local path; it stays false on
     * failure, so play taps are ignored.
     */
    private boolean availablePlayVideo;
    private String videoFilePath;
    private int contentType;
    private boolean myVideoMessage;

    /**
     * Uses the fullscreen Holo theme and keeps the given Context for Glide, the download and
     * starting the player.
     */
    protected ChattingMessageImageFile(Context context, String downloadUrl, int contentType, boolean myVideoMessage) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.contentType = contentType;
        this.myVideoMessage = myVideoMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chatting_file_image);

        exitButton = (Button) findViewById(R.id.message_imageview_exit_button);
        exitButton.setOnClickListener(this);

        fileImageView = (ImageView) findViewById(R.id.message_imageview);

        videoPlayButton = (Button) findViewById(R.id.video_play_button);
        videoPlayButton.setOnClickListener(this);

        availablePlayVideo = false;

        // Placeholder and error image: type 2 uses movie_sum_03, and any other type, including 1,
        // uses movie_sum_02.
        int reSrcID = R.drawable.movie_sum_02;
        if (this.contentType == 1) {
            reSrcID = R.drawable.movie_sum_02;
        }
        else if (this.contentType == 2) {
            reSrcID = R.drawable.movie_sum_03;
        }

        // Without a context no image is requested, and the view stays as the layout left it.
        if(this.context != null) {
            RequestOptions requestOptions = new RequestOptions().fitCenter().placeholder(reSrcID).error(reSrcID);
            Glide.with(this.context).load(this.downloadUrl).apply(requestOptions).into(fileImageView);
        }

        // Video preparation starts as soon as the dialog is created, not when play is tapped.
        if (this.contentType == 2) {
            videoPlayButton.setVisibility(View.VISIBLE);

            if(this.myVideoMessage) {
                //내가 보내는 MP4의 경우 downloadUrl 이 http로 시작하지 않을 수 있으므로
                executeMyDownloadFileTask();
            }
            else {
                executeDownloadFileTask();
            }
        }
        else {
            videoPlayButton.setVisibility(View.GONE);
        }
    }

    //내가 보내는 MP4의 경우 downloadUrl 이 http로 시작하지 않을 수 있으므로
    private void executeMyDownloadFileTask() {
        // Both http and https URLs start with http and are downloaded. Anything else is treated as
        // a path to play from where it is.
        if (this.downloadUrl.startsWith("http")) {
            DownloadFileTask downloadFileTask = new DownloadFileTask(this.context, new DownloadFileTask.DownloadListener() {
                @Override
                public void onReceive(Result result, String filePath) {
                    Log.d(TAG, "result: " + result.toString());
                    Log.d(TAG, "filePath: " + filePath);

                    if (result.isSuccess()) {
                        availablePlayVideo = true;
                        videoFilePath = filePath;
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {

                }
            });
            downloadFileTask.execute(this.downloadUrl);
        }
        else {
            availablePlayVideo = true;
            videoFilePath = this.downloadUrl;
        }
    }

    /**
     * Downloads whatever the URL's form; progress goes only to the debug log.
     */
    private void executeDownloadFileTask() {
        DownloadFileTask downloadFileTask = new DownloadFileTask(this.context, new DownloadFileTask.DownloadListener() {
            @Override
            public void onReceive(Result result, String filePath) {
                Log.d(TAG, "result: " + result.toString());
                Log.d(TAG, "filePath: " + filePath);

                if (result.isSuccess()) {
                    availablePlayVideo = true;
                    videoFilePath = filePath;
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                Log.d(TAG, "progress: " + progress);
            }
        });
        downloadFileTask.execute(this.downloadUrl);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.message_imageview_exit_button: {
                dismiss();
            }
            break;

            case R.id.video_play_button: {
                if(this.context != null) {
                    // Both checks are needed: the flag says preparation finished, and the path
                    // must be non-empty to parse.
                    if (this.availablePlayVideo && (TextUtils.isEmpty(this.videoFilePath) == false)) {
                        Intent playIntent = new Intent(Intent.ACTION_VIEW);
                        // A path like /sdcard/a.mp4 has no scheme and goes through FileProvider
                        // below, while an http URL or a file URI keeps its scheme and is passed on
                        // unchanged.
                        Uri uri = Uri.parse(videoFilePath);
                        try {
                            // A bare path goes to the player through the app's file provider.
                            if (uri.getScheme() == null) {
                                // The authority is the package name plus .fileprovider, so it has
                                // to match a provider the app declares. getUriForFile throws
                                // IllegalArgumentException for a file outside that provider's
                                // configured paths, and the catch below turns that into the alert.
                                uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", new File(videoFilePath));
                                // Without this flag the player app could not read the content URI.
                                playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            playIntent.setDataAndType(uri, "video/*");
                            this.context.startActivity(playIntent);
                        } catch (ActivityNotFoundException | IllegalArgumentException e) {
                            e.printStackTrace();

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
                            alertDialog.setTitle(R.string.chatting_message_alert_available_play);
                            alertDialog.setMessage(R.string.chatting_message_alert_unsupported_file_type);
                            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            });

                            AlertDialog dialog = alertDialog.create();
                            dialog.show();
                        }
                    }
                }
            }
            break;

            default: {

            }
            break;
        }
    }
}
