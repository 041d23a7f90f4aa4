package evtaza.white.board.lite.fb;

import java.util.LinkedList;

/**
 * Tells the registered listeners that a sign-in succeeded or failed, and that a sign-out began or
 * finished.
 */
public class SessionEvents {

    private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
    private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

    public static void addAuthListener(AuthListener listener) {
        mAuthListeners.add(listener);
    }

    public static void clearAuthListener() {
        mAuthListeners.clear();
    }

    public static void addLogoutListener(LogoutListener listener) {
        mLogoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
            listener.onLogoutFinish();
        }
    }

    public static interface AuthListener {

        public void onAuthSucceed();

        public void onAuthFail(String error);
    }

    public static interface LogoutListener {

        public void onLogoutBegin();

        public void onLogoutFinish();
    }
}
