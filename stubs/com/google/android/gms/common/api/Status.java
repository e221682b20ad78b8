// Stand-in for Google Play services' Status (result status with a message).
package com.google.android.gms.common.api;

public final class Status {
    private final boolean success;
    private final String message;

    public Status(boolean success, String message) { this.success = success; this.message = message; }

    public boolean isSuccess() { return success; }

    public String getStatusMessage() { return message; }

    @Override public String toString() { return "Status{success=" + success + ", message=" + message + "}"; }
}
