/*
 * Shares an image to Facebook: the activity takes an image path from its launching intent,
 * restores any saved session, and then either asks the user to publish with that account or lets
 * them log in anew. Once a session is valid, publish decodes the image file on a new thread,
 * compresses it to JPEG and posts it through the asynchronous runner with the photos.upload
 * method. The activity finishes right after starting that thread. The Facebook object, the runner,
 * the resources and the toast are fields set in onCreate and shared by the dialog buttons and the
 * inner listener classes. Static helpers escape text for HTML and URLs, and other helpers read a
 * publish reply and turn a bitmap into pixel indexes.
 */
package evtaza.white.board.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import evtaza.white.board.lite.fb.BaseDialogListener;
import evtaza.white.board.lite.fb.BaseRequestListener;
import evtaza.white.board.lite.fb.SessionEvents;
import evtaza.white.board.lite.fb.SessionStore;
import evtaza.white.board.lite.view.LoginButton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends Activity {

    private static final String TAG = "FacebookLoginActivity";

    // Your Facebook Application ID must be set before running this example

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Passed to the login button in both places it is set up, so each fresh login asks for these
     * publishing, reading and photo rights.
     */
    private static final String[] PERMISSIONS = new String[]{
        "publish_stream",
        "read_stream",
        "offline_access",
        "user_photos",
        "publish_checkins",
        "publish_actions",
    };

    private LoginButton mLoginButton;

    /**
     * Path of the image to upload. onCreate replaces it with the intent extra, and only the upload
     * thread in publish reads it.
     */
    private String mStrImagePathName = "";

    /**
     * Runs Graph and REST requests off the calling thread and hands each reply to one of the
     * BaseRequestListener subclasses below.
     */
    private AsyncFacebookRunner mAsyncRunner;
    private Facebook mFacebook;

    private Resources mResources;
    /**
     * A single toast reused by showToast, so each new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast mToast;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook);

        mLoginButton = (LoginButton) findViewById(R.id.login);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Create the Facebook Object using the app id.
        mFacebook = new Facebook(APP_ID);

        // Instantiate the asynrunner object for asynchronous api calls.
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        mResources = getResources();

        // Get extra data
        if (getIntent() != null) {
            // getStringExtra returns null when the key is absent, so the empty default is lost in
            // that case too.
            mStrImagePathName = getIntent().getStringExtra(
                    "Image_Path_Name");
        }

        // restore session if one exists
        SessionStore.restore(mFacebook, this);

        // hide login button
        mLoginButton.setVisibility(View.INVISIBLE);

        // A restored valid session skips login and goes straight to the confirm dialog. Otherwise
        // the listeners are registered before the button is set up, so a later login success or
        // failure reaches SampleAuthListener.
        if (mFacebook.isSessionValid()) {
            onPublishConfirm();
        }
        else {
            SessionEvents.addAuthListener(new SampleAuthListener());
            SessionEvents.addLogoutListener(new SampleLogoutListener());
            mLoginButton.init(mFacebook, PERMISSIONS);
        }
    }

    private void showToast(final String text) {
        // Posting to the UI thread lets callbacks that arrive on other threads show messages.
        // Cancelling first makes the new text replace the current one at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                    mToast.setText(text);
                    mToast.show();
                }
            }
        });
    }
    
    /**
     * Asks whether to publish with the restored account. The dialog is not cancelable, so Back
     * cannot dismiss it without a choice being made.
     */
    private void onPublishConfirm() {
        // New alert dialog
        final String title = mResources.getString(R.string.app_name);
        final String msg = mResources.getString(R.string.facebook_confirm);
        final String yes_btn = mResources
                .getString(R.string.facebook_confirm_publish);
        final String no_btn = mResources
                .getString(R.string.facebook_confirm_new_account);

        new AlertDialog.Builder(FacebookLoginActivity.this).setTitle(title).setMessage(msg)
                .setPositiveButton(yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        publish(FacebookLoginActivity.this);
                        showToast(mResources
                                .getString(R.string.facebook_login_success));
                        // finish runs as soon as the upload thread has started. The upload goes on
                        // after the activity closes, and its result only reaches the log.
                        finish();
                    }
                })
                .setNegativeButton(no_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLoginButton.setVisibility(View.INVISIBLE);
                        // A null token makes isSessionValid false, so the button must run a new
                        // login rather than reuse the old account. Cookies and the stored session
                        // are cleared as well, so the old account cannot come back on the next
                        // launch.
                        mFacebook.setAccessToken(null);
                        mFacebook.setAccessExpires(0);
                        Util.clearCookies(FacebookLoginActivity.this);
                        SessionStore.clear(FacebookLoginActivity.this);
                        SessionEvents.clearAuthListener();
                        SessionEvents.addAuthListener(new SampleAuthListener());
                        SessionEvents
                                .addLogoutListener(new SampleLogoutListener());
                        mLoginButton.init(mFacebook, PERMISSIONS);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Receives login outcomes after the button flow: success publishes and closes the activity,
     * failure shows the network error and closes it. The mResources check skips both when onCreate
     * has not yet set the fields.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        public void onAuthSucceed() {
            if (mResources != null) {
                publish(FacebookLoginActivity.this);
                showToast(mResources
                        .getString(R.string.facebook_login_success));
                finish();
            }
        }

        public void onAuthFail(String error) {
            if (mResources != null) {
                showToast(mResources.getString(R.string.facebook_error_network));
                finish();
            }
        }
    }

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }

        public void onLogoutFinish() {
        }
    }

    // Add ascii to html tag
    public static String transformToHTML(String strText) {
        // Output is ASCII letters, digits, spaces and a "<br />" for each newline. Every other
        // character at or above 32 becomes a numeric entity of at least three digits, and the other
        // control characters are dropped.
        StringBuffer strToHTML = new StringBuffer(strText);

        // substitute ascii code to html tag
        int asciiCode = 0;
        String strCode = "";
        // i advances by hand. A dropped character leaves i in place so the next one shifts into
        // it, and an inserted entity is stepped over whole. For example, a tab followed by "a&"
        // gives "a&#038;".
        for (int i = 0; i < strToHTML.length();) {
            asciiCode = strToHTML.charAt(i);
            // Carriage returns, tabs and the other codes below 32 are removed; the newline is kept
            // for the second pass.
            if (asciiCode < 32 && asciiCode != '\n') {
                strToHTML.replace(i, i + 1, "");
                continue;
            }
            else if (asciiCode == 32 || asciiCode == '\n') {
                i = i + 1;
                continue;
            }
            else if ((asciiCode >= 48 && asciiCode <= 57)
                    || (asciiCode >= 65 && asciiCode <= 90)
                    || (asciiCode >= 97 && asciiCode <= 122)) {
                i = i + 1;
                continue;
            }
            else {
                strCode = String.valueOf(asciiCode);
                String strDummyStr = "";
                // The code is zero-padded to three digits, so '&' (38) becomes "&#038;". The whole
                // entity, "&#", the digits and ";", is skipped.
                if (strCode.length() == 1) {
                    strDummyStr = "00";
                }
                else if (strCode.length() == 2) {
                    strDummyStr = "0";
                }
                strToHTML.replace(i, i + 1,
                        "&#" + strDummyStr + strCode + ";");
                // The entity is 3 + pad + digits long: "&#038;" is 3 + 1 + 2 = 6. The euro sign,
                // code 8364, needs no pad and gives "&#8364;", which is 3 + 0 + 4 = 7.
                i = i + 3 + strDummyStr.length() + strCode.length();
                continue;
            }
        }

        // substitute all "\n" to "<br />", once the text is escaped, so that the tags stay tags
        for (int i = 0; i < strToHTML.length(); i++) {
            // After a replacement, i moves one step into "<br />", which holds no newline, so the
            // scan goes on correctly. For example, "a\nb" becomes "a<br />b".
            if (strToHTML.charAt(i) == '\n') {
                strToHTML.replace(i, i + 1, "<br />");
            }
        }

        return new String(strToHTML);
    }

    // Add any illegal character to the URL
    public static String transformToURL(String strText) {
        // Percent-encodes a fixed set of characters with their two-digit hex code. Everything else
        // is copied unchanged, including letters, digits, '-', '.', '_', '!', '$', '*', newlines
        // and non-ASCII characters. Skipping three places after each escape keeps the inserted '%'
        // from being escaped again, so "a b%" becomes "a%20b%25".
        StringBuffer strToURL = new StringBuffer(strText);
        for (int i = 0; i < strToURL.length();) {
            switch (strToURL.charAt(i)) {
                case '\t':
                    strToURL.replace(i, i + 1, "%09");
                    i = i + 3;
                    break;

                case ' ':
                    strToURL.replace(i, i + 1, "%20");
                    i = i + 3;
                    break;

                case '#':
                    strToURL.replace(i, i + 1, "%23");
                    i = i + 3;
                    break;

                case '%':
                    strToURL.replace(i, i + 1, "%25");
                    i = i + 3;
                    break;

                case '&':
                    strToURL.replace(i, i + 1, "%26");
                    i = i + 3;
                    break;

                case '+':
                    strToURL.replace(i, i + 1, "%2B");
                    i = i + 3;
                    break;

                case ',':
                    strToURL.replace(i, i + 1, "%2C");
                    i = i + 3;
                    break;

                case '(':
                    strToURL.replace(i, i + 1, "%28");
                    i = i + 3;
                    break;

                case ')':
                    strToURL.replace(i, i + 1, "%29");
                    i = i + 3;
                    break;

                case '/':
                    strToURL.replace(i, i + 1, "%2F");
                    i = i + 3;
                    break;

                case ':':
                    strToURL.replace(i, i + 1, "%3A");
                    i = i + 3;
                    break;

                case ';':
                    strToURL.replace(i, i + 1, "%3B");
                    i = i + 3;
                    break;

                case '<':
                    strToURL.replace(i, i + 1, "%3C");
                    i = i + 3;
                    break;

                case '>':
                    strToURL.replace(i, i + 1, "%3E");
                    i = i + 3;
                    break;

                case '?':
                    strToURL.replace(i, i + 1, "%3F");
                    i = i + 3;
                    break;

                case '@':
                    strToURL.replace(i, i + 1, "%40");
                    i = i + 3;
                    break;

                case '^':
                    strToURL.replace(i, i + 1, "%5E");
                    i = i + 3;
                    break;

                case '{':
                    strToURL.replace(i, i + 1, "%7B");
                    i = i + 3;
                    break;

                case '|':
                    strToURL.replace(i, i + 1, "%7C");
                    i = i + 3;
                    break;

                case '}':
                    strToURL.replace(i, i + 1, "%7D");
                    i = i + 3;
                    break;

                case '"':
                    strToURL.replace(i, i + 1, "%22");
                    i = i + 3;
                    break;

                case '[':
                    strToURL.replace(i, i + 1, "%5B");
                    i = i + 3;
                    break;

                case ']':
                    strToURL.replace(i, i + 1, "%5D");
                    i = i + 3;
                    break;

                case '~':
                    strToURL.replace(i, i + 1, "%7E");
                    i = i + 3;
                    break;

                case '\'':
                    strToURL.replace(i, i + 1, "%27");
                    i = i + 3;
                    break;

                case '=':
                    strToURL.replace(i, i + 1, "%3D");
                    i = i + 3;
                    break;

                default:
                    i++;
                    break;
            }
        }
        return new String(strToURL);
    }

    /**
     * Reads a publish reply, and null or empty input counts as failure. A non-HTML reply counts as
     * success unless it contains "error" anywhere, which also covers "error_code". An HTML reply
     * always counts as failure, and a code of 102 or 200 read from it also logs the Facebook
     * session out.
     */
    private boolean decodePublishReturn(String strRet) {
        if (strRet != null && strRet.length() > 0) {
            if (!strRet.contains("<HTML>") && !strRet.contains("<html>")) {
                if (strRet.contains("error_code")
                        || strRet.contains("error")) {
                    return false;
                }
                return true;
            }
            else {
                // Takes the characters at positions 6 to 8 as the code. A reply shorter than nine
                // characters makes substring throw, and non-digits there make parseInt throw
                // NumberFormatException.
                String checkCode = strRet.substring(6, 9);
                int errorCode = Integer.parseInt(checkCode);
                switch (errorCode) {
                    case 102:
                    case 200:
                        try {
                            // A failed logout returns false at once; a successful one breaks out
                            // of the switch and also returns false below.
                            mFacebook.logout(this);
                        }
                        catch (MalformedURLException e) {
                            e.printStackTrace();
                            return false;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                        break;
                }
                return false;
            }

        }
        return false;
    }

    /**
     * When a dialog completes with a post_id, fetches that post through the runner. Without a
     * post_id it does nothing.
     */
    public class SampleDialogListener extends BaseDialogListener {
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            if (postId != null) {
                mAsyncRunner.request(postId, new WallPostRequestListener());
            }
        }
    }

    /**
     * Parses the fetched post and reads its message field. A missing field, a parse error, a
     * Facebook error or a transport failure is ignored without any message.
     */
    public class WallPostRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            try {
                JSONObject json = Util.parseJson(response);
                json.getString("message");
            }
            catch (JSONException e) {
            }
            catch (FacebookError e) {
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }
    }

    /**
     * Only compares the reply with "true". None of its callbacks change any state.
     */
    public class WallPostDeleteListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            if (response.equals("true")) {
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }
    }

    /**
     * Checks that a reply parses as JSON and carries no Facebook error, and ignores the outcome
     * either way.
     */
    public class SampleRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            try {
                // process the response here: (executed in background thread)
                Util.parseJson(response);
            }
            catch (JSONException e) {
            }
            catch (FacebookError e) {
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }
    }

    /**
     * Reports the photos.upload reply to the log. It logs the "src" field on success, or logs a
     * warning when the reply is not JSON, lacks "src" or carries a Facebook error. Transport
     * failures are ignored.
     */
    public class SampleUploadListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            try {
                // process the response here: (executed in background thread)
                Log.d("FB", "Response: " + response);
                JSONObject json = Util.parseJson(response);
                final String src = json.getString("src");
                Log.d("FB", src);
                Log.d("FB", "Upload Image to FB Successful");
            }
            catch (JSONException e) {
                Log.w("FB", "JSON Error in response");
            }
            catch (FacebookError e) {
                Log.w("FB", "Facebook Error: " + e.getMessage());
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }
    }

    /**
     * Returns true once the upload thread has started, not when Facebook accepts the photo. It
     * returns false when there is no valid session.
     */
    public boolean publish(Context callingContext) {
        boolean isPostSucceed = false;

        if (mFacebook.isSessionValid()) {

            try {

                Thread uploadThread = new Thread(new Runnable() {
                    public void run() {
                        try {

                            Log.d("FB", "Upload Image to FB");

                            // decodeFile returns null for a path it cannot decode, and the
                            // exception that compress then throws is caught and printed inside the
                            // thread.
                            Bitmap bmp = BitmapFactory
                                    .decodeFile(mStrImagePathName);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                                    stream);
                            byte[] bytes = stream.toByteArray();
                            Bundle bundle = new Bundle();
                            bundle.putString("access_token",
                                    mFacebook.getAccessToken());
                            bundle.putString("method", "photos.upload");
                            bundle.putByteArray("picture", bytes);

                            // A null graph path with a "method" key makes the runner send a REST
                            // API call rather than a Graph request. The reply goes to
                            // SampleUploadListener on the runner's thread.
                            mAsyncRunner.request(null, bundle, "POST",
                                    new SampleUploadListener(), null);
                            // The JPEG bytes have already been copied into the bundle, so the
                            // bitmap's memory can be freed before the request completes.
                            bmp.recycle();

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                uploadThread.start();
                isPostSucceed = true;
            }
            catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }

        }

        return isPostSucceed;
    }

    /**
     * Writes, as ints, the index (y * width + x) of every pixel of the bitmap
     * that is not opaque white (0xFFFFFFFF).
     *
     * @param bmp
     * @return the written bytes, or null on failure
     */
    public byte[] getBytesFromBitmap(Bitmap bmp) {

        byte[] bytesOfBitmap = null;

        try {

            int iHeight = bmp.getHeight();
            int iWidth = bmp.getWidth();
            int[] iPixels = new int[iWidth * iHeight];
            bmp.getPixels(iPixels, 0, iWidth, 0, 0, iWidth, iHeight);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < iPixels.length; i++) {
                // Color.WHITE is opaque white, so a half-transparent white pixel is still written.
                // Each writeInt adds four big-endian bytes: in a 2 by 2 bitmap whose only
                // non-white pixel is at x 1, y 1, the index is 1 * 2 + 1 = 3 and the output is 00
                // 00 00 03.
                if (iPixels[i] != Color.WHITE) {
                    dos.writeInt(i);
                    dos.flush();
                }
            }

            baos.flush();
            // An all-white bitmap gives an empty array, not null. Null comes back only when an
            // exception is caught, such as from a null bmp.
            bytesOfBitmap = baos.toByteArray();

        }
        catch (Exception ex) {

        }

        return bytesOfBitmap;

    }

    /**
     * Returning true consumes Menu and Search presses so they do nothing here. Other keys,
     * including Back, get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // disable Menu & Search button when it is clicked
        if (KeyEvent.KEYCODE_MENU == keyCode
                || KeyEvent.KEYCODE_SEARCH == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // <--- Implement Flurry Code
    @Override
    protected void onStart() {
        super.onStart();
        // Opening the Flurry session in onStart and ending it in onStop keeps it open only while
        // the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    // -----Implement Flurry Code --->
}
