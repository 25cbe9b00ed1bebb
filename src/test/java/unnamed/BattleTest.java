package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Issue 4: battles on map 1 (see MakeData.scene1): Guard (2,10) starts the losable fixed
 * battle, Peddler (4,10) gives Herb x2, Phoenix, Fire bomb x2, Smoke; Slime/Wolf map monsters
 * roam east of column 15. Mei (hero 1) knows Fire (all, poisons), Mend (heal) and Fury (special).
 */
public class BattleTest {

    static M m;
    static GameEngine ge;
    static FightRole mei;

    /** A new game, through the gate to map 1, and the Peddler's items. */
    static void toMap1() throws Exception {
        if (m != null && m.appState == m.APP_GAME && ge.gameState != 0) {
            m.initAppState(m.APP_BACK);       // recovery after a failed test
        }
        GameTest.newGame();
        m = GameTest.m;
        ge = GameTest.ge;
        GameTest.walk(Phone.DOWN, () -> ge.mapId == 1);
        Phone.waitFor(() -> m.appState == m.APP_GAME && ge.gameState == 0, 20000);
        GameTest.walk(Phone.RIGHT, () -> ge.mapRoles[0].col == 10);
        GameTest.walk(Phone.UP, () -> ge.mapRoles[0].row == 5);
        Phone.press(Phone.FIRE);
        GameTest.idle();
        mei = ge.heroPool[0];
    }

    /** Walks east into a monster (on map 1, fully healed) and waits for the hero's first turn. */
    static void fight() throws Exception {
        if (m == null || m.appState != m.APP_GAME || ge.mapId != 1 || ge.gameState != 0) {
            toMap1();
        }
        mei.power[0] = mei.destPower[0] = mei.attribute[0];
        mei.power[1] = mei.destPower[1] = mei.attribute[1];
        GameTest.walk(Phone.RIGHT, () -> ge.gameState == 1);
        heroTurn();
    }

    static void heroTurn() throws Exception {
        Phone.waitFor(() -> ge.battleState == -2 || ge.gameState != 1, 30000);
    }

    /** Option ring, then the option by its key (Fire: attack). */
    static void option(int key) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(-1, ge.battleState);
        Phone.press(key);
    }

    /** Ends the battle: a strong hero attacks (Fire picks attack and target), then the spoils pages. */
    static void win() throws Exception {
        int attack = mei.attribute[2];
        mei.attribute[2] = 999;
        try {
            for (int i = 0; i < 200 && ge.gameState != 0; i++) {
                Phone.press(Phone.FIRE);
            }
        } finally {
            mei.attribute[2] = attack;
        }
        assertEquals(0, ge.gameState);
    }

    @AfterClass
    public static void leave() throws Exception {
        GameTest.leave();
    }

    @Test
    public void touchingMonsterStartsBattleWithCaption() throws Exception {
        if (m == null || m.appState != m.APP_GAME) {
            toMap1();
        }
        GameTest.walk(Phone.RIGHT, () -> ge.gameState == 1);
        assertEquals(-3, ge.battleState);
        assertSame(ge.captionAniPool[ge.isHeroAct ? 1 : 2], ge.captionAni);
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
        assertTrue(hp - enemy.destPower[0] >= (mei.getAttack() - enemy.getDefend()) * 95 / 100);
        win();
    }

    @Test
    public void skillHitsAllEnemiesSpendsMpAndPoisons() throws Exception {
        fight();
        option(Phone.LEFT);
        assertEquals(2, ge.battleState);
        assertEquals(2, ge.listLength);       // Fire and Mend; Fury is special
        assertEquals(2, ge.selectedId);
        assertEquals(10, ge.getSkillSpend());
        Phone.press(Phone.FIRE);
        assertEquals(5, ge.battleState);
        assertEquals(ge.enemies.length, ge.targetRoles.length);
        Phone.press(Phone.FIRE);
        assertEquals(20, mei.destPower[1]);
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
        mei.destPower[1] = 5;
        option(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(M.infoStr[16], ge.message);
        assertEquals(2, ge.battleState);
        Phone.press(Phone.FIRE);              // closes the message
        mei.destPower[1] = 30;
        mei.destPower[0] = 40;
        Phone.press(Phone.DOWN);
        assertEquals(4, ge.selectedId);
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
        int herbs = GameTest.amount(0);
        mei.destPower[0] = 10;
        option(Phone.RIGHT);
        assertEquals(3, ge.battleState);
        assertEquals(ge.goodsBag[0].length, ge.listLength);
        assertEquals(0, ge.selectedId);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(herbs - 1, GameTest.amount(0));
        Phone.waitFor(() -> mei.destPower[0] == 110, 5000);
        heroTurn();
        // the Fire bomb in the second tab hurts an enemy
        option(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(ge.goodsBag[1].length, ge.listLength);
        while (ge.selectedId != 4) {
            Phone.press(Phone.DOWN);
        }
        FightRole enemy = ge.enemies[0];
        int hp = enemy.destPower[0];
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> enemy.destPower[0] < hp, 5000);
        assertEquals(1, GameTest.amount(4));
        heroTurn();
        win();
    }

    @Test
    public void escapeSucceedsOrFailsByChance() throws Exception {
        fight();
        int tries = 0;
        while (ge.gameState == 1 && tries++ < 20) {
            mei.destPower[0] = mei.attribute[0];
            option(Phone.DOWN);
            if (ge.battleState == 1 && !mei.isActionOver) {
                assertEquals(M.infoStr[10], ge.message);
            }
            Phone.waitFor(() -> ge.gameState != 1 || ge.battleState == -2, 30000);
        }
        GameTest.idle();
        assertEquals(1, ge.mapId);
    }

    @Test
    public void keyZeroSwitchesAutoFight() throws Exception {
        fight();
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
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        FightRole enemy = ge.enemies[0];
        enemy.attribute[0] = enemy.power[0] = enemy.destPower[0] = 999;
        Phone.waitFor(() -> enemy.effectData[2] == 3, 10000);
        assertEquals(3, enemy.effectTimer[2]);
        int hp = mei.destPower[0];
        // each enemy round: poison takes 10% of max HP, then the enemy attacks
        Phone.waitFor(() -> ge.battleState == 16 && !ge.isHeroAct, 20000);
        Phone.waitFor(() -> enemy.destPower[0] <= 999 - 99, 5000);
        heroTurn();
        assertTrue(mei.destPower[0] < hp);
        assertEquals(2, enemy.effectTimer[2]);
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
}
