// Stand-in for a Graph API error (code and message) in a GraphResponse.
package com.facebook;

public class FacebookRequestError {
    /** Graph's code for an invalid, expired or revoked access token. */
    public static final int INVALID_TOKEN = 190;

    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // HttpStatus is always 400 here; the SDK reports the response's own status.
        return "{HttpStatus: 400, errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
