package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One content line of a vCard: NAME;PARAM;PARAM:value.
 */
public final class VCardProperty {
    private final String name;
    private final String parameters;
    private final String value;
    private boolean base64 = false;

    /**
     * The head is the text before the first ':', the value the text after it.
     */
    VCardProperty(String head, String value) {
        this.value = value;
        int start = head.indexOf(';');
        name = (start == -1 ? head : head.substring(0, start)).toUpperCase();
        StringBuffer kept = new StringBuffer();
        while (start != -1) {
            int end = head.indexOf(';', start + 1);
            String parameter = end == -1 ? head.substring(start + 1) : head.substring(start + 1, end);
            if (parameter.toUpperCase().startsWith("ENCODING=")) {
                base64 = parameter.substring("ENCODING=".length()).equalsIgnoreCase("BASE64");
            } else {
                if (kept.length() > 0) {
                    kept.append(';');
                }
                kept.append(parameter);
            }
            start = end;
        }
        parameters = kept.toString();
    }

    /**
     * The property name in upper case.
     */
    public String getName() {
        return name;
    }

    /**
     * The parameters joined by ';', without ENCODING; "" when there are none.
     */
    public String getParameters() {
        return parameters;
    }

    /**
     * The value, decoded as UTF-8 text when ENCODING=BASE64. Escapes are left in.
     */
    public String getValue() {
        if (!base64) {
            return value;
        }
        try {
            return new String(Base64Codec.decode(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The value's bytes as they stand in the card, not decoded.
     */
    public byte[] getData() {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }
}
