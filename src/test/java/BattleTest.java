import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void explore() {
        GameScreen screen = Game.battle(2);
        Unit ally = screen.currentUnit;
        System.out.println("ally " + ally.type + " at " + ally.col + "," + ally.row + " hp " + ally.hp);
        for (int turn = 0; turn < 6 && GameScreen.gameState == 2; turn++) {
            Game.key(Game.RIGHT);
            Game.waitFor(() -> { Game.frames(1); System.out.println(Game.state()); return GameScreen.gameState != 2 || screen.turnState == 0; });
            System.out.println("turn " + turn + " hp " + ally.hp + " state " + Game.state());
        }
        assertEquals("", Game.errors.toString());
    }
}
