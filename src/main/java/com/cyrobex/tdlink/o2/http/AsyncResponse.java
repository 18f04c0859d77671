/*
 * Callback that reports a finished job's success flag, status text and local file path.
 */
package com.cyrobex.tdlink.o2.http;

public interface AsyncResponse {
    void processFinish(Boolean status, String strStatus, String strLocalPath);
}
