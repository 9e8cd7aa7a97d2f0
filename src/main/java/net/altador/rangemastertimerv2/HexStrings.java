package net.altador.rangemastertimerv2;

/**
 * Hex text of byte arrays, for the service's logging: {0x01, 0xAB} gives "01-AB".
 */
public class HexStrings {

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hexBuilder = new StringBuilder();
        for (byte b : bytes) {
            if (hexBuilder.length() > 0) {
                hexBuilder.append('-');
            }
            hexBuilder.append(String.format("%02X", b & 0xFF));
        }
        return hexBuilder.toString();
    }
}
