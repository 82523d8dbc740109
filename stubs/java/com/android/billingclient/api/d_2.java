package com.android.billingclient.api;

/**
 * Stand-in (the Play billing library is not served here) for the result object the billing client
 * hands to its listener together with the purchase list: a response code and a message. Only what
 * the app reads is kept.
 */
public final class d_2 {
    private final int responseCode;
    private final String debugMessage;

    public d_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
