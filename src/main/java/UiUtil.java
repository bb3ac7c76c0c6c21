/*
 * Holds the screen size used for culling and clip resets, wraps text into lines that fit a pixel
 * width, and draws image regions under a clip sized to the transformed region. Wrapping measures
 * each growing substring with the given Font. Drawing always resets the clip to the full screen
 * afterwards, so any clip a caller had set is lost.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {

    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public static final Font defaultFont;

    public static int counter;

    public static final String[] wrapText(String value, int width, Font font, boolean byWords) {
        return (byWords ? wrapWords(value, width, font) : wrapChars(value, width, font));
    }

    public static final String[] wrapWords(String v, int width, Font font) {

        int stringLength = v.length();

        boolean addLine  = false;
        boolean needSplit = false;

        int end          = 0;

        int start       = 0;

        int lastSpace    = 0;

        Vector lines      = new Vector();

        for (int c = 0; c < stringLength; c++) {

            addLine  = false;
            needSplit = false;

            char currChar = v.charAt(c);

            // The last character always flushes the remainder, so an empty string yields an empty
            // array.
            if (c == (stringLength - 1)) {
                end      = c + 1;
                addLine  = true;
            } else {

                if (currChar == ' ')
                    lastSpace = c;

                // Width is measured from start through c inclusive, and reaching the width exactly
                // already breaks.
                if (font.substringWidth(v, start, c - start + 1) >= width) {

                    // At a space the break keeps the space on this line; otherwise it falls after
                    // the last space in the line, or, with no such space, mid-word before c with a
                    // hyphen appended. For example if "abcd" reaches the width at c = 3 with no
                    // space, the line is "abc-" and the next starts at d.
                    if (currChar == ' ')
                        end = c + 1;
                    else
                        if (lastSpace <= start) {
                            end      = c;
                            needSplit = true;
                        } else
                            end = lastSpace + 1;

                    addLine = true;
                }
            }

            if (addLine) {
                String l = v.substring(start, end);
                if (needSplit)
                    l = l + "-";
                lines.addElement(l);
                start = end;
            }
        }

        // COPY VECTOR TO ARRAY
        String[] wrappedText = new String[lines.size()];

        lines.copyInto(wrappedText);

        return wrappedText;

    }

    public static final String[] wrapChars(String v, int width, Font font) {

        int stringLength = v.length();

        boolean addLine  = false;

        int end          = 0;

        int start       = 0;

        Vector lines      = new Vector();

        for (int c = 0; c < stringLength; c++) {

            addLine  = false;

            if (c == (stringLength - 1)) {
                end      = c + 1;
                addLine  = true;
            } else {

                if (font.substringWidth(v, start, c - start + 1) >= width) {
                    // The break falls before the character that reached the width, which starts
                    // the next line.
                    end      = c;
                    addLine   = true;
                }
            }

            if (addLine) {
                lines.addElement(v.substring(start, end));
                start = end;
            }
        }

        // COPY VECTOR TO ARRAY
        String[] wrappedText = new String[lines.size()];

        lines.copyInto(wrappedText);

        return wrappedText;
    }

    public static final void drawRegionTransformed(Graphics g, Image source, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
        // Transforms 0 to 3 keep the region's shape; 4 to 7 rotate by 90 degrees, so the clip
        // swaps width and height.
        if (transform < 4) {
            g.setClip(x_dest, y_dest, width, height);
            g.clipRect(x_dest, y_dest, width, height);
        }
        else {
            g.setClip(x_dest, y_dest, height, width);
            g.clipRect(x_dest, y_dest, height, width);
        }
        // Anchored at top left, so the destination point is the transformed region's top-left
        // corner.
        g.drawRegion(source, x_src, y_src, width, height, transform, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawTransformed(Graphics g, Image source, int x_dest, int y_dest, int transform) {
        drawRegionTransformed(g, source, 0, 0, source.getWidth(), source.getHeight(), transform, x_dest, y_dest);
    }

    static {
        // A small plain system font; counter starts at 0.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        counter  = 0;
    }
}
