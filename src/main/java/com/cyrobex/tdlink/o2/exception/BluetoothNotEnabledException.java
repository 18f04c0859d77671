/*
 * A checked exception with no message or cause; callers must catch or declare it.
 */
package com.cyrobex.tdlink.o2.exception;

/**
 * Bluetooth is off, so the meter cannot be reached.
 */
public class BluetoothNotEnabledException extends Exception {
    public BluetoothNotEnabledException() {
        super();
    }
}
