/*
 * Stand-in for the phone's PIM (JSR-75), which the phone provides and no registry serves.
 * Only what unnamed.VCardContacts calls; see the README.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** An item's values by field, each with its attributes, and the categories it is in. */
public class PIMItem {
    private record Value(int attributes, Object data) {
    }

    private final ContactList list;
    private final Map<Integer, List<Value>> values = new LinkedHashMap<>();
    final Vector<String> categories = new Vector<>();

    PIMItem(ContactList list) {
        this.list = list;
    }

    private void add(int field, int attributes, Object data) {
        if (!list.isSupportedField(field)) {
            throw new UnsupportedFieldException("field " + field + " is not supported");
        }
        values.computeIfAbsent(field, f -> new ArrayList<>()).add(new Value(attributes, data));
    }

    private Value get(int field, int index) {
        return values.getOrDefault(field, List.of()).get(index);
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value.clone());
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, value);
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        add(field, attributes, Arrays.copyOfRange(value, offset, offset + length));
    }

    public String getString(int field, int index) {
        return (String) get(field, index).data();
    }

    /** A copy: the caller may change its elements. */
    public String[] getStringArray(int field, int index) {
        return ((String[]) get(field, index).data()).clone();
    }

    public long getDate(int field, int index) {
        return (Long) get(field, index).data();
    }

    public byte[] getBinary(int field, int index) {
        return ((byte[]) get(field, index).data()).clone();
    }

    /** The fields that hold values, in the order they were first added. */
    public int[] getFields() {
        return values.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public int countValues(int field) {
        return values.getOrDefault(field, List.of()).size();
    }

    public int getAttributes(int field, int index) {
        return get(field, index).attributes();
    }

    public void addToCategory(String category) throws PIMException {
        if (!list.isCategory(category)) {
            throw new PIMException("no category " + category + " in the list");
        }
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }

    /** A copy: the caller may change its elements. */
    public String[] getCategories() {
        return categories.toArray(new String[0]);
    }

    /** Adds the item to its list, with a UID the first time. */
    public void commit() throws PIMException {
        list.commit(this);
    }
}
