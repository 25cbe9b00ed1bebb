package unnamed;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A new game on map 83 and the scene jobs, begun behind the emulator check with
 * initAppState(APP_GAME), as New Game does once the check passes. Map 83 (see MakeData.scene83):
 * hero (5,5), wall line on row 3, box (5,2), Elder (5,8), save point (9,8), gate (26,5) to map 1
 * (13,6); map 1: Ren (5,6), gate (14,6) back to (25,5).
 */
public class GameTest {

    static M m;
    static GameEngine ge;

    /** A fresh engine from the title (quit to title when a game runs), then a new game on map 83. */
    static void newGame() throws Exception {
        m = Phone.start();
        if (m.appState != m.APP_MENU) {
            toTitle();
        }
        m.initAppState(m.APP_GAME);
        ge = m.ge;
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
    }

    /** In-game menu, Quit to Title (last entry), confirm; then the splash and the main menu. */
    static void toTitle() throws Exception {
        if (m.appState == m.APP_GAME) {
            idle();
            Phone.press(Phone.CANCEL);
            Phone.waitFor(() -> ge.gameState == 5, 3000);
            // up to the last entry, then Fire until its confirm is taken
            for (int i = 0; i < 20 && m.appState == m.APP_GAME; i++) {
                Phone.press(ge.menuState == -1 && ge.optionIndex != 4 ? Phone.UP : Phone.FIRE);
            }
        } else if (m.appState != m.APP_SPLASH) {
            m.initAppState(m.APP_BACK);
        }
        Phone.waitFor(() -> m.appState == m.APP_SPLASH, 10000);
        Phone.waitFor(() -> !m.splashAni.isPlay, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> m.appState == m.APP_MENU, 5000);
        Phone.frames(8);
    }

    /** Presses Fire until the scene takes input again (dialogs, messages, titles). */
    static void idle() throws Exception {
        for (int i = 0; i < 80 && !(ge.gameState == 0 && ge.messageType == 0 && ge.mapRoles[0].stepCounter == 0); i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, ge.gameState);
    }

    /** One tile (or a turn when blocked). */
    static void step(int key) throws Exception {
        Phone.press(key);
        Phone.waitFor(() -> ge.mapRoles[0].stepCounter == 0, 3000);
        Phone.frames(1);
    }

    /** Holds the arrow until the check holds. */
    static void walk(int key, Phone.Check until) throws Exception {
        m.keyPressed(key);
        try {
            Phone.waitFor(until, 20000);
        } finally {
            m.keyReleased(key);
        }
        Phone.frames(4);
    }

    static int amount(int goods) {
        int tab = ge.getGoodsTab(goods);
        int i = ge.findGoods(tab, goods);
        return i < 0 ? 0 : ge.goodsAmount[tab][i];
    }

    /** Accepts the Elder's task from the start tile: talk, page the dialog, pick "Yes", take the rewards. */
    static void acceptTask() throws Exception {
        step(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && ge.curEvent[0] != 41; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        idle();
        step(Phone.LEFT);
    }

    /** From the start tile to map 1 and Ren, who joins there. */
    static void joinRen() throws Exception {
        walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        walk(Phone.UP, () -> ge.mapRoles[0].row == 7);
        idle();
        Phone.press(Phone.FIRE);
        idle();
    }

    /** From the start tile to map 1 and Ren, who joins; then back to map 83 (25,5). */
    static void fetchRen() throws Exception {
        joinRen();
        walk(Phone.DOWN, () -> ge.mapId == 83);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
    }

    @Test
    public void newGameReachesMap83WithHeroPlacedAndBanner() throws Exception {
        newGame();
        assertEquals(83, ge.mapId);
        assertTrue(m.counter >= 240);
        assertEquals(5, ge.mapRoles[0].row);
        assertEquals(5, ge.mapRoles[0].col);
        assertEquals(1, ge.heroPool[0].id);
        assertEquals("Green Village", ge.mapName);
        Phone.waitFor(() -> ge.showMapNameArg > 4, 3000);
        assertEquals(-3, ge.roleLayer[5 * ge.mapCol + 8]);
    }

    @Test
    public void walkBlocksScrollsAndShowsMinimap() throws Exception {
        newGame();
        step(Phone.UP);
        assertEquals(4, ge.mapRoles[0].row);
        step(Phone.UP);
        assertEquals(4, ge.mapRoles[0].row);
        step(Phone.DOWN);
        step(Phone.RIGHT);
        step(Phone.RIGHT);
        step(Phone.RIGHT);
        // the Elder at (5,8) blocks
        assertEquals(7, ge.mapRoles[0].col);
        assertEquals(0, ge.viewPortY);
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 20);
        assertTrue(ge.viewPortY > 0);
        Phone.press('0');
        assertTrue(ge.isShowSketch);
        Phone.press('0');
        assertFalse(ge.isShowSketch);
    }

    @Test
    public void secondHeroJoinsFollowsAndSwaps() throws Exception {
        newGame();
        acceptTask();
        fetchRen();
        assertEquals(2, ge.heroPool.length);
        assertEquals(0, ge.mapRoles[1].animId);
        // the follower walks to where the leader was one step before
        step(Phone.UP);
        step(Phone.UP);
        step(Phone.UP);
        Phone.frames(10);
        assertEquals(22, ge.mapRoles[0].row);
        assertEquals(24, ge.mapRoles[1].row);
        Phone.press('7');
        assertEquals(0, ge.mapRoles[0].animId);
        assertEquals(0, ge.heroPool[0].id);
        assertSame(ge.mapRoles[0], ge.focusRole);
    }

    /** Event 30 on a role that is not the last: the roles after it stay counted. */
    @Test
    public void removingAnNpcBeforeTheLastKeepsTheLaterOnes() throws Exception {
        newGame();
        walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        int count = ge.npcNum;                        // Guard 2, Peddler 3, monsters 4 and 5, Ren 6
        ge.plots[3] = new byte[][] {{-1, 30, 2}};     // the Peddler's talk removes the Guard
        walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 10);
        walk(Phone.UP, () -> ge.mapRoles[0].row == 5);
        Phone.press(Phone.FIRE);
        idle();
        assertNull(ge.mapRoles[2]);
        assertEquals(count, ge.npcNum);
    }

    @Test
    public void lastMap1MonsterMovesAndFightsAfterRenJoins() throws Exception {
        newGame();
        acceptTask();
        joinRen();
        assertEquals(2, ge.heroPool.length);
        int slot = ge.mapRoles.length - 1;
        while (ge.mapRoles[slot] == null || ge.mapRoles[slot].type != MapRole.MONSTER) {
            slot--;
        }
        MapRole monster = ge.mapRoles[slot];   // the last one added, near its home (12,20)
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 12);
        // east along row 12 until they touch: the monster moves to chase the hero, then fights
        int row = monster.row, col = monster.col;
        boolean[] moved = {false};
        walk(Phone.RIGHT, () -> {
            moved[0] |= monster.row != row || monster.col != col;
            return ge.gameState == 1;
        });
        assertTrue(moved[0]);
        assertTrue(monster.changeCounter < 0);
        ge.heroPool[0].attribute[2] = ge.heroPool[1].attribute[2] = 999;
        for (int i = 0; i < 200 && ge.gameState != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, ge.gameState);
    }

    @Test
    public void talkBranchesRewardsTaskAndOtherText() throws Exception {
        newGame();
        step(Phone.RIGHT);
        assertEquals(3, ge.eventType);
        // "Not now" changes nothing
        Phone.press(Phone.FIRE);
        assertEquals(0, ge.curEvent[0]);
        assertEquals(2, ge.portraitAnimId);
        for (int i = 0; i < 40 && ge.curEvent[0] != 41; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(0, ge.plotIndices[2]);
        assertEquals(0, ge.myMoney);
        // "Yes": herbs, gold, exp, a skill and the task
        int exp = ge.heroPool[0].exp;
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && ge.curEvent[0] != 41; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(1, ge.plotIndices[2]);
        assertEquals(2, amount(0));
        assertEquals(100, ge.myMoney);
        assertTrue(ge.heroPool[0].exp > exp || ge.heroPool[0].level > 1);
        assertEquals(1, ge.heroPool[0].skills[ge.heroPool[0].skills.length - 1]);
        assertEquals("Find Ren", ge.plotReminds[0][2]);
        // the flag moved: other text
        Phone.press(Phone.FIRE);
        assertEquals("Please find Ren in the snowfield.", ge.getWord(4));
        idle();
        assertEquals(1, ge.plotIndices[2]);
    }

    /**
     * A conversation starts from the game loop, which draws on the Graphics of the last
     * paint; the Elder's page and his choice list leave every Graphics M painted with at origin (0, 0).
     */
    @Test
    public void dialogAndChoiceListLeaveTheOriginAtZero() throws Exception {
        newGame();
        Set<Graphics> painted = ConcurrentHashMap.newKeySet();
        Thread watch = new Thread(() -> {
            try {
                while (true) {
                    painted.add(M.g);
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        watch.start();
        try {
            step(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            assertEquals(0, ge.curEvent[0]);
            assertOriginAtZero(painted);
            for (int i = 0; i < 40 && ge.curEvent[0] != 41; i++) {
                Phone.press(Phone.FIRE);
            }
            assertOriginAtZero(painted);
        } finally {
            watch.interrupt();
        }
    }

    /** Reads the origins on the display's thread, between two paints. */
    static void assertOriginAtZero(Set<Graphics> painted) throws Exception {
        StringBuilder moved = new StringBuilder();
        boolean[] done = {false};
        Display.getDisplay(M.midlet).callSerially(() -> {
            for (Graphics g : painted) {
                if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
                    moved.append(g.getTranslateX()).append(',').append(g.getTranslateY()).append(' ');
                }
            }
            done[0] = true;
        });
        Phone.waitFor(() -> done[0], 3000);
        assertEquals("", moved.toString());
    }

    @Test
    public void boxShowsMoodOpensOnceAndGivesItsContents() throws Exception {
        newGame();
        step(Phone.LEFT);
        assertEquals(1, ge.eventType);
        Phone.frames(2);
        assertEquals(1, ge.moodAnim.actionId);
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(1, amount(1));
        assertTrue(!ge.isBoxValid(-40));
        assertEquals(0, ge.getHitResult(5, 2));
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(1, amount(1));
    }

    @Test
    public void gateGoesToMap1AndBack() throws Exception {
        newGame();
        walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        assertEquals(13, ge.mapRoles[0].row);
        assertEquals(6, ge.mapRoles[0].col);
        assertEquals("Snowfield", ge.mapName);
        assertEquals(10, ge.sceneShowType);
        walk(Phone.DOWN, () -> ge.mapId == 83);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        assertEquals(25, ge.mapRoles[0].row);
        assertEquals(5, ge.mapRoles[0].col);
        assertEquals(0, ge.sceneShowType);
    }

    /** With the arrow along the column to row 9, then right to face the save point at (9,8). */
    static void toSavePoint(int key) throws Exception {
        walk(key, () -> ge.mapRoles[0].row == 9);
        step(Phone.RIGHT);
        assertEquals(4, ge.eventType);
    }

    /** At the save point: its question, OK, and the game is saved. */
    static void save() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        idle();
    }

    @Test
    public void savePointAsksAndWritesTheRecordStore() throws Exception {
        newGame();
        toSavePoint(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(48, ge.curEvent[0]);
        assertEquals(M.infoStr[2], ge.message);
        m.isPlotSaved = false;
        Phone.press(Phone.OK);
        idle();
        assertTrue(m.isPlotSaved);
        RecordStore store = RecordStore.openRecordStore("SS_4", false);
        byte[] plot = store.getRecord(2);
        byte[] bag = store.getRecord(3);
        store.closeRecordStore();
        // the plot record starts with the task steps: task 0 moved to 1 on the new game
        assertEquals(1, plot[0]);
        assertTrue(bag.length > 0);
    }

    @Test
    public void continueRestoresMapPositionPartyBagMoneyTasksAndBoxes() throws Exception {
        newGame();
        acceptTask();
        step(Phone.LEFT);
        Phone.press(Phone.FIRE);
        idle();
        step(Phone.RIGHT);
        fetchRen();
        toSavePoint(Phone.UP);
        save();
        assertTrue(m.isPlotSaved);
        toTitle();
        Phone.choose(m, m.APP_CONTINUE);
        ge = m.ge;
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        assertEquals(83, ge.mapId);
        assertEquals(9, ge.mapRoles[0].row);
        assertEquals(6, ge.mapRoles[0].col);
        assertEquals(2, ge.heroPool.length);
        assertNotNull(ge.mapRoles[1]);
        assertEquals(2, amount(0));
        assertEquals(1, amount(1));
        assertEquals(100, ge.myMoney);
        assertEquals("Find Ren", ge.plotReminds[0][2]);
        assertEquals(2, ge.plotIndices[2]);
        assertFalse(ge.isBoxValid(-40));
    }

    @Test
    public void elderBagEntryFollowsTaskFlag() throws Exception {
        newGame();
        step(Phone.RIGHT);
        String[] said = {null, "Please find Ren in the snowfield.", "You found Ren! Well done.", "Safe travels, you two."};
        for (int flag = 1; flag <= 3; flag++) {
            ge.plotIndices[2] = (byte) flag;
            Phone.press(Phone.FIRE);
            assertEquals(said[flag], ge.getWord(4));
            idle();
        }
        // step 2 completed the task (79) and moved the flag to 3
        assertEquals(3, ge.plotIndices[2]);
        assertEquals(M.infoStr[129], ge.plotReminds[1][2]);
        // a jump (66) from a task 0 entry to a task 2 entry moves task 2, not task 0
        byte main = ge.plotIndices[0];
        ge.plotIndices[2] = 0;
        ge.plots[1] = new byte[][] {{0, main, main, 66, 1}, {2, 2, 3}};
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(main, ge.plotIndices[0]);
        assertEquals(3, ge.plotIndices[2]);
    }

    @Test
    public void getHitResultBlocksWallsBoxesRolesAndSavePoint() throws Exception {
        newGame();
        assertEquals(-110, ge.getHitResult(3, 5));
        assertEquals(-40, ge.getHitResult(5, 2));
        assertEquals(-3, ge.getHitResult(5, 8));
        assertEquals(-125, ge.getHitResult(9, 8));
        assertEquals(-129, ge.getHitResult(-1, 5));
        assertEquals(0, ge.getHitResult(6, 5));
        step(Phone.LEFT);
        step(Phone.LEFT);
        step(Phone.LEFT);
        assertEquals(3, ge.mapRoles[0].col);
    }

    @Test
    public void saveThenInGameLoadRestoresEveryRecord() throws Exception {
        newGame();
        acceptTask();
        step(Phone.LEFT);
        Phone.press(Phone.FIRE);
        idle();
        step(Phone.RIGHT);
        toSavePoint(Phone.DOWN);
        save();
        int level = ge.heroPool[0].level, exp = ge.heroPool[0].exp, skills = ge.heroPool[0].skills.length;
        byte box = ge.boxValid[82];
        // change what the records hold
        step(Phone.DOWN);
        ge.myMoney = 0;
        ge.plotIndices[2] = 0;
        ge.plotReminds[0][2] = "";
        ge.boxValid[82] = 0;
        ge.heroPool[0].exp = 0;
        ge.increaseGoods(0, 5);
        // menu, Load, confirm
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        assertEquals(83, ge.mapId);
        assertEquals(9, ge.mapRoles[0].row);
        assertEquals(6, ge.mapRoles[0].col);
        assertEquals(100, ge.myMoney);
        assertEquals(1, ge.plotIndices[2]);
        assertEquals("Find Ren", ge.plotReminds[0][2]);
        assertEquals(box, ge.boxValid[82]);
        assertEquals(2, amount(0));
        assertEquals(1, amount(1));
        assertEquals(level, ge.heroPool[0].level);
        assertEquals(exp, ge.heroPool[0].exp);
        assertEquals(skills, ge.heroPool[0].skills.length);
    }
}
