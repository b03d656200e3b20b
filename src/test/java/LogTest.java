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
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppState.loader));
        Phone.restart();
        assertEquals("Login\n\n\n\nSave login data", Phone.waitText("Login"));
    }
}
