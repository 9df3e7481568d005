/*
 * Stand-in for the phone's PIM (JSR-75), which the phone provides and no registry serves.
 * Only what unnamed.VCardContacts calls; see the README.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** The phone's contact list, kept in memory. */
public class ContactList {
    private static final int[] FIELDS = {Contact.NAME, Contact.FORMATTED_NAME, Contact.ADDR, Contact.TEL,
        Contact.EMAIL, Contact.ORG, Contact.TITLE, Contact.NOTE, Contact.URL, Contact.NICKNAME,
        Contact.BIRTHDAY, Contact.PHOTO, Contact.UID};
    // The first attribute of each is where a value with no type goes.
    private static final int[] TEL_ATTRIBUTES = {Contact.ATTR_OTHER, Contact.ATTR_HOME, Contact.ATTR_WORK,
        Contact.ATTR_MOBILE, Contact.ATTR_FAX, Contact.ATTR_PAGER, Contact.ATTR_AUTO, Contact.ATTR_ASST,
        Contact.ATTR_SMS, Contact.ATTR_PREFERRED};
    private static final int[] ADDR_ATTRIBUTES = {Contact.ATTR_OTHER, Contact.ATTR_HOME, Contact.ATTR_WORK};
    private static final int[] PHOTO_ATTRIBUTES = {Contact.ATTR_OTHER};

    private final Vector<Contact> contacts = new Vector<>();
    private final Vector<String> categories = new Vector<>();
    private int lastUid = 0;

    ContactList() {
    }

    public Contact createContact() {
        return new Contact(this);
    }

    void commit(PIMItem item) {
        if (item.countValues(Contact.UID) == 0) {
            item.addString(Contact.UID, 0, String.valueOf(++lastUid));
        }
        if (!contacts.contains(item)) {
            contacts.add((Contact) item);
        }
    }

    /** Enumerates a copy, so contacts may be removed while it runs. */
    public Enumeration<Contact> items() throws PIMException {
        return new Vector<>(contacts).elements();
    }

    public void removeContact(Contact contact) throws PIMException {
        if (!contacts.remove(contact)) {
            throw new PIMException("the contact is not in the list");
        }
    }

    public boolean isCategory(String category) throws PIMException {
        return categories.contains(category);
    }

    public void addCategory(String category) throws PIMException {
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }

    public String[] getCategories() throws PIMException {
        return categories.toArray(new String[0]);
    }

    /** With deleteUnassignedItems, a contact that the category leaves in no category is removed too. */
    public void deleteCategory(String category, boolean deleteUnassignedItems) throws PIMException {
        categories.remove(category);
        for (Contact contact : new Vector<>(contacts)) {
            if (contact.categories.remove(category) && deleteUnassignedItems && contact.categories.isEmpty()) {
                contacts.remove(contact);
            }
        }
    }

    public int[] getSupportedFields() {
        return FIELDS.clone();
    }

    public boolean isSupportedField(int field) {
        for (int supported : FIELDS) {
            if (supported == field) {
                return true;
            }
        }
        return false;
    }

    public int[] getSupportedAttributes(int field) {
        switch (field) {
            case Contact.TEL:
                return TEL_ATTRIBUTES.clone();
            case Contact.ADDR:
                return ADDR_ATTRIBUTES.clone();
            case Contact.PHOTO:
                return PHOTO_ATTRIBUTES.clone();
            default:
                return new int[0];
        }
    }

    /** NAME and ADDR hold their elements in the order of vCard's N and ADR. */
    public int stringArraySize(int field) {
        return field == Contact.NAME ? 5 : field == Contact.ADDR ? 7 : 0;
    }

    public int[] getSupportedArrayElements(int field) {
        int[] elements = new int[stringArraySize(field)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = i;
        }
        return elements;
    }
}
