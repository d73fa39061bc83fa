package app.crypto;

import java.math.BigInteger;

/**
 * Additional utils to convert binary data to string using alphabetical-numeric format
 */
public final class Base36 {
    /**
     * @param data Any binary data
     * @return Data encoded into BASE-36 string
     */
    public static String encodeBase36(byte[] data) {
        // Bytes are read as signed two's complement. Leading zero bytes are dropped, so
        // {0x00,0x01} encodes to "1" and decodes to {0x01}.
        if (data.length == 0) return (new String());
        else return (new BigInteger(data).toString(36));
    }

    /**
     * @param encoded Data encoded into BASE-36 string
     * @return Decoded binary data or empty byte array
     */
    public static byte[] decodeBase36(String encoded) {
        // Blank or whitespace-only input yields an empty array, not an exception.
        if (encoded.trim().length() == 0) return (new byte[0]);
        else return ((new BigInteger(encoded, 36)).toByteArray());
    }
}
