/*
 * Builds a tiny MP4 whose mdat comes before its moov and prints the atom flags that FileUtil
 * reports. It then moves the moov ahead of the mdat into a second file and prints the flags again,
 * so the console shows the state before and after the move.
 */
package com.media.mediasdk;

import com.media.mediasdk.UI.ISDKLoad;
import com.media.mediasdk.codec.FileUtil;
import com.media.mediasdk.codec.MP4HeadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The README's example: mvn -B test -Dtest=ReadmeExample */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /**
     * Prints the return value of MP4FileAtomReady on a fresh MP4HeadInfo, followed by the three
     * flags the call filled in.
     */
    private static void print(String label, String path) {
        MP4HeadInfo info = new MP4HeadInfo();
        boolean ready = FileUtil.MP4FileAtomReady(path, info);
        System.out.println(label + ": ready=" + ready + " moov=" + info.exist_moov + " mdat=" + info.exist_mdat
                + " moovBeforeMdat=" + info.is_moov_before_mdat);
    }

    @Test
    public void moveMoov() throws Exception {
        System.out.println("SDK loaded: " + ISDKLoad.Load());
        // The path is relative, so the files land under the working directory and remain after the
        // run; mkdirs just returns false when the folder already exists.
        File dir = new File("target/example");
        dir.mkdirs();
        File in = TestMedia.write(new File(dir, "in.mp4"), TestMedia.concat(TestMedia.box("ftyp", "isom".getBytes()),
                TestMedia.box("mdat", new byte[32]), TestMedia.moov(TestMedia.stco(16))));
        File out = new File(dir, "out.mp4");
        print("before", in.getPath());
        System.out.println("moved: " + FileUtil.MP4FileAtomMove(in.getPath(), out.getPath()));
        print("after", out.getPath());
    }
}
