/*
 * Plays a short intro animation in an RGB pixel buffer. Each frame zooms the previous picture
 * toward a point, then blurs and dims it with a four-neighbour fire filter. It then adds a centred
 * row of glyphs cut from a font strip and hands the frame to the host view as an Image. loadFont
 * must run before step, because it sets frameCount, which step uses as a modulus. The pixel,
 * scratch and map arrays and the buffer sizes are not allocated here, so they must be set before
 * step runs. paint and fadeOut draw a black overlay whose alpha fadeOut lowers step by step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireEffect {
    private GameView host;
    /**
     * Rows of two percent offsets for the zoom target, indexed by waveIndex; step reads column 0
     * for Y and column 1 for X.
     */
    private short[][] waveTable;
    private byte waveIndex;
    public Image buffer;
    public int[] scratchPixels;
    /**
     * Holds, for each output column, the source column that step samples; rowMap does the same for
     * rows, so the two need at least bufWidth and bufHeight entries.
     */
    public int[] colMap;
    public int[] rowMap;
    short width;
    short height;
    byte spare;
    private byte frameCounter;
    private int scrollX;
    int wrapWidth;
    int wrapHeight;
    private int scrollY;
    int velocityX;
    int velocityY;
    byte centreX;
    byte centreY;
    byte damping;
    private byte textEnabled;
    byte threshold;
    private byte textSpacing;
    byte frameCount;
    private byte frameLimit;
    private short glyphWidth;
    private short glyphHeight;
    private String charset;
    private int[] glyphPixels;
    private int[] glyphOffsets;
    /**
     * Working frame of bufWidth by bufHeight pixels; fire also reads and blacks out one extra row
     * beneath it, so the array needs bufHeight + 1 rows.
     */
    int[] pixels;
    short bufWidth;
    short bufHeight;
    short bufSize;
    private byte state;
    private int fadeAlpha;
    private int fadeColor;

    public FireEffect(GameView v) {
        byte[] b = new byte[50];
        b[2] = 1;
        b[3] = 2;
        b[4] = 3;
        b[5] = 3;
        b[6] = 4;
        b[7] = 5;
        b[8] = 6;
        b[9] = 6;
        b[10] = 7;
        b[11] = 8;
        b[12] = 9;
        b[13] = 9;
        b[14] = 10;
        b[15] = 11;
        b[16] = 12;
        b[17] = 12;
        b[18] = 13;
        b[19] = 14;
        b[20] = 14;
        b[21] = 15;
        b[22] = 15;
        b[23] = 16;
        b[24] = 17;
        b[25] = 17;
        b[26] = 18;
        b[27] = 18;
        b[28] = 19;
        b[29] = 19;
        b[30] = 20;
        b[31] = 20;
        b[32] = 21;
        b[33] = 21;
        b[34] = 21;
        b[35] = 22;
        b[36] = 22;
        b[37] = 22;
        b[38] = 23;
        b[39] = 23;
        b[40] = 23;
        b[41] = 24;
        b[42] = 24;
        b[43] = 24;
        b[44] = 24;
        b[45] = 24;
        b[46] = 24;
        b[47] = 24;
        b[48] = 24;
        b[49] = 24;
        byte[] ones = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        b = new byte[50];
        b[10] = 1;
        b[11] = 1;
        b[12] = 1;
        b[13] = 2;
        b[14] = 2;
        b[15] = 2;
        b[16] = 3;
        b[17] = 3;
        b[18] = 3;
        b[19] = 4;
        b[20] = 4;
        b[21] = 5;
        b[22] = 5;
        b[23] = 6;
        b[24] = 6;
        b[25] = 7;
        b[26] = 7;
        b[27] = 8;
        b[28] = 9;
        b[29] = 9;
        b[30] = 10;
        b[31] = 10;
        b[32] = 11;
        b[33] = 12;
        b[34] = 12;
        b[35] = 13;
        b[36] = 14;
        b[37] = 15;
        b[38] = 15;
        b[39] = 16;
        b[40] = 17;
        b[41] = 18;
        b[42] = 18;
        b[43] = 19;
        b[44] = 20;
        b[45] = 21;
        b[46] = 21;
        b[47] = 22;
        b[48] = 23;
        b[49] = 24;
        // percent offsets of the zoom centre, one entry per frame
        waveTable = new short[][] { { -99, 0 }, { -98, 0 }, { -97, 0 }, { -95, 0 }, { -93, 0 }, { -89, 0 },
                { -82, 0 }, { -73, 0 }, { -62, 0 }, { -50, 0 }, { -35, 0 }, { -19, 0 }, { -7, 0 }, { -1, 0 },
                { 5, 0 }, { 12, 0 }, { 19, 0 }, { 27, 0 }, { 40, 0 }, { 55, 0 }, { 75, 0 }, { 100, 0 } };
        // -1 means step has not started; its first frame raises this to 0, and the next wrap of
        // frameCounter raises it to 1, which ends the loop.
        state = -1;
        fadeColor = 0;
        host = v;
    }

    /**
     * Returns value itself for zero or positive input, since (10v + 5) / 10 truncates to v; for
     * negative input, truncation toward zero gives v + 1, for example -3 gives -25 / 10 = -2.
     */
    static int roundDiv10(int value) {
        return (value * 10 + 5) / 10;
    }

    /**
     * Slices host.images[53] into glyphs a quarter of the strip wide and as tall as it, copies its
     * ARGB pixels into glyphPixels, and sets the effect's tuning values. Offsets move to a new
     * band of glyphHeight rows when a glyph would pass the strip width; with a 64-pixel strip,
     * glyphs are 16 wide and start at 0, 16, 32 and 48.
     */
    void loadFont() {
        width = (short) host.images[53].getWidth();
        height = (short) host.images[53].getHeight();
        glyphWidth = (short) (width / 4);
        glyphHeight = height;
        charset = "\u9b54\u517d\u4e16\u754c";
        glyphPixels = new int[width * height];
        host.images[53].getRGB(glyphPixels, 0, width, 0, 0, width, height);
        int length = charset.length();
        glyphOffsets = new int[length];

        for (int i = 0; i < length; i++) {
            int row = i * glyphWidth / width;
            int col = i * glyphWidth % width;
            glyphOffsets[i] = col + glyphHeight * width * row;
        }
        threshold = 20;
        textEnabled = 50;
        frameCount = (byte) (waveTable.length - 1);
        // Yields 0 for any non-negative glyphWidth, because 0 already lies within the range.
        textSpacing = (byte) clamp(0, -glyphWidth / 2, 100);
        frameLimit = (byte) (waveTable.length - 1);

        // Both values come from waveTable.length - 1 above, so this cap leaves frameLimit
        // unchanged here.
        if (frameLimit > frameCount) {
            frameLimit = frameCount;
        }

        damping = 8;
    }

    static int clamp(int value, int lo, int hi) {
        int result;

        if (value < lo) {
            result = lo;
        } else if (value > hi) {
            result = hi;
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Renders frames back to back, calling host.repaintNow after each one. With frameCount 21, the
     * first pass resets the scroll and raises state to 0, and passes two to twenty-one draw the
     * text. The twenty-second pass wraps frameCounter to 0 again and raises state to 1, so 22
     * frames are produced before the arrays are released.
     */
    public final void step() {
        while (state <= 0) {
            final short h;
            final short w;
            final int[] pixels;
            FireEffect self;
            w = bufWidth;
            h = bufHeight;
            pixels = this.pixels;
            self = this;
            self.scrollX += self.velocityX;
            self.scrollY += self.velocityY;
            // wrapWidth and wrapHeight must be non-zero; the remainder keeps the sign of the sum.
            self.scrollX %= self.wrapWidth;
            self.scrollY %= self.wrapHeight;
            // The second entry of every waveTable row is 0, so targetX stays at centreX. For
            // targetY, centreY 60 with -50 percent gives 30.
            int targetX = self.centreX + self.centreX * self.waveTable[self.waveIndex][1] / 100;
            int targetY = self.centreY + self.centreY * self.waveTable[self.waveIndex][0] / 100;

            // zoom the picture towards the target point
            for (int x = 0; x < w; x++) {
                // damping / 10 is the share of the distance from the target that is kept, so the
                // picture magnifies about the target. With damping 8 and targetX 10, column 0
                // samples column 2 and column 20 samples column 18.
                self.colMap[x] = roundDiv10(targetX + (x - targetX) * self.damping / 10);
            }

            for (int y = 0; y < h; y++) {
                self.rowMap[y] = roundDiv10(targetY + (y - targetY) * self.damping / 10);
            }

            // Samples go to scratchPixels first because writing in place would overwrite source
            // pixels that later rows and columns still read.
            int n = 0;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    self.scratchPixels[n++] = pixels[self.rowMap[y] * w + self.colMap[x]];
                }
            }

            System.arraycopy(self.scratchPixels, 0, self.pixels, 0, self.bufSize);
            final int[] rowCache;
            rowCache = new int[self.bufWidth];
            // A height of bufHeight + 1 makes fire process all bufHeight rows and use row
            // bufHeight as the row below the last. The fresh zeroed rowCache makes the row above
            // row 0 count as black.
            FireEffect.fire(rowCache, self.bufWidth, self.bufHeight + 1, self.pixels, self.threshold);

            // Runs after the blur, so the scroll and velocity set here affect later frames only;
            // waveIndex is zeroed here and stepped to 1 below, so the next frame uses table row 1.
            if (self.frameCounter == 0) {
                self.scrollX = 900;
                self.scrollY = 2700;
                self.velocityX = 0;
                self.velocityY = -72;
                self.waveIndex = 0;
                self.state += 1;
            } else if (self.frameCounter < self.frameLimit) {

                // Centres the whole string: with a 96-pixel buffer and four 16-pixel glyphs,
                // startX is (96 - 64) / 2 = 16.
                int startX = (self.bufWidth - self.glyphWidth * self.charset.length()) / 2;
                int startY = (self.bufHeight - self.glyphHeight) / 2;
                if (self.textEnabled != 0) {
                    int len = self.charset.length();
                    final int drawW = self.bufWidth;
                    final int drawH = self.bufHeight;
                    final int[] destPixels = self.pixels;
                    for (int chIdx = 0; chIdx < len; ++chIdx) {
                        final int drawX = startX + chIdx * (self.textSpacing + self.glyphWidth);
                        // indexOf finds the first occurrence of this character, so a repeated
                        // character reuses the first glyph slot.
                        final int glyphIdx = self.charset.indexOf(
                                self.charset.substring(chIdx, chIdx + 1));
                        // Glyphs wholly off either side are skipped; partly visible ones are
                        // clipped per row and column below, where the > 0 tests also exclude row
                        // and column 0 of the buffer.
                        if (glyphIdx != -1 && drawX < drawW && drawX + self.glyphWidth > 0) {
                            int srcOff = self.glyphOffsets[glyphIdx];
                            for (int glyphRow = 0; glyphRow < self.glyphHeight; ++glyphRow) {
                                final int dy = startY + glyphRow;
                                if (dy < drawH && dy > 0) {
                                    int destRow = drawX + dy * drawW;
                                    for (int col = 0; col < self.glyphWidth; ++col) {
                                        final int dx = drawX + col;
                                        if (dx < drawW && dx > 0) {
                                            final int src = self.glyphPixels[srcOff + col];
                                            // Opaque black glyph pixels are left out, so only the
                                            // glyph's shape is added.
                                            if (src != 0xFF000000) {
                                                // per-channel add, saturating at 0xFF
                                                int sum = 0x00FEFEFF & destPixels[destRow + col];
                                                sum += 0x00FEFEFF & src;
                                                // The mask clears the low bit of red and green, so a
                                                // blue carry lands in bit 8 and a green carry in bit
                                                // 16 without changing the next channel's value. Bits
                                                // 8, 16 and 24 then hold the three carries.
                                                final int carry = sum & 0x01010100;
                                                // Turns each carry bit into eight ones over its
                                                // channel: blue 0xC0 plus 0x80 gives 0x140, carry
                                                // 0x100, overflow 0xFF, so blue saturates to 0xFF.
                                                final int overflow = carry - (carry >> 8);
                                                destPixels[destRow + col] = 0xFF000000 | sum | overflow;
                                            }
                                        }
                                    }
                                }
                                // Moves to the same glyph's next row in the strip, which lies
                                // width pixels further on.
                                srcOff += self.width;
                            }
                        }
                    }
                }
            }

            self.waveIndex += 1;
            // Caps the index at the last table row, so frames past the table's end keep the final
            // offset.
            if (self.waveIndex >= self.waveTable.length - 1) {
                self.waveIndex = (byte) (self.waveTable.length - 1);
            }
            self.frameCounter = (byte) ((self.frameCounter + 1) % self.frameCount);

            // processAlpha is true, so the alpha bytes in pixels are honoured.
            buffer = Image.createRGBImage(pixels, self.bufWidth, self.bufHeight, true);

            host.repaintNow();
        }
        // Once state passes 0, a later call skips the loop and only clears these fields, letting
        // the arrays be collected.
        glyphPixels = null;
        glyphOffsets = null;
        pixels = null;
        buffer = null;
        scratchPixels = null;
        colMap = null;
        rowMap = null;
    }

    /**
     * Overlays fadeColor at alpha fadeAlpha over width by height from the origin. A fully opaque
     * colour uses fillRect, a partly transparent one builds an ARGB array for drawRGB, and alpha 0
     * draws nothing.
     */
    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        int color = fadeAlpha << 24 | fadeColor;
        if (width > 0 && height > 0) {
            if ((color & 0xFF000000) == 0xFF000000) {
                graphics.setColor(color);
                graphics.fillRect(0, 0, width, height);
                return;
            }
            if ((color & 0xFF000000) != 0) {
                int[] fill = new int[width * height];
                fill[0] = color;
                int chunk;
                // fill the buffer by doubling the already filled prefix
                for (int i = 1; i < fill.length; i += chunk) {
                    chunk = i;
                    // Each pass copies the filled prefix of length i, doubling it, and the last
                    // pass is trimmed; for 10 pixels the copies are 1, 2, 4 and then 2.
                    if (i + chunk > fill.length) {
                        chunk = fill.length - i;
                    }
                    System.arraycopy(fill, 0, fill, i, chunk);
                }
                graphics.drawRGB(fill, 0, width, 0, 0, width, height, true);
            }
        }
    }

    /**
     * Lowers fadeAlpha from 255 by 25 ten times, through 230 and 205 down to 5, repainting after
     * each pause, so the overlay never becomes fully transparent. pressedKey is set to -1 before
     * and after, which clears any key recorded during the fade.
     */
    public final void fadeOut(int time, byte delayCycles) {
        host.pressedKey = -1;
        fadeColor = 0;
        fadeAlpha = 255;
        for (int t = 0; t < 10; t++) {
            fadeAlpha = fadeAlpha - 25;
            GameView.pause(30);
            host.repaintNow();
        }
        host.pressedKey = -1;
    }

    // blurs every pixel with its four neighbours and dims it by the threshold
    private static void fire(int[] rowCache, short w, int h, int[] pixels, byte threshold) {
        // Processes rows 0 to h - 2 and blacks out row h - 1, which first serves as the row below
        // the last processed one.
        int rowCount = h - 1;
        int lastIdx = w - 1;

        for (int y = 0; y < rowCount; y++) {
            int currentLeft = 0;
            final int baseIdx;
            final int endIdx;
            int x;
            baseIdx = y * w;
            endIdx = baseIdx + lastIdx;
            x = baseIdx;
            while (x < endIdx) {
                // Masking with 0x00FCFCFC before shifting right by 2 quarters each channel without
                // bits crossing into the channel below. Four quarters sum to at most 252 per
                // channel, so the sum cannot carry, and the alpha byte is dropped.
                int rDown = (pixels[x + w] & 0x00FCFCFC) >> 2;
                // currentLeft starts at 0, so column 0 treats its left neighbour as black.
                int rLeft = (currentLeft & 0x00FCFCFC) >> 2;
                int rRight = (pixels[x + 1] & 0x00FCFCFC) >> 2;
                int rUp = (rowCache[x - baseIdx] & 0x00FCFCFC) >> 2;

                int sum = rLeft + rRight + rDown + rUp;
                int r = (sum & 0x00FF0000) >> 16;
                int g = (sum & 0x0000FF00) >> 8;
                int b = sum & 0x000000FF;

                // Subtracting threshold and flooring at 0 dims the fire: with threshold 20, a
                // channel averaging 50 becomes 30 and one at 15 becomes 0.
                if (r > threshold) {
                    r -= threshold;
                } else {
                    r = 0;
                }

                if (g > threshold) {
                    g -= threshold;
                } else {
                    g = 0;
                }

                if (b > threshold) {
                    b -= threshold;
                } else {
                    b = 0;
                }

                // Keeps this pixel's old value before overwriting it, both as the left input for
                // the next pixel and in rowCache as the upper input for the next row. Every
                // average therefore reads unblurred input, and a pixel is not part of its own
                // average.
                currentLeft = pixels[x];
                rowCache[x - baseIdx] = currentLeft;
                pixels[x++] = 0xFF000000 | r << 16 | g << 8 | b;
            }
            // The last column is not averaged; it is set to opaque black.
            pixels[x] = 0xFF000000;
        }
        for (int x = rowCount * w; x < rowCount * w + w; x++) {
            pixels[x] = 0xFF000000;
        }
    }
}
