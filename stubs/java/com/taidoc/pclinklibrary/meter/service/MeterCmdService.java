// Stand-in for the vendor's meter SDK, which no registry serves: called members only, written from the app's callers.
package com.taidoc.pclinklibrary.meter.service;

public class MeterCmdService {

    /**
     * Returns a copy of the command with one more int: the sum of all its ints, low 8 bits only.
     * Example: 51 47 00 00 00 00 A3 gives 51 47 00 00 00 00 A3 3B. Values above 255 (the date
     * packing) are kept as given; the sum is the same after each is cut to a byte.
     */
    public static int[] appendOneByteCheckSumToCmd(int[] cmd) {
        int[] result = new int[cmd.length + 1];
        int sum = 0;
        for (int i = 0; i < cmd.length; i++) {
            result[i] = cmd[i];
            sum += cmd[i];
        }
        result[cmd.length] = sum & 0xFF;
        return result;
    }
}
