/*
 * Stand-in for the Facebook Android SDK's Facebook class (stubs/). The real SDK signs in through
 * Facebook's web dialog, which cannot load here, so sign-in is a plain stand-in: authorize()
 * issues a session itself. request() is a small working replacement of the server: a
 * "photos.upload" POST with a token that the sign-in issued keeps the photo in the folder named by
 * the system property facebook.uploads.dir (by default facebook-uploads under java.io.tmpdir) and
 * answers JSON with the photo's id and src; any other request answers an error.
 * Only the members that this project calls.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    /** How long a session that the stand-in sign-in issues stays valid. */
    private static final long SESSION_LIFETIME_MS = 60L * 60L * 1000L;

    /** Tokens issued by the sign-in and not logged out: the only ones the server accepts. */
    private static final Set<String> sIssuedTokens = Collections.synchronizedSet(new HashSet<String>());

    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
    }

    /**
     * Signs in at once with a new session; the listener hears of it on the main thread, as it
     * would after the real sign-in dialog.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        final String token = UUID.randomUUID().toString();
        final long expires = System.currentTimeMillis() + SESSION_LIFETIME_MS;
        sIssuedTokens.add(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setAccessToken(token);
                setAccessExpires(expires);
                Bundle values = new Bundle();
                values.putString("access_token", token);
                values.putString("expires_in", String.valueOf(SESSION_LIFETIME_MS / 1000L));
                listener.onComplete(values);
            }
        });
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        Util.clearCookies(context);
        if (mAccessToken != null) {
            sIssuedTokens.remove(mAccessToken);
        }
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    public String request(String graphPath, Bundle params, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        String token = params.getString("access_token");
        if (token == null || !sIssuedTokens.contains(token)) {
            return error("OAuthException", "Invalid OAuth access token.");
        }
        byte[] picture = params.getByteArray("picture");
        if (graphPath != null || !"POST".equals(httpMethod)
                || !"photos.upload".equals(params.getString("method")) || picture == null) {
            return error("GraphMethodException", "Unsupported request.");
        }
        File dir = new File(System.getProperty("facebook.uploads.dir",
                new File(System.getProperty("java.io.tmpdir"), "facebook-uploads").getPath()));
        dir.mkdirs();
        File photo = File.createTempFile("photo", ".jpg", dir);
        FileOutputStream out = new FileOutputStream(photo);
        try {
            out.write(picture);
        } finally {
            out.close();
        }
        String name = photo.getName();
        try {
            return new JSONObject()
                    .put("pid", name.substring(0, name.length() - ".jpg".length()))
                    .put("src", photo.toURI().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String error(String type, String message) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("type", type).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
