/*
 * Decodes standard Base64 text into bytes. A static block builds the 64-character alphabet and a
 * reverse lookup table once. The String and char[] overloads both go through decode(char[], int,
 * int), which does all of the checking and bit packing.
 */
package com.welvelia.utilities;

public class Base64Decoder {

	private static final String lineSeparator = (String) System.getProperty("line.separator");
	private static char[] alphabet = new char[64];
	private static byte[] decodeTable;

	static {
		int i = 0;
		for (int j = 'A'; j <= 'Z'; j++) {
			alphabet[i++] = (char) j;
		}
		for (int j = 'a'; j <= 'z'; j++) {
			alphabet[i++] = (char) j;
		}
		for (int j = '0'; j <= '9'; j++) {
			alphabet[i++] = (char) j;
		}
		alphabet[i++] = '+';
		alphabet[i++] = '/';
		// The 128 slots cover every 7-bit char. A value of -1 marks anything outside the alphabet,
		// including '='.
		decodeTable = new byte[128];
		for (int j = 0; j < decodeTable.length; j++)
			decodeTable[j] = (byte) -1;
		for (i = 0; i < 64; i++)
			decodeTable[alphabet[i]] = (byte) i;
	}

	// Decodes iLen characters starting at iOff. Verifies that all non-padding
	// characters in the given input come from the Base64 alphabet. Does not
	// verify correctness of padding.
	public static byte[] decode(char[] in, int iOff, int iLen) {
		if ((iLen % 4) != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Trailing '=' characters are stripped after the length check, so that check counts the
		// padded length.
		while ((iLen > 0) && (in[iOff + iLen - 1] == '=')) {
			iLen--;
		}
		// For example, 8 chars ending in one '=' leave 7 chars, giving 21/4 = 5 output bytes.
		// Empty input yields an empty array.
		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];
		int ip = iOff;
		int iEnd = iOff + iLen;
		int op = 0;
		while (ip < iEnd) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// Missing third or fourth chars in the last group become 'A', which maps to 0 and adds
			// no bits.
			int i2 = ip < iEnd ? in[ip++] : 'A';
			int i3 = ip < iEnd ? in[ip++] : 'A';
			// This check comes before the lookup because decodeTable has only 128 entries.
			if ((i0 > 127) || (i1 > 127) || (i2 > 127) || (i3 > 127)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			int b0 = decodeTable[i0];
			int b1 = decodeTable[i1];
			int b2 = decodeTable[i2];
			int b3 = decodeTable[i3];
			if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			// Four 6-bit values pack into three bytes, split as 6+2, 4+4 and 2+6 bits.
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			// These guards drop the bytes that would come only from padding.
			if (op < oLen) {
				out[op++] = (byte) o1;
			}
			if (op < oLen) {
				out[op++] = (byte) o2;
			}
		}
		return out;
	}

	/*
	 * Decode a string
	 */
	public static byte[] decode(String in) {
		return decode(in.toCharArray());
	}

	/*
	 * Decode a char array
	 */
	public static byte[] decode(char[] in) {
		return decode(in, 0, in.length);
	}
}
