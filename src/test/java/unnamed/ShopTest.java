/*
 * Drives the market's five shop keepers through the headless emulator with key presses and checks
 * the results on the engine fields of ge and m. toShop starts a new game, walks through the gate
 * to map 2 and talks to the keeper in the given column; option then picks from that keeper's
 * option list, and close dismisses the pop message that follows a trade. Tests set money, bag
 * contents or levels directly on ge before pressing keys, so that each branch is reached without
 * playing. fixRandom swaps M's static random generator through reflection so forge rolls are
 * fixed, and it is not restored here.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * The shops of map 2 "Market" (MakeData.scene2), reached from map 83's gate (28,10).
 * Keepers on row 4: drugs (col 2), goods (4), weapons (6), fishing (8), skills (10).
 */
public class ShopTest {

    static final int HERB = 0, TONIC = 1, SWORD1 = 8, SWORD2 = 9, BALL1 = 23, ARMOUR = 38, ORE = 173, WILD_GEM = 195;

    /** New game, through the gate to the market, then in front of the keeper in the column. */
    static void toShop(int col) throws Exception {
        newGame();
        walk(Phone.DOWN, () -> ge.mapRoles[0].row == 20);
        walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 10);
        walk(Phone.DOWN, () -> ge.mapId == 2);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        idle();
        step(Phone.DOWN);
        // One step right per call until the hero reaches the keeper's column, so col must not be
        // left of the column reached after the step down.
        while (ge.mapRoles[0].col < col) {
            step(Phone.RIGHT);
        }
        step(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, ge.gameState);
        assertEquals(-1, ge.shopState);
    }

    /** Picks option k of the shop's option list, once its box has unfolded. */
    static void option(int k) throws Exception {
        Phone.frames(8);
        // Moves the highlight one entry per press, down while below k and up while above it.
        while (ge.listIndex != k) {
            Phone.press(ge.listIndex < k ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    /** Closes the pop message once it has unfolded. */
    static void close() throws Exception {
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        Phone.frames(6);
    }

    /** Every later M.getRandom(n) gives (v >>> 1) % n. */
    static void fixRandom(int v) throws Exception {
        // The field is private and static in M, so it is set on null after setAccessible; the
        // anonymous Random overrides only nextInt(). Example: fixRandom(2 * 9999) makes v >>> 1 =
        // 9999, and 9999 % 10000 = 9999, while fixRandom(0) gives 0 for any n.
        Field f = M.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt() {
                return v;
            }
        });
    }

    @After
    public void leaveGame() throws Exception {
        // Teardown reuses ManageTest's own exit path so every test leaves the game the same way.
        new ManageTest().leaveGame();
    }

    @Test
    public void drugShopBuysWithinMoneyAndBagRoom() throws Exception {
        toShop(2);
        assertEquals(1, ge.shopType);
        ge.myMoney = 100;
        option(0);
        assertEquals(100, ge.shopState);
        Phone.press(Phone.FIRE);                // Herb, 20 each: 5 affordable
        assertEquals(3, ge.messageType);
        // The count starts at 1, so Left wraps to the maximum of 100 / 20 = 5.
        Phone.press(Phone.LEFT);                // wraps past 0 to the top
        assertEquals(5, ge.tradeData[0]);
        // Right from 5 wraps back to 1, and the next Right gives 2, costing 2 * 20 = 40.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, ge.tradeData[0]);
        assertEquals(40, ge.tradeData[1]);
        Phone.press(Phone.OK);
        assertEquals(60, ge.myMoney);
        assertEquals(2, amount(HERB));
        Phone.press(Phone.FIRE);
        // bag room: 98 held leaves room for 1
        ge.increaseGoods(HERB, 96);
        Phone.press(Phone.FIRE);
        // With room for only 1, Left from 1 wraps to that same maximum of 1.
        Phone.press(Phone.LEFT);
        assertEquals(1, ge.tradeData[0]);
        Phone.press(Phone.CANCEL);
        assertEquals(98, amount(HERB));
        // 99 held leaves no room, so the buy is refused with the bag-full message.
        ge.increaseGoods(HERB, 1);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[136], ge.message);
        Phone.press(Phone.FIRE);
        // not enough money: the message, then the gold offer (unpaid)
        ge.myMoney = 5;
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[22], ge.message);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(5, ge.gameState);
        assertEquals(1, ge.smsType);
        // Cancelling the gold offer goes back to the shop with the money unchanged.
        Phone.press(Phone.CANCEL);
        assertEquals(4, ge.gameState);
        assertEquals(5, ge.myMoney);
    }

    @Test
    public void compoundUsesMaterialsAndFee() throws Exception {
        toShop(2);
        option(1);
        assertEquals(110, ge.shopState);
        Phone.press(Phone.FIRE);                // Tonic from 2 Herbs, fee 3
        assertEquals(111, ge.shopState);
        // With no Herbs in the bag the recipe is refused with the missing-materials message.
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[86], ge.message);
        close();
        ge.increaseGoods(HERB, 5);
        // 5 Herbs but 2 gold, less than the fee of 3, so the refusal this time is the money
        // message.
        ge.myMoney = 2;
        Phone.press(Phone.CANCEL);
        assertEquals(110, ge.shopState);
        Phone.press(Phone.FIRE);
        assertEquals(111, ge.shopState);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[22], ge.message);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        Phone.press(Phone.CANCEL);              // the gold offer
        ge.myMoney = 100;
        Phone.press(Phone.FIRE);
        assertEquals(3, ge.messageType);
        Phone.press(Phone.LEFT);                // at most 5 / 2 = 2
        assertEquals(2, ge.tradeData[0]);
        Phone.press(Phone.OK);
        assertEquals(2, amount(TONIC));
        assertEquals(1, amount(HERB));
        // 2 Tonics use 4 of the 5 Herbs and cost 2 * 3 = 6 in fees: 100 - 6 = 94.
        assertEquals(94, ge.myMoney);
        assertEquals(110, ge.shopState);
    }

    @Test
    public void goodsShopSellsGearAndItems() throws Exception {
        toShop(4);
        assertEquals(2, ge.shopType);
        ge.myMoney = 200;
        option(0);
        assertEquals(200, ge.shopState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        assertEquals(1, amount(ARMOUR));
        // The first entry is the Armour at 80: 200 - 80 = 120.
        assertEquals(120, ge.myMoney);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);               // the goods tab
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        assertEquals(1, amount(2));
    }

    @Test
    public void weaponShopBuysRecordsAndOffersToWear() throws Exception {
        toShop(6);
        assertEquals(3, ge.shopType);
        ge.myMoney = 500;
        option(0);
        // Four Down presses move the highlight to the ball, id 23.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        assertEquals(1, amount(BALL1));
        // Buying a weapon sets its bit in weaponRecord; here only bit 15 is set.
        assertEquals(1 << 15, ge.weaponRecord);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.CANCEL);
        assertEquals(M.infoStr[84], ge.message);
        // OK accepts the offer to wear it and opens the manage screen at state 40.
        Phone.press(Phone.OK);
        assertEquals(2, ge.gameState);
        assertEquals(40, ge.manageState);
        Phone.press(Phone.FIRE);                // slot 0 of the hero (id 1): the ball
        Phone.press(Phone.FIRE);
        assertEquals(BALL1, ge.wearEquips[1][0]);
        Phone.press(Phone.CANCEL);              // back to the shop
        Phone.waitFor(() -> ge.gameState == 4, 3000);
    }

    /** Sword 1 and 2 ore in the bag, at the forge's Sword 2 recipe (second tab, first row). */
    static void toForge(int gem) throws Exception {
        toShop(6);
        ge.myMoney = 1000;
        // Set to -1 so that the forge's grade written later can be told apart from the start
        // value.
        ge.evaluation = -1;
        ge.addWeapon(SWORD1, new short[] {2 << 12 | 12, 6 << 12 | 2}, 1);   // base 10, +2
        ge.increaseGoods(ORE, 2);
        if (gem > 0) {
            ge.increaseGoods(gem, 1);
        }
        option(1);
        assertEquals(310, ge.shopState);
        assertEquals(10, ge.listLength);        // rows 11-20
        Phone.press(Phone.RIGHT);
        assertEquals(11, ge.listLength);        // rows 0-10
        Phone.press(Phone.FIRE);
        assertEquals(311, ge.shopState);
        assertEquals(SWORD2, ge.destId);
        // Fire at the recipe goes straight to the confirm (313) because the bag holds exactly the
        // one sword to melt.
        Phone.press(Phone.FIRE);
        assertEquals(313, ge.shopState);
        if (gem > 0) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        assertEquals(M.infoStr[85], ge.message);
    }

    @Test
    public void forgeRollsGradedWeaponWithGem() throws Exception {
        toForge(WILD_GEM);
        fixRandom(0);                           // success; roll at the bottom of +-15 %
        Phone.press(Phone.OK);
        assertEquals(314, ge.shopState);
        assertEquals(988, ge.myMoney);          // fee 120 / 10
        assertEquals(0, amount(SWORD1));
        assertEquals(1, amount(ORE));
        assertEquals(1, amount(SWORD2));
        assertEquals(0, ge.evaluation);         // 85 % -> grade 0
        // base 15 - 15 % = 13, plus the melted sword's 2 over its base
        assertEquals(2 << 12 | 15, ge.weaponProperty[0][0]);
        assertEquals(0, ge.equipAddVary[2]);
        assertEquals(-1, ge.equipAddVary[6]);    // critical 2 - 15 % rounds to -1
        close();
        // Waits for ge.index to pass 10 before Fire goes back to the recipe list at state 310.
        Phone.waitFor(() -> ge.index > 10, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(310, ge.shopState);
    }

    /** Three weapons to melt, two of each in the bag: Cancel at the third pick keeps the first. */
    @Test
    public void forgeCancelStepsBackOnePickAndKeepsTheEarlierOnes() throws Exception {
        toShop(6);
        ge.myMoney = 1000;
        // forgeList is shared engine data, so the original recipe is saved and put back in finally
        // for later tests.
        byte[] recipe = ge.forgeList[0];
        // Sword 2 made from one each of three weapons, each as an id and count pair after the
        // result.
        ge.forgeList[0] = new byte[] {SWORD2, SWORD1, 1, SWORD1 + 2, 1, SWORD1 + 3, 1};
        try {
            for (int id : new int[] {SWORD1, SWORD1 + 2, SWORD1 + 3}) {
                // Two copies of each weapon with different first properties (12 and 11), so the
                // pick list has two rows per weapon.
                ge.addWeapon(id, new short[] {2 << 12 | 12, 6 << 12 | 2}, 1);
                ge.addWeapon(id, new short[] {2 << 12 | 11, 6 << 12 | 2}, 1);
            }
            option(1);
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(312, ge.shopState);
            Phone.press(Phone.DOWN);                // the second Sword 1
            Phone.press(Phone.FIRE);
            // Remembers which copy was picked first, to show Cancel did not drop it.
            int picked = ge.weaponIndex[0];
            Phone.press(Phone.FIRE);
            // index counts the picks made so far; Cancel at the third pick steps back to 1, and
            // the first pick stays.
            assertEquals(2, ge.index);
            Phone.press(Phone.CANCEL);
            assertEquals(1, ge.index);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(313, ge.shopState);
            assertEquals(picked, ge.weaponIndex[0]);
        } finally {
            ge.forgeList[0] = recipe;
        }
    }

    @Test
    public void forgeFailureLosesMaterialsAndOffersPurchase() throws Exception {
        toForge(0);
        fixRandom(2 * 9999);                    // roll 9999 of 10000: fails
        Phone.press(Phone.OK);
        assertEquals(M.infoStr[87], ge.message);
        // The roll fails but one of the two ores is still used up, as is the melted sword once the
        // purchase is declined.
        assertEquals(1, amount(ORE));
        assertEquals(0, amount(SWORD2));
        close();
        assertEquals(5, ge.gameState);
        assertEquals(3, ge.smsType);
        Phone.press(Phone.CANCEL);              // unpaid: the weapon goes too
        assertEquals(0, amount(SWORD1));
        assertEquals(4, ge.gameState);
    }

    @Test
    public void sellPaysAThird() throws Exception {
        toShop(6);
        ge.myMoney = 0;
        ge.increaseGoods(ARMOUR, 2);            // 80 each
        option(2);
        assertEquals(0, ge.shopState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);               // gear tab
        Phone.press(Phone.FIRE);
        // The count starts at all 2 held, so Left lowers it to 1.
        assertEquals(2, ge.tradeData[0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.OK);
        // One Armour sells for a third of 80, which is 26 in integer division.
        assertEquals(26, ge.myMoney);
        assertEquals(1, amount(ARMOUR));
    }

    @Test
    public void fishingShopBaitRodAndFishing() throws Exception {
        toShop(8);
        assertEquals(4, ge.shopType);
        ge.myMoney = 1000;
        int bait = ge.baitNum;
        option(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two Right presses take the count from 1 to 3 baits, 15 gold in all: 1000 - 15 = 985.
        Phone.press(Phone.OK);
        assertEquals(bait + 3, ge.baitNum);
        assertEquals(985, ge.myMoney);
        Phone.press(Phone.FIRE);
        // the rod: refused at angling level 1, then ore and 100 gold at level 2
        option(2);
        assertEquals(M.infoStr[122], ge.message);
        Phone.press(Phone.FIRE);
        // Level 2 and one ore meet the rod's conditions on the second try.
        ge.angleLevel = 2;
        ge.increaseGoods(ORE, 1);
        Phone.press(Phone.FIRE);
        assertEquals(420, ge.shopState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        assertEquals(1, ge.rodId);
        // 1000 - 15 for the bait - 100 for the rod = 885.
        assertEquals(885, ge.myMoney);
        assertEquals(0, amount(ORE));
        close();
        option(0);
        assertEquals(400, ge.shopState);
        assertEquals(1, ge.miniGameState);
        // Going fishing starts the mini-game and uses one bait: bait + 3 - 1.
        assertEquals(bait + 2, ge.baitNum);
    }

    @Test
    public void skillShopUpgradesWithinLevel() throws Exception {
        toShop(10);
        assertEquals(5, ge.shopType);
        ge.myMoney = 1000;
        option(0);
        assertEquals(500, ge.shopState);
        Phone.press(Phone.FIRE);                // Fire to Lv 1 needs hero Lv 4
        assertEquals(M.infoStr[23], ge.message);
        Phone.press(Phone.FIRE);
        // Raising the hero to level 4 meets the skill's level condition, so Fire now shows the
        // price of 150.
        ge.heroPool[0].level = 4;
        Phone.press(Phone.FIRE);
        assertEquals(m.amendStr(M.infoStr[21], 150), ge.message);
        Phone.press(Phone.OK);
        assertEquals(1, ge.skillLevel[2]);
        // The upgrade sets skillLevel[2] to 1 and costs 150: 1000 - 150 = 850.
        assertEquals(850, ge.myMoney);
    }
}
