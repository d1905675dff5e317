import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftKIKO once per test JVM in MicroEmulator's headless host, with memory RMS, and reaches
 * the game through the MIDlet's class loader, which is the one that serves its data packs.
 * The emulator's own thread keeps running the game loop; tests that need exact frames stop it with
 * hold() and paint frames themselves with frame().
 */
public final class Emulator {
    private static ClassLoader loader;
    private static Object canvas;
    private static Object image;
    private static Method paint;

    private Emulator() {
    }

    public static synchronized Object canvas() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclasspath", "target/classes", "GloftKIKO",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            canvas = field("engine", loader.loadClass("GloftKIKO")).get(null);
        }
        return canvas;
    }

    public static Class<?> type(String name) throws Exception {
        canvas();
        return loader.loadClass(name);
    }

    private static Field field(String name, Class<?> owner) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of GameCanvas: static, or of the canvas itself. */
    public static Object get(String name) throws Exception {
        return field(name, canvas().getClass()).get(canvas);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name, canvas().getClass()).set(canvas, value);
    }

    /** Calls a GameCanvas method on the canvas; args are boxed ints, booleans or objects. */
    public static Object call(String name, Object... args) throws Exception {
        return callOn(canvas(), name, args);
    }

    public static Object callOn(Object target, String name, Object... args) throws Exception {
        for (Method m : type("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Puts another screen in front of the canvas, so that the game loop's repaints no longer reach
     * paint and only frame() paints.
     */
    public static void hold() throws Exception {
        Object form = type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("");
        Class<?> display = type("javax.microedition.lcdui.Display");
        Object d = display.getMethod("getDisplay", type("javax.microedition.midlet.MIDlet"))
                .invoke(null, MIDletBridge.getCurrentMIDlet());
        display.getMethod("setCurrent", type("javax.microedition.lcdui.Displayable")).invoke(d, form);
        Thread.sleep(300);
        set("canvasHidden", true);
    }

    /** Paints one frame into an off-screen image, as the game loop's repaint would. */
    public static void frame() throws Exception {
        if (paint == null) {
            Class<?> imageClass = type("javax.microedition.lcdui.Image");
            image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 128, 160);
            paint = type("GameCanvas").getMethod("paint", type("javax.microedition.lcdui.Graphics"));
        }
        Object graphics = image.getClass().getMethod("getGraphics").invoke(image);
        set("canvasHidden", false);
        try {
            paint.invoke(canvas(), graphics);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            set("canvasHidden", true);
        }
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key press as the device reports it, then one frame that sees it. */
    public static void press(int keyCode) throws Exception {
        callOn(canvas(), "keyPressed", keyCode);
        frame();
        callOn(canvas(), "keyReleased", keyCode);
        frame();
    }

    /** Holds the loop and paints the boot screens until the game leaves them (state 2 and on). */
    public static void boot() throws Exception {
        hold();
        while (getInt("screenState") < 2) {
            frame();
        }
        frame();
    }

    /** An instance field of an actor (a GameCanvas entity). */
    public static Object of(Object actor, String name) throws Exception {
        return field(name, type("GameCanvas")).get(actor);
    }

    public static void setOn(Object actor, String name, Object value) throws Exception {
        field(name, type("GameCanvas")).set(actor, value);
    }

    /** ARGB pixels of the last frame painted by frame(). */
    public static int[] pixels() throws Exception {
        int[] rgb = new int[128 * 160];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class,
                int.class, int.class).invoke(image, rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    /** Starts a level as the level menu does and paints its loading up to the level title. */
    public static int load(int level) throws Exception {
        set("painting", false);
        set("stateStackTop", -1);
        call("runMenuAction", 7 + level);
        frame();
        int frames = 1;
        while (getInt("screenState") == 6 && frames < 60) {
            frame();
            frames++;
        }
        return frames;
    }
}
