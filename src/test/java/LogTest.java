/*
 * Tests the log screen opened by typing * # * on the main menu, covering its Clear option and its
 * option that deletes the RMS and ends the MIDlet. It also checks MenuScreen's handling of wrapped
 * long lines and of row removals on a list built directly. Each test ends the MIDlet and the
 * server afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The log screen behind the key sequence * # *. */
public class LogTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void starHashStarShowsTheLogClearEmptiesItBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.type("*#*");
        String log = Phone.waitText("Start time");
        assertTrue(log, log.indexOf("Start time") != -1);
        Phone.option(1);
        // A fixed pause rather than waitText, because the check is that the text has gone, which
        // waitText cannot wait for.
        Thread.sleep(300);
        assertEquals(-1, Phone.text().indexOf("Start time"));
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
    }

    @Test
    public void deleteRmsEndsAndTheNextStartAsksForTheLogin() throws Exception {
        Phone.toMainMenu();
        Phone.type("*#*");
        Phone.waitText("Start time");
        Phone.option(2);
        Thread.sleep(500);
        // A null MIDlet context means the MIDlet has been destroyed.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
        Phone.restart();
        // The restart keeps the run folder, so the empty login form with its save option shows
        // that the stored sign-in data went with the RMS.
        assertEquals("Login\n\n\n\nSave login data", Phone.waitText("Login"));
    }

    /** The log's rows: a long line keeps its wrapped lines in order, removals keep the selection. */
    @Test
    public void logRowsKeepTheirOrderAndRemovalsKeepTheSelection() throws Exception {
        Phone.newRun();
        Phone.start();
        MenuScreen log = new MenuScreen(Phone.owner());
        log.addText("newest", true);
        log.addText("oldest", true);
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            line.append("w").append(i).append(' ');
        }
        // Thirty words are too long for one row, so the line wraps into several rows and the count
        // exceeds the two short rows plus one.
        log.insertText(0, line.toString());
        assertTrue(log.updateItemCount() > 3);
        assertTrue(log.cellText(0, 0).startsWith("w0 "));
        assertTrue(log.cellText(1, 0).indexOf("w0 ") == -1);

        log.setSelected(0);
        // Removing the last row while row 0 is selected must leave the selection at 0.
        log.removeItem(log.updateItemCount() - 1);
        assertEquals(0, log.getSelectedIndex());
        while (log.updateItemCount() > 0) {
            log.removeItem(0);
        }
        assertEquals(0, log.getSelectedIndex());
        AppState.display.setCurrent(log);
        for (int i = 0; i < 100 && Phone.current() != log; i++) {
            Thread.sleep(20);
        }
        // UP on a list with no rows must keep the selection at 0 and not fail.
        Phone.keys(Integer.valueOf(Phone.UP));
        assertEquals(0, log.getSelectedIndex());
        assertEquals(0, log.updateItemCount());
    }
}
