package com.sollavel;

public class Utils {
    /**
     * Hex text of the bytes, two lower-case digits per byte separated by spaces: {0x01, 0xAB} gives "01 ab".
     */
    public static String byteArray2String(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(String.format("%02x", bytes[i]));
        }
        return text.toString();
    }
}
