package com.cyrobex.tdlink.o2.googleplay;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (an error).
 */
public class IabException extends Exception {
    /**
     * The result this exception carries; the Exception message is taken from it.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * Every constructor ends here, and r is read right away, so it must not be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
