/*
 * Paints game assets into offscreen images on the emulator's event thread and checks what comes
 * out. A TextPager's ink must stay inside its width at either alignment. The panda animation,
 * played once, must report its end on its last step and keep reporting it. Two paints of the
 * loading screen must show different frames. Each test calls Game.start, which starts the MIDlet
 * once and reuses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AssetsTest {

    // the columns of a 176 x 20 image that hold pixels of the colour
    private static boolean[] columnsIn(TextPager pager, int color) {
        // The lambda fills this array; Game.onEventThread blocks until the action has run, so the
        // array is complete when it is returned.
        boolean[] columns = new boolean[176];
        Game.onEventThread(() -> {
            Image image = Image.createImage(176, 20);
            Graphics g = image.getGraphics();
            // A black background leaves only the pager's own pixels able to match the colour being
            // tested.
            g.setColor(0);
            g.fillRect(0, 0, 176, 20);
            pager.paint(g);
            int[] pixels = new int[176 * 20];
            image.getRGB(pixels, 0, 176, 0, 0, 176, 20);
            // getRGB writes rows of 176 pixels, so index i falls in column i % 176: 3541 = 20 *
            // 176 + 21 is column 21. Alpha is masked off before comparing.
            for (int i = 0; i < pixels.length; i++)
                columns[i % 176] |= (pixels[i] & 0xffffff) == color;
        });
        return columns;
    }

    @Test
    public void pagerTextIsDrawnInItsColourWithinItsWidthAtItsAnchor() {
        Game.start();
        String text = "Huanmie, rebellion?";
        int width = UiUtil.defaultFont.stringWidth(text);
        TextPager pager = new TextPager(text, 20, 2, 156, UiUtil.defaultFont.getHeight(), 1, UiUtil.defaultFont);
        pager.setAlignment((byte) 0, 0xff0000, 0, 0);
        boolean[] left = columnsIn(pager, 0xff0000);
        // A glyph's ink may start a column or two after the pager's left edge at 20.
        assertTrue(left[21] || left[22]);
        for (int x = 0; x < 176; x++)
            assertFalse("column " + x, left[x] && (x < 20 || x >= 20 + width));
        // With alignment 1 the x value becomes the right edge, so ink must lie in columns 150 -
        // width to 149.
        pager.x = 150;
        pager.setAlignment((byte) 1, 0x00ff00, 0, 0);
        boolean[] right = columnsIn(pager, 0x00ff00);
        assertTrue(right[148] || right[147]);
        for (int x = 0; x < 176; x++)
            assertFalse("column " + x, right[x] && (x < 150 - width || x >= 150));
    }

    @Test
    public void pandaPlayedOnceEndsAfterItsStepsAndHolds() {
        Game.start();
        Animation panda = new Animation("/res/panda.dat", "/res/panda.png");
        panda.setAction(0);
        panda.playMode = 1;
        int steps = panda.data.tileCounts[0];
        assertTrue(steps > 1);
        Game.onEventThread(() -> {
            Graphics g = Image.createImage(176, 220).getGraphics();
            // With 4 steps, draw returns false three times and then true from the fourth call on.
            for (int i = 1; i < steps; i++)
                assertFalse("step " + i, panda.draw(g, 88, 115));
            assertTrue(panda.draw(g, 88, 115));
            assertTrue(panda.draw(g, 88, 115));
        });
    }

    @Test
    public void loadingScreenAnimationChangesFrameEachScreenFrame() {
        GameScreen screen = Game.start();
        Game.onEventThread(() -> {
            // the game thread loads while the state is 1; holding its lock keeps it out
            synchronized (screen) {
                Graphics g = Image.createImage(176, 220).getGraphics();
                GameScreen.gameState = 1;
                screen.paint(g);
                int first = screen.loadingSheet.step;
                screen.paint(g);
                // The state goes back to 3 while the lock is still held, so the game thread does
                // not find state 1 when it next takes the lock.
                GameScreen.gameState = 3;
                assertNotEquals(first, screen.loadingSheet.step);
            }
        });
        assertEquals("", Game.errors.toString());
    }
}
