/*
 * Runs the real intro on its own thread with a synthetic glyph sheet. It captures each distinct
 * frame by polling view.fire.buffer and checks the fire, glyph and fade arithmetic against those
 * frames. Every test reads the static frames, shown and view that runIntro fills, so it must
 * finish before any test runs. Recorder turns paint calls into strings so the final overlay can be
 * compared exactly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public final class FireEffectTest {
    static final int COLOUR = 0xFFD44020;
    static final int BLACK = 0xFF000000;
    static final List<int[]> frames = new ArrayList<int[]>();
    static GameView view;
    // what GameView.paint showed of pixel (88, 50) of the second frame
    static final int[] shown = new int[1];

    // Runs the intro as the MIDlet does, on a sheet of four 32x32 cells that are COLOUR in their
    // top 16 rows and opaque black below, and keeps every frame that step shows (each is held for
    // FRAME_TIME, so polling every millisecond sees them all).
    @BeforeClass
    public static void runIntro() throws InterruptedException {
        // GameView needs the emulator's device, which the MIDlet's start brings up
        GameMIDletTest.start();
        view = new GameView();
        int[] sheet = new int[128 * 32];
        Arrays.fill(sheet, 0, 128 * 16, COLOUR);
        Arrays.fill(sheet, 128 * 16, sheet.length, BLACK);
        // Each cell is 32 wide, so the 128-pixel-wide sheet holds four cells.
        view.images[53] = Image.createRGBImage(sheet, 128, 32, true);
        // The fade test expects -1 afterwards, so the intro must reset this value.
        view.pressedKey = 7;
        Thread intro = new Thread(view);
        intro.start();
        Image last = null;
        while (intro.isAlive()) {
            FireEffect fire = view.fire;
            Image frame = fire == null ? null : fire.buffer;
            // A frame counts as new when buffer refers to a different Image than the last one
            // seen; its pixels are not compared.
            if (frame != null && frame != last) {
                int[] rgb = new int[176 * 120];
                frame.getRGB(rgb, 0, 176, 0, 0, 176, 120);
                frames.add(rgb);
                last = frame;
                // The frame is captured while the second frame is still current, since each frame
                // is held for FRAME_TIME and polling runs every millisecond.
                if (frames.size() == 2) {
                    Image screen = Image.createImage(view.getWidth(), view.getHeight());
                    view.paint(screen.getGraphics());
                    // The frame is centred, so canvas point (w/2, h/2 - 10) maps to buffer pixel
                    // (176/2, 120/2 - 10) = (88, 50).
                    screen.getRGB(shown, 0, 1, view.getWidth() / 2, view.getHeight() / 2 - 10, 1, 1);
                }
            }
            Thread.sleep(1);
        }
    }

    static int pixel(int frame, int x, int y) {
        // Row-major with a stride of 176. For example, (88, 50) is index 50 * 176 + 88 = 8888.
        return frames.get(frame)[y * 176 + x];
    }

    @Test
    public void introBurnsTheGlyphsIn() {
        // Once the intro thread has ended, buffer is null again.
        assertEquals(22, frames.size());
        // The glyphs sit at (24, 44) to (151, 75); the first pass draws none, the second draws
        // them on black, and the third has spread them outside their cells.
        assertEquals(BLACK, pixel(0, 88, 50));
        assertEquals(COLOUR, pixel(1, 88, 50));
        assertEquals(BLACK, pixel(1, 20, 75));
        // 0xD4 / 4 = 0x35, and 0x35 - 20 = 0x21. Only the red channel stays above zero.
        assertEquals(0xFF210000, pixel(2, 20, 75));
        assertNull(view.fire.buffer);
    }

    // In the third pass the zoom (centre 88, 2) moves the block of COLOUR to rows 55 to 74 and
    // columns 7 to 167 before fire runs.
    @Test
    public void fireAddsQuartersOfFourNeighboursLessThreshold() {
        // inside the block, outside the glyphs: four quarters of COLOUR, less 20 a channel
        assertEquals(0xFFC02C0C, pixel(2, 20, 65));
        // below the block only the upper neighbour is lit: 0x35 - 20 red, the rest floored at 0
        assertEquals(0xFF210000, pixel(2, 20, 75));
        // Column 6 lies just left of the block's first column, 7, so only its right neighbour is
        // lit.
        assertEquals(0xFF210000, pixel(2, 6, 65));
    }

    @Test
    public void glyphsAddSaturatingAndSkipOpaqueBlack() {
        // red 0xC0 + 0xD4 stays at 0xFF; green and blue add
        assertEquals(0xFFFF6C2C, pixel(2, 88, 57));
        // an opaque black glyph pixel leaves the odd red 0x21 as it is
        assertEquals(0xFF210000, pixel(2, 88, 75));
    }

    // records what is drawn, as text; MicroEmulator's own drawRGB copies pixels without blending
    static final class Recorder extends Graphics {
        final List<String> calls = new ArrayList<String>();
        int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public void fillRect(int x, int y, int width, int height) {
            calls.add(String.format("fill %08x %dx%d", color, width, height));
        }

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
            // Records only the first and last array values, the size and the alpha flag, which is
            // enough to tell a uniform overlay.
            calls.add(String.format("rgb %08x to %08x %dx%d %b", rgb[offset], rgb[rgb.length - 1], width, height, alpha));
        }
    }

    @Test
    public void fadeEndsOnANearlyClearOverlay() {
        // while the intro plays, GameView.paint shows its frame with no overlay over it
        assertEquals(COLOUR, shown[0]);
        Recorder g = new Recorder();
        view.paint(g);
        // after the fade: black at alpha 5 of 255 over the whole canvas, drawn to blend
        String size = view.getWidth() + "x" + view.getHeight();
        // setColor(0) is stored as given, which is why the fill shows 00000000 rather than an
        // opaque value.
        assertEquals(Arrays.asList("fill 00000000 " + size, "rgb 05000000 to 05000000 " + size + " true"), g.calls);
        assertEquals(-1, view.pressedKey);
    }

    @Test
    public void overlayWithNoWidthOrHeightDrawsNothing() {
        Recorder g = new Recorder();
        // A zero width alone, or a zero height alone, is enough to suppress the overlay.
        view.fire.paint(g, 0, 0, 0, 1);
        view.fire.paint(g, 0, 0, 1, 0);
        assertEquals(0, g.calls.size());
    }
}
