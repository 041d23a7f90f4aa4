package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher intent opens the board, and target/board.png shows its screen. This is
 * also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensTheBoardScreen() throws Exception {
        Board board = new Board();
        int[] ids = {R.id.paint_view, R.id.color_spectrum_bar, R.id.brush_preview, R.id.brush_width_bar,
                R.id.brush_opacity_bar, R.id.connect_btn, R.id.open_btn, R.id.save_btn, R.id.blank_btn,
                R.id.info_btn, R.id.tap_to_draw_view};
        for (int id : ids) {
            View view = board.view(id);
            assertNotNull(view);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }

        View screen = board.activity.getWindow().getDecorView();
        Bitmap picture = Board.picture(screen);
        File file = new File("target/board.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);

        // Below the overlay the board is white: the board alone, drawn on its own, is white.
        Bitmap paint = Board.picture(board.view(R.id.paint_view));
        assertEquals(Color.WHITE, paint.getPixel(paint.getWidth() / 2, paint.getHeight() / 2));
        board.close();
    }
}
