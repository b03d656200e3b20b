/*
 * Tests the restore of contacts and calendar events from the server. backupThenDelete backs up a
 * new account's lists and then empties them. Each test then runs the Restore row, confirms the
 * form and reads the PIM files to check what came back. The last test sets a JAD option that skips
 * the form, and stop resets jadExtra so later starts run without it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Restore of the contacts, calendar and to-dos from the server. */
public class RestoreTest {

    @After
    public void stop() {
        Phone.stop();
        // jadExtra is static and is added to the JAD of every later start, so it must be reset
        // here.
        Phone.jadExtra = "";
    }

    /** A backed-up phone whose contacts and events were then deleted. */
    static void backupThenDelete(String contacts) throws Exception {
        Phone.newRun();
        Phone.pim("contacts", contacts);
        // An event starting tomorrow and lasting one hour: 86400000 ms is a day and 3600000 ms is
        // an hour.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        Phone.pim("events", "BEGIN\nSUMMARY:0=Dentist\nSTART:0=" + tomorrow + "\nEND:0=" + (tomorrow + 3600000L)
            + "\nLOCATION:0=Main St\nEND\n");
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        AppState.settings.set("ITEM_TYPES", "7");
        BackupTest.backup();
        // Emptied after the backup, so anything in these files after the restore must have come
        // from the server.
        Phone.pim("contacts", "");
        Phone.pim("events", "");
    }

    static String pim(String list) throws Exception {
        return Phone.read(new File(Phone.run, "pim/" + list + ".txt"));
    }

    @Test
    public void restoreBringsBackDeletedItemsWithTheirFields() throws Exception {
        backupThenDelete(BackupTest.JOHN + BackupTest.ANNA);
        Phone.menuRow(3);
        Phone.waitText("Calendar");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        String report = Phone.waitText("restored");
        // The report must count 2 contacts, John and Anna, and the 1 event.
        assertTrue(report, report.indexOf("2 contacts\n1 calendar items") != -1);
        String contacts = pim("contacts");
        assertTrue(contacts, contacts.indexOf("NAME:0=Doe;John;;;") != -1 && contacts.indexOf("TEL:16=+49301234567") != -1
            && contacts.indexOf("EMAIL:0=john@example.com") != -1 && contacts.indexOf("NAME:0=Smith;Anna;;;") != -1
            && contacts.indexOf("TEL:8=0301111") != -1);
        String events = pim("events");
        assertTrue(events, events.indexOf("SUMMARY:0=Dentist") != -1 && events.indexOf("LOCATION:0=Main St") != -1);
    }

    @Test
    public void noteKeepsBothItsLines() throws Exception {
        // The backslash-n is the line break escaped in the PIM file; the note must come back with
        // the same two lines.
        backupThenDelete("BEGIN\nNAME:0=Doe;John;;;\nNOTE:0=gate code 1234\\nsecond floor\nEND\n");
        Phone.menuRow(3);
        Phone.waitText("Calendar");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("restored");
        String contacts = pim("contacts");
        assertTrue(contacts, contacts.indexOf("NOTE:0=gate code 1234\\nsecond floor\n") != -1);
    }

    @Test
    public void untickedCalendarIsNotRestored() throws Exception {
        backupThenDelete(BackupTest.JOHN + BackupTest.ANNA);
        Phone.menuRow(3);
        Phone.waitText("Calendar");
        // DOWN moves to the Calendar row, FIRE unticks it and LEFT starts the restore.
        Phone.keys(Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.FIRE), Integer.valueOf(Phone.LEFT));
        Phone.waitText("restored");
        assertTrue(pim("contacts").indexOf("Doe;John") != -1);
        assertEquals(-1, pim("events").indexOf("Dentist"));
    }

    @Test
    public void nothingStoredRestoresNothingAndRowRestoresAtOnceWithoutTheForm() throws Exception {
        // With this option the Restore row restores at once, so no form is waited for.
        Phone.jadExtra = "USE_RESTORE_OP: 0\n";
        Phone.toMainMenu();
        Phone.menuRow(3);
        String report = Phone.waitText("restored");
        // A new account has nothing stored on the server, so both counts are 0.
        assertTrue(report, report.indexOf("0 contacts\n0 calendar items") != -1);
    }
}
