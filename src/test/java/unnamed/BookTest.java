/*
 * Drives the game through key presses to check the book (catalogs of monsters, weapons and boxes),
 * titles, super mode, the SMS shop and the purchase offers, using GameTest's helpers and its
 * shared m and ge. The tests run in name order: a1 starts from a store without a save, fills the
 * book by playing and saving, then reads it back from the menu. Every offer is answered unpaid,
 * and countSends wraps the sender to count how many messages leave; only b3 reports a paid result,
 * by calling the result callback itself. The b tests call the engine's record and title methods
 * directly instead of playing.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import com.sina.utils.wma.WMASender;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The book from the menu and in game, titles, super mode on key 9, the SMS shop and the
 * purchase offers. The stand-in answers every send unpaid; only test code reports a paid one.
 * Runs in name order: the first test needs a store without a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookTest {

    /**
     * Messages sent since countSends last reset it.
     */
    static int sends;

    /** New game; the box at (5,2) next to the start gives title 1, announced once. */
    static void openBox() throws Exception {
        newGame();
        step(Phone.LEFT);
        Phone.press(Phone.FIRE);
        idle();
    }

    /** Counts sends; the messages still go to the stand-in, which answers unpaid. */
    static void countSends() {
        sends = 0;
        // Must follow newGame, since ge is replaced there; the subclass only counts each message
        // before passing it on unchanged.
        ge.smsSender = new WMASender(ge) {
            public void addSendMsg(String number, String text, String smsc) {
                sends++;
                super.addSendMsg(number, text, smsc);
            }
        };
    }

    /** Book row: Fire on it from the book list screen, or the opened state. */
    static void openRow(int row) throws Exception {
        // Down until listIndex reaches the row, counted from 0; Fire then opens that row.
        while (m.ge.listIndex != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a1_menuBookListsEmptyWithoutSaveThenEntriesOpenOnceRecorded() throws Exception {
        m = Phone.start();
        assertFalse(m.isPlotSaved);
        Phone.choose(m, m.APP_BOOK);
        assertEquals(m.APP_BOOK, m.appState);
        // Rows 0, 1 and 2 hold 92 monsters, 30 weapons and 32 boxes; without a save none of them
        // is open.
        int[] totals = {92, 30, 32};
        for (int row = 0; row < 3; row++) {
            openRow(row);
            assertEquals(m.APP_BOOK_CONTENT, m.appState);
            assertEquals(totals[row], m.ge.totalNum);
            assertEquals(0, m.ge.openNum);
            Phone.press(Phone.CANCEL);
            assertEquals(m.APP_BOOK, m.appState);
        }
        Phone.press(Phone.CANCEL);
        assertEquals(m.APP_MENU, m.appState);

        // play: box (title 1), a weapon owned, map 1 where monster 0 is met and drops goods 0, save
        openBox();
        // Weapon ids start at tabStart[3], so this gives the hero weapon 0.
        ge.increaseGoods(ge.tabStart[3], 1);
        step(Phone.RIGHT);
        walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        // Recorded while on map 1, where monster 0 lives, so the meeting and its drop of goods 0
        // both count.
        ge.recordMonsterMaps(0);
        ge.recordMonsterGoods(0, 0);
        walk(Phone.DOWN, () -> ge.mapId == 83);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        // The save point on map 83 writes the records that the menu's book reads after toTitle.
        toSavePoint(Phone.UP);
        save();
        assertTrue(m.isPlotSaved);
        toTitle();

        Phone.choose(m, m.APP_BOOK);
        openRow(0);
        assertEquals(1, m.ge.openNum);
        // Fire one row down leaves bookState at 10; back on row 0, the recorded monster, Fire
        // opens its detail (11) with the animation's images loaded.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, m.ge.bookState);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(11, m.ge.bookState);
        assertNotNull(m.ge.curMonsterAnim.images[0]);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
        // weapon 0 is book row 15 (rows 0..14 list weapons 15..29)
        openRow(1);
        assertEquals(1, m.ge.openNum);
        // Fire opens the weapon list (20); fifteen Downs reach weapon 0, whose detail (21) has its
        // animation loaded.
        Phone.press(Phone.FIRE);
        assertEquals(20, m.ge.bookState);
        for (int i = 0; i < 15; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(21, m.ge.bookState);
        assertNotNull(m.ge.weaponAnim.actions);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
        openRow(2);
        assertEquals(1, m.ge.openNum);
        // The second row of the box page shows the text of its title as a message; Fire closes it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Opened every box of the first kind.", m.ge.message);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
        assertEquals(m.APP_MENU, m.appState);
    }

    @Test
    public void a2_gameBookFromManageAndKeptByANewGameThatKeepsTheBook() throws Exception {
        openBox();
        // OK opens the manage menu and key '8' the book (80); a row opens as 81, and Cancel
        // returns to 80 with the row kept in listIndex.
        Phone.press(Phone.OK);
        Phone.press('8');
        assertEquals(80, ge.manageState);
        openRow(2);
        assertEquals(81, ge.manageState);
        assertEquals(1, ge.openNum);
        Phone.press(Phone.CANCEL);
        assertEquals(80, ge.manageState);
        assertEquals(2, ge.listIndex);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
        assertEquals(0, ge.gameState);

        // saved, then a new game with the book kept (setData[4] is raised when a story ends)
        ge.saveGame();
        toTitle();
        // setData[4] set makes the new game, confirmed through yes-or-no 126, keep the book; it is
        // reset afterwards so the other tests start a plain game.
        M.setData[4] = 1;
        m.initYesOrNo(126);
        m.appState = m.APP_NEWGAME;
        Phone.press(Phone.OK);
        ge = m.ge;
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        M.setData[4] = 0;
        // Title 1 from the box survives, and titleRecord matches oldTitleRecord, so it is not
        // announced again.
        assertTrue(ge.isTitleValid(1));
        assertEquals(ge.titleRecord, ge.oldTitleRecord);
    }

    @Test
    public void a3_titleIsAnnouncedOnceAndRecorded() throws Exception {
        newGame();
        step(Phone.LEFT);
        // Up to ten Fire presses, until the announcement state 6 comes.
        for (int i = 0; i < 10 && ge.gameState != 6; i++) {
            Phone.press(Phone.FIRE);
        }
        // The announcement is infoStr[120] followed by the title's name.
        assertEquals(M.infoStr[120] + "Title 2", ge.message);
        idle();
        // Title 1 is bit 1: 1 << 1 = 2, kept in both the current and the already-announced record.
        assertEquals(2, ge.titleRecord);
        assertEquals(2, ge.oldTitleRecord);
        // leaving the menu checks for new titles again: none
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
        assertEquals(0, ge.gameState);
        // No message means leaving the menu found no new title.
        assertNull(ge.message);
    }

    @Test
    public void a4_superModeKey9IsLockedAndItsUnpaidOfferChangesNothing() throws Exception {
        newGame();
        countSends();
        // Key '9' while super mode is locked shows infoStr[106]; Fire then brings the offer,
        // smsType 5.
        Phone.press('9');
        assertEquals(M.infoStr[106], ge.message);
        assertFalse(ge.isSuper);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.gameState == 5, 5000);
        assertEquals(5, ge.smsType);
        assertEquals(1, ge.smsState);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        assertEquals(1, sends);
        Phone.press(Phone.CANCEL);
        assertEquals(0, ge.gameState);
        assertFalse(ge.isSuper);
        // The unpaid answer leaves super mode off and bonusCounter[5] at 0.
        assertEquals(0, ge.bonusCounter[5]);
        // asked once: the next key 9 only says it is locked
        Phone.press('9');
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(0, ge.gameState);
        assertFalse(ge.isSuper);
    }

    @Test
    public void a5_smsShopListsLocksScrollsSendsFailsRetriesAndReturns() throws Exception {
        newGame();
        countSends();
        // Cancel opens the game menu and Fire its first entry, the SMS shop (state 0) with six
        // offers.
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.FIRE);
        assertEquals(0, ge.menuState);
        assertEquals(0, ge.smsState);
        assertEquals(6, ge.SmsShopNum);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The third entry is locked: Fire shows infoStr[124] and the shop list stays.
        assertEquals(M.infoStr[124], ge.message);
        assertEquals(0, ge.smsState);
        Phone.press(Phone.FIRE);
        // The second entry (smsType 1) opens a detail longer than the rows shown, so holding Down
        // for three frames scrolls it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, ge.smsState);
        assertEquals(1, ge.smsType);
        assertTrue(ge.listLength > ge.listRowNum);
        m.keyPressed(Phone.DOWN);
        Phone.frames(3);
        m.keyReleased(Phone.DOWN);
        assertTrue(ge.listOffset > 0);
        // OK sends (state 2); after each unpaid answer OK sends again, giving two sends and no
        // bonus.
        Phone.press(Phone.OK);
        assertEquals(2, ge.smsState);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        assertEquals(2, sends);
        assertEquals(0, ge.bonusCounter[1]);
        Phone.press(Phone.CANCEL);
        assertEquals(0, ge.smsState);
        Phone.press(Phone.CANCEL);
        assertEquals(-1, ge.menuState);
        Phone.press(Phone.CANCEL);
    }

    @Test
    public void a6_menuSaveOffersSaveAnywhereAndUnpaidDoesNotSave() throws Exception {
        newGame();
        // With no plot save, the menu's Save becomes the save-anywhere offer (smsType 4), with
        // lastGameState 5 noting where to return.
        m.isPlotSaved = false;
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, ge.menuState);
        assertEquals(4, ge.smsType);
        assertEquals(5, ge.lastGameState);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        // Declining returns to the menu and resets lastGameState to -1, and nothing is saved.
        Phone.press(Phone.CANCEL);
        assertEquals(-1, ge.menuState);
        assertEquals(-1, ge.lastGameState);
        assertFalse(m.isPlotSaved);
        Phone.press(Phone.CANCEL);
    }

    @Test
    public void a7_moneyOfferWhenAPriceIsTooHighIsMadeOnceAndUnpaidKeepsTheMoney() throws Exception {
        newGame();
        int money = ge.myMoney;
        // the shops' money check, with a price above the purse
        ge.unitPrice = money + 1;
        assertFalse(ge.isMoneyEnough());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.gameState == 5, 5000);
        assertEquals(1, ge.smsType);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        Phone.press(Phone.CANCEL);
        assertEquals(0, ge.gameState);
        assertEquals(money, ge.myMoney);
        assertFalse(ge.isMoneyEnough());
        // The offer is made once: the second failed check shows nothing, and gameState stays 0.
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(0, ge.gameState);
    }

    @Test
    public void a8_gateAndStoryEndOffersAtTheirPlotStepsTakeTheUnpaidBranch() throws Exception {
        newGame();
        // the data's plot never reaches steps 15 and 41, where the code makes these offers
        ge.plotIndices[0] = 15;
        walk(Phone.LEFT, () -> ge.mapRoles[0].col == 3);
        walk(Phone.DOWN, () -> ge.mapId == 33);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        idle();
        // At plot step 15, walking right on map 33 brings the gate offer (smsType 6).
        walk(Phone.RIGHT, () -> ge.gameState == 5);
        assertEquals(6, ge.smsType);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        Phone.press(Phone.CANCEL);
        // the gate stays shut: the hero steps back
        assertEquals(0, ge.gameState);
        assertEquals(33, ge.mapId);
        assertEquals(5, ge.mapRoles[0].col);
        // At plot step 41 the action below the hero brings the story-end offer (smsType 7).
        ge.plotIndices[0] = 41;
        walk(Phone.LEFT, () -> ge.mapRoles[0].col == 2);
        step(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ge.gameState == 5, 3000);
        assertEquals(7, ge.smsType);
        Phone.press(Phone.CANCEL);
        // refused: the story steps back and the game ends at the title
        assertEquals(40, ge.plotIndices[0]);
        Phone.waitFor(() -> m.appState == m.APP_SPLASH, 10000);
    }

    @Test
    public void b1_bookRecordBitsFollowTheMonsterMapsDropsAndWeapons() throws Exception {
        newGame();
        // monster 0 lives on map 1 only: met on map 83 records nothing
        ge.recordMonsterMaps(0);
        assertFalse(ge.isMonsterValid(0));
        // a drop alone marks its slot but does not open the entry
        ge.recordMonsterGoods(0, 0);
        // The drop sets bit 0 of the monster's goods record, which alone does not open the entry.
        assertEquals(1, ge.monsterGoodsRecord[0]);
        assertFalse(ge.isMonsterValid(0));
        for (int i = 0; i < 92; i++) {
            assertFalse(ge.isTitleValid(7));
            // Every map bit is set, for example (1 << 3) - 1 = 7 for three maps, then every drop
            // is recorded; title 7 only comes once checkMonsterTitle runs after all 92.
            ge.monsterMapsRecord[i] = (byte) ((1 << ge.monsterMaps[i].length) - 1);
            for (int j = 0; j < ge.monsterGoods[i].length; j++) {
                ge.recordMonsterGoods(i, ge.monsterGoods[i][j] & 0xff);
            }
        }
        ge.checkMonsterTitle();
        assertTrue(ge.isTitleValid(7));
        // Title 5 is checked before each weapon is added, so it only appears after the thirtieth.
        for (int e = 0; e < 30; e++) {
            assertFalse(ge.isTitleValid(5));
            ge.increaseGoods(ge.tabStart[3] + e, 1);
            assertTrue(ge.isWeaponValid(e));
        }
        assertTrue(ge.isTitleValid(5));
    }

    @Test
    public void b2_titleCountersGrantOneTitlePerCountAtTheirThresholds() throws Exception {
        newGame();
        int[] encounters = {100, 200, 400};
        // From 98, the first call gives 99 and no title; the second reaches the threshold 100 and
        // gives title 26.
        ge.titleCounter[4] = 98;
        ge.checkTitleCounter(4, encounters, 26);
        assertFalse(ge.isTitleValid(26));
        ge.checkTitleCounter(4, encounters, 26);
        assertTrue(ge.isTitleValid(26));
        ge.titleRecord = 0;
        ge.titleCounter[4] = 399;
        // At 400 all three thresholds are met, yet one call grants only bit 26; the next two calls
        // add 27 and 28, giving 7 << 26.
        ge.checkTitleCounter(4, encounters, 26);
        assertEquals(1 << 26, ge.titleRecord);
        ge.checkTitleCounter(4, encounters, 26);
        ge.checkTitleCounter(4, encounters, 26);
        assertEquals(7 << 26, ge.titleRecord);
    }

    @Test
    public void b3_paidResultGrantsSaveAnywhereOnceThenTheLimitGreysIt() throws Exception {
        newGame();
        m.isPlotSaved = false;
        // Save anywhere can be bought once (bonusMax[4] is 1), unlike offer 0.
        assertEquals(1, ge.bonusMax[4]);
        assertTrue(ge.bonusMax[0] > 1);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.FIRE);
        // Four Downs from the first shop entry reach entry 4, save anywhere.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult == 2, 5000);
        // test code only: the network reports the message paid
        ge.NotifyWMAResult(ge.sendnum, ge.sendContent, null, true);
        // The paid result (3) counts the purchase, enables the feature and saves at once.
        assertEquals(3, ge.sendResult);
        assertEquals(1, ge.bonusCounter[4]);
        assertTrue(ge.isSmsEnabled(4));
        assertTrue(m.isPlotSaved);
        Phone.press(Phone.CANCEL);
        // At the limit the offer can no longer be bought, and Fire on it shows smsUIStr[10].
        assertFalse(ge.isSmsCanBuy(4));
        Phone.press(Phone.FIRE);
        assertEquals(ge.smsUIStr[10], ge.message);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.CANCEL);
        // the menu's Save now asks to confirm, with no offer
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Save now asks for confirmation (menuState 1, infoStr[2]), and the counter stays at 1.
        assertEquals(1, ge.menuState);
        assertEquals(M.infoStr[2], ge.message);
        assertEquals(1, ge.bonusCounter[4]);
        Phone.press(Phone.CANCEL);
        Phone.press(Phone.CANCEL);
    }
}
