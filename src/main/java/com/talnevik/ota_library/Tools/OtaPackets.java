/*
 * Turns the protocol's commands into byte arrays. It recognises replies by building the array a
 * reply is expected to begin with, so callers compare incoming bytes against these. request and
 * reply fix the four-byte command layout, and the public factories only pick the code and the
 * argument length. Helpers convert between hex text and bytes, which the 3-byte flow uses to build
 * packet codes from a counter. Every call builds a new array, so callers may change what they get.
 */
package com.talnevik.ota_library.Tools;

/**
 * Builds and recognises the OTA packets.
 * <p>
 * Command and reply packets on OTA_CMD (0xfa11) have four bytes, [type, length - 2, code, value],
 * followed by a 4-byte argument in the version replies (then length - 2 is 06):
 * <ul>
 * <li>type 0x01 = request from the app, 0x81 = reply from the device;</li>
 * <li>code names the request, and the reply repeats it;</li>
 * <li>value is 0x00 in requests and the result in replies: 0x01 = success (0x02..0x06 are the
 * error and status results OTA_Main checks).</li>
 * </ul>
 * Codes: 01 customer version, 02 product version, 03 firmware version, 04 start of block, 05 end
 * of block, 06 end of procedure, 07 abort, 08 return to the first file, 09 reset connection
 * interval, 0B OTA loop, 0C high-speed structure, 0D error-status notification off, 0E procedure
 * change.
 * <p>
 * Data packets on OTA_DATA (0xfa10) are address(3) + length(1) + data, acknowledged by
 * address(3) + 0x01.
 * <p>
 * The 3-byte flow starts with [0x01, 0x00, 0x00] (plus the file's four header bytes in the 7-byte
 * form), sends 16-byte chunks behind a hex counter code, and ends with [0x02, 0x00, 0x00]; the
 * device answers with 0x81 / 0x82 packets and echoes each chunk.
 */
public class OtaPackets {

    /**
     * REQUEST and SUCCESS share the value 0x01 but sit at different offsets: the type goes in byte
     * 0 and the result in byte 3.
     */
    private static final byte REQUEST = (byte) 0x01;
    private static final byte REPLY = (byte) 0x81;
    private static final byte SUCCESS = (byte) 0x01;

    private static final byte CUSTOMER_VERSION = (byte) 0x01;
    private static final byte PRODUCT_VERSION = (byte) 0x02;
    private static final byte FIRMWARE_VERSION = (byte) 0x03;
    private static final byte BLOCK_START = (byte) 0x04;
    private static final byte BLOCK_END = (byte) 0x05;
    private static final byte PROCEDURE_END = (byte) 0x06;
    private static final byte ABORT = (byte) 0x07;
    private static final byte RETURN_TO_FIRST_FILE = (byte) 0x08;
    private static final byte RESET_CONNECTION_INTERVAL = (byte) 0x09;
    private static final byte OTA_LOOP = (byte) 0x0B;
    private static final byte HIGH_SPEED_STRUCTURE = (byte) 0x0C;
    private static final byte ERROR_STATUS_OFF = (byte) 0x0D;
    private static final byte PROCEDURE_CHANGE = (byte) 0x0E;

    /**
     * The 3-byte flow reuses 0x01 as its start command in byte 0, and its replies put the result
     * in byte 2.
     */
    private static final byte THREE_BYTE_START = (byte) 0x01;
    private static final byte THREE_BYTE_END = (byte) 0x02;
    private static final byte THREE_BYTE_FAILURE = (byte) 0x03;
    /**
     * Bytes of file data per 3-byte packet; threeBytePacket copies exactly this many.
     */
    private static final int THREE_BYTE_CHUNK = 16;

    /**
     * Every request is four bytes with length byte 0x02 and value 0x00, so firmwareVersionRequest
     * gives 01 02 03 00.
     */
    private static byte[] request(byte code) {
        return new byte[]{REQUEST, 0x02, code, 0x00};
    }

    /**
     * The first four bytes of a reply; the version replies carry their 4-byte value behind them,
     * so their length byte counts it.
     */
    private static byte[] reply(byte code, int argumentLength) {
        // The cast keeps the low byte of 0x02 + argumentLength: customerVersionReply gives 81 06
        // 01 01, and blockEndReply gives 81 02 05 01. Byte 3 is always SUCCESS, so a reply
        // carrying any other result never matches these arrays.
        return new byte[]{REPLY, (byte) (0x02 + argumentLength), code, SUCCESS};
    }

    /** Customer version request. */
    public static byte[] customerVersionRequest() {
        return request(CUSTOMER_VERSION);
    }

    /** Reset-connection-interval request. */
    public static byte[] resetConnectionIntervalRequest() {
        return request(RESET_CONNECTION_INTERVAL);
    }

    /** Abort request. */
    public static byte[] abortRequest() {
        return request(ABORT);
    }

    /** Procedure changed (flow 2): the app disconnects. */
    public static byte[] procedureChangeReply() {
        return reply(PROCEDURE_CHANGE, 0);
    }

    /** Connection interval reset (flow 1): the app disconnects. */
    public static byte[] connectionIntervalResetReply() {
        return reply(RESET_CONNECTION_INTERVAL, 0);
    }

    /** Customer version reply; the version follows in bytes 4..7. */
    public static byte[] customerVersionReply() {
        return reply(CUSTOMER_VERSION, 4);
    }

    /** Product version request. */
    public static byte[] productVersionRequest() {
        return request(PRODUCT_VERSION);
    }

    /** Product version reply; the version follows in bytes 4..7. */
    public static byte[] productVersionReply() {
        return reply(PRODUCT_VERSION, 4);
    }

    /** Firmware version request. */
    public static byte[] firmwareVersionRequest() {
        return request(FIRMWARE_VERSION);
    }

    /** Firmware version reply; the version follows in bytes 4..7. */
    public static byte[] firmwareVersionReply() {
        return reply(FIRMWARE_VERSION, 4);
    }

    /** OTA loop request. */
    public static byte[] otaLoopRequest() {
        return request(OTA_LOOP);
    }

    /** OTA loop reply. */
    public static byte[] otaLoopReply() {
        return reply(OTA_LOOP, 0);
    }

    /** High-speed structure request. */
    public static byte[] highSpeedStructureRequest() {
        return request(HIGH_SPEED_STRUCTURE);
    }

    /** High speed supported. */
    public static byte[] highSpeedStructureReply() {
        return reply(HIGH_SPEED_STRUCTURE, 0);
    }

    /** Error-status notification off request. */
    public static byte[] errorStatusOffRequest() {
        return request(ERROR_STATUS_OFF);
    }

    /** Error-status notification off reply. */
    public static byte[] errorStatusOffReply() {
        return reply(ERROR_STATUS_OFF, 0);
    }

    /** Return-to-the-first-file request (flow 2). */
    public static byte[] returnToFirstFileRequest() {
        return request(RETURN_TO_FIRST_FILE);
    }

    /** Return-to-the-first-file reply (flow 2). */
    public static byte[] returnToFirstFileReply() {
        return reply(RETURN_TO_FIRST_FILE, 0);
    }

    /** Start-of-block request. */
    public static byte[] blockStartRequest() {
        return request(BLOCK_START);
    }

    /** Start-of-block reply: data packets may follow. */
    public static byte[] blockStartReply() {
        return reply(BLOCK_START, 0);
    }

    /** End-of-block request. */
    public static byte[] blockEndRequest() {
        return request(BLOCK_END);
    }

    /** End-of-block reply. */
    public static byte[] blockEndReply() {
        return reply(BLOCK_END, 0);
    }

    /** End-of-procedure request. */
    public static byte[] procedureEndRequest() {
        return request(PROCEDURE_END);
    }

    /** End-of-procedure reply. */
    public static byte[] procedureEndReply() {
        return reply(PROCEDURE_END, 0);
    }

    /**
     * Data packet: address(3) + length(1) + data.
     */
    public static byte[] dataPacket(byte[] address, byte[] length, byte[] data) {
        // Bytes 0..2 hold the address, byte 3 the length, then the data follow. For example, 16
        // data bytes at address 00 00 80 with length 0x10 give 00 00 80 10 plus the data, 20 bytes
        // in all. address needs at least 3 bytes and length at least 1, or the copy and indexing
        // throw.
        byte[] packet = new byte[4 + data.length];
        System.arraycopy(address, 0, packet, 0, 3);
        // Only length[0] is taken, and nothing here compares it with data.length.
        packet[3] = length[0];
        System.arraycopy(data, 0, packet, 4, data.length);
        return packet;
    }

    /**
     * The first four bytes of the device's acknowledgement of the data packet at this address:
     * address(3) + 0x01.
     */
    public static byte[] dataAck(byte[] address) {
        // For address 00 00 80 this gives 00 00 80 01. address must hold at least three bytes.
        return new byte[]{address[0], address[1], address[2], SUCCESS};
    }

    /**
     * Hex digits to bytes, two digits a byte ("000080" gives 00 00 80).
     */
    public static byte[] hexToBytes(String hex) {
        // Integer division drops an odd last digit, so "0a1" gives the single byte 0A. A pair that
        // is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int k = 0; k < bytes.length; k++) {
            // Radix 16 accepts both lower and upper case. parseInt gives 0..255, and the cast
            // stores 255, for example, as the byte 0xFF.
            bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return bytes;
    }

    /**
     * Bytes as upper-case hex pairs separated by spaces ("01 02 0B 00").
     */
    public static String bytesToHex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < value.length; k++) {
            if (k > 0) {
                text.append(' ');
            }
            // For a Byte argument, %X formats a negative value in its unsigned form, so (byte)
            // 0xAB prints AB rather than a sign-extended FFFFFFAB.
            text.append(String.format("%02X", value[k]));
        }
        return text.toString();
    }

    /** 3-byte flow: start command (3-byte form). */
    public static byte[] threeByteStartRequest() {
        return new byte[]{THREE_BYTE_START, 0x00, 0x00};
    }

    /**
     * 3-byte flow: start command (7-byte form), the 3-byte form followed by the file's code type,
     * code size and fourth header byte.
     */
    public static byte[] sevenByteStartRequest(byte codeType, byte[] codeSize, byte headerByte) {
        // codeSize needs at least two bytes. They go out in the given order in bytes 4 and 5, with
        // codeType in byte 3 and headerByte in byte 6.
        return new byte[]{THREE_BYTE_START, 0x00, 0x00, codeType, codeSize[0], codeSize[1], headerByte};
    }

    /** 3-byte flow: start accepted. */
    public static byte[] threeByteStartReply() {
        return new byte[]{REPLY, 0x00, SUCCESS};
    }

    /** 3-byte flow: end command. */
    public static byte[] threeByteEndRequest() {
        return new byte[]{THREE_BYTE_END, 0x00, 0x00};
    }

    /** 3-byte flow: update succeeded. */
    public static byte[] threeByteSuccessReply() {
        // Success and failure both begin 82 00 and differ only in byte 2, 01 against 03, so a
        // caller must compare the whole array to tell them apart.
        return new byte[]{(byte) 0x82, 0x00, SUCCESS};
    }

    /** 3-byte flow: update failed. */
    public static byte[] threeByteFailureReply() {
        return new byte[]{(byte) 0x82, 0x00, THREE_BYTE_FAILURE};
    }

    /**
     * 3-byte flow: packet code, the counter as hex text of the given number of digits (its low
     * digits when it is longer).
     */
    public static String threeBytePacketCode(int counter, int digits) {
        // %08x gives eight lower-case, zero-padded digits. A negative counter appears as its two's
        // complement, so -1 gives ffffffff.
        String code = String.format("%08x", counter);
        // Keeps the last digits, so counter 26 with 4 digits is 0000001a cut to 001a. More than 8
        // digits makes the begin index negative and throws.
        return code.substring(code.length() - digits);
    }

    /**
     * 3-byte flow: data packet, the code's bytes followed by the first 16 bytes of data.
     */
    public static byte[] threeBytePacket(String code, byte[] data) {
        // The lower-case code from threeBytePacketCode parses here too, but an odd digit count
        // loses its last digit.
        byte[] codeBytes = hexToBytes(code);
        // The packet length is the code length plus 16: code 001a gives 00 1A followed by
        // data[0..15], 18 bytes. data shorter than 16 bytes throws, and any bytes past 16 are
        // ignored.
        byte[] packet = new byte[codeBytes.length + THREE_BYTE_CHUNK];
        System.arraycopy(codeBytes, 0, packet, 0, codeBytes.length);
        System.arraycopy(data, 0, packet, codeBytes.length, THREE_BYTE_CHUNK);
        return packet;
    }

    /**
     * 3-byte flow: the device's acknowledgement of a data packet, which echoes the packet.
     */
    public static byte[] threeBytePacketAck(String code, byte[] data) {
        // Built exactly like the packet sent, so a caller recognises the echo by comparing it with
        // threeBytePacket's result for the same code and data.
        return threeBytePacket(code, data);
    }
}
