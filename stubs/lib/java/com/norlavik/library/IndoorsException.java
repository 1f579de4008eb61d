/*
 * Stand-in for the indoor-positioning SDK's IndoorsException (the SDK cannot be had): an error the
 * SDK reports to the app's callbacks, with a code telling what failed.
 */
package com.norlavik.library;

public class IndoorsException extends Exception {

    /** The licence check refused the API key or could not be made. */
    public static final int ERROR_LICENCE = 1;
    /** A building map could not be read or cached. */
    public static final int ERROR_BUILDING = 2;
    /** No route could be found. */
    public static final int ERROR_ROUTING = 3;

    private final int errorCode;

    public IndoorsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public IndoorsException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
