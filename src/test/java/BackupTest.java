/*
 * Drives the app end to end through Phone and checks what the backup sends. Most tests start a
 * fresh run with PIM data, start the app, sign in and accept the terms, then set settings and
 * trigger backups. The results are checked against the report text and against Phone.serverItems
 * for the account. stop runs after every test, so no test inherits a running app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

/** Backup of the contacts, calendar and to-dos to the server. */
public class BackupTest {

    static final String JOHN = "BEGIN\nNAME:0=Doe;John;;;\nTEL:16=+49301234567\nEMAIL:0=john@example.com\nEND\n";
    static final String ANNA = "BEGIN\nNAME:0=Smith;Anna;;;\nTEL:8=0301111\nEND\n";

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * Menu row 1 starts the backup. The report text is captured before RIGHT leaves it, and the
     * wait for "Last backup date" ensures the main screen is back before the next step.
     */
    static String backup() throws Exception {
        Phone.menuRow(1);
        String report = Phone.waitText("backed up");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
        return report;
    }

    @Test
    public void backupSendsTheItemsThenOnlyTheirChanges() throws Exception {
        Phone.newRun();
        Phone.pim("contacts", JOHN + ANNA);
        // 86400000 ms is one day; the event ends 3600000 ms (one hour) after it starts.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        Phone.pim("events", "BEGIN\nSUMMARY:0=Dentist\nSTART:0=" + tomorrow + "\nEND:0=" + (tomorrow + 3600000L)
            + "\nLOCATION:0=Main St\nEND\n");
        Phone.pim("todos", "BEGIN\nSUMMARY:0=Buy milk\nPRIORITY:0=1\nCOMPLETED:0=0\nEND\n");
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        // "7" is the type mask 1 | 2 | 4: contacts, events and to-dos.
        AppState.settings.set("ITEM_TYPES", "7");

        String report = backup();
        assertTrue(report, report.indexOf("2 contacts\n2 calendar items") != -1);
        TreeMap items = Phone.serverItems("0501234567");
        // 4 = two contacts + one event + one to-do.
        assertEquals(4, items.size());
        assertTrue(items.toString(), items.toString().indexOf("115:16=+49301234567") != -1
            && items.toString().indexOf("107:0=Dentist") != -1 && items.toString().indexOf("107:0=Buy milk") != -1);
        assertTrue(Phone.text().indexOf("Last backup date: ") != -1 && AppState.settings.get("LAST_BACKUP").length() > 0);

        // Nothing changed since the first backup, so zero items are reported and the server holds
        // the same items.
        report = backup();
        assertTrue(report, report.indexOf("0 contacts\n0 calendar items") != -1);
        assertEquals(items, Phone.serverItems("0501234567"));

        String contacts = Phone.read(new java.io.File(Phone.run, "pim/contacts.txt"));
        // indexOf("END") + 4 keeps John's record up to and including "END\n" and drops Anna. It
        // also changes John's number, so this backup sends one update and one delete: 4 - 1 = 3
        // items.
        Phone.pim("contacts", contacts.substring(0, contacts.indexOf("END") + 4).replace("+49301234567", "+49309999"));
        backup();
        TreeMap after = Phone.serverItems("0501234567");
        assertEquals(3, after.size());
        assertTrue(after.toString(), after.toString().indexOf("115:16=+49309999") != -1
            && after.toString().indexOf("Smith") == -1);
    }

    static void signedIn(String contacts) throws Exception {
        Phone.newRun();
        Phone.pim("contacts", contacts);
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
    }

    @Test
    public void formattedNameOnlyPhoneSendsBothNameLinesAndHourAlarmsGoOutInMinutes() throws Exception {
        signedIn("BEGIN\nFORMATTED_NAME:0=John Doe\nEND\n");
        long tomorrow = System.currentTimeMillis() + 86400000L;
        Phone.pim("events", "BEGIN\nSUMMARY:0=Dentist\nSTART:0=" + tomorrow + "\nEND:0=" + (tomorrow + 3600000L)
            + "\nALARM:0=2\nEND\n");
        AppState.settings.set("ITEM_TYPES", "7");
        // These flags are static, so the finally block resets them even when the backup fails.
        HandsetCanvas.formattedNameOnly = true;
        HandsetCanvas.customFields = true;
        try {
            backup();
        } finally {
            HandsetCanvas.formattedNameOnly = false;
            HandsetCanvas.customFields = false;
        }
        String sent = Phone.serverItems("0501234567").toString();
        assertTrue(sent, sent.indexOf("106:0=John Doe") != -1 && sent.indexOf("106:1=John Doe") != -1);
        // ALARM:0=2 is two hours, sent as 120 minutes.
        assertTrue(sent, sent.indexOf("100:0=120") != -1);
    }

    @Test
    public void statusLinesOfUnknownListsAreSkippedAndTheOthersApplied() throws Exception {
        signedIn(JOHN);
        backup();
        // The unknown list name and the unknown type 9 are skipped; only the contacts line sets
        // the first contact's path.
        AppState.folderList.applyStatusUpdates("1:nosuch|1=S8\r\n9:x|1=S9\r\n1:contacts|1=S7\r\n");
        assertEquals("S7", ((ItemId) FolderList.contactsDbs[0].items.elementAt(0)).path);
    }

    @Test
    public void serverDownReportsTheFailure() throws Exception {
        Phone.toMainMenu();
        // The server is stopped once the main menu is shown, so the backup row must report the
        // failure.
        Phone.server.stop();
        Phone.menuRow(1);
        Phone.waitText("Backup failed");
    }
}
