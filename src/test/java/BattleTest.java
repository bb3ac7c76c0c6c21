/*
 * Plays battles end to end on the running game. battle loads a plan and plays up to the first
 * ally's menu, place moves units onto chosen cells, keys go through Game.key on the event thread,
 * and until polls the game thread's state. The static screen, ally, enemy and other fields are set
 * by battle and read by every helper, so each test calls battle before anything else and again to
 * switch plans. Most tests end by checking that nothing reached System.err, which Game.start
 * redirects into Game.errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles driven by keys from the first ally's menu; the units are put on cells of the test's
 * choosing first.
 */
public class BattleTest {

    private static GameScreen screen;
    /**
     * The unit whose menu is open first, then the first and second entries of the enemies vector;
     * other is null when the plan has a single enemy.
     */
    private static Unit ally, enemy, other;

    private static void battle(int plan) {
        screen = Game.battle(plan);
        ally = screen.currentUnit;
        enemy = (Unit) screen.board.enemies.elementAt(0);
        other = screen.board.enemies.size() > 1 ? (Unit) screen.board.enemies.elementAt(1) : null;
        // The ally goes to column 6, row 15, facing 1. Enemy i then goes to column 12 - i on row
        // 35, so the first two start on (12, 35) and (11, 35).
        place(ally, new byte[] { 6, 15 }, 1);
        // every enemy far away, until a test puts it somewhere
        for (int i = 0; i < screen.board.enemies.size(); i++)
            place((Unit) screen.board.enemies.elementAt(i), new byte[] { (byte) (12 - i), 35 }, 1);
    }

    // the cell that the steps lead to from the unit's cell
    private static byte[] cell(Unit unit, int... dirs) {
        // With no steps the unit's own cell comes back. Each step must stay on the map, because
        // neighbor gives null past its edge.
        byte[] cell = { (byte) unit.col, (byte) unit.row };
        for (int dir : dirs)
            cell = screen.board.neighbor(cell[0], cell[1], (byte) dir, false);
        return cell;
    }

    private static void place(Unit unit, byte[] cell, int facing) {
        Game.onEventThread(() -> {
            unit.walkTo(cell[0], cell[1]);
            unit.facing = (byte) facing;
        });
        // Lets the game thread run two frames after the move before the test goes on.
        Game.frames(2);
    }

    private static String message() {
        String[][] lines = new String[1][];
        Game.onEventThread(() -> {
            lines[0] = (String[]) Game.get(screen, "messageLines");
            // The message is hidden and its lines cleared, so a later call returns null unless a
            // new message has been shown since.
            Game.set(screen, "messageVisible", false);
            Game.set(screen, "messageLines", null);
        });
        return lines[0] == null ? null : lines[0][0];
    }

    private static void until(java.util.function.BooleanSupplier condition) {
        // Polls every 5 ms and fails after 60 seconds, reporting the screen's states and any error
        // output.
        Game.waitFor(condition);
    }

    @Test
    public void menuBackWaitEndTurnAndBanners() {
        battle(2);
        assertEquals(-14, ally.type);
        assertEquals(0, screen.turnState);
        // Up opens state 4 and down leaves it. A second down opens state 6, which the right soft
        // key closes.
        Game.key(Game.UP);
        assertEquals(4, screen.turnState);
        Game.key(Game.DOWN);
        assertEquals(0, screen.turnState);
        Game.key(Game.DOWN);
        assertEquals(6, screen.turnState);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(0, screen.turnState);
        // wait: the only ally, so the enemies' banner, their turn, then the player's banner
        Game.key(Game.LEFT);
        assertEquals(18, screen.turnState);
        until(() -> screen.turnState == 17);
        until(() -> screen.turnState == 0);
        assertSame(ally, screen.currentUnit);
        // Right from the menu also leads straight to state 18.
        Game.key(Game.RIGHT);
        assertEquals(18, screen.turnState);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void cursorInBothLayoutsAreaMarksMoveAndUndo() {
        battle(2);
        place(enemy, cell(ally, 3), 1);
        Game.key(Game.DOWN);
        assertEquals(6, screen.turnState);
        // A diamond of radius 3 holds 1 + 4 + 8 + 12 = 25 cells, so 24 remain once the enemy's
        // cell is left unmarked.
        int marked = 0;
        for (byte[] column : screen.board.marks)
            for (byte mark : column)
                marked += mark;
        // the diamond of radius 3 less the enemy's cell
        assertEquals(24, marked);
        Game.key(Game.UP);
        byte[] up = cell(ally, 0);
        assertEquals(up[0], screen.cursorCol);
        assertEquals(up[1], screen.cursorRow);
        Game.frames(2);
        int[] pixels = Game.paint();
        // A cell's screen position is its map position plus the scroll offset; the sample is 16
        // pixels in and 2 rows down, at index row * 176 + column.
        int x = screen.board.cellX(up[0], up[1]) + screen.board.offsetX + 16;
        int y = screen.board.cellY(up[1]) + screen.board.offsetY;
        // The cell under the cursor shows 0xfafa78, while a marked cell two steps along direction
        // 2 shows 0x3c78c8.
        assertEquals(0xfafa78, pixels[(y + 2) * 176 + x] & 0xffffff);
        byte[] mark = cell(ally, 2, 2);
        x = screen.board.cellX(mark[0], mark[1]) + screen.board.offsetX + 16;
        y = screen.board.cellY(mark[1]) + screen.board.offsetY;
        assertEquals(0x3c78c8, pixels[(y + 2) * 176 + x] & 0xffffff);
        Game.key(Game.DOWN);
        // the rotated layout: up goes along direction 3, onto the enemy, whose panel shows
        GameScreen.controlMode = false;
        Game.key(Game.UP);
        GameScreen.controlMode = true;
        assertEquals(enemy.col, screen.cursorCol);
        assertSame(enemy, screen.selectedUnit);
        Game.key(Game.FIRE);
        assertEquals(Text.cannotMove, message());
        Game.keys(Game.DOWN, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        Game.key(Game.FIRE);
        // Fire after these keys starts no move and leaves state 6 open.
        assertFalse(ally.moving);
        assertEquals(6, screen.turnState);
        Game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP, Game.UP);
        // With a trap on the cell one step along direction 0, fire gives the cannot-move message
        // too; the trap is cleared right after.
        screen.board.traps[up[0]][up[1]] = 1;
        Game.key(Game.FIRE);
        assertEquals(Text.cannotMove, message());
        screen.board.traps[up[0]][up[1]] = 0;
        Game.key(Game.UP);
        byte[] start = cell(ally), target = cell(ally, 0, 0);
        Game.key(Game.FIRE);
        // The move ends in state 1, and the unit grid then holds the ally's type at its new cell.
        until(() -> screen.turnState == 1);
        assertEquals(target[0], ally.col);
        assertEquals(target[1], ally.row);
        assertEquals(ally.type, screen.board.unitGrid[ally.row * screen.board.columns + ally.col]);
        // Down in state 1 undoes the move: the ally is back on its start cell and the menu is
        // open. Two frames later the target's grid entry reads -128.
        Game.key(Game.DOWN);
        assertEquals(0, screen.turnState);
        assertEquals(start[0], ally.col);
        assertEquals(start[1], ally.row);
        Game.frames(2);
        assertEquals(-128, screen.board.unitGrid[target[1] * screen.board.columns + target[0]]);
        assertEquals(ally.type, screen.board.unitGrid[ally.row * screen.board.columns + ally.col]);
    }

    @Test
    public void attackByFacingDefeatsBothSoldiersAndLevelsUp() {
        battle(2);
        int[][] facings = { { 3, 3 }, { 3, 0 }, { 3, 2 } };
        // Integer division, so an attack of 31 expects 31, 15 and 10 for the three pairs of
        // facings.
        int[] damages = { ally.attack, ally.attack / 2, ally.attack / 3 };
        for (int i = 0; i < 3; i++) {
            ally.facing = (byte) facings[i][0];
            enemy.facing = (byte) facings[i][1];
            assertEquals(damages[i], Game.call("computeDamage", ally, enemy));
        }
        // Two steps away is out of reach: attacking gives the no-target message and stays in state
        // 4.
        place(enemy, cell(ally, 3, 3), 3);
        Game.keys(Game.UP, Game.UP);
        assertEquals(Text.noTargetInRange, message());
        assertEquals(4, screen.turnState);
        Game.key(Game.DOWN);
        // strike each soldier's back until both are gone, as the stage data made them
        int level = ally.level, energy = ally.energy;
        // At most 8 attacks. Each places the first remaining enemy one step along direction 3,
        // facing 3, then waits until the ally's menu is back or the screen moves on.
        for (int tries = 0; !screen.board.enemies.isEmpty() && tries < 8; tries++) {
            assertEquals(level, ally.level);
            place((Unit) screen.board.enemies.elementAt(0), cell(ally, 3), 3);
            Game.keys(Game.UP, Game.UP, Game.FIRE);
            until(() -> screen.turnState == 0 && screen.currentUnit == ally || GameScreen.screenMode == 6
                    || GameScreen.gameState == 6);
        }
        assertTrue(screen.board.enemies.isEmpty());
        assertEquals(level + 1, ally.level);
        assertEquals(energy + 2 * Unit.energyReward[0], ally.energy);
        until(() -> GameScreen.screenMode == 4);
        // After the level up, hp and attack are set to the maximums of the next level.
        assertEquals(Unit.maxHp[level + 1], ally.hp);
        assertEquals(Unit.maxAttack[level + 1], ally.attack);
        until(() -> GameScreen.gameState == 6);
        // a ranged ally on the map's top row aims along the lines that stay on the map
        battle(4);
        place(ally, new byte[] { 5, 0 }, 1);
        place(enemy, cell(ally, 1, 1), 1);
        Game.keys(Game.UP, Game.UP);
        // Instead of the no-target message, state 7 opens with the enemy selected.
        assertEquals(7, screen.turnState);
        assertSame(enemy, screen.selectedUnit);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void trapCostsEnergyAndSpringsOnAnEnemyThatWalksOntoIt() {
        battle(2);
        place(enemy, cell(ally, 0, 0), 1);
        // With 5 energy, choosing the trap gives the low-energy message; with 30 it opens state
        // -2.
        ally.energy = 5;
        Game.keys(Game.UP, Game.LEFT);
        assertEquals(Text.lowEnergy, message());
        ally.energy = 30;
        Game.key(Game.LEFT);
        assertEquals(-2, screen.turnState);
        Game.keys(Game.UP, Game.UP, Game.FIRE);
        assertEquals(Text.cannotPlace, message());
        // the cell behind the ally, where the enemy will stand to strike
        Game.keys(Game.DOWN, Game.FIRE);
        byte[] behind = cell(ally, 0);
        assertEquals(ally.trapType, screen.board.traps[behind[0]][behind[1]]);
        // Placing the trap costs 10 energy, from 30 down to 20, and ends the turn with state 18.
        assertEquals(20, ally.energy);
        assertEquals(18, screen.turnState);
        int hp = enemy.hp;
        until(() -> screen.turnState == 17);
        // By state 17 the trap is gone, the enemy stands on the trap's column and has lost 10 hp.
        assertEquals(0, screen.board.traps[behind[0]][behind[1]]);
        assertEquals(behind[0], enemy.col);
        assertEquals(5 * 2, hp - enemy.hp);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void stunnedEnemySkipsItsTurnAndDazedOneTurnsOnItsSide() {
        battle(2);
        place(enemy, cell(ally, 0, 0), 1);
        byte[] behind = cell(ally, 0);
        screen.board.traps[behind[0]][behind[1]] = 2;
        Game.key(Game.RIGHT);
        until(() -> screen.turnState == 17);
        assertTrue(enemy.stunned);
        until(() -> screen.turnState == 0);
        place(enemy, cell(ally, 0, 0), 1);
        place(other, cell(ally, 0, 0, 0, 0), 1);
        Game.key(Game.RIGHT);
        until(() -> screen.currentEnemy == enemy);
        // The stunned enemy's turn shows state 24. By the time the other enemy acts, the stun is
        // over and the first enemy's row is unchanged.
        assertEquals(24, screen.turnState);
        until(() -> screen.currentEnemy == other);
        assertFalse(enemy.stunned);
        assertEquals(cell(ally, 0, 0)[1], enemy.row);
        until(() -> screen.turnState == 0);
        // a fire trap: the enemy that steps on it strikes the other enemy's back
        place(enemy, cell(ally, 0, 0), 1);
        // With 100 hp the enemy outlasts the fire trap and still gets to strike.
        enemy.hp = 100;
        screen.board.traps[behind[0]][behind[1]] = 3;
        place(other, cell(ally, 0, 3), 3);
        int hp = other.hp;
        Game.key(Game.RIGHT);
        until(() -> screen.turnState == 10 && screen.currentEnemy == enemy);
        until(() -> screen.turnState != 10);
        // The strike on the other enemy, which faces 3, costs it the enemy's full attack, and the
        // dazed flag is clear afterwards.
        assertEquals(enemy.attack, hp - other.hp);
        assertFalse(enemy.dazed);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void skillsHitByTheCastersLevelAndNeedATargetInRange() {
        battle(2);
        place(enemy, cell(ally, 0, 0, 2), 1);
        int hp = enemy.hp;
        // Up then right opens skill aiming in state -3 with the cursor on the enemy in reach; fire
        // casts the skill in state 14.
        Game.keys(Game.UP, Game.RIGHT);
        assertEquals(-3, screen.turnState);
        assertEquals(enemy.col, screen.cursorCol);
        Game.key(Game.FIRE);
        assertEquals(14, screen.turnState);
        until(() -> screen.turnState == 18);
        // A skill takes level * 5 hp, so 10 at level 2.
        assertEquals(ally.level * 5, hp - enemy.hp);
        battle(8);
        assertEquals(1, ally.skillType);
        // Four steps along direction 1 is beyond this skill's reach.
        place(enemy, cell(ally, 1, 1, 1, 1), 1);
        Game.keys(Game.UP, Game.RIGHT);
        assertEquals(Text.noTargetInRange, message());
        assertEquals(4, screen.turnState);
        place(enemy, cell(ally, 1, 3), 1);
        hp = enemy.hp;
        Game.keys(Game.RIGHT, Game.FIRE);
        assertEquals(14, screen.turnState);
        until(() -> screen.turnState != 14);
        assertEquals(ally.level * 5, hp - enemy.hp);
        // skill type 2 plays its own effect, then the turn goes on
        battle(2);
        ally.skillType = 2;
        place(enemy, cell(ally, 0, 0, 2), 1);
        hp = enemy.hp;
        Game.keys(Game.UP, Game.RIGHT, Game.FIRE);
        assertEquals(14, screen.turnState);
        until(() -> screen.turnState != 14);
        assertEquals(ally.level * 5, hp - enemy.hp);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void capturingAllyStrikesSpeciallyAndAutoControlAllyActsAlone() {
        battle(8);
        assertTrue(ally.canCapture);
        boolean special = false;
        // Up to 12 attacks, until pendingAttack reads true after the fire key. Each attack resets
        // the enemy to 100 hp and must take exactly the ally's attack from it. Right then ends the
        // turn for the next try.
        for (int tries = 0; !special && tries < 12; tries++) {
            until(() -> screen.turnState == 0 && screen.currentUnit == ally);
            place(enemy, cell(ally, 3), 3);
            enemy.hp = 100;
            Game.keys(Game.UP, Game.UP, Game.FIRE);
            special = (Boolean) Game.get(screen, "pendingAttack");
            until(() -> screen.turnState != 8);
            assertEquals(100 - ally.attack, enemy.hp);
            until(() -> screen.turnState == 0);
            Game.key(Game.RIGHT);
        }
        assertTrue(special);
        battle(4);
        Unit auto = (Unit) screen.board.allies.elementAt(1);
        assertTrue(auto.autoControl);
        // Waiting with the first ally hands the turn to the auto-controlled ally, which runs in
        // state 21 until state 18.
        Game.key(Game.LEFT);
        assertSame(auto, screen.currentUnit);
        assertEquals(21, screen.turnState);
        until(() -> screen.turnState == 18);
        assertEquals("", Game.errors.toString());
    }

    // the last ally falls in the enemies' turn; the key leaves the game over screen
    private static void loseThenPress(int key) {
        battle(2);
        ally.hp = 1;
        place(enemy, cell(ally, 0), 1);
        Game.key(Game.RIGHT);
        until(() -> GameScreen.gameState == 5);
        // The key is pressed again on each poll, every 5 ms, until the state leaves 5.
        until(() -> {
            Game.key(key);
            return GameScreen.gameState != 5;
        });
    }

    @Test
    public void winningGoesOnToTheNextPlanAndLosingToGameOver() {
        battle(2);
        // Removing the second enemy leaves a single enemy with 1 hp, so one attack wins the plan.
        Game.onEventThread(() -> other.remove(true));
        place(enemy, cell(ally, 3), 1);
        enemy.hp = 1;
        Game.keys(Game.UP, Game.UP, Game.FIRE);
        // State 6 after the win; fire leads to state 4, and plan 2 moves on to plan 3.
        until(() -> GameScreen.gameState == 6);
        Game.key(Game.FIRE);
        until(() -> GameScreen.gameState == 4);
        assertEquals(3, screen.plan);
        // lost: back goes to the cover and the menu
        loseThenPress(Game.RIGHT_SOFT);
        until(() -> GameScreen.gameState == 3);
        // lost again: fire plays the saved plan again
        loseThenPress(Game.FIRE);
        until(() -> GameScreen.gameState == 2 && GameScreen.scriptRunning);
        assertEquals(2, screen.plan);
        assertEquals("", Game.errors.toString());
    }

    @Test
    public void pauseMenuResumesHelpsAndQuitsAndHidingPauses() {
        battle(2);
        Game.key(Game.LEFT_SOFT);
        assertTrue(GameScreen.paused);
        Game.key(Game.FIRE);
        assertFalse(GameScreen.paused);
        Game.onEventThread(() -> screen.hideNotify());
        assertTrue(GameScreen.paused);
        // From the pause menu, the second item opens state 8, and right soft leaves it back to
        // state 2, still paused. The third item opens state 7, and fire there leads to state 3.
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(8, GameScreen.gameState);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(2, GameScreen.gameState);
        assertTrue(GameScreen.paused);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(7, GameScreen.gameState);
        Game.key(Game.FIRE);
        until(() -> GameScreen.gameState == 3);
    }

    @Test
    public void enemyOnSideOneOfAnAllyFacingTwoStrikesWhereItStands() {
        battle(2);
        // on the top row nothing lies along directions 0 and 2
        place(ally, new byte[] { 6, 0 }, 2);
        place(other, cell(ally, 3), 2);
        // The enemy sits one step along direction 1 facing 0, and the other enemy one step along
        // direction 3.
        place(enemy, cell(ally, 1), 0);
        byte[] side = cell(ally, 1);
        int hp = ally.hp;
        Game.key(Game.RIGHT);
        // Once the enemy acts and its state is no longer 9, it attacks in state 10 from the cell
        // where it stood.
        until(() -> screen.currentEnemy == enemy && screen.turnState != 9);
        assertEquals(10, screen.turnState);
        assertEquals(side[0], enemy.col);
        assertEquals(side[1], enemy.row);
        until(() -> screen.currentEnemy != enemy);
        assertTrue(ally.hp < hp);
    }
}
