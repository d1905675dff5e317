import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for a platform helper library that is not part of this project and is served by no
 * registry. The game calls only attach(MIDlet) once at start-up and never uses it again, so the
 * stand-in keeps nothing and does nothing.
 */
public final class AppSupport {
    public static void attach(MIDlet midlet) {
    }
}
