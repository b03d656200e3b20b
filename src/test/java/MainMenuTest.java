/*
 * Drives the main menu of a freshly signed-in account, which Phone.toMainMenu sets up before every
 * test with a new run folder and server. The tests go through the Options rows (About, Help,
 * terms, Language and Exit) and the Settings and Backup Media rows. They check what each screen
 * shows, and what is stored both in the local settings and in the server's profile file. The last
 * test builds MenuScreen lists directly to check how keys are passed on, scrolling, tapping a row
 * and the width of a pop-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu, its rows and its Options menu. */
public class MainMenuTest {

    @Before
    public void signIn() throws Exception {
        Phone.toMainMenu();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void aboutShowsVersionAndFreeSpace() throws Exception {
        Phone.option(0);
        String about = Phone.waitText("Backup version");
        // Both strings must appear in the About text.
        assertTrue(about, about.indexOf("1.0.0") != -1 && about.indexOf("50MB free space") != -1);
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("Last backup date");
    }

    @Test
    public void helpShowsTheServersHelpText() throws Exception {
        Phone.option(1);
        Phone.waitText("Restore brings them back");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
    }

    @Test
    public void termsOfUsePageForwardAndBack() throws Exception {
        Phone.option(2);
        Phone.waitText("page 1");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.waitText("page 2");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
    }

    @Test
    public void languageChoiceIsSavedAndSurvivesRestart() throws Exception {
        // Stored as another value first, so choosing English and saving visibly changes it to "0".
        AppState.settings.set("LANGUAGE", "3");
        Phone.option(3);
        Phone.waitText("English");
        Phone.keys(Integer.valueOf(Phone.FIRE), Integer.valueOf(Phone.LEFT));
        Phone.waitText("Last backup date");
        // The restart keeps the run folder and its RMS, so the saved language must still be there
        // after it.
        Phone.restart();
        Phone.waitText("Last backup date");
        assertEquals("0", AppState.settings.get("LANGUAGE"));
    }

    @Test
    public void exitAsksAndNoReturnsYesEnds() throws Exception {
        Phone.option(4);
        Phone.waitText("quit?");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Last backup date");
        Phone.option(4);
        Phone.waitText("quit?");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        // The pause gives the exit time to finish before the context is checked for null.
        Thread.sleep(300);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
    }

    @Test
    public void settingsSaveItemTypesOnTheServer() throws Exception {
        // Three DOWNs move from the first row to the fourth, Settings, as Phone.menuRow(4) would.
        Phone.keys(Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.DOWN),
            Integer.valueOf(Phone.FIRE));
        Phone.waitText("Backup settings");
        Phone.keys(Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.FIRE), Integer.valueOf(Phone.LEFT));
        Phone.waitText("Last backup date");
        assertEquals("7", AppState.settings.get("ITEM_TYPES"));
        // Checked in the server's profile file as well as in the local setting, so the Settings
        // screen must also have sent the value to the server.
        assertTrue(Phone.read(new File(Phone.run, "server/users/0501234567/profile.txt")).indexOf("itemTypes=7") != -1);
    }

    @Test
    public void backupMediaAsksToSubscribeThenPicksFiles() throws Exception {
        Phone.keys(Integer.valueOf(Phone.DOWN), Integer.valueOf(Phone.FIRE));
        Phone.waitText("to subscribe");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Images");
        // Accepting the subscription prompt sets the service level to 2 and records media=1 in the
        // server profile.
        assertEquals(2, AppState.serviceLevel);
        assertTrue(Phone.read(new File(Phone.run, "server/users/0501234567/profile.txt")).indexOf("media=1") != -1);
    }

    /** A list screen of many rows, as the file and log lists are, and an options pop-up. */
    @Test
    public void listScreenTellsAKeyOnceTapsTheShownRowAndPopupFits() throws Exception {
        // An array, so the anonymous canvas can count releases; keys() sends one press and one
        // release for each key.
        final int[] released = {0};
        MenuScreen list = new MenuScreen(new HandsetCanvas() {
            public void keyReleased(int keyCode) {
                released[0]++;
            }
        });
        list.setSubTitle("Files");
        for (int i = 0; i < 40; i++) {
            list.addText("row " + i, true);
        }
        AppState.display.setCurrent(list);
        for (int i = 0; i < 100 && Phone.current() != list; i++) {
            Thread.sleep(20);
        }
        Phone.keys(Integer.valueOf(Phone.DOWN));
        // Exactly one release means the list passed the key to its owner once, not twice.
        assertEquals(1, released[0]);
        int top = list.contentTop;
        for (int i = 0; i < 30; i++) {
            Phone.keys(Integer.valueOf(Phone.DOWN));
        }
        // Thirty DOWNs through 40 rows must scroll the rows, not move the top of the content area.
        assertEquals(top, list.contentTop);
        // Read by reflection because scrollOffset is private.
        java.lang.reflect.Field offset = MenuScreen.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        int shown = offset.getInt(list);
        assertTrue(shown > 0);
        Phone.ready(list);
        // Taps two pixels inside the row at the scroll offset, the first row shown, and expects
        // that row to become selected.
        list.pointerReleased(10, list.itemAt(shown).bounds.top + 2);
        assertEquals(shown, list.getSelectedIndex());

        StringBuffer label = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            label.append("Options ");
        }
        MenuScreen popup = new MenuScreen(Phone.owner(), null, new String[] {"About", label.toString()});
        // A label of 20 times "Options " (160 characters) must not make the pop-up wider than the
        // screen.
        assertTrue(popup.viewport.width <= MenuScreen.screenWidth);
    }
}
