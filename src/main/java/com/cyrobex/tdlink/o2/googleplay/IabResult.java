/*
 * Holds one billing result code and a message that already carries the code's description from
 * IabHelper.getResponseDesc; success is decided by the code alone.
 */
package com.cyrobex.tdlink.o2.googleplay;

/**
 * Outcome of an in-app billing operation: a response code (a billing service code or one of the
 * helper's own negative codes) and a message. Only code 0 counts as success.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The description is appended once, here, so getMessage and toString both show it.
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + getMessage(); }
}
