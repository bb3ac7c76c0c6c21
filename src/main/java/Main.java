import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen, shows it and starts its thread.
 */
public final class Main extends MIDlet {

    public static Main main;

    /**
     * The jar's MIDlet-Info-URL attribute, or "0" where there is none; "0" hides the main menu's
     * more games row.
     */
    public String siteUrl = "0";

    public void startApp() {
        // startApp may run again after a pause; only the first call builds the screen.
        if (main != null)
            return;
        main = this;
        String url = getAppProperty("MIDlet-Info-URL");
        if (url != null)
            siteUrl = url;
        try {
            GameScreen screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Once running is cleared, later calls do nothing.
        if (!GameScreen.running)
            return;
        GameScreen.running = false;
        notifyDestroyed();
    }

    public final void gotoURL(String url) {
        try {
            // A refused or failed request is only printed.
            platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
