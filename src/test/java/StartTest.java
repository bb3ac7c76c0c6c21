/*
 * Checks a fresh start and the main menu. It covers the order of states up to the menu and how the
 * cursor skips rows that are unavailable. It also covers the help and about panels with their
 * pages, and the settings toggle, which is repainted at once, stored in a record and read back by
 * a later loading pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogoLoadingAndCoverThenMenu() {
        GameScreen screen = Game.start();
        // the logo, the loading screen, the cover (Game.start waits for its line to blink), the menu
        assertTrue(Game.states.toString().startsWith("0 1 13 3 "));
        assertNull(Game.get(screen, "introImages"));
        assertEquals("", Game.errors.toString());
    }

    /**
     * Sends one key, then reads the screen's menuCursor byte and widens it to int.
     */
    private static int cursorAfter(int key) {
        Game.key(key);
        return (Byte) Game.get(Game.screen, "menuCursor");
    }

    @Test
    public void menuWrapsAndSkipsLockedContinueAndHiddenMoreGames() {
        Game.start();
        Game.set(Game.screen, "menuCursor", (byte) 0);
        // Starting from 0, DOWN visits 2 and 3, jumps over 1 (continue, locked) and 4 (more games,
        // hidden), reaches 5 and 6, and wraps from 6 to 0. UP then retraces those rows in reverse.
        assertEquals(2, cursorAfter(Game.DOWN));
        assertEquals(3, cursorAfter(Game.DOWN));
        assertEquals(5, cursorAfter(Game.DOWN));
        assertEquals(6, cursorAfter(Game.DOWN));
        assertEquals(0, cursorAfter(Game.DOWN));
        assertEquals(6, cursorAfter(Game.UP));
        assertEquals(5, cursorAfter(Game.UP));
        assertEquals(3, cursorAfter(Game.UP));
        assertEquals(2, cursorAfter(Game.UP));
        assertEquals(0, cursorAfter(Game.UP));
    }

    /**
     * Help, about and settings all open a panel in state 8, so each caller continues from that
     * panel.
     */
    private static void openRow(int row) {
        Game.set(Game.screen, "menuCursor", (byte) row);
        Game.key(Game.FIRE);
        assertEquals(8, GameScreen.gameState);
    }

    @Test
    public void helpAndAboutTurnPagesAndGoBack() {
        GameScreen screen = Game.start();
        openRow(2);
        TextPager help = (TextPager) Game.get(screen, "menuPanel");
        assertEquals(Text.helpText[0].substring(0, 10), help.lines[0].substring(0, 10));
        // More than one page is needed, so that DOWN and UP have a page to move to.
        assertTrue(help.pageCount > 1);
        Game.key(Game.DOWN);
        assertEquals(1, help.currentPage);
        Game.key(Game.UP);
        assertEquals(0, help.currentPage);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
        openRow(5);
        TextPager about = (TextPager) Game.get(screen, "menuPanel");
        assertEquals(Text.aboutText[0].substring(0, 10), about.lines[0].substring(0, 10));
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void settingsToggleControlsShowAtOnceAndAreReadAtTheNextStart() {
        GameScreen screen = Game.start();
        openRow(3);
        boolean before = GameScreen.controlMode;
        // The frame drawn before the toggle, kept for comparison with the frame drawn after it.
        int[] shown = Game.paint();
        Game.key(Game.FIRE);
        assertEquals(!before, GameScreen.controlMode);
        assertFalse(Arrays.equals(shown, Game.paint()));
        // The stored digit is 1 when the mode was on before the press and 0 when it was off.
        assertEquals(before ? "1" : "0", GameScreen.loadRecordString("ctrl", "value"));
        Game.key(Game.RIGHT_SOFT);
        // the next start's loading reads the stored layout back
        Game.onEventThread(() -> {
            // The field is reset first, so only reading the record can bring the flipped value
            // back.
            GameScreen.controlMode = before;
            Game.call("startLoading", (byte) 6, (byte) 13);
        });
        // The loading pass is expected to end on the cover, state 13; FIRE there returns to the
        // menu.
        Game.waitFor(() -> GameScreen.gameState == 13);
        assertEquals(!before, GameScreen.controlMode);
        Game.key(Game.FIRE);
        assertEquals(3, GameScreen.gameState);
    }
}
