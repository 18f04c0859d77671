/*
 * Event posted by HttpAsyncTask after a record list upload, with the uploaded file name as its
 * message.
 */
package com.cyrobex.tdlink.o2.model;

/**
 * Posted when the record sync list has been uploaded.
 */
public class UpdateSyncEvent {
    private String msg;

    public UpdateSyncEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
