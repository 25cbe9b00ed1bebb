/*
 * Repaints the canvas in a loop while its isLoad flag stays true, sleeping out the rest of each
 * NormalFrameTime period so the loading screen keeps animating at a steady rate.
 */
package unnamed;

final class LoadThread extends Thread {

    private final M canvas;

    LoadThread(M m) {
        canvas = m;
    }

    public void run() {
        while (canvas.isLoad) {
            long begin = System.currentTimeMillis();
            canvas.forceRepaints();
            long spend = System.currentTimeMillis() - begin;
            if (spend < canvas.NormalFrameTime) {
                try {
                    Thread.sleep(canvas.NormalFrameTime - spend);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
