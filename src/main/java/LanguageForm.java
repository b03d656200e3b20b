import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Select Language screen
 */
public class LanguageForm extends BaseScreen {

    private Form errorScreen;

    private Form languageForm;

    private CommandMenu menu;

    private SelectionList languageList;

    private Command okCommand, backCommand;

    /**
     * Only the form is disposed; the commands and the list stay referenced.
     */
    public final void release() {

        if (languageForm != null) {
            languageForm.dispose();
        }
    }

    // Setup items for FormEx

    public final void load(final Object in) {

        try {

            languageForm = new Form(this);

            languageForm.setHeader(AppState.logo,

            AppState.strings.lookup("0"));

            languageForm.setHeading(AppState.strings.lookup("12"));

            final String locale = AppState.messages.getLanguages();

            languageList = new SelectionList(0);

            final int activeLang = TextUtils.parseIntSafe(AppState.settings

            .get("LANGUAGE"));

            // A language is offered only if its code appears in the available languages string;
            // this is a substring test. The text before '=' is the language number later saved to
            // LANGUAGE.
            if (locale.indexOf("EN") > -1) {

                // State 1 pre-marks the language currently stored in settings.
                languageList.addItem("0=" + AppState.strings.lookup("34"),

                        activeLang == 0 ? 1 : 0,

                        Form.defaultIcons);
            }

            if (locale.indexOf("HE") > -1) {

                languageList

                .addItem("1=" + AppState.strings.lookup("35"),

                        activeLang == 1 ? 1 : 0,

                        Form.defaultIcons);
            }

            if (locale.indexOf("AR") > -1) {

                languageList

                .addItem("2=" + AppState.strings.lookup("78"),

                        activeLang == 2 ? 1 : 0,

                        Form.defaultIcons);
            }

            if (locale.indexOf("RU") > -1) {

                languageList

                .addItem("3=" + AppState.strings.lookup("79"),

                        activeLang == 3 ? 1 : 0,

                        Form.defaultIcons);
            }

            if (locale.indexOf("FR") > -1) {

                languageList

                .addItem("4=" + AppState.strings.lookup("116"),

                        activeLang == 4 ? 1 : 0,

                        Form.defaultIcons);
            }

            if (locale.indexOf("NL") > -1) {

                languageList

                .addItem("5=" + AppState.strings.lookup("125"),

                        activeLang == 5 ? 1 : 0,

                        Form.defaultIcons);
            }

            languageForm.resetSelection();

            languageForm.setList(languageList);

            buildMenu();

            show();

        } catch (Exception e) {

            throw sneakyThrow(new IOException("SelectLang.todo(): " + e));
        }
    }

    /**
     * Build the menu
     */
    public final CommandMenu buildMenu() {

        // actionCommand only moves the mark to the highlighted item; okCommand and the left key
        // save the choice.
        actionCommand = new Command(AppState.strings.lookupShort("7"),
                Command.OK, 0);

        okCommand = new Command(AppState.messages.getText

                ("36"), Command.SCREEN, 0);

        backCommand = new Command(AppState.messages.getText

                ("8"), hasBackKey ? Command.BACK : Command.SCREEN, 3);

        menu = new CommandMenu(this,
                languageForm);

        menu.setLabels(okCommand.getLabel(), null, backCommand

        .getLabel(), false);

        return menu;
    }

    /**
     * Display the screen
     */
    public final void show() {
        if (languageForm != null) {
            AppState.display.setCurrent(languageForm);
            languageForm.attach(this);
        } else {
            TextUtils.log("SelectLang.FormEx not iniatilized");

            ErrorTask task = new ErrorTask();
            task.load(null);
        }
    }

    /**
     * Show message
     *
     * @param message
     *            The message
     */
    public final boolean showError(String message) {
        return false;
    }

    public final boolean hasMenu() {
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
    public final void handleCommand(Command cmd, Displayable disp) {

        try {

            if (cmd == null) {
                return;
            }

            if (cmd == actionCommand) {
                languageForm.selectItem(languageForm
                        .getSelectedIndex());
                languageForm.repaint();
            } else {
                // Back leaves without saving anything.
                if (cmd == backCommand
                        || cmd == rightCommand) {

                    ErrorTask task = new ErrorTask();
                    task.load(null);

                    release();
                } else {
                    if (cmd == okCommand
                            || cmd == leftCommand) {

                        // Write new language setting

                        AppState.settings.put(

                        "LANGUAGE",

                        ""
                                + Util

                                        .getKey(languageList

                                        .getSelectedText()));

                        // Settings are saved before messages are reloaded, so the new texts come
                        // from the chosen language.
                        AppState.settings.save();

                        AppState.messages = AppState.loadMessages();

                        ErrorTask task = new ErrorTask();
                        task.load(null);
                        release();
                    } else {
                        if (errorScreen != null
                                && currentScreenHash() == errorScreen.hashCode()) {
                            AppState.display

                            .setCurrent(languageForm);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while handling a command builds the load error screen with message "37".
            showLoadError(this);
        }
    }

    private void showLoadError(Config configForm) {

        errorScreen = Form.createMessage(configForm,

                AppState.strings.lookup("12"),

                AppState.strings.lookup("37"), "/icons/errb.png", "",

                AppState.strings.lookupShort("8"));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
