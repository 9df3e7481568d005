/*
 * Stand-in for the phone's PIM (JSR-75), which the phone provides and no registry serves.
 * Only what unnamed.VCardContacts calls; see the README.
 */
package javax.microedition.pim;

import java.io.OutputStream;

/** The phone's PIM, with its one contact list. */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM();
    private final ContactList contacts = new ContactList();

    public static PIM getInstance() {
        return INSTANCE;
    }

    public ContactList openPIMList(int pimListType, int mode) throws PIMException {
        return contacts;
    }

    public String[] supportedSerialFormats(int pimListType) {
        return new String[] {"VCARD/2.1"};
    }

    /** Writes nothing: the library discards the serial form and builds the vCard itself. */
    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat) throws PIMException {
    }
}
