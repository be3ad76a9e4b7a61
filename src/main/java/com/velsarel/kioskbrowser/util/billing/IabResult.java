/*
 * Stand-in for Google Play in-app billing, which this build cannot reach: the outcome of a
 * billing call, a response code and a message. Response 0 is success.
 */
package com.velsarel.kioskbrowser.util.billing;

public class IabResult {
    public static final int RESPONSE_OK = 0;
    /**
     * Billing cannot be had on this build, so nothing can be bought.
     */
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
