/*
 * Builds byte images of MP4 boxes (size, type, payload) and nests them into the smallest
 * moov-with-stco layout the FileUtil tests need, then writes them to disk. registerMp4 also
 * registers fake AAC and AVC tracks and metadata for a path with Robolectric's extractor and
 * retriever shadows, so media probes find them. field reads private fields reflectively.
 */
package com.media.mediasdk;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Test helper: small MP4 box files and media registered with Robolectric's extractor. */
public final class TestMedia {
    private TestMedia() {
    }

    /**
     * Writes a 4-byte big-endian size that counts the 8-byte header plus every payload, then the
     * first 4 bytes of type, then the payloads in order. For example, box("ftyp",
     * "isom".getBytes()) gives 12 bytes that start with size 12. A type shorter than 4 bytes makes
     * the write throw.
     */
    public static byte[] box(String type, byte[]... payloads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] p : payloads) {
            size += p.length;
        }
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        out.write(type.getBytes(), 0, 4);
        for (byte[] p : payloads) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** An stco box (version/flags, count, 32-bit offsets). */
    public static byte[] stco(int... offsets) {
        // Eight bytes of version/flags and count, plus four bytes per offset: stco(16) is a
        // 20-byte box and stco(16, 20) a 24-byte one.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * offsets.length);
        b.putInt(0).putInt(offsets.length);
        for (int o : offsets) {
            b.putInt(o);
        }
        return box("stco", b.array());
    }

    public static byte[] moov(byte[] stco) {
        // Each wrapper adds an 8-byte header, so the moov is 40 bytes longer than its stco: 60
        // bytes for stco(16) and 64 for stco(16, 20).
        return box("moov", box("trak", box("mdia", box("minf", box("stbl", stco)))));
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** length bytes of value, so a test can tell whose bytes reach an output. */
    public static byte[] fill(int length, int value) {
        byte[] data = new byte[length];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }

    public static File write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A private field's value, looked up through the superclasses. */
    public static Object field(Object object, String name) throws ReflectiveOperationException {
        // Starts at the runtime class and climbs. NoSuchFieldException is rethrown only when the
        // class with no superclass also lacks the field.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static MediaFormat aacFormat() {
        // Stereo 44100 Hz AAC lasting 2 seconds (KEY_DURATION is in microseconds); the probe tests
        // expect this sample rate and channel count back.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12, 0x10}));
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setLong(MediaFormat.KEY_DURATION, 2000000L);
        return format;
    }

    public static MediaFormat avcFormat(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        // This 25 fps frame rate is what the probes read back as nFrameRate.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setLong(MediaFormat.KEY_DURATION, 2000000L);
        return format;
    }

    /**
     * Writes an .mp4 file and registers its tracks (audio, video: either may be null) with the
     * extractor and its metadata with the retriever.
     */
    public static File registerMp4(File file, byte[] audio, byte[] video, int width, int height) throws IOException {
        write(file, concat(box("ftyp", "isom".getBytes()), box("mdat", new byte[16]), moov(stco(16))));
        // The shadows are keyed by the absolute path, so probes must open the same absolute file
        // for the registered tracks and metadata to apply.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        if (audio != null) {
            ShadowMediaExtractor.addTrack(source, aacFormat(), audio);
        }
        if (video != null) {
            ShadowMediaExtractor.addTrack(source, avcFormat(width, height), video);
            // Width and height are registered only together with a video track, so an audio-only
            // file has no size metadata.
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        }
        // The retriever's duration is a string in milliseconds, which is why the probes expect
        // 2000.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        return file;
    }
}
