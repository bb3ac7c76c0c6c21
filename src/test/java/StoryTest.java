/*
 * Plays the story from a new game through the credits and back to the menu, recording which scenes
 * end, which story plans are shown and which credits pages appear. It then checks continuing a
 * saved plan and skipping scenes. The methods run in name order and share the game's saved record,
 * so the second method continues plan 8, which the first leaves saved. The third abandons that
 * plan's scene for a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void playsEverySceneFromNewGameToTheCreditsAndTheMenu() {
        GameScreen screen = Game.start();
        // FIRE on the first row starts a new game; the record is reset to plan 0 by the time state
        // 4 shows a plan page.
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameScreen.gameState == 4);
        assertEquals("0", GameScreen.loadRecordString("rms", "record"));
        TreeSet<Integer> ended = new TreeSet<>();
        TreeSet<Integer> storyPages = new TreeSet<>();
        TreeSet<Integer> creditsPages = new TreeSet<>();
        Object[] scene = null;
        // Ten minutes of wall time bound the run, and Game.state() is the assertion message, so a
        // timeout shows where play stopped.
        long end = System.currentTimeMillis() + 600000;
        // The loop ends only when at least one credits page was seen and the menu, state 3, is
        // back.
        while (!(creditsPages.size() > 0 && GameScreen.gameState == 3)) {
            assertTrue(Game.state(), System.currentTimeMillis() < end);
            if (GameScreen.gameState == 4)
                storyPages.add((int) screen.plan);
            if (GameScreen.gameState == 12)
                creditsPages.add((int) (Byte) Game.get(screen, "creditsIndex"));
            // sceneCommands holds a scene's commands from its loading until endScript
            if (scene != null && GameScreen.sceneCommands == null)
                ended.add(GameScreen.nextScene - 1);
            scene = GameScreen.sceneCommands;
            Game.play(true);
        }
        // Nine scenes end (0 to 8), plan pages appear only for plans 0, 3, 6 and 8, and there are
        // two credits pages.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8]", ended.toString());
        assertEquals("[0, 3, 6, 8]", storyPages.toString());
        assertEquals("[0, 1]", creditsPages.toString());
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void savedPlanContinuesAndNewGameAsksFirst() {
        GameScreen screen = Game.start();
        Game.key(Game.FIRE);
        // With a plan saved, new game goes to prompt state 9 first; the right soft key declines
        // it.
        Game.waitFor(() -> GameScreen.gameState == 9);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameScreen.gameState == 3);
        // DOWN lands on continue, which is unlocked now that a plan is saved.
        Game.keys(Game.DOWN, Game.FIRE);
        Game.waitFor(() -> GameScreen.gameState == 4);
        assertEquals(8, screen.plan);
        assertEquals(Text.storyPlan8[0].substring(0, 10),
                ((TextPager) Game.get(screen, "menuPanel")).lines[0].substring(0, 10));
        // FIRE is repeated one frame apart until the script runs, so the test does not depend on
        // how many presses the pages take.
        Game.waitFor(() -> {
            Game.key(Game.FIRE);
            Game.frames(1);
            return GameScreen.scriptRunning;
        });
        assertEquals(9, GameScreen.nextScene);
    }

    @Test
    public void skipWorksAgainOnTheNextScene() throws InterruptedException {
        GameScreen screen = Game.start();
        // quit the saved plan's scene through the pause menu, then a new game
        Game.keys(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        Game.waitFor(() -> GameScreen.gameState == 3);
        Game.set(screen, "menuCursor", (byte) 0);
        // FIRE opens the new game prompt, and the second FIRE confirms it.
        Game.keys(Game.FIRE, Game.FIRE);
        Game.waitFor(() -> {
            Game.key(Game.FIRE);
            Game.frames(1);
            return GameScreen.gameState == 2;
        });
        for (int plan = 0; plan < 2; plan++) {
            int scene = plan;
            Game.waitFor(() -> screen.plan == scene && GameScreen.gameState == 2 && GameScreen.scriptRunning);
            // More than a second of the scene passes before the four '0' presses skip it.
            Thread.sleep(1100);
            Game.keys('0', '0', '0', '0');
        }
        Game.waitFor(() -> screen.plan == 2 && GameScreen.gameState == 2 && GameScreen.scriptRunning);
        // Skipping plans 0 and 1 in turn leads to the third scene, so nextScene is 3, which shows
        // the skip worked a second time.
        assertEquals(3, GameScreen.nextScene);
    }
}
