package unnamed;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import com.talvitra.athletics.GameMIDlet;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, stops its game loop through
 * the MIDlet's own pauseApp, then steps frames as GameCanvas.run does and presses keys through
 * GameCanvas's key handlers, with the key codes of MicroEmulator's default device.
 */
public abstract class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, CANCEL = -7;

    static GameMIDlet midlet;
    static GameCanvas canvas;
    static GameScreen game;

    /** The painted screen, and the strings painted on it in the last frame. */
    static final J2SEMutableImage screen = new J2SEMutableImage(128, 128);
    static final List<String> texts = new ArrayList<String>();
    private static J2SEDisplayGraphics graphics;

    /** Starts the MIDlet, or restarts it in the same emulator and record stores. */
    static void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "128", "128",
                    "--propertiesjad", System.getProperty("midlet.attributes"),
                    GameMIDlet.class.getName()});
        } else {
            // The host ends the MIDlet. A phone starts it again in a new VM: the game's static
            // fields take their first values again.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
            freshStatics();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMIDlet) GameMIDlet.getInstance();
        canvas = midlet.gameCanvas;
        game = canvas.sceneManager;
        java.awt.Graphics2D g = (java.awt.Graphics2D) screen.getImage().getGraphics();
        g.setClip(0, 0, 128, 128);
        graphics = new J2SEDisplayGraphics(g, screen) {
            public void drawString(String str, int x, int y, int anchor) {
                texts.add(str);
                super.drawString(str, x, y, anchor);
            }
        };
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
        pauseLoop();
    }

    private static void freshStatics() throws Exception {
        URL classes = GameScreen.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, GameDriver.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        for (Class<?> type : new Class<?>[] {GameScreen.class, TextResources.class}) {
            Class<?> first = Class.forName(type.getName(), true, fresh);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    Field initial = first.getDeclaredField(field.getName());
                    field.setAccessible(true);
                    initial.setAccessible(true);
                    field.set(null, initial.get(null));
                }
            }
        }
    }

    /** The host pauses the MIDlet; returns once the game loop waits and no repaint is pending. */
    static void pauseLoop() throws Exception {
        midlet.pauseApp();
        waitFor(GameDriver::loopWaiting);
        canvas.serviceRepaints();
    }

    /** Waits, for at most a minute, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 6000) {
                throw new AssertionError("waited a minute");
            }
            Thread.sleep(10);
        }
    }

    /** Whether the game loop waits on the canvas without a timeout, as it does while paused. */
    static boolean loopWaiting() {
        int lock = System.identityHashCode(canvas);
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            if (info.getThreadState() == Thread.State.WAITING && info.getLockInfo() != null
                    && info.getLockInfo().getIdentityHashCode() == lock) {
                return true;
            }
        }
        return false;
    }

    /** One frame of GameCanvas.run: update, then paint. */
    static void frame() {
        texts.clear();
        game.update();
        game.paint(graphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Steps frames until the screen is reached, failing after limit frames. */
    static void framesUntilScreen(int target, int limit) {
        for (int i = 0; GameScreen.screen != target; i++) {
            if (i == limit) {
                throw new AssertionError("screen " + GameScreen.screen + ", not " + target);
            }
            frame();
        }
    }

    /** Presses a key for one frame. */
    static void tap(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    static void taps(int key, int n) {
        for (int i = 0; i < n; i++) {
            tap(key);
            frame();
        }
    }

    /** Moves the menu's highlight down to the item and selects it. */
    static void select(int item) {
        while (game.menuIndex != item) {
            tap(DOWN);
            frame();
        }
        tap(FIRE);
        frame();
    }

    /** From the start to the main menu. */
    static void toMenu() throws Exception {
        start();
        framesUntilScreen(4, 300);
        frame();
    }

    /** Whether white text is painted in the ten rows from y. */
    static boolean textInRow(int y) {
        for (int row = y; row < y + 10; row++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, row) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    static int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
