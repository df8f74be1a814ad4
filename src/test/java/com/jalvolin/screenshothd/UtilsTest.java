/*
 * Checks the Utils helpers on their own: free file names in a temporary folder, file extensions,
 * byte size text, the red-blue pixel swap, and shell probes that run commands and return their
 * output.
 */
package com.jalvolin.screenshothd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void freeNamesCountUpFromTheTakenOne() throws Exception {
        // TemporaryFolder gives each test a new empty directory, so only the files created here
        // count as taken.
        File dir = folder.getRoot();
        assertEquals(new File(dir, "screenshot.png").getPath(), Utils.getFilename(dir, "screenshot.png"));
        new File(dir, "screenshot.png").createNewFile();
        assertEquals(new File(dir, "screenshot_1.png").getPath(), Utils.getFilename(dir, "screenshot.png"));
        new File(dir, "screenshot_1.png").createNewFile();
        assertEquals(new File(dir, "screenshot_2.png").getPath(), Utils.getFilename(dir, "screenshot.png"));

        // A name without an extension is not kept; it becomes "file". Its taken names then count
        // up as file1 and file2, with no underscore, unlike the png names.
        assertEquals(new File(dir, "file").getPath(), Utils.getFilename(dir, "shot"));
        new File(dir, "file").createNewFile();
        assertEquals(new File(dir, "file1").getPath(), Utils.getFilename(dir, "shot"));
        new File(dir, "file1").createNewFile();
        assertEquals(new File(dir, "file2").getPath(), Utils.getFilename(dir, "shot"));
    }

    @Test
    public void extensionIsLowercasedAndEmptyWithoutOne() {
        assertEquals("png", Utils.getExtension("shot.PNG"));
        // A trailing dot, or no dot at all, gives an empty extension.
        assertEquals("", Utils.getExtension("shot."));
        assertEquals("", Utils.getExtension("shot"));
    }

    @Test
    public void byteSizesChangeUnitAtEach1024() {
        // 1024 is the first size shown in KB, with one decimal; 1536 / 1024 gives 1.5, and each
        // further factor of 1024 moves up one unit.
        assertEquals("1023 B", Utils.convertBytes(1023));
        assertEquals("1.0 KB", Utils.convertBytes(1024));
        assertEquals("1.5 KB", Utils.convertBytes(1536));
        assertEquals("1.0 MB", Utils.convertBytes(1024 * 1024));
        assertEquals("1.0 GB", Utils.convertBytes(1024 * 1024 * 1024));
    }

    @Test
    public void filterSwapsRedAndBlue() {
        Bitmap in = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        in.setPixel(0, 0, Color.argb(255, 10, 20, 30));
        // The colour (r, g, b) = (10, 20, 30) comes back as (30, 20, 10), with green and alpha
        // kept.
        assertEquals(Color.argb(255, 30, 20, 10), Utils.filterBlueRed(in).getPixel(0, 0));
    }

    @Test
    public void shellProbesFindThePhonesCommands() {
        assertTrue(Utils.isRoot());
        assertTrue(Utils.hasScreenshot());
        assertTrue(Utils.hasScreencap());
        // Output keeps its trailing newline, and a command that does not exist yields an empty
        // string.
        assertEquals("hi\n", Utils.shell("echo hi"));
        assertEquals("", Utils.shell("no-such-command"));
    }
}
