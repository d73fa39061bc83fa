package app.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Additional utils to convert binary data to string using alphabetical-numeric format
 */
public final class Base36 {
    /**
     * @param data Any binary data
     * @return Data encoded into BASE-36 string
     */
    public static String encodeBase36(byte[] data) {
        // Bytes are read as signed two's complement. Leading sign bytes that BigInteger drops
        // (0x00 before a byte below 0x80, 0xFF before one from 0x80) are kept as one '0' each.
        if (data.length == 0) return (new String());
        BigInteger value = new BigInteger(data);
        StringBuilder signBytes = new StringBuilder();
        for (int i = value.toByteArray().length; i < data.length; i++) signBytes.append('0');
        return (signBytes + value.toString(36));
    }

    /**
     * @param encoded Data encoded into BASE-36 string
     * @return Decoded binary data or empty byte array
     */
    public static byte[] decodeBase36(String encoded) {
        // Blank or whitespace-only input yields an empty array, not an exception.
        if (encoded.trim().length() == 0) return (new byte[0]);
        int signBytes = 0;
        while (signBytes < encoded.length() - 1 && encoded.charAt(signBytes) == '0') signBytes++;
        BigInteger value = new BigInteger(encoded.substring(signBytes), 36);
        byte[] bytes = value.toByteArray();
        byte[] data = new byte[signBytes + bytes.length];
        Arrays.fill(data, 0, signBytes, (byte) (value.signum() < 0 ? -1 : 0));
        System.arraycopy(bytes, 0, data, signBytes, bytes.length);
        return (data);
    }
}
