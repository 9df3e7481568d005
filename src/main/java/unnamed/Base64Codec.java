/*
 * Converts bytes to and from standard base64 text. encode turns each three input bytes into a
 * 24-bit group and writes four alphabet characters for it. decode gathers six bits per alphabet
 * character and writes a byte whenever eight are held, so it needs no padding.
 * VCardProperty.getValue decodes ENCODING=BASE64 values through it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Base64Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64Codec() {
    }

    /**
     * The base64 text of data, with '=' padding, as ASCII bytes.
     */
    public static byte[] encode(byte[] data) {
        // Four characters for each started group of three bytes: 2 bytes give (2+2)/3*4 = 4 and 4
        // bytes give 8.
        byte[] output = new byte[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
            // Masking with 0xff stops a negative byte from sign-extending into the upper bits.
            int bits = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xff;
            }
            output[o] = (byte) ALPHABET.charAt(bits >> 18 & 63);
            output[o + 1] = (byte) ALPHABET.charAt(bits >> 12 & 63);
            output[o + 2] = (byte) (i + 1 < data.length ? ALPHABET.charAt(bits >> 6 & 63) : '=');
            output[o + 3] = (byte) (i + 2 < data.length ? ALPHABET.charAt(bits & 63) : '=');
        }
        return output;
    }

    /**
     * Characters outside the alphabet, such as line breaks, are skipped; the first '=' ends the data.
     */
    public static byte[] decode(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < text.length() && text.charAt(i) != '='; i++) {
            int sextet = ALPHABET.indexOf(text.charAt(i));
            if (sextet != -1) {
                bits = bits << 6 | sextet;
                bitCount += 6;
                if (bitCount >= 8) {
                    bitCount -= 8;
                    // For "TWE", T and W give 12 bits, so 'M' is written from the top 8 and 4
                    // remain; E makes 10, which writes 'a' and leaves 2.
                    output.write(bits >> bitCount & 0xff);
                }
            }
        }
        return output.toByteArray();
    }
}
