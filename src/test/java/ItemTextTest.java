/*
 * Fills the phone's contact and to-do lists with one item each, covering many kinds of field, and
 * backs them up. It then checks that the server's item text holds each expected attribute line.
 * Next it empties both lists, restores them from the server, and compares the restored lists with
 * the originals. Phone drives the emulated MIDlet and the server, while BackupTest.backup and
 * RestoreTest.pim are helpers shared with the other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** The item text the phone sends and takes back: every kind of field of a contact and a to-do. */
public class ItemTextTest {

    @After
    public void stop() {
        // Ends the MIDlet if it still runs and stops the server, so the next test's newRun gets a
        // fresh run folder and port.
        Phone.stop();
    }

    @Test
    public void fieldsGoOutAsItemTextAndComeBackUnchanged() throws Exception {
        Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear drops the current time of day, so the millis hold only midnight GMT of the date
        // and the server line is the plain date 19800517.
        birthday.clear();
        birthday.set(1980, Calendar.MAY, 17);
        String contact = "BEGIN\nNAME:0=Doe;John;;Dr.;\nADDR:8=;;Main St 1;Berlin;;10115;DE\nBIRTHDAY:0="
            + birthday.getTime().getTime() + "\nNICKNAME:0=Johnny\nNOTE:0=first line\nORG:0=Example\n"
            + "TITLE:0=Boss\nURL:0=http://example.com\nTEL:512=0301234\nTEL:16=0171234\nEND\n";
        String todo = "BEGIN\nSUMMARY:0=Buy milk\nPRIORITY:0=1\nCOMPLETED:0=1\nNOTE:0=two litres\nEND\n";
        Phone.newRun();
        Phone.pim("contacts", contact);
        Phone.pim("todos", todo);
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        AppState.settings.set("ITEM_TYPES", "7");
        BackupTest.backup();

        String sent = Phone.serverItems("0501234567").toString();
        String[] lines = {"106:0=Doe", "106:1=John", "106:3=Dr.", "100-8:2=Main St 1", "100-8:3=Berlin",
            "100-8:5=10115", "100-8:6=DE", "101:0=19800517", "107:0=Johnny", "108:0=first line",
            "109:0=Example", "116:0=Boss", "118:0=http://example.com", "115:512=0301234", "115:16=0171234",
            "107:0=Buy milk", "101:0=1", "104:0=two litres"};
        // Checked with indexOf on the map's toString, which joins every item text: only presence
        // is tested, not the order of lines or which item holds them.
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i] + " in " + sent, sent.indexOf(lines[i]) != -1);
        }

        // Read before the lists are emptied, because the restore writes the same PIM files again.
        String before = RestoreTest.pim("contacts") + RestoreTest.pim("todos");
        Phone.pim("contacts", "");
        Phone.pim("todos", "");
        Phone.menuRow(3);
        Phone.waitText("Calendar");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("restored");
        String after = RestoreTest.pim("contacts") + RestoreTest.pim("todos");
        // Both sides go through withoutUids, so differing UID lines or a different order of lines
        // cannot fail the comparison.
        assertEquals(withoutUids(before), withoutUids(after));
    }

    /** The lines of the phone's lists without the UIDs, sorted: the order of values may change. */
    static String withoutUids(String pim) {
        // For "BEGIN\nUID:0=5\nNOTE:0=x\n" the regex drops the UID line, the split gives [BEGIN,
        // NOTE:0=x], and the sort fixes the order before the lists are compared.
        String[] lines = pim.replaceAll("UID:0=\\d+\n", "").split("\n");
        java.util.Arrays.sort(lines);
        return java.util.Arrays.asList(lines).toString();
    }
}
