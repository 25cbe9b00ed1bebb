package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode, once per test JVM, and walks it from the
 * logo to the main menu (sound off). Tests drive the running M with key presses and wait on its
 * frames.
 */
class Phone {

    static final int OK = -6, CANCEL = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The app states seen on the way from the start to the main menu. */
    static final List<Integer> startStates = new ArrayList<Integer>();

    static synchronized M start() throws Exception {
        if (GameMIDlet.m == null) {
            new Thread() {
                public void run() {
                    Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
                }
            }.start();
            waitFor(() -> GameMIDlet.m != null, 20000);
            M m = GameMIDlet.m;
            startStates.add(m.appState);
            waitFor(() -> m.appState == m.APP_SOUND, 10000);
            startStates.add(m.appState);
            press(CANCEL);
            waitFor(() -> m.appState == m.APP_SPLASH, 5000);
            startStates.add(m.appState);
            waitFor(() -> !m.splashAni.isPlay, 10000);
            press(FIRE);
            waitFor(() -> m.appState == m.APP_MENU, 5000);
            startStates.add(m.appState);
            // The menu ignores keys until its slide-in is over.
            frames(8);
        }
        return GameMIDlet.m;
    }

    interface Check {
        boolean ok();
    }

    /** Waits until the check holds, failing after the given milliseconds. */
    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits the given number of paints (some screens set the paint counter back). */
    static void frames(int n) throws Exception {
        long end = System.currentTimeMillis() + 1000L * n + 5000;
        for (int last = M.timer; n > 0; Thread.sleep(5)) {
            if (M.timer != last) {
                last = M.timer;
                n--;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("no paint");
            }
        }
    }

    /** A tap: pressed and released; a few frames later the game has acted on it. */
    static void press(int keyCode) throws Exception {
        GameMIDlet.m.keyPressed(keyCode);
        GameMIDlet.m.keyReleased(keyCode);
        frames(3);
    }

    /** Moves the main-menu highlight to the entry and picks it; -1 only moves it to the top. */
    static void choose(M m, int entry) throws Exception {
        if (m.appState != m.APP_MENU) {
            throw new AssertionError("not on the menu: " + m.appState);
        }
        for (int i = 0; i < 8 && m.menuIndex != Math.max(entry, 0); i++) {
            press(DOWN);
        }
        if (entry >= 0) {
            // the menu takes keys once its slide-in (or bounce) is over
            waitFor(() -> m.counter >= 6, 3000);
            press(FIRE);
        }
    }
}
