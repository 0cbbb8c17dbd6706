/*
 * Splits an MP4 file into its AAC audio and H.264 video streams with Android's MediaExtractor, and
 * offers static probes for whether a file has such tracks and for snapping a time range to video
 * key frames. Process starts a worker thread that runs ExactorMedia. ExactorMedia scans the
 * tracks, reports codec config data, then reads each accepted track to its end, one sample per
 * frame. Each frame goes to the registered MediaExtractorListener and, if enabled, to raw .aac
 * (with ADTS headers) or .264 files in a temp directory. Process, Cancel and the worker coordinate
 * through the _lock_processing monitor, the _processing flag and the _isCancel flag, and the
 * static ExtractorFullFrame is the shared reader used by both the timestamp probe and the
 * extraction loops.
 */
package com.media.mediasdk.core.media.store;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.media.mediasdk.codec.CodecConst;
import com.media.mediasdk.codec.common.AudioSpecificConfig;
import com.media.mediasdk.codec.common.MediaObject;
import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.AudioFrameInfo;
import com.media.mediasdk.codec.info.BOOLInfo;
import com.media.mediasdk.codec.info.FormatInfo;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.VideoFrameInfo;
import com.media.mediasdk.common.SimpleFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances hold per-run configuration (input path, temp directory, output switches, format mode,
 * listener) that is set before Process. The static Support and GetStartAndEndTimeStamp need no
 * instance. Only one extraction runs per instance at a time, because Process refuses to start
 * while _processing is set.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaExtractorWarpper {
    private final static String TAG = "MediaExtractorWarpper";

    /**
     * Chooses what the listener gets as the MediaObject for codec-config and frame callbacks:
     * _FormatMode_Params sends AudioFrameInfo or VideoFrameInfo built from parsed values, and
     * _FormatMdoe_Format sends a FormatInfo wrapping the track's MediaFormat (config callbacks
     * only). In Params mode SPS and PPS arrive as two callbacks; in Format mode only the SPS
     * callback is made.
     */
    public final static int _FormatMode_Params = 0;
    public final static int _FormatMdoe_Format = 1;

    /**
     * Input used by the no-argument Process.
     */
    private String _filePath_in = null;
    private String _filePath_out = null;
    /**
     * Directory where output files are created. If still null when ExactorMedia runs, it is set to
     * the input file's parent directory and then kept for later runs, because nothing clears it.
     */
    private String _filePath_temp = null;

    /**
     * Changed only through SetOutFormatMode, which accepts only the two mode constants.
     */
    private int _formatMode = _FormatMode_Params;
    /**
     * Set by SupportOutputFile. Each decides whether ExactorMedia tries to create and write the
     * matching raw stream file.
     */
    private boolean _output_audioFile = false;
    private boolean _output_videoFile = false;

    /**
     * Callbacks fired during ExactorMedia. Config and frame callbacks run on the worker thread
     * started by Process. The final result callback runs on a separate thread of its own.
     */
    public static interface MediaExtractorListener {
        /**
         * Delivers one unit of data: AAC config (frameType _AudioFrameType_AAC_Specific), SPS,
         * PPS, or a raw frame. dataLength, not data.length, bounds the valid bytes, because frames
         * reuse one larger buffer. rawId counts frames per media type from 0 and is not advanced
         * by config callbacks.
         */
        void ExtractorCallback(int mediaType, int codecType, int subType, int frameType,
                               byte[] data, int dataLength, long timestamp_ms, int rawId, com.media.mediasdk.codec.common.MediaObject object);

        /**
         * Fired once after all tracks are inspected. retTrack is 0 if an AAC or H.264 track was
         * accepted, else -1. The codec values are set for any track whose MIME matched, even if it
         * was later rejected.
         */
        void ExtractorCallback_TrackParseEnd(int retTrack, int codecAudio, int codecVideo);

        /**
         * Fired after one media type's read loop ends: 0 when it reached end of stream without a
         * cancel, -1 otherwise.
         */
        void ExtractorCallback_DataParseEnd(int mediaType, int result);

        /**
         * Final outcome. audioPath and videoPath are the output file names relative to the temp
         * directory, not full paths.
         */
        void ExtractorCallback(int result, String audioPath, String videoPath);
    }

    /**
     * Created at the start of each ExactorMedia run and released and nulled in its finally block,
     * so it is non-null only while a run is active.
     */
    private MediaExtractor _extractor = null;
    private MediaExtractorListener _listener = null;

    public MediaExtractorWarpper() {
        _extractor = null;
        _listener = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Reads samples from the extractor's selected track(s) into data starting at offset 0 and
     * returns true when a sample completed the frame (isFull). byteBuffer must be non-null and
     * large enough for one sample. Out-params may be null, and each is reset first so callers see
     * 0/false if nothing is read. validLen gets the byte count copied, timestamp_ms the last
     * sample time in milliseconds, and endFrame is set when the stream ends. Any exception stops
     * reading and keeps what was gathered so far.
     */
    public static boolean ExtractorFullFrame(MediaExtractor extractor, ByteBuffer byteBuffer, byte[] data, int data_len, INTInfo validLen, INTInfo timestamp_ms, BOOLInfo isKeyFrame, BOOLInfo endFrame) {
        boolean ret = false;

        // Reset before the guard so a null extractor, null data or data_len of 0 still leaves
        // defined outputs, with a false return.
        if (validLen != null) {
            validLen.value = 0;
        }
        if (timestamp_ms != null) {
            timestamp_ms.value = 0;
        }
        if (isKeyFrame != null) {
            isKeyFrame.value = false;
        }
        if (endFrame != null) {
            endFrame.value = false;
        }

        // data_len, not data.length, is the copy limit. GetStartAndEndTimeStamp and the video loop
        // pass the array length, while the audio loop passes 7 less than it.
        if (extractor != null && data != null && data_len > 0) {
            boolean isFull = false;
            int pos = 0;
            try {
                while (!isFull) {
                    // clear resets position and limit so readSampleData writes from index 0 each
                    // time, whatever the previous get left behind.
                    byteBuffer.clear();
                    int readSampleCount = extractor.readSampleData(byteBuffer, 0);
                    // A negative count means no more samples, so the partial frame is abandoned
                    // and isFull stays false.
                    if (readSampleCount < 0) {
                        if (endFrame != null) {
                            endFrame.value = true;
                        }
                        break;
                    } else if (pos + readSampleCount > data_len) {
                        break;
                    } else {
                        //process
                        if (readSampleCount > 0) {
                            // readSampleData does not guarantee position and limit afterwards, so
                            // they are set explicitly to bound the copy to exactly this sample's
                            // bytes.
                            byteBuffer.position(0);
                            byteBuffer.limit(readSampleCount);
                            byteBuffer.get(data, pos, readSampleCount);
                            pos += readSampleCount;
                        }

                        // The frame counts as complete as soon as a sample lacks this flag bit.
                        // Only samples that carry the bit are joined with the next one into the
                        // same data array, so in most streams each call returns one sample.
                        int flags = extractor.getSampleFlags();
                        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                            isFull = true;
                        }
                        // BUFFER_FLAG_KEY_FRAME is bit value 1, so comparing the masked value with
                        // 1 tests that bit. Once set true by any sample in the frame, isKeyFrame
                        // stays true.
                        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1
                                && isKeyFrame != null) {
                            isKeyFrame.value = true;
                        }

                        // getSampleTime returns microseconds and -1 when no sample is available,
                        // so a negative time also marks the end.
                        long time_ms = extractor.getSampleTime();
                        if (time_ms < 0
                                && endFrame != null) {
                            endFrame.value = true;
                        }
                        // Integer division truncates, for example 2,500,999 µs gives 2500 ms. The
                        // later int cast wraps for times past about 24.8 days of media.
                        time_ms = time_ms / 1000;

                        if (timestamp_ms != null) {
                            timestamp_ms.value = (int) time_ms;
                        }

                        //next
                        boolean exist_next = extractor.advance();
                        // advance returning false means the sample just copied was the last one.
                        // The frame is still returned, with endFrame set so callers can stop after
                        // handling it.
                        if (!exist_next
                                && endFrame != null) {
                            endFrame.value = true;
                        }
                    }
                }
            } catch (Exception e) {

            }

            // True only when the loop ended by completing a frame. Breaks for end of stream, size
            // overflow or an exception leave it false, though validLen may still report bytes
            // copied.
            if (isFull) {
                ret = true;
            }

            if (validLen != null) {
                validLen.value = pos;
            }
        }

        return ret;
    }

    /**
     * Returns true when an existing, readable file with an .mp4 extension has an AAC track or an
     * H.264 track with positive dimensions. For the H.264 track(s) it also writes display size and
     * duration into the optional size and duration_ms; with several AVC tracks, the last one wins.
     * It does not check that a codec config is present. Any exception yields false.
     */
    public static boolean Support(String path, VideoSize size, INTInfo duration_ms) {
        boolean ret = false;

        try {
            boolean exist = false;
            boolean canRead = false;
            // The extension check is case-insensitive and comes before any file access, so other
            // containers return false without being opened.
            if (path != null) {
                String extName = SimpleFile.getExtensionName(path);
                if (extName != null
                        && extName.equalsIgnoreCase("mp4")) {
                    File file = new File(path);
                    if (file != null) {
                        exist = file.exists();
                        canRead = file.canRead();
                        file = null;
                    }
                }
            }

            // Container duration from the retriever is already in milliseconds. It is only the
            // fallback when the video track has no KEY_DURATION.
            if (exist && canRead) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                long nTimeStamp_Duration = 0;
                String str_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (str_duration != null) {
                    // Long.valueOf throws on a non-numeric value, which lands in the outer catch
                    // and returns false.
                    nTimeStamp_Duration = Long.valueOf(str_duration);
                }
                retriever.release();

                MediaExtractor extractor = null;
                extractor = new MediaExtractor();
                extractor.setDataSource(path);

                int trackCount = extractor.getTrackCount();

                boolean exist_audio_aac = false;
                boolean exist_video_H264 = false;

                // Each track is checked by MIME prefix. Only audio/mp4a-latm counts as AAC, and
                // only the AVC MIME counts as H.264.
                for (int i = 0; i < trackCount; ++i) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio")) {
                        if (mime.equalsIgnoreCase("audio/mp4a-latm")) {
                            exist_audio_aac = true;
                        }
                    } else if (mime.startsWith("video")) {
                        // MIMETYPE_VIDEO_AVC exists only from Lollipop on, so the same literal
                        // value is used on older releases to keep the check working there.
                        String mime_AVC = null;
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                            mime_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
                        } else {
                            mime_AVC = "video/avc";
                        }
                        if (mime.equalsIgnoreCase(mime_AVC)) {
                            // Track duration is in microseconds and is divided by 1000. The outer
                            // value is already in milliseconds and is used as-is.
                            long duration = nTimeStamp_Duration;
                            try {
                                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                    duration = format.getLong(MediaFormat.KEY_DURATION);
                                    duration = duration / 1000;
                                }
                            } catch (Exception e) {

                            }

                            // Written before the dimension checks, so duration_ms is filled even
                            // for an AVC track later rejected for size.
                            if (duration_ms != null) {
                                duration_ms.value = (int) duration;
                            }

                            try {
                                int nWidth = 0;
                                int nHeight = 0;
                                int rotation = 0;

                                // The rotation-degrees key is only read from Android M on, so
                                // earlier releases treat every video as unrotated.
                                if (currentapiVersion >= Build.VERSION_CODES.M) {
                                    if (format.containsKey("rotation-degrees")) {
                                        rotation = format.getInteger("rotation-degrees");
                                    }
                                }

                                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                                    // A 90° or 270° rotation swaps the stored dimensions into
                                    // display orientation. For example, width 1920, height 1080
                                    // and rotation 90 report 1080x1920.
                                    if (rotation % 180 != 0) {
                                        nWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                                        nHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                                    } else {
                                        nWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                        nHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                    }
                                    if (size != null) {
                                        size.nWidth = nWidth;
                                        size.nHeight = nHeight;
                                    }

                                    // A track with zero or missing-positive dimensions is still
                                    // written into size but does not count as H.264.
                                    if (nWidth > 0
                                            && nHeight > 0) {
                                        exist_video_H264 = true;
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                // Release happens only on the normal path. An exception earlier skips straight to
                // the outer catch.
                extractor.release();

                // Either stream alone is enough for a true result.
                ret = exist_audio_aac || exist_video_H264;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Snaps a requested range to video key frames. time_ms_start and time_ms_end are in-out
     * milliseconds; a null or non-positive value means that end is not adjusted. Returns 0 on
     * success and -1 otherwise. With an H.264 track, the start becomes the first key frame
     * strictly after the requested start and the end becomes the first key frame at or after the
     * requested end. An end below the start is cleared to 0. Without H.264 but with AAC, the
     * values are only clamped into [0, container duration].
     */
    public static int GetStartAndEndTimeStamp(String filePath, INTInfo time_ms_start, INTInfo time_ms_end) {
        int ret = -1;

        if (filePath != null) {
            boolean exist_audio_aac = false;
            boolean exist_video_h264 = false;
            int trackIndex_audio = -1;
            int trackIndex_video = -1;
            long duration_ms = 0;
            long duration_audio_ms = 0;
            long duration_video_ms = 0;
            try {
                // Container duration is needed only for the audio-only clamp. A failure here
                // leaves it 0 and is not fatal.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                duration_ms = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                retriever = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The finally block releases the extractor on every path, including exceptions, which
            // are swallowed and leave ret at -1.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filePath);

                int trackCount = extractor.getTrackCount();
                if (trackCount > 0) {
                    int nWidth = 0;
                    int nHeight = 0;
                    int rotation = 0;

                    // With several audio or video tracks, the last matching one sets the track
                    // index and dimensions.
                    for (int i = 0; i < trackCount; ++i) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        // A track with the AAC MIME is accepted even without KEY_DURATION.
                        // duration_audio_ms is collected but not used later.
                        if (mime.startsWith("audio/")) {
                            if (mime.equalsIgnoreCase("audio/mp4a-latm")) {
                                try {
                                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                        duration_audio_ms = format.getLong(MediaFormat.KEY_DURATION);
                                        duration_audio_ms = duration_audio_ms / 1000;
                                    }

                                    exist_audio_aac = true;
                                    trackIndex_audio = i;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (mime.startsWith("video/")) {
                            String mime_AVC = null;
                            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                                mime_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
                            } else {
                                mime_AVC = "video/avc";
                            }

                            // Unlike the audio check, dimensions decide acceptance here.
                            // trackIndex_video is still recorded for an AVC track with bad
                            // dimensions, but exist_video_h264 stays false for it.
                            if (mime.equalsIgnoreCase(mime_AVC)) {
                                try {
                                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                        duration_video_ms = format.getLong(MediaFormat.KEY_DURATION);
                                        duration_video_ms = duration_video_ms / 1000;
                                    }
                                    if (currentapiVersion >= Build.VERSION_CODES.M) {
                                        if (format.containsKey("rotation-degrees")) {
                                            rotation = format.getInteger("rotation-degrees");
                                        }
                                    }
                                    if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                                        if (rotation % 180 != 0) {
                                            nWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                                            nHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                                        } else {
                                            nWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                            nHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                        }

                                        if (nWidth > 0
                                                && nHeight > 0) {
                                            exist_video_h264 = true;
                                        }
                                    }

                                    trackIndex_video = i;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Only the video track is selected, so ExtractorFullFrame sees only video
                    // samples and isKeyFrame reflects video sync frames.
                    if (exist_video_h264) {
                        extractor.selectTrack(trackIndex_video);

                        // The buffer holds four bytes per pixel, far above a typical compressed
                        // frame, so ExtractorFullFrame rarely stops for size. For example,
                        // 1280x720 gives 3,686,400 bytes, allocated twice (ByteBuffer and array).
                        int size_video = nWidth * nHeight * 4;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(size_video);
                        byte[] buffer = new byte[size_video];

                        int timestamp_ms_start_last = 0;

                        boolean find_start = false;
                        boolean find_end = false;

                        // A bound that needs no adjusting is marked found at the start. If both
                        // are, the loop never runs and ret becomes 0 without reading any sample.
                        if (time_ms_start == null || time_ms_start.value <= 0) {
                            find_start = true;
                        }
                        if (time_ms_end == null || time_ms_end.value <= 0) {
                            find_end = true;
                        }
                        // An end before the start is cleared to 0 and treated as found, so only
                        // the start is searched.
                        if (time_ms_start != null
                                && time_ms_end != null
                                && time_ms_end.value < time_ms_start.value) {
                            time_ms_end.value = 0;
                            find_end = true;
                        }

                        boolean ret_frame = false;
                        // Runs until both bounds are resolved, or until a frame read fails or
                        // reaches the stream end (the break below).
                        while (!(find_start && find_end)) {
                            INTInfo validLen = new INTInfo();
                            INTInfo timestamp_ms = new INTInfo();
                            BOOLInfo isKeyFrame = new BOOLInfo(false);
                            BOOLInfo isEndFrame = new BOOLInfo(false);

                            ret_frame = ExtractorFullFrame(extractor, byteBuffer, buffer, size_video, validLen, timestamp_ms, isKeyFrame, isEndFrame);

                            // Only complete key frames can become bounds, so non-key frames are
                            // read and dropped.
                            if (ret_frame
                                    && isKeyFrame.value) {
                                // find_start is false only when time_ms_start is non-null and
                                // positive, so the dereference is reached only with a real object.
                                // The comparison is strict: a key frame exactly at the requested
                                // start is passed over.
                                if (!find_start) {
                                    if (time_ms_start == null
                                            || timestamp_ms.value > time_ms_start.value) {
                                        time_ms_start.value = timestamp_ms.value;
                                        find_start = true;
                                    } else {
                                        timestamp_ms_start_last = timestamp_ms.value;
                                    }
                                }
                                // Runs after a possible start update in the same iteration. If the
                                // new start has passed the requested end, the end is cleared to 0.
                                // For example, start 3000, end 3200 and key frames at 0, 2000 and
                                // 4000 give start 4000 and end 0.
                                if (!find_end) {
                                    if (time_ms_end == null
                                            || (time_ms_start != null && time_ms_end.value <= time_ms_start.value)) {
                                        time_ms_end.value = 0;
                                        find_end = true;
                                    } else if (timestamp_ms.value >= time_ms_end.value) {
                                        time_ms_end.value = timestamp_ms.value;
                                        find_end = true;
                                    }
                                }
                            }

                            // A failed read also ends the search. A bound still unresolved at this
                            // point leaves ret at -1, and the audio-only branch below cannot
                            // rescue it because a video track exists.
                            if (!ret_frame || isEndFrame.value) {
                                break;
                            }
                        }

                        // For example, start 1000, end 5000 and key frames every 2000 ms give
                        // start 2000 and end 6000, then return 0.
                        if (find_start
                                && find_end) {
                            ret = 0;
                        }

                        byteBuffer.clear();
                        byteBuffer = null;
                        buffer = null;
                    }

                    // Applies only when no usable H.264 track exists, so audio-only files get a
                    // clamped range instead of key-frame snapping.
                    if (0 != ret
                            && !exist_video_h264) {
                        if (exist_audio_aac) {
                            if (time_ms_start != null
                                    && time_ms_start.value < 0) {
                                time_ms_start.value = 0;
                            }
                            if (time_ms_end != null) {
                                if (time_ms_end.value < 0) {
                                    time_ms_end.value = 0;
                                }
                                // Clamps to the container duration from the retriever. If that
                                // failed and left 0, any positive end becomes 0.
                                if (time_ms_end.value > (int) duration_ms) {
                                    time_ms_end.value = (int) duration_ms;
                                }
                            }
                            ret = 0;
                        }
                    }
                }
            } catch (Exception e) {

            } finally {
                // Releasing in finally frees the native extractor even when setDataSource or
                // reading throws.
                extractor.release();
                extractor = null;
            }
        }

        return ret;
    }

    /**
     * Read during ExactorMedia from the worker thread and from the final-callback thread. A null
     * listener disables all callbacks but not file output.
     */
    public void SetExtractorListener(MediaExtractorListener listener) {
        _listener = listener;
    }

    /**
     * File names, relative to _filePath_temp, chosen for the last run. Both are cleared at the
     * start of each ExactorMedia run and stay null if the input is rejected.
     */
    private String _output_tempPath_audio;
    private String _output_tempPath_video;

    /**
     * Takes effect on the next run. Output files are created as children of this directory.
     */
    public void SetTempPath(String filePath) {
        _filePath_temp = filePath;
    }

    public String GetTempPath() {
        return _filePath_temp;
    }

    /**
     * The name, not a full path. Join it with GetTempPath to locate the file. It may be set even
     * when no file was written, because output was disabled or creation failed.
     */
    public String GetOutput_TempPath_Audio() {
        return _output_tempPath_audio;
    }

    public String GetOutput_TempPath_Video() {
        return _output_tempPath_video;
    }

    /**
     * Both default to false, so by default extraction only feeds the listener and writes no files.
     */
    public void SupportOutputFile(boolean audio, boolean video) {
        _output_audioFile = audio;
        _output_videoFile = video;
    }

    public void SetInputFilePath(String filePath) {
        _filePath_in = filePath;
    }

    /**
     * Only stored. The extraction path shown builds its outputs from the temp directory and the
     * generated names.
     */
    public void SetOutputFilePath(String filePath) {
        _filePath_out = filePath;
    }

    /**
     * Any value other than the two mode constants is ignored and the current mode is kept.
     */
    public void SetOutFormatMode(int formatMode) {
        if (_FormatMdoe_Format == formatMode
                || _FormatMode_Params == formatMode) {
            _formatMode = formatMode;
        }
    }

    /**
     * True only while the worker thread is inside its run. Read and written only under
     * _lock_processing.
     */
    private boolean _processing = false;
    /**
     * Polled by the extraction loops after each frame. Reset by the worker at the start and by
     * Cancel after its wait.
     */
    private AtomicBoolean _isCancel = new AtomicBoolean(false);

    /**
     * Uses the path from SetInputFilePath and the default output names.
     */
    public int Process() {
        return Process(_filePath_in, null, null);
    }

    public int Process(final String filePath) {
        return Process(filePath, null, null);
    }

    /**
     * Starts extraction on a new thread and blocks until the worker signals it has set
     * _processing. Returns 0 if the worker is still running when this thread gets the lock back,
     * and -1 otherwise, including when a run is already active. Extraction results arrive only
     * through listener callbacks, not this return value. Empty output names fall back to generated
     * ones.
     */
    public int Process(final String filePath, final String output_audio, final String output_video) {
        int ret = -1;

        synchronized (_lock_processing) {
            if (!_processing) {
                // The worker must take _lock_processing before it can signal. It gets the lock
                // only once wait below releases it, so the notifyAll cannot be missed.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_lock_processing) {
                            _processing = true;
                            _lock_processing.notifyAll();
                        }

                        // Clears any stale cancel request before reading begins, so a Cancel from
                        // an earlier run cannot stop this one.
                        _isCancel.set(false);
                        ExactorMedia(filePath, output_audio, output_video);
                        // Clearing the flag and notifying here is what wakes a pending Cancel. It
                        // runs after ExactorMedia returns, but the final result callback thread
                        // may still be running.
                        synchronized (_lock_processing) {
                            _processing = false;
                            _lock_processing.notifyAll();
                        }
                    }
                };

                // Starting the thread while holding the lock is fine because the worker blocks at
                // its first synchronized block until wait releases the monitor.
                new Thread(runnable).start();

                try {
                    _lock_processing.wait();
                    // Checked after waking. If the worker had already finished and cleared the
                    // flag by then, the start is reported as -1 even though the run happened.
                    if (_processing) {
                        ret = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Asks the running extraction to stop and blocks until the worker reports that it has
     * finished. Returns true only if a run was active and has ended. It returns false at once when
     * nothing is running.
     */
    public boolean Cancel() {
        boolean ret = false;

        synchronized (_lock_processing) {
            if (_processing) {
                // The read loops check this flag after each frame, so the stop takes effect within
                // one sample read. The files and callbacks for that run still close normally, with
                // -1 results.
                _isCancel.set(true);
                try {
                    // wait releases the monitor so the worker can enter its final synchronized
                    // block, clear _processing and notify.
                    _lock_processing.wait();
                    assert !_processing;
                    ret = !_processing;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reset here as well so the flag never leaks into the next Process call.
                _isCancel.set(false);
            }
        }

        return ret;
    }

    /**
     * The monitor shared by Process, Cancel and the worker thread.
     */
    private final Object _lock_processing = new Object();
    private Lock _lock = new ReentrantLock();

    /**
     * Overloads for the no-argument and path-only cases. Both use generated output names.
     */
    private int ExactorMedia() {
        return ExactorMedia(_filePath_in, null, null);
    }

    private int ExactorMedia(final String filePath) {
        return ExactorMedia(filePath, null, null);
    }

    /**
     * Does one full extraction pass on the calling thread (the worker started by Process) and
     * returns 0 only when every accepted stream was read to its end without a cancel. Order:
     * validate input, pick the temp directory and file names, open optional outputs, inspect all
     * tracks and send config callbacks, send TrackParseEnd, stream audio then video, close files,
     * release the extractor, then post the final callback. A null path, an unreadable input or an
     * IOException from setDataSource returns -1. The last two still post the final callback; the
     * first posts nothing.
     */
    private int ExactorMedia(final String filePath, final String output_audio, final String output_video) {
        int ret = -1;

        // Reset first so the getters never report names from an earlier run when this input is
        // rejected.
        _output_tempPath_audio = null;
        _output_tempPath_video = null;

        if (filePath != null) {
            boolean ready_in = false;
            File file_in = null;
            String filename = null;

            {
                // The input must be an existing, readable, non-directory file. Any exception, such
                // as a path with no parent, just leaves ready_in false.
                try {
                    file_in = new File(filePath);
                    if (file_in != null
                            && !file_in.isDirectory() && file_in.exists() && file_in.canRead()) {
                        String parentPath = file_in.getParentFile().getAbsolutePath();
                        // Fills the temp directory only when none was set, so an explicit
                        // SetTempPath always takes precedence.
                        if (_filePath_temp == null) {
                            _filePath_temp = parentPath;
                        }
                        ready_in = true;
                    }
                    file_in = null;
                } catch (Exception e) {
                    file_in = null;
                }
            }

            boolean exist_audio_aac = false;
            boolean exist_video_h264 = false;
            boolean audio_ready = false;
            boolean video_ready = false;
            if (ready_in) {
                // Generated names use the input's base name without extension or directory, for
                // example movie_audio.aac and movie_video.264 for an input ending in movie.mp4.
                filename = SimpleFile.getFileNameNoExNoPath(filePath);

                if (_filePath_temp != null) {
                    if (output_audio != null
                            && !output_audio.isEmpty()) {
                        _output_tempPath_audio = output_audio;
                    }

                    if (output_video != null
                            && !output_video.isEmpty()) {
                        _output_tempPath_video = output_video;
                    }

                    if (_output_tempPath_audio == null) {
                        _output_tempPath_audio = filename + "_audio.aac";
                    }
                    if (_output_tempPath_video == null) {
                        _output_tempPath_video = filename + "_video.264";
                    }

                    // Assigned to the field rather than a local, so the extractor is reachable for
                    // the whole run. The finally block below releases it.
                    _extractor = new MediaExtractor();
                    try {
                        _extractor.setDataSource(filePath);

                        int trackCount = _extractor.getTrackCount();
                        if (trackCount > 0) {
                            int trackIndex_audio = -1;
                            int trackIndex_video = -1;

                            String mime_audio = null;
                            String mime_video = null;

                            // Defaults used when the format lacks a key. Channels default to 1 and
                            // bits per sample to 16, which keeps the audio buffer size non-zero
                            // once a sample rate is known.
                            int nSampleRate = 0;
                            int nChannels = 1;
                            int nBitsPerSample = 16;
                            int nBitrate_audio = 0;
                            long nDuration_audio = 0;
                            int codec_audio = 0;
                            int nProfile_audio = 0;

                            int nWidth = 0;
                            int nHeight = 0;
                            int nFrameRate = 0;
                            int nIFrameInterval = 0;
                            int nBitrate_video = 0;
                            long nDuration_video = 0;
                            int codec_video = 0;
                            int nProfile_video = 0;

                            // Frame counters sent as rawId. Each counts only frames passed to the
                            // read loops, starting at 0.
                            int nRawID_audio = 0;
                            int nRawID_video = 0;

                            AudioFrameInfo info_audioFrame = null;
                            VideoFrameInfo info_videoFrame = null;
                            AudioSpecificConfig config_audio = null;
                            FileOutputStream audioOutputStream = null;
                            FileOutputStream videoOutputStream = null;
                            File audioFile = null;
                            File videoFile = null;

                            boolean audio_write = false;
                            boolean video_write = false;
                            try {
                                // A file is opened only when its output switch is on. Failure to
                                // create it leaves the stream null, and extraction continues for
                                // the listener.
                                if (_output_audioFile
                                        && _filePath_temp != null
                                        && _output_tempPath_audio != null) {
                                    try {
                                        audioFile = new File(_filePath_temp, _output_tempPath_audio);
                                        if (audioFile != null) {
                                            // Requested before creation, so an output file is
                                            // scheduled for removal when the process exits
                                            // normally. Callers must copy or consume it before
                                            // then.
                                            audioFile.deleteOnExit();
                                            audioFile.createNewFile();
                                            audio_write = audioFile.canWrite();

                                            audioOutputStream = new FileOutputStream(audioFile);
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();

                                        audioOutputStream = null;
                                    }
                                }

                                if (_output_videoFile
                                        && _filePath_temp != null
                                        && _output_tempPath_video != null) {
                                    try {
                                        videoFile = new File(_filePath_temp, _output_tempPath_video);

                                        if (videoFile != null) {
                                            videoFile.deleteOnExit();
                                            videoFile.createNewFile();
                                            video_write = videoFile.canWrite();
                                        }

                                        videoOutputStream = new FileOutputStream(videoFile);
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        videoOutputStream = null;
                                    }
                                }

                                // A stream is kept only when canWrite reported true, so later
                                // writes can rely on the write flag and a non-null stream
                                // together.
                                if (!audio_write) {
                                    if (audioOutputStream != null) {
                                        audioOutputStream.close();
                                        audioOutputStream = null;
                                    }
                                }
                                if (!video_write) {
                                    if (videoOutputStream != null) {
                                        videoOutputStream.close();
                                        videoOutputStream = null;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Inspects every track before reading any data. Config callbacks for
                            // both media types fire here, before TrackParseEnd, so the listener
                            // has decoder setup data before the first frame.
                            for (int i = 0; i < trackCount; ++i) {
                                MediaFormat format = _extractor.getTrackFormat(i);
                                String mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("audio/")) {
                                    mime_audio = mime;
                                    // Only audio/mp4a-latm is handled. Any other audio MIME is
                                    // recorded in mime_audio and otherwise ignored.
                                    if (mime.equalsIgnoreCase("audio/mp4a-latm")) {
                                        codec_audio = CodecConst._CodecType_AAC;

                                        try {
                                            boolean ret_audio = true;

                                            if (ret_audio) {
                                                ret_audio = false;
                                                // The sample rate and channel count are required, in
                                                // this order. If one is missing, ret_audio stays
                                                // false and the later steps are skipped.
                                                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                                                    nSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                                    ret_audio = true;
                                                }
                                            }
                                            if (ret_audio) {
                                                ret_audio = false;
                                                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                                    nChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                                    ret_audio = true;
                                                }
                                            }
                                            // The PCM encoding key is optional. When present, its
                                            // value must map to 8 or 16 bits or the track is
                                            // rejected. The key is read only from Android N on,
                                            // and older releases keep the 16-bit default.
                                            if (ret_audio) {
                                                if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                                    ret_audio = false;
                                                    int pcm_format = AudioFormat.ENCODING_PCM_16BIT;
                                                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                                                    if (currentapiVersion >= android.os.Build.VERSION_CODES.N) {
                                                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                                            pcm_format = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                                                        }
                                                    }

                                                    // AudioFormat.ENCODING_PCM_16BIT is 2, ENCODING_PCM_8BIT is 3.
                                                    if (AudioFormat.ENCODING_PCM_16BIT == pcm_format) {
                                                        nBitsPerSample = 16;
                                                    } else if (AudioFormat.ENCODING_PCM_8BIT == pcm_format) {
                                                        nBitsPerSample = 8;
                                                    }

                                                    if (nBitsPerSample == 8 || nBitsPerSample == 16) {
                                                        ret_audio = true;
                                                    }
                                                }
                                            }
                                            // The bitrate key is optional and never rejects the
                                            // track.
                                            if (ret_audio) {
                                                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                                    nBitrate_audio = format.getInteger(MediaFormat.KEY_BIT_RATE);
                                                }
                                            }

                                            // Built even when earlier checks failed, because the
                                            // config callback below may still use it as its
                                            // MediaObject.
                                            info_audioFrame = new AudioFrameInfo();
                                            info_audioFrame.nSampleRate = nSampleRate;
                                            info_audioFrame.nBitsPerSample = nBitsPerSample;
                                            info_audioFrame.nChannels = nChannels;
                                            info_audioFrame.nBitrate = nBitrate_audio;

                                            FormatInfo formatInfo = new FormatInfo();
                                            formatInfo.format = format;

                                            if (ret_audio) {
                                                ret_audio = false;
                                                // The codec-specific data decides acceptance: csd-0
                                                // must exist and be exactly 2 bytes, or the track is
                                                // dropped after its config callback.
                                                if (format.containsKey("csd-0")) {
                                                    ByteBuffer buffer_specificInfo = format.getByteBuffer("csd-0");

                                                    byte specificInfo[] = null;
                                                    int len_specificInfo = 0;
                                                    if (buffer_specificInfo != null) {
                                                        if (buffer_specificInfo != null) {
                                                            // array() exposes the whole backing array, and its
                                                            // full length is used as the config length.
                                                            specificInfo = buffer_specificInfo.array();
                                                            if (specificInfo != null && specificInfo.length > 0) {
                                                                len_specificInfo = specificInfo.length;
                                                                config_audio = new AudioSpecificConfig(specificInfo, len_specificInfo);
                                                                nProfile_audio = config_audio._nAudioObjectType;

                                                                // Values parsed from the AudioSpecificConfig
                                                                // override those from MediaFormat in the frame info
                                                                // sent with callbacks. The locals nSampleRate and
                                                                // nChannels, used for buffer sizing, keep the
                                                                // MediaFormat values.
                                                                int nSampleRate_config = config_audio.GetSampleRate();
                                                                if (nSampleRate_config != info_audioFrame.nSampleRate) {
                                                                    info_audioFrame.nSampleRate = nSampleRate_config;
                                                                }

                                                                int nChannels_condfig = config_audio.GetChannels();
                                                                if (nChannels_condfig != info_audioFrame.nChannels) {
                                                                    info_audioFrame.nChannels = nChannels_condfig;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // The config callback fires before the 2-byte check,
                                                    // so the listener can receive config bytes, or null
                                                    // with length 0, for a track that is then rejected.
                                                    if (_listener != null) {
                                                        long timestamp_ms = _extractor.getSampleTime() / 1000;

                                                        com.media.mediasdk.codec.common.MediaObject object = formatInfo;
                                                        // Params mode sends the AudioFrameInfo and Format
                                                        // mode the FormatInfo. The initial formatInfo is
                                                        // only a default for other values, which
                                                        // SetOutFormatMode never allows.
                                                        if (_formatMode == _FormatMode_Params) {
                                                            object = info_audioFrame;
                                                        } else if (_formatMode == _FormatMdoe_Format) {
                                                            object = formatInfo;
                                                        }
                                                        // The frame type is set on the shared info object
                                                        // before each callback, because the same object is
                                                        // later reused for raw frames with a different type.
                                                        info_audioFrame.nFrameType = CodecConst._AudioFrameType_AAC_Specific;
                                                        _listener.ExtractorCallback(CodecConst._MediaType_Audio, CodecConst._CodecType_AAC, 0, CodecConst._AudioFrameType_AAC_Specific, specificInfo, len_specificInfo, timestamp_ms, nRawID_audio, object);
                                                    }

                                                    if (specificInfo != null && len_specificInfo == 2) {
                                                        ret_audio = true;
                                                    }
                                                }
                                            }

                                            if (ret_audio) {
                                                exist_audio_aac = true;
                                                trackIndex_audio = i;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (mime.startsWith("video/")) {
                                    // Only H.264 is handled. Other video MIMEs are recorded and
                                    // skipped.
                                    mime_video = mime;

                                    String mime_AVC = null;
                                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                                        mime_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
                                    } else {
                                        mime_AVC = "video/avc";
                                    }

                                    if (mime.equalsIgnoreCase(mime_AVC)) {
                                        codec_video = CodecConst._CodecType_H264;

                                        boolean ret_video = true;

                                        try {
                                            // Duration is parsed into milliseconds but not used
                                            // later in this method.
                                            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                                nDuration_video = format.getLong(MediaFormat.KEY_DURATION);
                                                nDuration_video = nDuration_video / 1000;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            int rotation = 0;
                                            if (currentapiVersion >= Build.VERSION_CODES.M) {
                                                if (format.containsKey("rotation-degrees")) {
                                                    rotation = format.getInteger("rotation-degrees");
                                                }
                                            }

                                            // Same rotation swap as in Support. Width and height
                                            // must both be positive for the track to go further.
                                            if (ret_video) {
                                                ret_video = false;
                                                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                                                    if (rotation % 180 != 0) {
                                                        nWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                                                        nHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                                                    } else {
                                                        nWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                                        nHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                                    }

                                                    if (nWidth > 0
                                                            && nHeight > 0) {
                                                        ret_video = true;
                                                    }
                                                }
                                            }

                                            // Frame rate, I-frame interval and bitrate are
                                            // optional and only fill the frame info. A missing key
                                            // leaves 0.
                                            if (ret_video) {
                                                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                                    nFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                                }

                                                if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                                                    nIFrameInterval = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
                                                }

                                                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                                    nBitrate_video = format.getInteger(MediaFormat.KEY_BIT_RATE);
                                                }
                                            }

                                            // Filled even for a rejected track, with whatever
                                            // dimensions were parsed.
                                            info_videoFrame = new VideoFrameInfo();
                                            info_videoFrame.nWidth = nWidth;
                                            info_videoFrame.nHeight = nHeight;
                                            info_videoFrame.nFrameRate = nFrameRate;
                                            info_videoFrame.nIFrameInterval = nIFrameInterval;
                                            info_videoFrame.nBitrate = nBitrate_video;

                                            FormatInfo formatInfo = new FormatInfo();
                                            formatInfo.format = format;

                                            if (ret_video) {
                                                ret_video = false;
                                                // csd-0 and csd-1 are taken as SPS and PPS. Both
                                                // must exist and be non-empty for the track to be
                                                // streamed.
                                                if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
                                                    ByteBuffer buffer_sps = format.getByteBuffer("csd-0");
                                                    ByteBuffer buffer_pps = format.getByteBuffer("csd-1");
                                                    byte sps[] = null;
                                                    byte pps[] = null;
                                                    int len_sps = 0;
                                                    int len_pps = 0;
                                                    if (buffer_sps != null && buffer_pps != null) {
                                                        sps = buffer_sps.array();
                                                        pps = buffer_pps.array();
                                                        if (sps != null && sps.length > 0) {
                                                            len_sps = sps.length;
                                                        }
                                                        if (pps != null && pps.length > 0) {
                                                            len_pps = pps.length;
                                                        }
                                                    }

                                                    if (_listener != null) {
                                                        long timestamp_ms = _extractor.getSampleTime() / 1000;

                                                        com.media.mediasdk.codec.common.MediaObject object = formatInfo;
                                                        if (_formatMode == _FormatMode_Params) {
                                                            object = info_videoFrame;
                                                        } else if (_formatMode == _FormatMdoe_Format) {
                                                            object = formatInfo;
                                                        }
                                                        info_videoFrame.nFrameType = CodecConst._VideoFrameType_SPS;
                                                        _listener.ExtractorCallback(CodecConst._MediaType_Video, CodecConst._CodecType_H264, 0, CodecConst._VideoFrameType_SPS, sps, len_sps, timestamp_ms, nRawID_video, object);
                                                        // Format mode skips the separate PPS callback,
                                                        // because the FormatInfo object already carries the
                                                        // whole MediaFormat.
                                                        if (_formatMode == _FormatMode_Params) {
                                                            info_videoFrame.nFrameType = CodecConst._VideoFrameType_PPS;
                                                            _listener.ExtractorCallback(CodecConst._MediaType_Video, CodecConst._CodecType_H264, 0, CodecConst._VideoFrameType_PPS, pps, len_pps, timestamp_ms, nRawID_video, object);
                                                        }
                                                    }

                                                    if (sps != null && len_sps > 0 && pps != null && len_pps > 0) {
                                                        ret_video = true;

                                                        // SPS then PPS are written at the head of the .264
                                                        // file, so the frames that follow have their
                                                        // parameter sets. Without them the raw stream could
                                                        // not be decoded on its own.
                                                        if (videoOutputStream != null) {
                                                            videoOutputStream.write(sps, 0, len_sps);
                                                            videoOutputStream.write(pps, 0, len_pps);
                                                        }
                                                    }
                                                }
                                            }

                                            if (ret_video) {
                                                exist_video_h264 = true;
                                            }
                                        } catch (Exception e) {

                                        }
                                    }

                                    // Recorded for every video track, but reading starts only when
                                    // exist_video_h264 is set.
                                    trackIndex_video = i;
                                }
                            }

                            // Computed after the whole scan, so one callback covers both media
                            // types.
                            int ret_track = -1;
                            if (exist_audio_aac
                                    || exist_video_h264) {
                                ret_track = 0;
                            }

                            if (_listener != null) {
                                _listener.ExtractorCallback_TrackParseEnd(ret_track, codec_audio, codec_video);
                            }

                            // Audio is read fully before video starts. Both loops share one
                            // extractor, selecting one track at a time.
                            if (exist_audio_aac
                                    || exist_video_h264) {
                                int size_audio = 0;
                                int size_video = 0;

                                if (exist_audio_aac) {
                                    // Audio buffer size is one second of PCM. For example, 44100
                                    // Hz × 2 bytes × 2 channels = 176,400 bytes, well above one
                                    // compressed AAC frame.
                                    size_audio = nSampleRate * (nBitsPerSample / 8) * nChannels;
                                }
                                if (exist_video_h264) {
                                    // Same four-bytes-per-pixel sizing as in
                                    // GetStartAndEndTimeStamp, for example 1920x1080 gives
                                    // 8,294,400 bytes.
                                    size_video = nWidth * nHeight * 4;
                                }

                                if (exist_audio_aac) {
                                    try {
                                        _extractor.selectTrack(trackIndex_audio);

                                        ByteBuffer byteBuffer = ByteBuffer.allocate(size_audio);
                                        // The array has 7 bytes more than the limit given to
                                        // ExtractorFullFrame.
                                        byte[] buffer = new byte[size_audio + 7];

                                        byte[] packet_head = new byte[7];
                                        long timestamp_ms_last = 0;

                                        // Always true, so the frame-based branch runs. The else
                                        // branch reads single samples directly and labels video
                                        // frames with _VideoFrameType_Auto.
                                        boolean use_new = true;

                                        while (true) {
                                            boolean audio_break = false;
                                            if (use_new) {
                                                INTInfo validLen = new INTInfo();
                                                INTInfo timestamp_ms = new INTInfo();
                                                BOOLInfo isKeyFrame = new BOOLInfo(false);
                                                BOOLInfo isEndFrame = new BOOLInfo(false);

                                                // size_audio is the read limit, so a frame is cut
                                                // off as soon as the next sample would exceed it.
                                                boolean ret_frame = ExtractorFullFrame(_extractor, byteBuffer, buffer, size_audio, validLen, timestamp_ms, isKeyFrame, isEndFrame);

                                                // A frame that completed with zero bytes is neither
                                                // reported nor counted, but the loop still
                                                // continues.
                                                if (ret_frame && validLen.value > 0) {
                                                    if (_listener != null) {
                                                        info_audioFrame.nFrameType = CodecConst._AudioFrameType_AAC_Raw;
                                                        _listener.ExtractorCallback(CodecConst._MediaType_Audio, CodecConst._CodecType_AAC, 0, CodecConst._AudioFrameType_AAC_Raw, buffer, validLen.value, timestamp_ms.value, nRawID_audio, info_audioFrame);
                                                    }

                                                    // Incremented only after a reported frame, so rawId
                                                    // values seen by the listener are consecutive from
                                                    // 0.
                                                    nRawID_audio++;
                                                    if (audio_write && audioOutputStream != null) {
                                                        if (config_audio != null) {
                                                            // Frames that would exceed size_audio with a 7-byte
                                                            // header added are sent to the listener but not
                                                            // written to the file.
                                                            if (size_audio >= validLen.value + 7) {
                                                                // Each raw AAC frame gets the 7-byte header that
                                                                // GetADTS builds for that payload length. The .aac
                                                                // file is an ADTS stream, so each frame in it
                                                                // carries its own length. A frame is skipped in the
                                                                // file if header building fails.
                                                                if (config_audio.GetADTS(packet_head, validLen.value)) {
                                                                    audioOutputStream.write(packet_head, 0, 7);
                                                                    audioOutputStream.write(buffer, 0, validLen.value);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The frame from the final sample has already been
                                                // handled above. The loop ends after it, or after
                                                // any failed read.
                                                if (!ret_frame || isEndFrame.value) {
                                                    audio_break = true;
                                                }
                                            } else {
                                                // Single-sample path, not reached while use_new is
                                                // true.
                                                int readSampleCount = _extractor.readSampleData(byteBuffer, 0);
                                                if (readSampleCount < 0) {
                                                    audio_break = true;
                                                } else {
                                                    //process
                                                    if (readSampleCount > 0) {
                                                        byteBuffer.get(buffer, 0, readSampleCount);

                                                        if (_listener != null) {
                                                            long timestamp_ms = _extractor.getSampleTime() / 1000;
                                                            info_audioFrame.nFrameType = CodecConst._AudioFrameType_AAC_Raw;
                                                            _listener.ExtractorCallback(CodecConst._MediaType_Audio, CodecConst._CodecType_AAC, 0, CodecConst._AudioFrameType_AAC_Raw, buffer, readSampleCount, timestamp_ms, nRawID_audio, info_audioFrame);
                                                        }

                                                        nRawID_audio++;
                                                        if (audio_write && audioOutputStream != null) {
                                                            if (config_audio != null) {
                                                                if (config_audio.GetADTS(packet_head, readSampleCount)) {
                                                                    audioOutputStream.write(packet_head, 0, 7);
                                                                    audioOutputStream.write(buffer, 0, readSampleCount);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    _extractor.advance();
                                                }
                                            }

                                            // Checked after each frame, so a cancel also stops
                                            // reading once the current frame has been handled.
                                            // Completion counts as ready only when no cancel was
                                            // requested.
                                            if (audio_break
                                                    || _isCancel.get()) {
                                                if (!_isCancel.get()) {
                                                    audio_ready = true;
                                                }
                                                break;
                                            }
                                        }
                                        // Unselecting audio before selecting video keeps audio
                                        // samples out of the video loop's reads.
                                        _extractor.unselectTrack(trackIndex_audio);

                                        // Reports -1 after a cancel or an early read failure, and
                                        // 0 after a clean end of stream.
                                        if (_listener != null) {
                                            _listener.ExtractorCallback_DataParseEnd(CodecConst._MediaType_Audio, audio_ready ? 0 : -1);
                                        }

                                        byteBuffer.clear();
                                        buffer = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs after the audio loop even when audio was cancelled, and
                                // then stops at its own first cancel check.
                                if (exist_video_h264) {
                                    try {
                                        _extractor.selectTrack(trackIndex_video);

                                        ByteBuffer byteBuffer = ByteBuffer.allocate(size_video);
                                        byte[] buffer = new byte[size_video];

                                        boolean use_new = true;

                                        while (true) {
                                            boolean video_break = false;
                                            if (use_new) {
                                                INTInfo validLen = new INTInfo();
                                                INTInfo timestamp_ms = new INTInfo();
                                                BOOLInfo isKeyFrame = new BOOLInfo(false);
                                                BOOLInfo isEndFrame = new BOOLInfo(false);

                                                // Unlike audio, the full size_video is the limit, so
                                                // no room is reserved for headers.
                                                boolean ret_frame = ExtractorFullFrame(_extractor, byteBuffer, buffer, size_video, validLen, timestamp_ms, isKeyFrame, isEndFrame);
                                                if (ret_frame && validLen.value > 0) {
                                                    if (_listener != null) {
                                                        int nFrameType = (isKeyFrame.value ? CodecConst._VideoFrameType_I : CodecConst._VideoFrameType_P);
                                                        info_videoFrame.nFrameType = nFrameType;
                                                        _listener.ExtractorCallback(CodecConst._MediaType_Video, CodecConst._CodecType_H264, 0, nFrameType, buffer, validLen.value, timestamp_ms.value, nRawID_video, info_videoFrame);
                                                    }

                                                    nRawID_video++;
                                                    // Raw samples are written as read, after the SPS and
                                                    // PPS written during the scan.
                                                    if (video_write && videoOutputStream != null) {
                                                        videoOutputStream.write(buffer, 0, validLen.value);
                                                    }
                                                }

                                                if (!ret_frame || isEndFrame.value) {
                                                    video_break = true;
                                                }
                                            } else {
                                                int readSampleCount = _extractor.readSampleData(byteBuffer, 0);
                                                if (readSampleCount < 0) {
                                                    video_break = true;
                                                } else {
                                                    //process
                                                    if (readSampleCount > 0) {
                                                        byteBuffer.get(buffer, 0, readSampleCount);

                                                        if (_listener != null) {
                                                            long timestamp_ms = _extractor.getSampleTime() / 1000;
                                                            int nFrameType = CodecConst._VideoFrameType_Auto;
                                                            info_videoFrame.nFrameType = nFrameType;
                                                            _listener.ExtractorCallback(CodecConst._MediaType_Video, CodecConst._CodecType_H264, 0, nFrameType, buffer, readSampleCount, timestamp_ms, nRawID_video, info_videoFrame);
                                                        }

                                                        nRawID_video++;
                                                        if (video_write && videoOutputStream != null) {
                                                            videoOutputStream.write(buffer, 0, readSampleCount);
                                                        }
                                                    }

                                                    _extractor.advance();
                                                }
                                            }

                                            // Same cancel and completion rule as the audio loop.
                                            if (video_break
                                                    || _isCancel.get()) {
                                                if (!_isCancel.get()) {
                                                    video_ready = true;
                                                }
                                                break;
                                            }
                                        }

                                        // The video loop does not unselect its track. Releasing
                                        // the extractor in the finally block ends it.
                                        if (_listener != null) {
                                            _listener.ExtractorCallback_DataParseEnd(CodecConst._MediaType_Video, video_ready ? 0 : -1);
                                        }

                                        byteBuffer.clear();
                                        buffer = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Streams are closed only on this normal path. An IOException thrown
                            // earlier in the try jumps past these closes.
                            if (audioOutputStream != null) {
                                try {
                                    audioOutputStream.close();
                                    audioOutputStream = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (videoOutputStream != null) {
                                try {
                                    videoOutputStream.close();
                                    videoOutputStream = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            audioFile = null;
                            videoFile = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Runs for both normal exit and an IOException from setDataSource, so
                            // the native extractor is always released when the scan was attempted.
                            _extractor.release();
                            _extractor = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Success requires at least one stream read to its end, and each accepted
                    // stream to be ready. For example, audio finished but video cancelled gives
                    // -1. A file with only an accepted audio track that finished gives 0.
                    boolean result = false;
                    if (audio_ready || video_ready) {
                        result = true;
                        if (result) {
                            if (exist_audio_aac) {
                                result = audio_ready;
                            }
                        }
                        if (result) {
                            if (exist_video_h264) {
                                result = video_ready;
                            }
                        }

                        if (result) {
                            ret = 0;
                        }
                    }

                    // Posted from a separate thread, so the listener may get it after Process's
                    // worker has cleared _processing. It reads the name fields when it runs, so a
                    // new run started in between could change what it reports.
                    if (_listener != null) {
                        final int ret_final = ret;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                _listener.ExtractorCallback(ret_final, _output_tempPath_audio, _output_tempPath_video);
                            }
                        };

                        new Thread(runnable).start();
                    }
                }
            }
        }

        // -1 for a null path, with no final callback. In the other cases the listener already has
        // the same value through the final callback thread.
        return ret;
    }
}
