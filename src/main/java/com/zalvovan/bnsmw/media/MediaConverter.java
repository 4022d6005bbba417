/*
 * Checks whether a media source holds only H.264 video and AAC audio tracks, and converts sources
 * through ExtractDecodeEncode on a background thread. convertMP4 queues each job on a
 * single-thread executor, so jobs run one at a time in call order. The outcome reaches
 * MediaConverterListener with the caller's index, room ID and extra data passed back unchanged.
 */
package com.zalvovan.bnsmw.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.media.converter.ExtractDecodeEncode;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaConverter {

    private static String TAG = "MediaConverter";

    private MediaConverterListener listener;
    private Context context;

    /**
     * One worker thread, so conversions never overlap.
     */
    private ExecutorService converterExecutor = Executors.newSingleThreadExecutor();

    public MediaConverter(Context context, MediaConverterListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public boolean isMP4Codec (Uri uri)
    {
        // Below JELLY_BEAN no check runs, and the source is treated as compatible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor sourceMediaExtractor = new MediaExtractor();
            try {
                sourceMediaExtractor.setDataSource(context, uri, null);

                // Any track with another MIME type fails the check, while a source with no tracks
                // passes. An unreadable source returns false, and the extractor is released on
                // every path.
                int trackNum = sourceMediaExtractor.getTrackCount();
                for (int j = 0; j < trackNum; ++j) {
                    MediaFormat format = sourceMediaExtractor.getTrackFormat(j);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    Log.d(TAG, "isMP4Codec: " + mime);
                    if(!(mime.equals("video/avc") || mime.equals("audio/mp4a-latm"))) return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                sourceMediaExtractor.release();
            }
        }
        return true;
    }

    public void convertMP4 (final long index, final Uri paramUri, final Talk.TalkRoomID talkRoomID, final String extraData)
    {
        Log.d(TAG, "convertMP4");
        // Below API 18 the listener is called at once on the caller's thread with a failure and an
        // empty path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A one-element array gives the anonymous listener a flag it can set, so a
                    // later throw is not reported a second time.
                    final boolean[] reported = new boolean[1];
                    ExtractDecodeEncode ed = new ExtractDecodeEncode(context, new ExtractDecodeEncode.DecodeListener() {
                        @Override
                        public void onDecode(Result result, String path) {
                            reported[0] = true;
                            // Success needs both a success result and a non-empty path. Otherwise
                            // the failure carries the converter's message and the path as given.
                            if (result.isSuccess() && !TextUtils.isEmpty(path)) {
                                listener.onConvertMP4(index, new Result(0, "success"), talkRoomID, path, extraData);
                            } else {
                                Log.w(TAG, "MP4 변환에 실패하였습니다.");
                                listener.onConvertMP4(index, new Result(65538, result.getMessage()), talkRoomID, path, extraData);
                            }
                        }
                    });
                    // A throw from decodeMP4 is printed and, unless ExtractDecodeEncode reported
                    // before the throw, passed to the listener as a failure.
                    try {
                        ed.decodeMP4(paramUri);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (!reported[0]) {
                            listener.onConvertMP4(index, new Result(65538, String.valueOf(e.getMessage())), talkRoomID, "", extraData);
                        }
                    }
                }
            };
            converterExecutor.execute(runnable);
        } else {
            listener.onConvertMP4(index, new Result(65538, "mp4 conversion is only possible at api level 18 or higher"), talkRoomID, "", extraData);
        }
    }

    public interface MediaConverterListener
    {
        /**
         * transactionId receives the index passed to convertMP4.
         */
        void onConvertMP4(long transactionId, Result result, Talk.TalkRoomID talkRoomID, String filePath, String extraData);
    }
}
