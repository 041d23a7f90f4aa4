/*
 * Stand-in for the Facebook Android SDK's DialogError (stubs/): a failure of the sign-in dialog,
 * which the stand-in sign-in never has. Only what this project names.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
}
