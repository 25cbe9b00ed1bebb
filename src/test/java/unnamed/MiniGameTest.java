package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import org.junit.After;
import org.junit.Test;

/**
 * Fishing, fondle and the bridge on map 65 (MakeData.scene65), reached from map 83's
 * gate (28,15) at (2,2): angler (2,4) with the fishing shop, cat (4,4) to fondle, bridge foot
 * tile (7,5) over the river to (10,5), gate (12,5) to map 72 whose pool needs angling level 2.
 * One fish (goods tabStart[2]: 50 ticks, 1 px a tick); rod 0 pulls 2 px, box half-size 20; 2 casts lift
 * angling level 1.
 */
public class MiniGameTest {

    /** Leaves a shop, message or fondle list still open, so the next test can quit to the title. */
    @After
    public void out() throws Exception {
        for (int i = 0; i < 40 && m.appState == m.APP_GAME && ge.gameState != 0; i++) {
            boolean list = ge.gameState == 5 || ge.gameState == 4 && ge.shopState == -1 || ge.miniGameState <= 0;
            Phone.press(list ? Phone.CANCEL : Phone.FIRE);
        }
    }

    /** A new game, then from (5,5) on map 83 down, right and down through the gate to map 65 (2,2). */
    static void toRiver() throws Exception {
        newGame();
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 20);
        walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 15);
        walk(Phone.DOWN, () -> ge.mapId == 65);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        idle();
    }

    /** From the landing to the angler and its first option, Go fishing; waits out the caption. */
    static void cast() throws Exception {
        angler();
        Phone.waitFor(() -> !ge.captionAni.isPlay, 5000);
    }

    /** Talks to the angler and picks Go fishing once his option list takes keys. */
    static void angler() throws Exception {
        step(Phone.RIGHT);
        for (int i = 0; i < 10 && ge.shopState != 400; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(400, ge.shopState);
    }

    /** Holds the arrow that pulls the fish back to the middle of the rod box until the cast ends. */
    static void reel() throws Exception {
        int held = 0;
        try {
            for (int n = 0; ge.miniGameState == 1; n++) {
                assertTrue(n < 400);
                int dx = ge.fishRole.p.x - ge.fishRole.p0.x, dy = ge.fishRole.p.y - ge.fishRole.p0.y;
                int key = Math.max(Math.abs(dx), Math.abs(dy)) < 4 ? 0
                        : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.LEFT : Phone.RIGHT) : (dy > 0 ? Phone.UP : Phone.DOWN);
                if (key != held) {
                    if (held != 0) {
                        m.keyReleased(held);
                    }
                    if (key != 0) {
                        m.keyPressed(key);
                    }
                    held = key;
                }
                Phone.frames(1);
            }
        } finally {
            if (held != 0) {
                m.keyReleased(held);
            }
        }
    }

    /** Holds Left, pulling the fish out of the box, until the cast ends. */
    static void lose() throws Exception {
        walk(Phone.LEFT, () -> ge.miniGameState == 2);
    }

    /** Closes the cast's message and answers the "cast again?" confirm with the key. */
    static void again(int key) throws Exception {
        for (int i = 0; i < 20 && ge.messageType != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(key);
    }

    /** On map 65 with a fresh fish in the bag; back at (2,3). */
    static void catchFish() throws Exception {
        toRiver();
        cast();
        reel();
        again(Phone.CANCEL);
        idle();
        assertEquals(1, amount(ge.tabStart[2]));
    }

    /** From (2,3) to (4,3), facing the cat, and Fondle, then the fish. */
    static void fondle() throws Exception {
        step(Phone.LEFT);
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 4);
        step(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(62, ge.curEvent[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, ge.miniGameState);
        Phone.press(Phone.FIRE);
        assertEquals(0, amount(ge.tabStart[2]));
        Phone.waitFor(() -> !ge.captionAni.isPlay, 5000);
    }

    /** From the landing to (6,5) and onto the bridge foot tile (7,5), facing down. */
    static void toBridge() throws Exception {
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 6);
        walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 5);
        step(Phone.DOWN);
        assertEquals(63, ge.curEvent[0]);
        assertEquals(M.infoStr[93], ge.message);
    }

    /** Waits for the next key prompt of the bridge. */
    static void prompt() throws Exception {
        Phone.waitFor(() -> ge.miniGameState == 1 && ge.counter > 0 && !ge.captionAni.isPlay && ge.messageType == 0, 10000);
    }

    /** Presses each key shown until the crossing ends. */
    static void cross() throws Exception {
        for (int i = 0; i < 3; i++) {
            prompt();
            Phone.press('0' + ge.curKey);
        }
        Phone.waitFor(() -> ge.miniGameState == 2, 5000);
    }

    /** Waits for the heart cue and presses Fire at once, so the press lands in the cue's window. */
    static void hit() throws Exception {
        Phone.waitFor(() -> ge.moodId == 1, 10000);
        m.keyPressed(Phone.FIRE);
        m.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> ge.moodId != 1, 5000);
    }

    @Test
    public void fishingCatchesAFishThenLosesOne() throws Exception {
        toRiver();
        angler();
        assertTrue(ge.captionAni.isPlay);
        assertEquals(1, ge.miniGameState);
        assertEquals(4, ge.baitNum);
        assertEquals(ge.tabStart[2], ge.fishId);
        Phone.waitFor(() -> !ge.captionAni.isPlay, 5000);
        Phone.frames(5);
        assertTrue(ge.counter < ge.totalTime);
        reel();
        assertEquals(m.amendStr(M.infoStr[89], "Carp"), ge.message);
        assertEquals(1, amount(ge.tabStart[2]));
        again(Phone.FIRE);
        assertEquals(3, ge.baitNum);
        assertEquals(2, ge.angleMastery);
        Phone.waitFor(() -> !ge.captionAni.isPlay, 5000);
        lose();
        assertEquals(M.infoStr[90], ge.message);
        assertEquals(1, amount(ge.tabStart[2]));
        again(Phone.CANCEL);
        idle();
    }

    @Test
    public void castsRaiseTheAnglingLevelAtItsBoundAndNoBaitEnds() throws Exception {
        toRiver();
        cast();
        for (int bait = 4; bait > 0; bait--) {
            assertEquals(bait, ge.baitNum);
            assertEquals(5 - bait, ge.angleMastery);
            // the pool's weights total 100, so the pick is the fish of the fish tab
            assertEquals(ge.tabStart[2], ge.fishId);
            lose();
            again(Phone.FIRE);
            Phone.waitFor(() -> !ge.captionAni.isPlay, 5000);
        }
        assertEquals(1, ge.angleLevel);
        lose();
        Phone.press(Phone.FIRE);
        // no bait: the cast ends, the level rises past its bound of 2 casts and mastery restarts
        Phone.waitFor(() -> ge.angleLevel == 2, 3000);
        assertEquals(0, ge.baitNum);
        assertEquals(0, ge.angleMastery);
        assertEquals(m.amendStr(M.infoStr[123], 2), ge.message);
        for (int i = 0; i < 20 && !(ge.gameState == 4 && ge.shopState == -1 && ge.messageType == 0); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> ge.shopState == -1 && ge.listIndex == 0, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[101], ge.message);
    }

    @Test
    public void poolAboveTheAnglingLevelIsRefused() throws Exception {
        toRiver();
        toBridge();
        cross();
        idle();
        walk(Phone.DOWN, () -> ge.mapId == 72);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        idle();
        // the code offers the angling purchase here only at story step 79, which no plot of the data reaches
        ge.plotIndices[0] = 79;
        step(Phone.RIGHT);
        for (int i = 0; i < 10 && !M.infoStr[88].equals(ge.message); i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(M.infoStr[88], ge.message);
        assertEquals(5, ge.baitNum);
        assertEquals(0, ge.angleMastery);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.gameState == 5 && ge.smsType == 2, 3000);
        // buying: the billing stand-in answers unpaid, so nothing is given
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        assertEquals(0, ge.rodId);
        for (int i = 0; i < 10 && ge.gameState == 5; i++) {
            Phone.press(Phone.CANCEL);
        }
        assertEquals(1, ge.angleLevel);
        Phone.waitFor(() -> ge.gameState == 4 && ge.shopState == -1, 3000);
    }

    @Test
    public void fondleThreeHitsGiveTheReward() throws Exception {
        catchFish();
        int goods = amount(0) + amount(1) + amount(2);
        fondle();
        for (int i = 0; i < 3; i++) {
            hit();
        }
        Phone.waitFor(() -> ge.miniGameState == 2, 10000);
        assertEquals(3, ge.fondleData[3]);
        assertTrue(ge.message.startsWith(M.infoStr[91]));
        assertEquals(goods + 3, amount(0) + amount(1) + amount(2));
        idle();
    }

    @Test
    public void fondleCountsOnlyFireInTheCueWindow() throws Exception {
        catchFish();
        fondle();
        // round 1: Fire before the cue is a miss
        Phone.press(Phone.FIRE);
        assertEquals(2, ge.fondleRecord[0]);
        // round 2: Fire in the window is a hit
        Phone.waitFor(() -> ge.fondleData[2] == 1, 10000);
        hit();
        Phone.waitFor(() -> ge.fondleData[2] == 2, 5000);
        assertEquals(1, ge.fondleRecord[1]);
        // round 3: no Fire while the cue shows is a miss; one hit of three fails
        Phone.waitFor(() -> ge.miniGameState == 2, 10000);
        assertEquals(2, ge.fondleRecord[2]);
        assertEquals(1, ge.fondleData[3]);
        assertEquals(M.infoStr[92], ge.message);
        idle();
    }

    @Test
    public void bridgeCrossesOnTheKeysShown() throws Exception {
        toRiver();
        toBridge();
        cross();
        assertEquals(M.infoStr[94], ge.message);
        assertEquals(10, ge.mapRoles[0].row);
        Phone.waitFor(() -> ge.curEvent[0] == 2, 5000);
        idle();
        assertEquals(65, ge.mapId);
        assertEquals(5, ge.mapRoles[0].col);
    }

    @Test
    public void bridgeWrongKeyOrTimeoutDropsTheHeroToTheRespawnPoint() throws Exception {
        toRiver();
        toBridge();
        prompt();
        Phone.press('0' + ge.curKey % 8 + 1);
        assertEquals(M.infoStr[96], ge.message);
        assertEquals(6, ge.mapRoles[0].row);
        idle();
        step(Phone.DOWN);
        prompt();
        // no key in time
        Phone.waitFor(() -> M.infoStr[96].equals(ge.message), 5000);
        assertEquals(6, ge.mapRoles[0].row);
        idle();
        assertEquals(65, ge.mapId);
        assertEquals(5, ge.mapRoles[0].col);
    }
}
