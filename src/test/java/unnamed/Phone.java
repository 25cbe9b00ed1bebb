package unnamed;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in MicroEmulator's headless mode, and drives the running M
 * with key presses and waits on its frames.
 */
class Phone {

    static final int OK = -6, CANCEL = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static synchronized M start() throws Exception {
        if (GameMIDlet.m == null) {
            new Thread() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
                }
            }.start();
            waitFor(() -> GameMIDlet.m != null, 20000);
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
            Thread.sleep(20);
        }
    }

    /** Waits the given number of paints. */
    static void frames(int n) throws Exception {
        int end = M.timer + n;
        waitFor(() -> M.timer >= end, 2000L * n + 5000);
    }

    /** A tap: pressed and released, then two frames so the next one sees it. */
    static void press(int keyCode) throws Exception {
        GameMIDlet.m.keyPressed(keyCode);
        GameMIDlet.m.keyReleased(keyCode);
        frames(2);
    }
}
