import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a SpriteData file over a sheet image: an action is one of its tile records, each of the
 * record's steps shows one frame for one screen frame.
 */
public final class Animation {

    /**
     * The file's tile records; a record index is an action.
     */
    public SpriteData data;

    public int action;
    public int step;

    /**
     * 0 repeats the action; 1 plays it once and holds its last step.
     */
    public int playMode;

    public boolean flipX;

    public Animation(String dat, Image sheet) {
        data = new SpriteData();
        try {
            // A failure while loading is only printed, and the sheet is still attached below.
            data.load(new DataInputStream(getClass().getResourceAsStream(dat)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        data.sheet = sheet;
    }

    public Animation(String dat, String png) {
        this(dat, GameScreen.loadImage(png));
    }

    /**
     * A new action starts at its first step; setting the current one again changes nothing.
     */
    public final void setAction(int action) {
        if (this.action != action) {
            this.action = action;
            step = 0;
        }
    }

    /**
     * Draws the current step and moves on; true once the action has played to its end, and at
     * once for an action the file does not hold.
     */
    public final boolean draw(Graphics g, int x, int y) {
        // A negative id means the action or step is absent; step is left as it was.
        int frame = data.getTileId(action, step);
        if (frame < 0)
            return true;
        data.paintFrameAt(g, x, y, flipX, false, frame);
        // With 4 steps, steps 0 to 3 are drawn and draw returns true on the draw of step 3.
        if (step < data.tileCounts[action] - 1) {
            step++;
            return false;
        }
        // In mode 1 step stays on the last step, so each later draw repeats it and returns true.
        if (playMode == 0)
            step = 0;
        return true;
    }
}
