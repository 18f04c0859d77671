// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
// This class is the device side of the stand-in connection: a small pulse oximeter that answers
// the 8-byte command frames the app sends (51 cmd b2 b3 b4 b5 A3 sum) with reply frames
// (51 cmd b2 b3 b4 b5 A5 sum); the sum is bytes 0..6, low 8 bits.
package com.taidoc.pclinklibrary.connection;

public class FakeMeter {
    // What the meter reports; tests may change them.
    public int projectCode = 0x3261;
    public int subModel = 'A';
    public int userCount = 1;
    public int[] serial1 = {0x78, 0x56, 0x34, 0x12}; // b2..b5 of the 0x28 reply
    public int[] serial2 = {0xF0, 0xDE, 0xBC, 0x9A}; // b2..b5 of the 0x27 reply
    public int firmwareVersion = 8;
    public int firmwareFlags = 0;
    public int batteryMv = 3088;
    public int spo2 = 97;
    public int pi = 12;      // tenths
    public int pulse = 72;
    // Stored records: {month*32+day, (year-2000)*2 + (month>7), minute, hour, SpO2, PI, pulse}.
    public int[][] records = {
            {(1 * 32 + 15) & 0xFF, 24 * 2, 30, 22, 96, 11, 70},
            {(1 * 32 + 16) & 0xFF, 24 * 2, 10, 7, 95, 10, 66}};

    // What the app has set.
    public int monitorSwitch;
    public int monitorConfig;
    public int[] clock = new int[4];
    public boolean poweredOff;

    /**
     * The reply to one command frame, or null when the meter does not answer (not a frame,
     * wrong checksum, unknown command).
     */
    public int[] answer(int[] cmd) {
        if (cmd == null || cmd.length < 8 || (cmd[0] & 0xFF) != 0x51 || (cmd[7] & 0xFF) != sum(cmd)) {
            return null;
        }
        int code = cmd[1] & 0xFF;
        switch (code) {
            case 0x24: // project code
                return frame(code, projectCode & 0xFF, projectCode >> 8, subModel, userCount);
            case 0x2B: // record count
                return frame(code, records.length & 0xFF, records.length >> 8, 0, 0);
            case 0x25: // record, first half: date and time
            case 0x26: { // record, second half: SpO2, PI, pulse
                int index = (cmd[2] & 0xFF) | ((cmd[3] & 0xFF) << 8);
                if (index >= records.length) {
                    return frame(code, 0, 0, 0, 0);
                }
                int[] r = records[index];
                return code == 0x25 ? frame(code, r[0], r[1], r[2], r[3]) : frame(code, r[4], r[5], r[6], 0);
            }
            case 0x28: // serial number, first half
                return frame(code, serial1[0], serial1[1], serial1[2], serial1[3]);
            case 0x27: // serial number, second half
                return frame(code, serial2[0], serial2[1], serial2[2], serial2[3]);
            case 0x33: // set date and time
                for (int i = 0; i < 4; i++) {
                    clock[i] = cmd[2 + i] & 0xFF;
                }
                return frame(code, 0, 0, 0, 0);
            case 0x49: // one realtime reading
                return frame(code, spo2, pi, pulse, 0);
            case 0x29: // firmware version
                return frame(code, 0, 0, firmwareFlags, firmwareVersion);
            case 0x47: // monitor switch: 0 stops, anything else starts
                monitorSwitch = cmd[2] & 0xFF;
                return frame(code, monitorSwitch, 0, 0, 0);
            case 0x3A: // monitor config
                monitorConfig = cmd[2] & 0xFF;
                return frame(code, monitorConfig, 0, 0, 0);
            case 0x46: // battery, mV low byte first in b4 b5
                return frame(code, 0, 0, batteryMv & 0xFF, batteryMv >> 8);
            case 0x39: // BLE status
                return frame(code, cmd[2] & 0xFF, cmd[3] & 0xFF, cmd[4] & 0xFF, cmd[5] & 0xFF);
            case 0x50: // power off
                poweredOff = true;
                return frame(code, 0, 0, 0, 0);
            default:
                return null;
        }
    }

    /**
     * The 0x61 frame the meter streams once a second while monitoring: b2 SpO2, b3 PI, b4 pulse,
     * b5 AC gain 3.
     */
    public int[] realtimeFrame() {
        return frame(0x61, spo2, pi, pulse, 0x03);
    }

    public static int[] frame(int code, int b2, int b3, int b4, int b5) {
        int[] f = {0x51, code & 0xFF, b2 & 0xFF, b3 & 0xFF, b4 & 0xFF, b5 & 0xFF, 0xA5, 0};
        f[7] = sum(f);
        return f;
    }

    private static int sum(int[] f) {
        int s = 0;
        for (int i = 0; i < 7; i++) {
            s += f[i] & 0xFF;
        }
        return s & 0xFF;
    }
}
