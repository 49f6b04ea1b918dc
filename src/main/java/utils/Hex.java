/*
 * Converts bytes to lowercase hex text, two digits a byte, and back.
 */
package utils;

/**
 * Lowercase hexadecimal text, two digits a byte.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer buff = new StringBuffer();
        for (byte b : data) {
            // Masking with 0xf keeps negative bytes in range: -1 gives "ff".
            buff.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return buff.toString();
    }

    public static byte[] decode(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Text of odd length loses its last digit: "abc" decodes to one byte, 0xab.
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
