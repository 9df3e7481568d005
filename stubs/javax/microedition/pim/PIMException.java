/*
 * Stand-in for the phone's PIM (JSR-75), which the phone provides and no registry serves.
 * Only what unnamed.VCardContacts calls; see the README.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
