package unnamed;

import java.util.Vector;

public final class VCardParser {
    private final String vCard;

    public VCardParser(String vCard) {
        this.vCard = vCard;
    }

    /**
     * One VCardProperty for each content line, in order. Lines end in CRLF or LF; a line that
     * starts with a space or a tab continues the one before, its leading white space dropped
     * (folded base64). Blank lines and lines with no ':' are skipped.
     */
    public Vector getProperties() {
        Vector lines = new Vector();
        int start = 0;
        while (start < vCard.length()) {
            int end = vCard.indexOf('\n', start);
            if (end == -1) {
                end = vCard.length();
            }
            String line = vCard.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0) {
                continue;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && lines.size() > 0) {
                lines.setElementAt(lines.lastElement() + line.trim(), lines.size() - 1);
            } else {
                lines.addElement(line);
            }
        }
        Vector properties = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int colon = line.indexOf(':');
            if (colon != -1) {
                properties.addElement(new VCardProperty(line.substring(0, colon), line.substring(colon + 1)));
            }
        }
        return properties;
    }
}
