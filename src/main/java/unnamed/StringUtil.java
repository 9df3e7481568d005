package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The size of a record as it is sent: its length in bytes of UTF-8.
     */
    public static int sizeOf(String string) {
        try {
            return string.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return string.length();
        }
    }
}
