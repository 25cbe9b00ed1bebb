package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    Anim[] portraitAni;
    Anim[] captionAniPool;
    byte[] captionAniArg;
    byte[] customMapData;
    byte[] boxValid;
    MapRole[] mapRoles;
    Anim[] monsterEffect;
    Image sceneBuffer;
    Graphics sbg;
    Image groundBuffer;
    Graphics gbg;
    final int SCENE_NORMAL = 0;
    final int SCENE_ONLYROLE = 1;
    final int SCENE_WIDE = 2;
    final int SCENE_VIBRATE = 3;
    final int SCENE_RIPPLE = 4;
    final int SCENE_VIEW1 = 6;
    final int SCENE_VIEW2 = 7;
    final int SCENE_RAIN = 8;
    final int SCENE_THUNDER = 9;
    final int SCENE_SNOW = 10;
    final int SCENE_BEGIN = 11;
    final int SCENE_BLOOD = 12;
    Point[] trackPoint;
    byte[] curEvent;
    final long PortraitArg;
    int[] plotArgs;
    final int EVENT_PLOT = 0;
    final int EVENT_BOX = 1;
    final int EVENT_GATE = 2;
    final int EVENT_NPC = 3;
    final int EVENT_SAVE = 4;
    final int EVENT_MONSTER = 5;
    final int TASK_NUM = 15;
    byte[] plotIndices;
    byte[][] plotGoods;
    final int DialogFoldArg;
    final int[] DialogFoldArgs;
    int portraitAnimId;
    int charIndex;
    int[] STR_COLOR;
    FightRole[] fightRoles;
    boolean isHeroAct;
    byte[] bonusGoods;
    Anim[] boxAnims;
    Anim[] bonusBoxAnims;
    String[] battleBonusStr;
    int[] oldLevelData;
    int[] itemHistory;
    int[] skillHistory;
    final int BATTLE_START = -3;
    final int CHOOSE_ROLE = -2;
    final int CHOOSE_ACTION = -1;
    final int OPTION_SPECIAL = 0;
    final int OPTION_ESCAPE = 1;
    final int OPTION_SKILL = 2;
    final int OPTION_ITEM = 3;
    final int OPTION_ATTACK = 4;
    final int CHOOSE_TARGET = 5;
    final int ROLE_ATTACK = 10;
    final int ROLE_MAGIC = 11;
    final int ROLE_ITEM = 12;
    final int SHOW_VALUE = 13;
    final int ROLE_POISON = 16;
    final int ENEMY_DEATH = 22;
    final int BATTLE_WIN = 30;
    final int BATTLE_LOSE = 31;
    int[] P;
    byte[] listData;
    byte[] selectedWeaponIndices;
    StringBuffer infoBuffer;
    final int ListRowHeight;
    final int DefaultListRowSpace;
    final byte MESSAGE_POP = 1;
    final byte MESSAGE_CONFIRM = 2;
    final byte MESSAGE_TRADE = 3;
    int[] messageFoldArg;
    byte[] ManageOption;
    byte[] BookOption;
    int[] optionFoldArg;
    byte[] MenuOption;
    final int MENU_OPTION = -1;
    final int MENU_SMS = 0;
    final int MENU_SAVE = 1;
    final int MENU_LOAD = 2;
    final int MENU_SET = 3;
    final int MENU_EXIT = 4;
    int[] equipAddVary;
    int[] equipAddOld;
    final int MANAGE_OPTION = 0;
    final int MANAGE_ITEM = 10;
    final int ITEM_CONFIRM = 11;
    final int ITEM_EFFECT = 12;
    final int MANAGE_SKILL = 20;
    final int SKILL_CONFIRM = 21;
    final int SKILL_EFFECT = 22;
    final int MANAGE_INFO = 30;
    final int MANAGE_EQUIP = 40;
    final int EQUIP_CHANGE = 41;
    final int MANAGE_ANGLE = 50;
    final int MANAGE_REMIND = 60;
    final int MANAGE_MAP = 70;
    final int MANAGE_BOOK = 80;
    final int BOOK_CONTENT = 81;
    int[] StateBarColor;
    int[] PortraitCut;
    final int MAP_CELL_SIZE = 30;
    final int MAP_CELL_SIZEh = MAP_CELL_SIZE / 2;
    final int MAP_TILE_SPACE = 4;
    int curMapX;
    int curMapY;
    byte[] mapRecord;
    int[] tradeData;
    final int SHOP_OPTION = -1;
    final int SHOP_DRUG = 100;
    final int SHOP_COMPOUND = 110;
    final int COMPOUND_STUFF = 111;
    final int SHOP_GOODS = 200;
    final int SHOP_WEAPON = 300;
    final int SHOP_FORGE = 310;
    final int FORGE_STUFF = 311;
    final int FORGE_SELECT = 312;
    final int FORGE_GEM = 313;
    final int FORGE_RESULT = 314;
    final int SHOP_SELL = 0;
    final int SHOP_FISH = 400;
    final int SHOP_BAIT = 410;
    final int SHOP_ROD = 420;
    final int SHOP_SKILL = 500;
    final int PRICE_BAIT = 5;
    byte[][] SHOP_OPTION_STR;
    short[] EVALUATE_EFFECT;
    final int PRICE_BOOK = 200;
    byte evaluation = -1;
    final int SCOPE_SINGLE = 0;
    final int SCOPE_DOUBLE = 1;
    final int SCOPE_WHOLE = 2;
    final int BagTabNum = 6;
    final int BagCapacity = 10;
    byte[][] goodsBag;
    byte[][] goodsAmount;
    short[][] weaponProperty;
    short[][] wearEquips;
    short[][] wearWeapon;
    byte[] weaponEvaluation;
    byte[] wearWeaponEvaluation;
    M m;
    Graphics g;
    int gameState;
    int index;
    int counter;
    final int GAME_SCENE = 0;
    final int GAME_BATTLE = 1;
    final int GAME_MANAGE = 2;
    final int GAME_EVENT = 3;
    final int GAME_SHOP = 4;
    final int GAME_MENU = 5;
    final int GAME_TITLE = 6;
    Anim savePointAnim;
    Anim gateAnim;
    Anim moodAnim;

    public GameEngine(M gm) {
        boxAnims = new Anim[3];
        portraitAni = new Anim[2];
        captionAniPool = new Anim[5];
        captionAniArg = new byte[]{1, 17, 33, 49, 49, 49, 49, 49, 49, 49, 49, 33, 17, 0};
        customMapData = new byte[4];
        boxValid = new byte[83];
        mapRoles = new MapRole[24];
        monsterEffect = new Anim[24];
        // Both buffers are full-screen 240x320 off-screen images; sbg and gbg are their drawing
        // contexts, so later drawing into them never touches the display directly.
        sceneBuffer = Image.createImage(240, 320);
        sbg = sceneBuffer.getGraphics();
        groundBuffer = Image.createImage(240, 320);
        gbg = groundBuffer.getGraphics();
        trackPoint = new Point[]{new Point(), new Point()};
        curEvent = new byte[256];
        PortraitArg = 288089226346543L;
        plotArgs = new int[50];
        plotIndices = new byte[TASK_NUM];
        // Each task starts with an empty goods list; loadPlot replaces only the first TASK_NUM
        // entries.
        plotGoods = new byte[TASK_NUM][0];
        DialogFoldArg = 5;
        DialogFoldArgs = new int[]{8, 0x20, 0x30, 0x50, 0x78};
        portraitAnimId = -1;
        charIndex = -5;
        STR_COLOR = new int[]{0x472c23, 0xf53030};
        fightRoles = new FightRole[5];
        isHeroAct = true;
        bonusGoods = new byte[3];
        bonusBoxAnims = new Anim[3];
        battleBonusStr = new String[3 + 1];
        oldLevelData = new int[2];
        itemHistory = new int[2];
        skillHistory = new int[5];
        P = new int[]{0, 2, 6};
        listData = new byte[120];
        selectedWeaponIndices = new byte[120];
        infoBuffer = new StringBuffer();
        ListRowHeight = 20;
        // Row pitch is the row height plus a 4-pixel gap, 20 + 4 = 24.
        DefaultListRowSpace = ListRowHeight + 4;
        messageFoldArg = new int[3];
        ManageOption = new byte[]{11, 12, 13, 14, 15, 16, 17, 18};
        BookOption = new byte[]{26, 27, 28};
        optionFoldArg = new int[3];
        MenuOption = new byte[]{7, 6, 1, 2, 10};
        equipAddVary = new int[14];
        equipAddOld = new int[14];
        StateBarColor = new int[]{6826061, 1264974, 8276794, 1786974, 11486010, 887690, 10903592, 1786974, 16757042,
                14893860, 15095853, 12713979, 54940, 2944947, 16774568, 15050529, 16041772, 12976056, 4057110, 7995191};
        PortraitCut = new int[]{-6, 68, 2, 72};
        curMapX = -99;
        curMapY = -99;
        mapRecord = new byte[11];
        tradeData = new int[3];
        SHOP_OPTION_STR = new byte[][]{{50, 53, 51, 97}, {50, 51, 97}, {50, 54, 51, 97}, {55, 56, 57, 97}, {52, 97}};
        EVALUATE_EFFECT = new short[]{0, 60, 240, 212, 10, 94, 144, 76, 34, 110, 74, 41};
        goodsBag = new byte[6][0];
        goodsAmount = new byte[6][0];
        weaponProperty = new short[0][0];
        wearEquips = new short[2][4];
        wearWeapon = new short[2][0];
        weaponEvaluation = new byte[0];
        wearWeaponEvaluation = new byte[2];
        EvaluationColor = new int[]{16777215, 16776513, 5427711, 16723774, 13202431};
        baitNum = 5;
        angleLevel = 1;
        angleTitle = "";
        LinePoint = new int[]{120, 280, 120, 280, 98, 292, 144, 292};
        RippleColor = new int[]{8450256, 6346952, 6082495, 5949368, 4898982};
        ripples = new int[12];
        FONDLE_COUNT = 3;
        fondleData = new int[4];
        fondleRecord = new int[FONDLE_COUNT];
        FondleMood = new byte[]{0, 2, 3, 9, 8};
        FondleOption = new byte[]{98, 97};
        KeyRectSize = new byte[]{8 * 2, 9 * 2, 10 * 2, 11 * 2, 13 * 2};
        BOOK_MONSTER = 10;
        MONSTER_DETAIL = 11;
        BOOK_WEAPON = 20;
        WEAPON_DETAIL = 21;
        BOOK_TITLE = 30;
        TITLE_DETAIL = 31;
        MonsterNum = 92;
        monsterMapsRecord = new byte[MonsterNum];
        monsterGoodsRecord = new byte[MonsterNum];
        titleCounter = new short[5];
        popMessage = new String[10];
        popIndex = -1;
        SmsTypeNum = 10;
        SmsShopNum = 6;
        sendCounter = new byte[10];
        bonusCounter = new byte[10];
        SMS_CHOOSE = 0;
        SMS_INFO = 1;
        SMS_SEND = 2;
        BUY_STUFF = 0;
        BUY_MONEY = 1;
        BUY_ANGLE = 2;
        BUY_FORGE = 3;
        BUY_SAVE = 4;
        BUY_SUPER = 5;
        BUY_CHECK = 6;
        BUY_PLOT1 = 7;
        BUY_PLOT2 = 8;
        BUY_REVIVE = 9;
        lastGameState = -1;
        oldListData = new byte[120];
        // m is assigned before initSMS runs, so anything initSMS reaches through m is already set.
        m = gm;
        initSMS();
    }

    void newGame() {
        bonusCounter[2] = 0;
        m.initLoad();
        initCommonRes();
        heros = heroPool = new FightRole[]{new FightRole(1)};
        mapRoles[0] = MapRole.createHero(heroPool[0]);
        changeWeapon(heros[0], 0xff);
        curRod = rodData[rodId];
        // Walks i from 7 down to 0; i / 4 picks one of the 2 rows and i % 4 one of the 4 slots, so
        // every entry of the 2x4 wearEquips gets 0xff.
        for (int i = (2 * 4 - 1); i >= 0; i--) {
            wearEquips[i / 4][i % 4] = 0xff;
        }
        // Both reminder rows start as empty strings, never null, because savePlot writes every
        // entry with writeStr.
        plotReminds = new String[2][TASK_NUM];
        for (int i = 0; i < TASK_NUM; i++) {
            plotReminds[0][i] = "";
            plotReminds[1][i] = "";
        }
        mapId = 75 + 8;
        readSceneData();
    }

    /**
     * Steps run in a fixed order. loadPlot fills heroTeamState, mapRow and mapCol, and loadBag
     * fills wearEquips, before loadHero reads them.
     */
    void loadGame() {
        m.initLoad();
        initCommonRes();
        clearMapNpc();
        mapRoles[1] = null;
        try {
            m.openRecordStore();
            loadPlot();
            loadBag();
            m.updateLoad();
            loadHero();
            loadBook();
            m.closeRecordStore();
            m.updateLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapRoles[0].initRowCol(mapRow, mapCol);
        // Only plot values 78, 79 and 80 of the first task trigger the special follow role.
        if (plotIndices[0] >= 78 && plotIndices[0] < 81) {
            setSpecialFollowRole();
        }
        initSuperState(isSuper);
        readSceneData();
    }

    void saveGame() {
        try {
            m.openRecordStore();
            // Each section goes to its own record (1 SMS, 2 plot, 3 bag); the matching load method
            // must read the same fields in the same order.
            saveSms();
            savePlot();
            saveBag();
            saveHero();
            saveBook();
            m.closeRecordStore();
            // Set only when every write finished, because an exception skips this line.
            m.isPlotSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveSms() throws Exception {
        M.openArrayOutputStream();
        M.Dos.writeInt(hasPopSMS);
        M.Dos.write(bonusCounter);
        M.Dos.write(sendCounter);
        M.saveToRMS(1);
    }

    void loadSms() throws Exception {
        // On an empty store, nothing is read and the counters keep their current values.
        if (M.store.getNumRecords() == 0) {
            return;
        }
        M.loadFromRMS(1);
        // Reads the counters only when the record holds more than one byte, so a shorter record
        // leaves them unchanged.
        if (M.Dis.available() > 1) {
            hasPopSMS = M.Dis.readInt();
            M.Dis.read(bonusCounter);
            M.Dis.read(sendCounter);
        }
        M.closeInputStream();
    }

    void savePlot() throws Exception {
        M.openArrayOutputStream();
        M.Dos.write(plotIndices);
        int _length = plotReminds[0].length;
        // DataOutputStream.write keeps only the low 8 bits, so this length and every other value
        // written with write must lie in 0..255. For example, 300 would be stored and read back as
        // 44.
        M.Dos.write(_length);
        for (int i = 0; i < _length; i++) {
            M.writeStr(plotReminds[0][i]);
            M.writeStr(plotReminds[1][i]);
            // Goods exist only for the first TASK_NUM tasks; loadPlot uses the same bound to stay
            // in step.
            if (i < TASK_NUM) {
                M.Dos.write(plotGoods[i].length);
                M.Dos.write(plotGoods[i]);
            }
        }
        M.Dos.writeInt(nightTimer);
        M.Dos.writeInt(nightAlpha[0]);
        M.Dos.write(plotMapRemind);
        M.Dos.writeShort(plotLevRemind);
        M.Dos.write(mapId);
        // The hero position is saved as single bytes and read back into mapRow and mapCol, not
        // into the role itself; loadGame applies it afterwards.
        M.Dos.write(mapRoles[0].row);
        M.Dos.write(mapRoles[0].col);
        M.Dos.write(customMapData);
        M.Dos.write(boxValid);
        M.Dos.write(mapRecord);
        M.Dos.writeBoolean(isSuper);
        M.Dos.write(baitNum);
        M.Dos.write(angleLevel);
        M.Dos.writeShort(angleMastery);
        M.writeStr(angleTitle);
        M.Dos.write(rodId);
        // Rebuilt from heroPool on every save, so the saved team always matches the current pool
        // order.
        heroTeamState = new byte[heroPool.length];
        for (int i = 0; i < heroPool.length; i++) {
            heroTeamState[i] = (byte) heroPool[i].id;
        }
        M.Dos.write(heroTeamState.length);
        M.Dos.write(heroTeamState);
        // skillLevel is also written in the bag record. loadGame reads the bag after the plot, so
        // the bag copy is the one that stays.
        M.Dos.write(skillLevel);
        M.saveToRMS(2);
    }

    void loadPlot() throws Exception {
        M.loadFromRMS(2);
        M.Dis.read(plotIndices);
        // DataInputStream.read returns 0..255, or -1 at end of stream; every single-byte field
        // below is therefore unsigned when loaded.
        int _length = M.Dis.read();
        plotReminds = new String[2][_length];
        for (int i = 0; i < _length; i++) {
            plotReminds[0][i] = M.readStr();
            plotReminds[1][i] = M.readStr();
            if (i < TASK_NUM) {
                plotGoods[i] = new byte[M.Dis.read()];
                M.Dis.read(plotGoods[i]);
            }
        }
        nightTimer = M.Dis.readInt();
        m.setAlphaBack(nightAlpha, M.Dis.readInt());
        plotMapRemind = M.Dis.read();
        plotLevRemind = M.Dis.readShort();
        mapId = M.Dis.read();
        mapRow = M.Dis.read();
        mapCol = M.Dis.read();
        M.Dis.read(customMapData);
        M.Dis.read(boxValid);
        M.Dis.read(mapRecord);
        isSuper = M.Dis.readBoolean();
        baitNum = M.Dis.read();
        angleLevel = M.Dis.read();
        angleMastery = M.Dis.readShort();
        angleTitle = M.readStr();
        rodId = M.Dis.read();
        curRod = rodData[rodId];
        heroTeamState = M.readByteArray();
        M.Dis.read(skillLevel);
        M.closeInputStream();
    }

    void saveBag() throws Exception {
        M.openArrayOutputStream();
        M.Dos.write(weaponEvaluation.length);
        M.Dos.write(weaponEvaluation);
        M.Dos.write(wearWeaponEvaluation);
        M.writeShortArray2(weaponProperty);
        M.writeShortArray2(wearWeapon);
        M.writeShortArray2(wearEquips);
        // Tabs go from 5 down to 0, and loadBag walks the same order. Amounts carry no length of
        // their own; they are read with the length of the matching goodsBag tab, so both arrays
        // must have equal length.
        for (int i = 6 - 1; i >= 0; i--) {
            M.Dos.write(goodsBag[i].length);
            M.Dos.write(goodsBag[i]);
            M.Dos.write(goodsAmount[i]);
        }
        M.Dos.write(skillLevel);
        M.Dos.writeInt(forgeRecord);
        M.Dos.writeInt(compoundRecord);
        M.saveToRMS(3);
    }

    void loadBag() throws Exception {
        M.loadFromRMS(3);
        weaponEvaluation = new byte[M.Dis.read()];
        M.Dis.read(weaponEvaluation);
        M.Dis.read(wearWeaponEvaluation);
        weaponProperty = M.readShortArray2();
        wearWeapon = M.readShortArray2();
        wearEquips = M.readShortArray2();
        for (int i = 6 - 1; i >= 0; i--) {
            int _length = M.Dis.read();
            goodsBag[i] = new byte[_length];
            M.Dis.read(goodsBag[i]);
            goodsAmount[i] = new byte[_length];
            M.Dis.read(goodsAmount[i]);
        }
        M.Dis.read(skillLevel);
        forgeRecord = M.Dis.readInt();
        compoundRecord = M.Dis.readInt();
        M.closeInputStream();
    }

    void saveHero() throws Exception {
        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i].saveHero();
        }
    }

    void loadHero() throws Exception {
        // The pool size comes from heroTeamState, which loadPlot must have filled first.
        heroPool = new FightRole[heroTeamState.length];
        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i] = new FightRole(heroTeamState[i]);
            heroPool[i].loadHero();
            // mapRoles is filled by pool position, but the wearEquips row is chosen by hero id,
            // heroTeamState[i].
            mapRoles[i] = MapRole.createHero(heroPool[i]);
            changeWeapon(heroPool[i], wearEquips[heroTeamState[i]][0]);
        }
        // heros keeps only the roles returned by getAliveRole, while heroPool keeps every loaded
        // hero.
        heros = getAliveRole(heroPool);
    }

    void gameControl() {
        // A message that takes the input consumes it for this frame, and the current state gets no
        // control call.
        if (controlMessage()) {
            return;
        }
        // GAME_EVENT has no case, so input in that state reaches only controlMessage.
        switch (gameState) {
            case GAME_SCENE:
                sceneControl();
                break;
            case GAME_BATTLE:
                controlBattle();
                break;
            case GAME_MANAGE:
                controlManage();
                break;
            case GAME_SHOP:
                controlShop();
                break;
            case GAME_MENU:
                controlMenu();
                break;
            case GAME_TITLE:
                controlTitle();
                break;
        }
    }

    void drawGame() {
        // The target Graphics is taken again from M.g on every frame.
        g = M.g;
        switch (gameState) {
            case GAME_SCENE:
            case GAME_TITLE:
                drawScene();
                break;
            case GAME_BATTLE:
                drawBattle();
                break;
            case GAME_MANAGE:
                drawManage();
                break;
            case GAME_EVENT:
                // While a pop message shows, the scene is drawn instead of runEvent, so the event
                // does not advance.
                if (messageType == MESSAGE_POP) {
                    drawScene();
                    break;
                }
                runEvent();
                break;
            case GAME_SHOP:
                drawShop();
                break;
            case GAME_MENU:
                drawMenu();
                break;
        }
        // Drawn last, so any message appears on top of every state's drawing.
        drawMessage();
    }
}
