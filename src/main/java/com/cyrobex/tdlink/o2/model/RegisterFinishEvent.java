/*
 * Event object carrying one message string, given at construction and replaceable through setMeg.
 */
package com.cyrobex.tdlink.o2.model;

public class RegisterFinishEvent {
    private String msg;

    public RegisterFinishEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMeg(String msg) {
        this.msg = msg;
    }
}
