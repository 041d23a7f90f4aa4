package evtaza.white.board.lite.fb;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

/**
 * Base of the screen's request listeners; each of them answers every callback itself.
 */
public abstract class BaseRequestListener implements RequestListener {
}
