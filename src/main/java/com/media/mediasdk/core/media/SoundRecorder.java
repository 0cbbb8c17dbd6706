/*
 * openAudioEncoder configures and starts an AAC encoder and adds a store track. start opens the
 * microphone and runs Record on its own thread, which feeds PCM into the encoder and drains
 * encoded samples into the track until _running goes false. stop then waits for that thread, which
 * queues the end of stream, drains the rest and frees the microphone and encoder. Each setup
 * method returns 0 on success and -1 when called out of order or when setup fails.
 */
package com.media.mediasdk.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.media.mediasdk.common.log.AVLog;
import com.media.mediasdk.core.media.store.IStore;

import java.nio.ByteBuffer;

/**
 * Records the microphone (PCM16, mono) through an AAC encoder into a store track. Samples are
 * stamped with System.nanoTime, the clock of the camera's frames. openAudioEncoder, start and stop
 * may be repeated for each recording.
 */
public class SoundRecorder {
    private static final String TAG = "SoundRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * Bytes per PCM read and the encoder's largest input: at 44.1 kHz mono 16-bit, 4096 bytes is
     * 2048 samples, about 46 ms.
     */
    private static final int BUFFER_SIZE = 4096;

    private final IStore _store;
    private MediaCodec _encoder;
    private int _track = -1;
    private Thread _thread;
    /**
     * volatile so that the recording thread sees stop's write without a lock.
     */
    private volatile boolean _running = false;

    public SoundRecorder(IStore store) {
        _store = store;
    }

    public int openAudioEncoder() {
        int ret = -1;
        do {
            // An encoder left from an earlier call makes this fail instead of adding a second
            // track.
            if (null != _encoder) {
                break;
            }
            try {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER_SIZE);
                _encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                _encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                _encoder.start();
            } catch (Exception e) {
                AVLog.Error(TAG, "open encoder: " + e);
                CodecUtil.release(_encoder);
                _encoder = null;
                break;
            }
            // The track is added only once the encoder has started, so a failed open leaves the
            // store untouched.
            _track = _store.AddTrack();
            ret = 0;
        } while (false);
        return ret;
    }

    public int start() {
        int ret = -1;
        do {
            // Needs an opened encoder and no running thread, so a second start without stop fails.
            if (null == _encoder || null != _thread) {
                break;
            }
            AudioRecord record = null;
            try {
                int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_SIZE) * 2);
                record.startRecording();
            } catch (Exception e) {
                AVLog.Error(TAG, "start: " + e);
                if (null != record) {
                    record.release();
                }
                break;
            }
            // The thread gets its own copies of the recorder, encoder and track because stop
            // clears the fields, possibly before the thread has finished.
            final AudioRecord audioRecord = record;
            final MediaCodec encoder = _encoder;
            final int track = _track;
            _running = true;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Record(audioRecord, encoder, track);
                }
            }, TAG);
            _thread.start();
            ret = 0;
        } while (false);
        return ret;
    }

    /**
     * Ends the stream and frees the encoder; the recording thread gets a bounded time to drain.
     */
    public void stop() {
        _running = false;
        if (null != _thread) {
            try {
                // Waits up to 3 s for the thread to drain; the thread frees the encoder itself in
                // its finally block, which is why stop does not free it on this path.
                _thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _thread = null;
        } else {
            // Opened but never started: nothing was encoded.
            CodecUtil.release(_encoder);
        }
        // Cleared on both paths, so openAudioEncoder can make a new encoder and track for the next
        // recording.
        _encoder = null;
        _track = -1;
    }

    private void Record(AudioRecord record, MediaCodec encoder, int track) {
        byte[] pcm = new byte[BUFFER_SIZE];
        try {
            while (_running) {
                // Waits up to 10 ms for an input buffer; when none is free, this pass only drains.
                int index = encoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = CodecUtil.getInputBuffer(encoder, index);
                    input.clear();
                    // read no more than the buffer takes, so no sample is dropped
                    int n = Math.max(0, record.read(pcm, 0, Math.min(pcm.length, input.remaining())));
                    input.put(pcm, 0, n);
                    // The time is taken after the read, in microseconds from System.nanoTime: for
                    // example 5,000,000,000 ns becomes 5,000,000.
                    encoder.queueInputBuffer(index, 0, n, System.nanoTime() / 1000, 0);
                }
                // Encoded output is written to the store track on every pass, whether or not input
                // was queued.
                CodecUtil.Drain(encoder, _store, track, false);
            }
            // After stop, one empty buffer carries the end-of-stream flag; if none frees within 10
            // ms the final drain runs without it.
            int index = encoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            CodecUtil.Drain(encoder, _store, track, true);
        } catch (Exception e) {
            AVLog.Error(TAG, "record: " + e);
        } finally {
            try {
                record.stop();
            } catch (Exception e) {
                AVLog.Error(TAG, "record stop: " + e);
            }
            record.release();
            CodecUtil.release(encoder);
        }
    }
}
