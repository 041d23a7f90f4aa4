/*
 * Exercises four public controls on their own, each built from the application context with no
 * activity or window. laidOut gives a view an exact square size so it can be drawn and touched at
 * known coordinates. Colours are checked by reading pixels from drawn pictures, and the zoom
 * animation by mapping the origin through its transformation matrix at chosen times. The indicator
 * is checked by the widths of the bitmaps it crops, and by the nulls it returns for levels outside
 * its range or after it has been cleared.
 */
package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;

import evtaza.white.board.lite.view.ColorPreviewView;
import evtaza.white.board.lite.view.ColorSelectorView;
import evtaza.white.board.lite.view.Indicator;
import evtaza.white.board.lite.view.ZoomAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The public controls: the ring colour picker, the colour preview, the zoom animation and the
 * bar indicator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A view that is never attached has zero size until it is measured and laid out, which leaves
     * nothing to draw and nowhere to touch. Returning the view lets construction and layout sit in
     * one expression.
     */
    private static <T extends View> T laidOut(T view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        return view;
    }

    @Test
    public void ringsGiveTheTouchedColourAndTheRestKeepsIt() throws Exception {
        ColorSelectorView selector = laidOut(new ColorSelectorView(context), 320);
        // The rings are drawn once before any touch, and every picked colour is compared with this
        // picture.
        Bitmap rings = Board.picture(selector);

        // The centre is (160, 160), so this point is 140 px straight up from it.
        Board.tap(selector, 160, 20);   // outer ring: 140 from the centre
        assertEquals(rings.getPixel(160, 20), selector.getColor());
        assertNotEquals(Color.GRAY, selector.getColor());

        Board.tap(selector, 160, 95);   // inner ring: 65 from the centre
        int inner = selector.getColor();
        assertEquals(rings.getPixel(160, 95), inner);

        Board.tap(selector, 160, 160);  // the centre disc
        Board.tap(selector, 160, 65);   // between the rings: 95 from the centre
        // Touches at 0 px and 95 px from the centre both leave the colour picked on the inner
        // ring.
        assertEquals(inner, selector.getColor());
    }

    @Test
    public void previewDrawsItsDiscInItsColourAndAlpha() {
        // Forty px square, so its centre is (20, 20).
        ColorPreviewView preview = laidOut(new ColorPreviewView(context), 40);
        preview.setColor(Color.RED);
        preview.setAlpha(255);
        assertEquals(Color.RED, Board.picture(preview).getPixel(20, 20));
        preview.setAlpha(128);
        int half = Board.picture(preview).getPixel(20, 20);
        assertEquals(255, Color.red(half));
        // Red at alpha 128 keeps red at 255 and brings green down to about 255 × (1 − 128/255) =
        // 127, which is the disc blended over white. The delta of 2 allows for rounding.
        assertEquals(127, Color.green(half), 2);
    }

    private static float[] at(ZoomAnimation zoom, long time, Transformation t) {
        // Fills t for the given time. Alpha is read from t afterwards, and the origin is mapped
        // through t's matrix to show the scale and centre in effect.
        zoom.getTransformation(time, t);
        float[] point = {0, 0};
        Matrix matrix = t.getMatrix();
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void zoomScalesAboutItsCentreAndFades() {
        ZoomAnimation zoom = new ZoomAnimation(1f, 2f, 1f, 0f, 100, 50, true, 1000, false, true);
        // fillAfter true and fillBefore false, as chosen by the constructor's flag arguments.
        assertEquals(true, zoom.getFillAfter());
        assertEquals(false, zoom.getFillBefore());
        // The view is 200 by 100 inside a 200 by 100 parent, so the centre (100, 50) is the middle
        // of the view.
        zoom.initialize(200, 100, 200, 100);
        zoom.setStartTime(0);
        Transformation t = new Transformation();

        // Halfway the eased curve is nearly done: 1 - 0.5^6 of the way.
        float[] origin = at(zoom, 500, t);
        // 1 − 0.5⁶ = 0.984375, so the origin has moved to x −98.44 and alpha has fallen to 0.0156.
        float done = 1 - (float) Math.pow(0.5, 6);
        assertEquals(-100 * done, origin[0], 0.01f);
        assertEquals(1 - done, t.getAlpha(), 0.001f);

        origin = at(zoom, 1000, t);
        assertEquals(-100, origin[0], 0.01f);   // (0, 0) moves away from the fixed centre (100, 50)
        assertEquals(-50, origin[1], 0.01f);
        assertEquals(0, t.getAlpha(), 0.001f);

        // With the flag arguments changed, the animation ends at its starting values: the origin
        // unmoved and alpha at 1.
        ZoomAnimation back = new ZoomAnimation(1f, 2f, 1f, 0f, 100, 50, false, 1000, true, false);
        back.initialize(200, 100, 200, 100);
        back.setStartTime(0);
        origin = at(back, 1000, t);
        assertEquals(0, origin[0], 0.01f);
        assertEquals(1, t.getAlpha(), 0.001f);
    }

    @Test
    public void indicatorCropsToTheLevelWithinItsRange() {
        Indicator indicator = new Indicator(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888), 12, 2);
        // Level 3 gives 60 of the 200 px, 20 px a level; level 10 gives the full 200.
        assertEquals(60, indicator.createIndicator(3).getWidth());
        assertEquals(200, indicator.createIndicator(10).getWidth());
        assertNull(indicator.createIndicator(0));
        // Levels 0 and 11 fall outside the range and give null rather than an empty or oversized
        // crop.
        assertNull(indicator.createIndicator(11));
        indicator.clear();
        // After clear, even a valid level gives null.
        assertNull(indicator.createIndicator(3));
    }
}
