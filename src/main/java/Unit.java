/*
 * Holds one board character's stats, its cell and its screen position, and drives its animations
 * through calls made once per frame. The constructor reads one .bin record and centres the unit on
 * its cell. GameMap.update calls update each frame to advance a walk and keep unitGrid pointing at
 * the unit. GameMap.paint calls paint, which draws the sprite and finishes an attack, hurt, effect
 * or death when that animation ends. Flags such as attacking, hurting and animating carry each
 * action from the call that starts it to the frame where paint completes it.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the board. Its id is its type. Its sprite is /res/unit.dat over the sheet
 * /res/unitN.png (N = -type): actions 0 to 7 are the standing poses, then walk, attack, hurt,
 * skill and special attack.
 */
public final class Unit {

    /**
     * Bytes of one unit in a .bin set: type, col, row, facing, side (0 ally, 1 enemy, 2 neither),
     * level, attack range, skill type, trap type, flags (1 canCapture, 2 autoControl), energy.
     */
    public static final int RECORD_SIZE = 11;

    // indexed by level
    public static final int[] maxHp = { 20, 40, 55, 70, 85 };
    /**
     * Example: a level 2 unit starts with 55 hp and 13 attack. A level byte outside 0 to 4 makes
     * the constructor throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] maxAttack = { 6, 10, 13, 16, 19 };
    public static final int[] expReward = { 10, 15, 20, 25, 30 };
    public static final int[] energyReward = { 10, 10, 15, 15, 20 };
    // the experience, gathered in one battle, that ends each level; the last is never reached
    public static final int[] expToLevel = { 10, 15, 20, 40, 200 };

    /**
     * These follow the standing poses 0 to 7 and index tile records in /res/unit.dat.
     */
    private static final byte WALK = 8, ATTACK = 9, HURT = 10, SKILL = 11, SPECIAL = 12;

    /**
     * A diagonal step takes STEP_FRAMES calls to update. A death shows for DEATH_FRAMES calls to
     * paint.
     */
    private static final int STEP_FRAMES = 4, DEATH_FRAMES = 12;

    public GameMap map;

    public byte type;
    public byte side;
    public int col, row;
    public int pixelX, pixelY;
    public int lift;
    /**
     * pose is the standing action, 0 to 7, that the unit returns to after a walk, attack, hurt or
     * skill.
     */
    public byte facing, pose, level;
    public int hp, attack, energy, exp;
    /**
     * The default is 7, since the record has no field for it.
     */
    public byte moveRange = 7;
    public byte attackRange, skillType, trapType, captureType;
    public boolean canCapture, autoControl;
    /**
     * setPath copies these before a walk replaces the action.
     */
    public byte savedPose, savedAction;

    public boolean active, moving, attacking, hurting, animating, arrived, busy, removable, stunned, dazed,
            specialReady, highlighted;

    private Animation sprite;
    private Animation effect;
    private byte action;
    private Vector path;
    private int stepFrame;
    private Unit target;
    private int damage, shownDamage, effectDamage;
    private boolean asleep, dying;
    private int deathFrame;
    /**
     * This is the unitGrid index this unit last wrote, or -1 for none. It lets update and remove
     * clear only the unit's own mark.
     */
    private int gridIndex = -1;

    public Unit(GameMap map, DataInputStream is) throws Exception {
        this.map = map;
        // These eleven reads must stay in step with RECORD_SIZE, because GameMap.loadData skips
        // other sets by count * RECORD_SIZE bytes.
        type = is.readByte();
        col = is.readUnsignedByte();
        row = is.readUnsignedByte();
        facing = is.readByte();
        side = is.readByte();
        level = is.readByte();
        attackRange = is.readByte();
        skillType = is.readByte();
        trapType = is.readByte();
        int flags = is.readUnsignedByte();
        canCapture = (flags & 1) != 0;
        autoControl = (flags & 2) != 0;
        energy = is.readUnsignedByte();
        hp = maxHp[level];
        attack = maxAttack[level];
        // Example: type -5 loads /res/unit5.png.
        sprite = new Animation("/res/unit.dat", "/res/unit" + (-type) + ".png");
        // placeAt does not touch unitGrid; the first call to update writes the unit there.
        placeAt(col, row);
    }

    private final void placeAt(int col, int row) {
        this.col = col;
        this.row = row;
        // The centre of the tile. For cell (1, 1) with 32 by 16 tiles: x = 32 + 16 + 16 = 64 and y
        // = 8 + 8 = 16.
        pixelX = map.cellX(col, row) + map.tileWidth / 2;
        pixelY = map.cellY(row) + map.tileHeight / 2;
    }

    public final void activate(boolean atOnce) {
        active = true;
        map.focus((byte) col, (byte) row, atOnce);
    }

    public final void setAction(int action) {
        this.action = (byte) action;
        sprite.setAction(action);
    }

    // starts an action from its first step, even when it is the current one
    private final void play(int action) {
        setAction(action);
        // Animation.setAction keeps the step when the action is unchanged, so this rewind makes a
        // repeated attack or hurt play again from its start.
        sprite.step = 0;
    }

    public final void setState(byte state) {
        play(state);
        // paint clears busy once this action's animation reaches its end.
        busy = true;
    }

    public final void restorePose(byte pose) {
        this.pose = pose;
        path = null;
        moving = false;
        setAction(pose);
    }

    /**
     * Walks the path's cells, one diagonal step at a time.
     */
    public final void setPath(Vector path) {
        savedPose = pose;
        savedAction = action;
        this.path = path;
        // A null or empty path leaves moving false, so update never reads it.
        moving = path != null && path.size() > 0;
        stepFrame = 0;
        if (moving)
            setAction(WALK);
    }

    /**
     * target may be null; the hit lands on it as the attack action ends.
     */
    public final void attack(boolean special, Unit target, int damage) {
        this.target = target;
        this.damage = damage;
        attacking = true;
        play(special ? SPECIAL : ATTACK);
    }

    public final void takeDamage(byte damage) {
        hp -= damage;
        shownDamage = damage;
        hurting = true;
        play(HURT);
    }

    public final void castSkill() {
        play(SKILL);
    }

    public final void endAttack() {
        attacking = false;
        setAction(pose);
    }

    /**
     * Plays the effect of the capture type over the unit, then takes the damage.
     */
    public final void applyEffect(byte damage) {
        GameScreen screen = map.screen;
        // captureType comes from the trap that update found under an enemy: 2 gives the magic
        // effect, 3 the fire effect, and any other value the light effect.
        effect = captureType == 2 ? screen.magicEffect : captureType == 3 ? screen.fireEffect : screen.lightEffect;
        effect.setAction(0);
        effect.step = 0;
        // Play-once mode makes draw return true at the last step and hold there, so paint applies
        // the damage a single time.
        effect.playMode = 1;
        effectDamage = damage;
        animating = true;
    }

    public final void die() {
        dying = true;
        deathFrame = 0;
        // From here paint shows only the death sprite and sets removable. The unit stays in the
        // map's tables until remove is called.
        active = false;
    }

    public final void remove(boolean flag) {
        map.allies.removeElement(this);
        map.enemies.removeElement(this);
        GameMap.unitTable.remove("" + type);
        // The cell is cleared only while it still holds this unit's type, so a unit that has since
        // stepped in keeps its mark.
        if (gridIndex >= 0 && map.unitGrid[gridIndex] == type)
            map.unitGrid[gridIndex] = -128;
        gridIndex = -1;
    }

    public final void sleep() {
        asleep = true;
    }

    public final void wake() {
        asleep = false;
    }

    /**
     * Stands on the cell at once.
     */
    public final void walkTo(int col, int row) {
        path = null;
        moving = false;
        placeAt(col, row);
        // arrived is set false here, while stand sets it true.
        arrived = false;
    }

    public final void stand() {
        path = null;
        moving = false;
        setAction(pose);
        arrived = true;
    }

    public final void saveState() throws Exception {
        RecordStoreHelper store = new RecordStoreHelper();
        store.open("rms");
        try {
            // Keys are the field name plus the type, for example "level-5", and the values are
            // decimal strings that GameMap.loadData reads back with getInt.
            store.put("level" + type, "" + level);
            store.put("exp" + type, "" + exp);
            store.put("energy" + type, "" + energy);
        } finally {
            store.close();
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    /**
     * One frame: a step of the walk, and unitGrid follows the unit's cell.
     */
    public final void update() {
        if (moving) {
            // The front of the path is the cell being walked to, read as {col, row, ...}, the same
            // layout that GameMap.neighbor returns.
            byte[] next = (byte[]) path.elementAt(0);
            if (stepFrame == 0)
                facing = GameMap.directionTo((byte) col, (byte) row, next[0], next[1]);
            stepFrame++;
            int fromX = map.cellX(col, row) + map.tileWidth / 2;
            int fromY = map.cellY(row) + map.tileHeight / 2;
            int toX = map.cellX(next[0], next[1]) + map.tileWidth / 2;
            int toY = map.cellY(next[1]) + map.tileHeight / 2;
            // Example: from (64, 16) to the down-right cell, whose centre is (80, 24), frames 1 to
            // 4 give x = 68, 72, 76, 80 and y = 18, 20, 22, 24.
            pixelX = fromX + (toX - fromX) * stepFrame / STEP_FRAMES;
            pixelY = fromY + (toY - fromY) * stepFrame / STEP_FRAMES;
            if (stepFrame == STEP_FRAMES) {
                stepFrame = 0;
                // col and row change only on the last frame of a step, so unitGrid and the lift
                // follow the old cell until then.
                col = next[0];
                row = next[1];
                path.removeElementAt(0);
                // Only units in map.enemies set off a trap.
                if (map.traps[col][row] != 0 && map.enemies.contains(this)) {
                    // the allies' trap is used up and stops the enemy's walk
                    captureType = map.traps[col][row];
                    map.traps[col][row] = 0;
                    specialReady = true;
                    path.removeAllElements();
                }
                if (path.size() == 0) {
                    moving = false;
                    setAction(pose);
                }
            }
        }
        // This runs every frame, even without a walk, which is how a placed unit first gets its
        // unitGrid entry.
        int index = row * map.columns + col;
        if (index != gridIndex) {
            if (gridIndex >= 0 && map.unitGrid[gridIndex] == type)
                map.unitGrid[gridIndex] = -128;
            map.unitGrid[index] = type;
            gridIndex = index;
        }
        // paint raises the drawn unit by this many pixels.
        lift = map.lift(col, row);
    }

    public final void paint(Graphics g) {
        int x = pixelX + map.offsetX;
        int y = pixelY + map.offsetY - lift;
        GameScreen screen = map.screen;
        if (dying) {
            // While deathFrame is below 6 the first cell shows, then the second. After 12 calls
            // removable is set, and the early return skips everything else.
            GameScreen.deadSprite.drawCell(g, x - 7, y - 34, 1, deathFrame < DEATH_FRAMES / 2 ? 1 : 2);
            if (++deathFrame >= DEATH_FRAMES)
                removable = true;
            return;
        }
        g.drawImage(GameScreen.shadowImage, x - (GameScreen.shadowImage.getWidth() >> 1),
                y - (GameScreen.shadowImage.getHeight() >> 1), 0);
        // Facings 1 and 2, the left-going diagonals, are drawn mirrored.
        sprite.flipX = facing == 1 || facing == 2;
        // draw returns true on the action's last step. For a repeating action it also rewinds to
        // step 0, which is why this branch runs once per loop.
        if (sprite.draw(g, x, y)) {
            if (attacking) {
                // The hit lands on the frame the attack animation ends, which starts the target's
                // HURT action.
                if (target != null)
                    target.takeDamage((byte) damage);
                attacking = false;
                setAction(pose);
            } else if (hurting || busy) {
                hurting = busy = false;
                setAction(pose);
            }
        }
        // The damage number stays above the unit for as long as its HURT action is playing.
        if (hurting)
            GameScreen.drawNumber(g, "" + shownDamage, x - 7, y - 56, 1);
        if (asleep)
            screen.sleepSprite.drawCell(g, x - 8, y - 62, 1, 1);
        if (highlighted)
            screen.puzzleSprite.drawCell(g, x - 20, y - 84, 1, 1);
        // Once the effect has played out, specialReady is cleared and its damage is taken, which
        // starts HURT.
        if (animating && effect.draw(g, x, y)) {
            animating = false;
            specialReady = false;
            takeDamage((byte) effectDamage);
        }
    }
}
