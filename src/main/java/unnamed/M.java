/*
 * Drives the app's screens from one canvas: a background thread calls control() and then repaints
 * about every frameTime ms, and both control() and paint() dispatch on appState, which
 * initAppState() sets while loading that screen's resources. Key events from the UI thread build
 * bit masks that GetKey() snapshots once per frame for the IsKey queries. Static state is shared
 * with the game engine and helpers: the Graphics g set by each paint, the streams Dis and Dos, the
 * record store, the string tables and setData. Because of that, a stream or the store must be
 * opened, used and closed before the next one is opened. Settings, the saved-progress flag and the
 * audio players also live here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the main loop, which runs on the thread the constructor starts.
 */
public final class M extends Canvas implements Runnable {

    /** Creates a new instance of Canvas */
    public M(GameMIDlet _midlet) {
        midlet = _midlet;
        // The engine gets this canvas as soon as it is built, because drawing and input helpers
        // here are shared with it.
        ge = new GameEngine(this);
        setFullScreenMode(true);
        // Fonts, string tables, common images and stored settings must be loaded before any state
        // is entered, since the logo, sound prompt and menu all read them.
        initCommonRes();
        initAppState(APP_LOGO);
        // The loop thread starts last, so its first control() and paint() see a fully set-up
        // canvas.
        new Thread(this).start();
    }

    /**
     * Fixed-rate loop: an exception from control() or repaint() is printed and the loop goes on.
     * serviceRepaints() blocks until paint has run, so the measured time covers painting too. For
     * example, with frameTime 100, a 30 ms frame sleeps 70 ms, and a 120 ms frame does not sleep
     * at all.
     */
    public void run() {
        while (true) {
            long begin = System.currentTimeMillis();
            try {
                control();
                repaint();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            serviceRepaints();
            long spend = System.currentTimeMillis() - begin;
            if (spend < frameTime) {
                try {
                    Thread.sleep(frameTime - spend);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected void hideNotify() {
        // the in-game SMS screen keeps running while hidden
        if (!(ge.gameState == ge.GAME_MENU && ge.menuState == ge.MENU_SMS)) {
            ClearKey();
            KeyStateDestroy();
            closeMusic();
            // Only the first hide saves the state. A second hide while paused would otherwise
            // store APP_PAUSE in notifyState, and resuming would then lead back into the pause
            // screen.
            if (!(appState == APP_PAUSE)) {
                notifyState = appState;
                appState = APP_PAUSE;
            }
        }
    }
    /**
     * Counts paint calls; animations throughout pick frames and offsets from it with modulo, such
     * as timer % 4.
     */
    static int timer;
    /**
     * Per-screen frame counter, reused by the logo fade, the menu slide-in, the load bar and the
     * come-back transition; each of those resets it on entry.
     */
    int counter;
    static GameMIDlet midlet;
    static Graphics g;
    /**
     * Screen to return to when the pause screen is left with the soft cancel key.
     */
    int notifyState;
    int appState;
    static GameEngine ge;

    /**
     * Input is snapshotted once here per frame; when KeyEnable is false the snapshots are cleared,
     * so no screen sees a key this frame.
     */
    void control() {
        if (KeyEnable) {
            GetKey();
        } else {
            ClearKey();
        }
        switch (appState) {
            case APP_MENU:
                // Up and down wrap around: with 8 options, moving up from 0 selects 7.
                menuIndex = moveIndexUoD(menuIndex, MENU_OPTION.length);
                // Keeps the selection inside the 5 visible rows. For example, a wrap from 0 to 7
                // raises menuOffset to 3, so rows 3 to 7 show.
                while (menuIndex - menuOffset <= -1) {
                    menuOffset--;
                }
                while (menuIndex - menuOffset >= 5) {
                    menuOffset++;
                }
                // drawMenu counts counter up each paint, and the slide-in ends at 6; until then a
                // confirm is ignored.
                if (counter >= 6) {
                    if (IsKeyFire() | IsKeyOK()) {
                        // Menu positions equal the APP_ ids 0 to 7, so the selected index is
                        // entered directly as the new state.
                        initAppState(menuIndex);
                    }
                    if (IsKeyDown(KEY_2 | KEY_UP | KEY_8 | KEY_DOWN)) {
                        // Dropping counter back to 4 replays the last two slide frames of the
                        // highlight bar for the new row, and it also blocks a confirm for those
                        // two paints.
                        counter = 4;
                    }
                }
                break;
            case APP_SPLASH:
                if (!splashAni.isPlay && IsKeyFire()) {
                    initAppState(APP_MENU);
                }
                break;
            case APP_SOUND:
                if (IsKeyOK()) {
                    // Choosing sound on raises any zero volume to 2 so that sound is actually
                    // heard, then builds every sound player (ids 1 to sound.length) and starts
                    // music 1.
                    if (setData[0] == 0) {
                        setData[0] = 2;
                    }
                    if (setData[1] == 0) {
                        setData[1] = 2;
                    }
                    for (int soundI = 1; soundI <= sound.length; soundI++) {
                        initSound(soundI);
                    }
                    initMusic(1);
                    initAppState(APP_SPLASH);
                }
                if (IsKeyCancel()) {
                    // A volume of 0 is what initMusic and playSound treat as off.
                    setData[0] = 0;
                    setData[1] = 0;
                    initAppState(APP_SPLASH);
                }
                break;
            case APP_NEWGAME:
                if (IsKeyOK()) {
                    initAppState(APP_GAME);
                    try {
                        openRecordStore();
                        // With setData[4] above 0 the stored book data is kept. Otherwise records
                        // Record_Plot up to Record_Set - 1 are overwritten with a single -1 byte,
                        // which loadSet reads as no saved progress. Errors are swallowed.
                        if (setData[4] > 0) {
                            ge.loadBook();
                        } else {
                            byte[] data = {-1};
                            for (int i = Record_Plot; i < Record_Set; i++) {
                                store.setRecord(i, data, 0, 1);
                            }
                            isPlotSaved = false;
                        }
                        closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
                if (IsKeyCancel()) {
                    appState = APP_MENU;
                }
                break;
            case APP_SET:
                if (controlSet()) {
                    appState = APP_MENU;
                }
                break;
            case APP_HELP:
                if (ge.moveTabIndex()) {
                    splitTextStr();
                }
                textScrollControl();
                break;
            case APP_ABOUT:
                textScrollControl();
                break;
            case APP_BOOK:
                // A loaded map image means the book was opened from inside the game rather than
                // from the main menu; this decides what the back key returns to.
                boolean _isInGame = (ge.mapImg != null);
                if (ge.moveListIndex()) {
                    initAppState(APP_BOOK_CONTENT);
                    // From the menu with saved progress, the book data is read from the store
                    // first, so the entries show saved progress.
                    if (!_isInGame && isPlotSaved) {
                        try {
                            ge.initBook();
                            ge.readGoodsData();
                            openRecordStore();
                            ge.loadBook();
                            closeRecordStore();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Each entry's book state is (listIndex + 1) * 10, so entry 2 gives 30;
                    // leaving the content divides back (30 / 10 - 1 = 2) to restore the selection.
                    ge.initBookState((ge.listIndex + 1) * 10);
                }
                if (_isInGame) {
                    if (IsKeyDown(KEY_9) || IsKeyCancel()) {
                        appState = APP_GAME;
                    }
                } else {
                    if (IsKeyCancel()) {
                        appState = APP_MENU;
                    }
                }
                break;
            case APP_BOOK_CONTENT:
                // An open message takes the input first; the book itself only reacts when
                // controlMessage() reports nothing handled.
                if (!ge.controlMessage()) {
                    if (ge.controlBook()) {
                        initAppState(APP_BOOK);
                        ge.listIndex = ge.bookState / 10 - 1;
                    }
                }
                break;
            case APP_GAME:
                ge.gameControl();
                break;
            case APP_PAUSE:
                if (IsKeySoftCancel()) {
                    appState = notifyState;
                    regainMusic();
                }
                break;
        }
    }

    /**
     * The Graphics is kept in the static g because every draw helper, here and in the engine,
     * draws through it; timer advances once per paint.
     */
    public void paint(Graphics _g) {
        g = _g;
        timer++;
        g.setFont(FONT);
        switch (appState) {
            case APP_MENU:
                drawMenu();
                break;
            case APP_SPLASH:
                drawSplash();
                break;
            case APP_SOUND:
            case APP_NEWGAME:
                drawYesOrNo();
                break;
            case APP_SET:
                fillBlackScreen();
                drawSet();
                break;
            case APP_HELP:
                drawText();
                ge.drawTab();
                break;
            case APP_ABOUT:
                drawText();
                break;
            case APP_BOOK:
                ge.g = g;
                drawBackTexture();
                ge.drawListUI1();
                // List protocol shared with the engine: isDrawList() says whether listCurRow is
                // still a visible row, and each pass draws one row and then advances listCurRow.
                while (ge.isDrawList()) {
                    drawBoundedStr(uiStr[ge.selectedId], SCREEN_Wh, ge.getListItemY(true), Graphics.BOTTOM | Graphics.HCENTER);
                    ge.drawBookStar();
                    ge.listCurRow++;
                }
                drawOkOrCancel();
                break;
            case APP_BOOK_CONTENT:
                ge.g = g;
                ge.drawBook();
                ge.drawMessage();
                break;
            case APP_GAME:
                ge.drawGame();
                break;
            case APP_LOGO:
                paintLogo();
                break;
            case APP_LOAD:
                drawLoad();
                break;
            case APP_BACK:
                drawComeBack();
                break;
            case APP_PAUSE:
                drawBackTexture();
                drawBoundedStr(uiStr[99], SCREEN_Wh, SCREEN_Hh, Graphics.BOTTOM | Graphics.HCENTER, 0xefd84b, 0x0a2f5c);
                drawKeyCancel();
                break;
        }
    }

    /**
     * appState is set first and some cases overwrite it: the APP_QQGAME case returns to the menu,
     * continue without a save stays on the menu, and a refused new game leaves a value no screen
     * handles.
     */
    void initAppState(int _newState) {
        appState = _newState;
        switch (_newState) {
            case APP_EXIT:
                midlet.destroyApp(true);
                break;
            // The menu stays the state in case the request fails. By MIDP rules, a true result
            // from platformRequest means the midlet must exit before the request is served, so it
            // destroys itself.
            case APP_QQGAME:
                appState = APP_MENU;
                try {
                    if (midlet.platformRequest("http://games.example/")) {
                        midlet.destroyApp(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case APP_ABOUT:
                ge.tabIndex = 0;
                ge.initListUI(18, 70, 230, 8, 25);
                initTextStr("about");
                break;
            case APP_HELP:
                ge.initTab(new int[]{85, 86, 87, 88, 89, 90, 91, 92, 93, 94});
                ge.initListUI(18, 82, 212, 8, 25);
                initTextStr("help");
                break;
            case APP_BOOK:
                ge.initListUI(18, 108, 96, 3, 27);
                ge.initListData(ge.BookOption);
                break;
            case APP_SET:
                initSet();
                break;
            case APP_CONTINUE:
                // Continue only works when saved progress exists; otherwise the menu stays
                // current.
                if (isPlotSaved) {
                    releaseMenuRes();
                    ge.loadGame();
                } else {
                    appState = APP_MENU;
                }
                break;
            case APP_NEWGAME:
                // The text is drawn once on the last paint's Graphics, and appState becomes -99.
                // No case in control() or paint() matches -99, so nothing further changes on
                // screen.
                if (!isMobilePhone()) {
                    fillBlackScreen();
                    g.setColor(0xffffff);
                    drawString(infoStr[143], SCREEN_Wh, SCREEN_Hh, Graphics.BOTTOM | Graphics.HCENTER);
                    appState = -99;
                    return;
                }
                // Without a save the game starts at once; with one, a yes/no prompt is shown whose
                // text (infoStr[1] or infoStr[126]) depends on setData[4].
                if (!isPlotSaved) {
                    initAppState(APP_GAME);
                } else {
                    initYesOrNo(setData[4] == 0 ? 1 : 126);
                }
                break;
            case APP_MENU:
                initMenuRes();
                break;
            case APP_SPLASH:
                initSplash();
                break;
            case APP_SOUND:
                initYesOrNo(0);
                break;
            case APP_GAME:
                releaseMenuRes();
                ge.newGame();
                break;
            case APP_LOGO:
                initLogo();
                break;
            case APP_BACK:
                initComeBack();
                break;
        }
    }

    /**
     * Returns false when either class named by the byte arrays can be loaded, or when the
     * runtime's total memory matches one fixed value; otherwise it returns true. The new-game path
     * refuses to start on false.
     */
    boolean isMobilePhone() {
        try {
            String s = new String(new byte[]{'j', 'a', 'v', 'a', '.', 'a', 'p', 'p', 'l', 'e', 't', '.', 'A', 'p', 'p', 'l', 'e', 't'});
            Class.forName(s);
            return false;
        } catch (Exception e) {
        }
        try {
            String s = new String(new byte[]{'e', 'm', 'u', 'l', 'a', 't', 'o', 'r', '.', 'E', 'm', 'u', 'l', 'a', 't', 'o', 'r'});
            Class.forName(s);
            return false;
        } catch (Exception e) {
        }
        if (Runtime.getRuntime().totalMemory() - 3146203L == 4853797L) {
            return false;
        }
        return true;
    }
    final int LOGO_NUM = 1;
    private Image[] logoImg = new Image[LOGO_NUM];

    /**
     * Loads LOGO_NUM images named by index, "/logo/0" upward.
     */
    private void initLogo() {
        for (int i = 0; i < LOGO_NUM; i++) {
            logoImg[i] = MyImage.createImage("/logo/" + i);
        }
    }

    /**
     * paint raises timer before this runs, so for timer 1 to 19 the image index timer / 20 is 0.
     * The logo box is clipped and fades in: counter 1 to 3 is black, then steps of 0x222222
     * (counter 8 gives 0x888888, counter 11 gives 0xeeeeee), then white. At timer 20 the images
     * are dropped and the sound prompt starts.
     */
    private void paintLogo() {
        int _imgId = timer / 20;
        if (timer < 0) {
            fillScreen(0xffffff);
            MyImage.drawImage(logoImg[_imgId], SCREEN_Wh, SCREEN_Hh, Graphics.VCENTER | Graphics.HCENTER, 0);
        } else if (timer < 20) {
            fillScreen(0x9f1010);
            int _w = logoImg[_imgId].getWidth(),  _h = logoImg[_imgId].getHeight();
            g.setClip(SCREEN_Wh - _w / 2, SCREEN_Hh - _h / 2, _w, _h);
            if (++counter < 12) {
                fillScreen(counter < 4 ? 0 : 0x222222 * (counter - 4));
            } else {
                fillScreen(0xffffff);
            }
            MyImage.drawImage(logoImg[_imgId], SCREEN_Wh, SCREEN_Hh, Graphics.VCENTER | Graphics.HCENTER, 0);
        } else {
            counter = 0;
            logoImg = null;
            initAppState(APP_SOUND);
        }
    }
    int[] particleData;
    MyImage particleImg;
    Image coverBackImg;
    Anim splashAni;

    /**
     * cover.bin holds the scrolling background and then a strip of 10 by 10 particle frames, and
     * must be read in that order. Errors are swallowed, which leaves those images null.
     */
    void initSplash() {
        initMusic(1);
        try {
            openInputStream("cover.bin");
            coverBackImg = MyImage.createImage();
            particleImg = new MyImage(10, 10);
            closeInputStream();
        } catch (Exception ex) {
        }
        splashAni = new Anim("splash", 0, 1);
        particleData = new int[80];
        // 80 ints hold 16 particles of 5 values each: x, y, dx, dy and an animation tick.
        for (int i = particleData.length - 5; i >= 0; i -= 5) {
            initParticle(i);
        }
    }

    private void drawSplash() {
        drawMenuBack();
        splashAni.paintUpdate(0, 0);
        drawParticle();
        if (!splashAni.isPlay) {
            drawBoundedStr(infoStr[127], SCREEN_Wh, 312, Graphics.BOTTOM | Graphics.HCENTER, timer % 2 == 0 ? 0xb2e05e : 0xc3e5e4, 0x012f3e);
        }
    }

    /**
     * Each particle moves by its velocity every paint and respawns once it leaves the top or a
     * side; dy is always negative, so the bottom never needs a check. The tick cycles 0 to 11, and
     * tick >> 2 picks frame 0, 1 or 2, each shown for 4 paints.
     */
    private void drawParticle() {
        for (int i = particleData.length - 5; i >= 0; i -= 5) {
            particleData[i] += particleData[i + 2];
            particleData[i + 1] += particleData[i + 3];
            int _x = particleData[i],  _y = particleData[i + 1];
            if (_y < 0 || _x < 0 || _x > SCREEN_W) {
                initParticle(i);
            }
            if (++particleData[i + 4] >= 12) {
                particleData[i + 4] = 0;
            }
            particleImg.drawImage(particleData[i + 4] >> 2, _x, _y,0,0);
        }
    }

    /**
     * Spawns somewhere across the width in the lower half: x is 0 to 239, y is 160 to 319, dx is
     * -3 to 3, dy is -2 to -5, and the tick is random so the frames are out of step.
     */
    private void initParticle(int i) {
        particleData[i] = getRandom(SCREEN_W);
        particleData[i + 1] = SCREEN_Hh + getRandom(SCREEN_Hh);
        particleData[i + 2] = 3 - getRandom(7);
        particleData[i + 3] = -2 - getRandom(4);
        particleData[i + 4] = getRandom(12);
    }
    int menuIndex, menuOffset;
    final int APP_LOGO = -4, APP_SOUND = -3, APP_SPLASH = -2, APP_MENU = -1,
            APP_NEWGAME = 0, APP_CONTINUE = 1, APP_SET = 2, APP_BOOK = 3,
            APP_HELP = 4, APP_ABOUT = 5, APP_QQGAME = 6, APP_EXIT = 7,
            APP_BOOK_CONTENT = 13, APP_GAME = 10, APP_LOAD = 11, APP_BACK = 12, APP_PAUSE = 15;
    /**
     * uiStr ids of the 8 menu rows, indexed by menu position.
     */
    int[] MENU_OPTION = {0, 1, 2, 18, 3, 4, 8, 5};

    void initMenuRes() {
        initMusic(1);
        // The default selection is continue when saved progress exists.
        menuIndex = isPlotSaved ? 1: 0;
        counter = 0;
        splashAni.setActionOnce(1);
        menuOffset = 0;
    }

    /**
     * Drops the splash images and animation before play starts; after this, drawMenu and
     * drawSplash cannot run until initSplash reloads them.
     */
    void releaseMenuRes() {
        splashAni = null;
        coverBackImg = null;
        particleImg = null;
        System.gc();
    }

    /**
     * Slide-in keyed on counter: paints 1 to 3 shift everything up by 148 - 37 * counter (111, 74,
     * 37). Paints 4 and 5 pull the highlight bar in from the centre: with FONT_W 12 the bar starts
     * 48 then 24 px further in, and from paint 6 it sits at x 40 with spinning ornaments. Rows are
     * at least 24 px apart.
     */
    private void drawMenu() {
        drawMenuBack();
        splashAni.paintUpdate(0, 0);
        drawParticle();
        if (!splashAni.isPlay) {
            int _x = 40, _y = 172,
                    _space = Math.max(FONT_H, 24);
            if (++counter < 4) {
                g.translate(0, 148 - counter * 37);
            } else {
                if (counter < 6) {
                    _x += (SCREEN_Wh - FONT_W * 2 - 8 - _x) * (6 - counter) / 2;
                }
                int _indexY = _y + (menuIndex - menuOffset) * _space - 1;
                drawTitleBar(_x, _indexY, SCREEN_W - _x * 2, _space);
                if (counter >= 6) {
                    // ornamentImg turns a quarter step per paint, mirrored on the opposite side.
                    MyImage.drawImage(ornamentImg, _x + 12, _indexY + 4, Graphics.TOP | Graphics.LEFT, TransRotate_M[timer % TransRotate.length]);
                    MyImage.drawImage(ornamentImg, SCREEN_W - _x - 12, _indexY + 4, Graphics.TOP | Graphics.RIGHT, TransRotate[timer % TransRotate.length]);
                }
                drawPromptArrowUD(_y - 4, 5 * _space + 6, menuOffset, MENU_OPTION.length - 5);
            }
            for (int i = 0; i < 5; i++) {
                final int curIndex = i + menuOffset;
                // Continue is greyed when no save exists; the selected row is bright and the
                // others pale.
                drawBoundedStr(uiStr[MENU_OPTION[curIndex]], SCREEN_Wh, _y + i * _space + (FONT_H + _space) / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER,
                        curIndex  == APP_CONTINUE && !isPlotSaved ? 0x7d968d : (curIndex  == menuIndex ? 0xb2e05e : 0xc3e5e4), 0x012f3e);
            }
            // Undoes the slide-in translation so later drawing is not shifted.
            resetTranslate();
        }
    }

    /**
     * The up arrow shows unless the list is at its first offset, and the down arrow unless it is
     * at _max; both bob 1 px, switching every 2 paints.
     */
    void drawPromptArrowUD(int _y, int _h, int _index, int _max) {
        if (_index != 0) {
            MyImage.drawImage(GameEngine.keyPromptImg, SCREEN_Wh, _y - timer / 2 % 2, Graphics.BOTTOM | Graphics.HCENTER, 1);
        }
        if (_index != _max) {
            MyImage.drawImage(GameEngine.keyPromptImg, SCREEN_Wh, _y + timer / 2 % 2 + _h, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    /**
     * Scrolls left 1 px per paint and repeats every 80 px; four copies at 80 px steps span 320 px,
     * so a shift of up to 79 still covers the 240 px screen.
     */
    private void drawMenuBack() {
        int _scrollX = timer % 80;
        g.translate(-_scrollX, 0);
        for (int i = 0; i < 4; i++) {
            g.drawImage(coverBackImg, 80 * i, 0, 0);
        }
        g.translate(_scrollX, 0);
    }

    Thread loadThread;
    Anim loadAnim;
    boolean isLoad;

    /**
     * The load thread repaints while isLoad is true, and loading code elsewhere must clear it.
     * Until then the bar stays at 0. After that, each paint adds 24, so the bar reaches 240 in 10
     * paints and the game state begins.
     */
    void initLoad() {
        appState = APP_LOAD;
        counter = 0;
        isLoad = true;
        // The runner on the bar copies the first map role's animation, or the hero's when no map
        // role is set.
        loadAnim = ge.mapRoles[0] == null ? ge.heroAnim[0].cloneShared() : ge.mapRoles[0].anim.cloneShared();
        loadAnim.setActionCircle(3);
        // A random loading tip is wrapped to 200 px.
        initCurStrings(promptStr[getRandom(promptStr.length)], SCREEN_W - 40);
        loadThread = new LoadThread(this);
        loadThread.start();
    }

    void updateLoad() {
        counter += 24;
    }

    private void drawLoad() {
        if (!isLoad) {
            updateLoad();
        }
        fillBlackScreen();
        g.setColor(0xffffff);
        drawCurStrings(20, 40, FONT_H);
        loadAnim.paintUpdate(counter, 278);
        fillColorRect(0, 280, counter, 5, 0x00ffff);
        if (counter >= SCREEN_W) {
            loadThread = null;
            loadAnim = null;
            appState = APP_GAME;
        }
    }

    /**
     * The old engine is released before a new one is built so both are not held in memory at once;
     * the splash then restarts at frame 11.
     */
    private void initComeBack() {
        ge = null;
        System.gc();
        ge = new GameEngine(this);
        initSplash();
        splashAni.setFrame(11);
        counter = 0;
    }

    /**
     * Paints 1 to 20 close black bars from the top and bottom 8 px per paint until they meet at
     * 160. Paints 21 to 40 open them over the splash: at 21 the top bar is 152 px and the bottom
     * bar starts at 168. Paint 41 hands over to the splash screen.
     */
    private void drawComeBack() {
        counter++;
        if (counter <= 20) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_W, counter * 8);
            g.fillRect(0, SCREEN_H - counter * 8, SCREEN_W, SCREEN_Hh);
        } else if (counter <= 40) {
            drawSplash();
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H - counter * 8);
            g.fillRect(0, counter * 8, SCREEN_W, SCREEN_Hh);
        } else {
            appState = APP_SPLASH;
        }
    }

    Image backImg;
    MyImage arrowImg;
    MyImage radioBtnImg;
    MyImage softBtnImg;
    Image titleEndImg;
    Image ornamentImg;
    MyImage cornerImg;
    MyImage confirmBtnImg;
    static String[] infoStr;
    static String[] uiStr;

    /**
     * Reads must follow the file layouts exactly: commonUI.bin images in this order, then the
     * info, ui and prompt string tables. Any exception is swallowed, which leaves later fields
     * null and skips loadSet.
     */
    void initCommonRes() {
        try {
            openInputStream("commonUI.bin");
            backImg = MyImage.createImage();
            arrowImg = new MyImage(23, 25);
            radioBtnImg = new MyImage(7, 7);
            softBtnImg = new MyImage(48, 29);
            titleEndImg = MyImage.createImage();
            ornamentImg = MyImage.createImage();
            cornerImg = new MyImage(6, 7);
            confirmBtnImg = new MyImage(32, 19);
            closeInputStream();
            openInputStream("str/str.bin");
            infoStr = readStringArray();
            uiStr = readStringArray();
            promptStr = readStringArray();
            closeInputStream();
            loadSet();
        } catch (Exception ex) {
        }
    }

    /**
     * Up or 2 decreases and down or 8 increases, with wrap-around; moveIndexRoL is the same for
     * left/4 and right/6.
     */
    int moveIndexUoD(int _index, int _max) {
        return moveIndex(_index, _max, IsKeyDown(KEY_2 | KEY_UP), IsKeyDown(KEY_8 | KEY_DOWN));
    }

    int moveIndexRoL(int _index, int _max) {
        return moveIndex(_index, _max, IsKeyDown(KEY_4 | KEY_LEFT), IsKeyDown(KEY_6 | KEY_RIGHT));
    }

    // wraps around at both ends
    int moveIndex(int _index, int _max, boolean _isDecrease, boolean _isAdd) {
        // Decrease wins when both directions are down in the same frame, and the move sound plays
        // even when the index wraps.
        if (_isDecrease) {
            if (--_index == -1) {
                _index = _max - 1;
            }
            playSound(1);
        } else if (_isAdd) {
            if (++_index == _max) {
                _index = 0;
            }
            playSound(1);
        }
        return _index;
    }

    // stops at both ends
    int moveIndexOnce(int _index, int _max, boolean _isDecrease, boolean _isAdd) {
        // The move sound still plays when the index is pinned at an end, for example pressing up
        // at 0 keeps 0.
        if (_isDecrease) {
            if (--_index == -1) {
                _index = 0;
            }
            playSound(1);
        } else if (_isAdd) {
            if (++_index == _max) {
                _index = _max - 1;
            }
            playSound(1);
        }
        return _index;
    }

    int moveIndexUoDonce(int _index, int _max) {
        return moveIndexOnce(_index, _max, IsKeyDown(KEY_2 | KEY_UP), IsKeyDown(KEY_8 | KEY_DOWN));
    }

    int moveIndexRoLonce(int _index, int _max) {
        return moveIndexOnce(_index, _max, IsKeyDown(KEY_4 | KEY_LEFT), IsKeyDown(KEY_6 | KEY_RIGHT));
    }

    /**
     * The file holds one page of text per tab; splitTextStr then wraps the current tab's page to
     * 180 px and sizes the list to its line count.
     */
    void initTextStr(String fileName) {
        try {
            openInputStream("str/" + fileName);
            textStrs = readStringArray();
            closeInputStream();
        } catch (Exception ex) {
        }
        splitTextStr();
    }

    void splitTextStr() {
        initCurStrings(textStrs[ge.tabIndex], 180);
        ge.initListDataInTurn(curStringsNum);
    }

    /**
     * Scrolls one line per frame while the key is held (after the hold delay of IsKeyHold). The
     * largest offset is listLength - listRowNum, so the last line ends at the bottom row.
     */
    void textScrollControl() {
        if (IsKeyHold(KEY_2 | KEY_UP)) {
            if (ge.listOffset > 0) {
                ge.listOffset--;
            }
        } else if (IsKeyHold(KEY_8 | KEY_DOWN)) {
            if (ge.listOffset < ge.listLength - ge.listRowNum) {
                ge.listOffset++;
            }
        }
        if (IsKeySoftCancel()) {
            appState = APP_MENU;
        }
    }
    String[] textStrs;
    String[] promptStr;

    void drawText() {
        ge.g = g;
        drawBackTexture();
        // The title is the menu row that opened this screen, since menuIndex is still that row.
        drawTitle(uiStr[MENU_OPTION[menuIndex]]);
        ge.drawListBack(ge.listBackX, ge.listBackY, ge.listBackW, ge.listBackH);
        for (int i = 0; i < ge.listRowNum; i++) {
            fillColorRect(ge.listBackX + 8, ge.listY + ge.listRowSpace * i, ge.listBackW - 16, 20, 0x92cc66);
        }
        ge.drawListRollBar(2, 0);
        ge.listIndex = -1;
        ge.listCurRow = ge.listOffset;
        while (ge.isDrawList()) {
            drawShadowStr(curStrings[ge.selectedId], ge.listBackX + 12, ge.getListItemY(true), Graphics.BOTTOM | Graphics.LEFT, 0x0c3c28, 0x3e9c51);
            ge.listCurRow++;
        }
        drawKeyCancel();
    }

    void initCurStrings(String _text, int _pageW) {
        curStrings = splitStr(_text, _pageW);
        curStringsNum = curStrings.length;
    }

    /**
     * pageTotal rounds up: 7 lines at 3 rows gives 6 / 3 + 1 = 3 pages. With 0 lines it is still
     * 1, since -1 / 3 truncates to 0.
     */
    void initPageStrings(String text, int _pageW, int _rows) {
        initCurStrings(text, _pageW);
        pageIndex = 0;
        pageRow = _rows;
        pageTotal = (curStringsNum - 1) / _rows + 1;
    }

    void drawCurStrings(int _x, int _y, int _rowSpace) {
        for (int i = 0; i < curStringsNum; i++) {
            drawString(curStrings[i], _x, _y + _rowSpace * i, 0);
        }
    }

    void drawPageStrings(int _x, int _y, int _rowSpace) {
        // Starts at the first line of the current page and stops early on a short last page.
        int n = pageIndex * pageRow;
        for (int i = 0; i < pageRow && n < curStringsNum; i++, n++) {
            drawString(curStrings[n], _x, _y + _rowSpace * i, 0);
        }
    }

    /**
     * Shown only for more than one page: the arrows bob outward by 1 px every 2 paints around a
     * "current/total" label such as 2/3.
     */
    void drawPageNo(int _y) {
        if (pageTotal > 1) {
            g.setColor(0x571f0f);
            drawChar('<', SCREEN_Wh - 16 - (timer % 4) / 2, _y, Graphics.BOTTOM | Graphics.HCENTER);
            drawChar('>', SCREEN_Wh + 16 + (timer % 4) / 2, _y, Graphics.BOTTOM | Graphics.HCENTER);
            drawString(new StringBuffer().append(pageIndex + 1).append("/").append(pageTotal).toString(),
                    SCREEN_Wh, _y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    private static Random random = new Random();

    /**
     * The unsigned shift clears the sign bit, so the result is 0 to n - 1; n must be positive,
     * since 0 throws ArithmeticException.
     */
    static int getRandom(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Varies n by up to range percent: n 100 and range 10 give vary 10, so 100 + (0 to 19) - 10,
     * which is 90 to 109. When the percentage rounds to 0, n is returned unchanged.
     */
    static int getRangeVary(int n, int range) {
        int _vary = n * range / 100;
        if (_vary == 0) {
            return n;
        }
        return n + (random.nextInt() >>> 1) % (_vary << 1) - _vary;
    }

    /**
     * Percent chances are read every _skip bytes starting at _off. A roll of 0 to 99 picks the
     * first entry whose running sum exceeds it: for chances {30, 70}, roll 45 passes 30 and lands
     * in 100, giving index 1. The result is -1 if the sum never exceeds the roll.
     */
    int getWeightedIndex(byte[] _chances, int _off, int _skip) {
        int _roll = getRandom(100);
        int _sum = 0;
        for (int i = _off; i < _chances.length; i += _skip) {
            if (_roll < (_sum += _chances[i])) {
                return (i - _off) / _skip;
            }
        }
        return -1;
    }

    /**
     * Clamps _num into [_floor, _ceil]; note that the ceiling comes before the floor in the
     * arguments.
     */
    static int between(int _num, int _ceil, int _floor) {
        if (_num < _floor) {
            return _floor;
        } else if (_num > _ceil) {
            return _ceil;
        } else {
            return _num;
        }
    }

    /**
     * O(n²) exchange sort in place. With _isRise true, the XOR swaps when src[i] > src[j], which
     * gives ascending order; with false it swaps when src[i] < src[j], which gives descending
     * order. Equal values are never swapped.
     */
    static void sort(int[] _src, boolean _isRise) {
        for (int i = 0; i < _src.length; i++) {
            for (int j = i + 1; j < _src.length; j++) {
                if (_src[i] != _src[j] && _src[i] < _src[j] ^ _isRise) {
                    int _temp = _src[i];
                    _src[i] = _src[j];
                    _src[j] = _temp;
                }
            }
        }
    }

    static void print(String str) {
    }

    /**
     * Paints synchronously; the load thread uses it so the screen updates while the main loop is
     * busy loading.
     */
    void forceRepaints() {
        repaint();
        serviceRepaints();
    }

    void pause(int _time) {
        try {
            Thread.sleep(_time);
        } catch (Exception ex) {
        }
    }
    static ByteArrayOutputStream Baos;
    static DataOutputStream Dos;
    static DataInputStream Dis;
    static RecordStore store;
    /**
     * Record ids match the order in which loadSet first adds the records, 1 to 7; record 5 has no
     * name here, and Record_Set holds setData.
     */
    static final int Record_Sms = 1;
    static final int Record_Plot = 2;
    static final int Record_Bag = 3;
    static final int Record_Hero = 4;
    static final int Record_Book = 6;
    static final int Record_Set = 7;
    /**
     * True when the plot record's first byte is not -1, which is the marker written for no save.
     */
    boolean isPlotSaved;

    void openRecordStore() throws Exception {
        // Opens the store, creating it when it is missing; each open must be paired with
        // closeRecordStore.
        store = RecordStore.openRecordStore("SS_4", true);
    }

    void closeRecordStore() throws Exception {
        if (store != null) {
            store.closeRecordStore();
            store = null;
            System.gc();
        }
    }

    /**
     * Save sequence: open this buffer, write through Dos, then call saveToRMS while the record
     * store is open.
     */
    static void openArrayOutputStream() {
        Baos = new ByteArrayOutputStream();
        Dos = new DataOutputStream(Baos);
    }

    static void saveToRMS(int recordId) {
        try {
            store.setRecord(recordId, Baos.toByteArray(), 0, Baos.size());
            if (Baos != null) {
                Baos.close();
                Dos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On failure the error is printed and Dis keeps its previous stream.
     */
    static void loadFromRMS(int recordId) {
        try {
            Dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void openInputStream(String _sourceName) {
        Dis = null;
        // Class.getResourceAsStream resolves a name without a leading slash relative to the
        // package of the midlet's class, and one with a slash from the jar root.
        Dis = new DataInputStream(midlet.getClass().getResourceAsStream(_sourceName));
    }

    /**
     * The resource starts with a table of shorts. The first _dataIndex entries are skipped, and
     * the next entry is read as the number of bytes to skip. For index 2, 4 bytes are skipped,
     * then the third short (say 300) skips 300 more, leaving Dis at that block.
     */
    static void openInputStream(String _sourceName, int _dataIndex) throws IOException {
        openInputStream(_sourceName);
        Dis.skipBytes(_dataIndex * 2);
        Dis.skipBytes(Dis.readShort());
    }

    /**
     * Same skip as above, but on the stream that is already open.
     */
    static void skipStream(int _dataIndex) throws IOException {
        Dis.skipBytes(_dataIndex * 2);
        Dis.skipBytes(Dis.readShort());
    }

    static void closeInputStream() throws IOException {
        if (Dis != null) {
            Dis.close();
            Dis = null;
            System.gc();
        }
    }

    /**
     * The count is one unsigned byte, so at most 255 entries. The strings are filled from the last
     * slot to the first, so files store arrays in reverse order; the short readers do the same.
     */
    static String[] readStringArray() throws IOException {
        String[] array = new String[Dis.read()];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = readStr();
        }
        return array;
    }

    static String readStr() throws IOException {
        return Dis.readUTF();
    }

    static void writeStr(String _str) throws IOException {
        Dos.writeUTF(_str);
    }

    /**
     * Unlike the other readers, the bytes are read in file order.
     */
    static byte[] readByteArray() throws IOException {
        byte[] array = new byte[Dis.read()];
        Dis.readFully(array, 0, array.length);
        return array;
    }

    static byte[][] readByteArray2D() throws IOException {
        // Rows are filled in reverse, while each row's bytes are read forward.
        byte[][] array = new byte[Dis.read()][];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = new byte[Dis.read()];
            Dis.readFully(array[i], 0, array[i].length);
        }
        return array;
    }

    static short[] readShortArray() throws IOException {
        short[] array = new short[Dis.read()];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = Dis.readShort();
        }
        return array;
    }

    static short[][] readShortArray2D() throws IOException {
        short[][] array = new short[Dis.read()][];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = new short[Dis.read()];
            for (int j = array[i].length - 1; j >= 0; j--) {
                array[i][j] = Dis.readShort();
            }
        }
        return array;
    }

    static void writeShortArray2D(short[][] array) throws IOException {
        // Mirror of readShortArray2D: write keeps only the low byte, so each length must be 0 to
        // 255, and elements go out in reverse order.
        Dos.write(array.length);
        for (int i = array.length - 1; i >= 0; i--) {
            Dos.write(array[i].length);
            for (int j = array[i].length - 1; j >= 0; j--) {
                Dos.writeShort(array[i][j]);
            }
        }
    }

    static void resetArray(int[] _src) {
        for (int i = _src.length - 1; i >= 0; i--) {
            _src[i] = 0;
        }
    }
    /**
     * The large font is used when the small one is shorter than 15 px.
     */
    static Font FONT = Font.getFont(0, 0, Font.SIZE_SMALL).getHeight() < 15 ? Font.getFont(0, 0, Font.SIZE_LARGE) : Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * FONT_H adds 1 px of line spacing; FONT_W is the width of one full-width character.
     */
    int FONT_H = FONT.getHeight() + 1,  FONT_W = FONT.charWidth('宽');
    /**
     * Default colours for the draw overloads that take none; setStrDecorate sets them.
     */
    static int foreColor, backColor;
    String[] curStrings;
    int curStringsNum;
    int pageIndex,  pageRow, pageTotal;

    /**
     * Wraps by pixel width and at each '\n'. When adding character i makes the line wider than
     * _pageW, the line ends before it, and i-- makes the loop look at i again as the start of the
     * next line. The last line is added at the final character, so a trailing '\n' adds no empty
     * line, two '\n' in a row add an empty line, and empty text gives an empty array.
     */
    String[] splitStr(String _text, int _pageW) {
        Vector lineVector = new Vector(8, 4);
        int lineNum = 0,  lineHead = 0,  str_num = _text.length();
        for (int i = 0; i < str_num; i++) {
            char ch = _text.charAt(i);
            if (ch == '\n') {
                lineVector.addElement(_text.substring(lineHead, i));
                lineHead = i + 1;
                lineNum++;
            } else {
                if (FONT.substringWidth(_text, lineHead, i - lineHead + 1) > _pageW) {
                    // the current char starts the next line
                    lineVector.addElement(_text.substring(lineHead, i));
                    lineHead = i--;
                    lineNum++;
                } else if (i == _text.length() - 1) {
                    lineVector.addElement(_text.substring(lineHead, i + 1));
                    lineNum++;
                }
            }
        }
        String[] strs = new String[lineNum];
        lineVector.copyInto(strs);
        lineVector = null;
        System.gc();
        return strs;
    }

    /**
     * Replaces the first '*' with the value: "Gold *" with 50 gives "Gold 50". Text without '*' is
     * returned as it is.
     */
    String amendStr(String _src, int _value) {
        int index = _src.indexOf('*');
        return index < 0 ? _src : _src.substring(0, index) + _value + _src.substring(index + 1);
    }

    String amendStr(String _src, String _newStr) {
        int index = _src.indexOf('*');
        return index < 0 ? _src : _src.substring(0, index) + _newStr + _src.substring(index + 1);
    }

    static void setStrDecorate(int _foreColor, int _backColor) {
        foreColor = _foreColor;
        backColor = _backColor;
    }

    static void drawBoundedStr(String str, int x, int y, int anchor) {
        drawBoundedStr(str, x, y, anchor, foreColor, backColor);
    }

    /**
     * Draws the text four times, 1 px off in each direction, in the back colour, which makes an
     * outline, and then draws it on top in the front colour.
     */
    static void drawBoundedStr(String str, int x, int y, int anchor, int _foreColor, int _backColor) {
        g.setColor(_backColor);
        drawString(str, x, y + 1, anchor);
        drawString(str, x, y - 1, anchor);
        drawString(str, x + 1, y, anchor);
        drawString(str, x - 1, y, anchor);
        g.setColor(_foreColor);
        drawString(str, x, y, anchor);
    }

    /**
     * A single copy 1 px down and right in the back colour gives a drop shadow.
     */
    static void drawShadowStr(String str, int x, int y, int anchor) {
        g.setColor(backColor);
        drawString(str, x + 1, y + 1, anchor);
        g.setColor(foreColor);
        drawString(str, x, y, anchor);
    }

    static void drawShadowStr(String str, int x, int y, int anchor, int _foreColor, int _backColor) {
        g.setColor(_backColor);
        drawString(str, x + 1, y + 1, anchor);
        g.setColor(_foreColor);
        drawString(str, x, y, anchor);
    }

    void drawBoundedCh(char ch, int x, int y, int anchor) {
        g.setColor(backColor);
        drawChar(ch, x, y + 1, anchor);
        drawChar(ch, x, y - 1, anchor);
        drawChar(ch, x + 1, y, anchor);
        drawChar(ch, x - 1, y, anchor);
        g.setColor(foreColor);
        drawChar(ch, x, y, anchor);
    }

    void drawShadowCh(char ch, int x, int y, int anchor) {
        g.setColor(backColor);
        drawChar(ch, x + 1, y + 1, anchor);
        g.setColor(foreColor);
        drawChar(ch, x, y, anchor);
    }

    static void drawString(String str, int x, int y, int anchor) {
        // The text moves 1 px up for nonzero anchors without TOP, such as BOTTOM | HCENTER, and 1
        // px down otherwise, including anchor 0, which MIDP treats as TOP | LEFT.
        g.drawString(str, x, y + ((anchor & Graphics.TOP) == 0 && anchor != 0 ? -1 : 1), anchor);
    }

    static void drawChar(char ch, int x, int y, int anchor) {
        drawString(String.valueOf(ch), x, y, anchor);
    }
    /**
     * Both tables are indexed with timer % 4, so each ornament takes a new orientation every
     * paint.
     */
    final int[] TransRotate = {Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE};
    final int[] TransRotate_M = {Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR};

    /**
     * Besides drawing the fixed bar at x 40 to 200, it sets the default string colours, which
     * later calls without colours use (drawSet's rows, for example).
     */
    void drawTitle(String _title) {
        int _x = 40,  _y = 12,  _w = SCREEN_W - _x * 2,  _h = 24;
        drawTitleBar(_x, _y, _w, _h);
        MyImage.drawImage(ornamentImg, _x + 24, _y + 5, Graphics.TOP | Graphics.LEFT, TransRotate[timer % TransRotate.length]);
        MyImage.drawImage(ornamentImg, _x + _w - 24, _y + 5, Graphics.TOP | Graphics.RIGHT, TransRotate_M[timer % TransRotate.length]);
        setStrDecorate(0xefd84c, 0x03141f);
        drawBoundedStr(_title, SCREEN_Wh, _y + 22, Graphics.BOTTOM | Graphics.HCENTER);
    }

    void drawTitleBar(int _x, int _y, int _w, int _h) {
        // Three nested rectangles, each 1 px smaller, give a dark border, a light rim and a dark
        // fill; the end caps sit 8 px outside each side.
        fillColorRect(_x, _y, _w, _h, 0x10222f);
        fillColorRect(_x + 1, _y + 1, _w - 2, _h - 2, 0xb8f0d0);
        fillColorRect(_x + 2, _y + 2, _w - 4, _h - 4, 0x09446c);
        MyImage.drawImage(titleEndImg, _x - 8, _y, Graphics.TOP | Graphics.LEFT, 0);
        MyImage.drawImage(titleEndImg, _x + _w + 8, _y, Graphics.TOP | Graphics.RIGHT, 2);
    }

    void drawSubTitleBar(int _x, int _y, int _w, int _h) {
        fillColorRect(_x, _y + 1, _w, 1, 0x86ffda);
        fillColorRect(_x, _y + 2, _w, 1, 0x12dba2);
        fillColorRect(_x, _y + 3, _w, _h - 3, 0x2beeb7);
        drawColorRect(_x, _y, _w, _h, 0x005448);
    }

    void drawSubTitle(String _subTitle) {
        drawSubTitleBar(20, 44, 200, 21);
        drawBoundedStr(_subTitle, SCREEN_Wh, 65, Graphics.BOTTOM | Graphics.HCENTER, 0xecf9aa, 0x23603f);
    }
    int backTimer;

    void drawBackTexture() {
        drawBackTexture(0, 0, SCREEN_H);
    }

    /**
     * backTimer falls 1 per call and returns to 0 after -126, so with 128 px tiles the texture
     * drifts left and repeats. There is one extra column for the drift: the full screen gives col
     * 3 and row 3, which is 384 by 384 px. The horizontal translation is left at 0 afterwards,
     * whatever it was before.
     */
    void drawBackTexture(int x, int y, int h) {
        if (--backTimer == -127) {
            backTimer = 0;
        }
        int w = SCREEN_W - (x << 1);
        g.setClip(x, y, w, h);

        g.translate(backTimer, 0);
        final int col = (w >> 7) + 2,  row = (h >> 7) + 1;
        for (int i = row - 1; i >= 0; i--) {
            for (int j = col - 1; j >= 0; j--) {
                MyImage.drawImage(backImg, x + (j << 7), y + (i << 7), 0, 0);
            }
        }

        g.translate(-g.getTranslateX(), 0);
        resetClip();
    }

    void drawSystemPromptBack(int _x, int _y, int _h) {
        // Same panel, centred across the screen with equal margins of _x.
        drawSystemPromptBack(_x, _y, SCREEN_W - (_x << 1), _h);
    }

    /**
     * Edge lines are drawn inset 3 to 6 px from the ends so the corner images can round them off.
     * The two fills and two lines inside give a top highlight and a bottom shade.
     */
    void drawSystemPromptBack(int _x, int _y, int _w, int _h) {
        g.setColor(0x10222f);
        g.drawLine(_x + 4, _y, _x + _w - 7, _y);
        g.drawLine(_x + 4, _y + _h - 1, _x + _w - 7, _y + _h - 1);
        g.drawLine(_x, _y + 3, _x, _y + _h - 6);
        g.drawLine(_x + _w - 1, _y + 3, _x + _w - 1, _y + _h - 6);
        g.setColor(0x7acedd);
        g.drawLine(_x + 4, _y + 1, _x + _w - 7, _y + 1);
        g.drawLine(_x + 4, _y + _h - 2, _x + _w - 7, _y + _h - 2);
        g.drawLine(_x + 1, _y + 3, _x + 1, _y + _h - 6);
        g.drawLine(_x + _w - 2, _y + 3, _x + _w - 2, _y + _h - 6);
        fillColorRect(_x + 2, _y + 2, _w - 4, _h - 4, 0x147693);
        fillColorRect(_x + 3, _y + 3, _w - 6, _h - 7, 0x2385a8);
        g.setColor(0x20a5cd);
        g.drawLine(_x + 6, _y + 3, _x + _w - 6, _y + 3);
        g.setColor(0x1a5c82);
        g.drawLine(_x + 6, _y + _h - 3, _x + _w - 6, _y + _h - 3);
        cornerImg.drawImage(0, _x, _y, 0, 0);
        cornerImg.drawImage(0, _x + _w, _y, Graphics.TOP | Graphics.RIGHT, 2);
        cornerImg.drawImage(1, _x, _y + _h, Graphics.BOTTOM | Graphics.LEFT, 0);
        cornerImg.drawImage(1, _x + _w, _y + _h, Graphics.BOTTOM | Graphics.RIGHT, 2);
    }

    void drawPlotPromptBack(int _x, int _y, int _w, int _h) {
        fillColorRect(_x, _y, _w, _h, 0x788d4c);
        fillColorRect(_x + 2, _y + 2, _w - 4, _h - 4, 0xc5e384);
    }

    /**
     * Frames 2 and 3 show the pressed look while the key is down, but only when no message is open
     * (messageType 0). The arrows bob 0 to 2 px via timer % 3.
     */
    void drawArrowLR(int _x, int _y) {
        arrowImg.drawImage(IsKeyDown(KEY_4 | KEY_LEFT) && ge.messageType == 0 ? 2 : 0,
                _x - timer % 3, _y, Graphics.BOTTOM | Graphics.LEFT, 0);
        arrowImg.drawImage(IsKeyDown(KEY_6 | KEY_RIGHT) && ge.messageType == 0 ? 3 : 1,
                SCREEN_W - _x + timer % 3, _y, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    void drawDirectionArrow(int _x, int _y, int _w, int _h) {
        // Each arrow uses its pressed frame while its direction is held or was tapped this frame,
        // and bobs toward the centre.
        int i = IsDirectionKeyHold(KEY_2 | KEY_UP) ? 6 : 4;
        arrowImg.drawImage(i, _x + _w / 2, _y + timer % 3,
                Graphics.TOP | Graphics.HCENTER, 5);
        arrowImg.drawImage(IsDirectionKeyHold(KEY_8 | KEY_DOWN) ? 7 : 5,
                _x + _w / 2, _y + _h - timer % 3, Graphics.BOTTOM | Graphics.HCENTER, 5);
        arrowImg.drawImage(IsDirectionKeyHold(KEY_4 | KEY_LEFT) ? 2 : 0,
                _x + timer % 3, _y + _h / 2, Graphics.LEFT | Graphics.VCENTER, 0);
        arrowImg.drawImage(IsDirectionKeyHold(KEY_6 | KEY_RIGHT) ? 3 : 1,
                _x + _w - timer % 3, _y + _h / 2, Graphics.RIGHT | Graphics.VCENTER, 0);
    }

    void initYesOrNo(int _infoId) {
        // Wraps to 192 px, which is the screen width less a 24 px margin on each side.
        initCurStrings(infoStr[_infoId], (SCREEN_W - (24 << 1)));
    }

    void drawYesOrNo() {
        fillBlackScreen();
        g.setColor(0xffffff);
        // A single line is centred. Longer text is drawn as a block at 24 px spacing that starts
        // at 160 - n * 12, so 3 lines start at y 124. The soft key labels infoStr[5] and
        // infoStr[6] sit at the bottom corners.
        if (curStringsNum == 1) {
            drawString(curStrings[0], SCREEN_Wh, SCREEN_Hh, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            drawCurStrings(24, SCREEN_Hh - curStringsNum * 12, 24);
        }
        drawString(infoStr[5], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        drawString(infoStr[6], SCREEN_W - 5, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    void drawConfirmBtn(int _x, int _y) {
        confirmBtnImg.drawImage(0, _x, _y, Graphics.BOTTOM | Graphics.LEFT, 0);
        confirmBtnImg.drawImage(1, SCREEN_W - _x, _y, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    void drawOkOrCancel() {
        drawKeyOK();
        drawKeyCancel();
    }

    /**
     * Shows the pressed frame for one paint after a press (state 0), then moves the state to -1,
     * which IsKeySoftOK waits for. The button is hidden while a confirm-type message is open.
     */
    void drawKeyOK() {
        if (!(ge.messageType >= ge.MESSAGE_CONFIRM)) {
            softBtnImg.drawImage(softOKState == 0 ? 2 : 0,
                    0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT, 0);
            if (softOKState == 0) {
                softOKState--;
            }
        }
    }

    void drawKeyCancel() {
        // Also hidden during confirm-type messages, except on the pause screen.
        if (!(appState != APP_PAUSE && ge.messageType >= ge.MESSAGE_CONFIRM)) {
            softBtnImg.drawImage(softCancelState == 0 ? 3 : 1,
                    SCREEN_W, SCREEN_H, Graphics.BOTTOM | Graphics.RIGHT, 0);
            if (softCancelState == 0) {
                softCancelState--;
            }
        }
    }

    static void drawInteger(int _num, int _x, int _y, int _anchor) {
        drawString(java.lang.Integer.toString(_num), _x, _y, _anchor);
    }

    /**
     * The string is centred on x, and each digit uses frame char - 47, so '0' is frame 1 and '9'
     * is frame 10. Digits step by width - 1 and overlap 1 px: for "42" with width 8, x moves back
     * 7 and the digits are drawn at x and x + 7.
     */
    static void drawNumImg(MyImage numImg, String numStr, int x, int y) {
        final int _w = numImg.modules[2];
        x -= (numStr.length() * (_w - 1)) >> 1;
        for (int i = numStr.length() - 1; i >= 0; i--) {
            numImg.drawImage(numStr.charAt(i) - 47, x + (_w - 1) * i, y, 0, 0);
        }
    }

    static void drawNumImg(MyImage numImg, int num, int x, int y) {
        drawNumImg(numImg, String.valueOf(num), x, y);
    }

    /**
     * The sign image (frame 11 for zero or more, 12 for negative) is drawn one width left of the
     * centred digits of the absolute value.
     */
    static void drawSignedNumImg(MyImage numImg, int num, int x, int y) {
        String numStr = String.valueOf(Math.abs(num));
        final int _w = numImg.modules[2];
        x -= (numStr.length() * (_w - 1)) >> 1;
        numImg.drawImage(11 + (num >= 0 ? 0 : 1), x - _w, y, 0, 0);
        for (int i = numStr.length() - 1; i >= 0; i--) {
            numImg.drawImage(numStr.charAt(i) - 47, x + (_w - 1) * i, y, 0, 0);
        }
    }

    int[] initAlphaBack(int _w, int _color) {
        // Holds 16 rows of _w ARGB pixels, which fillAlphaBack draws as repeated strips.
        int[] _alpha = new int[_w << 4];
        setAlphaBack(_alpha, _color);
        return _alpha;
    }

    void setAlphaBack(int[] _alpha, int _color) {
        for (int i = _alpha.length - 1; i >= 0; i--) {
            _alpha[i] = _color;
        }
    }

    void fillAlphaBack(int[] _alpha, int _x, int _y, int _w, int _h) {
        g.setClip(_x, _y, _w, _h);
        // Draws one strip per started 16 rows and lets the clip trim the overflow, e.g. h 40 ->
        // strips at 0, 16 and 32, h 320 -> 0 to 304 (a strip below an image's bottom throws).
        for (int j = (_h - 1) >> 4; j >= 0; j--) {
            g.drawRGB(_alpha, 0, _w, _x, _y + (j << 4), _w, 16, true);
        }
        resetClip();
    }

    void fillAlphaScreen(int[] _alpha) {
        fillAlphaBack(_alpha, 0, 0, SCREEN_W, SCREEN_H);
    }

    void drawColorRect(int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    void fillColorRect(int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    void fillBlackScreen() {
        fillColorRect(0, 0, SCREEN_W, SCREEN_H, 0);
    }

    void fillScreen(int color) {
        fillColorRect(0, 0, SCREEN_W, SCREEN_H, color);
    }

    void resetClip() {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    void resetTranslate() {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    void drawColorRoundRect(int x, int y, int w, int h, int r, int color) {
        g.setColor(color);
        g.drawRoundRect(x, y, w, h, r, r);
    }

    void fillColorRoundRect(int x, int y, int w, int h, int r, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, r, r);
    }

    /**
     * Two triangles point outward on either side of a gap of _space, drifting 1 px apart every 2
     * paints.
     */
    void drawTriangleRoL(int _tx, int _ty, int _tw, int _th, int _space) {
        g.fillTriangle(_tx - (timer % 4) / 2, _ty, _tx - (timer % 4) / 2, _ty + _th, _tx - _tw - (timer % 4) / 2, _ty + _th / 2);
        g.fillTriangle(_tx + _space + (timer % 4) / 2, _ty, _tx + _space + (timer % 4) / 2,
                _ty + _th, _tx + _space + _tw + (timer % 4) / 2, _ty + _th / 2);
    }

    /**
     * The fill colour alternates every paint, with h * 4 / 320 random white streaks on top; a
     * height of 80 gives one streak.
     */
    void drawFlash(int _x, int _y, int _w, int _h, int _color1, int _color2) {
        g.setColor(timer % 2 == 0 ? _color1 : _color2);
        g.fillRect(_x, _y, _w, _h);
        g.setClip(_x, _y, _w, _h);
        g.setColor(0xffffff);
        for (int i = 0; i < (_h << 2) / SCREEN_H; i++) {
            int x0 = _x + getRandom(_w),  y0 = _y + getRandom(_h);
            g.drawLine(x0, y0, x0 + (_w >> 4) + getRandom(_w >> 4), y0);
        }
    }
    /**
     * infoStr ids of the choices in each settings row. The two volume rows have six levels (0 to
     * 5); vibration and fight mode have two.
     */
    static final short[][] SET_OPTION = {{138, 140, 115, 116, 117, 118},
        {138, 140, 115, 116, 117, 118}, {138, 139}, {138, 139}};
    /**
     * setData holds [0] music volume, [1] sound volume, [2] vibration (1 = on), [3] simple fight
     * (1 = on), and [4], which the new-game flow reads. It is replaced by the stored record once
     * one exists.
     */
    static byte[] setData = {0, 0, 1, 0, 0};

    void loadSet() throws Exception {
        openRecordStore();
        // On the first run, records 1 to 6 get a single -1 byte, and the settings go into record
        // 7, so the ids match the Record_ constants. Later runs read the save marker and the
        // settings.
        if (store.getNumRecords() == 0) {
            byte[] data = {-1};
            for (int i = Record_Sms; i < Record_Set; i++) {
                store.addRecord(data, 0, 1);
            }
            store.addRecord(setData, 0, setData.length);
        } else {
            isPlotSaved = store.getRecord(Record_Plot)[0] != -1;
            setData = store.getRecord(Record_Set);
        }
        closeRecordStore();
    }

    void saveSet() {
        try {
            openRecordStore();
            store.setRecord(Record_Set, setData, 0, setData.length);
            closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static boolean isSimpleFight() {
        return setData[3] == 1 || ge.isAutoFight;
    }

    static void vibrate(int _time) {
        if (setData[2] == 1) {
            Display.getDisplay(midlet).vibrate(_time);
        }
    }

    void initSet() {
        ge.initListDataInTurn(4);
        // Four setting rows; the description box starts with the first row's text, infoStr[111].
        ge.initListUI(32, 68, 140, 4, 30);
        initCurStrings(infoStr[111], SCREEN_W - (25 << 1));
    }

    void drawSet() {
        ge.g = g;
        drawBackTexture();
        drawTitle(uiStr[MENU_OPTION[APP_SET]]);
        drawSystemPromptBack(16, 48, 154);
        ge.drawListUI2();
        while (ge.isDrawList()) {
            final int _y = ge.getListItemY(true);
            // Labels are infoStr[107 + row] and the current choice is centred at x 168; the arrows
            // beside it bob only on the selected row.
            drawBoundedStr(infoStr[107 + ge.listCurRow], ge.listBackX + 8 + 16, _y, Graphics.BOTTOM | Graphics.LEFT);
            drawBoundedStr(infoStr[SET_OPTION[ge.listCurRow][setData[ge.listCurRow]]],
                    168, ge.getListItemY(true), Graphics.BOTTOM | Graphics.HCENTER);
            final int _dx = ge.listCurRow == ge.listIndex ? (timer % 4) / 2 : 0;
            drawBoundedCh('<', 168 - 20 - _dx, _y, Graphics.BOTTOM | Graphics.HCENTER);
            drawBoundedCh('>', 168 + 20 + _dx, _y, Graphics.BOTTOM | Graphics.HCENTER);
            ge.listCurRow++;
        }
        ge.drawInfoBack(16, 216, 208, 66);
        g.setClip(0, 216 + 3, SCREEN_W, 60);
        // scroll the description when it does not fit the box
        int _y = 216 + (curStringsNum <= 66 / FONT_H ? 3 : 27 - (timer << 1) % (FONT_H * curStringsNum + 32));
        for (int i = 0; i < curStringsNum; i++) {
            drawBoundedStr(curStrings[i], 20, _y + FONT_H * i, 0);
        }
        resetClip();
        drawKeyOK();
    }

    /**
     * Up and down change the row and reload its description. Left and right cycle the value with
     * wrap-around, and the effect is applied at once: music volume or restart, sound volumes, or a
     * vibration preview. Soft OK releases any player set to off, saves and returns true to leave
     * the screen.
     */
    boolean controlSet() {
        ge.moveListIndex();
        int _listIndex = ge.listIndex;
        if (IsKeyHold(KEY_2 | KEY_UP | KEY_8 | KEY_DOWN)) {
            initCurStrings(infoStr[111 + _listIndex], SCREEN_W - (25 << 1));
        }
        setData[_listIndex] = (byte) moveIndexRoL(setData[_listIndex], SET_OPTION[_listIndex].length);
        switch (_listIndex) {
            case 0:
                if (IsKeyDown(KEY_4 | KEY_LEFT | KEY_6 | KEY_RIGHT)) {
                    if (music == null) {
                        regainMusic();
                    } else {
                        setVolume(music, setData[0]);
                    }
                }
                break;
            case 1:
                if (IsKeyDown(KEY_4 | KEY_LEFT | KEY_6 | KEY_RIGHT)) {
                    for (int i = 0; i < sound.length; i++) {
                        if (sound[i] != null) {
                            setVolume(sound[i], setData[1]);
                        }
                    }
                    // With no players loaded, player 1 is created so the change click can be
                    // heard.
                    if (sound[0] == null) {
                        initSound(1);
                    }
                }
                break;
            case 2:
                if (IsKeyDown(KEY_4 | KEY_LEFT | KEY_6 | KEY_RIGHT)) {
                    if (setData[2] == 1) {
                        vibrate(100);
                    }
                }
                break;
        }
        if (IsKeyDown(KEY_4 | KEY_LEFT | KEY_6 | KEY_RIGHT)) {
            playSound(1);
        }
        if (IsKeySoftOK()) {
            if (setData[0] == 0) {
                closeMusic();
            }
            if (setData[1] == 0) {
                for (int i = 0; i < sound.length; i++) {
                    if (sound[i] != null) {
                        sound[i].close();
                        sound[i] = null;
                    }
                }
                System.gc();
            } else {
                // Turning sound on loads the other two players the first time.
                if (sound[1] == null) {
                    initSound(2);
                    initSound(3);
                }
            }
            saveSet();
            return true;
        }
        return false;
    }
    Player music;
    Player[] sound = new Player[3];
    /**
     * musicId 0 means no music is open.
     */
    int musicId, soundId;

    void initMusic(int _musicId) {
        initMusic(_musicId, -1);
    }

    void initMusic(int _musicId, int _loopCount) {
        // Nothing happens when music is off or the same id is already open, so repeated calls do
        // not restart a track. Loop count -1 repeats without end, and errors are swallowed.
        if (setData[0] != 0 && musicId != _musicId) {
            closeMusic();
            musicId = _musicId;
            try {
                music = initPlayer(new StringBuffer().append("music/").append(musicId).toString(), "audio/midi", setData[0]);
                music.setLoopCount(_loopCount);
                music.start();
            } catch (Exception ex) {
            }
        }
    }

    void initSound(int _soundId) {
        try {
            // Sound ids are 1-based: id 1 fills sound[0] from "sound/1".
            sound[_soundId - 1] = initPlayer(new StringBuffer().append("sound/").append(_soundId).toString(), "audio/x-wav", setData[1]);
        } catch (Exception ex) {
        }
    }

    void playSound(int _soundId) {
        // A missing player throws, and the catch ignores it, so the sound is simply skipped.
        if (setData[1] != 0) {
            try {
                sound[_soundId - 1].start();
            } catch (Exception ex) {
            }
        }
    }

    Player initPlayer(String _file, String _contentType, int _volume) throws Exception {
        Player _player = Manager.createPlayer(midlet.getClass().getResourceAsStream(_file), _contentType);
        // Realizing and prefetching here means a later start() has less to prepare.
        _player.realize();
        _player.prefetch();
        setVolume(_player, _volume);
        return _player;
    }

    void setVolume(Player _player, int _volume) {
        ((VolumeControl) _player.getControl("VolumeControl")).setLevel(_volume * 20);
    }

    void closeMusic() {
        if (music != null) {
            music.close();
            music = null;
            // Resetting the id lets initMusic open the same track again later.
            musicId = 0;
            System.gc();
        }
    }

    void regainMusic() {
        // Battle music is 4, the map uses the engine's own track, and every other screen uses 1.
        initMusic(appState == APP_GAME ? (ge.gameState == ge.GAME_BATTLE ? 4 : ge.musicId) : 1);
    }

    /**
     * One bit per key, so several keys combine in one mask; KEY_ANY has every bit set.
     */
    final int KEY_0 = 1, KEY_1 = 2, KEY_2 = 4, KEY_3 = 8, KEY_4 = 16,
            KEY_5 = 32, KEY_6 = 64, KEY_7 = 128, KEY_8 = 256, KEY_9 = 512,
            KEY_POUND = 1024, KEY_STAR = 2048,
            KEY_UP = 4096, KEY_DOWN = 8192, KEY_LEFT = 16384, KEY_RIGHT = 32768,
            KEY_A = 65536, KEY_B = 131072, KEY_C = 262144, KEY_ANY = -1;
    final int KeyOK = KEY_A | KEY_STAR, KeyCancel = KEY_B | KEY_POUND,
            KeyLeft = KEY_LEFT | KEY_4, KeyRight = KEY_RIGHT | KEY_6,
            KeyUp = KEY_UP | KEY_2, KeyDown = KEY_DOWN | KEY_8,
            KeyFire = KEY_C | KEY_5,
            KeyDirection = KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT | KEY_2 | KEY_4 | KEY_6 | KEY_8;
    /**
     * KeyState holds keys that are down now, and KeyDownState holds presses since the last GetKey;
     * both are written by the UI thread. The Cur copies are this frame's snapshot.
     */
    static boolean KeyEnable = true;
    static int KeyState = 0;
    static int KeyDownState = 0;
    static int CurKeyState = 0;
    static int CurKeyDownState = 0;
    /**
     * Shared repeat state for IsKeyHold; only one mask is tracked at a time.
     */
    int keyHoldTimer;
    int holdKey;
    /**
     * Soft button press states: 1 idle, 0 just pressed, -1 pressed frame shown, -2 fired.
     */
    byte softOKState = 1;
    byte softCancelState = 1;
    static final int SCREEN_W = 240;
    static final int SCREEN_H = 320;
    static final int SCREEN_Wh = 120;
    static final int SCREEN_Hh = 160;
    static final int VIEW_ROWS = 20;
    static final int VIEW_COLS = 15;
    static final int DIR_UP = 0;
    static final int DIR_DOWN = 1;
    static final int DIR_LEFT = 2;
    static final int DIR_RIGHT = 3;
    /**
     * 100 ms per frame, which is 10 frames per second.
     */
    final int NormalFrameTime = 100;
    final int NormalFps = 10;
    int frameTime = NormalFrameTime;
    int fps = NormalFps;

    // maps device key codes to the internal key bits
    int GetKeyValue(int keyCode) {
        // Digit keys use their MIDP character codes (48 to 57, with 35 for '#' and 42 for '*').
        // Several other device codes fold onto the same bit, and unknown codes give 0, so they are
        // ignored.
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return KEY_B;
            case -21:
            case -6:
            case 21:
                return KEY_A;
            case -20:
            case -5:
            case 20:
                return KEY_C;
            case -14:
            case 51:
                return KEY_3;
            case -13:
            case 49:
                return KEY_1;
            case -10:
            case 55:
                return KEY_7;
            case -8:
            case 57:
                return KEY_9;
            case -4:
            case 5:
                return KEY_RIGHT;
            case -3:
            case 2:
                return KEY_LEFT;
            case -2:
            case 6:
                return KEY_DOWN;
            case -1:
            case 1:
                return KEY_UP;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_0;
            case 50:
                return KEY_2;
            case 52:
                return KEY_4;
            case 53:
                return KEY_5;
            case 54:
                return KEY_6;
            case 56:
                return KEY_8;
            default:
                return 0;
        }
    }

    /**
     * Synchronized with keyPressed, so a press cannot land between the copy and the clear.
     * Clearing the down bits means each press is seen in exactly one frame, and a fired soft
     * button returns to idle here.
     */
    synchronized void GetKey() {
        if (softOKState == -2) {
            softOKState = 1;
        }
        if (softCancelState == -2) {
            softCancelState = 1;
        }
        CurKeyState = KeyState;
        CurKeyDownState = KeyDownState;
        KeyDownState = 0;
    }

    /**
     * Only this frame's snapshot is cleared; keys still physically held show up again at the next
     * GetKey.
     */
    void ClearKey() {
        softOKState = 1;
        softCancelState = 1;
        CurKeyDownState = 0;
        CurKeyState = 0;
    }

    void KeyStateDestroy() {
        KeyState = 0;
        KeyDownState = 0;
    }

    /**
     * While input is disabled, any press wipes the live state instead of recording itself.
     */
    public synchronized void keyPressed(int keyCode) {
        if (!KeyEnable) {
            KeyStateDestroy();
        } else {
            int code = GetKeyValue(keyCode);
            KeyDownState |= code;
            KeyState |= code;
        }
    }

    public void keyReleased(int keyCode) {
        if (!KeyEnable) {
            KeyStateDestroy();
        } else {
            // Only the held bit is cleared, and the down bit stays until the next GetKey, so a tap
            // released within a frame still counts.
            KeyState &= ~GetKeyValue(keyCode);
        }
    }

    boolean IsKeyDown(int TheKey) {
        return (CurKeyDownState & TheKey) != 0;
    }

    // true on press, then repeatedly after the key is held for a few frames
    boolean IsKeyHold(int TheKey) {
        // A held key is true on its press frame, then false for the next 5 frames while
        // keyHoldTimer counts 1 to 5, then true every frame. The timer resets only when the mask
        // last held is queried again after being released.
        if ((CurKeyDownState & TheKey) != 0) {
            return true;
        }
        if ((CurKeyState & TheKey) != 0) {
            holdKey = TheKey;
            if (++keyHoldTimer > 5) {
                return true;
            }
        } else if (holdKey == TheKey) {
            holdKey = 0;
            keyHoldTimer = 0;
        }
        return false;
    }

    /**
     * Fires one frame late, so the pressed button can be seen: a press sets 0, drawKeyOK draws it
     * and sets -1, and the next call returns true and sets -2, which GetKey later returns to 1.
     * Without drawKeyOK on screen the state never reaches -1 and this never returns true.
     */
    boolean IsKeySoftOK() {
        if (IsKeyOK()) {
            softOKState = 0;
        }
        if (softOKState != -1 && softOKState != -2) {
            return false;
        }
        softOKState = -2;
        return true;
    }

    boolean IsKeySoftCancel() {
        if (IsKeyCancel()) {
            softCancelState = 0;
        }
        if (softCancelState != -1 && softCancelState != -2) {
            return false;
        }
        softCancelState = -2;
        return true;
    }

    boolean IsKeyOK() {
        return (CurKeyDownState & KeyOK) != 0;
    }

    boolean IsKeyCancel() {
        return (CurKeyDownState & KeyCancel) != 0;
    }

    boolean IsKeyFire() {
        return (CurKeyDownState & KeyFire) != 0;
    }

    boolean IsDirectionKeyHold(int TheKey) {
        // It also counts a press from this frame, so a tap released before the snapshot still
        // gives a direction.
        return (CurKeyState & TheKey) != 0 || (CurKeyDownState & TheKey) != 0;
    }

    /**
     * Up wins over down, then left, then right; -1 means no direction key.
     */
    int getKeyHoldDirection() {
        if (IsDirectionKeyHold(KeyUp)) {
            return DIR_UP;
        }
        if (IsDirectionKeyHold(KeyDown)) {
            return DIR_DOWN;
        }
        if (IsDirectionKeyHold(KeyLeft)) {
            return DIR_LEFT;
        }
        if (IsDirectionKeyHold(KeyRight)) {
            return DIR_RIGHT;
        }
        return -1;
    }

    private void testInit() {
        appState = APP_GAME;
        ge = new GameEngine(this);
        ge.newGame();
    }

    /**
     * Gives 20000 money per _time and walks the item ids tab by tab, up to the next tab's start
     * (or the last item). Tab 3 items get 1 per pass and all others 33, repeated _time times.
     */
    void testInitGoods(int _time) {
        ge.myMoney = 20000 * _time;
        int k = 0;
        for (int i = 0; i < ge.BagTabNum; i++) {
            while (i == ge.BagTabNum - 1 ? k < ge.goodsName.length : k < ge.tabStart[i + 1]) {
                for (int t = 0; t < _time; t++) {
                    if (i == 3) {
                        ge.increaseGoods(k, 1);
                    } else {
                        ge.increaseGoods(k, 33);
                    }
                }
                k++;
            }
        }
    }
}
