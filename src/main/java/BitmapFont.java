import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font read from a .ssf file: byte height, byte first character, byte glyph count, then
 * for each glyph its byte width and height rows of (width + 7) / 8 bytes, high bit leftmost.
 * Glyphs are drawn in the Graphics' current colour and advance by UiUtil.defaultFont's widths,
 * the widths that TextPager wraps with.
 */
public final class BitmapFont {

    public int height;
    public int first;

    public byte[] widths;
    public byte[][] glyphs;

    public BitmapFont(DataInputStream is) throws Exception {
        height = is.readUnsignedByte();
        first = is.readUnsignedByte();
        int count = is.readUnsignedByte();
        widths = new byte[count];
        glyphs = new byte[count][];
        for (int i = 0; i < count; i++) {
            widths[i] = is.readByte();
            // (width + 7) >> 3 rounds up to whole bytes: a 10-pixel glyph has 2 bytes per row, 2 *
            // height in all.
            glyphs[i] = StreamUtil.readBytes(is, ((widths[i] + 7) >> 3) * height);
        }
        // The stream passed in is closed here.
        is.close();
    }

    /**
     * The anchor is 0 or TOP with LEFT, RIGHT or HCENTER.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font font = UiUtil.defaultFont;
        // The offset uses the same widths as the advance, so right and centre alignment match what
        // is drawn.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= font.stringWidth(text);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= font.stringWidth(text) >> 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character outside first to first + count - 1 draws nothing but still advances x.
            int glyph = c - first;
            if (glyph >= 0 && glyph < glyphs.length)
                drawGlyph(g, glyph, x, y);
            x += font.charWidth(c);
        }
    }

    // each run of set bits in a row is one fillRect
    private final void drawGlyph(Graphics g, int glyph, int x, int y) {
        int rowBytes = (widths[glyph] + 7) >> 3;
        for (int row = 0; row < height; row++) {
            int start = -1;
            // col runs one past the width so that a run reaching the right edge is closed and
            // drawn.
            for (int col = 0; col <= widths[glyph]; col++) {
                boolean set = col < widths[glyph]
                        && (glyphs[glyph][row * rowBytes + (col >> 3)] & (0x80 >> (col & 7))) != 0;
                if (set && start < 0) {
                    start = col;
                } else if (!set && start >= 0) {
                    g.fillRect(x + start, y + row, col - start, 1);
                    start = -1;
                }
            }
        }
    }
}
