/*
 * MIDlet lifecycle hooks drive one GameCanvas kept in a static field: startApp refreshes its
 * screen, and destroyApp releases the display before signalling destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static GameCanvas game;

    public cMIDlet() {
        instance = this;
        game = new GameCanvas();
    }

    public final void startApp() {
        game.refreshScreen();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
