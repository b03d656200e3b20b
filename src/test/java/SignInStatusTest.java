/*
 * Signs in under different server outcomes (wrong password, blocked number, roaming, an unreadable
 * reply, a stopped server, and a reply carrying a wipe bit and a free-space value), then checks
 * the dialog's soft keys and where the chosen key leads. Each test starts with Phone.newRun() and
 * Phone.start() and ends with Phone.stop().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The status bits of the check-user reply and the failures of the sign-in. */
public class SignInStatusTest {

    @Before
    public void start() throws Exception {
        Phone.newRun();
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void failedLoginGoesBackToTheLoginForm() throws Exception {
        Phone.signIn("0501234567", "wrong", true);
        Phone.waitText("Procedure failure");
        // dialogKeys() gives the left and right soft-key labels joined by '|', so "|Back" means
        // only the right key is labelled.
        assertEquals("|Back", Phone.dialogKeys());
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        // The login form's text begins with "Login" and contains "Save login data", so this shows
        // the form is back.
        assertTrue(Phone.waitText("Save login data").startsWith("Login"));
    }

    @Test
    public void blockedPhoneCanOnlyExit() throws Exception {
        Phone.signIn("0500000000", "secret", true);
        Phone.waitText("blocked");
        assertEquals("|Exit", Phone.dialogKeys());
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        // The pause gives the exit time to finish before the check below.
        Thread.sleep(300);
        // A null MIDlet context is taken as the program having ended.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
    }

    @Test
    public void roamingNoticeContinuesToTheAgreement() throws Exception {
        Phone.signIn("0507654321", "secret", true);
        Phone.waitText("roaming");
        assertEquals("Continue|Exit", Phone.dialogKeys());
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("By accepting");
    }

    @Test
    public void unreadableReplyOffersTryAgainWhichAsksAgain() throws Exception {
        // The sign-in below receives this body as the server reply, which is not a readable
        // check-user reply.
        AppState.http.responseBody = "<html>proxy error</html>".getBytes("UTF-8");
        AppState.settings.set("NUMBER", "0501234567");
        AppState.settings.set("PASSWORD", "secret");
        // The stored number and password let the splash screen sign in without the login form.
        new SplashScreen(true, false).start(null);
        Phone.waitText("Procedure failure");
        assertEquals("Try again|Exit", Phone.dialogKeys());
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("By accepting");
    }

    @Test
    public void serverDownShowsTheFailureWithoutTryAgain() throws Exception {
        // Stopping the server first makes the sign-in fail to connect, and unlike an unreadable
        // reply this failure offers no Try again.
        Phone.server.stop();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("Procedure failure");
        assertEquals("|Exit", Phone.dialogKeys());
    }

    @Test
    public void wipeBitDropsTheKnownItemsAndFreeSpaceIsKept() throws Exception {
        // Creates an empty "contacts" record store so the loop below can check that the wipe
        // deleted it.
        javax.microedition.rms.RecordStore.openRecordStore("contacts", true).closeRecordStore();
        AppState.settings.setBoolean("FIRST_RUN", false);
        // A reply with "65=1", which the test name calls the wipe bit, and FS=2048, expected below
        // as serverFreeSpace 2048.
        AppState.http.responseBody = "#WL_VALID_RESPONSE#\r\n65=1\r\nFS=2048".getBytes("UTF-8");
        new SplashScreen(true, false).start(null);
        Phone.waitText("Last backup date");
        assertEquals(2048, AppState.serverFreeSpace);
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertFalse(stores[i].equals("contacts"));
        }
    }
}
