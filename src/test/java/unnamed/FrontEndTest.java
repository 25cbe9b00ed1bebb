package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        M m = Phone.start();
        Phone.waitFor(() -> m.appState == m.APP_SOUND, 10000);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> m.appState == m.APP_SPLASH, 5000);
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 5000);
    }
}
