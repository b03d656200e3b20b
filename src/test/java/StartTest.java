import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** Start-up: the login screen takes the number and the password, and Exit ends the program. */
public class StartTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void loginScreenTakesNumberAndPasswordAndExits() throws Exception {
        Phone.newRun();
        Phone.start();
        MenuScreen form = (MenuScreen) Phone.current();
        assertEquals("Login\n\n\n\nSave login data", Phone.text());

        Phone.type("0501239");
        Phone.keys(Phone.CLEAR);
        assertEquals("050123", form.itemAt(0).getValue().getText());

        // letters by multi-tap: 2 2 is "B", then 3 after a pause is "D"
        Phone.keys(Phone.DOWN);
        Phone.type("22");
        Thread.sleep(1500);
        Phone.type("3");
        assertEquals("BD", form.itemAt(1).getValue().getText());

        ItemGroup save = form.itemAt(2).group;
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(0, save.getState(0));

        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
        Phone.keys(Phone.RIGHT);
        Thread.sleep(500);
        assertEquals("0", AppState.settings.get("SAVE_DATA"));
        assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(AppState.midlet));
    }

    @Test
    public void fullFieldStillCyclesItsLastKeyAndFieldWithoutModeBitsTypes() throws Exception {
        Phone.newRun();
        Phone.start();
        MenuScreen form = (MenuScreen) Phone.current();
        assertEquals("abc", MenuItem.create("Any", "abcd", 0, 3).getValue().getText());

        // the number takes 15 chars; '*' cycles "*+pw#"
        Phone.type("05012345678901**");
        assertEquals("05012345678901+", form.itemAt(0).getValue().getText());
        Phone.type("*");
        assertEquals("05012345678901p", form.itemAt(0).getValue().getText());
        // a press that stores nothing starts no cycle, so it cannot overwrite
        Thread.sleep(1500);
        Phone.type("**");
        assertEquals("05012345678901p", form.itemAt(0).getValue().getText());

        // a field asked for with none of the mode bits types letters
        form.addItem(MenuItem.create("Any", "", 0, 10));
        Phone.keys(Phone.UP);
        Phone.type("2");
        assertEquals("A", form.itemAt(form.updateItemCount() - 1).getValue().getText());
    }
}
