/*
 * build writes the fixed header, one 8-byte entry per block with consecutive start and inclusive
 * end addresses, the marker, then the blocks; uint32 keeps a value's low four bytes, high byte
 * first.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN helper, not part of the app: builds a firmware file the talnevik OTA library accepts for FLOW 1
 * (OTA_Main.checkFile), for the firmware server stand-in and for tests. All numbers are big-endian.
 *   0  customer version (4)      4  product version (4)
 *   8  firmware range start (4)  12 firmware range end (4): the band's running firmware number must lie within
 *   16 number of blocks B (4)
 *   20 + 8i: 2 unused bytes, block i start address (3), block i end address (3, inclusive)
 *   20 + 8B: "HEAD_END"
 *   28 + 8B: the image from address 0; here the blocks follow one another from address 0.
 * The library sends a block in packets of 16 bytes (128 after MTU 135) and drops a shorter rest, so each block's
 * length should be a multiple of 128 (of 512 for the high-speed mode, which sends 4 packets at a time).
 * The app downloads it under a name starting with "OTA_".
 */
public class OtaFirmwareFile {
	private static final byte[] HEAD_END = "HEAD_END".getBytes(StandardCharsets.US_ASCII);

	public static byte[] build(byte[] customerVersion, byte[] productVersion, long firmwareFrom, long firmwareTo,
			byte[]... blocks) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(customerVersion, 0, 4);
		file.write(productVersion, 0, 4);
		file.write(uint32(firmwareFrom), 0, 4);
		file.write(uint32(firmwareTo), 0, 4);
		file.write(uint32(blocks.length), 0, 4);
		int address = 0;
		for (byte[] block : blocks) {
			file.write(new byte[] { 0, 0 }, 0, 2);
			file.write(uint32(address), 1, 3);
			file.write(uint32(address + block.length - 1), 1, 3);
			address += block.length;
		}
		file.write(HEAD_END, 0, HEAD_END.length);
		for (byte[] block : blocks) {
			file.write(block, 0, block.length);
		}
		return file.toByteArray();
	}

	static byte[] uint32(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
