// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.meter;

/**
 * The model a meter reports for command 0x24.
 */
public class DeviceModel {
    private final String mProjectCode;

    public DeviceModel(String projectCode) {
        mProjectCode = projectCode;
    }

    /**
     * Four hex digits, high byte first, e.g. "3261".
     */
    public String getProjectCode() {
        return mProjectCode;
    }
}
