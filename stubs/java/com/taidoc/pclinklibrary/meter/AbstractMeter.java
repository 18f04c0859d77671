// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.meter;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.util.Calendar;
import java.util.Date;

/**
 * A meter found on a connection by MeterManager.detectConnectedMeter.
 */
public abstract class AbstractMeter {
    protected final AndroidBluetoothConnection mConnection;
    protected final DeviceModel mDeviceModel;

    protected AbstractMeter(AndroidBluetoothConnection connection, DeviceModel deviceModel) {
        mConnection = connection;
        mDeviceModel = deviceModel;
    }

    public DeviceModel getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Sends command 0x33: b2 = month*32 + day (low 8 bits), b3 = (year-2000)*2 plus 1 from August
     * on, b4 = minute, b5 = hour.
     */
    public void setSystemClock(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR) - 2000;
        int[] cmd = {0x51, 0x33, (month * 32 + day) & 0xFF, year * 2 + (month > 7 ? 1 : 0),
                c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), 0xA3};
        int[] reply = mConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(cmd));
        if (reply[1] != 0x33) {
            throw new CommunicationTimeoutException();
        }
    }
}
