// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {
    public NotSupportBluetoothException() {
        super();
    }
}
