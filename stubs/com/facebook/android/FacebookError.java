/*
 * Stand-in for the Facebook Android SDK's FacebookError (stubs/): an error answer of the server,
 * as Util.parseJson reports it. Only the members that this project calls.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
