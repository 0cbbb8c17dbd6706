/*
 * Parses a whole GIF held in memory, block by block, with a byte cursor (_pos) that every Read
 * advances. Decode runs on the thread that start creates. Each image block is LZW-decoded, drawn
 * onto a canvas kept across frames, and copied into a new Bitmap. Values from a graphic control
 * extension apply only to the next image and are reset after it. The frame list is guarded by this
 * object's monitor, free sets a volatile flag that the decode loop checks, and listener calls run
 * on the decode thread.
 */
package com.media.mediasdk.codec.GIF;

import android.graphics.Bitmap;

import com.media.mediasdk.common.SimpleFile;
import com.media.mediasdk.common.log.AVLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Decodes a GIF file on its own thread into frames of the logical screen's size (GIFFrame: the
 * composed Bitmap and its delay in ms). Frames are composed in the decoder's own pixel buffer, so
 * a caller may recycle a frame's bitmap once told of it. The listener hears (true, k) after frame
 * k, counted from 1, (true, -1) after the last one, and (false, -1) when the file can't be read
 * or is broken. After free() it hears nothing further.
 */
public class GIFDecoder {
    private static final String TAG = "GIFDecoder";

    public interface GIFDecoderListener {
        void OnDecodeCallback(boolean bDecodeOK, int nFrameIndex);
    }

    public GIFDecoder(String path, GIFDecoderListener listener) {
        _path = path;
        _listener = listener;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Decode();
            }
        }, TAG);
        thread.start();
    }

    public synchronized int getFrameCount() {
        return _frames.size();
    }

    /**
     * n counts from 0; null when that frame isn't decoded (yet).
     */
    public synchronized GIFFrame getFrame(int n) {
        GIFFrame frame = null;
        if (n >= 0 && n < _frames.size()) {
            frame = _frames.get(n);
        }
        return frame;
    }

    /**
     * Stops decoding and drops the frames.
     */
    public synchronized void free() {
        // Decode checks the flag between blocks and before each callback, so an image already
        // under way is finished but not reported.
        _bFree = true;
        _frames.clear();
    }

    private void Decode() {
        boolean bOK = false;
        try {
            _data = SimpleFile.readStream(_path);
            if (null == _data) {
                throw new IOException("can't read");
            }

            ReadHeader();
            while (!_bFree) {
                int code = Read();
                // 0x2C starts an image, 0x21 an extension, and 0x3B is the trailer, the only clean
                // end. Any other byte, or running out of data, ends with (false, -1).
                if (code == 0x2C) {
                    ReadImage();
                } else if (code == 0x21) {
                    ReadExtension();
                } else if (code == 0x3B) {
                    bOK = true;
                    break;
                } else {
                    throw new IOException("unknown block " + code);
                }
            }
        } catch (Exception e) {
            AVLog.Error(TAG, "decode " + _path + ": " + e);
        }
        _data = null;
        if (!_bFree && _listener != null) {
            _listener.OnDecodeCallback(bOK, -1);
        }
    }

    private void ReadHeader() throws IOException {
        if (Read() != 'G' || Read() != 'I' || Read() != 'F') {
            throw new IOException("not a GIF");
        }
        _pos += 3; // version
        _nWidth = ReadShort();
        _nHeight = ReadShort();
        int packed = Read();
        _pos += 2; // background colour index, pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n, so n = 7 means 256 colours.
            _globalTable = ReadColorTable(2 << (packed & 7));
        }
        _canvas = new int[_nWidth * _nHeight];
    }

    private void ReadExtension() throws IOException {
        if (Read() == 0xF9) {
            // graphic control extension: disposal, delay in 1/100 s, transparent index
            Read();
            // The Read above skips the block size byte. Bits 2-4 of the flags hold the disposal
            // method, and bit 0 says whether the transparent index is used.
            int packed = Read();
            _dispose = (packed >> 2) & 7;
            // Converts hundredths of a second to ms: 5 becomes 50.
            _delay = ReadShort() * 10;
            int trans = Read();
            _transIndex = (packed & 1) != 0 ? trans : -1;
        }
        // Skips what is left up to the zero-length terminator; for other extensions, that is all
        // of their data.
        ReadBlocks();
    }

    private void ReadImage() throws IOException {
        int left = ReadShort(), top = ReadShort(), width = ReadShort(), height = ReadShort();
        int packed = Read();
        int[] table = _globalTable;
        // Bit 7 of the flags selects a local colour table, and bit 6 selects interlacing.
        if ((packed & 0x80) != 0) {
            table = ReadColorTable(2 << (packed & 7));
        }
        if (table == null) {
            throw new IOException("no colour table");
        }
        byte[] pixels = DecodeLZW(width * height);
        // Disposal 3 restores the canvas as it was before this image, so the canvas is copied
        // before drawing.
        int[] saved = _dispose == 3 ? _canvas.clone() : null;

        // interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th
        // from 2, every 2nd from 1
        int pass = 0, line = 0;
        // An interlaced image of height 10 yields rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9. The while
        // skips passes that start past the last row.
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int i = 0; i < height; i++) {
            int row = i;
            if ((packed & 0x40) != 0) {
                while (line >= height) {
                    line = starts[++pass];
                }
                row = line;
                line += steps[pass];
            }
            int y = top + row;
            for (int j = 0; j < width && y < _nHeight; j++) {
                int x = left + j, index = pixels[i * width + j] & 0xFF;
                // Pixels outside the logical screen are clipped, and a pixel with the transparent
                // index keeps the earlier canvas pixel showing.
                if (x < _nWidth && index != _transIndex && index < table.length) {
                    _canvas[y * _nWidth + x] = table[index];
                }
            }
        }

        // A fresh bitmap is made per frame, so later drawing on the canvas leaves frames already
        // handed out unchanged.
        Bitmap bitmap = Bitmap.createBitmap(_nWidth, _nHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(_canvas, 0, _nWidth, 0, 0, _nWidth, _nHeight);
        GIFFrame frame = new GIFFrame(bitmap, _delay);
        int count;
        synchronized (this) {
            if (_frames.size() > 0) {
                _frames.get(_frames.size() - 1).nextFrame = frame;
            }
            _frames.add(frame);
            count = _frames.size();
        }

        // disposal before the next frame: 2 clears this frame's area, 3 restores what was before
        if (_dispose == 2) {
            for (int y = top; y < top + height && y < _nHeight; y++) {
                for (int x = left; x < left + width && x < _nWidth; x++) {
                    _canvas[y * _nWidth + x] = 0;
                }
            }
        } else if (_dispose == 3) {
            _canvas = saved;
        }
        // Without a new extension, the next image gets delay 0, no disposal and no transparency.
        _delay = 0;
        _dispose = 0;
        _transIndex = -1;

        if (!_bFree && _listener != null) {
            _listener.OnDecodeCallback(true, count);
        }
    }

    /**
     * Variable-length LZW codes, least significant bit first, from the image's data sub-blocks.
     * Pixels the data doesn't reach stay 0.
     */
    private byte[] DecodeLZW(int nPixels) throws IOException {
        // For example, with minCodeSize 2: the clear code is 4, the end code 5, the first new
        // entry 6, and codes start at 3 bits.
        int minCodeSize = Read();
        byte[] data = ReadBlocks();
        byte[] out = new byte[nPixels];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // A string expands last byte first, so its bytes are pushed here and one is popped per
        // output pixel. A new code is read only once the stack is empty.
        byte[] stack = new byte[4097];
        int clear = 1 << minCodeSize, available = clear + 2;
        int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1;
        int old = -1, first = 0, bits = 0, datum = 0, in = 0, top = 0, n = 0;
        for (int code = 0; code < clear && code < 4096; code++) {
            suffix[code] = (byte) code;
        }

        while (n < nPixels) {
            if (top == 0) {
                while (bits < codeSize && in < data.length) {
                    // Bytes join datum above the bits it still holds, and codes are taken from the
                    // low end.
                    datum |= (data[in++] & 0xFF) << bits;
                    bits += 8;
                }
                if (bits < codeSize) {
                    break;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == clear + 1) {
                    break;
                }
                // The first code after a clear is output as is and adds no entry.
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = first = code;
                    continue;
                }
                int current = code;
                // A code not yet in the table stands for the previous string plus that string's
                // first byte. That byte is pushed first, since it comes out last.
                if (code >= available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                // Adds a new entry: the previous string plus this string's first byte. With 3-bit
                // codes, available reaching 8 (8 & 7 == 0) grows codes to 4 bits and the mask to
                // 15; growth stops at 12 bits.
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < 4096) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                old = current;
            }
            out[n++] = stack[--top];
        }
        return out;
    }

    private int[] ReadColorTable(int nColors) throws IOException {
        int[] table = new int[nColors];
        for (int i = 0; i < nColors; i++) {
            // Java evaluates operands left to right, so the bytes are read in red, green, blue
            // order; alpha is forced to opaque.
            table[i] = 0xFF000000 | (Read() << 16) | (Read() << 8) | Read();
        }
        return table;
    }

    /**
     * Data sub-blocks up to the empty one, joined.
     */
    private byte[] ReadBlocks() throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int size;
        // Each sub-block is a length byte followed by that many bytes; a length of 0 ends the run.
        while ((size = Read()) > 0) {
            if (_pos + size > _data.length) {
                throw new EOFException();
            }
            blocks.write(_data, _pos, size);
            _pos += size;
        }
        return blocks.toByteArray();
    }

    private int Read() throws IOException {
        if (_pos >= _data.length) {
            throw new EOFException();
        }
        // Returns an unsigned value from 0 to 255. Reading past the end throws EOFException, which
        // Decode reports as a failed decode.
        return _data[_pos++] & 0xFF;
    }

    private int ReadShort() throws IOException {
        return Read() | (Read() << 8);
    }

    private final String _path;
    private final GIFDecoderListener _listener;
    /**
     * Written by the decode thread and read by getFrame and getFrameCount, always under this
     * object's monitor.
     */
    private final ArrayList<GIFFrame> _frames = new ArrayList<>();
    private volatile boolean _bFree = false;

    private byte[] _data;
    private int _pos;
    private int _nWidth;
    private int _nHeight;
    private int[] _globalTable;
    private int[] _canvas;
    // from the graphic control extension, for the next image only
    private int _delay;
    private int _dispose;
    private int _transIndex = -1;
}
