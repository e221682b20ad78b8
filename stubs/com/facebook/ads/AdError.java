// Stand-in for Audience Network's AdError: code and message of a failed load.
package com.facebook.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() { return message; }
}
