package evtaza.white.board.lite.fb;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Base of the screen's dialog listeners: a failed or cancelled dialog is only logged, so a
 * subclass answers onComplete alone.
 */
public abstract class BaseDialogListener implements DialogListener {

    private static final String TAG = "BaseDialogListener";

    public void onFacebookError(FacebookError e) {
        Log.w(TAG, "Facebook error: " + e.getMessage());
    }

    public void onError(DialogError e) {
        Log.w(TAG, "Dialog error: " + e.getMessage());
    }

    public void onCancel() {
        Log.d(TAG, "Dialog cancelled");
    }
}
