/*
 * Gives the app the OTA library's hex text for bytes, so the app's logs and the library's logs
 * show bytes the same way.
 */
package com.sollavel;

import com.talnevik.ota_library.Tools.OtaPackets;

public class Utils {
    /**
     * Hex text of the bytes for the logs, as the OTA library writes it: {0x01, 0xAB} gives "01 AB".
     */
    public static String byteArray2String(byte[] bytes) {
        return OtaPackets.bytesToHex(bytes);
    }
}
