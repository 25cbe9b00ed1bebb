/*
 * Drives the title screens through the Phone helper and checks what M and its engine ge hold after
 * each step. Each test calls Phone.start() and reads the returned M. Menu entries are reached with
 * Phone.choose, and later states are awaited with Phone.waitFor or Phone.frames. The image test
 * swaps M.Dis for a throttled stream and compares the pixels against a normal load. The settings
 * test reads record 7 of store "SS_4" directly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FrontEndTest {

    @Test
    public void startShowsLogoSoundPromptSplashThenMenu() throws Exception {
        M m = Phone.start();
        // The list is compared in order, so start must pass through exactly these four app states
        // in this sequence.
        assertEquals(Arrays.asList(m.APP_LOGO, m.APP_SOUND, m.APP_SPLASH, m.APP_MENU), Phone.startStates);
        // sound refused
        assertEquals(0, M.setData[0]);
        assertEquals(8, m.MENU_OPTION.length);
    }

    /** A resource stream may hand over fewer bytes than asked for; the image is still read whole. */
    @Test(timeout = 20000)
    public void logoReadFromAStreamThatGivesFewBytesAtATimeIsWhole() throws Exception {
        Phone.start();
        Image whole = MyImage.createImage("/logo/0");
        // Every read is capped at 5 bytes, so a loader that expects one read to fill its buffer
        // would come back short. The no-argument createImage below reads from M.Dis.
        M.Dis = new DataInputStream(new FilterInputStream(GameMIDlet.class.getResourceAsStream("/logo/0.img")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        });
        Image piecemeal = MyImage.createImage();
        // Closes the throttled stream set on M.Dis above.
        M.closeInputStream();
        assertNotNull(piecemeal);
        int w = whole.getWidth(), h = whole.getHeight();
        assertEquals(w, piecemeal.getWidth());
        assertEquals(h, piecemeal.getHeight());
        // One int per pixel; with scan length w, row y starts at index y*w.
        int[] a = new int[w * h], b = new int[w * h];
        whole.getRGB(a, 0, w, 0, 0, w, h);
        piecemeal.getRGB(b, 0, w, 0, 0, w, h);
        assertArrayEquals(a, b);
    }

    @Test
    public void menuHighlightWrapsAndKeepsFiveRowWindow() throws Exception {
        M m = Phone.start();
        // With -1 no entry is chosen, and the highlight is expected on entry 0.
        Phone.choose(m, -1);
        assertEquals(0, m.menuIndex);
        // Up from entry 0 wraps to the last of the 8 entries, index 7. The five-row window then
        // starts at 7 - 5 + 1 = 3.
        Phone.press(Phone.UP);
        assertEquals(7, m.menuIndex);
        assertEquals(3, m.menuOffset);
        // Down from 7 wraps back to 0, and the window returns to the top.
        Phone.press(Phone.DOWN);
        assertEquals(0, m.menuIndex);
        assertEquals(0, m.menuOffset);
    }

    @Test
    public void newGameIsRefusedOnTheEmulator() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_NEWGAME);
        // The refusal leaves the app state at -99 and builds no hero pool.
        assertEquals(-99, m.appState);
        assertNull(m.ge.heroPool);
        // Puts the app back on the menu itself, since the refusal left it at -99.
        m.initAppState(m.APP_MENU);
    }

    @Test
    public void continueWithoutSaveStaysOnMenu() throws Exception {
        M m = Phone.start();
        // No save exists yet, so Continue has nothing to load and the menu remains.
        assertFalse(m.isPlotSaved);
        Phone.choose(m, m.APP_CONTINUE);
        assertEquals(m.APP_MENU, m.appState);
        assertNull(m.ge.heroPool);
    }

    @Test
    public void settingsAreSavedToRecordSevenAndLoadBack() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_SET);
        assertEquals(m.APP_SET, m.appState);
        // music from off to level 1, then vibration off
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, m.ge.listIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 3000);
        // Opened with createIfNecessary false, so the call throws if the OK press did not write
        // the store.
        RecordStore store = RecordStore.openRecordStore("SS_4", false);
        byte[] saved = store.getRecord(7);
        store.closeRecordStore();
        assertEquals(1, saved[0]);
        assertEquals(0, saved[2]);
        // A zeroed array, so the equality below holds only if loadSet filled every byte from
        // record 7.
        M.setData = new byte[5];
        m.loadSet();
        m.closeRecordStore();
        assertArrayEquals(saved, M.setData);
    }

    @Test
    public void helpHasTenTabsAndScrolls() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_HELP);
        assertEquals(m.APP_HELP, m.appState);
        assertEquals(10, m.ge.tabData.length);
        // Left from tab 0 wraps to tab 9, and two Rights then go 9 -> 0 -> 1.
        Phone.press(Phone.LEFT);
        assertEquals(9, m.ge.tabIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, m.ge.tabIndex);
        // Tab 1 has more lines than visible rows, so Down can scroll the list by one.
        assertTrue(m.ge.listLength > m.ge.listRowNum);
        Phone.press(Phone.DOWN);
        assertEquals(1, m.ge.listOffset);
        Phone.press(Phone.UP);
        assertEquals(0, m.ge.listOffset);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 3000);
    }

    @Test
    public void aboutShowsTextAndCancelReturns() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_ABOUT);
        assertEquals(m.APP_ABOUT, m.appState);
        assertTrue(m.ge.listLength > 0);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 3000);
    }

    @Test
    public void moreGamesKeepsTheMenu() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_QQGAME);
        assertEquals(m.APP_MENU, m.appState);
    }

    @Test
    public void hidingPausesAndSoftCancelResumes() throws Exception {
        M m = Phone.start();
        Phone.choose(m, m.APP_ABOUT);
        // Calls the hide callback directly, as the platform would when the screen is covered.
        m.hideNotify();
        assertEquals(m.APP_PAUSE, m.appState);
        // Lets the pause screen draw before Cancel is pressed. The first Cancel resumes About, and
        // the second leaves it for the menu.
        Phone.frames(2);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> m.appState == m.APP_ABOUT, 3000);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 3000);
    }
}
