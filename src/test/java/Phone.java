import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;

import backupserver.BackupServer;

/**
 * Test helper: runs the program as the start script does, in this JVM: the server stand-in on a
 * free port of 127.0.0.1, the MIDlet in MicroEmulator without a window, a run folder of its own
 * (server data, PIM data) and an emptied phone home (memory card, RMS). Keys are pressed on the
 * current screen.
 */
public final class Phone {

    static File run;
    /** App properties added to the JAD of the next start, e.g. "USE_RESTORE_OP: 0\n". */
    static String jadExtra = "";
    /** The phone's home (RMS and memory card): MicroEmulator takes it once per JVM. */
    static File home;
    static BackupServer server;
    static int port;

    /** A new run folder with the server data of example/ and empty PIM lists, the server started on it. */
    static File newRun() throws IOException {
        run = new File("target/runs/run" + System.nanoTime());
        copy(new File("example/server"), new File(run, "server"));
        new File(run, "pim").mkdirs();
        if (home == null) {
            home = new File(run, "home").getAbsoluteFile();
        }
        delete(new File(home, ".microemulator"));
        new File(home, ".microemulator/filesystem/root1").mkdirs();
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        server = new BackupServer(new File(run, "server"));
        server.start(port);
        return run;
    }

    /** Starts the MIDlet on the run folder and waits for its first screen. */
    static void start() throws Exception {
        System.setProperty("user.home", home.getPath());
        System.setProperty("pim.dir", new File(run, "pim").getAbsolutePath());
        String jad = read(new File("Backup.jad")).replaceAll("PORT: \\d+", "PORT: " + port) + jadExtra;
        File jadFile = new File(run, "Backup.jad");
        write(jadFile, jad);
        Displayable before = current();
        // a phone starts the program in a fresh VM: no settings of an earlier start
        AppState.settings = null;
        AppState.log = null;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--impl", "javax.microedition.pim.PIMStandIn", "--appclassloader", "system",
            "--propertiesjad", jadFile.getPath(), "Backup"});
        for (int i = 0; i < 300 && (current() == before || !(current() instanceof MenuScreen)); i++) {
            Thread.sleep(50);
        }
        waitFor(MenuScreen.class);
    }

    static Displayable current() {
        return AppState.display == null ? null : AppState.display.getCurrent();
    }

    /** Waits until the current screen is of this class, returns it. */
    static Displayable waitFor(Class c) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (c.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + c.getName() + " on screen, but " + current());
    }

    /** Presses and releases keys on the current screen: a char is its key, an Integer a key code. */
    static void keys(Object... ks) throws Exception {
        for (int i = 0; i < ks.length; i++) {
            int k = ks[i] instanceof Character ? ((Character) ks[i]).charValue() : ((Integer) ks[i]).intValue();
            MenuScreen f = (MenuScreen) waitFor(MenuScreen.class);
            ready(f);
            f.keyPressed(k);
            f.keyReleased(k);
            Thread.sleep(80);
        }
    }

    /** Types text on the phone keys: each char is pressed as its key. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            keys(Character.valueOf(digits.charAt(i)));
        }
    }

    static void ready(MenuScreen f) throws InterruptedException {
        for (int i = 0; i < 100 && !MenuScreen.isReady(f); i++) {
            f.repaint();
            Thread.sleep(20);
        }
    }

    /** The texts on the current list screen: subtitle and every cell of every row. */
    static String text() throws Exception {
        MenuScreen f = (MenuScreen) waitFor(MenuScreen.class);
        StringBuffer s = new StringBuffer(f.getSubTitle() == null ? "" : f.getSubTitle());
        for (int row = 0; row < f.updateItemCount(); row++) {
            MenuItem item = f.itemAt(row);
            for (int cell = 0; item.cells != null && cell < item.cells.size(); cell++) {
                s.append('\n').append(item.textAt(cell));
            }
        }
        return s.toString();
    }

    /** Waits until the current list screen shows this text, returns all its text. */
    static String waitText(String part) throws Exception {
        String t = "";
        for (int i = 0; i < 200; i++) {
            if (current() instanceof MenuScreen && (t = text()).indexOf(part) != -1) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + part + "\" on screen, but:\n" + t);
    }

    /** The screen (an ActionForm) that owns the current list screen and takes its keys. */
    static HandsetCanvas owner() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (HandsetCanvas) f.get(waitFor(MenuScreen.class));
    }

    /** The labels of the current dialog's left and right soft keys, "" for none. */
    static String dialogKeys() throws Exception {
        HandsetCanvas o = owner();
        return (o.leftCommand == null ? "" : o.leftCommand.getLabel()) + "|"
            + (o.rightCommand == null ? "" : o.rightCommand.getLabel());
    }

    /** Ends the MIDlet as its Exit does, and stops the server. */
    static void stop() {
        if (org.microemu.MIDletBridge.getMIDletContext(AppState.midlet) != null) {
            AppState.midlet.destroyApp(false);
            AppState.midlet.notifyDestroyed();
        }
        server.stop();
    }

    /** Ends the MIDlet and starts it again on the same run folder. */
    static void restart() throws Exception {
        AppState.midlet.destroyApp(false);
        AppState.midlet.notifyDestroyed();
        start();
    }

    /** A new run signed in as a new account that accepts the agreement: the main menu. */
    static void toMainMenu() throws Exception {
        newRun();
        start();
        signIn("0501234567", "secret", true);
        waitText("By accepting");
        keys(Integer.valueOf(RIGHT));
        waitText("Last backup date");
    }

    /** Puts the phone's contacts, events or to-dos (file of the PIM stand-in: items in its format). */
    static void pim(String list, String items) throws IOException {
        write(new File(run, "pim/" + list + ".txt"), items);
    }

    /** What the server stand-in holds for the account: its items, one text each, by id. */
    static java.util.TreeMap serverItems(String number) throws IOException {
        java.util.TreeMap m = new java.util.TreeMap();
        File[] f = new File(run, "server/users/" + number + "/items").listFiles();
        for (int i = 0; f != null && i < f.length; i++) {
            m.put(f[i].getName().replace(".txt", ""), read(f[i]));
        }
        return m;
    }

    /** Runs the main menu's row n (1 Backup, 2 Backup Media, 3 Restore, 4 Settings). */
    static void menuRow(int n) throws Exception {
        waitText("Last backup date");
        for (int i = 1; i < n; i++) {
            keys(Integer.valueOf(DOWN));
        }
        keys(Integer.valueOf(FIRE));
    }

    /** Opens the Options menu of the current screen and chooses its row n (0 first). */
    static void option(int n) throws Exception {
        keys(Integer.valueOf(LEFT));
        for (int i = 0; i < n; i++) {
            keys(Integer.valueOf(DOWN));
        }
        keys(Integer.valueOf(LEFT));
    }

    /** Fills the login form and signs in. */
    static void signIn(String number, String password, boolean save) throws Exception {
        MenuScreen f = (MenuScreen) waitFor(MenuScreen.class);
        f.itemAt(0).getValue().setText(number);
        f.itemAt(1).getValue().setText(password);
        if (!save) {
            f.itemAt(2).group.select(0);
        }
        keys(Integer.valueOf(LEFT));
    }

    static final int LEFT = -6, FIRE = -5, RIGHT = -7, UP = -1, DOWN = -2, CLEAR = -8;

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else {
            write(to, read(from));
        }
    }

    static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static void write(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }
}
