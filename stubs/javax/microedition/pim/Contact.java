/*
 * Stand-in for the phone's PIM (JSR-75), which the phone provides and no registry serves.
 * Only what unnamed.VCardContacts calls; see the README.
 */
package javax.microedition.pim;

/** A contact of the in-memory contact list: the field and attribute constants of JSR-75. */
public class Contact extends PIMItem {
    public static final int ADDR = 100;
    public static final int BIRTHDAY = 101;
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int NOTE = 108;
    public static final int ORG = 109;
    public static final int PHOTO = 110;
    public static final int TEL = 115;
    public static final int TITLE = 116;
    public static final int UID = 117;
    public static final int URL = 118;

    public static final int ATTR_ASST = 1;
    public static final int ATTR_AUTO = 2;
    public static final int ATTR_FAX = 4;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_OTHER = 32;
    public static final int ATTR_PAGER = 64;
    public static final int ATTR_PREFERRED = 128;
    public static final int ATTR_SMS = 256;
    public static final int ATTR_WORK = 512;

    Contact(ContactList list) {
        super(list);
    }
}
