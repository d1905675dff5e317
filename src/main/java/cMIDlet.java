import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static a game;

    public cMIDlet() {
        instance = this;
        game = new a();
    }

    /**
     * MIDP may call startApp again after every pause, so this can run repeatedly.
     */
    public final void startApp() {
        game.a();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        a.b();
        notifyDestroyed();
    }
}
