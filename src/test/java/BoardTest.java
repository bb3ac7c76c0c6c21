/*
 * Loads plans straight through GameScreen.loadPlan on the event thread and checks the GameMap that
 * results. neighbor, opposite, directionTo and cellX must agree on every inner cell. relation and
 * isBlocked must give the expected answers. Every unit id that a plan's scene commands name must
 * be on the board and in its unit grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

public class BoardTest {

    private static GameMap board(int plan) {
        GameScreen screen = Game.start();
        Game.onEventThread(() -> {
            screen.plan = (byte) plan;
            // loadPlan's checked exceptions are wrapped so that Game.onEventThread rethrows them
            // in the test thread.
            try {
                screen.loadPlan(false);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return screen.board;
    }

    @Test
    public void neighborsOppositesAndDirectionsAgree() {
        GameMap board = board(2);
        // Border cells are skipped, since a step there can leave the map, where neighbor gives
        // null as the corner checks below show.
        for (int col = 1; col < board.columns - 1; col++) {
            for (int row = 1; row < board.rows - 1; row++) {
                for (byte dir = 0; dir < 4; dir++) {
                    byte[] next = board.neighbor(col, row, dir, false);
                    // A step along dir followed by a step along its opposite must return to the
                    // start, and directionTo must name dir for the single step.
                    byte[] back = board.neighbor(next[0], next[1], GameMap.opposite(dir), false);
                    assertEquals(col, back[0]);
                    assertEquals(row, back[1]);
                    assertEquals(dir, GameMap.directionTo((byte) col, (byte) row, next[0], next[1]));
                    // one diagonal: half a tile across, half a tile's height up or down
                    assertEquals(board.tileWidth / 2, Math.abs(board.cellX(next[0], next[1]) - board.cellX(col, row)));
                    // With a tileWidth of 32, one step moves 16 pixels across and exactly one row.
                    assertEquals(1, Math.abs(next[1] - row));
                }
            }
        }
        // a cell two steps away along a direction lies in that direction
        byte[] one = board.neighbor(5, 10, (byte) 3, false);
        byte[] two = board.neighbor(one[0], one[1], (byte) 3, false);
        assertEquals(3, GameMap.directionTo((byte) 5, (byte) 10, two[0], two[1]));
        assertNull(board.neighbor(0, 0, (byte) 0, false));
        assertNull(board.neighbor(0, 0, (byte) 2, false));
    }

    @Test
    public void relationGivesBackSideAndFace() {
        assertEquals(0, GameMap.relation((byte) 2, (byte) 2));
        assertEquals(2, GameMap.relation((byte) 2, (byte) 3));
        assertEquals(1, GameMap.relation((byte) 2, (byte) 0));
        assertEquals(1, GameMap.relation((byte) 1, (byte) 3));
    }

    @Test
    public void blockedOffTheMapAndUnderAUnitButNotForTheCursor() {
        GameMap board = board(2);
        // Off the map counts as blocked whatever the last flag is: column -1, or row rows, one
        // past the last.
        assertTrue(board.isBlocked(-1, 5, false, false));
        assertTrue(board.isBlocked(5, board.rows, false, true));
        Unit unit = (Unit) board.allies.elementAt(0);
        // On a unit's cell the third flag makes it blocked, and setting the fourth flag to true
        // clears that again.
        assertTrue(board.isBlocked(unit.col, unit.row, true, false));
        assertFalse(board.isBlocked(unit.col, unit.row, false, false));
        assertFalse(board.isBlocked(unit.col, unit.row, true, true));
    }

    private static String ids(Vector units) {
        // TreeSet sorts the types and prints them as, say, [-7, -6, -5], the form of the expected
        // strings.
        TreeSet<Integer> ids = new TreeSet<>();
        for (int i = 0; i < units.size(); i++)
            ids.add((int) ((Unit) units.elementAt(i)).type);
        return ids.toString();
    }

    @Test
    public void everyPlanPutsEachIdItsSceneNamesOnTheBoardOnItsSide() {
        // Allies, then enemies, for plans 0 to 8; plans 0 and 1 put no units on the board.
        String[] sides = { "[] []", "[] []", "[-14] [-18, -17]", "[-7, -6, -5] [-23, -17, -11]", "[-7, -6] [-11]",
                "[-7, -6, -5] [-23, -17, -11]", "[-14, -6, -5] [-16, -13, -10]", "[-14, -5] [-16, -15, -13, -8]",
                "[-14, -5] [-22, -13, -10, -8]" };
        for (int plan = 0; plan <= 8; plan++) {
            GameMap board = board(plan);
            assertEquals("plan " + plan, sides[plan], ids(board.allies) + " " + ids(board.enemies));
            // Ids come from three shapes of entry: every byte of a byte[], the number before the
            // colon of each line of a String[], and a String that is a negative integer.
            for (Object entry : GameScreen.sceneCommands) {
                TreeSet<Integer> named = new TreeSet<>();
                if (entry instanceof byte[])
                    for (byte b : (byte[]) entry)
                        named.add((int) b);
                else if (entry instanceof String[])
                    for (String line : (String[]) entry)
                        named.add(Integer.parseInt(line.substring(0, line.indexOf(':'))));
                else if (entry instanceof String && ((String) entry).matches("-\\d+"))
                    named.add(Integer.parseInt((String) entry));
                for (int id : named) {
                    // ids run from -5 to -23; commands are -97 and below, cells and facings not negative
                    if (id < 0 && id > -90) {
                        Unit unit = board.unitById((byte) id);
                        assertNotNull("plan " + plan + " id " + id, unit);
                        // The unit grid is indexed row * columns + col, so row 5, col 3 on 12
                        // columns is entry 63.
                        assertEquals(unit.type, board.unitGrid[unit.row * board.columns + unit.col]);
                    }
                }
            }
        }
    }
}
