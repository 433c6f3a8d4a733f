package com.mivoria.desktop.edu.ideatester;

/**
 * Hex helpers for the serial frame: IdeaTester sends its fields through them and SerialPortReader
 * reads the reply through them.
 */
public class Utils {

    /**
     * Left-pads the hex digits with '0' to length digits and returns them least significant byte
     * first, the order the device reads. For example ("1234", 4) gives "3412".
     */
    public static String convertString(String hex, int length) {
        String str = hex;
        for (; str.length() < length; str = "0".concat(str)) ;
        String result = "";
        for (int i = length; i > 0; i -= 2) {
            result += str.substring(i - 2, i);
        }
        return result;
    }

    /**
     * Two hex digits, in either case, give one byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Each byte gives two lower-case hex digits, zero-padded.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
