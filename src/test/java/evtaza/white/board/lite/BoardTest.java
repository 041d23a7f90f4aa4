/*
 * Each test opens one board screen through the Board helper and works it the way a person would,
 * with overlay taps, strokes, menu items and dialog buttons. It then reads pixels from a fresh
 * picture of the paint view, so every check is on what was actually drawn. Strokes only ink after
 * the tap-to-draw overlay has been tapped, so most tests call startDrawing before drawing. The
 * small helpers wrap the repeated gestures: a horizontal line, the undo menu item, the latest
 * dialog, and the open-and-pick round trip with the gallery.
 */
package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import evtaza.white.board.lite.view.ColorSpectrumView;
import evtaza.white.board.lite.view.PaintView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The board's own jobs, each run from the screen as a person runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {

    /**
     * The same value is expected at the preview's centre after a spectrum touch, at the middle of
     * a stroke drawn in that colour, and at (4, 12) of a freshly laid-out spectrum view, so all
     * three must agree on it.
     */
    private static final int ORANGE = 0xFFE07020;   // the placeholder spectrum's colour

    private Board board;
    /**
     * Typed as View because most checks only need its picture; it is cast to PaintView where its
     * own getBitmap, save or addReceivedPaintObject are called.
     */
    private View paint;

    @Before
    public void openBoard() throws Exception {
        // A new Board for every test, so strokes and the undo history never carry over from one
        // test to the next.
        board = new Board();
        paint = board.view(R.id.paint_view);
    }

    @After
    public void closeBoard() {
        // Pairs with openBoard; runs even when the test fails.
        board.close();
    }

    private int pixel(int x, int y) {
        // Takes a new picture on every call, so it shows every stroke made since the previous
        // read.
        return Board.picture(paint).getPixel(x, y);
    }

    private void startDrawing() throws InterruptedException {
        // Hides the overlay (the first test checks it becomes GONE), and only then do strokes put
        // ink on the board.
        Board.tap(board.view(R.id.tap_to_draw_view), 10, 10);
    }

    private void line(int y) throws InterruptedException {
        // Five points from x 40 to x 280 at height y; (160, y) sits in the middle of the stroke,
        // and most checks read that pixel.
        Board.stroke(paint, 40, y, 100, y, 160, y, 220, y, 280, y);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void answerDialog(int button) {
        Board.answer(latestDialog(), button);
    }

    private void undo() {
        // A fresh RoboMenu is filled through onCreateOptionsMenu on each call, and the item is
        // found by its title string, so renaming R.string.undo cannot silently break the lookup.
        RoboMenu menu = new RoboMenu(board.activity);
        board.activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(board.activity.getString(R.string.undo))) {
                board.activity.onOptionsItemSelected(item);
                return;
            }
        }
        // Fails the test if no menu item carries the undo title, instead of letting the test pass
        // without undoing anything.
        throw new AssertionError("no undo item");
    }

    @Test
    public void strokesInkTheBoardOnceTheOverlayIsTapped() throws Exception {
        line(60);
        // Before the overlay is tapped, a stroke leaves the board untouched.
        assertEquals(Color.WHITE, pixel(160, 60));

        startDrawing();
        assertEquals(View.GONE, board.view(R.id.tap_to_draw_view).getVisibility());
        line(60);
        line(160);
        assertEquals(Color.BLACK, pixel(160, 60));
        assertEquals(Color.BLACK, pixel(160, 160));
        // (160, 110) is 50 px from both lines, so a stroke of the default width does not reach it.
        assertEquals(Color.WHITE, pixel(160, 110));

        // A touch put down at the right edge, where no stroke may start, starts one further in;
        // the last stroke, ended at (220, 160), stays as it was.
        Board.stroke(paint, paint.getWidth() - 2, 100, 260, 100, 200, 100, 140, 100);
        // x 230 lies between the 260 and 200 points of the new stroke, so this pixel is inked
        // wherever the stroke actually began.
        assertEquals(Color.BLACK, pixel(230, 100));
        // (230, 145) lies on the straight line from the last stroke's end (220, 160) to (260,
        // 100): 15 of the 60 px up is a quarter of the 40 px across. Ink here would mean the two
        // strokes had been joined.
        assertEquals(Color.WHITE, pixel(230, 145));
    }

    @Test
    public void undoTakesTheLastStrokeAway() throws Exception {
        // Undo on an empty history changes nothing and does not throw.
        undo();
        assertEquals(Color.WHITE, pixel(160, 60));

        startDrawing();
        line(60);
        line(160);
        // One undo removes only the newest stroke, the one at y 160.
        undo();
        assertEquals(Color.BLACK, pixel(160, 60));
        assertEquals(Color.WHITE, pixel(160, 160));
        // What a save writes keeps the strokes that stay.
        Bitmap saved = ((PaintView) paint).getBitmap();
        assertEquals(Color.BLACK, saved.getPixel(160, 60));
        assertEquals(Color.WHITE, saved.getPixel(160, 160));
    }

    @Test
    public void pastTenStrokesTheOldestStaysOnTheBoard() throws Exception {
        startDrawing();
        // Eleven strokes, at y 20, 40, … up to 220.
        for (int i = 0; i < 11; i++) {
            line(20 + 20 * i);
        }
        for (int i = 0; i < 11; i++) {
            undo();
        }
        // After eleven undos the first stroke at y 20 is still inked, while y 40 (the second) and
        // y 220 (the last) are gone. The undo history therefore reaches back at most ten strokes.
        assertEquals(Color.BLACK, pixel(160, 20));
        assertEquals(Color.WHITE, pixel(160, 40));
        assertEquals(Color.WHITE, pixel(160, 220));
    }

    @Test
    public void remoteStrokesScaleFromTheSendersScreenAndBadOnesAreDropped() {
        PaintView view = (PaintView) paint;
        int width = board.activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = board.activity.getWindowManager().getDefaultDisplay().getHeight();
        // The sender reports a screen twice this display's size in each direction, so every
        // received coordinate and width is halved. The message format is "WxH|" followed by
        // '+'-separated fields.
        String sender = (2 * width) + "x" + (2 * height) + "|";
        // A message without the size prefix is dropped without throwing and leaves no ink.
        view.addReceivedPaintObject("garbage");
        view.addReceivedPaintObject(sender + "0+80.0+120.0+-16777216+255+8.0+");
        view.addReceivedPaintObject(sender + "2+400.0+120.0+-16777216+255+8.0+");
        // Half of everything: from (40, 60) to (200, 60), 4 px wide.
        assertEquals(Color.BLACK, pixel(120, 60));
        // Four px below the centre line is outside a 4 px wide stroke, which spans 2 px on each
        // side.
        assertEquals(Color.WHITE, pixel(120, 64));
        // Unscaled, the stroke would run from x 80 to x 400 and cover x 240; scaled, it ends at x
        // 200.
        assertEquals(Color.WHITE, pixel(240, 60));

        // From a smaller screen of another shape the smaller ratio, 2, keeps the stroke on the board.
        String square = (width / 2) + "x" + (width / 2) + "|";
        view.addReceivedPaintObject(square + "0+" + (width / 4) + ".0+10.0+-16777216+255+2.0+");
        view.addReceivedPaintObject(square + "2+" + (width / 2 - 10) + ".0+10.0+-16777216+255+2.0+");
        // Scaled by 2, the stroke runs from (width/2, 20) to (width − 20, 20), and x width − 30
        // lies just inside its right end. With the larger ratio the stroke would run off the
        // board.
        assertEquals(Color.BLACK, pixel(width - 30, 20));
    }

    @Test
    public void startOverLeavesTheBoardWhite() throws Exception {
        startDrawing();
        line(60);
        board.view(R.id.blank_btn).performClick();
        // Start over first asks for confirmation; the positive button clears the board.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, pixel(160, 60));
    }

    @Test
    public void spectrumTouchColoursThePreviewAndTheNextStroke() throws Exception {
        View spectrum = board.view(R.id.color_spectrum_bar);
        View preview = board.view(R.id.brush_preview);
        Board.tap(spectrum, -5, 20);
        // The preview is sampled at its centre, well inside the disc it draws.
        assertEquals(Color.BLACK, Board.picture(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));

        Board.tap(spectrum, 50, 20);
        assertEquals(ORANGE, Board.picture(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        // The preview draws nothing in its outer band: a touch there keeps its colour.
        Board.tap(preview, preview.getWidth() / 2, 3);
        assertEquals(ORANGE, Board.picture(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        startDrawing();
        line(60);
        // The next stroke takes the colour picked on the spectrum.
        assertEquals(ORANGE, pixel(160, 60));
    }

    @Test
    public void barsSetTheNextStrokesWidthAndOpacity() throws Exception {
        View widthBar = board.view(R.id.brush_width_bar);
        View opacityBar = board.view(R.id.brush_opacity_bar);
        startDrawing();
        line(60);
        // At the default width the stroke still inks 6 px below its centre line.
        assertEquals(Color.BLACK, pixel(160, 66));

        Board.tap(widthBar, widthBar.getWidth() / 10f, 5);      // level 5 of 50: 5 px
        Board.tap(opacityBar, opacityBar.getWidth() / 2f, 5);   // level 128 of 255
        line(160);
        // At a width of 5 px, 6 px below the centre line is no longer inked.
        assertEquals(Color.WHITE, pixel(160, 166));
        int half = pixel(160, 160);
        assertEquals(Color.red(half), Color.green(half));
        // Black at level 128 over white gives about 255 × (1 − 128/255) = 127 per channel. Red
        // equal to green shows an even grey, and the 100 to 155 band allows for rounding.
        assertTrue(Color.red(half) > 100 && Color.red(half) < 155);
    }

    @Test
    public void saveWritesAPngAndAddsItToTheGallery() throws Exception {
        startDrawing();
        line(60);
        board.view(R.id.save_btn).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.new_name_edit_text)).setText("saved_board");
        // The dialog's name field holds the file name without its extension; the positive button
        // writes the file.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Bitmap saved = BitmapFactory.decodeFile(new File(dir, "saved_board.png").getPath());
        // The saved picture is the size of the display, which is not necessarily the size of the
        // paint view.
        assertEquals(board.activity.getWindowManager().getDefaultDisplay().getWidth(), saved.getWidth());
        assertEquals(board.activity.getWindowManager().getDefaultDisplay().getHeight(), saved.getHeight());
        assertEquals(Color.BLACK, saved.getPixel(160, 60));
        // The media store should now hold a row whose TITLE is the typed name.
        Cursor gallery = board.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.TITLE}, null, null, null);
        assertTrue(gallery.moveToFirst());
        assertEquals("saved_board", gallery.getString(0));
        gallery.close();
        // A toast confirms that the save succeeded.
        assertEquals(board.activity.getString(R.string.save_message), ShadowToast.getTextOfLatestToast());

        // Where no file can be written, nothing is handed back.
        assertNull(((PaintView) paint).save(new File(dir, "saved_board.png").getPath() + "/", "inside.png"));
    }

    @Test
    @Config(qualifiers = "w64dp")
    public void aSpectrumAsLargeAsItsPictureDraws() {
        View spectrum = new ColorSpectrumView(board.activity);
        // The view has no parent, so it is given an exact 64 by 16 size by hand before it is drawn
        // into a picture.
        spectrum.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(16, View.MeasureSpec.EXACTLY));
        spectrum.layout(0, 0, 64, 16);
        assertEquals(ORANGE, Board.picture(spectrum).getPixel(4, 12));
    }

    /** The open button, and the gallery's answer: the picked picture. */
    private Intent open(Uri picked) {
        board.view(R.id.open_btn).performClick();
        // The click must have started an activity for a result; its intent is taken so the
        // gallery's answer can be sent back to it.
        Intent pick = shadowOf(board.activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with the picked uri as the result data, as a gallery would answer.
        shadowOf(board.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return pick;
    }

    @Test
    public void openPutsAPickedPictureOntoTheBoard() throws Exception {
        // A picture in the gallery: the media store names its file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row makes the media store assign a file path; the DATA column read below
        // gives that path.
        Uri picked = board.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = board.activity.getContentResolver().query(picked,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File picture = new File(row.getString(0));
        row.close();
        // The media store does not create the directory, so it is made here before the file can be
        // written.
        picture.getParentFile().mkdirs();
        // A picture that does not decode leaves the board as it was.
        new FileOutputStream(picture).close();
        open(picked);
        // (50, 40) stays white, so nothing was drawn from the empty file.
        assertEquals(Color.WHITE, pixel(50, 40));

        // 100 by 80 px, so (50, 40) falls inside the picture once it is drawn at the board's
        // top-left.
        Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent pick = open(picked);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The same uri now decodes, and its red shows at (50, 40).
        assertEquals(Color.RED, pixel(50, 40));

        // The picture takes strokes like the blank board.
        startDrawing();
        // This stroke passes through (50, 40), drawing on top of the red picture.
        Board.stroke(paint, 10, 40, 50, 40, 90, 40);
        assertEquals(Color.BLACK, pixel(50, 40));
    }

    @Test
    public void moreAppsSearchesTheStore() throws Exception {
        board.view(R.id.info_btn).performClick();
        // The info dialog's more-apps button is what starts the store search.
        latestDialog().findViewById(R.id.more_app_btn).performClick();
        Intent search = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=pub:Examplesoft", search.getDataString());
    }
}
