// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
// The app only declares a field of this type.
package com.taidoc.pclinklibrary.util;

public class BleUtils {
}
