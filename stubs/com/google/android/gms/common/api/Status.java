// Stands in for com.google.android.gms.common.api.Status of Google Play services (play-services-basement).
package com.google.android.gms.common.api;

/** The status of a call: 0 is success. */
public final class Status implements Result {
    /**
     * Unlike the Play services Status, this stub keeps no resolution PendingIntent, so it cannot
     * be resolved.
     */
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
