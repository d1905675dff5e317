/*
 * MIDlet entry point that exposes itself and one GameCanvas through static fields, refreshes that
 * canvas on each start, and releases the display when destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GloftKIKO extends MIDlet {
    public static GloftKIKO app;
    public static GameCanvas engine;

    public GloftKIKO() {
        // Assigned before the canvas is built, so the GameCanvas constructor can already reach
        // app.
        app = this;
        engine = new GameCanvas();
    }

    public final void startApp() {
        engine.refreshScreen();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
