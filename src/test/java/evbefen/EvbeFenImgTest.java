/*
 * Tests EvbeFenImg.saveEvbeFenImg against temporary files. One test writes the image for a deeply
 * nested folder. It checks that the returned bytes equal the file, that the image is 300 by 250,
 * and that the disk figures agree with java.io.File space queries converted to megabytes. The
 * other test checks that a requested 50 by 120 image comes out as 200 by 200.
 */
package evbefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvbeFenImgTest {

    /**
     * Converts the byte counts from File into megabytes, the unit the info values are compared in.
     */
    private static final float MB = 1024f * 1024f;
    /**
     * Free and used space can change between the call and the asserts, so they get 64 MB of slack
     * while total size gets 1.
     */
    private static final float TOLERANCE_MB = 64f;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void longPathIsSplitAndValuesMatch() throws Exception {
        File dir = tmp.newFolder("a_rather_long_folder_name", "another_long_nested_folder", "and_one_more_level_deep");
        String path = dir.getAbsolutePath();
        File out = new File(tmp.getRoot(), "fill.jpg");

        EvbeFenImgInfo info = new EvbeFenImg().saveEvbeFenImg(out, path, "Archive", 1024f, 4096f, 300, 250, 2048f);

        assertArrayEquals(info.getImg(), Files.readAllBytes(out.toPath()));
        BufferedImage img = ImageIO.read(out);
        assertEquals(300, img.getWidth());
        assertEquals(250, img.getHeight());
        assertEquals(dir.getTotalSpace() / MB, info.getDiskSize(), 1f);
        assertEquals(dir.getUsableSpace() / MB, info.getDiskFree(), TOLERANCE_MB);
        assertEquals((dir.getTotalSpace() - dir.getUsableSpace()) / MB, info.getDiskUsed(), TOLERANCE_MB);
        // Total size should equal used plus free within the same slack.
        assertEquals(info.getDiskSize(), info.getDiskUsed() + info.getDiskFree(), TOLERANCE_MB);
    }

    @Test
    public void smallSizeIsRaisedTo200() throws Exception {
        File out = new File(tmp.getRoot(), "small.jpg");
        new EvbeFenImg().saveEvbeFenImg(out, tmp.getRoot().getAbsolutePath(), "Archive", 0f, 0f, 50, 120, 0f);
        BufferedImage img = ImageIO.read(out);
        // Width 50 and height 120 both come back as 200.
        assertEquals(200, img.getWidth());
        assertEquals(200, img.getHeight());
    }
}
