package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import org.junit.Test;

public class ManageTest {

    static void p(String s) {
        System.out.println("### " + s + " gs=" + ge.gameState + " ms=" + ge.manageState + " menu=" + ge.menuState + " opt=" + ge.optionIndex + " msgT=" + ge.messageType
                + " msg=" + ge.message + " hp=" + ge.heroPool[0].power[0] + "/" + ge.heroPool[0].power[1] + " app=" + m.appState + " list=" + ge.listLength);
    }

    static void back() throws Exception {
        for (int i = 0; i < 8 && ge.gameState != 0; i++) {
            Phone.press(ge.messageType != 0 ? Phone.FIRE : Phone.CANCEL);
        }
        idle();
    }

    @Test
    public void explore() throws Exception {
        newGame();
        idle();
        ge.increaseGoods(0, 3);
        ge.increaseGoods(2, 1);
        ge.heroPool[0].power[0] = ge.heroPool[0].destPower[0] = 10;
        Phone.press(Phone.OK);
        p("manage");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        p("items list");
        Phone.press(Phone.FIRE);
        p("use herb -> target");
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        p("used " + amount(0));
        Phone.press(Phone.RIGHT);
        p("tab " + ge.tabIndex);
        Phone.press(Phone.FIRE);
        p("antidote");
        back();
        ge.heroPool[0].power[0] = ge.heroPool[0].destPower[0] = 10;
        for (int k = 2; k <= 8; k++) {
            Phone.press(Phone.OK);
            Phone.press('0' + k);
            Phone.frames(5);
            p("key " + k);
            Phone.press(Phone.FIRE);
            p("key fire " + k);
            Phone.press(Phone.FIRE);
            p("key fire2 " + k);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            p("key fire3 " + k);
            back();
        }
        ge.plotIndices[0] = 8;
        Phone.press(Phone.OK);
        Phone.press('5');
        p("angling");
        back();
        Phone.press('1');
        p("key1");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        p("bigmap " + ge.bigMapOffX + "," + ge.bigMapOffY);
        Phone.press('1');
        p("key1 back");
        Phone.press('3');
        p("key3");
        Phone.press('3');
        p("key3 back");
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.CANCEL);
            for (int j = 0; j < i; j++) Phone.press(Phone.DOWN);
            p("menu " + i);
            Phone.press(Phone.FIRE);
            p("menu fire " + i);
            Phone.press(Phone.FIRE);
            p("menu fire2 " + i);
            Phone.press(Phone.CANCEL);
            p("menu cancel " + i);
            Phone.waitFor(() -> m.appState == m.APP_GAME, 20000);
            back();
        }
    }
}
