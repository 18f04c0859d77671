// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.meter.util;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.exceptions.NotSupportMeterException;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.DeviceModel;
import com.taidoc.pclinklibrary.meter.record.SpO2Record;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

public class MeterManager {

    /**
     * Asks the meter for its project code (0x24); NotSupportMeterException if the reply is not
     * an answer to it.
     */
    public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
        int[] reply = connection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(
                new int[]{0x51, 0x24, 0x00, 0x00, 0x00, 0x00, 0xA3}));
        if (reply[1] != 0x24) {
            throw new NotSupportMeterException();
        }
        String projectCode = String.format("%02x%02x", reply[3], reply[2]);
        return new AbstractMeter(connection, new DeviceModel(projectCode)) {
        };
    }

    /**
     * Reads one realtime reading (0x49).
     */
    public static SpO2Record getMeasurementCmdForSpO2(AndroidBluetoothConnection connection) {
        int[] reply = connection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(
                new int[]{0x51, 0x49, 0x00, 0x00, 0x00, 0x00, 0xA3}));
        if (reply[1] != 0x49) {
            throw new CommunicationTimeoutException();
        }
        return new SpO2Record(reply);
    }
}
