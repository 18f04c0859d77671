/*
 * Formats and reads bytes of meter frames without Java's sign extension of byte values.
 */
package com.cyrobex.tdlink.o2.util;

/**
 * Byte helpers for the meter frames.
 */
public class ByteUtils {

    /**
     * Two uppercase hex digits per byte, e.g. {0x51, 0x0A} gives "510A"; null gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The byte as unsigned, 0..255.
     */
    public static int getIntFromByte(byte b) {
        // Masking with 0xFF turns a negative byte into 0..255, e.g. (byte) 0xF0, which is -16,
        // becomes 240.
        return b & 0xFF;
    }
}
