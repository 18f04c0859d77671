// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.meter.record;

/**
 * One realtime reading, the meter's reply to command 0x49: b2 = SpO2 %, b3 = PI in tenths,
 * b4 = pulse.
 */
public class SpO2Record {
    private final int[] mRawRxCmd;
    private String mData;

    public SpO2Record(int[] rawRxCmd) {
        mRawRxCmd = rawRxCmd;
    }

    public int getSpO2() {
        return mRawRxCmd[2];
    }

    public int getPulse() {
        return mRawRxCmd[4];
    }

    /**
     * Drops the 0x51 header and the 0xA5 / checksum tail and keeps the rest as hex, e.g.
     * "49610c4800".
     */
    public String trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < mRawRxCmd.length - 2; i++) {
            sb.append(String.format("%02x", mRawRxCmd[i] & 0xFF));
        }
        mData = sb.toString();
        return mData;
    }
}
