/*
 * Starts the MIDlet, moves the main-menu highlight up to the exit entry and waits for the frame
 * counter. It then presses and releases Fire and waits until MIDletBridge reports a different
 * current MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        M m = Phone.start();
        assertSame(M.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.UP);
        assertEquals(m.APP_EXIT, m.menuIndex);
        Phone.waitFor(() -> m.counter >= 6, 3000);
        // no paint follows once the MIDlet is gone
        m.keyPressed(Phone.FIRE);
        m.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != M.midlet, 3000);
    }
}
