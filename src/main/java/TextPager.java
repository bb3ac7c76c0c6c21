/*
 * Wraps text to a pixel width, splits the lines into pages and draws one page at a time with page
 * arrows. Both constructors call setLayout first because wrapping reads the font field, then wrap,
 * then paginate, which needs the finished lines. Wrapping measures with the given Font while paint
 * draws with GameScreen.dialogFont, and paint also reads GameScreen.gameState to change alignment
 * and arrow placement.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    public String[] lines  = null;
    public Font   font   = null;

    public int    x   = 0;
    public int    y   = 0;
    public int    width   = 0;

    public int    lineHeight   = 0;
    public int    linesPerPage    = 0;

    public int    pageCount    = 0;

    public int   currentPage     = 0;

    public byte alignment  = 0;

    public int    color  = 0xffffff;

    public TextPager(String[] v, int dx, int dy, int width, int lineH, int linesPerPage, Font f) {
        setLayout(dx, dy, width, lineH, linesPerPage, f);

        Vector lines     = new Vector();

        String[] wrappedText = null;

        for (int p = 0; p < v.length; p++) {
            // Empty strings are kept as blank lines because wrapping an empty string yields no
            // lines at all.
            if (v[p].length() == 0)
                lines.addElement(v[p]);
            else {
                wrappedText = UiUtil.wrapText(v[p], width, font, true);
                for (int c = 0; c < wrappedText.length; c++)
                    lines.addElement(wrappedText[c]);
            }
        }

        this.lines = new String[lines.size()];

        lines.copyInto(this.lines);

        paginate();
    }

    public TextPager(String v, int dx, int dy, int width, int lineH, int linesPerPage, Font f) {

        setLayout(dx, dy, width, lineH, linesPerPage, f);

        lines = UiUtil.wrapText(v, width, font, true);

        paginate();
    }

    private final void setLayout(int dx, int dy, int width, int lineH, int linesPerPage, Font f) {
        x   = dx;
        y   = dy;

        this.width  = width;

        lineHeight  = lineH;
        this.linesPerPage = linesPerPage;

        font  = f;
    }

    private final void paginate() {
        // Rounds up: 7 lines at 3 per page gives 2 pages plus 1 for the remainder, so 3. A
        // linesPerPage of 0 throws on division.
        pageCount = (lines.length / linesPerPage);
        if (lines.length % linesPerPage != 0)
            pageCount++;
        currentPage = 0;
    }

    /**
     * Only alignment and color are stored; the last two arguments are ignored.
     */
    public final void setAlignment(byte alignment, int color, int unused1, int unused2) {
        this.alignment = alignment;
        this.color = color;
    }

    public final int getTextHeight() {
        if (lines == null)
            return 0;

        // Height of one page, or less when the text is shorter: 2 lines at lineHeight 12 with 5
        // per page gives 24.
        if (lines.length < linesPerPage)
            return lines.length * lineHeight;
        else
            return linesPerPage * lineHeight;

    }

    public final void centerX() {
        x = (UiUtil.screenWidth - width) >> 1;
    }

    public final void centerY() {
        y = (UiUtil.screenHeight - getTextHeight()) >> 1;

    }

    /**
     * Only an absolute value of 6 moves forward and 1 moves back, each kept within the page range;
     * any other value is ignored.
     */
    public final void scrollPage(int v) {
        switch (Math.abs(v)) {
            case 6:
                if (currentPage < pageCount - 1)
                    currentPage++;
                break;
            case 1:
                if (currentPage > 0)
                    currentPage--;
                break;
        }
    }

    public final boolean isLastPage() {
        return currentPage >= pageCount - 1;
    }

    public final void paint(Graphics g) {
        // Game state 12 forces left alignment on every paint, overriding setAlignment.
        if (GameScreen.gameState == 12)
            alignment = 0;
        int lIndex = 0;
        if (lines == null)
            return;
        g.setColor(color);
        for (int i = 0; i < linesPerPage; i++) {
            lIndex = i + (linesPerPage * currentPage);
            if (lIndex < lines.length) {
                // Alignment 1 right-aligns at x, 3 centres on x, anything else left-aligns.
                switch (alignment) {
                    case 1:
                        GameScreen.dialogFont.drawString(g, lines[lIndex], x, y + (lineHeight * i), Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 3:
                        GameScreen.dialogFont.drawString(g, lines[lIndex], x, y + (lineHeight * i), Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        GameScreen.dialogFont.drawString(g, lines[lIndex], x, y + (lineHeight * i), Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }

        // page arrows below the text; state 2 places them slightly lower
        if (GameScreen.gameState == 2) {
            // Cell 2 is drawn when later pages exist and cell 3 when earlier ones do, both at x
            // 80; in state 2 each sits 3 pixels lower than otherwise.
            if (currentPage < pageCount - 1) {
                GameScreen.arrowSprite.drawCell(g, 80, y + (lineHeight * linesPerPage) + 2 + 4, 1, 2);
            }
            if (currentPage > 0) {
                GameScreen.arrowSprite.drawCell(g, 80, y + (lineHeight * linesPerPage) - 6 + 4, 1, 3);
            }
        } else {
            if (currentPage < pageCount - 1) {
                GameScreen.arrowSprite.drawCell(g, 80, y + (lineHeight * linesPerPage) + 3, 1, 2);
            }
            if (currentPage > 0) {
                GameScreen.arrowSprite.drawCell(g, 80, y + (lineHeight * linesPerPage) - 5, 1, 3);
            }
        }
    }
}
