/*
 * A checked exception without a message; callers must catch or declare it.
 */
package com.cyrobex.tdlink.o2.exception;

/**
 * No meter address has been chosen for a BLE measurement.
 */
public class NeedSelectMeterException extends Exception {
    public NeedSelectMeterException() {
        super();
    }
}
