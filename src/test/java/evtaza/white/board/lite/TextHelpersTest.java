/*
 * Checks the text helpers of FacebookLoginActivity, its bitmap-to-bytes helper and
 * Utils.getRandomNumber, each against an exact expected result for a small input.
 */
package evtaza.white.board.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import evtaza.white.board.lite.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The text and pixel helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextHelpersTest {

    @Test
    public void htmlKeepsLettersDigitsAndSpacesBreaksLinesAndEscapesTheRest() {
        // '&' becomes &#038;, '\n' becomes <br />, the tab is dropped, '!' becomes &#033; and '€'
        // (U+20AC) becomes &#8364;. Codes below 100 are padded to three digits.
        assertEquals("Tom &#038; Jo 2<br />&#033;&#8364; 5",
                FacebookLoginActivity.transformToHTML("Tom & Jo 2\n\t!\u20ac 5"));
    }

    @Test
    public void urlEscapesItsReservedCharactersOnce() {
        // '%' becomes %25 once and '_' stays as it is, so output that is already escaped would not
        // be escaped a second time.
        assertEquals("a%20b%2Fc%25d%3F_x", FacebookLoginActivity.transformToURL("a b/c%d?_x"));
    }

    @Test
    public void bytesListTheIndexesOfTheNonWhitePixels() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.BLACK);
        bitmap.setPixel(2, 1, Color.RED);
        // Pixels are counted row by row: (1, 0) is index 1 and (2, 1) is 1 × 3 + 2 = 5. Each index
        // is written as four big-endian bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 5},
                new FacebookLoginActivity().getBytesFromBitmap(bitmap));
    }

    @Test
    public void randomNumbersStayInTheirRangeAndABadRangeGivesMinusOne() {
        for (int i = 0; i < 50; i++) {
            int n = Utils.getRandomNumber(2, 5);
            assertTrue(n >= 2 && n < 5);
        }
        // Equal bounds give that bound; reversed bounds, a negative lower bound and 0, 0 each give
        // −1.
        assertEquals(3, Utils.getRandomNumber(3, 3));
        assertEquals(-1, Utils.getRandomNumber(5, 2));
        assertEquals(-1, Utils.getRandomNumber(-1, 3));
        assertEquals(-1, Utils.getRandomNumber(0, 0));
    }
}
