/*
 * Boots the MIDlet headlessly through MicroEmulator's Headless.main and waits until its Display
 * shows something. FireEffectTest also calls start to get the emulator device. Because start is
 * synchronized and checks getCurrentMIDlet first, repeated or concurrent callers launch the MIDlet
 * only once per JVM.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class GameMIDletTest {
    // starts the MIDlet the way the host does, once for all tests in this JVM, and returns what
    // its Display shows
    static synchronized Object start() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet" });
        }
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // setCurrent takes effect on the emulator's event thread
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            // Polls at most 100 times at 50 ms, about 5 seconds. On timeout start returns null,
            // and the instanceof check then fails.
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    @Test
    public void startShowsGameView() throws InterruptedException {
        assertTrue(start() instanceof GameView);
    }
}
