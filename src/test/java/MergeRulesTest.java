import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The merge rules of the restore (FolderList.importData) against the known items of a backup. */
public class MergeRulesTest {

    @After
    public void stop() {
        Phone.stop();
    }

    static String rec(String action, String id, String uid, String fields) {
        return "#=Contact\r\n$A=" + action + "\r\nID=" + id + "\r\nUI=contacts|" + uid + "\r\n" + fields;
    }

    @Test
    public void insertsUpdatesAndDeletesAreMergedWithTheKnownItems() throws Exception {
        Phone.newRun();
        Phone.pim("contacts", BackupTest.JOHN + BackupTest.ANNA);
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        BackupTest.backup();
        FolderList.deletedIds.removeAllElements();

        AppState.folderList.importData(
            // an insert of a known, live item is applied as an update of it
            rec("1", "S1", "1", "106:0=Doe\r\n106:1=John\r\n115:16=+4930555\r\n")
            // an update of an unknown id is an insert
            + rec("2", "S7", "7", "106:0=Brown\r\n106:1=Bob\r\n")
            // a delete of a known item removes it from the phone
            + rec("3", "S2", "2", "")
            // an insert without a server id is refused
            + rec("1", "", "8", "106:0=Nobody\r\n"));

        String contacts = RestoreTest.pim("contacts");
        assertEquals(contacts, contacts.indexOf("Doe;John"), contacts.lastIndexOf("Doe;John"));
        assertTrue(contacts, contacts.indexOf("TEL:16=+4930555") != -1 && contacts.indexOf("+49301234567") == -1);
        assertTrue(contacts, contacts.indexOf("Brown;Bob") != -1);
        assertTrue(contacts, contacts.indexOf("Smith;Anna") == -1 && contacts.indexOf("Nobody") == -1);
        assertTrue(FolderList.deletedIds.toString(), FolderList.deletedIds.contains(""));

        // an update with two values of one attribute keeps both, the phone holding one
        AppState.folderList.importData(rec("2", "S1", "1", "106:0=Doe\r\n106:1=John\r\n115:16=+4930666\r\n115:16=+4930777\r\n"));
        contacts = RestoreTest.pim("contacts");
        assertTrue(contacts, contacts.indexOf("TEL:16=+4930666") != -1 && contacts.indexOf("TEL:16=+4930777") != -1
            && contacts.indexOf("+4930555") == -1);
    }
}
