/*
 * Runs whole sign-in journeys: accepting the agreement and signing in by itself on the next start,
 * restarting without saved login, paging through the tariffs and declining, and checking that a
 * blank USE_HTTPS setting leaves https on. Each test calls Phone.newRun() and Phone.start()
 * itself, so one can change jadExtra first, and the shared @After stops the phone.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Sign-in and registration against the server stand-in. */
public class SignInTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void newAccountAcceptsAgreementAndLaterSignsInByItself() throws Exception {
        Phone.newRun();
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
        assertTrue(AppState.currentScreen instanceof MainMenu);
        // Accepting is recorded by the server as "agreed=1" in this user's profile.txt under the
        // run folder.
        assertTrue(Phone.read(new File(Phone.run, "server/users/0501234567/profile.txt")).indexOf("agreed=1") != -1);

        // With the login saved and the agreement accepted, the restart goes straight to the main
        // menu.
        Phone.restart();
        Phone.waitText("Last backup date");
        assertTrue(AppState.currentScreen instanceof MainMenu);
    }

    @Test
    public void withoutSaveLoginTheNextStartAsksForIt() throws Exception {
        Phone.newRun();
        Phone.start();
        Phone.signIn("0501234567", "secret", false);
        Phone.waitText("By accepting");
        // The login was not saved, so the restart shows the login form again.
        Phone.restart();
        assertTrue(Phone.waitText("Save login data").startsWith("Login"));
    }

    @Test
    public void tariffPagesGoForwardAndBackThenDeclineEnds() throws Exception {
        Phone.newRun();
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        // Options: Accept, Decline, Tariffs
        Phone.keys(Integer.valueOf(Phone.LEFT), Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.DOWN),
            Integer.valueOf(Phone.LEFT));
        Phone.waitText("page 1");
        // LEFT on page 1 goes to page 2, LEFT on page 2 back to page 1, and RIGHT returns to the
        // agreement.
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("page 2");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("page 1");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("By accepting");

        // Opens the options and picks Decline, one step down, which ends the program.
        Phone.keys(Integer.valueOf(Phone.LEFT), Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.LEFT));
        Thread.sleep(500);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
    }

    /** Requests go over https unless the JAD says plain http (USE_HTTPS: 0, as for the stand-in). */
    @Test
    public void withoutThePlainHttpSettingRequestsGoOverHttps() throws Exception {
        Phone.jadExtra = "USE_HTTPS: \n";
        try {
            Phone.newRun();
            Phone.start();
            assertTrue(HttpTransfer.useHttps);
        } finally {
            Phone.jadExtra = "";
        }
    }
}
