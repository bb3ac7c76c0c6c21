/*
 * Builds a board on the event thread while the started game waits in its menu, loading one map and
 * plan 2's units. Units are then driven directly: walking a path, stopping on a trap and taking
 * its effect, attacking, dying and being removed, and getting saved progress back on reentry. Each
 * test reloads through load, and frames runs paint and update on the board until a condition
 * holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Units on a board of their own (plan 2's set), while the game waits in its main menu.
 */
public class UnitTest {

    /**
     * Replaced by every load; ally and enemy are the first element of each unit list.
     */
    private static GameMap board;
    private static Unit ally, enemy;

    /**
     * Checked exceptions are wrapped, so a failed map or data load fails the test; reentry goes to
     * loadData, which the last test shows restores saved unit state.
     */
    private static void load(boolean reentry) {
        GameScreen screen = Game.start();
        Game.onEventThread(() -> {
            try {
                board = new GameMap(screen);
                board.reset();
                board.loadMap(screen, "/res/0.mpd");
                board.loadData("/res/0.bin", (byte) 2, reentry);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // These reads rely on onEventThread having run the load before it returns.
        ally = (Unit) board.allies.elementAt(0);
        enemy = (Unit) board.enemies.elementAt(0);
    }

    // frames of the board until the condition holds
    private static void frames(java.util.function.BooleanSupplier done) {
        Game.onEventThread(() -> {
            // The off-screen 176 by 220 image only gives paint a surface; its pixels are never
            // read.
            Graphics g = Image.createImage(176, 220).getGraphics();
            // At most 200 frames run; the assertion below fails the test if the condition still
            // does not hold.
            for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
                board.paint(g);
                board.update();
            }
            assertTrue(done.getAsBoolean());
        });
    }

    /**
     * Follows the directions with board.neighbor, each step starting from the cell before it,
     * without moving the unit. For example, path(ally, 3, 3, 1) yields three cells: two steps in
     * direction 3 and one in direction 1.
     */
    private static Vector path(Unit unit, int... dirs) {
        Vector path = new Vector();
        int col = unit.col, row = unit.row;
        for (int dir : dirs) {
            byte[] next = board.neighbor(col, row, (byte) dir, false);
            path.addElement(new byte[] { next[0], next[1] });
            col = next[0];
            row = next[1];
        }
        return path;
    }

    @Test
    public void walkEndsOnItsLastCellFacingItsLastStepAndTheGridFollows() {
        load(false);
        int start = ally.row * board.columns + ally.col;
        Vector path = path(ally, 3, 3, 1);
        byte[] last = (byte[]) path.lastElement();
        ally.setPath(path);
        assertTrue(ally.moving);
        frames(() -> !ally.moving);
        assertEquals(last[0], ally.col);
        assertEquals(last[1], ally.row);
        // The facing matches the last direction given to path, which is 1.
        assertEquals(1, ally.facing);
        assertEquals(board.cellX(last[0], last[1]) + 16, ally.pixelX);
        assertEquals(ally.type, board.unitGrid[ally.row * board.columns + ally.col]);
        // -128 marks an empty cell of unitGrid: the start cell is cleared while the end cell holds
        // the unit's type.
        assertEquals(-128, board.unitGrid[start]);
    }

    @Test
    public void trapOnThePathStopsTheWalkAndReadiesItsEffect() {
        load(false);
        Vector path = path(enemy, 0, 0, 0);
        byte[] first = (byte[]) path.elementAt(0);
        // Trap kind 2 sits on the first cell; the walk stops there, the trap is cleared, and its
        // kind becomes captureType.
        board.traps[first[0]][first[1]] = 2;
        enemy.setPath(path);
        frames(() -> !enemy.moving);
        assertEquals(first[0], enemy.col);
        assertEquals(first[1], enemy.row);
        assertTrue(enemy.specialReady);
        assertEquals(2, enemy.captureType);
        assertEquals(0, board.traps[first[0]][first[1]]);
        // the effect plays over it, then hurts it
        int hp = enemy.hp;
        // The hp drop equals the value passed to applyEffect, 5, once the animation ends.
        enemy.applyEffect((byte) 5);
        frames(() -> !enemy.animating);
        assertFalse(enemy.specialReady);
        assertEquals(hp - 5, enemy.hp);
    }

    @Test
    public void attackHurtsTheTargetByTheDamageBeforeItEnds() {
        load(false);
        int hp = enemy.hp;
        ally.attack(false, enemy, 7);
        assertTrue(ally.attacking);
        // The damage of 7 is applied by the time the attack ends, while the target is still
        // hurting.
        frames(() -> !ally.attacking);
        assertTrue(enemy.hurting);
        assertEquals(hp - 7, enemy.hp);
        frames(() -> !enemy.hurting);
    }

    @Test
    public void deathThenRemovalTakesTheUnitOffEveryList() {
        load(false);
        int cell = enemy.row * board.columns + enemy.col;
        enemy.die();
        // die only starts the death; remove is called once removable is set. It clears the enemy
        // list, the unit table entry keyed by the type as a string, and the grid cell.
        frames(() -> enemy.removable);
        enemy.remove(true);
        assertFalse(board.enemies.contains(enemy));
        assertNull(GameMap.unitTable.get("" + enemy.type));
        assertEquals(-128, board.unitGrid[cell]);
    }

    @Test
    public void savedStateComesBackOnReentry() throws Exception {
        load(false);
        ally.level = 3;
        ally.exp = 80;
        ally.energy = 15;
        // After saving, a plain reload gives back the data's level of 2. Only a reentry load
        // restores level 3, exp 80 and energy 15, with hp at maxHp[3].
        ally.saveState();
        load(false);
        assertEquals(2, ally.level);
        load(true);
        assertEquals(3, ally.level);
        assertEquals(80, ally.exp);
        assertEquals(15, ally.energy);
        assertEquals(Unit.maxHp[3], ally.hp);
    }
}
