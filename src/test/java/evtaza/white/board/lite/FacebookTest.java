/*
 * Each test draws a line and saves it through the save dialog's neutral button. It checks that the
 * screen started is FacebookLoginActivity, then runs that activity with the same intent. The
 * uploads directory is set through a system property to a per-test temporary folder before the
 * board is created, and uploads are counted as files appearing in that folder. A session stored by
 * one opening is restored by the next opening within the same test, which the second test relies
 * on.
 */
package evtaza.white.board.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.facebook.android.Facebook;

import evtaza.white.board.lite.fb.SessionEvents;
import evtaza.white.board.lite.fb.SessionStore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a saved board on Facebook, started from the board's save dialog as a person starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private Board board;

    @Before
    public void openBoard() throws Exception {
        // Set before the board is created and cleared in closeBoard, so no later test sees this
        // folder.
        System.setProperty("facebook.uploads.dir", uploads.getRoot().getPath());
        SessionEvents.clearAuthListener();   // the listeners of earlier tests' screens
        board = new Board();
    }

    @After
    public void closeBoard() {
        board.close();
        System.clearProperty("facebook.uploads.dir");
    }

    /** Saves the board with the save dialog's Facebook button: the screen it starts. */
    private Intent share() throws InterruptedException {
        Board.tap(board.view(R.id.tap_to_draw_view), 10, 10);
        Board.stroke(board.view(R.id.paint_view), 40, 60, 160, 60, 280, 60);
        board.view(R.id.save_btn).performClick();
        // The neutral button of the save dialog is the Facebook button.
        Board.answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent intent = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static FacebookLoginActivity open(Intent intent) {
        // setup runs the activity through create, start and resume; idle then runs the main-thread
        // work that queued.
        FacebookLoginActivity screen = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
        Board.idle();
        return screen;
    }

    /** Waits for the uploads to come to the count, then a while more to see that no more come. */
    private File[] uploaded(final int count) throws InterruptedException {
        // Waits up to 10 s for at least count files. For count 0 this returns at once, so only the
        // 1 s sleep below catches an unexpected upload.
        Board.await(10000, () -> uploads.getRoot().listFiles().length >= count);
        Thread.sleep(1000);
        File[] photos = uploads.getRoot().listFiles();
        // Checking the exact count after the pause makes a duplicate or late upload fail the test.
        assertEquals(count, photos.length);
        return photos;
    }

    private String storedToken() {
        // A new Facebook object restored from SessionStore shows which token is currently saved
        // for the app id.
        Facebook stored = new Facebook(FacebookLoginActivity.APP_ID);
        SessionStore.restore(stored, board.activity);
        return stored.getAccessToken();
    }

    @Test
    public void signInUploadsTheSavedBoard() throws Exception {
        FacebookLoginActivity screen = open(share());
        File[] photos = uploaded(1);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        // The board is uploaded as a JPEG at the display's size, although the board itself was
        // saved as a PNG.
        assertEquals("image/jpeg", size.outMimeType);
        assertEquals(board.activity.getWindowManager().getDefaultDisplay().getWidth(), size.outWidth);
        assertEquals(board.activity.getWindowManager().getDefaultDisplay().getHeight(), size.outHeight);
        assertEquals(screen.getString(R.string.facebook_login_success), ShadowToast.getTextOfLatestToast());
        // After a successful upload the login screen finishes on its own.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoredSessionAsksToPublishOrToSignInAnew() throws Exception {
        Intent share = share();
        open(share);
        uploaded(1);
        String firstToken = storedToken();

        // The same intent a second time: the stored session now makes the screen ask before
        // publishing.
        FacebookLoginActivity publish = open(share);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(publish.getString(R.string.facebook_confirm), shadowOf(ask).getMessage().toString());
        // The positive button publishes with the stored session, giving the second upload.
        Board.answer(ask, DialogInterface.BUTTON_POSITIVE);
        uploaded(2);
        assertTrue(publish.isFinishing());

        open(share);
        // The negative button signs in anew, which uploads a third time and stores a different
        // token.
        Board.answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        uploaded(3);
        assertNotEquals(firstToken, storedToken());
    }

    @Test
    public void aPictureThatDoesNotDecodeUploadsNothing() throws Exception {
        Intent share = share();
        // The intent names the saved file in its "Image_Path_Name" extra; deleting that file
        // leaves nothing to decode.
        new File(share.getStringExtra("Image_Path_Name")).delete();
        open(share);
        uploaded(0);
    }
}
