/*
 * Feeds FileUtil's MP4 atom scanner and mover hand-built box files from TestMedia. The scanner
 * cases are moov after or before mdat, no moov, a missing file, 64-bit and to-end box sizes, and a
 * cut-short file. The move tests compare the exact output bytes, including chunk offsets shifted
 * by the moov size.
 */
package com.media.mediasdk.codec;

import static com.media.mediasdk.TestMedia.box;
import static com.media.mediasdk.TestMedia.concat;
import static com.media.mediasdk.TestMedia.moov;
import static com.media.mediasdk.TestMedia.stco;
import static com.media.mediasdk.TestMedia.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilMp4Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FTYP is 12 bytes; MDAT is 18 (an 8-byte header plus 10 payload bytes).
     */
    private static final byte[] FTYP = box("ftyp", "isom".getBytes());
    private static final byte[] MDAT = box("mdat", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});

    private MP4HeadInfo ready(File file) {
        MP4HeadInfo info = new MP4HeadInfo();
        // Every flag starts true, so each false asserted later proves that MP4FileAtomReady
        // cleared it.
        info.exist_moov = info.exist_mdat = info.is_moov_before_mdat = true;
        boolean ok = FileUtil.MP4FileAtomReady(file.getPath(), info);
        // The return value must be true exactly when both moov and mdat were found.
        assertEquals(info.exist_moov && info.exist_mdat, ok);
        return info;
    }

    @Test
    public void atomReadyTellsWhereMoovAndMdatStand() throws Exception {
        MP4HeadInfo after = ready(write(tmp.newFile("after.mp4"), concat(FTYP, MDAT, moov(stco(16)))));
        assertTrue(after.exist_moov && after.exist_mdat);
        assertFalse(after.is_moov_before_mdat);

        MP4HeadInfo before = ready(write(tmp.newFile("before.mp4"), concat(FTYP, moov(stco(60)), MDAT)));
        assertTrue(before.exist_moov && before.exist_mdat && before.is_moov_before_mdat);

        MP4HeadInfo noMoov = ready(write(tmp.newFile("nomoov.mp4"), concat(FTYP, MDAT)));
        assertFalse(noMoov.exist_moov || noMoov.is_moov_before_mdat);
        assertTrue(noMoov.exist_mdat);

        // A file that does not exist still ends with every flag cleared.
        MP4HeadInfo missing = ready(new File(tmp.getRoot(), "missing.mp4"));
        assertFalse(missing.exist_moov || missing.exist_mdat || missing.is_moov_before_mdat);
    }

    @Test
    public void atomReadyFollowsLargeAndToEndSizes() throws Exception {
        // mdat with a 64-bit size (size field 1), then moov whose size 0 runs to the end.
        byte[] large = concat(ByteBuffer.allocate(16).putInt(1).put("mdat".getBytes()).putLong(20).array(), new byte[4]);
        byte[] moov = moov(stco(16));
        moov[0] = moov[1] = moov[2] = moov[3] = 0;
        // The large mdat's 64-bit size of 20 covers its 16-byte header and the 4 zero bytes after
        // it, so the scan lands on the moov that follows.
        MP4HeadInfo info = ready(write(tmp.newFile("large.mp4"), concat(FTYP, large, moov)));
        assertTrue(info.exist_moov && info.exist_mdat);
        assertFalse(info.is_moov_before_mdat);
    }

    @Test
    public void atomReadyRefusesABoxThatRunsPastTheEnd() throws Exception {
        byte[] broken = concat(FTYP, MDAT, moov(stco(16)));
        // Dropping the last 3 bytes leaves the moov's declared size reaching past the end of the
        // file, so it is not reported as present.
        MP4HeadInfo info = ready(write(tmp.newFile("broken.mp4"), Arrays.copyOf(broken, broken.length - 3)));
        assertFalse(info.exist_moov);
    }

    @Test
    public void atomMoveShiftsChunkOffsetsByMoovSize() throws Exception {
        // With two offsets the stco is 24 bytes, which makes the moov 64 bytes.
        byte[] moov = moov(stco(16, 20));
        File src = write(tmp.newFile("in.mp4"), concat(FTYP, MDAT, moov));
        File dest = new File(tmp.getRoot(), "out.mp4");

        assertTrue(FileUtil.MP4FileAtomMove(src.getPath(), dest.getPath()));

        // Putting the 64-byte moov in front of mdat moves mdat's data 64 bytes later, so offsets
        // 16 and 20 become 80 and 84. Apart from those offsets, the boxes keep their content.
        byte[] expected = concat(FTYP, moov(stco(16 + moov.length, 20 + moov.length)), MDAT);
        assertArrayEquals(expected, Files.readAllBytes(dest.toPath()));
        MP4HeadInfo info = ready(dest);
        assertTrue(info.is_moov_before_mdat);
    }

    @Test
    public void atomMoveCopiesAnOrderedFileAndFailsWithoutMoov() throws Exception {
        byte[] ordered = concat(FTYP, moov(stco(60)), MDAT);
        File dest = new File(tmp.getRoot(), "copy.mp4");
        assertTrue(FileUtil.MP4FileAtomMove(write(tmp.newFile("ordered.mp4"), ordered).getPath(), dest.getPath()));
        // A file already in moov-first order is copied unchanged, byte for byte.
        assertArrayEquals(ordered, Files.readAllBytes(dest.toPath()));

        File noMoov = write(tmp.newFile("nomoov.mp4"), concat(FTYP, MDAT));
        // Without a moov, or without the source file at all, the move returns false.
        assertFalse(FileUtil.MP4FileAtomMove(noMoov.getPath(), new File(tmp.getRoot(), "x.mp4").getPath()));
        assertFalse(FileUtil.MP4FileAtomMove(new File(tmp.getRoot(), "none.mp4").getPath(), dest.getPath()));
    }
}
