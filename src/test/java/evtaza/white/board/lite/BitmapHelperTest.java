package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import evtaza.white.board.lite.util.BitmapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image helpers: decoding with subsampling, grid thumbnails, the broken-picture tile,
 * comparing files and classifying the display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private File png(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 79 x 79 grid thumbnail: RGB 565 pixels, padded as the reader counts them. */
    private File raw(String name, int changedByte) throws IOException {
        byte[] bytes = new byte[80 * 3 * 79];
        for (int i = 0; i < bytes.length; i += 2) {
            bytes[i + 1] = (byte) 0xF8;   // 0xF800, red
        }
        bytes[changedByte] ^= 1;
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void decodeImageSubsamplesAPictureLargerThanTheImageSize() throws Exception {
        BitmapHelper.setImageSize(320, 480);
        Bitmap large = BitmapHelper.decodeImage(png("large.png", 1200, 1600, Color.BLUE).getPath());
        Bitmap small = BitmapHelper.decodeImage(png("small.png", 300, 200, Color.BLUE).getPath());
        assertEquals(1200 / 3, large.getWidth());   // ratios 3.75 and 3.33: sample size 3
        assertEquals(1600 / 3, large.getHeight());
        assertEquals(300, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    @Test
    public void commonDecoderReadsGridThumbnailsAndTilesBrokenPictures() throws Exception {
        Bitmap thumbnail = BitmapHelper.commonDecoder(context, raw("x-fH=80-gH=79-mode=10-AG=0.raw", 0).getPath());
        assertEquals(79, thumbnail.getWidth());
        assertEquals(79, thumbnail.getHeight());
        assertEquals(Color.RED, thumbnail.getPixel(40, 40));

        File broken = new File(folder.getRoot(), "broken.png");
        new FileOutputStream(broken).close();
        Bitmap tile = BitmapHelper.commonDecoder(context, broken.getPath());
        int side = BitmapHelper.HEIGHT_GRID_ARY[BitmapHelper.RESOLUTION];
        assertEquals(side, tile.getWidth());
        assertEquals(Color.rgb(191, 191, 191), tile.getPixel(1, 1));
        assertEquals(0xFFD03030, tile.getPixel(side / 2, side / 2));   // the photo_fail_fullscreen placeholder
    }

    @Test
    public void comparisonsTellEqualFilesFromDifferentOnes() throws Exception {
        String blue = png("a.png", 40, 40, Color.BLUE).getPath();
        assertTrue(BitmapHelper.compare2bmp(context, blue, png("b.png", 40, 40, Color.BLUE).getPath()));
        assertFalse(BitmapHelper.compare2bmp(context, blue, png("c.png", 40, 40, Color.GREEN).getPath()));

        String raw = raw("1-fH=80-gH=79-mode=10-AG=0.raw", 0).getPath();
        String same = raw("2-fH=80-gH=79-mode=10-AG=0.raw", 0).getPath();
        String middle = raw("3-fH=80-gH=79-mode=10-AG=0.raw", 18960 / 6 * 3).getPath();
        String elsewhere = raw("4-fH=80-gH=79-mode=10-AG=0.raw", 100).getPath();
        assertTrue(BitmapHelper.compare2raw(raw, same));
        assertFalse(BitmapHelper.compare2raw(raw, middle));
        assertTrue(BitmapHelper.compare2raw(raw, elsewhere));   // only three runs are sampled
        assertTrue(BitmapHelper.compare2rawFull(raw, same));
        assertFalse(BitmapHelper.compare2rawFull(raw, elsewhere));
        assertFalse(BitmapHelper.compare2rawFull(raw, png("d.png", 40, 40, Color.BLUE).getPath()));

        String missing = new File(folder.getRoot(), "5-fH=80-gH=79-mode=10-AG=0.raw").getPath();
        assertFalse(BitmapHelper.compare2raw(raw, missing));
        assertFalse(BitmapHelper.compare2rawFull(missing, raw));
    }

    @Test
    public void aDisplayOutsideTheTablesCountsAsHvga() {
        assertEquals(BitmapHelper.RESOLUTION_HVGA, BitmapHelper.getResolution(context));
        assertEquals(320 / 106, BitmapHelper.getNumOfListViewItem(context));
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void aQvgaDisplayTakesTheLastMatchingEntry() {
        assertEquals(BitmapHelper.RESOLUTION_WQVGA, BitmapHelper.getResolution(context));
        assertEquals(240 / 79, BitmapHelper.getNumOfListViewItem(context));
    }
}
