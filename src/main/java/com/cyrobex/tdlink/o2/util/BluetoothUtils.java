/*
 * Holds the meter's service and characteristic UUIDs and one callback for received data, as static
 * fields shared by the whole process.
 */
package com.cyrobex.tdlink.o2.util;

import com.cyrobex.tdlink.o2.interfaces.OnBLEDataCallback;

import java.util.UUID;

/**
 * The meter's GATT ids and the shared data callback.
 */
public class BluetoothUtils {
    /**
     * Placeholders: the meter's real GATT service and command/notify characteristic ids are not
     * in the source. Read them from a meter's GATT table before testing on hardware.
     */
    public static UUID UUID_S_EXTRA = UUID.fromString("fb156cac-a9b6-43d6-b4a1-a8a7c0fed69f");
    public static UUID UUID_S_EXTRA_C = UUID.fromString("9eb2d22c-2569-488e-98a9-7867a39231b9");

    /**
     * Null until some code assigns it; every reader shares whichever callback was assigned last.
     */
    public static OnBLEDataCallback bleDataCallBack;
}
