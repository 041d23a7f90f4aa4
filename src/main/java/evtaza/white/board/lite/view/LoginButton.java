package evtaza.white.board.lite.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import evtaza.white.board.lite.R;
import evtaza.white.board.lite.fb.SessionEvents;
import evtaza.white.board.lite.fb.SessionStore;

import java.io.IOException;

/**
 * Signs in to or out of Facebook. A sign-in saves the session and tells SessionEvents' auth
 * listeners; a failed one tells them the error.
 */
public class LoginButton extends ImageButton {

    private static final String TAG = "LoginButton";

    private Facebook mFb;
    private String[] mPermissions;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Without a valid session the sign-in starts at once with these permissions, since the screen
     * keeps the button hidden; a click then signs in or out.
     */
    public void init(Facebook fb, String[] permissions) {
        mFb = fb;
        mPermissions = permissions;
        updateImage();
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mFb.isSessionValid()) {
                    logout();
                }
                else {
                    login();
                }
            }
        });
        if (!fb.isSessionValid()) {
            login();
        }
    }

    private void login() {
        mFb.authorize((Activity) getContext(), mPermissions, new LoginDialogListener());
    }

    private void logout() {
        SessionEvents.onLogoutBegin();
        try {
            mFb.logout(getContext());
        }
        catch (IOException e) {
            Log.w(TAG, "Logout failed: " + e.getMessage());
        }
        SessionStore.clear(getContext());
        updateImage();
        SessionEvents.onLogoutFinish();
    }

    private void updateImage() {
        setImageResource(mFb.isSessionValid() ? R.drawable.logout : R.drawable.login);
    }

    private final class LoginDialogListener implements DialogListener {

        public void onComplete(Bundle values) {
            SessionStore.save(mFb, getContext());
            updateImage();
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            SessionEvents.onLoginError("Login cancelled");
        }
    }
}
