package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the canvas on the first start and shows it again on
 * every later one.
 */
public final class GameMIDlet extends MIDlet {

    static M m;

    protected void startApp() {
        if (m == null) {
            m = new M(this);
        }
        Display.getDisplay(this).setCurrent(m);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
