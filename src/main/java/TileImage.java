/*
 * Loads an image and treats it as a grid of cw by ch cells, drawing one cell at a time through a
 * clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage {

    public Image image;

    public int cw = 0;
    public int ch = 0;

    public byte col_cnt = 0;
    public byte row_cnt = 0;

    public TileImage(String fname, int cw, int ch) {
        try {
            this.image  = GameScreen.loadImage(fname);
            this.cw     = cw;
            this.ch     = ch;

            // Counts round up so a partial cell at the edge still counts; a load failure is only
            // printed, leaving both counts at 0.
            col_cnt = (byte)(image.getWidth() / cw);
            if (image.getWidth() % cw != 0)
                col_cnt = (byte)(col_cnt + 1);

            row_cnt = (byte)(image.getHeight() / ch);
            if (image.getHeight() % ch != 0)
                row_cnt = (byte)(row_cnt + 1);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public final void drawCell(Graphics g, int x, int y, int row, int col) {
        g.setClip(x, y, cw, ch);
        // Row and column are 1-based: row 2, column 3 with 16-pixel cells draws the image at x -
        // 32, y - 16 so that cell lands in the clip.
        g.drawImage(image, x - ((col - 1) * cw), y - ((row - 1) * ch), 0);
        g.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
    }
}
