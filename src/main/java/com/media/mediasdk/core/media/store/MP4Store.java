/*
 * Keeps one format slot per joined writer in _formats. The call that fills the last empty slot
 * creates the muxer at the output path, adds every format in slot order, starts it and then
 * flushes what _pending holds. Before that, AddSample copies each sample into a buffer of its own.
 * Close stops and releases the muxer, clears the slots and the pending samples, and reports
 * outside the lock. Every public method locks the store, so writers on different threads can share
 * it.
 */
package com.media.mediasdk.core.media.store;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.media.mediasdk.common.AVException;
import com.media.mediasdk.common.log.AVLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes an MP4 through MediaMuxer. The muxer starts once every joined writer has given its
 * format; samples that come earlier wait in a Recycler, keyed by track.
 */
class MP4Store extends IStore {
    private static final String TAG = "MP4Store";

    private static class Sample {
        ByteBuffer data;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    }

    private IStoreListener _listener;
    private String _outputPath;
    private MediaMuxer _muxer;
    private final ArrayList<MediaFormat> _formats = new ArrayList<>();
    /**
     * Maps a writer's track key, its slot index, to the track index the muxer returned for that
     * format.
     */
    private int[] _muxerTracks;
    private final Recycler<Sample> _pending = new Recycler<>();

    @Override
    public synchronized void SetStoreListener(IStoreListener listener) {
        _listener = listener;
    }

    @Override
    public synchronized void SetOutputPath(String path) {
        _outputPath = path;
    }

    @Override
    public synchronized int AddTrack() {
        int ret = -1;
        if (null == _muxer) {
            // The key is the slot index: the first writer gets 0, the second 1.
            ret = _formats.size();
            _formats.add(null);
        }
        return ret;
    }

    @Override
    public synchronized boolean SetTrackFormat(int track, MediaFormat format) {
        boolean ret = false;
        do {
            if (null != _muxer || track < 0 || track >= _formats.size() || null == format) {
                break;
            }
            _formats.set(track, format);
            // Example: with two writers joined, the first format leaves slot 1 null, so the call
            // returns true without starting the muxer.
            if (_formats.contains(null)) {
                ret = true;
                break;
            }
            try {
                _muxer = new MediaMuxer(_outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                _muxerTracks = new int[_formats.size()];
                for (int i = 0; i < _muxerTracks.length; i++) {
                    _muxerTracks[i] = _muxer.addTrack(_formats.get(i));
                }
                _muxer.start();
            } catch (Exception e) {
                AVLog.Error(TAG, "muxer start: " + e);
                break;
            }
            // The samples kept so far go in first, track by track.
            for (int i = 0; i < _muxerTracks.length; i++) {
                Sample sample;
                // Each key is drained in full before the next, so a track's kept samples go in
                // their arrival order.
                while (null != (sample = _pending.poll(i))) {
                    _muxer.writeSampleData(_muxerTracks[i], sample.data, sample.info);
                }
            }
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    public synchronized boolean AddSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        boolean ret = false;
        do {
            // A sample with no bytes, or an unknown key, is refused whether or not the muxer has
            // started.
            if (track < 0 || track >= _formats.size() || info.size <= 0) {
                break;
            }
            if (null != _muxer) {
                try {
                    _muxer.writeSampleData(_muxerTracks[track], data, info);
                    ret = true;
                } catch (Exception e) {
                    AVLog.Error(TAG, "write: " + e);
                }
                break;
            }
            Sample sample = new Sample();
            // Example: offset 16 and size 100 copy the 100 bytes starting at position 16 into a
            // new buffer at 0, so the kept info records offset 0.
            sample.data = ByteBuffer.allocate(info.size);
            // duplicate has its own position and limit, so the caller's buffer is left as it was.
            ByteBuffer src = data.duplicate();
            src.limit(info.offset + info.size).position(info.offset);
            sample.data.put(src).flip();
            sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
            _pending.put(track, sample);
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    public void Close() throws AVException {
        boolean report = false;
        boolean finished = false;
        String path;
        IStoreListener listener;
        // State is read and reset under the lock; the listener call and the exception come after
        // it is released.
        synchronized (this) {
            path = _outputPath;
            listener = _listener;
            if (null != _muxer) {
                report = true;
                try {
                    _muxer.stop();
                    finished = true;
                } catch (Exception e) {
                    AVLog.Error(TAG, "stop: " + e);
                }
                _muxer.release();
                _muxer = null;
            } else if (!_formats.isEmpty()) {
                // Writers joined but the file never started.
                report = true;
            }
            // Clearing the slots makes the next file's writers start again from key 0.
            _formats.clear();
            _pending.clear();
        }
        if (report && null != listener) {
            listener.OnStoreStatusCallback(finished, path);
        }
        // When stop failed or the file never started, the listener hears false first and the
        // caller then gets the exception; with no writers and no muxer nothing is reported.
        if (report && !finished) {
            throw new AVException("no finished file at " + path);
        }
    }
}
