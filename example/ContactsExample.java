import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import unnamed.VCardContacts;

/**
 * Imports each vCard file given to it, prints the UID each gets, then the count and the
 * exported batches. Run after the build: java -cp target/classes example/ContactsExample.java a.vcf b.vcf
 */
public class ContactsExample {
    public static void main(String[] args) throws Exception {
        VCardContacts contacts = new VCardContacts();
        for (String file : args) {
            System.out.println(file + ": UID " + contacts.importVCard(Files.readString(Path.of(file))));
        }
        System.out.println("count: " + contacts.count());
        do {
            Vector batch = contacts.nextBatch(1024);
            System.out.println("-- batch of " + batch.size());
            for (Object record : batch) {
                System.out.println("UID " + ((String[]) record)[0] + ":\n" + ((String[]) record)[1]);
            }
        } while (contacts.hasPending());
    }
}
