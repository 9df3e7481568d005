/*
 * Checks VCardContacts against the contact list that PIM.getInstance returns. The tests cover
 * importing vCard text into contacts, exporting contacts in size-limited batches, the base64
 * codec, counting, deleting and the supported fields. Each test starts from an emptied list,
 * builds cards from CRLF-terminated lines and reads the stored contacts back through the UIDs that
 * importVCard returns. An export batch is a Vector of two-element string arrays, with the UID
 * first and the card text second.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import org.junit.Before;
import org.junit.Test;

public class VCardContactsTest {
    /**
     * Fills every mapped field once, with a typed and an untyped TEL, an EMAIL;INTERNET and
     * categories, so one import checks each conversion.
     */
    private static final String JOHN = card("N:Doe;John", "TEL;CELL:555-0100", "TEL:555-0101",
        "EMAIL;INTERNET:john@example.com", "ADR;WORK:;;1 Main St;Springfield;IL;62701;USA", "BDAY:1980-05-17",
        "NOTE:Likes tea", "ORG:Acme", "TITLE:Engineer", "URL:http://example.com", "NICKNAME:Johnny",
        "CATEGORIES:Friends,Colleagues");
    /**
     * The PHOTO value is folded over two space-led lines and followed by a blank line, and the
     * e-mail has two '@', which the import is expected to empty.
     */
    private static final String JANE = card("N:Roe;Jane", "ADR:;;2 Side St;Shelbyville;;;",
        "PHOTO;ENCODING=BASE64:", " iVBORw0KGgoAAAAN", " SUhEUgAAAAE=", "", "EMAIL:jane@@example.com");

    private VCardContacts contacts;

    /**
     * PIM.getInstance hands out one shared list, so contacts and categories from earlier tests
     * stay unless it is emptied here.
     */
    @Before
    public void emptyTheList() throws Exception {
        contacts = new VCardContacts();
        contacts.deleteAll();
    }

    private static String card(String... lines) {
        // Wraps the given lines in BEGIN, VERSION:2.1 and END, each line ended by CRLF.
        return "BEGIN:VCARD\r\nVERSION:2.1\r\n" + String.join("\r\n", lines) + "\r\nEND:VCARD\r\n";
    }

    private static ContactList list() throws PIMException {
        return PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    }

    /**
     * Searches the whole list for the UID and fails the test when no contact has it.
     */
    private static Contact contact(String uid) throws PIMException {
        for (Enumeration items = list().items(); items.hasMoreElements();) {
            Contact contact = (Contact) items.nextElement();
            if (contact.getString(Contact.UID, 0).equals(uid)) {
                return contact;
            }
        }
        throw new AssertionError("no contact with UID " + uid);
    }

    private Contact imported(String... lines) throws PIMException {
        return contact(contacts.importVCard(card(lines)));
    }

    /**
     * A limit of Integer.MAX_VALUE puts every pending record into one batch; only the card texts
     * are kept.
     */
    private String[] exportAll() {
        Vector batch = contacts.nextBatch(Integer.MAX_VALUE);
        String[] cards = new String[batch.size()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = ((String[]) batch.elementAt(i))[1];
        }
        return cards;
    }

    // importVCard

    @Test
    public void importStoresEachCardAsANewContact() throws Exception {
        String johnUid = contacts.importVCard(JOHN);
        String janeUid = contacts.importVCard(JANE);
        assertNotEquals(johnUid, janeUid);

        Contact john = contact(johnUid);
        // N fills the five NAME elements in order, and the parts the card lacks stay null.
        assertArrayEquals(new String[] {"Doe", "John", null, null, null}, john.getStringArray(Contact.NAME, 0));
        assertEquals("555-0100", john.getString(Contact.TEL, 0));
        assertEquals("555-0101", john.getString(Contact.TEL, 1));
        assertEquals("john@example.com", john.getString(Contact.EMAIL, 0));
        // The empty leading ADR parts are kept as empty strings, unlike the missing N parts above.
        assertArrayEquals(new String[] {"", "", "1 Main St", "Springfield", "IL", "62701", "USA"},
            john.getStringArray(Contact.ADDR, 0));
        // The date is compared by year, month and day in the default time zone, so the time of day
        // it carries does not matter.
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(john.getDate(Contact.BIRTHDAY, 0));
        assertEquals(Arrays.asList(1980, Calendar.MAY, 17), Arrays.asList(birthday.get(Calendar.YEAR),
            birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)));
        assertEquals("Likes tea", john.getString(Contact.NOTE, 0));
        assertEquals("Acme", john.getString(Contact.ORG, 0));
        assertEquals("Engineer", john.getString(Contact.TITLE, 0));
        assertEquals("http://example.com", john.getString(Contact.URL, 0));
        assertEquals("Johnny", john.getString(Contact.NICKNAME, 0));
        assertArrayEquals(new String[] {"Friends", "Colleagues"}, john.getCategories());
        // Importing a category also adds it to the list itself.
        assertArrayEquals(new String[] {"Friends", "Colleagues"}, list().getCategories());

        Contact jane = contact(janeUid);
        // An ADR with no type goes under ATTR_OTHER.
        assertEquals(Contact.ATTR_OTHER, jane.getAttributes(Contact.ADDR, 0));
        // The folded lines are joined, and the photo keeps its base64 text as bytes rather than
        // the decoded image.
        assertArrayEquals("iVBORw0KGgoAAAANSUhEUgAAAAE=".getBytes("UTF-8"), jane.getBinary(Contact.PHOTO, 0));
        assertEquals("", jane.getString(Contact.EMAIL, 0));
    }

    @Test
    public void lineFilterDropsTheTypeCombinationsNotImported() throws Exception {
        // Only TEL;FAX and EMAIL;INTERNET are expected to survive. Two-type TELs, an unknown type,
        // EMAIL;HOME, URL;WORK and even a NOTE whose text mentions URL and WORK are all expected
        // to be dropped.
        Contact contact = imported("TEL;FAX;WORK:1", "TEL;CELL;HOME:2", "TEL;X-CUSTOM:3", "TEL;FAX:4",
            "EMAIL;HOME:home@example.com", "EMAIL;INTERNET:net@example.com", "URL;WORK:http://work.example.com",
            "NOTE:The URL at WORK");
        assertEquals(1, contact.countValues(Contact.TEL));
        assertEquals("4", contact.getString(Contact.TEL, 0));
        assertEquals(Contact.ATTR_FAX, contact.getAttributes(Contact.TEL, 0));
        assertEquals("net@example.com", contact.getString(Contact.EMAIL, 0));
        assertEquals(0, contact.countValues(Contact.URL));
        assertEquals(0, contact.countValues(Contact.NOTE));
    }

    @Test
    public void telGoesUnderItsTypeOrElseTheFirstAttribute() throws Exception {
        // TEL;WORK;PREF names two types and is expected to land under ATTR_OTHER, the same as the
        // untyped TEL.
        Contact contact = imported("TEL;CELL:1", "TEL:2", "TEL;WORK;PREF:3");
        assertEquals(Contact.ATTR_MOBILE, contact.getAttributes(Contact.TEL, 0));
        assertEquals(Contact.ATTR_OTHER, contact.getAttributes(Contact.TEL, 1));
        assertEquals(Contact.ATTR_OTHER, contact.getAttributes(Contact.TEL, 2));
    }

    @Test
    public void onlyTheFirstEmailIsKeptAndAnInvalidOneIsEmptied() throws Exception {
        // Each case checks both rules: the second EMAIL is dropped, and an address with no local
        // part, no domain or two '@' is stored as "".
        for (String invalid : new String[] {"@example.com", "jane@", "a@b@c"}) {
            Contact contact = imported("EMAIL:" + invalid, "EMAIL:second@example.com");
            assertEquals(1, contact.countValues(Contact.EMAIL));
            assertEquals(invalid, "", contact.getString(Contact.EMAIL, 0));
        }
    }

    @Test
    public void addressIsStoredUnderTheAttributeItsTypeNames() throws Exception {
        // The ADR naming both WORK and PREF is expected to be dropped, which leaves only the HOME
        // address.
        Contact contact = imported("ADR;HOME:;;Home St;;;;", "ADR;WORK;PREF:;;Pref St;;;;");
        assertEquals(1, contact.countValues(Contact.ADDR));
        assertEquals(Contact.ATTR_HOME, contact.getAttributes(Contact.ADDR, 0));
        assertEquals("Home St", contact.getStringArray(Contact.ADDR, 0)[2]);
    }

    @Test
    public void categoriesAreCreatedOnceAndSplitOnUnescapedCommas() throws Exception {
        // The second card reuses Friends and creates the new category only once. In the vCard text
        // "\," is a literal comma, so "Rock, Paper" stays one category.
        imported("CATEGORIES:Friends");
        Contact contact = imported("CATEGORIES:Friends,Rock\\, Paper");
        assertArrayEquals(new String[] {"Friends", "Rock, Paper"}, contact.getCategories());
        assertArrayEquals(new String[] {"Friends", "Rock, Paper"}, list().getCategories());
    }

    @Test
    public void nameSplitsOnlyOnUnescapedSemicolons() throws Exception {
        // "\;" in the card is a literal semicolon inside the family name.
        assertArrayEquals(new String[] {"O;Brien", "Pat", null, null, null},
            imported("N:O\\;Brien;Pat").getStringArray(Contact.NAME, 0));
        // "\\;" is an escaped backslash followed by a real separator, which gives "Back\" and
        // "Slash".
        assertArrayEquals(new String[] {"Back\\", "Slash", null, null, null},
            imported("N:Back\\\\;Slash").getStringArray(Contact.NAME, 0));
    }

    // nextBatch and hasPending

    @Test
    public void nextBatchExportsEachContactWithItsUid() throws Exception {
        // Records come back in import order, each paired with the UID its import returned.
        String[] uids = {contacts.importVCard(JOHN), contacts.importVCard(JANE), contacts.importVCard(card("N:Poe"))};
        Vector batch = contacts.nextBatch(100000);
        assertFalse(contacts.hasPending());
        assertEquals(3, batch.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(uids[i], ((String[]) batch.elementAt(i))[0]);
        }
        String john = ((String[]) batch.elementAt(0))[1];
        // The expected export forms: N padded to five parts, the untyped TEL written as TEL;OTHER,
        // EMAIL without INTERNET, BDAY without zero padding, and NOTE in base64 followed by an
        // empty line.
        for (String line : new String[] {"BEGIN:VCARD\r\nVERSION:2.1\r\n", "\r\nN:Doe;John;;;\r\n",
            "\r\nTEL;CELL:555-0100\r\n", "\r\nTEL;OTHER:555-0101\r\n", "\r\nEMAIL:john@example.com\r\n",
            "\r\nADR;WORK:;;1 Main St;Springfield;IL;62701;USA\r\n", "\r\nBDAY:1980-5-17\r\n",
            "\r\nNOTE;ENCODING=BASE64:TGlrZXMgdGVh\r\n\r\n", "\r\nCATEGORIES:Friends,Colleagues\r\nEND:VCARD"}) {
            assertTrue(line, john.contains(line));
        }
        // PHOTO gains the ;OTHER type and keeps its stored base64 text unchanged.
        assertTrue(((String[]) batch.elementAt(1))[1]
            .contains("\r\nPHOTO;OTHER;ENCODING=BASE64:iVBORw0KGgoAAAANSUhEUgAAAAE=\r\n\r\n"));
    }

    @Test
    public void batchesAreCutBySize() throws Exception {
        // The 300-character note makes Large clearly bigger than Small or Tiny, so the limits
        // below separate the cases.
        char[] longNote = new char[300];
        Arrays.fill(longNote, 'x');
        contacts.importVCard(card("N:Large", "NOTE:" + new String(longNote)));
        contacts.importVCard(card("N:Small"));
        contacts.importVCard(card("N:Tiny"));
        String[] cards = exportAll();
        // Sizes are UTF-8 byte counts, the same measure that the comments below compare against
        // the limits.
        int large = StringUtil.sizeOf(cards[0]);
        int small = StringUtil.sizeOf(cards[1]);
        int tiny = StringUtil.sizeOf(cards[2]);

        // a record over the limit comes alone; the next batch totals exactly the limit
        assertEquals(1, contacts.nextBatch(small + tiny).size());
        assertTrue(contacts.hasPending());
        Vector batch = contacts.nextBatch(small + tiny);
        assertEquals(cards[1], ((String[]) batch.elementAt(0))[1]);
        assertEquals(cards[2], ((String[]) batch.elementAt(1))[1]);
        assertFalse(contacts.hasPending());

        // the record that passes the limit is held back for the next call
        assertEquals(2, contacts.nextBatch(large + small).size());
        assertTrue(contacts.hasPending());
        // Once the round above ended, the export started again from the first contact: two records
        // fit the large + small limit, and the one left over is Tiny.
        batch = contacts.nextBatch(large + small);
        assertEquals(1, batch.size());
        assertEquals(cards[2], ((String[]) batch.elementAt(0))[1]);
        assertFalse(contacts.hasPending());

        // a first record of exactly the limit is sent
        batch = contacts.nextBatch(large);
        // A limit equal to Large's size still sends Large, since the comparison allows equality.
        assertEquals(1, batch.size());
        assertEquals(cards[0], ((String[]) batch.elementAt(0))[1]);
    }

    @Test
    public void anExportedCardImportsAndExportsAsItWas() throws Exception {
        contacts.importVCard(JOHN);
        // the emptied e-mail is written as "EMAIL:", and an empty value is not imported again
        contacts.importVCard(JANE.replace("EMAIL:jane@@example.com\r\n", ""));
        // Re-importing the exported texts into an emptied list must reproduce the same texts; only
        // card texts are compared, not the UIDs beside them.
        String[] exported = exportAll();
        contacts.deleteAll();
        for (String card : exported) {
            contacts.importVCard(card);
        }
        assertArrayEquals(exported, exportAll());
    }

    @Test
    public void base64MatchesTheStandardAlphabetAndPadding() throws Exception {
        // One, two and three input bytes show the two-'=', one-'=' and no-padding cases.
        assertEquals("TWFu TWE= TQ==", new String(Base64Codec.encode("Man".getBytes("UTF-8")), "UTF-8") + " "
            + new String(Base64Codec.encode("Ma".getBytes("UTF-8")), "UTF-8") + " "
            + new String(Base64Codec.encode("M".getBytes("UTF-8")), "UTF-8"));
        // The line break and the space inside are skipped, and decoding stops at the first '='.
        assertEquals("Ma?/", new String(Base64Codec.decode("TW\r\n E/Lw=="), "UTF-8"));
    }

    // count, deleteAll, supportedFields, nameAttributes

    @Test
    public void countAndDeleteAll() throws Exception {
        contacts.importVCard(card("N:Doe", "CATEGORIES:Friends"));
        contacts.importVCard(card("N:Roe", "CATEGORIES:Family"));
        assertEquals(2, contacts.count());
        // deleteAll also clears the list's categories, which the last assertion checks.
        assertTrue(contacts.deleteAll());
        assertEquals(0, contacts.count());
        assertEquals(0, list().getCategories().length);
    }

    @Test
    public void supportedFieldsAndTelAttributes() throws Exception {
        int[] fields = contacts.supportedFields();
        for (int field : new int[] {Contact.NAME, Contact.ADDR, Contact.TEL, Contact.EMAIL, Contact.ORG,
            Contact.TITLE, Contact.NOTE, Contact.URL, Contact.NICKNAME, Contact.BIRTHDAY, Contact.PHOTO}) {
            // Each field that FieldNames maps must be reported, and other fields may be reported
            // as well.
            assertTrue(String.valueOf(field), Arrays.stream(fields).anyMatch(f -> f == field));
        }
        int[] attributes = contacts.nameAttributes();
        for (int attribute : new int[] {Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_MOBILE,
            Contact.ATTR_ASST, Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_SMS, Contact.ATTR_WORK,
            Contact.ATTR_HOME, Contact.ATTR_PREFERRED}) {
            // All ten attributes that FieldNames names for TEL must appear among the reported
            // attributes.
            assertTrue(String.valueOf(attribute), Arrays.stream(attributes).anyMatch(a -> a == attribute));
        }
    }
}
