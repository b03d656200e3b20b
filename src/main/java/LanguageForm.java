/*
 * Shows a single-choice list of interface languages. start adds one checkbox row for each language
 * code found in the languages string, checks the row that equals the LANGUAGE setting, then builds
 * the menu and displays the form. The select key moves the mark. OK or the left soft key stores
 * the chosen number in LANGUAGE, saves the settings, reloads the strings and opens MainMenu, while
 * back or the right soft key opens MainMenu unchanged. A failure while handling a command shows an
 * error screen that leads back to the list.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Select Language screen
 */
public class LanguageForm extends ActionForm {

    private MenuScreen errorScreen;

    private MenuScreen languageForm;

    private CommandMenu menu;

    private ItemGroup languageList;

    private Command okCommand, backCommand;

    /**
     * Only stops scrolling; the fields keep their references.
     */
    public final void release() {

        if (languageForm != null) {
            languageForm.stopScrolling();
        }
    }

    // Setup items for MenuScreen

    public final void start(final Object in) {

        try {

            languageForm = new MenuScreen(this);

            languageForm.setHeader(AppState.logo,

            AppState.strings.lookup("0"));

            languageForm.setSubTitle(AppState.strings.lookup("12"));

            final String languages = "EN"; // the program has only the English StringTable

            languageList = new ItemGroup(0);

            // The parsed LANGUAGE number decides which row starts checked (1) instead of unchecked
            // (0).
            final int activeLang = TextUtils.parseIntSafe(AppState.settings

            .get("LANGUAGE"));

            // Each row's text is "N=name", where N is the value later saved to LANGUAGE. With
            // languages "EN" only this block runs, because the other indexOf checks return -1.
            if (languages.indexOf("EN") > -1) {

                languageList.addCheckbox("0=" + AppState.strings.lookup("34"),

                        activeLang == AppState.LANG_EN ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            if (languages.indexOf("HE") > -1) {

                languageList

                .addCheckbox("1=" + AppState.strings.lookup("35"),

                        activeLang == 1 ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            if (languages.indexOf("AR") > -1) {

                languageList

                .addCheckbox("2=" + AppState.strings.lookup("78"),

                        activeLang == 2 ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            if (languages.indexOf("RU") > -1) {

                languageList

                .addCheckbox("3=" + AppState.strings.lookup("79"),

                        activeLang == 3 ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            if (languages.indexOf("FR") > -1) {

                languageList

                .addCheckbox("4=" + AppState.strings.lookup("116"),

                        activeLang == 4 ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            if (languages.indexOf("NL") > -1) {

                languageList

                .addCheckbox("5=" + AppState.strings.lookup("125"),

                        activeLang == 5 ? 1 : 0,

                        MenuScreen.themeGradient);
            }

            languageForm.setSelected(0);

            languageForm.addGroup(languageList);
            // the rows show the language names, not their numbers
            languageForm.showValuesOnly();

            buildMenu();

            show();

        } catch (Exception e) {

            // sneakyThrow lets this IOException leave start even though start declares no checked
            // exception.
            throw sneakyThrow(new IOException("SelectLang.todo(): " + e));
        }
    }

    /**
     * Build the menu
     */
    public final CommandMenu buildMenu() {

        // menuCommand only moves the mark to the highlighted item; okCommand and the left key
        // save the choice.
        menuCommand = new Command(AppState.strings.lookupShort("7"),
                Command.OK, 0);

        okCommand = new Command(AppState.strings.lookupShort

                ("36"), Command.SCREEN, 0);

        // The back command is typed BACK only when hasBackCommand is set, otherwise SCREEN.
        backCommand = new Command(AppState.strings.lookupShort

                ("8"), hasBackCommand ? Command.BACK : Command.SCREEN, 3);

        menu = new CommandMenu(this,
                languageForm);

        // The left soft key shows OK and the right shows back; onCommand treats leftAltCommand as
        // OK and rightAltCommand as back.
        menu.setSoftKeys(okCommand.getLabel(), null, backCommand

        .getLabel(), false);

        return menu;
    }

    /**
     * Display the screen
     */
    public final void show() {
        if (languageForm != null) {
            AppState.display.setCurrent(languageForm);
            languageForm.onDisplayChanged(this);
        } else {
            TextUtils.log("SelectLang.FormEx not iniatilized");

            new MainMenu().start(null);
        }
    }

    /**
     * Show message
     *
     * @param message
     *            The message
     */
    public final boolean showMessage(String message) {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Handler for commandstate changes
     *
     * @param cmd
     *            The command
     * @param disp
     *            The Displayable that activated the event
     */
    public final void onCommand(Command cmd, Displayable disp) {

        try {

            if (cmd == null) {
                return;
            }

            if (cmd == menuCommand) {
                // Moves the mark to the highlighted row; nothing is written until OK.
                languageForm.selectGroupItem(languageForm
                        .getSelectedIndex());
                languageForm.repaint();
            } else {
                if (cmd == backCommand
                        || cmd == rightAltCommand) {

                    new MainMenu().start(null);

                    release();
                } else {
                    // The value stored is the part before '=': a selected row "0=..." saves "0".
                    if (cmd == okCommand
                            || cmd == leftAltCommand) {

                        // Write new language setting

                        AppState.settings.set(

                        "LANGUAGE",

                        ""
                                + TextUtils

                                        .getKeyPart(languageList

                                        .getSelectedText()));

                        // Saving comes before loadStrings and MainMenu, so the new value is kept
                        // and the menu is built from the reloaded strings.
                        AppState.settings.save();

                        AppState.strings = AppState.loadStrings();

                        new MainMenu().start(null);
                        release();
                    } else {
                        if (errorScreen != null
                                && getShownFormId() == errorScreen.hashCode()) {
                            // While the error screen is shown, any other command returns to the
                            // language list.
                            AppState.display

                            .setCurrent(languageForm);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception while handling a command shows the error screen built from string 37.
            showLoadError(this);
        }
    }

    private void showLoadError(HandsetCanvas owner) {

        try { errorScreen = new MenuScreen(owner, AppState.display.getCurrent(),

                TextUtils.loadIcon("/icons/errb.png"),

                AppState.strings.lookup("37"), "",

                AppState.strings.lookupShort("8"));
            errorScreen.setHeader(AppState.logo, AppState.strings.lookup("0"));
            errorScreen.setSubTitle(AppState.strings.lookup("12"));
            errorScreen.onDisplayChanged(errorScreen);
            AppState.display.setCurrent(errorScreen);
        } catch (Exception e) {
            // A failed build leaves errorScreen null, so onCommand ignores later commands.
            errorScreen = null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged.
        throw (T) thrown;
    }

}
