/*
 * Holds the canvas that the title intro draws on. run builds a FireEffect with a 176x120 buffer
 * and its lookup arrays, publishes it in fire, and then calls step and fadeOut on the run thread.
 * paint runs on the UI thread: it clears the canvas to black, centres whatever Image fire.buffer
 * holds at that moment, and lets the effect draw its overlay over the whole canvas. repaintNow
 * paints synchronously and then sleeps FRAME_TIME, which sets how long each frame stays on screen.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas implements Runnable {
    // how long repaintNow holds each frame on screen, in milliseconds
    static final int FRAME_TIME = 80;
    public Image[] images = new Image[54];
    public int pressedKey = -1;
    FireEffect fire;

    public GameView() {
        try {
            // the title glyph sheet that FireEffect.loadFont reads
            images[53] = Image.createImage("/53.png");
        } catch (IOException e) {
            // A missing or unreadable sheet makes the constructor throw, so no view exists without
            // index 53.
            throw new RuntimeException(e.toString());
        }
    }

    // the title intro, on a thread of its own
    public void run() {
        FireEffect f = new FireEffect(this);
        f.loadFont();
        f.bufWidth = 176;
        f.bufHeight = 120;
        // bufSize is a short: 176 * 120 = 21120 fits below 32767, but a larger frame would wrap to
        // a negative value here.
        f.bufSize = (short) (f.bufWidth * f.bufHeight);
        // fire reads and blackens one row below the frame
        f.pixels = new int[f.bufWidth * (f.bufHeight + 1)];
        f.scratchPixels = new int[f.bufSize];
        f.colMap = new int[f.bufWidth];
        f.rowMap = new int[f.bufHeight];
        // the frame's centre; waveTable moves the zoom centre from its top to its bottom
        f.centreX = 88;
        f.centreY = 60;
        f.wrapWidth = f.bufWidth;
        f.wrapHeight = f.bufHeight;
        // Assigned only after every array is set. Until then paint only clears the canvas to
        // black.
        fire = f;
        f.step();
        f.fadeOut(0, (byte) 0);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        FireEffect f = fire;
        if (f != null) {
            Image frame = f.buffer;
            if (frame != null) {
                // The centre anchors put buffer pixel (88, 60) at the canvas centre.
                g.drawImage(frame, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            f.paint(g, 0, 0, getWidth(), getHeight());
        }
    }

    // repaints and returns once the frame has been on screen for FRAME_TIME
    void repaintNow() {
        repaint();
        serviceRepaints();
        pause(FRAME_TIME);
    }

    static void pause(int millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so the caller carries on with a
            // shorter frame.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
