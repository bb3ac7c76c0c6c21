/*
 * Reads a packed sprite description from a stream and draws its frames from an image sheet. load
 * fills flat arrays: four shorts per sheet region (x, y, width, height), one byte array per frame
 * holding four-byte parts, and per-tile id pairs, flags and extra shorts. Both painting methods
 * walk a frame's parts and look up each part's region. They combine the caller's flip flags with
 * the part's own flip bits, offset from the start point, skip parts wholly off screen and draw the
 * rest through drawSheetRegion. load must run before any lookup or paint, and sheet is never
 * assigned here, so the caller sets it before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteData {

    public int spriteCount;

    public short[] spriteRects;
    public byte[][] frames;
    public byte[][] tileIds;
    public byte[] tileCounts;
    public byte[] tileFlags;
    public short[] tileExtras;

    public Image sheet;

    public final void load(DataInputStream is) throws Exception {
        // The leading size field is read only to advance the stream; nothing checks it against the
        // bytes that follow.
        is.readUnsignedShort(); // file size
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;

        spriteCount = is.readUnsignedShort();
        int regionCount = is.readUnsignedShort();
        // Region r occupies indices 4r to 4r+3; each byte is masked with 0xff, so every value lies
        // in 0 to 255.
        spriteRects = new short[regionCount << 2];
        for (i = 0; i < regionCount; i++) {
            spriteRects[i << 2]  = (short) (is.readByte() & 0xff);
            spriteRects[(i << 2) + 1] = (short) (is.readByte() & 0xff);
            spriteRects[(i << 2) + 2] = (short) (is.readByte() & 0xff);
            spriteRects[(i << 2) + 3] = (short) (is.readByte() & 0xff);
        }

        int frameCount = is.readUnsignedShort();
        frames = new byte[frameCount][];
        for (k = 0; k < frameCount; k++) {
            // The first byte is skipped; the second is the part count. Each part takes four bytes,
            // and eight more bytes after the parts are skipped.
            is.readUnsignedByte();
            l = is.readUnsignedByte();
            // As the painting code reads them, a part's four bytes are region index, flip bits,
            // signed x offset and signed y offset.
            frames[k] = StreamUtil.readBytes(is, l << 2);
            StreamUtil.readBytes(is, 4);
            StreamUtil.readBytes(is, 4);
        }
        int tileCount = is.readUnsignedShort();
        tileCounts = new byte[tileCount];
        tileIds = new byte[tileCount][];
        tileFlags = new byte[tileCount];
        tileExtras = new short[tileCount << 2];
        for (i = 0; i < tileCount; i++) {
            l = is.readUnsignedByte();
            k = is.readUnsignedByte();
            tileCounts[i] = (byte) k;
            // Two bytes per entry; getTileId reads only the first byte of each pair.
            tileIds[i] = StreamUtil.readBytes(is, k << 1);
            tileFlags[i] = (byte) is.readUnsignedByte();
            // l counts the count byte, the id pairs, the flag byte and the extra shorts, so the
            // rest halves into shorts: with l = 10 and k = 2, (10 - 1 - 4 - 1) >> 1 gives 2
            // shorts, stored from slot 4i.
            k = (((l - 1) - (k << 1)) - 1) >> 1;
            for (j = 0; j < k; j++) {
                tileExtras[(i << 2) + j] = is.readShort();
            }
        }
    }

    /**
     * Returns the unsigned first byte of the partIndex-th pair, so partIndex 1 reads byte 2; a
     * tile or part index out of range yields -1 rather than an exception.
     */
    public final int getTileId(int tileId, int partIndex) {
        if ((tileId < 0) || (tileId >= tileCounts.length)) {
            return -1;
        }

        if ((partIndex < 0) || (partIndex >= tileCounts[tileId])) {
            return -1;
        }

        return tileIds[tileId][partIndex << 1] & 0xff;
    }

    /**
     * Computes the horizontal span of a frame as [minX, maxX] from each part's x offset and its
     * region width. Offsets are taken as absolute values, so a part at -5 with width 4 counts as 5
     * to 9; with another part at 3 and width 10 the result is [3, 13]. A frame with no parts
     * returns [0, 0].
     */
    public final int[] getFrameBounds(int frameId) {
        int[] bounds = new int[2];
        int minX = 0;
        int maxX = 0;
        byte[] descriptor = frames[frameId];
        int k = 0;
        for (int n = 0; n < descriptor.length; n += 4) {
            k = (descriptor[n] & 0xff) << 2;
            int regionW = spriteRects[k + 2];
            int startX = Math.abs(descriptor[n + 2]);

            if (n == 0) {
                minX = startX;
                maxX = startX + regionW;
            }
            else {
                if (minX > startX) {
                    minX = startX;
                }
                if (maxX < startX + regionW) {
                    maxX = startX + regionW;
                }
            }
        }
        bounds[0] = minX;
        bounds[1] = maxX;
        return bounds;
    }

    public final void paintFrame(Graphics g, int startX, int startY, boolean flipX, boolean flipY, int frameId, int playerX, int startY2, int playerY) {
        int i = 0;
        byte[] descriptor = frames[frameId];
        for (int l = 0; l < descriptor.length; l += 4) {
            i = (descriptor[l] & 0xff) << 2;
            int j = descriptor[l + 1] & 0xff;
            int regionX = spriteRects[i];
            int regionY = spriteRects[i + 1];
            int regionW = spriteRects[i + 2];
            int regionH = spriteRects[i + 3];
            // Part flag bit 0 toggles the horizontal flip and bit 1 the vertical flip, so a
            // flipped part in a flipped frame draws unflipped.
            boolean tileFlipX = flipX ^ ((j & 0x1) != 0);
            boolean tileFlipY = flipY ^ ((j & 0x2) != 0);
            int xPos = startX;
            int yPos = startY;
            if (flipX) {
                xPos -= descriptor[l + 2];
            }
            else {
                xPos += descriptor[l + 2];
            }


            if (flipY) {
                yPos -= descriptor[l + 3];
            }
            else {
                yPos += descriptor[l + 3];
            }
            // A flipped part is shifted back by its size so it covers the span mirrored around the
            // offset point.
            xPos -= tileFlipX ? regionW : 0;
            yPos -= tileFlipY ? regionH : 0;

            // The x flip is inverted here because the position below is mirrored too, which
            // mirrors the image a second time.
            int transform = getTransform(!tileFlipX, tileFlipY);
            // horizontally mirrored draw position
            int mirroredX = startY2 - (xPos + regionW) + playerX + startX - playerY + startX - 17;
            if ((yPos > UiUtil.screenHeight) ||
                    (yPos + regionH < 0) ||
                    (mirroredX > UiUtil.screenWidth) ||
                    (mirroredX + regionW < 0)) {
            } else {
                drawSheetRegion(g, spriteCount, 0, regionX, regionY, regionW, regionH, transform, mirroredX, yPos);
            }
        }
    }

    public final void paintFrameAt(Graphics g, int startX, int startY, boolean flipX, boolean flipY, int frameId) {
        int i = 0;
        byte[] descriptor = frames[frameId];
        for (int l = 0; l < descriptor.length; l += 4) {
            i = (descriptor[l] & 0xff) << 2;
            int j = descriptor[l + 1] & 0xff;
            int regionX = spriteRects[i];
            int regionY = spriteRects[i + 1];
            int regionW = spriteRects[i + 2];
            int regionH = spriteRects[i + 3];
            boolean tileFlipX = flipX ^ ((j & 0x1) != 0);
            boolean tileFlipY = flipY ^ ((j & 0x2) != 0);
            int xPos = startX;
            int yPos = startY;
            if (flipX) {
                xPos -= descriptor[l + 2];
            }
            else {
                xPos += descriptor[l + 2];
            }


            if (flipY) {
                yPos -= descriptor[l + 3];
            }
            else {
                yPos += descriptor[l + 3];
            }
            xPos -= tileFlipX ? regionW : 0;
            yPos -= tileFlipY ? regionH : 0;

            // Unlike paintFrame, positions and flips are used as computed, with no mirroring.
            int transform = getTransform(tileFlipX, tileFlipY);
            if ((yPos > UiUtil.screenHeight) ||
                    (yPos + regionH < 0) ||
                    (xPos > UiUtil.screenWidth) ||
                    (xPos + regionW < 0)) {
            } else {
                drawSheetRegion(g, spriteCount, 0, regionX, regionY, regionW, regionH, transform, xPos, yPos);
            }
        }
    }

    /**
     * Returns the sprite transform: none, mirror, vertical flip (mirror turned 180 degrees) or both
     * (turned 180 degrees).
     */
    public static final int getTransform(boolean flipX, boolean flipY) {
        if ((!flipX) && (!flipY)) {
            return Sprite.TRANS_NONE;
        }

        if ((flipX) && (!flipY)) {
            return Sprite.TRANS_MIRROR;
        }

        if ((!flipX) && (flipY)) {
            return Sprite.TRANS_MIRROR_ROT180;
        }
        return Sprite.TRANS_ROT180;
    }

    /**
     * regionCount and paletteIndex are not used; every region comes from sheet.
     */
    public final void drawSheetRegion(Graphics g, int regionCount, int paletteIndex, int regionX, int regionY, int regionW, int regionH, int transform, int startX, int startY) {
        UiUtil.drawRegionTransformed(g, sheet, regionX, regionY, regionW, regionH, transform, startX, startY);
    }
}
