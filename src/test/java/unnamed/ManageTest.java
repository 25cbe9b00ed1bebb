/*
 * Exercises the in-game screens of a new game through key presses and checks the engine's state
 * codes, messages and hero values. Helpers from GameTest start the game, idle the map and walk.
 * The local helpers hurt the hero and back out to the map. Tests seed goods, skills or plot flags
 * straight into ge before opening a screen, so each check depends on those seeded values. The
 * @After method returns to the map, because the next test's newGame quits to the title from a
 * running game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import org.junit.After;
import org.junit.Test;

/**
 * The manage screens (OK on the map), the shortcuts on keys 1 and 3, and the in-game
 * menu (Cancel on the map). A new game's hero is hero id 1 (balls, goods ids 23-37).
 */
public class ManageTest {

    /**
     * Goods ids. Those below CLOTH are weapons and are added through addWeapon with
     * equipProperty[g - 8], so weapon ids start at 8.
     */
    static final int HERB = 0, ANTIDOTE = 2, SWORD1 = 8, BALL1 = 23, CLOTH = 38, BOOTS = 39, STEEL = 41;

    static FightRole hero() {
        return ge.heroPool[0];
    }

    static void hurt(int hp) {
        // Sets the current and destination HP together, so healing starts from exactly hp.
        hero().power[0] = hero().destPower[0] = hp;
    }

    static void start() throws Exception {
        newGame();
        // Clears the opening banner and any dialog so the map takes keys.
        idle();
        Phone.frames(5);
    }

    /** Cancel until the map takes input again. */
    static void back() throws Exception {
        // At most 12 tries. Fire dismisses a message box (messageType 1) and Cancel closes any
        // other screen. idle then asserts the map state 0.
        for (int i = 0; i < 12 && ge.gameState != 0; i++) {
            Phone.frames(4);
            Phone.press(ge.messageType == 1 ? Phone.FIRE : Phone.CANCEL);
        }
        idle();
    }

    /** Back to the map, so that the next test's new game can quit to the title from there. */
    @After
    public void leaveGame() throws Exception {
        if (m.appState == m.APP_GAME) {
            back();
        }
    }

    @Test
    public void manageMenuMovesOpensInfoAndCancels() throws Exception {
        start();
        Phone.press(Phone.OK);
        // Two Downs from entry 0 give 2. Up then selects entry 1, whose Fire opens state 20.
        assertEquals(2, ge.gameState);
        assertEquals(0, ge.manageState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, ge.optionIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);                // Skills
        assertEquals(20, ge.manageState);
        Phone.press(Phone.CANCEL);
        Phone.press('3');                       // Status
        // Key 3 inside the manage menu opens the status screen (30) for the leading hero.
        assertEquals(30, ge.manageState);
        assertSame(hero(), ge.actRole);
        Phone.frames(3);
        Phone.press(Phone.CANCEL);
        // Cancel from status returns to the manage menu (0), and a second Cancel returns to the
        // map.
        assertEquals(0, ge.manageState);
        Phone.press(Phone.CANCEL);
        Phone.waitFor(() -> ge.gameState == 0, 3000);
    }

    @Test
    public void itemsHealOutOfBattleAndBattleItemsAreRefused() throws Exception {
        start();
        ge.increaseGoods(HERB, 2);
        ge.increaseGoods(ANTIDOTE, 1);
        Phone.press(Phone.OK);
        Phone.press('1');
        assertEquals(10, ge.manageState);
        // The hero is at full HP, so the herb is not used and message 131 is shown.
        Phone.press(Phone.FIRE);                // full HP: nobody needs it
        assertEquals(M.infoStr[131], ge.message);
        back();
        hurt(10);
        Phone.press(Phone.OK);
        Phone.press('1');
        Phone.press(Phone.FIRE);
        // With HP at 10 the item is usable, and Fire opens the target choice (11). The next Fire
        // applies it through state 12.
        assertEquals(11, ge.manageState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.manageState != 12, 5000);
        // HP rises from 10 to 110, and one of the two herbs is spent.
        assertEquals(110, hero().power[0]);
        assertEquals(1, amount(HERB));
        back();
        Phone.press(Phone.OK);
        Phone.press('1');
        Phone.press(Phone.RIGHT);               // tab 1: the antidote works in battle only
        Phone.press(Phone.FIRE);
        // The antidote is refused with message 15 and stays in the bag.
        assertEquals(M.infoStr[15], ge.message);
        assertEquals(1, amount(ANTIDOTE));
    }

    @Test
    public void healingSkillWorksOthersAreRefused() throws Exception {
        start();
        hero().skills = new byte[] {2, 1};      // Fire, and Heal as if learned
        hurt(10);
        Phone.press(Phone.OK);
        Phone.press('2');
        // Both seeded skills are listed. The first one, Fire, is refused with message 15, and Fire
        // after a few frames dismisses the message.
        assertEquals(2, ge.listLength);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[15], ge.message);
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        // Moves to Heal and records MP before casting it.
        Phone.press(Phone.DOWN);
        int mp = hero().power[1];
        Phone.press(Phone.FIRE);
        assertEquals(21, ge.manageState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.manageState != 22, 5000);
        // Heal raises HP from 10 to 60 and costs 8 MP.
        assertEquals(60, hero().power[0]);
        assertEquals(mp - 8, hero().power[1]);
    }

    @Test
    public void equipListsByHeroAndLevelAndSumsAttributes() throws Exception {
        start();
        for (int g : new int[] {BALL1, SWORD1, CLOTH, BOOTS, STEEL}) {
            // Reset before each added item, as the test does for every one.
            ge.evaluation = -1;
            if (g < CLOTH) {
                ge.addWeapon(g, ge.equipProperty[g - 8], 1);
            } else {
                ge.increaseGoods(g, 1);
            }
        }
        // attribute[2] is attack and attribute[3] defence, per the sums checked below.
        int attack = hero().attribute[2], defence = hero().attribute[3];
        // Kept to show that equipping a ball replaces the engine's ball animation.
        Anim ball = ge.ballWeapon;
        Phone.press(Phone.OK);
        Phone.press('4');
        Phone.press(Phone.FIRE);                // weapon slot: only the ball is Mei's
        // The sword is held too, but only the ball belongs to this hero.
        assertEquals(41, ge.manageState);
        assertEquals(1, ge.listLength);
        assertEquals(BALL1, ge.listData[0]);
        assertEquals(10, ge.equipAddVary[2]);   // shown before choosing
        Phone.press(Phone.FIRE);
        // Equipping moves the ball out of the bag and adds its 10 attack.
        assertEquals(BALL1, ge.wearEquips[1][0]);
        assertEquals(attack + 10, hero().attribute[2]);
        assertNotSame(ball, ge.ballWeapon);
        assertEquals(0, amount(BALL1));
        Phone.press(Phone.DOWN);                // armour: cloth and steel, not the boots
        Phone.press(Phone.FIRE);
        // The armour list holds cloth and steel but not the boots.
        assertEquals(2, ge.listLength);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                // steel needs level 10
        // Steel is refused with message 20. After a few frames Fire dismisses it, and Up selects
        // the cloth.
        assertEquals(M.infoStr[20], ge.message);
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(CLOTH, ge.wearEquips[1][1]);
        assertEquals(defence + 5, hero().attribute[3]);
        Phone.press(Phone.UP);                  // take the ball off
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Taking the ball off leaves 255 in the slot, removes its attack and returns it to the
        // bag.
        assertEquals(255, ge.wearEquips[1][0]);
        assertEquals(attack, hero().attribute[2]);
        assertEquals(1, amount(BALL1));
    }

    @Test
    public void anglingRecordOpensAtPlotStep8() throws Exception {
        start();
        Phone.press(Phone.OK);
        Phone.press('5');
        // At plot step 0 the record is refused with message 124, and the manage menu stays open.
        assertEquals(M.infoStr[124], ge.message);
        assertEquals(0, ge.manageState);
        back();
        // From plot step 8 the same key opens the angling record (50).
        ge.plotIndices[0] = 8;
        Phone.press(Phone.OK);
        Phone.press('5');
        assertEquals(50, ge.manageState);
        Phone.frames(3);
    }

    @Test
    public void taskListGrowsAndKey3OpensIt() throws Exception {
        start();
        Phone.press('3');
        assertEquals(60, ge.manageState);
        // Switches the list page and records its length before the task is accepted.
        Phone.press(Phone.RIGHT);
        int tasks = ge.listLength;
        // Key 3 also closes the task list, back to the map.
        Phone.press('3');
        assertEquals(0, ge.gameState);
        acceptTask();
        Phone.press('3');
        Phone.press(Phone.RIGHT);
        assertEquals(tasks + 1, ge.listLength);
        // The new entry's listData value indexes plotReminds[0].
        assertEquals("Find Ren", ge.plotReminds[0][ge.listData[tasks]]);
    }

    @Test
    public void bigMapMarksVisitedMapsAndScrolls() throws Exception {
        start();
        Phone.press('1');
        assertEquals(70, ge.manageState);
        // Only the starting map 83 has been visited.
        assertTrue(ge.isMapRecorded(83));
        assertFalse(ge.isMapRecorded(2));
        int y = ge.bigMapOffY;
        // Holding Down scrolls the big map, which lowers bigMapOffY.
        walk(Phone.DOWN, () -> ge.bigMapOffY < y);
        // Key 1 toggles the big map closed.
        Phone.press('1');
        assertEquals(0, ge.gameState);
    }

    @Test
    public void menuSaveOffersPurchaseFirstThenSavesLoadsSetsAndExits() throws Exception {
        start();
        Phone.press(Phone.CANCEL);
        assertEquals(5, ge.gameState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Entry 2 is Load; with no save it shows message 14. Fire after a few frames dismisses it.
        Phone.press(Phone.FIRE);                // Load without a save
        assertEquals(M.infoStr[14], ge.message);
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);                // Save: the SMS offer first
        // Save first opens offer state 0 of type 4.
        assertEquals(0, ge.menuState);
        assertEquals(4, ge.smsType);
        Phone.press(Phone.OK);                  // send: the stand-in answers unpaid
        // After the send, sendResult 2 is awaited, and a successful report sets it to 3.
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        ge.NotifyWMAResult(null, null, null, true);   // a paid send, reported by test code
        assertEquals(3, ge.sendResult);
        Phone.press(Phone.CANCEL);
        // Cancel leaves the offer for the menu list (-1), where Fire now asks the save question,
        // message 2.
        assertEquals(-1, ge.menuState);
        // Money 77 is saved and then changed to 5, so a load that restores 77 proves the record
        // was read.
        ge.myMoney = 77;
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[2], ge.message);
        Phone.press(Phone.OK);
        assertTrue(m.isPlotSaved);
        idle();
        ge.myMoney = 5;
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[3], ge.message);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        assertEquals(77, ge.myMoney);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);                // Settings
        assertEquals(3, ge.menuState);
        // Row 2 of the settings is vibration, as in FrontEndTest. Right changes setData[2], and OK
        // returns to the list.
        int vibration = m.setData[2];
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertNotEquals(vibration, m.setData[2]);
        Phone.press(Phone.OK);
        assertEquals(-1, ge.menuState);
        Phone.press(Phone.DOWN);
        // Exit asks with message 4, and OK leaves the game for the splash.
        Phone.press(Phone.FIRE);                // Exit
        assertEquals(M.infoStr[4], ge.message);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> m.appState == m.APP_SPLASH, 10000);
    }
}
