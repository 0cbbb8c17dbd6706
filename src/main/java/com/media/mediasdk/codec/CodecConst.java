/*
 * Groups the integer codes the codec layer shares: status results, media, function and codec
 * kinds, worker and complexity choices, frame and colour-space types, and container file types. As
 * interface fields they are implicitly public static final, so implementers and other classes read
 * them directly.
 */
package com.media.mediasdk.codec;

@SuppressWarnings("EmptyMethod")
public interface CodecConst {
    /**
     * 0 is success. The two positive codes name retry-later and missing file permission. The
     * negative ones signal failure or a crossed buffer threshold.
     */
    int _CodecErrorCode_TRY_AGAIN_LATER = 1;//TRY AGAIN LATER
    int _CodecErrorCode_OK    = 0;
    int _CodecErrorCode_Fail  = -1;
    int _CodecErrorCode_FileNoPermission  = 2;
    int _CodecErrorCode_Buffer_CrossedThreshold = -200;


    int _MediaType_Unknown = 0;
    int _MediaType_Audio   = 1;
    int _MediaType_Video   = 2;

    //Fun类型
    int _FunType_AudioEnc  = 0;
    int _FunType_AudioDec  = 1;
    int _FunType_VideoEnc  = 2;
    int _FunType_VideoDec  = 3;

    //编解码类型
    int _CodecType_Unknown = 0;
    /**
     * Each group restarts at 0, so the group decides the meaning of a value. For example, 3 means
     * YUV here, AAC_H among the audio workers and PPS among the video frame types.
     */
    int _CodecType_PCM     = 1;
    int _CodecType_RGB     = 2;
    int _CodecType_YUV     = 3;
    int _CodecType_AAC     = 4;
    int _CodecType_H264    = 5;

    //Work
    int _AudioCodecWorker_Unknown  = 0;
    int _AudioCodecWorker_PCM      = 1;
    int _AudioCodecWorker_FDKAAC   = 2;
    int _AudioCodecWorker_AAC_H    = 3;

    int _VideoCodecWorker_Unknown  = 0;
    int _VideoCodecWorker_RGB      = 1;
    int _VideoCodecWorker_YUV      = 2;
    int _VideoCodecWorker_H264_H   = 3;
    int _VideoCodecWorker_H264_S   = 4;

    //复杂度
    int _AudioCodecComplexity_Normal = 0;
    int _AudioCodecComplexity_Main   = 1;
    int _AudioCodecComplexity_High   = 2;
    int _AudioCodecComplexity_Max    = 3;

    int _VideoCodecComplexity_Normal = 0;
    int _VideoCodecComplexity_Main   = 1;
    int _VideoCodecComplexity_High   = 2;
    int _VideoCodecComplexity_Max    = 3;

    //数据类型 Type
    int _AudioFrameType_Unknown = 0;
    int _AudioFrameType_AAC_Specific = 1;
    int _AudioFrameType_AAC_Raw = 2;
    int _AudioFrameType_AAC_ADTS = 3;
    int _AudioFrameType_Auto = 4;

    int _VideoFrameType_Unknown = 0;
    int _VideoFrameType_IDR = 1;
    int _VideoFrameType_SPS = 2;
    int _VideoFrameType_PPS = 3;
    int _VideoFrameType_I = 4;
    int _VideoFrameType_P = 5;
    int _VideoFrameType_B = 6;
    int _VideoFrameType_Auto = 7;

    //数据类型 Csp
    int _VideoCspType_Unknown = 0;
    int _VideoCspType_Raw264 = 1;
    int _VideoCspType_BGR = 2;
    int _VideoCspType_BGRA = 3;
    int _VideoCspType_RGB = 4;
    int _VideoCspType_I420 = 5;
    int _VideoCspType_YV12 = 6;
    int _VideoCspType_NV12 = 7;
    int _VideoCspType_NV21 = 8;

    /////////////FileCodec///////////
    int _FileType_Unknown = 0;
    /**
     * File types skip 2 and 3. The factories in FileDecoderUI and FileEncoderUI act only on
     * MP4Decode and MP4Encode respectively.
     */
    int _FileType_MP4Encode = 1;
    int _FileType_MP4Decode = 4;
    int _FileType_FLVDecode = 5;
    int _FileType_TSDecode = 6;
    int _FileType_M3U8Decode= 7;


}
