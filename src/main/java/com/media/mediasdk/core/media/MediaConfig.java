/*
 * Groups the video encoder settings; SurfaceEncoder.open reads each field and falls back to a
 * fresh Video's value whenever the field is not positive.
 */
package com.media.mediasdk.core.media;

/**
 * Encoder settings. The defaults are used for any field left at 0.
 */
public class MediaConfig {

    public static class Video {
        public int width = 720;
        public int height = 1280;
        public int frameRate = 25;
        /**
         * Key-frame interval in seconds.
         */
        public int iframe = 1;
        public int bitrate = 2 * 720 * 1280;
    }

    public Video mVideo = new Video();
}
