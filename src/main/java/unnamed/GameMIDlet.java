/*
 * Shows a GameView as the MIDlet's screen. It creates the view and starts its intro thread only on
 * the first startApp, so a later startApp shows the same view again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameView view;

    protected void startApp() {
        if (view == null) {
            view = new GameView();
            new Thread(view).start();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
