/*
 * Drives the running game with simulated key presses to check the turn-based battle: starting a
 * fight by touching a map monster, attack, skills, items, escape, auto fight, status effects,
 * rewards, critical hits and dodges, and defeat. The static fields hold one canvas, its engine and
 * the hero, and all tests share them, so the state one test leaves is where the next one starts.
 * fight() reuses a game already on map 1 or builds one with toMap1(), refills the hero, starts a
 * battle and waits for the hero's turn. Most tests end with win(), which brings the game back to
 * the map (gameState 0). States read here include -2 (hero's turn), -1 (option ring), 0, 2 and 3
 * (special, skill and item lists) and 5 (target choice).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Battles on map 1 (see MakeData.scene1): Guard (2,10) starts the losable fixed
 * battle, Peddler (4,10) gives Herb x2, Phoenix, Fire bomb x2, Smoke; Slime/Wolf map monsters
 * roam east of column 15. Mei (hero 1) knows Fire (all, poisons), Mend (heal) and Fury (special).
 */
public class BattleTest {

    /**
     * Kept between tests so the game keeps running across them; toMap1 reloads these fields from
     * GameTest after each new game.
     */
    static M m;
    static GameEngine ge;
    /**
     * Slot 0 of the hero pool; the tests write its powers and attributes directly to force
     * outcomes.
     */
    static FightRole mei;

    /** A new game, through the gate to map 1, and the Peddler's items. */
    static void toMap1() throws Exception {
        // A run that stopped inside a battle or another non-map state leaves gameState non-zero,
        // so the app is sent back before the new game is started.
        if (m != null && m.appState == m.APP_GAME && ge.gameState != 0) {
            m.initAppState(m.APP_BACK);       // recovery after a failed test
        }
        GameTest.newGame();
        m = GameTest.m;
        ge = GameTest.ge;
        // Walking down changes the map to 1, and play only resumes after loading, when appState is
        // APP_GAME and gameState is back to 0.
        GameTest.walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        // The hero ends at row 5, column 10 facing up, so the Peddler at (4,10) is in front when
        // Fire is pressed; idle waits until the gift of items is over.
        GameTest.walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 10);
        GameTest.walk(Phone.UP, () -> ge.mapRoles[0].row == 5);
        Phone.press(Phone.FIRE);
        GameTest.idle();
        mei = ge.heroPool[0];
    }

    /** Walks east into a monster (on map 1, fully healed) and waits for the hero's first turn. */
    static void fight() throws Exception {
        // A new game is only needed when the previous test left the app off the map of map 1.
        if (m == null || m.appState != m.APP_GAME || ge.mapId != 1 || ge.gameState != 0) {
            toMap1();
        }
        // Both power and destPower are set to the maximum in attribute, so HP (index 0) and MP
        // (index 1) start full with no change left pending between them.
        mei.power[0] = mei.destPower[0] = mei.attribute[0];
        mei.power[1] = mei.destPower[1] = mei.attribute[1];
        meet();
        heroTurn();
        mei.effectData[2] = mei.effectTimer[2] = 0;   // no seal or poison left from the first enemy turn
        mei.attribute[5] = 0;                         // no dodge (0.5 % a blow) unless a test sets one
        for (FightRole e : ge.enemies) {
            e.attribute[5] = 0;
        }
    }

    /** East, then up and down the monsters' side of the map, until one touches the hero. */
    static void meet() throws Exception {
        // Each key is held until a battle starts or 4 s pass, then released; 30 tries cycle east,
        // south and north, two minutes at most.
        int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.UP};
        for (int k = 0; k < 30 && ge.gameState != 1; k++) {
            m.keyPressed(keys[k % 3]);
            try {
                // On timeout waitFor throws AssertionError, which here only means this key reached
                // no monster.
                Phone.waitFor(() -> ge.gameState == 1, 4000);
            } catch (AssertionError e) {
                // no battle yet
            } finally {
                m.keyReleased(keys[k % 3]);
            }
            Phone.frames(2);
        }
        // Fails when all 30 tries passed without a battle.
        assertEquals(1, ge.gameState);
    }

    static void heroTurn() throws Exception {
        // Also returns when the battle ended before the hero's turn (gameState no longer 1), so a
        // caller cannot assume the hero is to act.
        Phone.waitFor(() -> ge.battleState == -2 || ge.gameState != 1, 30000);
    }

    /** Option ring, then the option by its key (Fire: attack). */
    static void option(int key) throws Exception {
        Phone.press(Phone.FIRE);
        // Fire on the hero's turn must open the ring (-1) first, and only then does the direction
        // key choose an option.
        assertEquals(-1, ge.battleState);
        Phone.press(key);
    }

    /** Moves the skill or item list to the entry with that id. */
    static void pick(int id) throws Exception {
        // At most eight Down presses; the assertion fails when the id is absent or lies further
        // down the list.
        for (int i = 0; i < 8 && ge.selectedId != id; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(id, ge.selectedId);
    }

    /** Ends the battle: a strong hero attacks (Fire picks attack and target), then the spoils pages. */
    static void win() throws Exception {
        // attribute[2] is the hero's base attack; 999 makes every blow overwhelming, and finally
        // restores it even when the loop fails.
        int attack = mei.attribute[2];
        mei.attribute[2] = 999;
        try {
            // Up to 200 Fire presses choose attack and target on each hero turn and then turn the
            // spoils pages, until gameState is 0 again.
            for (int i = 0; i < 200 && ge.gameState != 0; i++) {
                Phone.press(Phone.FIRE);
            }
        } finally {
            mei.attribute[2] = attack;
        }
        assertEquals(0, ge.gameState);
    }

    @Test
    public void touchingMonsterStartsBattleWithCaption() throws Exception {
        if (m == null || m.appState != m.APP_GAME) {
            toMap1();
        }
        meet();
        // -3 lasts while the opening caption plays, before any turn; caption 1 or 2 depends on
        // which side acts first.
        assertEquals(-3, ge.battleState);
        assertSame(ge.captionAniPool[ge.isHeroAct ? 1 : 2], ge.captionAni);
        // The count is the one hero plus every enemy.
        assertEquals(1 + ge.enemies.length, ge.fightRolesLength);
        heroTurn();
        assertSame(mei, ge.actRole);
        win();
    }

    @Test
    public void attackLowersEnemyHp() throws Exception {
        fight();
        FightRole enemy = ge.enemies[0];
        int hp = enemy.destPower[0];
        option(Phone.FIRE);
        assertEquals(5, ge.battleState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> enemy.destPower[0] < hp, 5000);
        // Lower bound of a plain blow: for attack 30 and defence 10 the damage is at least (30 -
        // 10) * 95 / 100 = 19.
        assertTrue(hp - enemy.destPower[0] >= (mei.getAttack() - enemy.getDefend()) * 95 / 100);
        win();
    }

    @Test
    public void skillHitsAllEnemiesSpendsMpAndPoisons() throws Exception {
        fight();
        option(Phone.LEFT);
        assertEquals(2, ge.battleState);
        assertEquals(mei.skills.length - 1, ge.listLength);   // all but Fury, the special skill
        pick(2);
        // Fire is skill id 2 and costs 10 MP; the cost is taken from destPower[1] as soon as the
        // target is confirmed.
        assertEquals(10, ge.getSkillSpend());
        Phone.press(Phone.FIRE);
        assertEquals(5, ge.battleState);
        // Fire has every enemy as its target.
        assertEquals(ge.enemies.length, ge.targetRoles.length);
        Phone.press(Phone.FIRE);
        assertEquals(mei.attribute[1] - 10, mei.destPower[1]);
        // The targets' HP is only read once the battle reaches state 13, 16 or 22.
        Phone.waitFor(() -> ge.battleState == 13 || ge.battleState == 16 || ge.battleState == 22, 10000);
        for (FightRole e : ge.targetRoles) {
            assertTrue(e.destPower[0] < e.attribute[0]);
        }
        heroTurn();
        win();
    }

    @Test
    public void healingSkillHealsAndSkillWithoutMpIsRefused() throws Exception {
        fight();
        // 5 MP is below Fire's cost of 10, so choosing it shows infoStr[16] and the skill list
        // (state 2) stays open.
        mei.power[1] = mei.destPower[1] = 5;
        option(Phone.LEFT);
        pick(2);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[16], ge.message);
        assertEquals(2, ge.battleState);
        Phone.press(Phone.FIRE);              // closes the message
        mei.power[1] = mei.destPower[1] = 30;
        // Mend (id 4) must bring HP from 40 up to 100, and MP from 30 down to 22, a cost of 8.
        mei.destPower[0] = 40;
        pick(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> mei.destPower[0] == 100, 5000);
        assertEquals(22, mei.destPower[1]);
        heroTurn();
        win();
    }

    @Test
    public void specialSkillNeedsFullRage() throws Exception {
        fight();
        // Rage is index 2; 95 is short of the 100 that Fury needs. The Up option opens state 0
        // with Fury (id 5) already selected.
        mei.destPower[2] = 95;
        option(Phone.UP);
        assertEquals(0, ge.battleState);
        assertEquals(5, ge.selectedId);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[17], ge.message);
        Phone.press(Phone.FIRE);
        mei.power[2] = mei.destPower[2] = 100;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Casting Fury empties the rage to 0 at once.
        assertEquals(0, mei.destPower[2]);
        Phone.waitFor(() -> ge.battleState != 11, 10000);
        for (FightRole e : ge.targetRoles) {
            assertTrue(e.destPower[0] < e.attribute[0]);
        }
        heroTurn();
        win();
    }

    @Test
    public void itemsListTheBagAndAreUsedUp() throws Exception {
        fight();
        // amount(0) counts Herbs in the bag; one Herb must take HP from 10 to 110.
        int herbs = GameTest.amount(0);
        mei.destPower[0] = 10;
        option(Phone.RIGHT);
        assertEquals(3, ge.battleState);
        // The item list opens on the first tab, so its length is that of goodsBag[0].
        assertEquals(ge.goodsBag[0].length, ge.listLength);
        pick(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(herbs - 1, GameTest.amount(0));
        Phone.waitFor(() -> mei.destPower[0] == 110, 5000);
        heroTurn();
        // the Fire bomb in the second tab hurts an enemy
        option(Phone.RIGHT);
        // Right inside the item list moves to the next tab, goodsBag[1].
        Phone.press(Phone.RIGHT);
        assertEquals(ge.goodsBag[1].length, ge.listLength);
        pick(4);
        int bombs = GameTest.amount(4);
        FightRole enemy = ge.enemies[0];
        int hp = enemy.destPower[0];
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> enemy.destPower[0] < hp, 5000);
        assertEquals(bombs - 1, GameTest.amount(4));
        heroTurn();
        win();
    }

    @Test
    public void smokeEndsTheBattleOnTheMap() throws Exception {
        fight();
        int smoke = ge.tabStart[2] - 2;           // the battle items end below the fish: Smoke, Storm scroll
        int smokes = GameTest.amount(smoke);
        option(Phone.RIGHT);
        // Up to three Right presses, until the tab that getGoodsTab gives for Smoke is shown.
        for (int i = 0; i < 3 && ge.goodsTab != ge.getGoodsTab(smoke); i++) {
            Phone.press(Phone.RIGHT);
        }
        pick(smoke);
        Phone.press(Phone.FIRE);
        assertEquals(5, ge.battleState);
        Phone.press(Phone.FIRE);
        // Smoke ends the battle without a win, back on map 1, and uses one up.
        Phone.waitFor(() -> ge.gameState != 1, 10000);
        GameTest.idle();
        assertEquals(1, ge.mapId);
        assertEquals(smokes - 1, GameTest.amount(smoke));
        ge.itemHistory[0] = ge.itemHistory[1] = 0;   // the bag reopens at the first tab, as the other tests expect
    }

    @Test
    public void escapeSucceedsOrFailsByChance() throws Exception {
        fight();
        int tries = 0;
        // HP is refilled each round so that enemy blows cannot end the battle by defeat; 20 tries
        // at most.
        while (ge.gameState == 1 && tries++ < 20) {
            mei.destPower[0] = mei.attribute[0];
            option(Phone.DOWN);
            // When the escape failed and the hero's action is not over yet, state 1 shows
            // infoStr[10]; otherwise nothing is checked.
            if (ge.battleState == 1 && !mei.isActionOver) {
                assertEquals(M.infoStr[10], ge.message);
            }
            // Waits either for the escape (gameState leaves 1) or for the next hero turn.
            Phone.waitFor(() -> ge.gameState != 1 || ge.battleState == -2, 30000);
        }
        GameTest.idle();
        assertEquals(1, ge.mapId);
    }

    @Test
    public void keyZeroSwitchesAutoFight() throws Exception {
        fight();
        // Key code 48 is the character '0'; with auto fight on, the game takes the hero's turn
        // itself, so the state leaves -2.
        Phone.press(48);
        assertTrue(ge.isAutoFight);
        Phone.waitFor(() -> ge.battleState != -2, 3000);
        Phone.press(48);
        assertFalse(ge.isAutoFight);
        heroTurn();
        win();
    }

    @Test
    public void enemiesActAndStatusWearsOff() throws Exception {
        fight();
        option(Phone.LEFT);
        pick(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        FightRole enemy = ge.enemies[0];
        // 999 HP keeps the enemy alive long enough for the poison to wear off.
        enemy.attribute[0] = enemy.power[0] = enemy.destPower[0] = 999;
        // Fire leaves poison in slot 2 with data and timer both 3.
        Phone.waitFor(() -> enemy.effectData[2] == 3, 10000);
        assertEquals(3, enemy.effectTimer[2]);
        int hp = mei.destPower[0];
        // each enemy round: poison takes 10% of max HP, then the enemy attacks
        Phone.waitFor(() -> ge.battleState == 16 && !ge.isHeroAct, 20000);
        // Poison takes 10 % of max HP: 999 * 10 / 100 = 99, so HP falls to 900 or lower.
        Phone.waitFor(() -> enemy.destPower[0] <= 999 - 99, 5000);
        heroTurn();
        assertTrue(mei.destPower[0] < hp);
        // One enemy round lowers the timer from 3 to 2.
        assertEquals(2, enemy.effectTimer[2]);
        // Plain attacks pass the turns, with the enemy's HP reset to 999 and the hero's to full,
        // until the timer reaches 0; the status data must then be cleared too.
        while (enemy.effectTimer[2] > 0) {
            mei.destPower[0] = mei.attribute[0];
            option(Phone.FIRE);
            enemy.destPower[0] = 999;
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> ge.battleState != -2, 3000);
            heroTurn();
        }
        assertEquals(0, enemy.effectData[2]);
        win();
    }

    @Test
    public void winSharesExpLevelsUpGrantsSpoilsRecordsBookAndMonsterReturns() throws Exception {
        fight();
        // Exp one short of the level bound, so the win's exp lifts the level by exactly one.
        mei.exp = mei.getLevBound() - 1;
        int level = mei.level, money = ge.myMoney, bonus = ge.bonusMoney, tonics = GameTest.amount(1);
        int book = ge.enemies[0].bookId, drops = ge.enemies.length;
        for (FightRole e : ge.enemies) {
            e.data = new byte[] {0, 0, 1, 100};   // drop choice: never a Herb, always a Tonic
        }
        int slot = 2;
        // The first type-3 map role from slot 2 on whose changeCounter is not negative; after the
        // win its counter must be negative, and later it must reach 0 again.
        while (ge.mapRoles[slot].type != 3 || ge.mapRoles[slot].changeCounter >= 0) {
            slot++;
        }
        win();
        assertEquals(level + 1, mei.level);
        assertTrue(mei.exp < mei.getLevBound());
        assertTrue(new String(mei.skills, "ISO-8859-1").indexOf(3) >= 0);   // Guard, learnt at level 2
        // Money must rise by exactly bonusMoney.
        assertEquals(money + bonus, ge.myMoney);
        // Each enemy must drop one Tonic (goods id 1).
        assertEquals(tonics + drops, GameTest.amount(1));
        // Bit 0 of the enemy's book entry marks it as met on this map.
        assertEquals(1, ge.monsterMapsRecord[book] & 1);
        MapRole monster = ge.mapRoles[slot];
        assertTrue(monster.changeCounter < 0);
        Phone.waitFor(() -> monster.changeCounter >= 0, 30000);
        // The monster's cell in roleLayer holds -1 - slot, for example -4 for slot 3.
        assertEquals(-1 - slot, ge.roleLayer[monster.row * ge.mapCol + monster.col]);
        // Guard, learnt at level 2, raises attack by a part of the attack itself
        fight();
        option(Phone.LEFT);
        pick(3);
        // Guard's power is read before it is cast: attack 40 with power 25 gives 40 * 25 / 100 =
        // 10 in effectData[0].
        int power = ge.getSkillPower();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> mei.effectData[0] > 0, 5000);
        assertEquals(mei.attribute[2] * power / 100, mei.effectData[0]);
        heroTurn();
        win();
    }

    @Test
    public void criticalDoublesDamageAndOnlyAnEnemyThatCanActDodges() throws Exception {
        fight();
        FightRole e = ge.enemies[0];
        int hp = e.destPower[0], hurt = mei.getAttack() - e.getDefend();
        // Crit rate at 10000, the same scale on which 10000 evasion means 100 %, so the blow is
        // certain to be critical.
        mei.attribute[6] = 10000;
        try {
            option(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> e.destPower[0] < hp, 5000);
        } finally {
            mei.attribute[6] = 500;
        }
        int dealt = hp - e.destPower[0];
        // A critical hit deals twice the damage within 6 %: for a hurt of 20 that is 40 * 94 / 100
        // = 37 up to 40 * 106 / 100 = 42.
        assertTrue(dealt >= 2 * hurt * 94 / 100 && dealt <= 2 * hurt * 106 / 100);
        heroTurn();
        int hp2 = e.destPower[0];
        e.attribute[5] = 10000;       // evasion 100%, and Mei's hit 0: a sure miss
        mei.attribute[4] = 0;
        try {
            option(Phone.FIRE);
            Phone.press(Phone.FIRE);
            // A dodge shows as state 10 with attackType 0, and the enemy's HP must stay the same.
            Phone.waitFor(() -> ge.battleState == 10, 3000);
            assertEquals(0, ge.attackType);
            Phone.waitFor(() -> ge.battleState != 10, 5000);
            assertEquals(hp2, e.destPower[0]);
            heroTurn();
            // A stunned enemy cannot dodge even at 10000 evasion, so this blow must land.
            e.effectData[2] = 1;      // stunned: no dodge at all
            option(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> e.destPower[0] < hp2, 5000);
        } finally {
            mei.attribute[4] = 9000;
        }
        heroTurn();
        win();
    }

    @Test
    public void defeatOffersReviveBySmsThenTitle() throws Exception {
        fight();
        // With 1 HP the first enemy blow defeats the hero; Fire is pressed only in the states that
        // wait for the hero's input, and other states just advance a frame.
        mei.power[0] = mei.destPower[0] = 1;
        for (int i = 0; i < 100 && ge.gameState == 1; i++) {
            if (ge.battleState == -2 || ge.battleState == -1 || ge.battleState == 5) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        // Defeat offers a revive by SMS: gameState 5 with smsType 9.
        assertEquals(5, ge.gameState);            // the revive offer
        assertEquals(9, ge.smsType);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> ge.sendResult != 0, 10000);
        assertEquals(2, ge.sendResult);           // unpaid
        // Declining returns to the battle in state 31 with defeat caption 4; once it has played,
        // Fire leads to the splash or the menu.
        Phone.press(Phone.CANCEL);
        assertEquals(1, ge.gameState);
        assertEquals(31, ge.battleState);
        assertSame(ge.captionAniPool[4], ge.captionAni);
        Phone.waitFor(() -> !ge.captionAni.isPlay, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> m.appState == m.APP_SPLASH || m.appState == m.APP_MENU, 10000);
    }

    @Test
    public void fixedBattleRefusesEscapeAndItsLossTakesTheLossBranch() throws Exception {
        toMap1();
        // Column 9, row 2, then a step right into the Guard at (2,10); Fire goes through its talk
        // until the battle starts.
        GameTest.walk(Phone.LEFT, () -> ge.mapRoles[0].col == 9);
        GameTest.walk(Phone.UP, () -> ge.mapRoles[0].row == 2);
        GameTest.step(Phone.RIGHT);
        for (int i = 0; i < 10 && ge.gameState != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> ge.battleState == -2 || ge.battleState == -1, 10000);
        assertEquals("Guard Slime", ge.enemies[0].name);
        // If the hero acts first, Fire opens the ring before Down chooses escape.
        if (ge.battleState == -2) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.DOWN);
        // A fixed battle refuses escape with infoStr[9] and leaves the ring open.
        assertEquals(M.infoStr[9], ge.message);
        assertEquals(-1, ge.battleState);
        mei.power[0] = mei.destPower[0] = 1;
        for (int i = 0; i < 100 && ge.battleState != 31; i++) {
            if (ge.battleState == -2 || ge.battleState == -1 || ge.battleState == 5) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        assertSame(ge.captionAniPool[4], ge.captionAni);
        // Losing this battle does not end the game: after caption 4, event (1, 8) runs and play
        // resumes with the hero at 1 HP.
        Phone.waitFor(() -> ge.gameState == 3 && ge.curEvent[0] == 1 && ge.curEvent[1] == 8, 10000);
        GameTest.idle();
        assertEquals(1, mei.destPower[0]);
        assertEquals(m.APP_GAME, m.appState);
    }
}
