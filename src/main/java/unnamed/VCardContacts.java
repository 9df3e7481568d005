/*
 * Moves contacts between the device's JSR 75 contact list and vCard text. importVCard drops
 * unwanted lines, hands the rest to VCardParser, maps each parsed property onto the fields and
 * attributes the list supports, commits one new contact and returns its UID. Export runs through
 * nextBatch, which walks the shared items enumeration, renders each contact with serialize and
 * buildVCard, and groups the results into size-limited batches. It uses pending, keepCurrent and
 * currentContact to resume where the previous call stopped. openItems resets that enumeration, and
 * count and deleteAll both call it, so calling either between nextBatch calls changes what the
 * next batch continues from.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.UnsupportedFieldException;

public final class VCardContacts {
    /**
     * PIM singleton kept from construction; serialize fetches the instance again instead of using
     * this field.
     */
    private PIM pim;
    /**
     * Opened once in the constructor in read-write mode and used by every method for queries,
     * creation, removal and categories.
     */
    private ContactList contactList;
    /**
     * Contact read by serialize, getRecordId and buildVCard; nextBatch advances it, openItems sets
     * it to null, and deleteAll leaves it on the last contact it removed.
     */
    private Contact currentContact;
    /**
     * Enumeration over the list, replaced by openItems; deleteAll, count and nextBatch all consume
     * it, so each of them disturbs the others' position.
     */
    private Enumeration items;
    /**
     * Parser for the most recent importVCard call, replaced on every call.
     */
    private VCardParser parser;
    /**
     * Last result of count(); only that method writes it.
     */
    private int count = 0;
    /**
     * True when the last nextBatch call returned with contacts still to send; the next call then
     * resumes the current enumeration instead of reopening it.
     */
    private boolean pending = false;
    /**
     * Set when the last batch ended on a record larger than the limit, which has already been
     * returned; tells the next call to advance past currentContact instead of sending it again.
     */
    private boolean keepCurrent = false;
    /**
     * Field IDs supported at construction; importVCard and buildVCard check NAME and
     * FORMATTED_NAME against this array without asking the list again.
     */
    private int[] supportedFields;
    
    /**
     * Throws PIMException when the contact list cannot be opened, so no instance exists without an
     * open list.
     */
    public VCardContacts() throws PIMException {
        pim = PIM.getInstance();
        contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        supportedFields = contactList.getSupportedFields();
    }
    
    /**
     * A caller keeps calling nextBatch while this is true to drain the list.
     */
    public final boolean hasPending() {
        return pending;
    }
    
    /**
     * Linear search; an empty array gives false.
     */
    private static boolean containsField(int field, int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (field == fields[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Always creates a new contact and never updates an existing one. Properties are stored only
     * where the list supports the field, and each per-property failure is swallowed, so a bad
     * property is skipped while the rest still import. Returns the UID the list holds after
     * commit, "0" when UID is unsupported, or null when the commit fails.
     */
    public final String importVCard(String vCard) {
        // Set by the first EMAIL property with a non-empty value, so every later EMAIL property is
        // skipped.
        boolean addedPrimaryEmail = false;
        PIMItem itemNew = contactList.createContact();
        StringBuffer contactStringBuffer = new StringBuffer();
        
        // Protect against null input
        String workingVCard = vCard != null ? vCard : "";
        
        // Drop the lines whose type combinations are not imported
        while (workingVCard.indexOf('\n') != -1) {
            // Takes one line including its newline; indexOf is always below the length, so
            // Math.min never shortens it.
            String singleLine = workingVCard.substring(0, Math.min(workingVCard.indexOf('\n') + 1, workingVCard.length()));
            // A line is dropped if it contains X-CUSTOM, or FAX, CELL, EMAIL or URL together with
            // HOME or WORK. The match is on substrings anywhere in the line, values included, so
            // TEL;CELL;WORK:555 is dropped, and so is NOTE:URL for HOME use.
            if ((singleLine.indexOf("FAX") == -1 || singleLine.indexOf("HOME") == -1) &&
                (singleLine.indexOf("FAX") == -1 || singleLine.indexOf("WORK") == -1) &&
                singleLine.indexOf("X-CUSTOM") == -1 &&
                (singleLine.indexOf("CELL") == -1 || singleLine.indexOf("HOME") == -1) &&
                (singleLine.indexOf("CELL") == -1 || singleLine.indexOf("WORK") == -1) &&
                (singleLine.indexOf("EMAIL") == -1 || singleLine.indexOf("HOME") == -1) &&
                (singleLine.indexOf("EMAIL") == -1 || singleLine.indexOf("WORK") == -1) &&
                (singleLine.indexOf("URL") == -1 || singleLine.indexOf("HOME") == -1) &&
                (singleLine.indexOf("URL") == -1 || singleLine.indexOf("WORK") == -1)) {
                contactStringBuffer.append(singleLine);
            }
            // Advances past the newline. The loop stops once no newline is left, so text after the
            // last newline is never copied; a final line such as END:VCARD is kept only when it
            // ends with a newline.
            workingVCard = workingVCard.substring(Math.min(workingVCard.indexOf('\n') + 1, workingVCard.length()), workingVCard.length());
        }
        
        String cleanedContactString = contactStringBuffer.toString();
        String parsedRecordID = null;
        
        // VCardParser does the property parsing; only its properties vector is used below.
        parser = new VCardParser(cleanedContactString);
        Vector parsedContact = parser.getProperties();
        
        // Each parsed property is compared with every supported field in turn, with
        // FieldNames.fieldForName mapping its name to a field ID.
        for (int i = 0; i < parsedContact.size(); i++) {
            String parsedContactField = ((VCardProperty) parsedContact.elementAt(i)).getName();
            String parsedContactSubField = ((VCardProperty) parsedContact.elementAt(i)).getParameters();
            String parsedContactValue = ((VCardProperty) parsedContact.elementAt(i)).getValue();
            byte[] parsedContactBinaryValue = ((VCardProperty) parsedContact.elementAt(i)).getData();
            
            for (int j = 0; j < supportedFields.length; j++) {
                // Supported attributes for this field; the ADDR, PHOTO and TEL cases use them to
                // choose the attribute a value is stored under.
                int[] attributeArray = contactList.getSupportedAttributes(supportedFields[j]);
                
                // Name not supported but formatted name is: store the name parts joined as one string
                if (FieldNames.fieldForName(PIM.CONTACT_LIST, parsedContactField) == Contact.NAME
                    && !containsField(Contact.NAME, supportedFields)
                    && supportedFields[j] == Contact.FORMATTED_NAME) {
                    try {
                        if (parsedContactValue != null && parsedContactValue.length() > 0) {
                            String fullName = "";
                            // Parts are joined with no separator: N:Doe;John;;; splits into Doe,
                            // John and three empty strings and is stored as DoeJohn.
                            Vector tempPartsFullName = splitValues(parsedContactValue, Contact.NAME);
                            for (int k = 0; k < tempPartsFullName.size(); k++) {
                                if (tempPartsFullName.elementAt(k) != null) {
                                    fullName += tempPartsFullName.elementAt(k);
                                }
                            }
                            try {
                                itemNew.addString(Contact.FORMATTED_NAME, 0, fullName);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    } catch (Throwable t) {
                        // Ignore
                    }
                } else if (FieldNames.fieldForName(PIM.CONTACT_LIST, parsedContactField) == supportedFields[j]) {
                    switch (supportedFields[j]) {
                        case Contact.ADDR:
                        case Contact.NAME:
                            // Set individual fields of name and address
                            try {
                                // Only element indexes the list supports are copied; the other
                                // slots of values stay null.
                                int[] elementsArray = contactList.getSupportedArrayElements(supportedFields[j]);
                                String[] values = new String[contactList.stringArraySize(supportedFields[j])];
                                // Parts keep their vCard positions: ADR:;;1 Main
                                // St;Springfield;;12345;US puts the street at index 2 and 12345 at
                                // index 5, and with supported elements 2, 3 and 5 only those three
                                // slots are filled.
                                Vector partVector = splitValues(parsedContactValue, supportedFields[j]);
                                boolean partFlag = false;
                                for (int k = 0; k < values.length; k++) {
                                    for (int l = 0; l < elementsArray.length; l++) {
                                        // The size check keeps a short value, such as a name with
                                        // two parts, from reading past the end of the split
                                        // result.
                                        if (k == elementsArray[l] && k < partVector.size()) {
                                            values[k] = (String) partVector.elementAt(k);
                                            partFlag = true;
                                        }
                                    }
                                }
                                // Nothing is added when no supported element received a part.
                                if (partFlag) {
                                    if (supportedFields[j] == Contact.NAME) {
                                        try {
                                            // Names are stored with no attribute.
                                            itemNew.addStringArray(supportedFields[j], 0, values);
                                        } catch (Exception e) {
                                            // Ignore
                                        }
                                    } else {
                                        // An address with no parameters is stored under the first
                                        // supported attribute, one with a type under the matching
                                        // attribute. An empty attribute list throws here and is
                                        // caught by the outer handler.
                                        if (parsedContactSubField != null && parsedContactSubField.equals("")
                                            && parsedContactValue != null && parsedContactValue.length() > 0) {
                                            try {
                                                itemNew.addStringArray(supportedFields[j], attributeArray[0], values);
                                            } catch (Exception e) {
                                                // Ignore
                                            }
                                        } else {
                                            for (int k = 0; k < attributeArray.length; k++) {
                                                // The parameters string maps to one attribute; the
                                                // address is added under each supported attribute
                                                // equal to it, and nothing is added when none
                                                // matches.
                                                if (attributeArray[k] == FieldNames.attributeForName(PIM.CONTACT_LIST, parsedContactSubField)) {
                                                    itemNew.addStringArray(supportedFields[j], attributeArray[k], values);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Ignore
                            }
                            break;
                        case Contact.BIRTHDAY:
                            try {
                                Date convertedDate;
                                // Only year, month and day are set, so the stored instant keeps
                                // the current time of day in the default time zone.
                                Calendar c = Calendar.getInstance();
                                Vector bdayData = splitValues(parsedContactValue, supportedFields[j]);
                                // BDAY:1980-05-17 splits into 1980, 05 and 17; fewer than three
                                // dash-separated parts, or a part that is not a number, throws and
                                // is caught below, and then no birthday is stored.
                                int year = Integer.parseInt((String) bdayData.elementAt(0));
                                // Calendar months start at zero, so 05 becomes 4, which is May.
                                int month = Integer.parseInt((String) bdayData.elementAt(1)) - 1;
                                int dayOfMonth = Integer.parseInt((String) bdayData.elementAt(2));
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, month);
                                c.set(Calendar.DATE, dayOfMonth);
                                
                                convertedDate = c.getTime();
                                
                                // Convert to millis
                                try {
                                    // Stored as milliseconds since the epoch, with no attribute.
                                    itemNew.addDate(Contact.BIRTHDAY, 0, convertedDate.getTime());
                                } catch (Exception e) {
                                    // Ignore
                                }
                            } catch (Throwable t) {
                                // Ignore
                            }
                            break;
                        case Contact.EMAIL:
                        case Contact.NICKNAME:
                        case Contact.NOTE:
                        case Contact.ORG:
                        case Contact.TITLE:
                        case Contact.URL:
                            try {
                                if (parsedContactValue != null && parsedContactValue.length() > 0) {
                                    try {
                                        if (supportedFields[j] == Contact.EMAIL) {
                                            // only the first e-mail is added, and only if it is valid
                                            if (addedPrimaryEmail) {
                                                // This break leaves the switch, so a second EMAIL
                                                // property is skipped even when the first one was
                                                // rejected.
                                                break;
                                            }
                                            // The flag is set before the validity check, so an
                                            // invalid first address still takes the only e-mail
                                            // slot.
                                            addedPrimaryEmail = true;
                                            int index = parsedContactValue.indexOf('@');
                                            int endIndex = parsedContactValue.lastIndexOf('@');
                                            // An address is valid only with exactly one @ that is
                                            // neither the first nor the last character: a@b
                                            // passes, while @b, a@ and a@b@c fail. A failing
                                            // address becomes the empty string and is still added.
                                            if (index != endIndex || index <= 0 || endIndex >= parsedContactValue.length()-1)
                                                parsedContactValue = "";
                                        }
                                        // Values other than e-mail are stored as given, with no
                                        // attribute.
                                        itemNew.addString(supportedFields[j], 0, parsedContactValue);
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                }
                            } catch (Throwable t) {
                                // Ignore
                            }
                            break;
                        case Contact.PHOTO:
                            try {
                                // With an empty parameters string, the photo data goes under the
                                // first supported attribute; otherwise it goes under each
                                // attribute matching the parameters, provided the binary data is
                                // non-empty.
                                if (parsedContactSubField != null && parsedContactSubField.equals("")
                                    && parsedContactValue != null && parsedContactValue.length() > 0) {
                                    try {
                                        itemNew.addBinary(Contact.PHOTO, attributeArray[0], parsedContactBinaryValue, 0,
                                                        parsedContactBinaryValue.length);
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                } else {
                                    for (int k = 0; k < attributeArray.length; k++) {
                                        if (attributeArray[k] == FieldNames.attributeForName(PIM.CONTACT_LIST, parsedContactSubField)
                                            && parsedContactBinaryValue != null
                                            && parsedContactBinaryValue.length > 0) {
                                            try {
                                                itemNew.addBinary(Contact.PHOTO, attributeArray[k], parsedContactBinaryValue, 0,
                                                                parsedContactBinaryValue.length);
                                            } catch (Exception e) {
                                                // A failed add ends the search over attributes.
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Ignore
                            }
                            break;
                        case Contact.TEL:
                            try {
                                // && binds tighter than ||, so the number goes under the first
                                // supported attribute when there are no parameters, or when the
                                // parameters map to an attribute the list does not support;
                                // TEL;PAGER:555 on a list without a pager attribute lands under
                                // attributeArray[0].
                                if (parsedContactSubField != null && parsedContactSubField.equals("")
                                    && parsedContactValue != null && parsedContactValue.length() > 0
                                    || !containsField(FieldNames.attributeForName(PIM.CONTACT_LIST, parsedContactSubField), attributeArray)
                                    && parsedContactValue != null && parsedContactValue.length() > 0) {
                                    try {
                                        itemNew.addString(supportedFields[j], attributeArray[0], parsedContactValue);
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                } else {
                                    // Here the parameters map to a supported attribute, so the
                                    // number is added under each entry equal to it.
                                    for (int k = 0; k < attributeArray.length; k++) {
                                        if (attributeArray[k] == FieldNames.attributeForName(PIM.CONTACT_LIST, parsedContactSubField)) {
                                            try {
                                                itemNew.addString(supportedFields[j], attributeArray[k], parsedContactValue);
                                            } catch (Exception e) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Ignore
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Runs after the field loop for every property; the name test is case-sensitive and
            // does not depend on the supported fields.
            if (parsedContactField.equals("CATEGORIES")) {
                // Splits on commas and keeps backslash-escaped ones: CATEGORIES:Work,Friends gives
                // Work and Friends.
                Vector categoryVector = splitValues(parsedContactValue, -1);
                String element;
                for (int j = 0; j < categoryVector.size(); j++) {
                    element = (String) categoryVector.elementAt(j);
                    try {
                        // A category the list lacks is created before the contact joins it; a
                        // failure affects only that one category.
                        if (!contactList.isCategory(element))
                            contactList.addCategory(element);
                        itemNew.addToCategory(element);
                    } catch (PIMException e) {
                        e.printStackTrace();
                    } catch (Throwable t) {
                        // Ignore
                    }
                }
            }
        }
        try {
            // If commit throws, parsedRecordID stays null and null is returned.
            itemNew.commit();
            // Without UID support the returned ID is the constant "0", the same fallback
            // getRecordId uses on export.
            if (contactList.isSupportedField(Contact.UID)) {
                parsedRecordID = itemNew.getString(Contact.UID, 0);
            } else {
                parsedRecordID = "0";
            }
        } catch (PIMException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // Ignore
        }
        
        return parsedRecordID;
    }
    
    /**
     * Removes every contact, then every category. Returns false on the first failed removal,
     * leaving the later contacts and all categories in place; category failures are only printed
     * and still give true. Replaces the shared enumeration that a pending nextBatch resumes from.
     */
    public final boolean deleteAll() {
        try {
            openItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        while (items.hasMoreElements()) {
            try {
                currentContact = items.hasMoreElements() ? (Contact) items.nextElement() : null;
                contactList.removeContact(currentContact);
            } catch (PIMException e) {
                e.printStackTrace();
                return false;
            }
        }
        // remove category names
        try {
            // A single try wraps the category loop, so the first failed deletion stops the
            // remaining ones.
            String[] categories = contactList.getCategories();
            for (int i = 0; i < categories.length; i++) {
                contactList.deleteCategory(categories[i], true);
            }
        } catch (PIMException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Starts a fresh pass over all contacts and forgets the current one; count, deleteAll and
     * nextBatch each call it.
     */
    public final void openItems() throws PIMException {
        items = contactList.items();
        currentContact = null;
    }
    
    /**
     * Counts by walking a fresh enumeration to its end. This leaves the shared enumeration
     * exhausted and currentContact null, which a pending nextBatch then resumes from.
     */
    public final int count() throws PIMException {
        count = 0;
        openItems();
        while (items.hasMoreElements()) {
            count++;
            items.nextElement();
        }
        return count;
    }
    
    /**
     * Asks the list again instead of returning the cached array; gives null if the list throws
     * either exception.
     */
    public final int[] supportedFields() {
        int[] fields = null;
        try {
            fields = contactList.getSupportedFields();
        } catch (IllegalArgumentException e) {
            // return null fields
        } catch (UnsupportedFieldException e) {
            // return null fields
        }
        return fields;
    }
    
    /**
     * Returns the attributes supported for TEL.
     */
    public final int[] nameAttributes() {
        return contactList.getSupportedAttributes(Contact.TEL);
    }
    
    /**
     * Splits a property value into parts. A field of -1 selects commas, BIRTHDAY selects dashes,
     * and any other field selects semicolons. For commas and semicolons, a backslash before the
     * separator keeps the separator inside the part, and double backslashes collapse to one. An
     * empty value gives one empty part.
     */
    private Vector splitValues(String value, int field) {
        int charLoc = 0;
        int escapedSeparatorLoc = 0;
        int doubleBackslashLoc = 0;
        int beginIndex = 0;
        Vector returnVector = new Vector();
        String separator = (field == -1 ? "," : ";"); // get the correct separator based on the fields
        // Dates are split on every dash with no escape handling; a value with no dash comes back
        // whole as the only part.
        if (field == Contact.BIRTHDAY) {
            separator = "-";
            while (charLoc != -1) {
                charLoc = value.indexOf(separator, charLoc);
                if (charLoc == -1) {
                    returnVector.addElement(value.substring(beginIndex));
                } else {
                    returnVector.addElement(value.substring(beginIndex, charLoc));
                    charLoc++;
                    beginIndex = charLoc;
                }
            }
            return returnVector;
        }
        // Collects the current part across escaped separators until an unescaped one ends it.
        StringBuffer splitSB = new StringBuffer();
        while (charLoc != -1) {
            charLoc = value.indexOf(separator, charLoc);
            // Both searches start from the beginning of the current segment, so their results can
            // lie past charLoc; the test below only needs to know whether a backslash sits right
            // before the separator and whether that backslash is itself escaped.
            escapedSeparatorLoc = value.indexOf("\\" + separator, escapedSeparatorLoc);
            doubleBackslashLoc = value.indexOf("\\\\", doubleBackslashLoc);
            // With semicolons, a\;b;c finds the separator at 2 with a backslash at 1 and no double
            // backslash, so a; is kept and the part continues; the next separator ends it as a;b,
            // and c is the last part. In a\\;b the double backslash at 1 makes the distance 2, so
            // the separator splits, and the first part is a followed by one backslash.
            if (escapedSeparatorLoc != -1 && charLoc - escapedSeparatorLoc == 1 && charLoc - doubleBackslashLoc != 2) {
                // escaped separator: keep it in the current part
                splitSB.append(unescapeBackslashes(value.substring(beginIndex, escapedSeparatorLoc)) + separator);
                // All positions restart after the separator, so the next searches see only the
                // rest of the value.
                charLoc++; // move past the separator, then set the other positions there
                doubleBackslashLoc = charLoc;
                escapedSeparatorLoc = charLoc;
                beginIndex = charLoc;
            } else {
                if (charLoc != -1) {
                    // An unescaped separator closes the part, including any text kept from earlier
                    // escaped separators, and then clears the buffer.
                    splitSB.append(unescapeBackslashes(value.substring(beginIndex, charLoc)));
                    returnVector.addElement(splitSB.toString());
                    splitSB.delete(0, splitSB.length());
                    charLoc++;
                    doubleBackslashLoc = charLoc;
                    escapedSeparatorLoc = charLoc;
                    beginIndex = charLoc;
                } else {
                    // With no separator left, the remainder becomes the last part.
                    splitSB.append(unescapeBackslashes(value.substring(beginIndex)));
                    returnVector.addElement(splitSB.toString());
                }
            }
        }
        return returnVector;
    }
    
    /**
     * Puts a backslash before every occurrence of originalChar. Callers escape the backslash first
     * and the separator second, so a;b\c becomes a;b\\c and then a\;b\\c; the reverse order would
     * double the backslash placed before the semicolon.
     */
    private static String escapeChar(char originalChar, String string) {
        if (string == null) {
            return null;
        }
        char[] b = string.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == originalChar) {
                sb.append('\\');
                sb.append(originalChar);
            } else {
                sb.append(b[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * Turns each line break into the two characters backslash and n. CR LF is handled first so it
     * becomes one escape instead of two, and a lone CR or LF then becomes one escape each; x, CR,
     * LF, y becomes x\ny.
     */
    private static String escapeNewlines(String string) {
        if (string == null) {
            return null;
        }
        StringBuffer output = new StringBuffer();
        StringBuffer output1 = new StringBuffer();
        StringBuffer output2 = new StringBuffer();
        String tempString;
        
        int loc; // take care of "\r\n"
        while ((loc = string.indexOf("\r\n")) != -1) {
            output.append(string.substring(0, loc) + "\\n");
            string = string.substring(loc + "\r\n".length());
        }
        output.append(string);
        
        tempString = output.toString();
        // take care of "\r"
        while ((loc = tempString.indexOf("\r")) != -1) {
            output1.append(tempString.substring(0, loc) + "\\n");
            tempString = tempString.substring(loc + "\r".length());
        }
        output1.append(tempString);
        
        tempString = output1.toString();
        // take care of "\n"
        while ((loc = tempString.indexOf("\n")) != -1) {
            output2.append(tempString.substring(0, loc) + "\\n");
            tempString = tempString.substring(loc + "\n".length());
        }
        output2.append(tempString);
        return output2.toString();
    }
    
    /**
     * Collapses each pair of backslashes into one, working left to right, and leaves single
     * backslashes unchanged; three backslashes become two.
     */
    private static String unescapeBackslashes(String string) {
        if (string == null) {
            return null;
        }
        StringBuffer output = new StringBuffer();
        int loc;
        while ((loc = string.indexOf("\\\\")) != -1) {
            output.append(string.substring(0, loc) + "\\");
            string = string.substring(loc + "\\\\".length());
        }
        output.append(string);
        return output.toString();
    }
    
    /**
     * Returns one array per contact holding the UID (or "0") and the vCard text. A new pass starts
     * only when no batch is pending. Contacts are added until the next one would push the running
     * total over sizeLimit, or until one contact alone exceeds sizeLimit.
     */
    public final Vector nextBatch(int sizeLimit) {
        // Set up
        if (!pending) {
            try {
                openItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int totalSize = 0;
        Vector recordList = new Vector();
        // Continues while a held-back contact still waits to be sent or the enumeration has more
        // contacts.
        while (pending || items.hasMoreElements()) {
            // A contact that overflowed the previous batch: currentContact is not advanced, so
            // that contact is serialized again and becomes the first record of this batch.
            if (pending && !keepCurrent) {
                // the contact left over from the previous batch comes first
                pending = false;
            }
            else {
                // The oversized record was already returned, so the pass moves on to the next
                // contact and clears both flags.
                if (keepCurrent) {
                    pending = false;
                }
                if (items.hasMoreElements()) {
                    currentContact = (Contact) items.nextElement();
                    if (contactList.isSupportedField(Contact.UID)) {
                        currentContact.getString(Contact.UID, 0);
                    }
                }
                
                keepCurrent = false;
            }
            
            // Each contact is serialized before the size checks, so a held-back contact is
            // serialized once in each of two calls.
            String tempRecord = serialize();
            
            String tempRid = getRecordId();
            // The running total includes the current record even when the record is then held
            // back.
            totalSize += StringUtil.sizeOf(tempRecord);
            // A record larger than the limit on its own is added to whatever the batch already
            // holds and is returned at once: with a limit of 100 and records of 40 and 150, the
            // batch holds both and totals 190.
            if (StringUtil.sizeOf(tempRecord) > sizeLimit) {
                String[] returnRecord = {tempRid, tempRecord};
                recordList.addElement(returnRecord);
                // pending stays set only when more contacts follow; after the last contact, the
                // next call reopens the list from the start.
                if (items.hasMoreElements()) {
                    pending = true;
                } else {
                    // We're on the last entry
                    pending = false;
                }
                // keepCurrent makes the next call advance instead of resending this record.
                keepCurrent = true;
                return recordList;
            } else {
                // The size check runs before the record is added, so the record that pushes the
                // total past the limit is left for the next call. Apart from the oversized case, a
                // returned batch never totals more than sizeLimit.
                if (totalSize > sizeLimit) {
                    // With a limit of 100 and records of 40, 50 and 30, the first two total 90 and
                    // are added; the third raises the total to 120, so the batch returns with two
                    // records and the third opens the next call.
                    pending = true;
                    return recordList;
                }
            }
            String[] returnRecord = {tempRid, tempRecord};
            recordList.addElement(returnRecord);
        }
        // The enumeration is exhausted and nothing is held back, so this batch is the last one and
        // the next call starts a fresh pass.
        pending = false;
        return recordList;
    }
    
    /**
     * UID of the current contact, or "0" when the list does not support UID.
     */
    private String getRecordId() {
        String rid = "0";
        try {
            rid = currentContact.getString(Contact.UID, 0);
        } catch (UnsupportedFieldException e) {
        }
        return rid;
    }
    
    /*
     * Serializes the current contact; the serialized form is discarded, so the vCard is built from the fields
     */
    private String serialize() {
        // Builds the vCard text for currentContact. Whether the platform call succeeds (vCard
        // becomes null) or throws (vCard stays empty), the test below hands the work to
        // buildVCard.
        String vCard = "";
        String[] vCardFormats = PIM.getInstance().supportedSerialFormats(PIM.CONTACT_LIST);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            PIM.getInstance().toSerialFormat(currentContact, output, "UTF-8", vCardFormats[0]);
            vCard = null;
        } catch (PIMException e) {
        } catch (Throwable e) {
        }
        
        if (vCard == null || vCard.equals("")) {
            // manually construct the vCard
            try {
                // If buildVCard throws, the null or empty value set above is returned.
                vCard = buildVCard();
            } catch (Throwable e) {
                // Ignore
            }
        } else {
            // add the categories before the end of the vCard
            StringBuffer categoryBuffer = new StringBuffer();
            String[] categories = currentContact.getCategories();
            if (categories != null && categories.length > 0) {
                categoryBuffer.append("CATEGORIES");
                categoryBuffer.append(":");
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i] != null) {
                        categories[i] = escapeChar('\\', categories[i]);
                        categories[i] = escapeChar(',', categories[i]);
                        categories[i] = escapeNewlines(categories[i]);
                        categoryBuffer.append(categories[i]);
                        if (i < categories.length - 1) {
                            categoryBuffer.append(",");
                        }
                    }
                }
                categoryBuffer.append("\r\n");
            }
            String catString = categoryBuffer.toString();
            if (catString != null && !catString.equals("")) {
                int insertionIndex = vCard.indexOf("END:VCARD");
                if (insertionIndex >= 0) {
                    vCard = vCard.substring(0, insertionIndex) + catString
                            + vCard.substring(insertionIndex, vCard.length());
                }
            }
        }
        return vCard;
    }
    
    /*
     * Manually construct from the fields
     */
    private String buildVCard() {
        // Construct using a string buffer
        StringBuffer vCard = new StringBuffer();
        
        // Add vCard BEGIN Property
        vCard.append("BEGIN:VCARD");
        vCard.append("\r\n");
        
        // Add vCard VERSION:2.1 Property
        vCard.append("VERSION:2.1");
        vCard.append("\r\n");
        
        // Writes a version 2.1 vCard from the current contact's fields and categories; with no
        // current contact, only the BEGIN, VERSION and END lines appear.
        if (currentContact != null) {
            int[] fields = currentContact.getFields();
            if (fields != null) {
                // Add Field data (if any)
                for (int i = 0; i < fields.length; i++) {
                    String fieldString = null;
                    // Mirrors importVCard: when the list has FORMATTED_NAME but not NAME, the
                    // formatted name is written under the property name FieldNames gives for NAME.
                    if (fields[i] == Contact.FORMATTED_NAME && !containsField(Contact.NAME, supportedFields)
                        && containsField(Contact.FORMATTED_NAME, supportedFields)) {
                        fieldString = FieldNames.nameForField(PIM.CONTACT_LIST, Contact.NAME);
                    } else {
                        fieldString = FieldNames.nameForField(PIM.CONTACT_LIST, fields[i]);
                    }
                    // Fields that FieldNames has no name for are left out.
                    if (fieldString == null || fieldString.length() == 0)
                        continue;
                    // Writes one property line per stored value, so two phone numbers give two
                    // lines.
                    int countValues = currentContact.countValues(fields[i]);
                    // Loop through any multi valued values
                    for (int j = 0; j < countValues; j++) {
                        int attrib = currentContact.getAttributes(fields[i], j);
                        
                        // Add Property Name
                        vCard.append(fieldString);
                        
                        // Add Property Type(s) from the attributes
                        StringBuffer attribBuffer = new StringBuffer();
                        // Each attribute bit that is set adds one type, in this fixed order;
                        // ATTR_MOBILE with ATTR_HOME gives ;CELL;HOME. importVCard drops lines
                        // carrying both CELL and HOME, so such a number is not read back.
                        if ((attrib & Contact.ATTR_AUTO) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("CAR");
                        }
                        if ((attrib & Contact.ATTR_FAX) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("FAX");
                        }
                        if ((attrib & Contact.ATTR_MOBILE) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("CELL");
                        }
                        if ((attrib & Contact.ATTR_ASST) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("X-ASSISTANT");
                        }
                        if ((attrib & Contact.ATTR_OTHER) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("OTHER");
                        }
                        if ((attrib & Contact.ATTR_PAGER) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("PAGER");
                        }
                        if ((attrib & Contact.ATTR_SMS) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("MSG");
                        }
                        if ((attrib & Contact.ATTR_WORK) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("WORK");
                        }
                        if ((attrib & Contact.ATTR_HOME) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("HOME");
                        }
                        if ((attrib & Contact.ATTR_PREFERRED) != 0) {
                            attribBuffer.append(";");
                            attribBuffer.append("PREF");
                        }
                        vCard.append(attribBuffer.toString());
                        
                        // NOTE and PHOTO are marked as Base64 before the value separator.
                        if (fields[i] == Contact.NOTE || fields[i] == Contact.PHOTO) {
                            vCard.append(";ENCODING=BASE64");
                        }
                        // Add Property Value Separator
                        vCard.append(":");
                        
                        // Add Property Value
                        switch (fields[i]) {
                            case Contact.ADDR:
                            case Contact.NAME:
                                // Elements are escaped and joined with semicolons, and a null
                                // element leaves an empty slot: Doe, John and three nulls give
                                // Doe;John;;;, so the positions survive splitValues on import.
                                String[] stringArray = currentContact.getStringArray(fields[i], j);
                                if (stringArray != null) {
                                    
                                    for (int k = 0; k < stringArray.length; k++) {
                                        if (stringArray[k] != null) {
                                            stringArray[k] = escapeChar('\\', stringArray[k]);
                                            stringArray[k] = escapeChar(';', stringArray[k]);
                                            stringArray[k] = escapeNewlines(stringArray[k]);
                                            try {
                                                vCard.append(stringArray[k]);
                                            } catch (Exception err) {
                                                // Ignore
                                                err.printStackTrace();
                                            }
                                        }
                                        if ((k + 1) < stringArray.length) {
                                            vCard.append(";");
                                        }
                                    }
                                }
                                break;
                            case Contact.BIRTHDAY:
                                // Date in yyyy-m-d format.
                                Date itemDate = new Date(currentContact.getDate(fields[i], j));
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(itemDate);
                                vCard.append(cal.get(Calendar.YEAR));
                                vCard.append("-");
                                vCard.append(cal.get(Calendar.MONTH) + 1);
                                vCard.append("-");
                                vCard.append(cal.get(Calendar.DAY_OF_MONTH));
                                break;
                            case Contact.EMAIL:
                            case Contact.FORMATTED_NAME:
                            case Contact.NICKNAME:
                            case Contact.ORG:
                            case Contact.TEL:
                            case Contact.TITLE:
                            case Contact.URL:
                                try {
                                    // The backslash is escaped before the semicolon, then line
                                    // breaks are escaped; a getString failure is printed and
                                    // leaves the value empty.
                                    vCard.append(escapeNewlines(escapeChar(';', escapeChar('\\',
                                                                                           currentContact.getString(fields[i], j)))));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                                break;
                            case Contact.NOTE:
                                String note = currentContact.getString(fields[i], j);
                                try {
                                    // The note has its line breaks escaped, is encoded to UTF-8
                                    // bytes, passes through Base64Codec, and the encoded bytes are
                                    // turned back into a string.
                                    vCard.append(new String(Base64Codec.encode(escapeNewlines(note).getBytes("UTF-8")), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    // Ignore
                                }
                                // Together with the line end added after the switch, the note is
                                // followed by an empty line; PHOTO below gets the same.
                                vCard.append("\r\n");
                                break;
                            case Contact.PHOTO:
                                byte[] imageData = currentContact.getBinary(fields[i], j);
                                try {
                                    vCard.append(new String(imageData, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    // Ignore
                                }
                                vCard.append("\r\n");
                                break;
                            default:
                                break;
                        }
                        // Carriage return/Line feed after each property & value pair.
                        vCard.append("\r\n");
                    }
                }
            }
            // Categories are escaped for backslash, comma and line breaks and joined with commas,
            // the form that splitValues with field -1 splits on import.
            String[] categories = currentContact.getCategories();
            if (categories != null && categories.length > 0) {
                vCard.append("CATEGORIES");
                vCard.append(":");
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i] != null) {
                        categories[i] = escapeChar('\\', categories[i]);
                        categories[i] = escapeChar(',', categories[i]);
                        categories[i] = escapeNewlines(categories[i]);
                        vCard.append(categories[i]);
                        if (i < categories.length - 1) {
                            vCard.append(",");
                        }
                    }
                }
                vCard.append("\r\n");
            }
        }
        // The closing line gets no line break; importVCard copies only text that ends with a
        // newline.
        vCard.append("END:VCARD");
        return vCard.toString();
    }
}
