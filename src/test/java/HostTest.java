/*
 * Starts the game from a temporary descriptor that carries an info URL, then checks two menu rows.
 * Choosing the row after settings must report that URL through the emulator's message listeners.
 * The exit row must open a prompt whose right soft key returns to menu state 3, while confirming
 * ends the MIDlet. The methods run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The game started with a MIDlet-Info-URL attribute: the more games row, and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {

    private static final String URL = "http://localhost/more-games";

    private static void startWithInfoUrl() throws Exception {
        // The descriptor is written by hand so that MIDlet-Info-URL is set, which lets the cursor
        // stop on row 4 here, unlike in StartTest.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Tactics,,Main\nMIDlet-Name: Tactics\nMIDlet-Info-URL: " + URL + "\n");
        }
        Game.start("--propertiesjad", jad.getPath());
    }

    @Test
    public void moreGamesHandsTheAddressToTheHost() throws Exception {
        Vector<String> messages = new Vector<>();
        // The listener is added before the start, so that messages from start-up and from the row
        // action are all caught; only the text argument is kept.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        startWithInfoUrl();
        Game.set(Game.screen, "menuCursor", (byte) 3);
        Game.key(Game.DOWN);
        assertEquals((byte) 4, Game.get(Game.screen, "menuCursor"));
        Game.key(Game.FIRE);
        Game.waitFor(() -> messages.toString().contains(URL));
    }

    @Test
    public void quitPromptGoesBackThenEndsTheMidlet() throws Exception {
        startWithInfoUrl();
        Game.set(Game.screen, "menuCursor", (byte) 6);
        Game.key(Game.FIRE);
        assertEquals(7, GameScreen.gameState);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
        Game.keys(Game.FIRE, Game.FIRE);
        // Ending is detected when the emulator's current MIDlet is no longer Main.main, and the
        // game loop flag must then be off.
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.main);
        assertFalse(GameScreen.running);
    }
}
