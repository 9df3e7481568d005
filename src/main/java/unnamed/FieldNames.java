package unnamed;

import javax.microedition.pim.Contact;

/**
 * The vCard names of the contact fields and attributes. The listType that each method takes is
 * the PIM list type; only PIM.CONTACT_LIST has names here.
 */
public final class FieldNames {
    private static final String[] FIELD_NAMES = {"N", "FN", "ADR", "TEL", "EMAIL", "ORG", "TITLE", "NOTE", "URL",
        "NICKNAME", "BDAY", "PHOTO"};
    private static final int[] FIELDS = {Contact.NAME, Contact.FORMATTED_NAME, Contact.ADDR, Contact.TEL,
        Contact.EMAIL, Contact.ORG, Contact.TITLE, Contact.NOTE, Contact.URL, Contact.NICKNAME, Contact.BIRTHDAY,
        Contact.PHOTO};
    private static final String[] ATTRIBUTE_NAMES = {"CAR", "FAX", "CELL", "X-ASSISTANT", "OTHER", "PAGER", "MSG",
        "WORK", "HOME", "PREF"};
    private static final int[] ATTRIBUTES = {Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_MOBILE,
        Contact.ATTR_ASST, Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_SMS, Contact.ATTR_WORK,
        Contact.ATTR_HOME, Contact.ATTR_PREFERRED};

    private FieldNames() {
    }

    /**
     * The field of a property name, or -1 when the name is no field's.
     */
    public static int fieldForName(int listType, String name) {
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            if (FIELD_NAMES[i].equals(name)) {
                return FIELDS[i];
            }
        }
        return -1;
    }

    /**
     * The property name of a field, or null when the field has none.
     */
    public static String nameForField(int listType, int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return FIELD_NAMES[i];
            }
        }
        return null;
    }

    /**
     * The attribute bits of the type names among the ';'-separated parameters, 0 when there are none.
     */
    public static int attributeForName(int listType, String parameters) {
        String separated = ";" + parameters.toUpperCase() + ";";
        int attributes = 0;
        for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
            if (separated.indexOf(";" + ATTRIBUTE_NAMES[i] + ";") != -1) {
                attributes |= ATTRIBUTES[i];
            }
        }
        return attributes;
    }
}
