import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The board: staggered isometric cells. Cell (col, row) has its tile's top-left at
 * (col * tileWidth + (row odd ? tileWidth / 2 : 0), row * tileHeight / 2) in map pixels, and the
 * screen shows map pixel + (offsetX, offsetY). Directions: 0 up-right, 1 down-left, 2 up-left,
 * 3 down-right; each step is one diagonal, half a tile across and half a tile's height up or down.
 */
public final class GameMap {

    public static boolean animateTiles;
    public static boolean showGrid;

    // "" + id -> Unit, every unit on the board
    public static Hashtable unitTable = new Hashtable();

    public GameScreen screen;

    public int columns;
    public int rows;
    public int tileWidth = 32;
    public int tileHeight = 16;
    public int offsetX;
    public int offsetY;

    public Vector allies = new Vector();
    public Vector enemies = new Vector();

    // byte per cell, index row * columns + col
    public byte[] terrain;
    /**
     * -128 on an empty cell, otherwise the type of the unit standing there.
     */
    public byte[] unitGrid;
    public byte[] heightIndex;
    public byte[] heights;

    // [col][row]
    public byte[][] marks;
    /**
     * 0 for no trap, otherwise the captureType an enemy takes on stepping onto it.
     */
    public byte[][] traps;

    public boolean effectMode;
    public boolean fullRedraw;
    public boolean needsRedraw;
    public boolean overlay;
    public boolean scrolling;

    public int stage;

    private int targetX;
    private int targetY;

    private TileImage tiles;

    public GameMap(GameScreen screen) {
        this.screen = screen;
    }

    public final void reset() {
        allies.removeAllElements();
        enemies.removeAllElements();
        // unitTable is static, so this empties it for every GameMap.
        unitTable.clear();
        offsetX = offsetY = 0;
        scrolling = false;
        fullRedraw = false;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * The .mpd format: byte columns, byte rows, byte height count and that many lifts in pixels,
     * then a terrain byte per cell (0 open, 1 closed to units, 2 and up also ends a move area's
     * row), then a height index byte per cell (-1 flat); cells in the order row * columns + col.
     */
    public final void loadMap(GameScreen screen, String path) throws Exception {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
        columns = is.readUnsignedByte();
        rows = is.readUnsignedByte();
        // Lifts are signed bytes, so a lift is at most 127 pixels.
        heights = StreamUtil.readBytes(is, is.readUnsignedByte());
        terrain = StreamUtil.readBytes(is, columns * rows);
        heightIndex = StreamUtil.readBytes(is, columns * rows);
        is.close();
        unitGrid = new byte[columns * rows];
        for (int i = 0; i < unitGrid.length; i++)
            unitGrid[i] = -128;
        marks = new byte[columns][rows];
        traps = new byte[columns][rows];
        // The tile sheet is made on the first load and kept for later maps.
        if (tiles == null)
            tiles = new TileImage("/res/tile.png", tileWidth, tileHeight);
    }

    /**
     * The .bin format: byte set count, then for each set a byte unit count and the units' records
     * (Unit's constructor reads one). With reentry the allies get back the level, experience and
     * energy that Unit.saveState stored.
     */
    public final void loadData(String path, byte set, boolean reentry) throws Exception {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
        int sets = is.readUnsignedByte();
        // Sets before the wanted one are skipped and reading stops after it; a set number at or
        // past the count adds no units.
        for (int s = 0; s < sets && s <= set; s++) {
            int count = is.readUnsignedByte();
            if (s != set) {
                // Skips the set whole, e.g. 3 units are 33 bytes.
                StreamUtil.readBytes(is, count * Unit.RECORD_SIZE);
                continue;
            }
            for (int i = 0; i < count; i++) {
                Unit unit = new Unit(this, is);
                // Keyed by type: with two units of one type, the table keeps the later one while
                // both enter the side vectors.
                unitTable.put("" + unit.type, unit);
                // Enters the unit into unitGrid and sets its lift before any other use.
                unit.update();
                // Side 2 joins neither vector.
                if (unit.side == 0)
                    allies.addElement(unit);
                else if (unit.side == 1)
                    enemies.addElement(unit);
                if (reentry && unit.side == 0) {
                    RecordStoreHelper store = new RecordStoreHelper();
                    store.open("rms");
                    try {
                        unit.level = (byte) store.getInt("level" + unit.type, unit.level);
                        unit.exp = store.getInt("exp" + unit.type, unit.exp);
                        unit.energy = store.getInt("energy" + unit.type, unit.energy);
                    } finally {
                        store.close();
                    }
                    // Full hp and attack for the restored level replace those the constructor took
                    // from the file's level.
                    unit.hp = Unit.maxHp[unit.level];
                    unit.attack = Unit.maxAttack[unit.level];
                }
            }
        }
        is.close();
    }

    public final Unit unitById(byte id) {
        return (Unit) unitTable.get("" + id);
    }

    public final int cellX(int col, int row) {
        // With 32 by 16 tiles, cell (2, 3) has its top-left at (80, 24).
        return col * tileWidth + ((row & 1) != 0 ? tileWidth / 2 : 0);
    }

    public final int cellY(int row) {
        return row * tileHeight / 2;
    }

    /**
     * The next cell in that direction as {col, row, terrain}, or null off the map.
     */
    public final byte[] neighbor(int col, int row, byte direction, boolean flag) {
        // Odd rows sit half a tile right, so the right-hand neighbours are in column col + (row &
        // 1) and the left ones one less: from (2, 3) direction 3 gives (3, 4), from (2, 4) it
        // gives (2, 5).
        int c = col + (row & 1);
        int r = row + 1;
        switch (direction) {
        case 0:
            r = row - 1;
            break;
        case 2:
            r = row - 1;
            c--;
            break;
        case 1:
            c--;
            break;
        }
        if (c < 0 || r < 0 || c >= columns || r >= rows)
            return null;
        return new byte[] { (byte) c, (byte) r, terrain[r * columns + c] };
    }

    /**
     * True off the map; the cursor crosses every cell on it. Units do not enter closed terrain,
     * nor, with units, a cell that a unit stands on.
     */
    public final boolean isBlocked(int col, int row, boolean units, boolean cursor) {
        if (col < 0 || row < 0 || col >= columns || row >= rows)
            return true;
        if (cursor)
            return false;
        int index = row * columns + col;
        // A cell holds a unit when unitGrid is not -128.
        return terrain[index] != 0 || (units && unitGrid[index] != -128);
    }

    /**
     * Brings the cell to the screen's middle, at once or by scrolling in update().
     */
    public final void focus(byte col, byte row, boolean atOnce) {
        // The cell's centre is brought to screen point (88, 110).
        targetX = 88 - cellX(col, row) - tileWidth / 2;
        targetY = 110 - cellY(row) - tileHeight / 2;
        if (atOnce) {
            offsetX = targetX;
            offsetY = targetY;
        }
        scrolling = !atOnce;
    }

    public final void refresh(int x, int y, int w, int h) {
        // Any region asks for a repaint of the whole map.
        needsRedraw = true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int x = cellX(col, row) + offsetX;
                // A lift raises the tile on the screen.
                int y = cellY(row) + offsetY - lift(col, row);
                // Tiles wholly off the screen are skipped.
                if (x > UiUtil.screenWidth || y > UiUtil.screenHeight || x + tileWidth < 0 || y + tileHeight < 0)
                    continue;
                tiles.drawCell(g, x, y, 1, 1);
                // Marks and the cursor are drawn only on a full redraw, which this paint then
                // clears.
                if (fullRedraw && marks[col][row] == 1)
                    g.drawImage(screen.backdrop, x, y, 0);
                if (traps[col][row] != 0)
                    screen.trapSprite.drawCell(g, x + 5, y + 2, 1, traps[col][row]);
            }
        }
        // nearer units, lower on the screen, over farther ones
        Vector sorted = new Vector();
        for (Enumeration e = unitTable.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            int i = 0;
            // Insertion by pixelY; units with equal pixelY keep enumeration order.
            while (i < sorted.size() && ((Unit) sorted.elementAt(i)).pixelY <= unit.pixelY)
                i++;
            sorted.insertElementAt(unit, i);
        }
        for (int i = 0; i < sorted.size(); i++)
            ((Unit) sorted.elementAt(i)).paint(g);
        if (fullRedraw) {
            screen.drawCursor(g);
            fullRedraw = false;
        }
    }

    /**
     * One frame of every unit and of the camera.
     */
    public final void update() {
        for (Enumeration e = unitTable.elements(); e.hasMoreElements();)
            ((Unit) e.nextElement()).update();
        if (scrolling) {
            offsetX += approach(offsetX, targetX);
            offsetY += approach(offsetY, targetY);
            // At most 8 pixels per axis each frame: 20 pixels away is reached in 3 frames, 8, 8,
            // then 4.
            scrolling = offsetX != targetX || offsetY != targetY;
        }
    }

    private static int approach(int from, int to) {
        return Math.max(-8, Math.min(8, to - from));
    }

    public final int lift(int col, int row) {
        byte index = heightIndex[row * columns + col];
        // The index picks from heights; a negative index is no lift.
        return index < 0 ? 0 : heights[index];
    }

    public static final String unitName(int type) {
        switch (type) {
        case -5:
            return "Guangming";
        case -6:
            return "Nukui";
        case -7:
            return "Nulei";
        case -8:
            return "Captain";
        case -9:
            return "Wuji";
        case -11:
            return "Scarecrow";
        case -14:
            return "Qingyi";
        case -19:
            return "General";
        case -20:
            return "Rock";
        case -21:
            return "Hill";
        case -22:
            return "Huanmie";
        case -10:
        case -13:
        case -15:
        case -16:
            return "Skeleton";
        }
        // Every type not listed above.
        return "Soldier";
    }

    /**
     * The direction from the first cell toward the second: the diagonal axis along which the
     * second lies farthest.
     */
    public static final byte directionTo(byte col1, byte row1, byte col2, byte row2) {
        // Columns are doubled so the odd rows' half-tile shift is a whole number: from (2, 3) to
        // (3, 4), dx = 6 - 5 = 1, dy = 1, so along3 = 2 and the direction is 3.
        int dx = (col2 * 2 + (row2 & 1)) - (col1 * 2 + (row1 & 1));
        int dy = row2 - row1;
        int along3 = dx + dy;
        int along1 = dy - dx;
        // Ties go to directions 2 and 3.
        if (Math.abs(along3) >= Math.abs(along1))
            return along3 > 0 ? (byte) 3 : (byte) 2;
        return along1 > 0 ? (byte) 1 : (byte) 0;
    }

    public static final byte opposite(byte direction) {
        // Directions pair as 0 with 1 and 2 with 3.
        return (byte) (direction ^ 1);
    }

    /**
     * 0: the attacker faces the way the target faces, so it strikes its back; 2: face to face;
     * 1: from a side.
     */
    public static final int relation(byte attackerFacing, byte targetFacing) {
        if (attackerFacing == targetFacing)
            return 0;
        if (attackerFacing == opposite(targetFacing))
            return 2;
        return 1;
    }
}
