/*
 * Reads media metadata from local files and wraps two native MP4 helpers, turning a native status
 * of 0 into true. GetMetaInfo accepts .mp4 or .3gp paths and uses MediaMetadataRetriever to get
 * the duration and a rotation-corrected size. Get_MetaInfo accepts only .mp4 paths, takes a
 * container duration from the retriever, then walks every track with MediaExtractor to fill a
 * MetaInfo with AAC audio and H.264 video details. Both return false rather than throwing when the
 * path is rejected or probing fails.
 */
package com.media.mediasdk.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.media.mediasdk.codec.common.VideoSize;
import com.media.mediasdk.codec.info.INTInfo;
import com.media.mediasdk.codec.info.MetaInfo;
import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.jniEnv.SDKLoad;

import java.io.File;

public class FileUtil {

    static {
        // Loads the native library when the class is first used, before either native method can
        // be called.
        SDKLoad.Load();
    }

    //TD_mp4
    private static native long MP4FileReady(String src, MP4HeadInfo mp4HeadInfo);
    /**
     * Both native helpers return 0 on success, and that is the only value the wrappers below treat
     * as true.
     */
    private static native long MP4FileMoovMove(String src, String dest);

    public FileUtil(){
    }

    /**
     * A null mp4HeadInfo returns false without calling native code. Otherwise the result is true
     * only when the native call returns 0.
     */
    public static boolean MP4FileAtomReady(String src, MP4HeadInfo mp4HeadInfo){
        boolean ret = false;
        if (mp4HeadInfo != null){
            if(MP4FileReady(src, mp4HeadInfo) == 0){
                ret = true;
            }
        }
        return ret;
    }

    public static boolean MP4FileAtomMove(String src, String dest){
        if(MP4FileMoovMove(src, dest) == 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Fills videoSize with the display width and height and fileDuration with milliseconds, each
     * only if non-null. Returns true only when every value was read.
     */
    public static boolean GetMetaInfo(String path, VideoSize videoSize, INTInfo fileDuration){
        boolean ret = false;
        try {
            boolean exist = false;
            boolean canRead = false;

            if (path != null) {
                // Only a .mp4 or .3gp extension, in any letter case, leads to the existence and
                // readability check. A null path or any other extension leaves both flags false,
                // so the method returns false.
                String extName = SimpleFile.getExtensionName(path);

                if (extName != null) {
                    if(extName.equalsIgnoreCase("mp4") || extName.equalsIgnoreCase("3gp") )
                    {
                        File file = new File(path);
                        if (file != null){
                            exist = file.exists();
                            canRead = file.canRead();
                            file = null;
                        }
                    }
                }
            }

            if(exist && canRead){
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);

                // The retriever returns the duration as a string of milliseconds. A missing value
                // makes Long.valueOf throw, which the outer catch turns into a false result.
                long nTimeStamp_Duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                int nWidth = 0;
                int nHeight = 0;
                //Android 4.2开始支持旋转角度
                //可通过同时处理旋转角度和宽高来兼容各版本
                int rotate = 0;
                // Rotation is read only on API 17 and later. Below that it stays 0, and the stored
                // width and height are used as they are.
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= 17)
                {
                    rotate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                }

                //宽高
                if (rotate % 180 != 0){
                    // A rotation of 90 or 270 swaps the stored sides. For example, a 1920x1080
                    // stream tagged 90 is reported as 1080 wide and 1920 high.
                    nWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    nHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                } else {
                    nWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    nHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
                // Released once all values are read, so the outputs are set only after extraction
                // succeeded.
                retriever.release();

                if (videoSize != null){
                    videoSize.nWidth = nWidth;
                    videoSize.nHeight = nHeight;
                }

                if (videoSize != null){
                    videoSize.nWidth = nWidth;
                    videoSize.nHeight = nHeight;
                }

                if (fileDuration != null){
                    // The cast to int holds durations up to 2,147,483,647 ms, about 24.8 days.
                    fileDuration.value = (int)nTimeStamp_Duration;
                }
                ret = true;
            }
        }
        catch (Exception ex) {
        }
        // Any exception during probing is swallowed and leaves ret false. The outputs are
        // untouched in that case, because they are written last.
        return ret;
    }

    /**
     * Accepts only .mp4 paths. Returns true only if at least one AAC audio track, or one H.264
     * track with positive width and height, was found. Along the way it fills metaInfo, when
     * non-null, for every audio and video track.
     */
    public static boolean Get_MetaInfo(String path, MetaInfo metaInfo){
        boolean ret = false;
        try {
            boolean exist = false;
            boolean canRead = false;

            if (path != null) {
                String extName = SimpleFile.getExtensionName(path);

                if (extName != null) {
                    if(extName.equalsIgnoreCase("mp4") )
                    {
                        File file = new File(path);
                        if (file != null){
                            exist = file.exists();
                            canRead = file.canRead();
                            file = null;
                        }
                    }
                }
            }

            if(exist && canRead){
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);

                // This container duration in milliseconds is the default for each track whose own
                // format gives none.
                long nTimeStamp_Duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;

                // MediaExtractor needs API 16. On older versions ret stays false even though the
                // duration was read.
                if (currentapiVersion >= 16)
                {
                    MediaExtractor mediaExtractor = new MediaExtractor();
                    mediaExtractor.setDataSource(path);

                    int nTrackCount = mediaExtractor.getTrackCount();

                    boolean exist_audio_aac = false;
                    boolean exist_video_H264 = false;
                    // Tracks are visited in order and write into the same metaInfo.audio and
                    // metaInfo.video slots, so a later track of the same kind overwrites an
                    // earlier one.
                    for(int i = 0; i < nTrackCount; i++){
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if(mime.startsWith("audio")){
                            int nSampleRate = 0;
                            int nBitsPerSample = 16;
                            int nChannels = 0;
                            long audioTimeStamp_Duration = nTimeStamp_Duration;
                            int audioBitrate = 0;

                            // Only AAC tracks read the sample rate, channels, bitrate and
                            // duration, and only they count toward the result. Other audio tracks
                            // are still recorded, with zeros and the container duration.
                            if(mime.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC) )
                            {
                                try {
                                    if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                        audioTimeStamp_Duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                                        // KEY_DURATION is in microseconds, so dividing by 1000
                                        // gives milliseconds: 5,000,000 becomes 5000.
                                        audioTimeStamp_Duration /= 1000;
                                    }

                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                exist_audio_aac = true;

                                if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                                    nSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                }

                                //nChannels
                                if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                    nChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                }

                                if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                    audioBitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                                }
                            }

                            if (metaInfo != null){
                                metaInfo.exist_audio = true;
                                metaInfo.audioCodec = mime;
                                metaInfo.audio.nSampleRate = nSampleRate;
                                metaInfo.audio.nChannels = nChannels;
                                // Always 16; no bit depth is read from the format.
                                metaInfo.audio.nBitsPerSample = 16;
                                metaInfo.audio.nDuration_ms = (int)audioTimeStamp_Duration;
                                metaInfo.audio.nBitrate = audioBitrate;
                            }
                        } else if(mime.startsWith("video")){
                            int nWidth = 0;
                            int nHeight = 0;
                            long videoTimeStamp_Duration = nTimeStamp_Duration;
                            int rotate = 0;
                            int videoFramerate = 0;
                            int videoIframeInterval = 0;
                            int videoBitrate = 0;

                            String videoMime;
                            if (currentapiVersion >= 21) {
                                videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
                            } else {
                                videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
                            }
                            // Only H.264 (AVC) tracks are parsed. Other video tracks are still
                            // recorded, with zero size and rate and the container duration.
                            if(mime.equalsIgnoreCase(videoMime) ) {
                                try {
                                    if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                        videoTimeStamp_Duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                                        videoTimeStamp_Duration /= 1000;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // KEY_ROTATION is read only on API 23 and later. Earlier
                                    // versions keep rotate at 0 and never swap the sides.
                                    if (currentapiVersion >= 23) {
                                        if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                            rotate = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
                                        }
                                    }

                                    if (rotate % 180 != 0){
                                        nWidth = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                        nHeight = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                                    } else {
                                        nWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                                        nHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                    }

                                    // A track counts as valid H.264 only when both sides are
                                    // positive.
                                    if (nWidth > 0) {
                                        if (nHeight > 0){
                                            exist_video_H264 = true;
                                        }
                                    }

                                    if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                        videoFramerate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                                    }
                                    if (mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                                        videoIframeInterval = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
                                    }
                                    if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                        videoBitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (metaInfo != null){
                                metaInfo.exist_video = true;
                                metaInfo.videoCodec = mime;
                                metaInfo.video.nWidth = nWidth;
                                metaInfo.video.nHeight = nHeight;
                                metaInfo.video.nFrameRate = videoFramerate;
                                metaInfo.video.nIFrameInterval = videoIframeInterval;
                                metaInfo.video.nDuration_ms = (int)videoTimeStamp_Duration;
                                metaInfo.video.nBitrate = videoBitrate;

                                // Set for each video track, then overridden after the loop.
                                metaInfo.nDuration_ms = metaInfo.video.nDuration_ms;
                            }
                        }
                    }
                    mediaExtractor.release();

                    ret = exist_audio_aac || exist_video_H264;

                    // The overall duration prefers video. It is set from audio first and replaced
                    // by video when both valid tracks exist, so an AAC-only file reports the audio
                    // duration.
                    if (metaInfo != null){
                        if (exist_audio_aac){
                            metaInfo.nDuration_ms = metaInfo.audio.nDuration_ms;
                        }
                        if (exist_video_H264){
                            metaInfo.nDuration_ms = metaInfo.video.nDuration_ms;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Errors are printed and swallowed. ret stays false if the failure came before the
            // track loop ended.
            ex.printStackTrace();
        }
        return ret;
    }
}
