/*
 * Re-encodes a picked video by running one Track per chosen stream through a round-robin loop in
 * decodeMP4. Each round, every track moves its extractor, decoder and encoder on by at most one
 * buffer each. The muxer starts only after every encoder has reported its output format, and from
 * then on encoded samples are written as they come. The tracks share the muxer and the muxing
 * flag, while each owns its extractor and codecs. All of them are released in the finally block,
 * whatever the outcome.
 */
package com.zalvovan.bnsmw.media.converter;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.bnsmw.media.DownloadFileTask;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-encodes a video into an MP4 that the chat takes (H.264 video, AAC audio) with the platform's
 * MediaExtractor, MediaCodec and MediaMuxer: the first video track and the first audio track are
 * decoded and encoded again, frame by frame, at their size, rate and channels (the decoded pictures go
 * over as YUV 4:2:0 images, which needs API 21). The new file is written to the cache folder
 * WorldAppMedia; decodeMP4 reports it, or the failure, to the listener before it returns.
 */
public class ExtractDecodeEncode {
    private static final String TAG = "ExtractDecodeEncode";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final long TIMEOUT_US = 10000;
    /** Rounds without any work done after which the codecs are taken to be stuck (about 10 s). */
    private static final int MAX_IDLE_ROUNDS = 1000;

    public interface DecodeListener {
        void onDecode(Result result, String path);
    }

    private final Context context;
    private final DecodeListener listener;

    public ExtractDecodeEncode(Context context, DecodeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void decodeMP4(Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listener.onDecode(new Result(65538, "video conversion needs api level 21 or higher"), null);
            return;
        }
        File folder = new File(context.getCacheDir(), DownloadFileTask.CONTENTS_FOLDER_NAME);
        folder.mkdirs();
        File output = new File(folder, "converted_" + System.currentTimeMillis() + ".mp4");
        // The muxer is made before the try, so an IOException from it leaves through the throws
        // clause without the listener being called.
        MediaMuxer muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        List<Track> tracks = new ArrayList<>();
        try {
            MediaExtractor probe = open(uri);
            boolean video = false, audio = false;
            for (int i = 0; i < probe.getTrackCount(); i++) {
                MediaFormat format = probe.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (!video && mime.startsWith("video/")) {
                    video = true;
                    // Each chosen track gets its own extractor with only that track selected, so
                    // readSampleData in Track.step returns that track's next sample rather than
                    // whichever selected track comes next in the file. Later video or audio tracks
                    // are skipped.
                    tracks.add(new Track(open(uri), i, format, true));
                    // The source's rotation goes to the muxer as a hint, since the re-encoded
                    // frames themselves are not turned.
                    if (format.containsKey("rotation-degrees")) {
                        muxer.setOrientationHint(format.getInteger("rotation-degrees"));
                    }
                } else if (!audio && mime.startsWith("audio/")) {
                    audio = true;
                    tracks.add(new Track(open(uri), i, format, false));
                }
            }
            probe.release();
            if (!video) {
                throw new IOException("no video track in " + uri);
            }

            // Stays false until every encoder has reported its format; Track.step holds back
            // encoded output meanwhile, because the muxer takes no samples before start.
            boolean muxing = false;
            for (int idle = 0; !allDone(tracks); ) {
                boolean worked = false;
                for (Track track : tracks) {
                    // Uses |= rather than || so that every track still gets its step in a round
                    // after an earlier track has worked.
                    worked |= track.step(muxer, muxing);
                }
                // addTrack is allowed only before start, so all tracks are added in one go once
                // each outputFormat is known; the returned indexes are what writeSampleData uses.
                if (!muxing && allFormatsKnown(tracks)) {
                    for (Track track : tracks) {
                        track.muxerTrack = muxer.addTrack(track.outputFormat);
                    }
                    muxer.start();
                    muxing = true;
                }
                // Progress by any track resets the count, so only a run of consecutive empty
                // rounds ends the conversion.
                idle = worked ? 0 : idle + 1;
                if (idle > MAX_IDLE_ROUNDS) {
                    throw new IOException("the codecs stopped giving output");
                }
            }
            muxer.stop();
            listener.onDecode(new Result(0, "success"), output.getPath());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "conversion failed: " + e);
            // The partly written file is deleted before the failure is reported.
            output.delete();
            listener.onDecode(new Result(65538, String.valueOf(e.getMessage())), null);
        } finally {
            // Runs on success and on failure; tracks made before a failure are already in the list
            // and get released.
            for (Track track : tracks) {
                track.release();
            }
            muxer.release();
        }
    }

    private MediaExtractor open(Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        return extractor;
    }

    /**
     * The list is never empty here, because a video track was required above.
     */
    private static boolean allDone(List<Track> tracks) {
        for (Track track : tracks) {
            if (!track.encodeDone) {
                return false;
            }
        }
        return true;
    }

    private static boolean allFormatsKnown(List<Track> tracks) {
        for (Track track : tracks) {
            if (track.outputFormat == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * One track's way through: its extractor feeds its decoder, the decoded frames or sound feed an
     * encoder made once the decoder has told its output format, and the encoded samples go to the muxer
     * once every track's encoder has told its format.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Track {
        final MediaExtractor extractor;
        final MediaFormat sourceFormat;
        final boolean video;
        final MediaCodec decoder;
        MediaCodec encoder;
        MediaFormat outputFormat;
        /**
         * Stays -1 until decodeMP4 adds the track; step drains the encoder only while muxing or
         * before its format is known, so nothing is written with -1.
         */
        int muxerTrack = -1;
        /**
         * Set in this order: extractDone when the extractor runs out, decodeDone when the
         * decoder's end-of-stream buffer has gone to the encoder, and encodeDone when the
         * encoder's end-of-stream buffer has come out.
         */
        boolean extractDone, decodeDone, encodeDone;
        /** The decoder's output buffer waiting for the encoder, and how much of it has gone over. */
        int pending = -1;
        /**
         * Bytes of the pending buffer already copied, counted from decoded.offset; only sound gets
         * past zero, as a picture goes over in one piece.
         */
        int pendingOffset;
        final MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
        final MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
        /**
         * Set by createEncoder for audio; feedSound uses them to time each chunk.
         */
        int sampleRate, channels;

        Track(MediaExtractor extractor, int index, MediaFormat format, boolean video) throws IOException {
            this.extractor = extractor;
            this.sourceFormat = format;
            this.video = video;
            extractor.selectTrack(index);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
        }

        /** Moves the track on where it can; tells whether anything moved. */
        boolean step(MediaMuxer muxer, boolean muxing) throws IOException {
            boolean worked = false;
            if (!extractDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    if (size < 0) {
                        // Once readSampleData returns a negative size, an empty buffer carries the
                        // end-of-stream flag.
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    worked = true;
                }
            }
            // One decoded buffer is held at a time; a new one is taken only after the previous one
            // has gone to the encoder and been released.
            if (!decodeDone && pending < 0) {
                int out = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder is made at the decoder's first format report, and createEncoder
                    // ignores later ones. Other negative results, such as try-again, count as no
                    // work.
                    createEncoder(decoder.getOutputFormat());
                    worked = true;
                } else if (out >= 0) {
                    pending = out;
                    pendingOffset = 0;
                    worked = true;
                }
            }
            // A decoded buffer that arrives before any format report waits here until the encoder
            // exists.
            if (pending >= 0 && encoder != null) {
                worked |= video ? feedPicture() : feedSound();
            }
            // Once this encoder's format is known and muxing has not begun, its output is left in
            // the encoder, so no sample goes to a track the muxer does not have yet.
            if (encoder != null && !encodeDone && (muxing || outputFormat == null)) {
                int out = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.getOutputFormat();
                    worked = true;
                } else if (out >= 0) {
                    // Codec-config buffers are skipped because that data reaches the muxer in the
                    // output format given to addTrack; empty buffers carry no sample.
                    if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoded.size > 0) {
                        muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(out), encoded);
                    }
                    // An end-of-stream buffer may also hold a last sample, which is written above
                    // before the track is marked done.
                    encodeDone = (encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(out, false);
                    worked = true;
                }
            }
            return worked;
        }

        private void createEncoder(MediaFormat decodedFormat) throws IOException {
            if (encoder != null) {
                return;
            }
            MediaFormat format;
            if (video) {
                // Width and height come from the source format, not the decoded one.
                format = MediaFormat.createVideoFormat(VIDEO_MIME, sourceFormat.getInteger(MediaFormat.KEY_WIDTH),
                        sourceFormat.getInteger(MediaFormat.KEY_HEIGHT));
                // The flexible YUV 4:2:0 format lets getInputImage hand out planes for copy to
                // fill.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Four bits per pixel per second: 1280 x 720 gives 3,686,400 bit/s.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * sourceFormat.getInteger(MediaFormat.KEY_WIDTH) * sourceFormat.getInteger(MediaFormat.KEY_HEIGHT));
                format.setInteger(MediaFormat.KEY_FRAME_RATE, sourceFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? sourceFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            } else {
                // Rate and channels come from the decoded format, since the encoder is fed that
                // PCM.
                sampleRate = decodedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = decodedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            encoder = MediaCodec.createEncoderByType(video ? VIDEO_MIME : AUDIO_MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        }

        /** The pending decoded picture into an encoder input picture, plane by plane. */
        private boolean feedPicture() {
            boolean last = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // An empty buffer without the flag is released without using an encoder input.
            if (decoded.size > 0 || last) {
                int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                // With no encoder input free, the picture stays pending for the next step and
                // false reports no progress.
                if (in < 0) {
                    return false;
                }
                int size = 0;
                if (decoded.size > 0) {
                    // The input buffer's whole capacity is queued as the size, since the picture
                    // is written through the image planes and not by buffer position.
                    size = encoder.getInputBuffer(in).capacity();
                    copy(decoder.getOutputImage(pending), encoder.getInputImage(in));
                }
                // An empty end-of-stream buffer goes over with size 0 and only the flag.
                encoder.queueInputBuffer(in, 0, size, decoded.presentationTimeUs, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            decoder.releaseOutputBuffer(pending, false);
            pending = -1;
            decodeDone = last;
            return true;
        }

        /** As much of the pending decoded sound as the encoder's next input buffer holds. */
        private boolean feedSound() {
            int in = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                // With no free input, the chunk stays pending just as a picture would.
                return false;
            }
            ByteBuffer sound = decoder.getOutputBuffer(pending);
            // The limit is set before the position so that the position never lies beyond it; the
            // range left is the decoded data not yet sent.
            sound.limit(decoded.offset + decoded.size);
            sound.position(decoded.offset + pendingOffset);
            ByteBuffer target = encoder.getInputBuffer(in);
            target.clear();
            // A decoded buffer larger than the encoder's input goes over in several steps: 8192
            // bytes into 4096-byte inputs take two, with pendingOffset 0 and then 4096.
            int length = Math.min(target.remaining(), sound.remaining());
            // Narrowing the limit makes put copy exactly length bytes.
            sound.limit(sound.position() + length);
            target.put(sound);
            // 16-bit samples: the time of the first byte that goes over
            long time = decoded.presentationTimeUs + pendingOffset / (2L * channels) * 1000000L / sampleRate;
            pendingOffset += length;
            boolean whole = pendingOffset >= decoded.size;
            // The flag goes only on the chunk that finishes the end-of-stream buffer, so the
            // encoder sees end of stream once, after all the sound.
            boolean last = whole && (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            encoder.queueInputBuffer(in, 0, length, time, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (whole) {
                decoder.releaseOutputBuffer(pending, false);
                pending = -1;
                // Released only when the whole buffer has gone over; until then the same index
                // stays pending.
                decodeDone = last;
            }
            return true;
        }

        /** Copies the target's size of a YUV 4:2:0 picture, from the source's crop corner. */
        private static void copy(Image source, Image target) {
            // Plane 0 is luma at full size; planes 1 and 2 are chroma at half size each way, so
            // the crop corner is halved for them too.
            int left = source.getCropRect().left, top = source.getCropRect().top;
            Image.Plane[] from = source.getPlanes(), to = target.getPlanes();
            for (int plane = 0; plane < 3; plane++) {
                int shift = plane == 0 ? 0 : 1;
                // Chroma sizes round up: a target 721 pixels wide gives (721 + 1) >> 1 = 361
                // chroma columns.
                int width = (target.getWidth() + shift) >> shift, height = (target.getHeight() + shift) >> shift;
                ByteBuffer in = from[plane].getBuffer(), out = to[plane].getBuffer();
                for (int y = 0; y < height; y++) {
                    // Source and target strides are applied separately because they may differ,
                    // for example interleaved chroma with a pixel stride of 2 on one side only.
                    int inRow = ((top >> shift) + y) * from[plane].getRowStride() + (left >> shift) * from[plane].getPixelStride();
                    int outRow = y * to[plane].getRowStride();
                    for (int x = 0; x < width; x++) {
                        // The absolute get and put leave both buffers' positions unchanged.
                        out.put(outRow + x * to[plane].getPixelStride(), in.get(inRow + x * from[plane].getPixelStride()));
                    }
                }
            }
        }

        void release() {
            extractor.release();
            decoder.release();
            // The encoder exists only once the decoder has reported a format.
            if (encoder != null) {
                encoder.release();
            }
        }
    }
}
