/*
 * Runs a J2ME role-playing game from one engine object: gameControl reads input and drawGame
 * paints each frame, both switching on gameState between map walking, scripted events, turn-based
 * battle, management screens, shops, the system menu and title prompts. Scene layout, event
 * scripts, goods, skills, angling and book data are read from resource streams through M, and
 * progress goes to five record-store records in a fixed field order that the load methods read
 * back in the same order. A scripted event is a byte string copied into curEvent, and runEvent
 * executes its first command once per frame until nextCmd or nextRun drops that command's bytes,
 * with endEvent returning control to the map. Most screens share one list state (listData,
 * listIndex, listOffset, listCurRow, selectedId) and one message box (messageType), so every
 * screen rebuilds that state when it is entered, before it is drawn.
 */
package unnamed;

import com.sina.utils.wma.WMANotify;
import com.sina.utils.wma.WMASender;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements WMANotify so the SMS sender created in initSMS can report each send back through
 * NotifyWMAResult.
 */
public final class GameEngine implements WMANotify {
    /**
     * One portrait anim per hero id ("p0", "p1"), used by the battle status bar, cut portraits and
     * the ending sequence.
     */
    Anim[] portraitAni;
    /**
     * Caption anims cached by caption id (0..4) and created on first use in initCaption.
     */
    Anim[] captionAniPool;
    /**
     * Band half-height per caption frame; drawCaption indexes it with captionAni.frameIndex and
     * keeps using the last entry once the frame index passes the end.
     */
    byte[] captionAniArg;
    /**
     * Return point for event maps, saved with the plot: [0] map id, [1] row, [2] column, written
     * by event 17 and read by event 18; changeMap clears [3] whenever the map being left is not
     * the one stored in [0].
     */
    byte[] customMapData;
    /**
     * One byte per map, indexed by mapId - 1; bit n is set once the box whose dataLayer code is n
     * - 40 has been opened, so a map can hold at most eight boxes.
     */
    byte[] boxValid;
    /**
     * Slot 0 is the lead hero and slot 1 the follower (may be null); slots 2 to npcNum - 1 hold
     * NPCs and monsters, and roleLayer stores -1 - slot for every slot except 1.
     */
    MapRole[] mapRoles;
    /**
     * Effect anim per map-role slot (alert icon or death puff), painted over slots 2 and up by
     * drawActiveInfo.
     */
    Anim[] monsterEffect;
    /**
     * Holds the fully composed scene each frame: terrain copied from groundBuffer, then weather,
     * roles and props.
     */
    Image sceneBuffer;
    Graphics sceneG;
    /**
     * Holds only terrain; drawBasicScene scrolls it by the viewport change and repaints just the
     * newly exposed strip of tiles.
     */
    Image groundBuffer;
    Graphics groundG;
    /**
     * Values of sceneShowType, chosen by a scene file byte or by event 45; drawScene switches on
     * them to pick the rendering path.
     */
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
    /**
     * [0] is the lead hero's position after its latest step and [1] the position before it; the
     * follower walks toward [1], so it trails one step behind.
     */
    Point[] trackPoint;
    /**
     * Working copy of the running event; nextCmd shifts consumed bytes to the front, so
     * curEvent[0] is always the id of the current command and curEventLength counts the bytes
     * left. Events longer than 256 bytes do not fit.
     */
    byte[] curEvent;
    /**
     * Bit mask over anim ids 0..63: showDialog shows a portrait only for ids whose bit is set.
     */
    final long PortraitArg;
    /**
     * Argument accumulator that isArgAddEnd fills while it merges consecutive commands of one
     * kind; argIndex is its fill count and commands reset it to 0 when they finish.
     */
    int[] plotArgs;
    /**
     * Values of eventType: what checkActive found next to the hero, which decides what fireHit
     * does and which icon drawActiveInfo shows; 0 means nothing, and event 47 sets -1.
     */
    final int EVENT_PLOT = 0;
    final int EVENT_BOX = 1;
    final int EVENT_GATE = 2;
    final int EVENT_NPC = 3;
    final int EVENT_SAVE = 4;
    final int EVENT_MONSTER = 5;
    /**
     * Number of task slots: plotIndices, plotGoods and the first TASK_NUM rows of plotReminds are
     * indexed by task id, and event 43 appends hint rows after them.
     */
    final int TASK_NUM = 15;
    /**
     * Progress counter per task; an event fires when the counter equals its byte 1 and then
     * advances it to byte 2. Task 0 is the main plot, which many checks test directly.
     */
    byte[] plotIndices;
    /**
     * Goods a task asks for, as (goods id, amount) pairs; an empty array means none is asked for.
     */
    byte[][] plotGoods;
    final int DialogFoldArg;
    /**
     * Slide-in offsets for a new dialog box, read as DialogFoldArgs[-charIndex] after charIndex is
     * incremented: from -5 the box moves in by 120, 80, 48, 32 and 8 pixels on four frames before
     * text starts at charIndex 0.
     */
    final int[] DialogFoldArgs;
    /**
     * Anim id whose portrait plotAnim currently holds, so a dialog by the same speaker reuses the
     * loaded anim.
     */
    int portraitAnimId;
    /**
     * Dialog typing position inside the current word; negative values count the slide-in frames
     * (see DialogFoldArgs).
     */
    int charIndex;
    /**
     * Two text colours for dialog; each '/' in dialog text switches between index 0 and 1 and is
     * not drawn.
     */
    int[] STR_COLOR;
    /**
     * Heroes then enemies of the current battle, re-sorted by destY so that roles lower on screen
     * are drawn later and overlap the ones above; fightRolesLength entries are in use.
     */
    FightRole[] fightRoles;
    /**
     * True while the heroes' side is acting; changeRound flips it, and it also selects growth
     * terms in skill formulas.
     */
    boolean isHeroAct;
    /**
     * Goods dropped at each enemy position, -1 for none; getBattleBonus hands them out when the
     * battle is won.
     */
    byte[] bonusGoods;
    Anim[] boxAnims;
    /**
     * Loot box anim per enemy position, painted where a dead enemy stood.
     */
    Anim[] bonusBoxAnims;
    /**
     * Rows of the win screen: one money row plus one row per dropped goods, so at most four.
     */
    String[] battleBonusStr;
    /**
     * Each hero slot's skill count before experience is handed out; skills beyond this count are
     * announced as newly learned.
     */
    int[] oldSkillCounts;
    /**
     * Last tab [0] and row [1] used in the battle item list, restored the next time that list
     * opens.
     */
    int[] itemHistory;
    /**
     * Last skill-list row used by each hero id in battle.
     */
    int[] skillHistory;
    /**
     * Values of battleState. OPTION_* values double as the option number that confirmOption
     * receives: direction keys give 0..3 and fire gives 4, the normal attack.
     */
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
    /**
     * First position index for a side of 1, 2 or 3 members; enemy positions are shifted past the
     * heroes by PositionStart[2].
     */
    int[] PositionStart;
    /**
     * Ids shown by the shared list UI, read unsigned; resetListData fills used slots with -1
     * (255), which several screens treat as an empty row.
     */
    byte[] listData;
    /**
     * For weapon rows, the goodsBag[3] index each listData row stands for, since one weapon id can
     * fill several bag rows with different properties.
     */
    byte[] selectedWeaponIndices;
    /**
     * Scratch buffer for info and message text, cleared with setLength(0) before each use.
     */
    StringBuffer infoBuffer;
    final int ListRowHeight;
    final int DefaultListRowSpace;
    /**
     * Values of messageType; 0 means no message box is open.
     */
    final byte MESSAGE_POP = 1;
    final byte MESSAGE_CONFIRM = 2;
    final byte MESSAGE_TRADE = 3;
    /**
     * Fold state of the pop message: [0] current width, [1] full width, [2] step per frame; see
     * updateFold.
     */
    int[] messageFoldArg;
    /**
     * uiStr ids of the eight manage options; option row i opens manage state (i + 1) * 10.
     */
    byte[] ManageOption;
    /**
     * uiStr ids of the three book tabs; tab i opens book state (i + 1) * 10.
     */
    byte[] BookOption;
    int[] optionFoldArg;
    /**
     * uiStr ids of the menu rows; the row index is also the menuState it opens (MENU_SMS to
     * MENU_EXIT).
     */
    byte[] MenuOption;
    final int MENU_OPTION = -1;
    final int MENU_SMS = 0;
    final int MENU_SAVE = 1;
    final int MENU_LOAD = 2;
    final int MENU_SET = 3;
    final int MENU_EXIT = 4;
    /**
     * Attribute change a candidate item would cause, per attribute slot 0..13: the candidate's
     * bonus minus equipAddOld.
     */
    int[] equipAddVary;
    /**
     * Attribute bonus of the item currently worn in the chosen slot, or zeros when nothing is
     * worn.
     */
    int[] equipAddOld;
    /**
     * Values of manageState: an option's tens digit is its row + 1, and sub-screens add 1 or 2 to
     * their screen.
     */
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
    /**
     * Power bar colours: entries 0..3 are the background of each bar type, 4..7 the lighter
     * pending part, and from 8 three shading rows per type (8 + type * 3 + row).
     */
    int[] StateBarColor;
    /**
     * x, y offsets per hero id that place the portrait inside the 70 by 30 clip of
     * drawCutPortrait.
     */
    int[] PortraitCut;
    /**
     * Cell size of the big map in pixels; mapItems and mapLines give positions in cells.
     */
    final int MAP_CELL_SIZE = 30;
    final int MAP_CELL_SIZEh = MAP_CELL_SIZE / 2;
    final int MAP_TILE_SPACE = 4;
    /**
     * Pixel position of the current map's icon on the big map; it stays -99 until initBigMap finds
     * bigMapId in mapItems.
     */
    int curMapX;
    int curMapY;
    /**
     * Bitset of visited maps: map id n is bit n & 7 of byte n >> 3, so the 11 bytes cover ids
     * 0..87.
     */
    byte[] mapRecord;
    /**
     * Trade box values [count, total price, held or maximum count]. A count of 0 marks a cancelled
     * trade, and in the shop it also tells checkShopToEquip that no weapon was bought.
     */
    int[] tradeData;
    /**
     * Values of shopState. getTradeType builds them as shopType * 100 + option row * 10,
     * sub-screens add 1..4, and 0 is the sell screen.
     */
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
    /**
     * uiStr ids of the option rows for shop types 1..5; controlOption treats the last row of each
     * as leaving the list.
     */
    byte[][] SHOP_OPTION_STR;
    /**
     * Rectangles (x, y, w, h) that the forge result screen highlights one after another, picked by
     * the animation step in index.
     */
    short[] EVALUATE_EFFECT;
    final int PRICE_BOOK = 200;
    /**
     * Grade stamped on the weapon row that addWeapon creates next; -1 means no grade, and forge
     * sets 0..4.
     */
    byte evaluation = -1;
    /**
     * Values of effectScope, the top two bits of a skill or item property byte.
     */
    final int SCOPE_SINGLE = 0;
    final int SCOPE_DOUBLE = 1;
    final int SCOPE_WHOLE = 2;
    /**
     * Six goods tabs; tabStart[i] is the first goods id of tab i. Tab 3 holds weapons with per-row
     * properties, tab 4 armour, tab 5 materials and gems, and tab 2 holds the fish.
     */
    final int BagTabNum = 6;
    final int BagCapacity = 10;
    /**
     * Goods ids per tab, kept in ascending signed-byte order so findGoods can binary-search them;
     * goodsAmount is parallel and each amount is capped at 99.
     */
    byte[][] goodsBag;
    byte[][] goodsAmount;
    /**
     * Property entries per goodsBag[3] row; entries are 16-bit values with the attribute slot in
     * the high 4 bits and the value in the low 12.
     */
    short[][] weaponProperty;
    /**
     * Goods id worn per [hero id][slot]: slot 0 is the weapon, slots 1..3 the other equipment
     * kinds, and 255 means empty.
     */
    short[][] wearEquips;
    /**
     * Property entries of the weapon each hero id wears, kept apart from the bag after the weapon
     * leaves it.
     */
    short[][] wearWeapon;
    /**
     * Grade per goodsBag[3] row, kept parallel to weaponProperty by addWeapon and deleteWeapon.
     */
    byte[] weaponEvaluation;
    byte[] wearWeaponEvaluation;
    M m;
    Graphics g;
    /**
     * Values of GAME_*; transitions set 99 or -1 while they draw so that drawScene skips its map
     * overlays, which it paints only in GAME_SCENE.
     */
    int gameState;
    /**
     * General counter shared by many screens (equipment slot, key-hint slide, forge step, title
     * scan, ending frame); each screen sets it when entered.
     */
    int index;
    /**
     * Second shared counter, used for timers, moving roles and blinking.
     */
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

    /**
     * Allocates the fixed-size tables and off-screen buffers and reads the SMS configuration; game
     * data itself loads later, through initCommonRes, in newGame or loadGame.
     */
    public GameEngine(M gm) {
        boxAnims = new Anim[3];
        portraitAni = new Anim[2];
        captionAniPool = new Anim[5];
        captionAniArg = new byte[]{1, 17, 33, 49, 49, 49, 49, 49, 49, 49, 49, 33, 17, 0};
        customMapData = new byte[4];
        boxValid = new byte[83];
        mapRoles = new MapRole[24];
        monsterEffect = new Anim[24];
        // Both buffers are full-screen 240x320 off-screen images; sceneG and groundG are their drawing
        // contexts, so later drawing into them never touches the display directly.
        sceneBuffer = Image.createImage(M.SCREEN_W, M.SCREEN_H);
        sceneG = sceneBuffer.getGraphics();
        groundBuffer = Image.createImage(M.SCREEN_W, M.SCREEN_H);
        groundG = groundBuffer.getGraphics();
        trackPoint = new Point[]{new Point(), new Point()};
        curEvent = new byte[256];
        PortraitArg = 288089226346543L;
        plotArgs = new int[50];
        plotIndices = new byte[TASK_NUM];
        plotGoods = new byte[TASK_NUM][0];
        DialogFoldArg = 5;
        DialogFoldArgs = new int[]{8, 0x20, 0x30, 0x50, 0x78};
        portraitAnimId = -1;
        // -5 starts the first dialog with the five-frame slide-in described at DialogFoldArgs.
        charIndex = -5;
        STR_COLOR = new int[]{0x472c23, 0xf53030};
        fightRoles = new FightRole[5];
        isHeroAct = true;
        bonusGoods = new byte[3];
        bonusBoxAnims = new Anim[3];
        battleBonusStr = new String[3 + 1];
        oldSkillCounts = new int[2];
        itemHistory = new int[2];
        skillHistory = new int[5];
        PositionStart = new int[]{0, 2, 6};
        listData = new byte[120];
        selectedWeaponIndices = new byte[120];
        infoBuffer = new StringBuffer();
        ListRowHeight = 20;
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
        // -99 marks that the current map has not been located on the big map yet.
        curMapX = -99;
        curMapY = -99;
        mapRecord = new byte[11];
        tradeData = new int[3];
        SHOP_OPTION_STR = new byte[][]{{50, 53, 51, 97}, {50, 51, 97}, {50, 54, 51, 97}, {55, 56, 57, 97}, {52, 97}};
        EVALUATE_EFFECT = new short[]{0, 60, 240, 212, 10, 94, 144, 76, 34, 110, 74, 41};
        // Zero-length tabs let findGoods and the list code run on an empty bag without null
        // checks.
        goodsBag = new byte[BagTabNum][0];
        goodsAmount = new byte[BagTabNum][0];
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
        // Number of rounds in one petting game; fondleRecord holds one result per round.
        FONDLE_COUNT = 3;
        fondleData = new int[4];
        fondleRecord = new int[FONDLE_COUNT];
        FondleMood = new byte[]{0, 2, 3, 9, 8};
        FondleOption = new byte[]{98, 97};
        // Sizes of the flashing square around the bridge key prompt, cycled by counter % 5.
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
        // Messages queued by addPopMessage while another is showing; controlTitle shows them one
        // by one from the top (popIndex) before play resumes, and -1 means empty.
        popMessage = new String[10];
        popIndex = -1;
        SmsTypeNum = 10;
        SmsShopNum = 6;
        sendCounter = new byte[SmsTypeNum];
        bonusCounter = new byte[SmsTypeNum];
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
        // -1 means no state was set aside by popSMS, so backToLastState returns to the SMS choice
        // list instead.
        lastGameState = -1;
        oldListData = new byte[120];
        m = gm;
        // Runs last because loadSms, called inside it, reads into sendCounter and bonusCounter and
        // needs m, all set up above.
        initSMS();
    }

    /**
     * Starts a new game: loads shared data, makes one hero with no equipment and empty task notes,
     * then reads the first scene, whose entry script takes over.
     */
    void newGame() {
        // Clears the purchase count of SMS type 2 (BUY_ANGLE) so the angling purchase does not
        // carry into a new game.
        bonusCounter[2] = 0;
        m.initLoad();
        initCommonRes();
        // heros and heroPool are the same array here; they separate only after a hero dies, when
        // getAliveRole builds a new one.
        heros = heroPool = new FightRole[]{new FightRole(1)};
        mapRoles[0] = MapRole.createHero(heroPool[0]);
        changeWeapon(heros[0], 0xff);
        curRod = rodData[rodId];
        // Counts i from 7 down: i / 4 is the hero id and i % 4 the slot, so all eight slots of
        // both heroes become 255 (empty).
        for (int i = (2 * 4 - 1); i >= 0; i--) {
            wearEquips[i / 4][i % 4] = 0xff;
        }
        // Row 0 holds task titles and row 1 their details, one column per task.
        plotReminds = new String[2][TASK_NUM];
        for (int i = 0; i < TASK_NUM; i++) {
            plotReminds[0][i] = "";
            plotReminds[1][i] = "";
        }
        // readSceneData opens the scene file by mapId, so it must be set first.
        mapId = 75 + 8;
        readSceneData();
    }

    /**
     * Restores a saved game: record reads go plot, bag, hero, book, because loadHero needs
     * heroTeamState from the plot record and wearEquips from the bag record.
     */
    void loadGame() {
        m.initLoad();
        initCommonRes();
        // Drops NPCs and the follower; loadHero rebuilds mapRoles[0] and, with two heroes,
        // mapRoles[1].
        clearMapNpc();
        mapRoles[1] = null;
        try {
            m.openRecordStore();
            loadPlot();
            loadBag();
            m.updateLoad();
            loadHero();
            loadBook();
            m.updateLoad();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                m.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // loadPlot read the saved hero row and column into mapRow and mapCol; they place the hero
        // here before readSceneData overwrites both with the map size.
        mapRoles[0].initRowCol(mapRow, mapCol);
        // Plot steps 78..80 have the special follower that setSpecialFollowRole creates, which is
        // not a saved hero.
        if (plotIndices[0] >= 78 && plotIndices[0] < 81) {
            setSpecialFollowRole();
        }
        // Creates superAnim when the saved state had invincibility on.
        initSuperState(isSuper);
        readSceneData();
    }

    /**
     * Loads what every game needs, once per engine: an in-game load finds it loaded and keeps it.
     * I/O errors are caught here, because the callers have no try.
     */
    void initCommonRes() {
        // moodAnim is assigned only after the resource reads, so a non-null value means everything
        // below has already loaded.
        if (moodAnim != null) {
            return;
        }
        try {
            readGoodsData();
            initBook();
            M.openInputStream("skill.bin");
            readSkillData();
            M.closeInputStream();
            initAngleData();
            initFondleData();
            // Images are read in sequence from game.bin, so creation order must match the file.
            M.openInputStream("game.bin");
            iconImg = new MyImage(24, 24);
            dialogBackImg = MyImage.createImage();
            handImg = MyImage.createImage();
            heartImg = new MyImage(16, 16);
            stateIconImg = new MyImage(12, 12);
            keyNumImg = new MyImage(16, 16);
            valueBarImg = MyImage.createImage();
            valueStrImg = new MyImage(24, 10);
            attributeStrImg = new MyImage(30, 12);
            moneyImg = MyImage.createImage();
            evaluationStrImg = new MyImage(30, 12);
            mapIconImg = new MyImage(10, 10);
            cueImg = MyImage.createImage();
            headIconImg = new MyImage(16, 16);
            battleBackImg = MyImage.createImage();
            mapItems = M.readByteArray();
            mapLines = M.readByteArray();
            breakLine = M.readShortArray();
            breakTriangle = M.readShortArray();
            M.closeInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These anims load outside the try, so they are created even when a resource read above
        // failed.
        moodAnim = new Anim("mood");
        gateAnim = new Anim("gate", 0, 0);
        savePointAnim = new Anim("save", 0, 0);
        // Actions 0..2 are the closed boxes of each type on the map, 3..5 the loot of a battle.
        Anim _box = new Anim("box");
        for (int i = 0; i < boxAnims.length; i++) {
            boxAnims[i] = _box.cloneShared();
            boxAnims[i].setActionCircle(i);
            bonusBoxAnims[i] = _box.cloneShared();
        }
        for (int i = 0; i < portraitAni.length; i++) {
            portraitAni[i] = new Anim("p" + i);
        }
        deadAnim = new Anim("dead");
        hitAnim = new Anim("hit");
        comboAnim = new Anim("combo");
        battleOptionAni = new Anim("option");
        // nightAlpha starts with alpha 0, so no night tint shows until event 93 or a loaded save
        // sets one.
        nightAlpha = m.initAlphaBack(M.SCREEN_W, 0);
        rainAlpha = m.initAlphaBack(M.SCREEN_W, 0x40203040);
        infoBarAlpha = m.initAlphaBack(M.SCREEN_W, 0x8809446C);
    }

    /**
     * Reads scene/<mapId>.bin: size, tiles, layers, boxes, gates, plot bags and words. The map's
     * entry script (bag 0) runs last, so its commands override what is set here.
     */
    void readSceneData() {
        try {
            M.openInputStream("scene/" + mapId + ".bin");
            // Header order: rows, columns, tile image id, background colour, music id, show type,
            // building id, then the map name.
            mapRow = M.Dis.read();
            mapCol = M.Dis.read();
            int _mapImgId = M.Dis.read();
            backColor = M.Dis.readInt();
            musicId = M.Dis.read();
            int _sceneShowType = M.Dis.read();
            int _buildId = M.Dis.read();
            mapName = M.readStr();
            byte[] _entities = M.readByteArray();
            int _size = mapRow * mapCol;
            // Two terrain layers; drawBasicScene draws layer 1 first and layer 0 over it. A
            // positive tile is image id + 1 and a negative one the same image mirrored.
            groundLayer = new byte[2][_size];
            M.Dis.readFully(groundLayer[0]);
            M.Dis.readFully(groundLayer[1]);
            // One code per tile: 1..31 trigger event bag code - 1, 32..63 are gates, -40..-33
            // boxes, -56..-41 entity anims, -104..-57 building frames and -125 a save point.
            dataLayer = new byte[_size];
            M.Dis.readFully(dataLayer);
            // Box records start with the box type, which picks the box anim; fireHit runs the rest
            // of the record as an event from byte 1.
            boxes = M.readByteArray2D();
            // Gate records are run from byte 0 by checkFoot.
            gates = M.readByteArray2D();
            // Event bags: each bag is a list of events whose byte 0 is a task id, or -1 for an
            // event that always fires.
            plots = new byte[M.Dis.read()][][];
            for (int i = 0; i < plots.length; i++) {
                plots[i] = M.readByteArray2D();
            }
            words = M.readStringArray();
            M.closeInputStream();
            // Images and anims reopen the shared stream, so they load after the scene is read.
            if (mapImg == null || mapImgId != _mapImgId) {
                mapImgId = _mapImgId;
                mapImg = new MyImage("map/" + mapImgId, 16, 16);
            }
            // Building id 0xff means the map has no building anim.
            build = _buildId == 0xff ? null : new Anim("build" + _buildId);
            entityAnim = new Anim[_entities.length];
            for (int i = 0; i < entityAnim.length; i++) {
                entityAnim[i] = new Anim("e" + _entities[i], 0, 0);
            }
            roleLayer = new int[_size];
            // Tiles are 16 pixels, so the viewport may range from 0 to the map's pixel size minus
            // the screen size.
            maxViewPortX = (mapCol << 4) - M.SCREEN_W;
            maxViewPortY = (mapRow << 4) - M.SCREEN_H;
            // NPCs from the previous map are dropped before the lead hero is marked on the fresh
            // roleLayer.
            clearMapNpc();
            markRoleLocation(0);
            keepHerosFollow();
            focusRole = mapRoles[0];
            resetViewPort();
            initSceneShowType(_sceneShowType);
            // initSketch draws through g, which must stay on the screen.
            Graphics _g = g;
            initSketch();
            g = _g;
            recordMap(mapId);
            showMapNameArg = 0;
            m.initMusic(musicId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m.isLoad = false;
        }
        // With eventType 0, the entry bag (bag 0) is searched; when nothing in it fires, endEvent
        // still restores focus, music and title prompts.
        eventType = 0;
        if (!checkEventBags(0)) {
            endEvent();
        }
    }

    /**
     * Writes all five records; isPlotSaved is set only when every write got through, since any
     * exception skips that line.
     */
    void saveGame() {
        try {
            m.openRecordStore();
            saveSms();
            savePlot();
            saveBag();
            saveHero();
            saveBook();
            m.isPlotSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                m.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Field order must match loadSms: prompt flags, purchase counts, send counts.
     */
    void saveSms() throws Exception {
        M.openArrayOutputStream();
        M.Dos.writeInt(popSMSFlags);
        M.Dos.write(bonusCounter);
        M.Dos.write(sendCounter);
        M.saveToRMS(M.Record_Sms);
    }

    void loadSms() throws Exception {
        // A fresh record store has no records, so nothing is read on first run.
        if (M.store.getNumRecords() == 0) {
            return;
        }
        M.loadFromRMS(M.Record_Sms);
        // Only a record holding more than one byte is read into the SMS fields.
        if (M.Dis.available() > 1) {
            popSMSFlags = M.Dis.readInt();
            M.Dis.read(bonusCounter);
            M.Dis.read(sendCounter);
        }
        M.closeInputStream();
    }

    /**
     * Field order must match loadPlot exactly; the hero's row and column are written where
     * loadPlot reads mapRow and mapCol.
     */
    void savePlot() throws Exception {
        M.openArrayOutputStream();
        M.Dos.write(plotIndices);
        int _length = plotReminds[0].length;
        M.Dos.write(_length);
        for (int i = 0; i < _length; i++) {
            M.writeStr(plotReminds[0][i]);
            M.writeStr(plotReminds[1][i]);
            // Only the first TASK_NUM reminder rows carry a goods list; appended hint rows do not.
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
        // Rebuilt from heroPool ids so that the saved party order is the current lead-first order.
        heroTeamState = new byte[heroPool.length];
        for (int i = 0; i < heroPool.length; i++) {
            heroTeamState[i] = (byte) heroPool[i].id;
        }
        M.Dos.write(heroTeamState.length);
        M.Dos.write(heroTeamState);
        // skillLevel is also written to the bag record; loadBag runs after loadPlot, so the bag
        // copy is the one that ends up in use.
        M.Dos.write(skillLevel);
        M.saveToRMS(M.Record_Plot);
    }

    /**
     * Reads the record written by savePlot, field for field.
     */
    void loadPlot() throws Exception {
        M.loadFromRMS(M.Record_Plot);
        M.Dis.read(plotIndices);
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

    /**
     * Tabs are written from 5 down to 0 with length, ids and amounts; loadBag reads in the same
     * order.
     */
    void saveBag() throws Exception {
        M.openArrayOutputStream();
        M.Dos.write(weaponEvaluation.length);
        M.Dos.write(weaponEvaluation);
        M.Dos.write(wearWeaponEvaluation);
        M.writeShortArray2D(weaponProperty);
        M.writeShortArray2D(wearWeapon);
        M.writeShortArray2D(wearEquips);
        for (int i = BagTabNum - 1; i >= 0; i--) {
            M.Dos.write(goodsBag[i].length);
            M.Dos.write(goodsBag[i]);
            M.Dos.write(goodsAmount[i]);
        }
        M.Dos.write(skillLevel);
        M.Dos.writeInt(forgeRecord);
        M.Dos.writeInt(compoundRecord);
        M.saveToRMS(M.Record_Bag);
    }

    /**
     * goodsAmount is sized from the same length byte as goodsBag, which keeps the two parallel.
     */
    void loadBag() throws Exception {
        M.loadFromRMS(M.Record_Bag);
        weaponEvaluation = new byte[M.Dis.read()];
        M.Dis.read(weaponEvaluation);
        M.Dis.read(wearWeaponEvaluation);
        weaponProperty = M.readShortArray2D();
        wearWeapon = M.readShortArray2D();
        wearEquips = M.readShortArray2D();
        for (int i = BagTabNum - 1; i >= 0; i--) {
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

    /**
     * Each hero writes its own record through FightRole.saveHero while the store opened by
     * saveGame is still open.
     */
    void saveHero() throws Exception {
        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i].saveHero();
        }
    }

    /**
     * Rebuilds the party from the hero ids loaded by loadPlot; each hero's weapon image comes from
     * wearEquips, indexed by hero id.
     */
    void loadHero() throws Exception {
        heroPool = new FightRole[heroTeamState.length];
        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i] = new FightRole(heroTeamState[i]);
            heroPool[i].loadHero();
            mapRoles[i] = MapRole.createHero(heroPool[i]);
            changeWeapon(heroPool[i], wearEquips[heroTeamState[i]][0]);
        }
        heros = getAliveRole(heroPool);
    }

    /**
     * Dispatches input for one frame. A pop message takes all input while it folds or shows, and
     * GAME_EVENT has no branch because runEvent, called from drawGame, handles its own keys.
     */
    void gameControl() {
        if (controlMessage()) {
            return;
        }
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

    /**
     * Paints one frame. While a pop message is open during an event, only the scene is drawn, so
     * runEvent waits until the message closes; drawMessage runs last so the box stays on top.
     */
    void drawGame() {
        // g is taken from M.g every frame because transitions and off-screen drawing point M.g
        // elsewhere for a while.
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
        drawMessage();
    }


	
    MyImage iconImg;
	
    String mapName;
    /**
     * Frames since the map name banner started; readSceneData resets it and drawScene shows the
     * banner while it is below 24.
     */
    int showMapNameArg;
	
	MyImage mapImg;
    Anim build;
	/**
	 * Tile image id; drawScene applies the night tint only while it is below 5.
	 */
	int mapImgId;
    int backColor;
    
	byte [][]groundLayer;
	byte [] dataLayer;
	/**
	 * Role occupancy per tile: 0 is empty and -1 - slot marks mapRoles[slot]. The follower in slot
	 * 1 is never stored, so it never blocks.
	 */
	int [] roleLayer;
	Anim [] entityAnim;
	int mapRow;
	int mapCol;
	/**
	 * Pixel margin used to centre a map that is smaller than the view; 0 otherwise.
	 */
	int mapOffX, mapOffY;
	MapRole curMapRole;        //作为相关命令操作的主动角色
	
	int sceneShowType;         //场景特效表现类型
	int [] rainAlpha;           //下雨时地板的颜色
	int [] nightAlpha;          //昼夜交换时地板的颜色
	int nightTimer;             //昼夜交换计时器
	/**
	 * Particle data whose layout depends on sceneShowType: ripple offsets, rain drops of 5 ints
	 * followed by ripples of 3, or snowflakes of 6.
	 */
	int [] sceneEffectData;
	/**
	 * Horizontal rain drift per frame, kept within -5..5 by checkWind.
	 */
	int wind;
	int windTimer;
	int lightningTimer;           //下雨时闪电的逻辑
	
	//迷你地图
	boolean isShowSketch;
	Image sketchImg;
    int [][]light;            //闪电的轮廓
    
    //背景
	Image distantViewImg;
	
	//视口
	MapRole focusRole;    //视窗中的聚焦英雄
	/**
	 * Top-left pixel of the view on the map; the old values let drawBasicScene redraw only the
	 * strip that scrolled in.
	 */
	int viewPortX, viewPortY;
	int oldViewPortX, oldViewPortY;
	int maxViewPortX, maxViewPortY;

	//无敌
	boolean isSuper;
	Anim superAnim;
	
	byte [][]boxes;
    
    // 动态进入游戏场景内，控制人物的行动
    /** Sets the game state and runs the entry step that state needs. */
    void initGameState(int _newState) {
        gameState = _newState;
        // Only battle, manage and menu have an entry step; every other state just switches.
        switch (_newState) {
            case GAME_BATTLE:
                initBattle();
                break;
            case GAME_MANAGE:
                initManageState(MANAGE_OPTION);
                break;
            case GAME_MENU:
                initMenuState(MENU_OPTION);
                break;
        }
    }

	void sceneControl() {
        // Helpers such as moveRole act on curMapRole, so it is pointed at the lead hero first.
        curMapRole = mapRoles[0];
        if(curMapRole.stepCounter == 0) {		// 角色未移动完，则不作操作
        	if(m.IsKeyOK()) initGameState(GAME_MANAGE);
        	else if(m.IsKeyCancel()) initGameState(GAME_MENU);
        	else if(m.IsKeyDown(m.KEY_1)) shortCutToManage(MANAGE_MAP);
        	else if(m.IsKeyDown(m.KEY_3)) shortCutToManage(MANAGE_REMIND);
        	else if(m.IsKeyDown(m.KEY_0)) isShowSketch = !isShowSketch;	//显示迷你地图/隐藏
        	else {
	        	if(m.IsKeyDown(m.KEY_7) && mapRoles[1] != null) {	//切换主角
	        		setHeadHero(mapRoles[1].animId);
	        		focusRole = mapRoles[0];
	        	}
	        	else if(m.IsKeyDown(m.KEY_9)) checkSuper();
	        	else if(m.IsKeyFire()) fireHit();
	        	else checkFoot(); //判断是否碰到东西
	        	
	        	// 如果无对话框和操作命令
	            if(gameState == GAME_SCENE) {
		            // 响应用户按键，移动人物
		            int _keyDirection = m.getKeyHoldDirection();
		            if(_keyDirection >= 0) moveHero(_keyDirection);
		            else {
		                stopHeros();
		                // Re-marks the standing hero on roleLayer in case an event or swap cleared
		                // the tile.
		                markRoleLocation(0);
		            }
	            }
        	}
        }
        
        // 动画结束后，及时更新人物逻辑位置、位移，并更新视口画面的位置
        if(gameState == GAME_SCENE) {
        	// Roles and the viewport advance only while the scene is active; in other states the
        	// heroes are stopped.
        	updateMapRole();
        	followViewPort();
        }
        else stopHeros();
    }

    // 画背景场景、地图不可见部分场景、附加特效、所有人物、NPC、地图添加物、天气效果等
	// 地图非可见部分由现在的背景图代替
    void drawBasicScene(){
        int startCol = 0, startRow = 0, endCol = 0, endRow = 0;

        // 根据 [地图横向大小的宽度 与 屏幕宽度 的差值] 定位，判断画面X，Y轴的偏移位置
        M.g = groundG;
        // A map narrower than the view is centred: mapOffX is half the spare width in pixels, so 4
        // spare columns give 4 << 3 = 32 pixels of background on each side.
        if(mapCol < M.VIEW_COLS) {
        	viewPortX = 0;
        	mapOffX = ((M.VIEW_COLS-mapCol) << 3);
        	m.fillColorRect(0, 0, mapOffX, M.SCREEN_H, backColor);
        	m.fillColorRect(M.SCREEN_W-mapOffX, 0, mapOffX, M.SCREEN_H, backColor);
        }
        else {
            // 防止场景飞出边缘画面太远
            if(viewPortX < 0) viewPortX = 0;
            else if(viewPortX > maxViewPortX) viewPortX = maxViewPortX;
            // X轴偏移 = 0
            mapOffX = 0;
        }
        if(mapRow < M.VIEW_ROWS) {
        	viewPortY = 0;
        	mapOffY = (M.VIEW_ROWS-mapRow) << 3;
        	m.fillColorRect(0, 0, M.SCREEN_W, mapOffY, backColor);
        	m.fillColorRect(0, M.SCREEN_H-mapOffY, M.SCREEN_W, mapOffY, backColor);
        }
        else {
            if(viewPortY < 0) viewPortY = 0;
            else if(viewPortY > maxViewPortY) viewPortY = maxViewPortY;
            mapOffY = 0;
        }
		
        //画背景
        if(sceneShowType == SCENE_VIEW1 || sceneShowType == SCENE_VIEW2) {		// 画远景背景
        	// Parallax scenes cover the terrain's gaps with the distant view, so the whole visible
        	// tile range is redrawn every frame.
        	startCol = viewPortX>>4;
        	endCol = Math.min(startCol + M.VIEW_COLS, mapCol - 1);
        	startRow = viewPortY>>4;
        	endRow = Math.min(startRow + M.VIEW_ROWS, mapRow - 1);
        	fillDistantView();
        }
        else {
        	// 只重画新移入画面的部分
        	if(viewPortX != oldViewPortX) {			// 横向移动中
        		// After a horizontal scroll only the columns that came into view are repainted;
        		// moving right from x 100 to 104 gives startCol = endCol = 6 + VIEW_COLS, a single
        		// column.
        		if(viewPortX < oldViewPortX) {
        			// 已往前移动
        			startCol = (viewPortX >> 4);
        			endCol = (oldViewPortX >> 4);
        		}
        		else {
        			// 已往后移动
        			startCol = (oldViewPortX >> 4) + M.VIEW_COLS;
        			endCol = (viewPortX >> 4) + M.VIEW_COLS;
        		}
        		startRow = (viewPortY >> 4);
        		endRow = startRow + M.VIEW_ROWS;
        	}
        	else if(viewPortY != oldViewPortY){		// 纵向移动中
        	   if(viewPortY < oldViewPortY) {
        			// 已往上移动
        			startRow = (viewPortY >> 4);
        			endRow = (oldViewPortY >> 4);
        		}
        		else {
        			// 已往下移动
        			startRow = (oldViewPortY >> 4) + M.VIEW_ROWS;
        			endRow = (viewPortY >> 4) + M.VIEW_ROWS;
        		}
        		startCol = (viewPortX >> 4);
        		endCol = startCol + M.VIEW_COLS;
        	}
        	else {
        		// 既不是横向也不是纵向移动，则场景地图不变更
        		startRow = endRow + 1;
        	}
        	// 结束位置矫正
        	if(endCol >= mapCol) endCol = mapCol-1;
        	if(endRow >= mapRow) endRow = mapRow-1;
        	
        	// 移动一帧的距离，画背景
        	sceneG.drawImage(groundBuffer, 0, 0, 0);
        	groundG.drawImage(sceneBuffer, oldViewPortX - viewPortX, oldViewPortY - viewPortY, 0);
        	// 对画布中新移动进来的位置，填上背景色
        	m.fillColorRect((startCol<<4)+mapOffX-viewPortX, (startRow<<4)+mapOffY-viewPortY, (endCol-startCol+1)<<4, (endRow-startRow+1)<<4, backColor);
        }
        
        // 画地形
        groundG.translate(mapOffX - viewPortX, mapOffY - viewPortY);
        for(int row=startRow; row<=endRow; row++) {
			for(int col=startCol; col<=endCol; col++) {
                for (int i = 1; i >= 0 ; i--) {
                	int curTileId = groundLayer[i][row*mapCol+col];
                	if (curTileId > 0)
                		mapImg.drawImage(curTileId - 1, (col<<4), (row<<4), 0, 0);
                	else
                		mapImg.drawImage(-curTileId - 1, (col << 4), (row << 4), 0, 2);
                }
            }
	    }
        m.resetTranslate();
        
        // Saved for the next frame's scroll delta; resetViewPort and event 38 set them one screen
        // away to force a full redraw.
        oldViewPortX = viewPortX;
        oldViewPortY = viewPortY;
        
        // 画地形之外的特效
        M.g = sceneG;
        sceneG.drawImage(groundBuffer, 0, 0, 0);
        sceneG.translate(mapOffX - viewPortX, mapOffY - viewPortY);
        if(sceneShowType == SCENE_RAIN || sceneShowType == SCENE_BLOOD) {
            sceneG.setColor(sceneShowType == SCENE_BLOOD ? 0xdc223a : 0x00ffffff);
            // Ripples sit after the rain drops, in the last sixth of the array; with 30 drops the
            // array has 180 ints and ripples start at 150.
            int _rippleStart = (sceneEffectData.length/6*5);
            for (int i = sceneEffectData.length-3; i >= _rippleStart; i-=3) {
                int _x = sceneEffectData[i];
                int _y = sceneEffectData[i + 1];
                int _w = (sceneEffectData[i + 2]+=2);
                int  _h = _w / 2;
                // Each ripple widens by 2 pixels a frame and restarts at a new random spot once it
                // is wider than 8.
                if(_w > 8) initRippleParticle(i);

                sceneG.drawArc(_x, _y, _w, _h, 0, 360);
            	// Every ripple is also drawn 120 pixels right and 160 up, so fewer particles cover
            	// the screen.
            	sceneG.drawArc(_x + 120, _y - 160, _w, _h, 0, 360);
            }
        }
        // 绘制范围向视口四周扩展
        startCol = Math.max((viewPortX >> 4) - 6, 0);
    	endCol = Math.min(startCol + M.VIEW_COLS + 12, mapCol - 1);
    	startRow = Math.max((viewPortY >> 4) - 2, 0);
    	endRow = Math.min(startRow + M.VIEW_ROWS + 8, mapRow - 1);
		
        // The follower is not on roleLayer, so it is drawn at the start of its own row.
        int row1 = mapRoles[1] == null ? -1 : mapRoles[1].row;
        // 画人物、npc、地图中的添加物
        for(int row=startRow; row<=endRow; row++){
            // 画小主角
            if(row1 == row) mapRoles[1].drawRole();
         
            for(int col=startCol; col<=endCol; col++) {

                //画人物/NPC/添加物
                int curTileId = dataLayer[row*mapCol+col];
                // Negative codes are props: boxes while unopened, entity anims, building frames
                // and the save point, each anchored at the tile's bottom.
                if (curTileId < 0) {
                	if(curTileId >= -40){
                        // 画箱子
                		if(isBoxValid(curTileId))
                			boxAnims[boxes[curTileId + 40][0]].paint( (col<<4) + 8, (row + 1) << 4 );

                    }
                    else if(curTileId >= -56) {
                    	entityAnim[curTileId+56].paint((col<<4) + 8, (row + 1) << 4);
                    }
                    // 画地图建筑
                    else if (curTileId >= -104) {
                        build.drawFrame(curTileId + 104, (col<<4), (row + 1) << 4);
                    }
                    else
                    // 画存档点
                    if(curTileId == -125){
                    	savePointAnim.paintUpdate( (col<<4)+8, (row<<4)+16 );
                    }
                }
                else
                	if(curTileId >= 32) {
                	// 画通关点
                	gateAnim.paint(col<<4, row<<4);
                }
                // 画角色，0--Hero, 1--partner, 其它为杂兵和NPC
                curTileId = -roleLayer[row*mapCol+col] - 1;
                if(curTileId >= 0) {
                	mapRoles[curTileId].drawRole();
                }
            }
        }

        // 更新各种动画实体
        for(int i=entityAnim.length-1; i>=0; i--) entityAnim[i].update();
        // 更新各种箱子动画
        for(int i=0; i<boxAnims.length; i++){
        	boxAnims[i].update();
        }
        // 更新通关动画
        gateAnim.update();
        
        // 画无敌特效
        if(isSuper && gameState == GAME_SCENE) {
        	// Only the two hero slots get the invincibility aura.
        	for(int i=0; i<2; i++)
        		if(mapRoles[i] != null) superAnim.paint(mapRoles[i].p.x, mapRoles[i].p.y);
        	superAnim.update();
        }
        m.resetTranslate();
        
        //画到屏幕
        M.g = g;
		g.drawImage(sceneBuffer, 0, 0, 0);
    }
    
    // 场景渲染
    void drawScene(){
		switch (sceneShowType) {
		// Black screen with only the roles, drawn straight to the screen.
		case SCENE_ONLYROLE:
			m.fillBlackScreen();
            int startCol = viewPortX >> 4; 
            int endCol = Math.min(startCol + M.VIEW_COLS, mapCol - 1);
            int startRow = viewPortY >> 4;
            int endRow = Math.min(startRow + M.VIEW_ROWS, mapRow - 1);
            g.translate(mapOffX - viewPortX, mapOffY - viewPortY);
	        for(int row=startRow; row<=endRow; row++) {
				for(int col=startCol; col<=endCol; col++) {
                    int curTileId = -roleLayer[row*mapCol+col] - 1;
                    if(curTileId >= 0) mapRoles[curTileId].drawRole();
	            }
		    }
            g.translate(viewPortX-mapOffX, viewPortY-mapOffY);
			break;
		// Letterbox: only a 160-pixel band is shown, starting at y = (320 - 160) / 2 = 80.
		case SCENE_WIDE:
			m.fillBlackScreen();
            int height = 160;
            int y = (M.SCREEN_H - height)>>1;
			g.setClip(0, y, M.SCREEN_W, height);
			drawBasicScene();
			m.resetClip();
			break;
		// Shakes the whole composed scene by up to 3 pixels each way.
		case SCENE_VIBRATE:
			drawBasicScene();
			M.vibrate(100);
			g.drawImage(sceneBuffer, 3-M.getRandom(7), 3-M.getRandom(7), 0);
			break;
		// Wave effect: the scene is redrawn in 2-pixel strips, each shifted by an offset from
		// sceneEffectData. Three strips share an offset and the pattern moves one step every two
		// timer ticks.
		case SCENE_RIPPLE:
			drawBasicScene();
            int _stripH = 2;
            int _strips = M.SCREEN_H/_stripH;
            int _phase = M.timer/2;
            for(int i=_strips-1; i>=0; i--) {
            	g.setClip(0, i*_stripH, M.SCREEN_W, _stripH);
            	g.drawImage(sceneBuffer, sceneEffectData[((i/3)+_phase)%sceneEffectData.length], 0, 0);
            }
            m.resetClip();
			break;
		// Opening panorama: the whole ground layer scrolls left 3 pixels per tick, with two copies
		// drawn side by side to cover the wrap.
		case SCENE_BEGIN:
			M.g = sceneG;
            fillDistantView();
            for(int row=0; row<mapRow; row++) {
    			for(int col=0; col<mapCol; col++) {
                    int curTileId = groundLayer[0][row*mapCol+col];
             		mapImg.drawImage(Math.abs(curTileId) - 1, (col<<4), (row<<4), 0, curTileId>0?0:2);
                }
    	    }
            M.g = g;
            int _off = (M.timer*3)%M.SCREEN_W;
            g.drawImage(sceneBuffer, -_off, 0, 0);
            g.drawImage(sceneBuffer, M.SCREEN_W-_off, 0, 0);
            // Role slot 2 is drawn only while it is still marked on roleLayer.
            if(roleLayer[mapRoles[2].row*mapCol + mapRoles[2].col] != 0) mapRoles[2].drawRole();
            viewPortX = 0;
            viewPortY = 0;
			break;
		case SCENE_NORMAL:
		case SCENE_VIEW2:
		case SCENE_VIEW1:
			drawBasicScene();
			break;
		case SCENE_RAIN:
		case SCENE_BLOOD:
			drawBasicScene();
            drawRain();
            break;
		case SCENE_SNOW:
			drawBasicScene();
			g.setColor(0xffffff);
			// Each flake uses 6 ints: x, y, x speed, y speed, size and the y at which it respawns;
			// it is drawn at four offsets so that 30 flakes fill the screen.
			for(int i=sceneEffectData.length-6; i>=0; i-=6) {
				sceneEffectData[i] += sceneEffectData[i+2];
				sceneEffectData[i+1] += sceneEffectData[i+3];
				int _x = sceneEffectData[i] - viewPortX;
				int _y = sceneEffectData[i+1] - viewPortY;
				int _size = sceneEffectData[i+4];
				if(_y > sceneEffectData[i+5] || _x < 0 || _x > M.SCREEN_W) initSnowParticle(i);	// 初始化雪花的位置
				g.fillRect(_x, _y, _size, _size);
				g.fillRect(_x+120, _y, _size, _size);
				g.fillRect(_x, _y+160, _size, _size);
				g.fillRect(_x, _y-160, _size, _size);
			}
			break;
            
		case SCENE_THUNDER:
			drawBasicScene();
			drawRain();
            if(lightningTimer > 0 && lightningTimer%2 != 0) {
            	createThunder();
				g.setColor(0xffff00);
				for (int i = 0; i < light.length; i++) {
					int _boltY = 2;
					for (int j = 0; j < light[i].length - 1; j++) {
						g.drawLine(light[i][j], _boltY, light[i][j + 1], _boltY + 3);
						g.drawLine(light[i][j] + 1, _boltY, light[i][j + 1] + 1, _boltY + 3);
						_boltY += 3;
					}
				}
            }
            else {
            	m.fillAlphaScreen(rainAlpha);
            }
            // lightningTimer counts up from a negative delay. Bolts show on frames 1, 3 and 5, and
            // the rain tint covers the rest of the cycle.
            if(++lightningTimer >5) lightningTimer = -40-M.getRandom(40);
			break;
		}
		// Night tint shows only on low tile-image ids and not during thunder. Outside events its
		// alpha drops by 0x06 every 20 frames, so the 0x66 set by event 93 fades out in 17 steps,
		// about 340 frames.
		if(nightAlpha[0]!=0 && sceneShowType!=SCENE_THUNDER && mapImgId < 5) {
			m.fillAlphaScreen(nightAlpha);
			if(gameState != GAME_EVENT && --nightTimer == 0) {
				nightTimer = 20;
				m.setAlphaBack(nightAlpha, nightAlpha[0] - 0x06000000);
			}
		}
		if(gameState != GAME_SCENE)return;

		// Map name banner: a line grows 24 pixels per frame up to 120, and from frame 5 the name
		// slides up 4 pixels per frame inside a clip over the top half.
		if(++showMapNameArg < 24){
			g.setColor(0xffffff);
			g.drawLine(60, 160, 60 + Math.min(showMapNameArg*24, 120), 160);
			g.setColor(0);
			g.drawLine(61, 161, 61 + Math.min(showMapNameArg*24, 120), 161);
			if(showMapNameArg > 4){
				g.setClip(0, 0, M.SCREEN_W, M.SCREEN_Hh);
				M.drawShadowStr(mapName, M.SCREEN_Wh, M.SCREEN_Hh - Math.min((showMapNameArg-4)*4, m.FONT_H), 17, 0xffffff, 0);
				m.resetClip();
			}

		}
		// Key-hint icons slide in while no key is held and out twice as fast while one is held;
		// index sets the slide position.
		if(!m.IsKeyHold(m.KEY_ANY)) {
			if(index < 100) {
				index += 20;
			}
		}
		else if(index > -200) index -= 40;
		if(index > 0) {
            // At index 100 the icons sit 5 pixels from each screen edge (100 / 5 - 15).
            int _foldX = (index/5)-15;
			if((0x10800 & 0x10000) != 0) {
				iconImg.drawImage(0, _foldX, 315, 36, 0);
				iconImg.drawImage(1, M.SCREEN_W-_foldX, 315, 40, 0);
			}
			else {
				iconImg.drawImage(0, M.SCREEN_W-_foldX, 315, 40, 0);
				iconImg.drawImage(1, _foldX, 315, 36, 0);
			}
		}
		
		drawSketch();
		
		drawActiveInfo();
	}

	/**
	 * Builds the mini map at 2 pixels per tile: dark for blocked (negative) codes, light
	 * otherwise, then made translucent. It draws through g, so callers must restore g afterwards.
	 */
	void initSketch() {
		sketchImg = Image.createImage(mapCol<<1, mapRow<<1);
		g = sketchImg.getGraphics();
		for(int row=mapRow-1; row>=0; row--) {
			for(int col=mapCol-1; col>=0; col--) {
				int curTileId = dataLayer[row*mapCol+col];
                g.setColor(curTileId < 0 ? 0x313031 : 0xbdcba5);
                g.fillRect(col<<1, row<<1, 2, 2);
			}
		}
		sketchImg = MyImage.transparency(sketchImg, 60);
	}
	/**
	 * Draws the mini map in the top-left corner, or top-right when the hero is in the left half of
	 * the screen, with boxes, save points, gates, monsters and NPCs coloured over it and the hero
	 * marker blinking on three frames out of four.
	 */
	void drawSketch() {
		if(!isShowSketch)return;
		int w = mapCol<<1;
		int h = mapRow<<1;
		int x = 2;
		int y = 2;
		if(mapRoles[0].p.x < M.SCREEN_Wh) x = M.SCREEN_W-w-2;
		m.drawColorRect(x-1, y-1, w+1, h+1, 0xffffff);
		g.drawImage(sketchImg, x, y, 0);
		g.translate(x, y);
		for(int row=mapRow-1; row>=0; row--) {
			for(int col=mapCol-1; col>=0; col--) {
				int color = 0;
                int curTileId = dataLayer[row*mapCol+col];
                if(curTileId < 0) {
                    if(curTileId >= -40) {
                        if(isBoxValid(curTileId))color = 0xffd700;
                    }
                    else if(curTileId == -125) color = 0x00ffff;
                }
                else if(curTileId >= 32) {
                	color = 0x00ff00;
                }
                curTileId = -roleLayer[row*mapCol+col] - 1;
                // Slots 2 and up are NPCs or monsters; both hero slots are left out, and the hero
                // has its own blinking marker below.
                if(curTileId >= 2) {
	                if(mapRoles[curTileId].type == MapRole.MONSTER) color = 0xff0000;
	                else color = 0x00bfff;
                }
				if(color != 0)m.fillColorRect(col<<1, row<<1, 2, 2, color);
			}
		}
		if(M.timer%4 != 0) {
			m.fillColorRect( (mapRoles[0].col<<1)-1, (mapRoles[0].row<<1)-1, 4, 4, 0xff0000);
		}
		m.resetTranslate();
	}

	/**
	 * Does nothing when the type is unchanged, so re-entering a map with the same weather keeps
	 * its particles running.
	 */
	void initSceneShowType(int _sceneShowType) {
		if(sceneShowType == _sceneShowType) return;
		sceneShowType = _sceneShowType;
		switch(sceneShowType) {
		case SCENE_RIPPLE:
			sceneEffectData = new int[] {1, 2, 3, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -3, -2, -1};
			break;
		case SCENE_VIEW1:
		case SCENE_BEGIN:
			distantViewImg = MyImage.createImage("map/back1");
			break;
		case SCENE_VIEW2: distantViewImg = MyImage.createImage("map/back2");
			break;
		case SCENE_RAIN: initRain(30);
			break;
		case SCENE_BLOOD: initRain(20);
			break;
		case SCENE_THUNDER:
			initRain(50);
			lightningTimer = -40-M.getRandom(40);
			break;
		case SCENE_SNOW:
			sceneEffectData = new int[180];
			for(int i=sceneEffectData.length-6; i>=0; i-=6) initSnowParticle(i);
			break;
		}
	}
	
	// 初始化雪花
	void initSnowParticle(int i) {
		// Flakes spawn in map coordinates around the current view, slightly above it, with a
		// respawn depth up to one screen below their start.
		sceneEffectData[i] = M.getRandom(M.SCREEN_W) + viewPortX;
		sceneEffectData[i+1] = M.getRandom(M.SCREEN_H) + viewPortY - 20;
		sceneEffectData[i+2] = 2-M.getRandom(5);
		sceneEffectData[i+3] = 2+M.getRandom(2);
		sceneEffectData[i+4] = (M.getRandom(10)>2?2:1);
		sceneEffectData[i+5] = M.getRandom(M.SCREEN_H) + sceneEffectData[i+1];
	}
	
	/**
	 * Builds 2..5 random bolts; each starts at a random x and steps 2 pixels right three times out
	 * of four, otherwise 2 left, and drawScene draws each step 3 pixels lower.
	 */
	void createThunder() {
		int number = M.getRandom(4) + 2; // 轮廓的数目
		light = new int[number][];
		for(int i=0; i<number; i++) {
			int len = M.getRandom(30) + 30;
			light[i] = new int[len];
			light[i][0] = M.getRandom(M.SCREEN_W);
			for(int j=1; j<len; j++){
				light[i][j] = light[i][j-1] + (M.getRandom(4)>0?2:-2);
			}
		}
	}
	
	void drawRain() {
		g.setColor(sceneShowType==SCENE_BLOOD ? 0xdc223a : 0xffffff);
        // Drops occupy the first 5/6 of the array in 5-int slots (x, y, speed, length, respawn
        // depth); with 180 ints, slots start at 145 and step down to 0.
        int num = sceneEffectData.length/6*5;
		for(int i=num-5; i>=0; i-=5) {
			sceneEffectData[i] += wind;
			sceneEffectData[i+1] += sceneEffectData[i+2];
			int _x = sceneEffectData[i] - viewPortX;
			int _y = sceneEffectData[i+1] - viewPortY;
			int _size = sceneEffectData[i+3];
            if(_y > sceneEffectData[i+4] || _x < 0 || _x > M.SCREEN_W) initRainParticle(i);	// 初始化雨的位置
			g.drawLine(_x, _y, _x+wind, _y+_size);
			g.drawLine(_x-120, _y, _x-120+wind, _y+_size);
			g.drawLine(_x, _y-160, _x+wind, _y-160+_size);
		}
		// Blood rain keeps a fixed wind.
		if(sceneShowType != SCENE_BLOOD)checkWind();
	}
	
	void initRainParticle(int i) {
		// Drops spawn shifted against the wind by ten frames' drift so they blow into view.
		sceneEffectData[i] = M.getRandom(M.SCREEN_W) + viewPortX - (wind*10);	// 初始化雨的x坐标
		sceneEffectData[i+1] = M.getRandom(M.SCREEN_H) + viewPortY - 20;	// 初始化雨的y坐标
		sceneEffectData[i+2] = 4+M.getRandom(2);	// 初始化雨的速度
		sceneEffectData[i+3] = (M.getRandom(10)>6?7:4);			// 初始化雨的长度
		sceneEffectData[i+4] = M.getRandom(M.SCREEN_H) + sceneEffectData[i+1];
	}
    
    void initRippleParticle(int i) {
        sceneEffectData[i] = M.getRandom(M.SCREEN_W) + viewPortX;
        sceneEffectData[i+1] = M.getRandom(M.SCREEN_H) + viewPortY;
        sceneEffectData[i+2] = 0;
    }
	
	/**
	 * Allocates 6 ints per drop: 5 for the drop and the remaining sixth as 3-int ripples. For 30
	 * drops, 150 ints hold drops and 30 hold 10 ripples, whose random starting widths keep them
	 * out of step.
	 */
	void initRain(int _dropCount) {
		sceneEffectData = new int[_dropCount*6];
		_dropCount *= 5;
		for(int i=_dropCount-5; i>=0; i-=5) {
			initRainParticle(i);
		}
		for (int i = sceneEffectData.length-3; i >= _dropCount; i-=3) {
		    initRippleParticle(i);
            sceneEffectData[i+2] = M.getRandom(8);
        }
		wind = 5 - M.getRandom(11);
		windTimer = -80-M.getRandom(80);
	}
	/**
	 * Every 80..159 frames the wind changes by -1, 0 or +1, clamped to -5..5.
	 */
	void checkWind() {
		if(++windTimer > 0) {
			wind += 1-M.getRandom(3);
			if(wind > 5) wind = 5;
			else if(wind < -5)wind = -5;
			windTimer = -80-M.getRandom(80);
		}
	}


    /**
     * Shared hero anims loaded by the static block; initNpcRoleAnim clones them for roles with
     * anim id 0 or 1.
     */
    static Anim[] heroAnim = new Anim[2];
    int mapId;
    int musicId;
    /**
     * Number of mapRoles slots in use, always counting the two hero slots; clearMapNpc resets it
     * to 2.
     */
    int npcNum;
    int[] infoBarAlpha;
    /**
     * Tile that checkActive found for the current eventType.
     */
    int activeRow;
    int activeCol;
    MapRole activeNpc;
    /**
     * Bytes of curEvent still to run; 0 means no event is running, which controlTitle uses to
     * choose between scene and event.
     */
    int curEventLength;
    byte[][] gates;
    byte[][][] plots;
    /**
     * Position of the running event in plots; nextEvent jumps relative to taskIndex in bag
     * bagIndex.
     */
    int bagIndex;
    int taskIndex;
    /**
     * Frames the current command has run: nextCmd sets -1 and runEvent increments first, so each
     * command sees 0 on its first frame.
     */
    int cmdRunCount;
    int eventType; //0=null, 1=box, 2=gate, 3=npc event, 4=rest point
    byte plotTaskId;
    // fight interface
    FightRole[] heroPool;
    byte[] heroTeamState;
    /**
     * Templates for random battles, defined by event 20; initRandomBattle copies from it.
     */
    FightRole[] enemyPool;
    FightRole[] heros;
    FightRole[] enemies;
    // notice state
    Anim deadAnim;
    String[] popMessage;

    /**
     * Tiles the distant view at a quarter of the viewport speed in 80-pixel columns; at viewPortX
     * 400 the offset is (400 >> 2) % 80 = 20.
     */
    void fillDistantView() {
        int _w = 80;
        int _offx = (viewPortX >> 2) % _w;
        int _col = (M.SCREEN_W + _offx) / _w;
        if (sceneShowType == SCENE_VIEW2) {
            int _h = 114;
            int _offy = (viewPortY >> 2) % _h;
            int _row = (M.SCREEN_H + _offy) / _h;
            for (int i = _row; i >= 0; i--) {
                for (int j = _col; j >= 0; j--) {
                    M.g.drawImage(distantViewImg, j * _w - _offx, i * _h - _offy, 0);
                }
            }
        } else {
            int _offy = 34;
            m.fillScreen(0x6FBCEF);
            for (int i = _col; i >= 0; i--) {
                M.g.drawImage(distantViewImg, i * _w - _offx, _offy, 0);
            }
        }
    }

    /**
     * Centres the view on the focus role; drawBasicScene clamps the result to the map.
     */
    void followViewPort() {
        if (focusRole != null) {
            viewPortX = focusRole.p.x - M.SCREEN_Wh;
            viewPortY = focusRole.p.y - M.SCREEN_Hh;
        }
    }

    void resetViewPort() {
        followViewPort();
        // Putting the old viewport a full screen away makes the next drawBasicScene scroll case
        // cover the whole view, so everything is repainted.
        oldViewPortX = Math.max(viewPortX, 0) + M.SCREEN_W;
        oldViewPortY = Math.max(viewPortY, 0) + M.SCREEN_H;
    }

    void translateToViewPort() {
        g.translate(mapOffX - viewPortX, mapOffY - viewPortY);
    }

    /**
     * Moves the lead one tile. When blocked by a static prop (code below -40, or -129 off map) it
     * sidesteps toward a free tile next to the blocked one, so the hero slips around corners;
     * boxes and roles do not cause a sidestep.
     */
    void moveHero(int _direction) {
        curMapRole = mapRoles[0];
        curMapRole.setDirection(_direction);
        int _frontRow = curMapRole.getFrontRow();
        int _frontCol = curMapRole.getFrontCol();
        if (!moveRole(0, _direction) && getHitResult(_frontRow, _frontCol) < -40) {
            if (_direction < 2) {
                if (getHitResult(_frontRow, _frontCol + 1) >= 0) {
                    moveRole(0, M.DIR_RIGHT);
                } else if (getHitResult(_frontRow, _frontCol - 1) >= 0) {
                    moveRole(0, M.DIR_LEFT);
                }
            } else {
                if (getHitResult(_frontRow + 1, _frontCol) >= 0) {
                    moveRole(0, M.DIR_DOWN);
                } else if (getHitResult(_frontRow - 1, _frontCol) >= 0) {
                    moveRole(0, M.DIR_UP);
                }
            }
        }
        // Track points are recorded only on real steps, so the follower does not creep while the
        // hero pushes against a wall.
        if (curMapRole.isMove) {
            trackPoint[1].set(trackPoint[0]);
            trackPoint[0].set(curMapRole.p);
        }
        checkActive();
    }

    /**
     * Checks the tile under the lead hero: codes 1..31 search event bag code - 1 and 32..63 start
     * gate code - 32. Returns true when an event started.
     */
    boolean checkFoot() {
        int curTileId = dataLayer[curMapRole.row * mapCol + curMapRole.col];
        if (curTileId > 0) {
            if (curTileId < 32) {
                eventType = 0;
                return checkEventBags(curTileId - 1);
            }
            if (curTileId < 64) {
                eventType = EVENT_GATE;
                startEvent(0, gates[curTileId - 32]);
                return true;
            }
        }
        return false;
    }

    /**
     * True while the box is unopened; for code -38 it tests bit 2 of the current map's byte (shift
     * binds after the addition).
     */
    boolean isBoxValid(int curTileId) {
        return (boxValid[mapId - 1] & 1 << curTileId + 40) == 0;
    }

    /**
     * Returns -129 off the map; opened boxes read as 0. Any non-negative terrain code is replaced
     * by the roleLayer value, so the result is >= 0 only when the tile is free to enter, and -1 -
     * slot when a role stands there.
     */
    int getHitResult(int _row, int _col) {
        int curTileId = -129;
        if (_row >= 0 && _col >= 0 && _row < mapRow && _col < mapCol) {
            curTileId = dataLayer[_row * mapCol + _col];
            if (curTileId <= -33 && curTileId >= -40 && !isBoxValid(curTileId)) {
                curTileId = 0;
            }
            if (curTileId >= 0) {
                curTileId = roleLayer[_row * mapCol + _col];
            }
        }
        return curTileId;
    }

    /**
     * Scans the 3 by 3 tiles around the tile in front of the hero. The break ends only the current
     * row, so a hit in a later row replaces activeRow, activeCol and eventType.
     */
    void checkActive() {
        eventType = 0;
        int _frontRow = mapRoles[0].getFrontRow();
        int _frontCol = mapRoles[0].getFrontCol();
        for (int i = _frontRow - 1; i <= _frontRow + 1; i++) {
            for (int j = _frontCol - 1; j <= _frontCol + 1; j++) {
                if (i >= 0 && j >= 0 && i < mapRow && j < mapCol && checkHit(getHitResult(i, j))) {
                    activeRow = i;
                    activeCol = j;
                    break;
                }
            }
        }
    }

    /**
     * Shows the icon for what the hero faces (box, NPC with a name bar, save point), then paints
     * per-monster effects over slots 2 and up.
     */
    void drawActiveInfo() {
        switch (eventType) {
            case EVENT_BOX:
                if (!moodAnim.isPlay || moodAnim.actionId != 1) {
                    moodAnim.setActionCircle(1);
                }
                drawMood((activeCol << 4) + 8, (activeRow << 4) - 9);
                break;
            case EVENT_NPC:
                if (!moodAnim.isPlay || moodAnim.actionId != 4) {
                    moodAnim.setActionCircle(4);
                }
                drawMood(activeNpc);
                m.fillAlphaBack(infoBarAlpha, 0, 4, M.SCREEN_W, 24);
                m.drawColorRect(-1, 4, 241, 23, 0xEFD84C);
                g.setColor(0xFFFFFF);
                M.drawString(activeNpc.name, M.SCREEN_Wh, 26, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case EVENT_SAVE:
                if (!moodAnim.isPlay || moodAnim.actionId != 2) {
                    moodAnim.setActionCircle(2);
                }
                drawMood((activeCol << 4) + 8, (activeRow << 4) - 24);
                break;
        }
        if (eventType != 0) {
            moodAnim.update();
        }
        translateToViewPort();
        for (int i = 2; i < npcNum; i++) {
            if (monsterEffect[i] != null) {
                // The death puff is drawn at the monster's feet and other effects above its head.
                monsterEffect[i].paintUpdateIfPlay(mapRoles[i].p.x, mapRoles[i].p.y - (monsterEffect[i].equals(deadAnim) ? 0 : mapRoles[i].anim.h));
            }
        }
        m.resetTranslate();
    }

    /**
     * Classifies a getHitResult value. -3..-31 are roles in slots 2..30 (NPCs make the tile
     * active, monsters start a battle), -40..-33 are unopened boxes and -125 a save point.
     */
    boolean checkHit(int curTileId) {
        if (curTileId < -2 && curTileId > -32) {
            curTileId = -curTileId - 1;
            switch (mapRoles[curTileId].type) {
                case MapRole.sNPC:
                case MapRole.mNPC:
                    activeNpc = mapRoles[curTileId];
                    Anim _anim = activeNpc.anim;
                    // For anim id 66 an action below 8 is switched to a one-shot action derived
                    // from it, so that NPC animates when the hero comes near.
                    switch (activeNpc.animId) {
                        case 66:
                            if (_anim.actionId < 8) {
                                _anim.setActionOnce((_anim.actionId << 1) - 4);
                            }
                            break;
                    }
                    eventType = EVENT_NPC;
                    break;
                case MapRole.MONSTER:
                    return runIntoMonster(curTileId, true);
            }
            return true;
        } else if (curTileId <= -33 && curTileId >= -40) {
            if (isBoxValid(curTileId)) {
                eventType = EVENT_BOX;
                return true;
            }
        } else if (curTileId == -125) {
            eventType = EVENT_SAVE;
            return true;
        }
        return false;
    }

    /**
     * Acts on the active tile. Boxes are marked opened first, then the box types of every map are
     * scanned; if no unopened box of this type remains anywhere, title 1 + type is recorded before
     * the box event runs.
     */
    void fireHit() {
        switch (eventType) {
            case EVENT_BOX:
                int curTileId = dataLayer[activeRow * mapCol + activeCol];
                curTileId += 40;
                boxValid[mapId - 1] |= 1 << curTileId;
                byte[][] _boxes = null;
                try { // read box data
                    M.openInputStream("mapBoxesData.bin");
                    _boxes = M.readByteArray2D();
                    M.closeInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int _boxType = boxes[curTileId][0];
                for (int i = 0; i < _boxes.length; i++) {
                    for (int j = 0; j < _boxes[i].length; j++) {
                        // Byte i of boxValid belongs to map i + 1, matching boxValid[mapId - 1]
                        // above.
                        if ((boxValid[i] & 1 << j) == 0 && _boxes[i][j] == _boxType) {
                            _boxType = -1; // if there are another same kind valid box, then disable title
                            break;
                        }
                    }
                }
                if (_boxType >= 0) {
                    recordTitle(1 + _boxType);
                }
                startEvent(1, boxes[curTileId]);
                m.playSound(2);
                break;
            case EVENT_NPC:
                activeNpc.setDirection(mapRoles[0].getOppositeDirection());
                activeNpc.stop();
                checkEventBags(activeNpc.plotId);
                break;
            case EVENT_SAVE:
                // A save point runs the one-byte command 48, the save menu.
                startEvent(0, new byte[]{48});
                break;
        }
    }

    FightRole getHero(int _heroId) {
        for (int i = 0; i < heroPool.length; i++) {
            if (heroPool[i].id == _heroId) {
                return heroPool[i];
            }
        }
        return null;
    }

    /**
     * Adds the hero whose id is in curEvent[1] to the end of the party and makes it the map
     * follower.
     */
    void addHero() {
        int _length = heroPool.length;
        FightRole[] tempPool = new FightRole[_length + 1];
        System.arraycopy(heroPool, 0, tempPool, 0, _length);
        tempPool[_length] = new FightRole(curEvent[1]);
        heroPool = tempPool;
        heros = getAliveRole(heroPool);
        setFollowRole(MapRole.createHero(heroPool[_length]));
    }

    /**
     * Moves the lead, then the follower: whenever it is more than 24 pixels from the lead it heads
     * for the lead's previous step. Its row and column come from its pixels because it is not on
     * roleLayer.
     */
    void updateHero() {
        mapRoles[0].move();
        if (mapRoles[1] != null) {
            curMapRole = mapRoles[1];
            if (curMapRole.stepCounter == 0) {
                int _direction = -1;
                if (curMapRole.p.isAwayFrom(mapRoles[0].p, 12 << 1)) {
                    _direction = curMapRole.p.getDirectionTo(trackPoint[1]);
                    if (_direction >= 0) {
                        curMapRole.setDirection(_direction);
                        curMapRole.isMove = true;
                    }
                }
                if (_direction < 0) {
                    curMapRole.stop();
                }
            }
            curMapRole.move();
            curMapRole.row = curMapRole.p.y >> 4;
            curMapRole.col = curMapRole.p.x >> 4;
        }
    }

    /**
     * Stops only roles between tiles (stepCounter 0), so a step in progress finishes.
     */
    void stopHeros() {
        for (int i = 0; i < 2; i++) {
            if (mapRoles[i] != null && mapRoles[i].stepCounter == 0) {
                mapRoles[i].stop();
            }
        }
    }

    /**
     * Stops both heroes at once, mid-step included, used when a battle ends.
     */
    void forceStopHeros() {
        for (int i = 0; i < 2; i++) {
            if (mapRoles[i] != null) {
                mapRoles[i].forceStop();
                mapRoles[i].resetStep();
            }
        }
    }

    /**
     * Makes the hero with the given anim id the lead by swapping map slots 0 and 1 and the first
     * two heroPool entries; nothing happens when it already leads or there is no follower.
     */
    void setHeadHero(int _animId) {
        curMapRole = mapRoles[0];
        if (curMapRole.animId != _animId && mapRoles[1] != null) {
            clearRoleLocation(0);
            mapRoles[0] = mapRoles[1];
            mapRoles[1] = curMapRole;
            markRoleLocation(0);
            trackPoint[0].set(mapRoles[0].p);
            trackPoint[1].set(trackPoint[0]);
            if (heroPool.length > 1) {
                FightRole _tempRole = heroPool[0];
                heroPool[0] = heroPool[1];
                heroPool[1] = _tempRole;
            }
        }
    }

    void setFollowRole(MapRole _mapRole) {
        mapRoles[1] = _mapRole;
        keepHerosFollow();
    }

    /**
     * Puts the follower on the lead's tile and facing, and resets both track points so it does not
     * walk back to an old spot.
     */
    void keepHerosFollow() {
        if (mapRoles[1] != null) {
            mapRoles[1].initRowCol(mapRoles[0].row, mapRoles[0].col);
            mapRoles[1].setDirection(mapRoles[0].direction);
            trackPoint[0].set(mapRoles[0].p);
            trackPoint[1].set(trackPoint[0]);
        }
    }

    /**
     * Advances all map roles. Wandering NPCs move and turn at random when blocked. A monster with
     * a negative changeCounter is respawning (its death puff plays at -10 and it reappears at 0);
     * otherwise it chases the hero within 64 pixels, or, when invincible mode is on or the hero is
     * farther, walks back toward its spawn point.
     */
    void updateMapRole() {
        updateHero();
        for (int i = 2; i < npcNum; i++) {
            if (mapRoles[i] == null) {
                continue;
            }
            curMapRole = mapRoles[i];
            if (curMapRole.stepCounter == 0) {
                switch (curMapRole.type) {
                    case MapRole.mNPC:
                        if (curMapRole.changeCounter >= 0) {
                            curMapRole.checkAction();
                            if (curMapRole.direction < 4 && !moveRole(i, curMapRole.direction)) {
                                curMapRole.randomAction();
                            }
                        }
                        break;
                    case MapRole.MONSTER:
                        if (curMapRole.changeCounter < 0) {
                            if (++curMapRole.changeCounter == -10) {
                                monsterEffect[i] = deadAnim.cloneShared();
                                monsterEffect[i].setActionOnce(1);
                                continue;
                            } else if (curMapRole.changeCounter == 0) {
                                markRoleLocation(i);
                                curMapRole.checkAction();
                            }
                            continue;
                        }
                        int _direction = -1;
                        if (isSuper || curMapRole.p.isAwayFrom(mapRoles[0].p, 32 << 1)) {
                            curMapRole.step = 4;
                            curMapRole.checkAction();
                            if (curMapRole.p.isAwayFrom(curMapRole.p0, 32 << 1)) {
                                _direction = curMapRole.p.getDirectionTo(curMapRole.p0);
                            }
                        } else {
                            // Step 4 marks a calm monster; on the switch to chasing it shows the
                            // alert icon and moves at step 8.
                            if (curMapRole.step == 4) {
                                if (!moodAnim.equals(monsterEffect[i])) {
                                    monsterEffect[i] = moodAnim.cloneShared();
                                }
                                monsterEffect[i].setActionOnce(1);
                                curMapRole.step = 8;
                            }
                            _direction = curMapRole.p.getDirectionTo(mapRoles[0].p);
                        }
                        if (_direction < 0) {
                            _direction = curMapRole.direction;
                        }
                        if (_direction < 4 && !moveRole(i, _direction)) {
                            curMapRole.randomAction();
                        }
                        // A monster that started a battle ends the update for this frame.
                        if (gameState == GAME_BATTLE) {
                            return;
                        }
                        break;
                }
            }
            curMapRole.move();
        }
    }

    void clearRoleLocation(int _id) {
        if (_id != 1) {
            // Slot 1 (follower) is never written to roleLayer, so clearing and marking skip it.
            roleLayer[mapRoles[_id].row * mapCol + mapRoles[_id].col] = 0;
        }
    }

    void markRoleLocation(int _id) {
        if (_id != 1) {
            roleLayer[mapRoles[_id].row * mapCol + mapRoles[_id].col] = -1 - _id;
        }
    }

    /**
     * Moves curMapRole one tile in the given direction; callers must set curMapRole to
     * mapRoles[_id] first. A monster whose way is blocked by the hero (-1) starts a battle and
     * counts as moving.
     */
    boolean moveRole(int _id, int _direction) {
        curMapRole.setDirection(_direction);
        int curTileId = getHitResult(curMapRole.getFrontRow(), curMapRole.getFrontCol());
        if (curTileId >= 0) {
            clearRoleLocation(_id);
            curMapRole.setRowCol(curMapRole.getFrontRow(), curMapRole.getFrontCol());
            markRoleLocation(_id);
            curMapRole.isMove = true;
        } else if (curTileId == -1 && curMapRole.type == MapRole.MONSTER && runIntoMonster(_id, false)) {
            curMapRole.isMove = true;
        } else {
            curMapRole.stop();
        }
        return curMapRole.isMove;
    }

    /**
     * Steps a role one tile backwards, used to push the hero off a trigger tile so the trigger
     * does not fire again at once.
     */
    void moveRoleBack(int _id) {
        curMapRole = mapRoles[_id];
        clearRoleLocation(_id);
        curMapRole.setDirection(curMapRole.getOppositeDirection());
        curMapRole.initRowCol(curMapRole.getFrontRow(), curMapRole.getFrontCol());
        markRoleLocation(_id);
        if (_id == 0) {
            keepHerosFollow();
        }
    }

    void addMapNpc(MapRole _npc, int _actionId) {
        addMapRole(_npc);
        initNpcRoleAnim(npcNum - 1, _npc.animId);
        _npc.setDirection(_actionId);
    }

    /**
     * Anim ids 0 and 1 reuse the hero anims; other ids share frames with an earlier role of the
     * same id, and only load a new anim when none exists.
     */
    void initNpcRoleAnim(int _roleId, int _animId) {
        curMapRole = mapRoles[_roleId];
        if (_animId <= 1) {
            curMapRole.initAnim(heroAnim[_animId].cloneShared());
        } else {
            for (int i = npcNum - 2; i > 0; i--) {
                if (mapRoles[i] != null && mapRoles[i].animId == _animId) {
                    curMapRole.initAnim(mapRoles[i].anim.cloneShared());
                    return;
                }
            }
            curMapRole.initAnim(Anim.createRoleAnim(_animId, 0));
        }
    }

    /**
     * Anim id 59 is never placed on roleLayer, and an occupied tile keeps its occupant, so such
     * roles are drawn but not hit-tested.
     */
    void addMapRole(MapRole _mapRole) {
        mapRoles[npcNum] = _mapRole;
        if (_mapRole.animId != 59 && roleLayer[mapRoles[npcNum].row * mapCol + mapRoles[npcNum].col] == 0) {
            markRoleLocation(npcNum);
        }
        npcNum++;
    }

    void removeMapRole(int _roleId) {
        clearRoleLocation(_roleId);
        mapRoles[_roleId] = null;
        // Only empty slots at the end leave the count, so a removed middle slot stays a hole.
        while (npcNum > 2 && mapRoles[npcNum - 1] == null) {
            npcNum--;
        }
    }

    /**
     * Clears slots only; roleLayer keeps their marks, which readSceneData replaces with a fresh
     * array and event 59 clears first.
     */
    void clearMapNpc() {
        for (int i = 2; i < npcNum; i++) {
            mapRoles[i] = null;
            monsterEffect[i] = null;
        }
        npcNum = 2;
    }

    void checkSuper() {
        if (isSmsEnabled(BUY_SUPER)) {
            initSuperState(isSuper ? false : true);
        } else {
            popMessage(M.infoStr[106]);
        }
    }

    /**
     * Does nothing when switching off while already off; turning on creates the aura anim once.
     */
    void initSuperState(boolean _isSuper) {
        if (isSuper || _isSuper) {
            isSuper = _isSuper;
            if (isSuper && superAnim == null) {
                superAnim = new Anim("r75", 0, 0);
            }
        }
    }

    /**
     * Starts a battle when the hero touches a monster within 18 pixels, unless invincible or
     * already in a battle or event. The monster goes back to its spawn tile with a 120-frame
     * respawn countdown, and encounter counts 100, 200 and 400 earn titles 26, 27 and 28.
     */
    boolean runIntoMonster(int _roleId, boolean _isHeroAct) {
        if (isSuper || gameState == GAME_BATTLE || gameState == GAME_EVENT || mapRoles[_roleId].p.isAwayFrom(mapRoles[0].p, 18)) {
            return false;
        } else {
            checkTitleCounter(4, new int[]{100, 200, 400}, 26);
            if (monsterEffect[_roleId] != null) {
                monsterEffect[_roleId].isPlay = false;
            }
            mapRoles[_roleId].changeCounter = -120;
            mapRoles[_roleId].forceStop();
            clearRoleLocation(_roleId);
            mapRoles[_roleId].initRowCol(mapRoles[_roleId].p0.y>>4, mapRoles[_roleId].p0.x>>4);
            initRandomBattle();
            // True when the hero walked into the monster, so the heroes open the battle.
            isHeroAct = _isHeroAct;
            initBattleState(BATTLE_START);
            return true;
        }
    }

    /**
     * Picks 1 + getRandom(party size + 1) enemies from the pool, each a fresh copy.
     */
    void initRandomBattle() {
        enemies = new FightRole[1 + M.getRandom(heroPool.length + 1)];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = enemyPool[M.getRandom(enemyPool.length)].copyEnemy();
        }
        initGameState(GAME_BATTLE);
    }

    boolean checkEventBags(int _bagIndex) {
        if (_bagIndex < plots.length && _bagIndex >= 0) {
            bagIndex = _bagIndex;
            return checkEventBag(plots[bagIndex], 0);
        }
        return false;
    }

    /**
     * Runs the first event from _start whose task id is -1, or whose task counter equals its byte
     * 1. A task event moves the counter to its byte 2 at once and starts at byte 3; an
     * unconditional one starts at byte 1.
     */
    boolean checkEventBag(byte[][] _bags, int _start) {
        taskIndex = _start;
        while (taskIndex < _bags.length) {
            byte[] _curEvent = _bags[taskIndex];
            plotTaskId = _curEvent[0];
            if (plotTaskId == -1) {
                startEvent(1, _curEvent);
                return true;
            } else if (plotTaskId >= 0 && plotIndices[plotTaskId] == _curEvent[1]) {
                plotIndices[plotTaskId] = _curEvent[2];
                startEvent(3, _curEvent);
                return true;
            }
            taskIndex++;
        }
        return false;
    }

    /**
     * Copies the event into curEvent, enters GAME_EVENT and drops the _startIndex header bytes,
     * which runs the first command in the same frame.
     */
    void startEvent(int _startIndex, byte[] _event) {
        if (_event[0] >= 0) {
            plotTaskId = _event[0];
        }
        curEventLength = _event.length;
        System.arraycopy(_event, 0, curEvent, 0, curEventLength);
        initGameState(GAME_EVENT);
        stopHeros();
        nextRun(_startIndex);
    }

    /**
     * Leaves the running event for another in the same bag. The current task counter goes back to
     * the event's byte 1 unless command 66 asked for the jump, so a branch cancels the advance; 0
     * ends the event, and any other count starts the event that many places later without testing
     * its condition.
     */
    void nextEvent(int _jumpNum) {
        byte[] _curEvent = plots[bagIndex][taskIndex];
        if (_curEvent[0] >= 0 && curEvent[0] != 66) {
            plotIndices[_curEvent[0]] = _curEvent[1];
        }
        if (_jumpNum == 0) {
            endEvent();
        } else {
            _curEvent = plots[bagIndex][taskIndex += _jumpNum];
            if (_curEvent[0] < 0) {
                startEvent(1, _curEvent);
            } else {
                plotIndices[_curEvent[0]] = _curEvent[2];
                startEvent(3, _curEvent);
            }
        }
    }

    /**
     * eventType 0 (floor trigger or map entry) continues with the next matching event in the same
     * bag, so such events chain. Box, gate, NPC and save events, and command 47, finish here and
     * hand control back to the map.
     */
    void endEvent() {
        if (eventType != 0 || !checkEventBag(plots[bagIndex], ++taskIndex)) {
            focusRole = mapRoles[0];
            curEventLength = 0;
            checkActive();
            m.initMusic(musicId);
            checkTitlePrompt();
        }
    }

    /**
     * Drops the finished command's bytes and ends the event when nothing is left. Keys pressed on
     * this frame are cleared so one press does not also act on the next command.
     */
    boolean nextCmd(int _cmdLength) {
        cmdRunCount = -1;
        if (_cmdLength >= curEventLength) {
            endEvent();
            return false;
        }
        curEventLength -= _cmdLength;
        System.arraycopy(curEvent, _cmdLength, curEvent, 0, curEventLength);
        if (m.IsKeyOK() | m.IsKeyCancel() | m.IsKeyFire()) {
            m.ClearKey();
        }
        return true;
    }

    void nextRun(int _cmdLength) {
        if (nextCmd(_cmdLength)) {
            runEvent();
        }
    }


	int myMoney;
	String[] words;
	Image plotImg;
	Anim plotAnim;
	int argIndex;
	Anim mapMonsterAni;
	/**
	 * Row 0 holds titles and row 1 details; columns below TASK_NUM are tasks and later columns are
	 * hints appended by event 43.
	 */
	String[][] plotReminds;
	/**
	 * Bit per task set once its goods are all in the bag, so the "ready" notice from increaseGoods
	 * appears once.
	 */
	int goodsEnoughRecord;
	/**
	 * Map id marked with a cue on the big map.
	 */
	int plotMapRemind;
	/**
	 * Bit per level reminder already shown by event 89.
	 */
	short plotLevRemind;
	int startX;
	int startY;
	/**
	 * Text paging state: 0 typing, 1 show the page at once, 2 page complete and waiting for a key.
	 */
	int showState;
	int bonusExp;
	int bonusMoney;
	boolean isWin;
	/**
	 * Battle flags set by events 24 and 25 and cleared by endBattle.
	 */
	boolean canLose;
	boolean noEscape;
	int listBackX;
	int listBackY;
	int listBackH;
	int listCurRow;
	int listIndex;
	int listLength;
	int messageType;
	int bigMapId;
	String[] goodsName;
	String[] skillName;

	/**
	 * Runs one frame of the current event command, chosen by curEvent[0]. A command ends through
	 * nextRun (which runs the next command in the same frame) or nextCmd (next frame), passing its
	 * own byte length; many commands set up on cmdRunCount 0.
	 */
	void runEvent() {
		if (m.appState != m.APP_GAME) {
			return;
		}
		cmdRunCount++;
		int _x, _y, _grey;
		switch (curEvent[0]) {
		case 0: // 选择分支
			// Bytes 1..3 are role slot, box position and mood, and byte 4 the word id.
			if (!showDialog(curEvent[1], curEvent[2], curEvent[3], 4)) {
				nextRun(5);
			}
			m.resetTranslate();
			break;
		case 1: // 分页对白
			if (cmdRunCount == 0) {
				m.initPageStrings(getWord(1), 208, 2);
			}
			drawScene();
			m.fillColorRect(0, 268, M.SCREEN_W, 52, 0);
			g.setColor(0xffffff);
			m.drawPageStrings(16, 272, 24);
			if (m.IsKeyFire()) {
				// Fire turns the page, and the last page ends the command.
				if (++m.pageIndex >= m.pageTotal) {
					nextRun(2);
				}
			}
			break;
		case 2: // 弹出对白
			if (!drawPlotMessage(getWord(1))) {
				nextRun(2);
			}
			break;
		case 3: // 心情动画
			// Consecutive mood commands with the same mood merge so every listed role shows it
			// together; plotArgs then holds (role, mood) pairs.
			if (isArgAddEnd(3, isNextCmdArgEqual(3, 2))) {
				if (cmdRunCount == 0) {
					moodAnim.setActionOnce(curEvent[2]);
				}
				drawScene();
				for (int i = argIndex - 2; i >= 0; i -= 2) {
					drawMood(mapRoles[plotArgs[i]]);
				}
				moodAnim.update();
				if (!moodAnim.isPlay) {
					argIndex = 0;
					nextRun(3);
				}
			}
			break;
		case 4: {// 滚动字幕
			// Typed text drawn char by char: m.counter grows 1 every two frames (2 per frame with
			// fire held) and caps how many chars are drawn. When the screen fills, charIndex jumps
			// to the start of the second line, scrolling by one line, and after the last char it
			// waits 20 frames or fire.
			int MaxRow = (M.SCREEN_H / m.FONT_H) - 2;
			if (cmdRunCount == 0) {
				charIndex = 0;
				m.counter = 0;
				m.initCurStrings(getWord(1), 200);
				startX = m.curStringsNum == 1 ? M.SCREEN_Wh - M.FONT.stringWidth(m.curStrings[0])/2 : 20;
				startY = M.SCREEN_Hh - Math.min(MaxRow, m.curStringsNum) * m.FONT_H / 2;
			}
			if (showState == 2) {
				if (m.IsKeyFire() || ++m.counter > 20) {
					showState = 0;
					m.counter = 0;
					charIndex = -5;
					nextRun(2);
				}
				break;
			}
			m.fillBlackScreen();
			g.setColor(0xFFFFFF);
			int _curIndex = charIndex, _lineCount = 0, _add = m.curStringsNum == 1 ? 0 : m.FONT_W * 2, _firstEnd = 0, _length = getWord(1).length();

			if (m.IsKeyHold(m.KeyFire)) {
				m.counter += 2;
			} else if (cmdRunCount % 2 == 0) {
				m.counter++;
			}
			do {
				char ch = getWord(1).charAt(_curIndex);
				if (ch == '\n' || _add >= M.SCREEN_W - startX * 2) {
					_add = ch == '\n' ? m.FONT_W * 2 : 0;
					_curIndex -= ch == '\n' ? 0 : 1;
					if (++_lineCount == 1) {
						_firstEnd = _curIndex;
					}
				} else {
					M.drawChar(ch, startX + _add, startY + _lineCount*m.FONT_H, 0);
					_add += M.FONT.charWidth(ch);
				}
				_curIndex++;
				if (_lineCount == MaxRow) {
					charIndex = _firstEnd + 1;
					break;
				} else if (_curIndex == _length) {
					showState = 2;
					m.counter = 0;
					break;
				}
			} while (_curIndex < m.counter);
			break;
		}
		case 5:// 大地图
			bigMapId = curEvent[1];
			nextRun(2);
			break;
		case 6:// 记录像素坐标参数
			// Stores the pixel centre-bottom of tile (row byte 1, column byte 2): x = 8 + col *
			// 16, y = 16 + row * 16.
			plotArgs[argIndex++] = 8 + (curEvent[2] << 4);
			plotArgs[argIndex++] = 16 + (curEvent[1] << 4);
			nextRun(3);
			break;
		case 7:// 播 放动画
			if (cmdRunCount == 0) {
				plotAnim = new Anim(getWord(1), curEvent[2], 1);
			}
			drawScene();
			translateToViewPort();
			for (int i = argIndex - 2; i >= 0; i -= 2) {
				plotAnim.paint(plotArgs[i], plotArgs[i + 1], curEvent[3] == 1);
			}
			m.resetTranslate();
			plotAnim.update();
			if (!plotAnim.isPlay) {
				plotAnim = null;
				argIndex = 0;
				// nextCmd, not nextRun, so the next command starts on the next frame.
				nextCmd(4);
			}
			break;
		case 8:// 屏幕闪烁
			int[] _colors = { 0xffffff, 0xff0000 };
			// Alternates a full-screen colour with the scene for six frames.
			if (cmdRunCount % 2 == 0) {
				m.fillScreen(_colors[curEvent[1]]);
			} else {
				drawScene();
			}
			if (cmdRunCount > 4) {
				nextRun(2);
			}
			break;
		case 9:// 自动存档
			saveGame();
			M.setData[4]++;
			m.saveSet();
			m.initAppState(m.APP_BACK);
			m.fillBlackScreen();
			break;
		case 10:// 音乐控制
			if (curEvent[1] == 0) {
				m.closeMusic();
			} else {
				m.initMusic(curEvent[1]);
			}
			nextRun(2);
			break;
		case 11:// 属性加强
			// Attribute gain is byte 3 times 50, applied after the message closes.
			if (!drawPlotMessage(getHero(curEvent[1]).name + m.amendStr(M.infoStr[31 + curEvent[2]], curEvent[3] * 50))) {
				getHero(curEvent[1]).attribute[curEvent[2]] += curEvent[3] * 50;
				nextRun(4);
			}
			break;
		case 12:// 获取经验
			// Experience is byte 2 times 50; hero byte 0x02 gives it to every hero.
			bonusExp = curEvent[2] * 50;
			if (!drawPlotMessage(M.infoStr[25] + bonusExp + M.infoStr[27])) {
				for (int i = 0; i < heroPool.length; i++) {
					if (curEvent[1] == 0x02 || curEvent[1] == heroPool[i].id) {
						heroPool[i].addExp(bonusExp);
						heroPool[i].checkPower();
					}
				}
				nextRun(3);
			}
			break;
		case 13:// 学习技能
			if (!drawPlotMessage(M.infoStr[28] + skillName[curEvent[2]])) {
				getHero(curEvent[1]).learnSkill(curEvent[2]);
				nextRun(3);
			}
			break;
		case 14:// 得到物品
			// Goods id is read unsigned; the count suffix shows only for more than one item.
			if (!drawPlotMessage(M.infoStr[25] + goodsName[curEvent[1] & 0xff]+ (curEvent[2] > 1 ? "×" + curEvent[2] : ""))) {
				increaseGoods(curEvent[1], curEvent[2]);
				nextRun(3);
			}
			break;
		case 15:// 获取金钱
			// Money is byte 1 read unsigned, times 50.
			bonusMoney = (curEvent[1] & 0xff) * 50;
			if (!drawPlotMessage(M.infoStr[25] + bonusMoney + M.infoStr[26])) {
				myMoney += bonusMoney;
				nextRun(2);
			}
			break;
		case 16:// 伤好如初
			if (!drawPlotMessage(M.infoStr[80])) {
				for (int i = 0; i < heroPool.length; i++) {
					// Effect 7 is one of the two revive effects (see isRevive), so the alive list
					// is rebuilt afterwards.
					heroPool[i].resume(7, 100);
				}
				heros = getAliveRole(heroPool);
				nextRun(1);
			}
			break;
		case 17:// 进入事件地图
			moveRoleBack(0);
			// Records where to return: the current map and the hero's tile after stepping back off
			// the trigger.
			customMapData[0] = (byte) mapId;
			customMapData[1] = (byte) curMapRole.row;
			customMapData[2] = (byte) curMapRole.col;
			customMapData[3] = (byte) (curEvent[4] + 1);

			moveRoleBack(0);
			changeMap(curEvent[1], curEvent[2], curEvent[3]);
			break;
		case 18:
			changeMap(customMapData[0], customMapData[1], customMapData[2]);
			break;
		case 19:// 地图切换
			// On one map and plot step, popSMS(BUY_CHECK) may interrupt; backToLastState later
			// performs or cancels the map change from the same curEvent bytes.
			if (mapId == 33 && curEvent[1] == 3 && plotIndices[0] == 15&& popSMS(BUY_CHECK)) {
				return;
			}
			changeMap(curEvent[1], curEvent[2], curEvent[3]);
			break;
		case 20:// 敌人定义
			if (isArgAddEnd(2, true)) {
				enemyPool = new FightRole[argIndex];
				for (int i = 0; i < argIndex; i++) {
					// Enemy ids are stored negated, so template id n becomes FightRole(-n).
					enemyPool[i] = new FightRole(-plotArgs[i]);
				}
				argIndex = 0;
				nextRun(2);
			}
			break;
		case 21:// 怪物动画
			mapMonsterAni = Anim.createRoleAnim(curEvent[1], 0);
			nextRun(2);
			break;
		case 22:// 怪物上图
			addMapRole(MapRole.createMonster(mapMonsterAni.clone(), curEvent[1], curEvent[2]));
			nextRun(3);
			break;
		case 23:// 随机战斗
			// Drops this command before the battle, so when endBattle hands back to GAME_EVENT the
			// event resumes at the next command.
			nextCmd(1);
			initRandomBattle();
			isHeroAct = false;
			nextHeroAct();
			break;
		case 24:// 可输战斗
			canLose = true;
			nextRun(1);
			break;
		case 25:// 固定战斗
			if (isArgAddEnd(2, true)) {
				enemies = new FightRole[argIndex];
				for (int i = 0; i < argIndex; i++) {
					// Arguments are read unsigned before negation, allowing ids up to 255.
					enemies[i] = new FightRole(-(plotArgs[i] & 0xff));
					enemies[i].checkLevelUp(5);
				}
				argIndex = 0;
				nextCmd(2);
				noEscape = true;
				initGameState(GAME_BATTLE);
				nextHeroAct();
			}
			break;
		case 26:// 战斗判断
			// A win continues with the next command; a loss jumps to the next event in the bag.
			if (isWin) {
				nextRun(1);
			} else {
				nextEvent(1);
			}
			break;
		case 27: // 怪物NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[3], MapRole.sNPC,	curEvent[2], curEvent[4], curEvent[5]), curEvent[6]);
			nextRun(7);
			break;
		case 28:// 动画NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[3], MapRole.mNPC, curEvent[2], curEvent[4], curEvent[5]), curEvent[6]);
			nextRun(7);
			break;
		case 29:// 普通NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[2], MapRole.sNPC, -1, curEvent[3], curEvent[4]), curEvent[5]);
			nextRun(6);
			break;
		case 30:// 删除NPC
			removeMapRole(curEvent[1]);
			nextRun(2);
			break;
		case 31:// 寻径移动/走到某点
			// Merges consecutive path commands for different roles so they walk together; a
			// following move for the same role waits, since isNextCmdArgEqual(4, 1) blocks the
			// merge. Each move is a (role, row, column) triple.
			if (isArgAddEnd(4, isNextCmdArgEqual(4, 1) ? false : true)) {
				drawScene();
				counter = 0;
				for (int i = argIndex - 3; i >= 0; i -= 3) {
					if (moveRole(plotArgs[i], plotArgs[i + 1], plotArgs[i + 2], true)) {
						counter++;
					}
				}
				// The command ends only when no listed role is still moving.
				if (counter == 0) {
					argIndex = 0;
					nextRun(4);
				}
			}
			break;
		case 32:// 角色瞬移
			int _roleId = curEvent[1];
			if (mapRoles[_roleId] != null) {
				clearRoleLocation(_roleId);
				mapRoles[_roleId].initRowCol(curEvent[2], curEvent[3]);
				markRoleLocation(_roleId);
				mapRoles[_roleId].forceStop();
				if (mapRoles[_roleId] == focusRole) {
					resetViewPort();
				}
			}
			nextRun(4);
			break;
		case 33:// 地图定格动画
			// Frame animations merge like moves; each triple is (role, action, loop count), and
			// the command waits while any listed anim with loops left is playing.
			if (isArgAddEnd(4, isNextCmdArgEqual(4, 1) ? false : curEvent[3] == 0 ? false : true)) {
				if (cmdRunCount == 0) {
					// 主角NPC 动作 循环次数
					for (int i = argIndex - 3; i >= 0; i -= 3) {
						mapRoles[plotArgs[i]].anim.setAction(plotArgs[i + 1], plotArgs[i + 2]);
					}
				}
				if (argIndex > 3 || curEvent[3] != 0) {
					drawScene();
				}
				for (int i = argIndex - 3; i >= 0; i -= 3) {
					if (mapRoles[plotArgs[i]].anim.loopCount > 0&& mapRoles[plotArgs[i]].anim.isPlay) {
						return;
					}
				}
				argIndex = 0;
				nextRun(4);
			}
			break;
		case 34:// 再加战士
			addHero();
			// 加强等级
			heroPool[heroPool.length - 1].levelUp(curEvent[2]);
			if (curEvent[1] == 0) {
				if (mapId == 54 || mapId == 36) {
					initWearWeapon(0, 1);
				}
				if (mapId == 27) {
					initWearWeapon(0, 2);
				}
			}
			nextRun(3);
			break;
		case 35:// 再加主角
			addHero();
			try {
				m.openRecordStore();
				// Reloads the returning hero's record saved when it left in event 36.
				heroPool[heroPool.length - 1].loadHero();
				m.closeRecordStore();
				changeWeapon(heroPool[heroPool.length - 1], wearEquips[curEvent[1]][0]);
			} catch (Exception ex) {
			}
			nextRun(2);
			break;
		case 36:// 离开小队
			FightRole[] tempPool = new FightRole[heroPool.length - 1];
			// Every hero is healed and refreshed; the leaving hero's state goes to its record so
			// event 35 can restore it.
			for (int i = 0, j = 0; i < heroPool.length; i++) {
				heroPool[i].resume(7, 100);
				heroPool[i].checkPower();
				if (heroPool[i].id != curEvent[1]) {
					tempPool[j++] = heroPool[i];
				} else {
					try {
						m.openRecordStore();
						heroPool[i].saveHero();
						m.closeRecordStore();
					} catch (Exception ex) {
					}
				}
			}
			heroPool = tempPool;
			heros = heroPool;
			removeMapRole(1);
			nextRun(2);
			break;
		case 37:// 视点移动
			// Pans the view by byte 3 pixels per frame toward the tile centred by adaptViewPort, x
			// before y, until the view's tile equals the target.
			int row = adaptViewPort(curEvent[1], mapRow, M.VIEW_ROWS);
			int col = adaptViewPort(curEvent[2], mapCol, M.VIEW_COLS);
			drawScene();
			if ((viewPortX >> 4) < col) {
				viewPortX += curEvent[3];
			} else if ((viewPortX >> 4) > col) {
				viewPortX -= curEvent[3];
			} else if ((viewPortY >> 4) > row) {
				viewPortY -= curEvent[3];
			} else if ((viewPortY >> 4) < row) {
				viewPortY += curEvent[3];
			} else {
				nextRun(4);
			}
			break;
		case 38:// 视点复位
			viewPortY = adaptViewPort(curEvent[1], mapRow, M.VIEW_ROWS) << 4;
			viewPortX = adaptViewPort(curEvent[2], mapCol, M.VIEW_COLS) << 4;
			// Old viewport a screen away forces a full terrain redraw.
			oldViewPortX = viewPortX + M.SCREEN_W;
			oldViewPortY = viewPortY + M.SCREEN_H;
			nextRun(3);
			break;
		case 39:// 进入商店
			// Shop ids below 2 become negative and pick a shop type directly (see enterShop).
			enterShop(curEvent[1] - 2);
			break;
		case 40:
			if (cmdRunCount == 0) {
				initConfirm(getWord(1));
			}
			drawScene();
			checkMessageEnd();
			if (isKeyConfirm()) {
				nextRun(3);
			} else if (m.IsKeyCancel()) {
				// Cancel jumps byte 2 events ahead.
				nextEvent(curEvent[2]);
			}
			break;
		case 41:// 列表选项
			// Each list row is a (word id, jump count) pair; fire jumps by the selected row's
			// count.
			if (isArgAddEnd(3, true)) {
				if (cmdRunCount == 0) {
					int _length = argIndex / 2;
					int _h = (28 * _length + 24);
					int _y1 = M.SCREEN_Hh - _h / 2;
					initListUI(20, _y1, _h, _length, 28);
					initListDataInTurn(_length);
				}
				drawScene();
				m.drawSystemPromptBack(listBackX - 12, listBackY, listBackH);
				listIndex = m.moveIndexUoD(listIndex, listLength);
				drawListUI2();
				while (isDrawList()) {
					M.drawBoundedStr(words[plotArgs[listCurRow * 2] & 0xff], listBackX + 24, getListItemY(true), 0x24);
					listCurRow++;
				}
				if (m.IsKeyFire()) {
					argIndex = 0;
					nextEvent(plotArgs[listIndex * 2 + 1]);
				}
			}
			break;
		case 42:// 任务分支
			// Continues when the task counter has reached byte 2, otherwise jumps byte 3 events.
			if (plotIndices[curEvent[1]] >= curEvent[2]) {
				nextRun(4);
			} else {
				nextEvent(curEvent[3]);
			}
			break;
		case 43:// 提示
			if (!drawPlotMessage(M.infoStr[81])) {
				String[][] _temp = plotReminds;
				int _length = plotReminds[0].length;
				// Appends one column holding the hint title and detail from words 1 and 2.
				plotReminds = new String[2][_length + 1];
				for (int i = 0; i < 2; i++) {
					System.arraycopy(_temp[i], 0, plotReminds[i], 0, _length);
					plotReminds[i][_length] = getWord(i + 1);
				}
				if (_length > TASK_NUM) {
					plotReminds[0][_length - 1] += M.infoStr[130];
				}
				_temp = null;
				plotMapRemind = curEvent[3];
				nextRun(4);
			}
			break;
		case 44:// 随机分支
			// Jumps 1..n events ahead at random, n being byte 1.
			nextEvent(M.getRandom(curEvent[1]) + 1);
			break;
		case 45:// 场景效果
			initSceneShowType(curEvent[1]);
			nextRun(2);
			break;
		case 46:// 效果等待
			drawScene();
			if (cmdRunCount >= curEvent[1]) {
				nextRun(2);
			}
			break;
		case 47:// 循环结束
			// -1 stops endEvent from chaining into further events of the bag.
			eventType = -1;
			endEvent();
			break;
		case 48:// 呼出菜单
			if (cmdRunCount == 0) {
				initMenuState(MENU_SAVE);
			}
			drawScene();
			controlMenu();
			if (m.IsKeyCancel() || isKeyConfirm()) {
				endEvent();
			}
			break;
		case 49:// 跟焦点
			focusRole = mapRoles[curEvent[1]];
			resetViewPort();
			nextRun(2);
			break;
		case 50:// 步法变更
			mapRoles[curEvent[1]].step = curEvent[2];
			nextRun(3);
			break;
		case 51:// 打字效果
		{
			m.fillBlackScreen();
			M.setStrDecorate(0xb2e05e, 0x012f3e);
			int _colCount = 0, _rowCount = 0, _length = getWord(1).length();
			// Types one more char each frame, rows 20 pixels apart, with a pause after every frame
			// and a longer one once all chars show.
			for (int n = 0; n < _length && n < cmdRunCount; n++) {
				char ch = getWord(1).charAt(n);
				if (ch == '\n') {
					_colCount = 0;
					_rowCount += m.FONT_H + 2;
				} else {
					m.drawShadowCh(ch, 60 + _colCount, 80 + _rowCount, 0x21);
					_colCount += m.FONT_W + 2;
				}
			}
			m.pause(0x96);
			if (cmdRunCount > _length) {
				m.pause(0x5dc);
				nextRun(2);
			}
			break;
		}
		case 54:// 开门/钩
			// Writes a new dataLayer code: byte 1 offset into the box, building or entity range,
			// at row byte 2, column byte 3.
			dataLayer[curEvent[2] * mapCol + curEvent[3]] = (byte) (curEvent[1] - 40);
			nextRun(4);
			break;
		case 55:// 关门
			dataLayer[curEvent[2] * mapCol + curEvent[3]] = (byte) (curEvent[1] - 104);
			nextRun(4);
			break;
		case 56:// 障碍物
			dataLayer[curEvent[2] * mapCol + curEvent[3]] = (byte) (curEvent[1] - 56);
			nextRun(4);
			break;
		case 57:// 游戏字母
			if (cmdRunCount == 0) {
				m.initCurStrings(getWord(1), 220);
			}
			drawScene();
			g.setClip(0, 160, M.SCREEN_W, 100);
			g.setColor(0xff0000);
			_x = M.SCREEN_Wh - (m.FONT_W * 7 / 2);
			// Scrolls the text up 2 pixels per frame until index passes 100 or fire is held.
			_y = 260 - ++index * 2;
			M.setStrDecorate(0xb2e05e, 0x012f3e);
			for (int i = 0; i < m.curStringsNum; i++) {
				M.drawBoundedStr(m.curStrings[i], _x, (_y + i * 24), 0);
			}
			if (m.IsKeyHold(m.KeyFire) || index > 100) {
				index = 0;
				nextRun(2);
			}
			break;
		case 58:// 移动触发角色
			// Places the role at its target, then moves it to the first free column of the view's
			// bottom row (or the map's last row).
			curMapRole = mapRoles[curEvent[1]];
			clearRoleLocation(curEvent[1]);
			curMapRole.initRowCol(curEvent[2], curEvent[3]);
			if (curMapRole == (focusRole)) {
				resetViewPort();
			}
			int _row = Math.min((viewPortY >> 4) + M.VIEW_ROWS, mapRow - 1);
			int _col;
			for (_col = viewPortX >> 4; _col < mapCol; _col++) {
				if (roleLayer[_row * mapCol + _col] == 0) {
					break;
				}
			}
			curMapRole.setRowCol(_row, _col);
			markRoleLocation(curEvent[1]);
			curMapRole.forceStop();
			nextRun(4);
			break;
		case 59:// 清除NPC
			// Roles 0 and 1 are kept. Removal starts at index 2; a slot emptied by event 30 is skipped.
			for (int i = 2; i < npcNum; i++) {
				if (mapRoles[i] != null) {
					clearRoleLocation(i);
				}
			}
			clearMapNpc();
			nextRun(1);
			break;
		case 60:// 转向
			mapRoles[curEvent[1]].direction = 0;
			mapRoles[curEvent[1]].setDirection(curEvent[2] + 4);
			nextRun(3);
			break;
		case 61:// 隐藏NPC
			clearRoleLocation(curEvent[1]);
			if (curEvent[1] == 1) {
				// Row -1 never matches a drawn row, so the follower disappears without leaving the
				// party.
				mapRoles[1].row = -1;
			}
			nextRun(2);
			break;
		case 62:// 抚摸
			if (cmdRunCount == 0) {
				// The petting and bridge mini games run their own control and drawing each frame
				// and end the command themselves.
				startFondle();
			}
			controlFondle();

			drawFondle();
			break;
		case 63:// 吊桥
			if (cmdRunCount == 0) {
				startBridge(curEvent[1]);
			}
			controlBridge();
			drawBridge();
			break;
		case 64:
			setHeadHero(curEvent[1]);
			nextRun(2);
			break;
		case 65: {
			clearRoleLocation(0);
			mapRoles[0].initRowCol(curEvent[1], curEvent[2]);
			markRoleLocation(0);
			stopHeros();
			keepHerosFollow();
			resetViewPort();
			nextRun(4);
			break;
		}
		case 66:
			nextEvent(curEvent[1]);
			break;
		case 67:// 黑屏拉幕
			if (cmdRunCount == 0) {
				m.forceRepaints();
			}
			// Black curtain sweeping right 24 pixels per frame for ten frames.
			_x = cmdRunCount * 24;
			m.fillColorRect(_x - M.SCREEN_W, 0, M.SCREEN_W, M.SCREEN_H, 0);// 上
			m.fillColorRect(_x + 4, 0, 8, M.SCREEN_H, 0);// 实
			m.fillColorRect(_x + 20, 0, 4, M.SCREEN_H, 0);// 虚
			if (cmdRunCount >= 10) {
				nextCmd(1);
			}
			break;
		case 68:// 开幕
			drawScene();
			if (cmdRunCount == 0) {
				m.forceRepaints();
			}
			_x = cmdRunCount * 24;
			m.fillColorRect(_x - 24, 0, 4, M.SCREEN_H, 0);
			m.fillColorRect(_x - 12, 0, 8, M.SCREEN_H, 0);
			m.fillColorRect(_x, 0, M.SCREEN_W, M.SCREEN_H, 0);// 黑
			if (cmdRunCount >= 10) {
				nextCmd(1);
			}
			break;
		case 69:// 检测银子
			bonusMoney = curEvent[1] * 50;
			if (myMoney >= bonusMoney) {
				myMoney -= bonusMoney;
				nextRun(2);
			} else {
				nextEvent(curEvent[2]);
			}
			break;
		case 70:// 片尾乱序
			m.fillBlackScreen();
			// index picks one of seven portrait paths, each run for 30 frames; path 6 fades in
			// over its first ten frames and every path fades out over frames 20..30. Eight cycles
			// in all, after which the info bar alpha is restored.
			switch (index) {
			case 0:
				portraitAni[1].drawFrame(0, -36 + 6 * cmdRunCount, 257 - 3 * cmdRunCount);
				break;
			case 1:
				portraitAni[1].drawFrame(3, 276 - 6 * cmdRunCount, 102 + 3 * cmdRunCount);
				break;
			case 2:
				portraitAni[1].drawFrame(5, 275 - 5 * cmdRunCount, 333 - 5 * cmdRunCount);
				break;
			case 3:
				portraitAni[1].drawFrame(1, -35 + 5 * cmdRunCount, 25 + 5 * cmdRunCount);
				break;
			case 4:
				portraitAni[1].drawFrame(6, 2 + 3 * cmdRunCount, 416 - 6 * cmdRunCount);
				break;
			case 5:
				portraitAni[1].drawFrame(2, 209 - 3 * cmdRunCount, 0 + 6 * cmdRunCount);
				break;
			case 6:
				portraitAni[1].drawFrame(4, 96, 208);
				if (cmdRunCount < 10) {
					m.setAlphaBack(infoBarAlpha, (10 - cmdRunCount) * 255/10 << 24);
					m.fillAlphaScreen(infoBarAlpha);
				}
				break;
			}
			if (cmdRunCount >= 20) {
				m.setAlphaBack(infoBarAlpha, (cmdRunCount - 20) * 255/10 << 24);
				m.fillAlphaScreen(infoBarAlpha);
			}
			if (cmdRunCount >= 30) {
				cmdRunCount = 0;
				if (++index >= 8) {
					m.setAlphaBack(infoBarAlpha, 0x8809446c);
					index = 0;
					nextRun(1);
				}
			}
			break;
		case 71:// 角色挂动画
			if (cmdRunCount == 0) {
				initNpcRoleAnim(curEvent[1], curEvent[2]);
				curMapRole = mapRoles[curEvent[1]];
				if (curEvent[2] <= 1) {
					curMapRole.initAnim(heroAnim[curEvent[2]].clone());
				} else {
					curMapRole.initAnim(Anim.createRoleAnim(curEvent[2], 0));
				}
				curMapRole.anim.setActionCircle(curMapRole.direction);
				if (curEvent[3] == 0) {
					deadAnim.setActionOnce(0);
					clearRoleLocation(curEvent[1]);
				}
			}
			if (curEvent[3] == 0) {
				drawScene();
				translateToViewPort();
				deadAnim.paintUpdate(curMapRole.p.x, curMapRole.p.y);
				m.resetTranslate();
				if (!deadAnim.isPlay) {
					markRoleLocation(curEvent[1]);
					nextCmd(4);
				}
			} else {
				nextRun(4);
			}
			break;
		case 72:// 角色消失
		{
			MyImage[] _images = mapRoles[curEvent[1]].anim.images;
			for (int i = 0; i < _images.length; i++) {
				// Applies byte 2 as the transparency of every image of the role's anim.
				_images[i].transparency(curEvent[2]);
			}
			nextRun(3);
			break;
		}
		case 73:// 角色闪烁
			if (isArgAddEnd(2, true)) {
				for (int i = 0; i < argIndex; i++) {
					// Toggles the roles on roleLayer every frame for eight frames, making them
					// blink.
					if (cmdRunCount % 2 == 0) {
						clearRoleLocation(plotArgs[i]);
					} else {
						markRoleLocation(plotArgs[i]);
					}
				}
				drawScene();
				if (cmdRunCount >= 7) {
					argIndex = 0;
					nextRun(2);
				}
			}
			break;
		case 74: {// CG显示，字幕滚动
			_y = 48;
			// Without a caption the picture sits lower, at y 96.
			if(getWord(2).length() == 0) {
				_y = 96;
			}
			if (cmdRunCount == 0) {
				plotImg = MyImage.createImage("cg/" + curEvent[1]);
				m.initCurStrings(getWord(2), 200);
				for (int n = 0; n < 15; n++) {
					drawCGSwitch(_y, n);
				}
			}
			m.fillBlackScreen();
			g.drawImage(plotImg, 0, _y, 0);

			g.setClip(0, _y + 140, M.SCREEN_W, 112);
			g.setColor(0xffffff);
			// Caption text scrolls up 2 pixels per frame, 3 with fire held, and the command ends
			// at index 240 or on fire.
			m.drawCurStrings(20, M.SCREEN_H - ++index * 2, m.FONT_H);
			if (m.IsKeyHold(m.KeyFire)) {
				index++;
			}

			if (index < 240 && !m.IsKeyFire()) {
				break;
			}
			for (int n = 15; n >= 0; n--) {
				drawCGSwitch(_y, n);
			}
			index = 0;
			nextRun(3);
			break;
		}
		case 75:// 均速移动/走固定步
			if (isArgAddEnd(4, isNextCmdArgEqual(4, 1) ? false : true)) {
				drawScene();
				counter = 0;
				for (int i = argIndex - 3; i >= 0; i -= 3) {
					// Like event 31, but the roles keep their facing while they walk.
					if (moveRole(plotArgs[i], plotArgs[i + 1], plotArgs[i + 2], false)) {
						counter++;
					}
				}
				if (counter == 0) {
					argIndex = 0;
					nextRun(4);
				}
			}
			break;
		case 76:// 跟随变更
			setSpecialFollowRole();
			nextRun(1);
			break;
		case 77:// 任务目标
			recordTitle(curEvent[1]);
			checkTitlePrompt();
			nextRun(2);
			break;
		case 78:// 添加任务
			if (!drawPlotMessage(M.infoStr[105])) {
				plotReminds[0][plotTaskId] = getWord(1);
				plotReminds[1][plotTaskId] = getWord(2);
				nextRun(3);
			}
			break;
		case 79:// 完成任务
			// Marks the running task's title done and swaps its detail for the completion text.
			plotReminds[0][plotTaskId] += M.infoStr[130];
			plotReminds[1][plotTaskId] = M.infoStr[129];
			nextRun(1);
			break;
		case 80:// 首位角色分支
			if (heroPool[0].id == curEvent[1]) {
				nextRun(3);
			} else {
				nextEvent(curEvent[2]);
			}
			break;
		case 81:// 定义物品
			if (isArgAddEnd(3, true)) {
				// Stores the merged (goods id, amount) pairs as the running task's goods list.
				plotGoods[plotTaskId] = new byte[argIndex];
				for (int k = 0; k < argIndex; k++) {
					plotGoods[plotTaskId][k] = (byte) plotArgs[k];
				}
				argIndex = 0;
				nextRun(3);
			}
			break;
		case 82:// 物品提交
			if (isPlotGoodsEnough(plotTaskId)) {
				// Subtracts this task's bit so the ready notice can show again for a later goods
				// list.
				goodsEnoughRecord -= (1 << plotTaskId);
				infoBuffer.setLength(0);
				infoBuffer.append(M.infoStr[132]);
				byte[] _needGoods = plotGoods[plotTaskId];
				for (int k = 0; k < _needGoods.length; k += 2) {
					infoBuffer.append(goodsName[_needGoods[k] & 0xff] + "×"
							+ _needGoods[k + 1] + "，");
					decreaseGoods(_needGoods[k], _needGoods[k + 1]);
				}
				// Drops the trailing separator after the last goods entry.
				infoBuffer.deleteCharAt(infoBuffer.length() - 1);
				popMessage(infoBuffer.toString());
				plotGoods[plotTaskId] = new byte[0];
				nextRun(2);
			} else {
				nextEvent(curEvent[1]);
			}
			break;
		case 83: {// 结尾处理
			// Two plot steps can stop for an SMS prompt; for the first, the step is set back so
			// the ending replays.
			if (plotIndices[0] == 41 && popSMS(BUY_PLOT1)) {
				plotIndices[0] = 40;
				return;
			}
			if (plotIndices[0] == 62 && popSMS(BUY_PLOT2)) {
				return;
			}
			m.fillBlackScreen();
			g.setColor(0xffffff);
			if (cmdRunCount >= 36) {
				// Fades the text out from frame 36 to 46: at frame 41 the grey is (46 - 41) * 255
				// / 10 = 127.
				_grey = (46 - cmdRunCount) * 255 / 10;
				g.setColor((_grey << 16) | (_grey << 8) | _grey);
			}
			g.drawLine(40, 160, 40 + Math.min(cmdRunCount * 20, 160), 160);
			if (cmdRunCount > 10) {
				g.setClip(0, 0, M.SCREEN_W, M.SCREEN_Hh);
				M.drawString(getWord(1), M.SCREEN_Wh, M.SCREEN_Hh - Math.min((cmdRunCount - 10) * 3, m.FONT_H),	17);
			}
			if (cmdRunCount > 18) {
				g.setClip(0, M.SCREEN_Hh, M.SCREEN_W, M.SCREEN_Hh);
				M.drawString(getWord(2), M.SCREEN_Wh, 161 + Math.min((cmdRunCount - 18) * 3, m.FONT_H),	33);
			}
			m.resetClip();
			if (cmdRunCount > 46) {
				nextRun(3);
			}
			break;
		}
		case 84:// 询问存档
			if (cmdRunCount == 0) {
				initConfirm(M.infoStr[2]);
			}
			m.fillBlackScreen();
			checkMessageEnd();
			if (isKeyConfirm()) {
				// gameState 99 keeps drawScene and other state handling out of the way while the
				// save runs.
				gameState = 99;
				m.fillBlackScreen();
				drawSystemMessage(M.infoStr[12]);
				m.forceRepaints();
				saveGame();
				m.fillBlackScreen();
				drawSystemMessage(M.infoStr[13]);
				m.forceRepaints();
				m.pause(1200);
				gameState = GAME_EVENT;
				nextRun(1);
			}
			if (m.IsKeyCancel()) {
				nextRun(1);
			}
			break;
		case 85:// 爆炸
			drawScene();
			translateToViewPort();
			drawBreakEffect(curEvent[2] * 16 + 8, curEvent[1] * 16 + 15);
			m.resetTranslate();
			if (cmdRunCount > 3) {
				nextRun(3);
			}
			break;
		case 86:// 抚摸
			drawScene();
			drawFondleHand(mapRoles[curEvent[1]]);
			if (cmdRunCount > 12) {
				nextRun(2);
			}
			break;
		case 87:
			if (plotIndices[0] == 4 && wearEquips[heroPool[0].id][0] == 255) {
				moveRoleBack(0);
				nextRun(1);
			} else {
				endEvent();
			}
			break;
		case 88:// 怪物重新上图
			// Re-adds the monsters placed by unconditional entry events of bag 0 that start with
			// command 22, reading each event as a list of (22, row, column) triples.
			for (int i = 0; i < plots[0].length; i++) {
				byte[] _curEvent = plots[0][i];
				if (_curEvent[0] == -1 && _curEvent[1] == 22) {
					for (int j = 1; j < _curEvent.length; j += 3) {
						addMapRole(MapRole.createMonster(mapMonsterAni.clone(), _curEvent[j + 1], _curEvent[j + 2]));
					}
				}
			}
			nextRun(1);
			break;
		case 89:// 等级提示
			if (messageType == MESSAGE_CONFIRM) {
				checkMessageEnd();
				if (isKeyConfirm()) {
					nextRun(4);
				}
				if (m.IsKeyCancel()) {
					moveRoleBack(0);
					stopHeros();
					endEvent();
				}
				break;
			}
			int _remindBit = (1 << curEvent[2]);
			// Silent unless the plot step matches (0 matches any), this reminder has not shown yet
			// and the lead is at or below the level in byte 3.
			if (curEvent[1] != 0 && curEvent[1] != plotIndices[0]
					|| (plotLevRemind & _remindBit) != 0 || heroPool[0].level > curEvent[3]) {
				nextRun(4);
				break;
			}
			m.ClearKey();
			plotLevRemind |= _remindBit;
			initConfirm(m.amendStr(M.infoStr[125], curEvent[3]));
			break;
		case 90:
			if (plotIndices[0] == curEvent[1]) {
				if (cmdRunCount == 0) {
					moveRoleBack(0);
				}
				if (!showDialog(0, curEvent[2], curEvent[3], 4)) {
					endEvent();
				}
				m.resetTranslate();
			} else {
				nextRun(5);
			}
			break;
		case 91:// 标题
			m.fillBlackScreen();
			_grey = 255;
			// Fade in over frames 0..10, hold, then fade out over 20..30; at frame 25 the grey is
			// 127.
			if (cmdRunCount >= 20) {
				_grey = (30 - cmdRunCount) * 255/10;
			} else if (cmdRunCount <= 10) {
				_grey = cmdRunCount * 255/10;
			}
			g.setColor((_grey << 16) | (_grey << 8) | _grey);
			M.drawString(getWord(1), M.SCREEN_Wh, M.SCREEN_Hh + m.FONT_H / 2, 33);
			if (cmdRunCount > 30) {
				nextRun(2);
			}
			break;
		case 92:// 标题+结尾
			m.fillBlackScreen();
			_grey = 255;
			if (cmdRunCount >= 20) {
				_grey = (30 - cmdRunCount) * 255/10;
			} else if (cmdRunCount <= 10) {
				_grey = cmdRunCount * 255/10;
			}
			g.setColor((_grey << 16) | (_grey << 8) | _grey);
			M.drawString(getWord(1), 16 + cmdRunCount * 2, 155, 0x24);
			M.drawString(getWord(2), 208 - cmdRunCount * 2, 160 + 5, 0x18);
			if (cmdRunCount > 30) {
				nextRun(3);
			}
			break;
		case 93:// 夜晚效果
			// Byte 1 times 10 frames pass before the first fade step; 0 switches night off at
			// once.
			nightTimer = curEvent[1] * 10;
			m.setAlphaBack(nightAlpha, nightTimer == 0 ? 0 : 0x66000000);
			nextRun(2);
			break;
		}
	}


    static Image keyPromptImg;//按键提示
    Image handImg;//手
    Image dialogBackImg;
    Anim battleOptionAni;
    int portraitW;
    /**
     * First char of the current dialog page and its colour state, carried across pages.
     */
    int startChar;
    int lastCharEffect;
    int startCharEffect;
    int fightRolesLength;
    FightRole actRole;//当前正在行动的一方
    /**
     * Role whose bars and state icons the battle status bar shows.
     */
    FightRole showRole;
    FightRole[] targetRoles;//直接攻击对象
    FightRole[] targetPool;//攻击所能达到的范围的集合(targetRoles从此数组中选取)
    int battleState;
    Anim hitAnim;
    /**
     * Negative values play actor anim action |id| as a melee attack; positive values load effect
     * anim "r" + id; 0 means no effect.
     */
    int battleAnimId;
    boolean isDrawSkillPrelude;
    int optionIndex;
    /**
     * Low 6 bits of a skill or item property: values below 11 restore or revive, 11 and up attack,
     * and 5 on an item means escape.
     */
    int effectType;
    int effectScope;
    /**
     * First goods id of each bag tab, read from goodsData.bin.
     */
    short[] tabStart;
    /**
     * Number of completed purchases per SMS type.
     */
    byte[] bonusCounter;

    /**
     * Creates a follower with anim id 34 and no party member behind it.
     */
    void setSpecialFollowRole() {
        mapRoles[1] = MapRole.createNpc("", 1, 0, 0, 0, 0);
        initNpcRoleAnim(1, 34);
        setFollowRole(mapRoles[1]);
    }

    /**
     * Reveals plotImg through a grid of 16-pixel cells whose clip squares grow with _unit,
     * repainting at once with gameState 99.
     */
    void drawCGSwitch(int _graphicsY, int _unit) {
        gameState = 99;
        g.drawImage(sceneBuffer, 0, 0, 0);
        for (int xi = 16; xi >= 0; xi--) {
            for (int yi = 21; yi >= 0; yi--) {
                g.setClip((xi << 4) - _unit / 2, (yi << 4) - _unit / 2, _unit, _unit);
                m.fillBlackScreen();
                g.drawImage(plotImg, 0, _graphicsY, 0);
            }
        }
        m.forceRepaints();
        m.pause(10);
        gameState = GAME_EVENT;
    }

    /**
     * @param _wordId 事件中某个char的位置
     * @return 该char的值对应的词条
     */
    String getWord(int _wordId) {
        // The word id is read unsigned, so a scene can hold up to 256 words.
        return words[curEvent[_wordId] & 0xff];
    }

    /**
     * Returns true while the message shows. The message box makes drawGame skip runEvent, so false
     * comes on the first frame after it closes, when the caller applies its effect.
     */
    boolean drawPlotMessage(String _prompts) {
        if (cmdRunCount == 0) {
            popMessage(_prompts);
        }
        if (messageType > 0) {
            return true;
        }
        gameState = 99;
        drawScene();
        m.forceRepaints();
        gameState = GAME_EVENT;
        return false;
    }

    /**
     * Turns a tile position into the view's first tile, centring it and clamping to the map; with
     * a 40-column map and a 15-column view, column 38 gives 31, clamped to 25.
     */
    int adaptViewPort(int _p, int _map, int _view) {
        _p -= _view / 2;
        if (_p > _map - _view) {
            _p = _map - _view;
        }
        if (_p < 0) {
            _p = 0;
        }
        return _p;
    }

    /**
     * Draws one frame of a dialog box and returns false once the text is done and a key was
     * pressed. Even _locationId puts the portrait on the left, and _locationId / 2 == 0 moves the
     * box to the top; the key either shows the page at once or turns to the next page.
     */
    boolean showDialog(int _roleId, int _locationId, int _moodId, int _dialogId) {
        int length = getWord(_dialogId).length();
        if (m.IsKeyFire() || m.IsKeyCancel()) {
            if (charIndex == length) {
                // When the next command is another dialog by the same role, the next box starts
                // without the slide-in.
                charIndex = isNextCmdArgEqual(5, 0) && isNextCmdArgEqual(5, 1) ? 0 : -5;
                lastCharEffect = 0;
                startCharEffect = 0;
                showState = 0;
                startChar = 0;
                drawScene();
                return false;
            }
            if (showState == 0) {
                showState = 1;
            } else if (showState == 2) {
                showState = 0;
                startCharEffect = lastCharEffect;
                startChar = charIndex;
            }
        }
        if (cmdRunCount == 0) {
            portraitW = 0;
            int _animId = mapRoles[_roleId].animId;
            // bit mask of anim ids that have a portrait
            if (_animId < 64 && (PortraitArg >> (_animId > 31 ? 32 : 0) & 1 << _animId) != 0L) {
                if (portraitAnimId != _animId || plotAnim == null) {
                    portraitAnimId = _animId;
                    plotAnim = _animId >= 2 ? new Anim("p" + _animId) : portraitAni[_animId];
                }
                plotAnim.setActionCircle(_moodId);
                portraitW = plotAnim.images[0].getWidth(0);
            }
            portraitAnimId = _animId;
            startX = _locationId % 2 == 0 ? 8 + portraitW : 8;
        }
        if (charIndex < 0) {
            charIndex++;
            drawScene();
            g.translate((_locationId % 2 == 0 ? -1 : 1) * DialogFoldArgs[-charIndex], 0);
        } else {
            drawScene();
        }
        g.translate(0, _locationId / 2 == 0 ? -220 : 0);
        MyImage.drawImage(dialogBackImg, 0, 228, 0, _locationId % 2 == 0 ? 0 : 2);
        int _w = 74;
        int _x = _locationId % 2 == 0 ? M.SCREEN_W - _w - 13 : 13;
        int _y = 234;
        M.drawBoundedStr(mapRoles[_roleId].name, _x + _w / 2, _y + 24, 33, 16447467, 3020558);
        if (portraitW > 0) {
            plotAnim.paintUpdate(_locationId % 2 == 0 ? 0 : M.SCREEN_W, 316, _locationId % 2 == 1);
        }
        if (charIndex < 0) {
            return true;
        }
        // The key prompt bobs by one pixel with the timer.
        g.drawImage(keyPromptImg, startX + M.SCREEN_W - portraitW - 20, M.SCREEN_H - M.timer % 4 / 2, 33);
        if (showState == 0) {
            charIndex++;
        }
        int charX = 0;
        int charY = 268;
        int _charEffect = startCharEffect;
        int i = startChar;
        do {
            char ch = getWord(_dialogId).charAt(i);
            // '/' switches the text colour; newline or a full line moves down 20 pixels, and a
            // wrapped char is drawn again on the next line.
            if (ch == '/') {
                _charEffect = 1 - _charEffect;
            } else if (ch != '\n' && charX < M.SCREEN_W - portraitW - 24) {
                M.setStrDecorate(STR_COLOR[_charEffect], 14064721);
                m.drawShadowCh(ch, startX + charX, charY, 0);
                charX += M.FONT.charWidth(ch);
            } else {
                charX = 0;
                charY += 20;
                i -= ch == '\n' ? 0 : 1;
            }
            i++;
            // The page ends when another line would pass the screen bottom or the text ends, and
            // the colour state is kept for the next page.
            if (charY + 24 > M.SCREEN_H || i == length) {
                charIndex = i;
                showState = 2;
                lastCharEffect = _charEffect;
                return true;
            }
        } while (showState != 0 || i <= charIndex);
        return true;
    }

    /**
     * Walks a role toward the centre-bottom pixel of a tile, x before y, claiming each next tile
     * on roleLayer as it goes, and returns true while the role still moves.
     */
    boolean moveRole(int _roleId, int _row, int _col, boolean _isChangeAction) {
        curMapRole = mapRoles[_roleId];
        if (curMapRole == null) {
            return true;
        }
        if (cmdRunCount == 0) {
            curMapRole.isMove = true;
        }
        if (curMapRole.stepCounter == 0) {
            int _direction = -1;
            if (curMapRole.p.x < (_col << 4) + 8) {
                _direction = M.DIR_RIGHT;
            } else if (curMapRole.p.x > (_col << 4) + 8) {
                _direction = M.DIR_LEFT;
            } else if (curMapRole.p.y > (_row << 4) + 15) {
                _direction = M.DIR_UP;
            } else if (curMapRole.p.y < (_row << 4) + 15) {
                _direction = M.DIR_DOWN;
            }
            if (_direction >= 0) {
                if (_isChangeAction) {
                    curMapRole.setDirection(_direction);
                }
                curMapRole.direction = _direction;
                clearRoleLocation(_roleId);
                curMapRole.setRowCol(curMapRole.getFrontRow(), curMapRole.getFrontCol());
                markRoleLocation(_roleId);
            } else {
                if (_isChangeAction) {
                    curMapRole.forceStop();
                }
                curMapRole.isMove = false;
            }
        }
        curMapRole.move();
        if (curMapRole == focusRole) {
            followViewPort();
        }
        return curMapRole.isMove;
    }

    /**
     * On a command's first frame, copies its arguments into plotArgs. If the next command has the
     * same id and the condition holds, it runs that command now (nextRun restarts cmdRunCount at
     * 0), which copies its arguments too, and returns false so this call stops. Two mood commands
     * [3, a, m, 3, b, m] thus run as one with argIndex 4.
     */
    boolean isArgAddEnd(int _argNum, boolean _addCondition) {
        if (cmdRunCount == 0) {
            for (int i = 1; i < _argNum; i++) {
                plotArgs[argIndex++] = curEvent[i];
            }
            if (isNextCmdArgEqual(_argNum, 0) && _addCondition) {
                nextRun(_argNum);
                return false;
            }
        }
        return true;
    }

    boolean isNextCmdArgEqual(int _argNum, int _argIndex) {
        // Compares the byte _argIndex of the next command (starting _argNum bytes on) with the
        // same byte of the current one, false when no next command exists.
        return _argNum + _argIndex < curEventLength && curEvent[_argNum + _argIndex] == curEvent[_argIndex];
    }

    /**
     * Switches maps. During an event the rest of the event is dropped and a loading screen starts,
     * except in memory plot steps.
     */
    void changeMap(int _mapId, int _row, int _col) {
        if (customMapData[0] != mapId) {
            customMapData[3] = 0;
        }
        mapId = _mapId;
        mapRoles[0].initRowCol(_row, _col);
        if (gameState == GAME_EVENT) {
            curEventLength = 0;
            if (!isMemoryPlot()) {
                m.initLoad();
            }
        }
        readSceneData();
    }

    void drawMood(MapRole _role) {
        drawMood(_role.p.x, _role.p.y - _role.anim.h);
    }

    void drawMood(int _x, int _y) {
        translateToViewPort();
        moodAnim.paint(_x, _y);
        m.resetTranslate();
    }

    void drawFondleHand(MapRole _role) {
        translateToViewPort();
        MyImage.drawImage(handImg, _role.p.x, _role.p.y - _role.anim.h + 6 + M.timer % 3, 33, 0);
        m.resetTranslate();
    }

    boolean isMemoryPlot() {
        return plotIndices[0] >= 82 && plotIndices[0] <= 83;
    }

    /**
     * True only when every (goods id, amount) pair has a bag row with at least that amount; an
     * empty list counts as not enough.
     */
    boolean isPlotGoodsEnough(int _plotIndex) {
        byte[] _needGoods = plotGoods[_plotIndex];
        if (_needGoods.length == 0) {
            return false;
        }
        byte _accomplishedCount = 0;
        for (int k = 0; k < _needGoods.length; k += 2) {
            int _goodsId = _needGoods[k];
            for (int i = 0; i < BagTabNum; i++) {
                int j = goodsBag[i].length - 1;
                while (j >= 0) {
                    if (goodsBag[i][j] != _goodsId) {
                        j--;
                        continue;
                    }
                    if (goodsAmount[i][j] >= _needGoods[k + 1]) {
                        _accomplishedCount++;
                    }
                    break;
                }
            }
        }
        return _accomplishedCount == _needGoods.length / 2;
    }

    /**
     * Sets up a battle: places both sides, totals money and experience, records where the monsters
     * were met, sorts the draw order and plays a widening reveal. The clip grows as n * n each
     * side, so by n = 11 it spans 242 pixels.
     */
    void initBattle() {
        fightRolesLength = enemies.length + heroPool.length;
        bonusMoney = 0;
        bonusExp = 0;
        for (byte i = 0; i < bonusGoods.length; i++) {
            bonusGoods[i] = -1;
        }
        int _start = PositionStart[heroPool.length - 1];
        for (int i = 0; i < heroPool.length; i++) {
            fightRoles[i] = heroPool[i];
            heroPool[i].initFightState(i, _start);
        }
        _start = PositionStart[enemies.length - 1] + PositionStart[2];
        for (int i = 0; i < enemies.length; i++) {
            fightRoles[i + heroPool.length] = enemies[i];
            enemies[i].initFightState(i, _start);
            bonusMoney += enemies[i].money;
            bonusExp += enemies[i].exp;
            recordMonsterMaps(enemies[i].bookId);
        }
        sortFightRoles(0, fightRolesLength - 1);
        if (isSmsEnabled(BUY_SAVE)) {
            // Experience doubles while the BUY_SAVE purchase is active.
            bonusExp *= 2;
        }
        m.initMusic(4);
        targetRoles = heroPool;
        actRole = heroPool[0];
        showRole = actRole;
        gameState = 99;
        for (int n = 0; n < 12; n++) {
            g.setClip(M.SCREEN_Wh - n * n, 0, 2 * n * n, M.SCREEN_H);
            drawBattleBasicScene();
            drawBattleBasicUI();
            m.forceRepaints();
            m.pause(12);
        }
        gameState = GAME_BATTLE;
    }

    void endBattle() {
        // The revive purchase lasts only one battle.
        bonusCounter[BUY_REVIVE] = 0;
        m.ClearKey();
        forceStopHeros();
        for (int i = 0; i < fightRolesLength; i++) {
            fightRoles[i].checkPower();
            fightRoles[i] = null;
        }
        gameState = 99;
        for (int n = 0; n < 12; n++) {
            g.setClip(M.SCREEN_Wh - n * n, 0, 2 * n * n, M.SCREEN_H);
            drawScene();
            m.forceRepaints();
            m.pause(12);
        }
        m.initMusic(musicId);
        isHeroAct = true;
        noEscape = false;
        canLose = false;
        checkTitlePrompt();
    }

    /**
     * Enters a battle state and runs its setup; several states pick the next state themselves at
     * once.
     */
    void initBattleState(int _newState) {
        counter = 0;
        battleState = _newState;
        switch (_newState) {
            case BATTLE_START: {
                // Caption 1 when the heroes open the battle, 2 when the enemies do.
                initCaption(isHeroAct ? 1 : 2);
                return;
            }
            case CHOOSE_ACTION: {
                optionIndex = -1;
                battleOptionAni.setActionOnce(0);
                return;
            }
            case OPTION_SPECIAL:
            case OPTION_SKILL: {
                initListUI(48, 92, 87, 3);
                initInfoBack(176, 24);
                if (battleState == OPTION_SPECIAL) {
                    initSkillDataByType(true);
                } else {
                    initSkillDataByType(false);
                    resetListIndex(skillHistory[actRole.id]);
                }
                return;
            }
            case OPTION_ESCAPE: {
                if (canEscapeBattle()) {
                    if (M.getRandom(100) < 50) {
                        actRole.isActionOver = true;
                        popMessage(M.infoStr[11]);
                    } else {
                        popMessage(M.infoStr[10]);
                        targetPool = heroPool;
                        initTargets(heroPool.length);
                        initEscapeEffect();
                        isDrawSkillPrelude = false;
                    }
                } else {
                    battleState = CHOOSE_ACTION;
                }
                return;
            }
            case OPTION_ITEM: {
                initTab(new int[]{42, 43, 44});
                initListUI(48, 92, 87, 3);
                initInfoBack(176, 24);
                setTabIndex(itemHistory[0]);
                initBagListData();
                resetListIndex(itemHistory[1]);
                return;
            }
            case OPTION_ATTACK: {
                targetPool = enemies;
                initTargets(1);
                effectType = 11;
                effectScope = SCOPE_SINGLE;
                initBattleState(CHOOSE_TARGET);
                return;
            }
            case ROLE_ATTACK: {
                // A few attack anims use other destinations: a fixed spot, 72 pixels beside the
                // target, or the actor's own place.
                if (battleAnimId == -23) {
                    actRole.setForwardDest(128, 164);
                } else if (battleAnimId == -19) {
                    actRole.setForwardDest(targetRoles[0].x + 72, targetRoles[0].y + 1);
                } else if (battleAnimId == -20) {
                    actRole.setForwardDest(actRole.x,actRole.y);
                } else {
                    actRole.setForwardDest(targetRoles[0]);
                }
                hitAnim.isPlay = false;
                controlBattle();
                sortFightRoles(0, fightRolesLength - 1);
            }
            // ROLE_ATTACK has no return above, so it falls into this case too and marks the
            // actor's action over.
            case ROLE_MAGIC:
            case ROLE_ITEM: {
                actRole.isActionOver = true;
                return;
            }
            case ENEMY_DEATH: {
                deadAnim.setActionOnce(0);
                int _goodsId = 0;
                for (int i = 0; i < targetRoles.length; i++) {
                    if (targetRoles[i].actionState == FightRole.ACTION_DEAD) {
                        int _bonusBoxId = -1;
                        int _positionId = targetRoles[i].positionId;
                        // Picks a weighted drop from the enemy's data; materials in the middle
                        // index range get loot box 4, other materials 5, and everything else box
                        // 3.
                        int _pick = m.getWeightedIndex(targetRoles[i].data, 1, 2);
                        if (_pick >= 0) {
                            bonusGoods[_positionId] = targetRoles[i].data[_pick * 2];
                            _goodsId = bonusGoods[_positionId] & 255;
                            recordMonsterGoods(targetRoles[i].bookId, _goodsId);
                            if (getGoodsTab(_goodsId) != 5) {
                                _bonusBoxId = 3;
                            } else {
                                _goodsId -= tabStart[5];
                                _bonusBoxId = (_goodsId < 9 || _goodsId > 16) ? 5 : 4;
                            }
                        }
                        if (_bonusBoxId >= 0) {
                            bonusBoxAnims[_positionId].setActionOnce(_bonusBoxId);
                        }
                    }
                }
                return;
            }
            case BATTLE_WIN: {
                for (int i = 0; i < heros.length; i++) {
                    heros[i].setActionState(FightRole.ACTION_WIN);
                }
                isWin = true;
                counter = 0;
                getBattleBonus();
                m.initMusic(8, 1);
                return;
            }
            case BATTLE_LOSE: {
                isWin = false;
                // An SMS revive prompt replaces the defeat caption unless losing is allowed.
                if (canLose || !popSMS(BUY_REVIVE)) {
                    m.initMusic(6, 1);
                    initCaption(4);
                }
                return;
            }
            default:
                return;
        }
    }

    void initSkillDataByType(boolean _isSpecial) {
        resetListData();
        for (int i = 0; i < actRole.skills.length; i++) {
            // Keeps a skill when its special flag equals _isSpecial: !_isSpecial ^ isSpecial is
            // true exactly when the two match.
            if (!_isSpecial ^ isSkillSpecial(actRole.skills[i])) {
                listData[listLength++] = actRole.skills[i];
            }
        }
        initListData();
    }



    // 用户图片资源
    static MyImage[] uiNumImg = new MyImage[5]; // 数值相关的位图资源，0等级，2经验值
    MyImage stateIconImg; // 角色状态图标
    Anim captionAni; // 标题字动画

    /** Caption id: 0 mini-game start, 1 hero first, 2 enemy first, 4 defeat. */
    void initCaption(int _id) {
        if (captionAniPool[_id] == null) {
            captionAniPool[_id] = new Anim("caption" + _id);
        }
        captionAni = captionAniPool[_id];
        captionAni.setActionOnce(0);
    }

    /**
     * Draws the caption in a band that opens and closes with captionAniArg, one step a call.
     * Returns true while it is still showing.
     */
    boolean drawCaption() {
        if (captionAni == null || !captionAni.isPlay) {
            return false;
        }
        int _h = captionAniArg[Math.min(captionAni.frameIndex, captionAniArg.length - 1)];
        m.fillAlphaBack(infoBarAlpha, 0, M.SCREEN_Hh - _h, M.SCREEN_W, _h << 1);
        g.setClip(0, M.SCREEN_Hh - _h, M.SCREEN_W, _h << 1);
        captionAni.paintUpdate(M.SCREEN_Wh, M.SCREEN_Hh);
        m.resetClip();
        return true;
    }
    int roleIndex; // 角色行动索引
    boolean isAutoFight;
    String battleMessage;
    // 攻击效果参数
    int attackType;
    boolean isChaos;
    Image battleBackImg; // 背景图片
    Anim effectAnim;
    Anim sEffectAnim;
    boolean isAnimMirror;
    int selectedId; // 当前选中的列表项ID
    String listItemInfo;

    // 道具列表参数
    int tabIndex; // 道具列表标签页索引
    int goodsTab;
    int[] tabData;
    Anim ballWeapon; // 球形武器动画
    int[] targets;
    int effectPower;
    byte[] itemProperty;
    byte[] skillProperty;

    // 战斗指令生效
    void controlBattle() {
        if (m.IsKeyDown(m.KEY_0) && isAutoFight) { // 自动战斗时再按一次取消自动战斗
            isAutoFight = false;
            m.ClearKey();
        }
        switch (battleState) {
            case CHOOSE_ROLE: // 选择行动英雄
                updateIndicator();
                // Skips heroes that already acted; nextHeroAct enters this state only while one
                // has not.
                do {
                    roleIndex = m.moveIndexUoD(roleIndex, heros.length);
                    actRole = heros[roleIndex];
                    showRole = actRole;
                } while (actRole.isActionOver);
                actRole.isSelected = true;
                if (m.IsKeyFire()) {
                    // 进入指令选择
                    initBattleState(CHOOSE_ACTION);
                }
                if(m.IsKeyDown(m.KEY_0)) { // 打开自动战斗开关
                    isAutoFight = true;
                    m.ClearKey();
                }
                if (isAutoFight) {
                    initBattleState(OPTION_ATTACK);
                    normalAttack();
                }
                break;
            case CHOOSE_ACTION: // 各动作选择
                int _keyDirection = m.getKeyHoldDirection();
                // Up, down, left and right pick options 0..3 directly.
                if (_keyDirection >= 0) { // 方向键直接选择对应选项
                    confirmOption(_keyDirection);
                }
                if (m.IsKeyFire()) {
                    confirmOption(4); // 确认键选择普通攻击
                }
                if (m.IsKeyCancel()) {
                    initBattleState(CHOOSE_ROLE);
                }
                break;
            case OPTION_SPECIAL:
            case OPTION_SKILL: // 特殊技能选择，选择目标对象
                if (moveListIndex()) {
                    // 跳过不可用的技能
                    if (checkSkillCanUse()) {
                        skillHistory[actRole.id] = listIndex;
                        // 选择目标对象
                        if (getActTarget(skillProperty[selectedId])) {
                            initBattleState(CHOOSE_TARGET);
                        }
                    }
                    break;
                }
                if (m.IsKeyCancel()) {
                    initBattleState(CHOOSE_ACTION);
                }
                break;
            case OPTION_ESCAPE:
                if (actRole.isActionOver) {
                    nextHeroAct();
                } else if (!effectAnim.isPlay) {
                    clearEffectAnim();
                    endBattle();
                }
                break;
            case OPTION_ITEM:
                if (moveTabIndex()) { // 切换道具标签页
                    initBagListData();
                }
                if (moveListIndex()) {
                    itemHistory[0] = tabIndex;
                    itemHistory[1] = listIndex;
                    // An escape item also needs the battle to allow escaping.
                    if (getActTarget(itemProperty[selectedId]) && (effectType != 5 || canEscapeBattle())) {
                        initBattleState(CHOOSE_TARGET);
                    }
                }
                if (m.IsKeyCancel()) {
                    initBattleState(CHOOSE_ACTION);
                }
                break;
            case CHOOSE_TARGET:
                // 选择目标对象
                updateIndicator();
                chooseTarget();
                // For support effects the chosen target's bars are shown.
                if (isHeroAct && effectType < 11) {
                    showRole = targetRoles[0];
                }
                // Fire does nothing when no target would benefit, such as healing targets at full
                // health.
                if (m.IsKeyFire() && !noNeedResume(targetRoles, true)) {
                    switch (optionIndex) {
                        case OPTION_ITEM:
                            decreaseGoods(selectedId, 1);
                            useItem();
                            break;
                        case OPTION_SPECIAL:
                        case OPTION_SKILL:
                            // While the revive purchase is active, skills cost nothing.
                            if (!isSmsEnabled(BUY_REVIVE)) {
                                actRole.changePower(isSkillSpecial(selectedId) ? 2 : 1, -getSkillSpend());
                            }
                            useSkill();
                            break;
                        case OPTION_ATTACK:
                            normalAttack();
                            break;
                        default:
                            break;
                    }
                    optionIndex = -1;
                    break;
                }
                if (m.IsKeyCancel()) { // 回退到对应的选择界面
                    showRole = actRole;
                    // Cancel returns to the option list the target came from, or to the action
                    // choice for a normal attack (option 4).
                    battleState = (optionIndex == 4) ? -1 : optionIndex;
                }
                break;
            case ROLE_ATTACK: // 近程攻击
                if (actRole.actionState == FightRole.ACTION_FORWARD) {
                    if (actRole.isMoveDone()) {
                        if (attackType == 0) {
                            // On a miss the target steps aside, and back when the attacker
                            // returns.
                            targetRoles[0].x -= targetRoles[0].getMissStep(); // 闪避移动
                        }
                        actRole.setAttackAction(Math.abs(battleAnimId));
                    }
                } else if (actRole.actionState == FightRole.ACTION_BACK) {
                    if (attackType == 0) {
                        targetRoles[0].x += targetRoles[0].getMissStep(); // 闪避复位
                        initBattleState(ROLE_POISON);
                    } else {
                        initBattleState(SHOW_VALUE);
                    }
                    sortFightRoles(0, fightRolesLength - 1);
                    clearEffectAnim();
                }
                break;
            case ROLE_MAGIC: // 特殊攻击
            case ROLE_ITEM:
                if (!effectAnim.isPlay) {
                    clearEffectAnim();
                    initBattleState(SHOW_VALUE);
                }
                break;
            case SHOW_VALUE: { // 战斗值统计
                // Waits until every target finished showing its value, then checks deaths: enemy
                // deaths go to ENEMY_DEATH, and an empty hero side loses.
                boolean isEnd = true;
                int i;
                for (i = 0; i < targetRoles.length; i++) {
                    isEnd = isEnd && !targetRoles[i].isDrawEffectValue();
                }
                if (isEnd) {
                    index = 0;
                    attackType = 0;
                    for (i = 0; i < targetRoles.length; i++) {
                        targetRoles[i].checkState();
                    }
                    // 目标为敌人
                    if (targetPool == enemies) {
                        enemies = getAliveRole(enemies); // 获取存活的敌人列表
                        if (enemies.length < targetPool.length) { // 有敌人死亡
                            initBattleState(ENEMY_DEATH);
                            return;
                        }
                    } else { // 目标为英雄
                        heros = getAliveRole(heroPool); // 重新获取存活的英雄列表
                        if (heros.length == 0) {
                            initBattleState(BATTLE_LOSE);
                            return;
                        }
                    }
                    initBattleState(ROLE_POISON);
                }
                break;
            }
            case ROLE_POISON:
                if (actRole.actionState == FightRole.ACTION_BACK) {
                    break;
                } else if (actRole.effectData[2] == 3) {
                    if (actRole.valueIndex == 0) {
                        actRole.initAttacked(actRole.attribute[0] / 10, 0, 0); // 中毒按最大生命值的10%
                        actRole.newEffectValue();
                    }
                    if (actRole.isDrawEffectValue()) {
                        break;
                    }
                }
                if (isChaos) { // 混乱
                    checkChaos();
                } else if (isHeroAct) { // 英雄行动
                    if (actRole.checkState()) {
                        nextHeroAct();
                    } else {
                        heros = getAliveRole(heroPool);
                        if (heros.length == 0) { // 英雄全军覆没
                            initBattleState(BATTLE_LOSE);
                        } else {
                            nextHeroAct();
                        }
                    }
                } else { // 敌人行动
                    if (actRole.checkState()) {
                        nextEnemyAct();
                    } else {
                        enemies = getAliveRole(enemies);
                        targetRoles = new FightRole[]{actRole}; // 死亡动画按targetRoles播放
                        initBattleState(ENEMY_DEATH);
                    }
                }
                break;
            case ENEMY_DEATH: // 角色死亡动画
                if (!deadAnim.isPlay) {
                    // 敌人全灭
                    if (enemies.length == 0) {
                        initBattleState(BATTLE_WIN);
                        break;
                    }
                    if (actRole == targetRoles[0]) {
                        if (isHeroAct) {
                            nextHeroAct();
                        } else {
                            nextEnemyAct();
                        }
                    } else {
                        initBattleState(ROLE_POISON);
                    }
                }
                break;
            case BATTLE_WIN: // 战利品
                if (!isWinActionOver()) return;
                if (index == 1 && bonusExp > 0) { // 逐步分配经验值
                    // Experience flows in steps of an eighth (at least 8), and never more than any
                    // alive hero still needs for its next level, so each level-up gets a step of
                    // its own. With 100 left, the first step is 12.
                    int _add = Math.min(Math.max(bonusExp >> 3, 8), bonusExp); // 每次1/8，最少8
                    for (int i = 0; i < heros.length; i++) {
                        _add = Math.min(heros[i].getLevBound() - heros[i].exp, _add); // 单次不越过升级所需经验
                    }
                    bonusExp -= _add;

                    for (int i = 0; i < heroPool.length; i++) {
                        if (heroPool[i].actionState == FightRole.ACTION_DEAD) { // 已阵亡的英雄不获得经验值
                            continue;
                        }
                        int _maxExp = heroPool[i].getLevBound();
                        int _curExp = heroPool[i].exp;
                        if (_curExp + _add >= _maxExp) { // 升级
                            showRole = heroPool[i];
                            if (effectAnim == null) {
                                effectAnim = new Anim("r79");
                            }
                            effectAnim.setActionOnce(0);
                            // The level-up flash and anim run in blocking loops that repaint by
                            // hand, with gameState 99 meanwhile.
                            gameState = 99;
                            for (int t = 0; t < 8; t++) {
                                // 经验条闪烁
                                g.setClip(0, listBackY + 88, M.SCREEN_W, 20);
                                drawPowerBar(3, (t % 2 == 0) ? _maxExp * 1 : 0, _maxExp, _maxExp, listBackX + 80 * i, listBackY + 88, 74);
                                m.forceRepaints();
                                m.pause(60);
                            }
                            m.resetClip();
                            heroPool[i].exp = _maxExp;
                            while (effectAnim.isPlay) {
                                drawBattle();
                                effectAnim.paintUpdate(listBackX + 80 * i - 4, listBackY + 88);
                                m.forceRepaints();
                                m.pause(60);
                            }
                            gameState = GAME_BATTLE;
                            // Experience is set back before addExp so the real level-up logic runs
                            // on the true value.
                            heroPool[i].exp = _curExp;
                            heroPool[i].addExp(_add); // 真实的升级
                            // 学会技能提示
                            if (oldSkillCounts[i] < heroPool[i].skills.length) {
                                infoBuffer.setLength(0);
                                infoBuffer.append(heroPool[i].name);
                                for (int j = oldSkillCounts[i]; j < heroPool[i].skills.length; j++) {
                                    infoBuffer.append(M.infoStr[28]);
                                    infoBuffer.append(skillName[heroPool[i].skills[j]]);
                                    oldSkillCounts[i]++;
                                    if (j < heroPool[i].skills.length - 1) {
                                        infoBuffer.append('，');
                                    }
                                }
                                popMessage(infoBuffer.toString());
                            }
                        } else {
                            heroPool[i].addExp(_add);
                        }
                    }
                } else { // 按键或超时后翻页

                    // Each page advances on fire or after 12 frames per row (6 in auto fight);
                    // after the second page the battle ends.
                    if (m.IsKeyFire() || ++counter > listLength * (isAutoFight ? 6 : 12)) {
                        counter = 0;
                        index++;
                        if (index >= 2) {
                            clearEffectAnim();
                            index = 0;
                            endBattle();
                        }
                    }
                }
                break;
            case BATTLE_LOSE:
                if (!captionAni.isPlay) {
                    // 允许失败的战斗
                    if (canLose) {
                        // When losing is allowed, each hero's power[0] (bar and target) is set
                        // to 1 before checkState, the revived heroes are active again and the
                        // battle ends.
                        for (int i = 0; i < heroPool.length; i++) { // 复活
                            heroPool[i].power[0] = heroPool[i].destPower[0] = 1;
                            heroPool[i].checkState();
                        }
                        heros = getAliveRole(heroPool);
                        endBattle();
                    }
                    if (m.IsKeyFire()) {
                        m.initAppState(m.APP_BACK);
                    }
                }
                break;
        }
    }

    // 绘制战斗场景
    void drawBattle() {
        drawBattleBasicScene();
        switch (battleState) {
        	case BATTLE_START:
        		if(!drawCaption()) {
        			if(isHeroAct) {
        				nextHeroAct();
        			}else {
        				nextEnemyAct();
        			}
        		}
        		break;
            case CHOOSE_ACTION:
                if (!battleOptionAni.isPlay) {
                    battleOptionAni.setActionCircle(1);
                }
                battleOptionAni.paintUpdate(actRole.x - 20, actRole.y - 20);
                break;
            case OPTION_SPECIAL:
            case OPTION_SKILL:
                m.drawTitle(M.uiStr[battleState == OPTION_SKILL ? 12 : 79]);
                m.drawSystemPromptBack(32, 48, 160); // 技能选择
                drawBattleColName(31);
                drawListUI1();
                while (isDrawList()) {
                    drawListItem(skillName[selectedId], getSkillSpend(), isSkillCanUse());
                }
                drawSkillInfo();
                break;
            case OPTION_ESCAPE:
                // The escape effect falls through to the skill drawing below until the escape
                // resolves.
                if (actRole.isActionOver) {
                    break;
                }
            case ROLE_MAGIC:
            case ROLE_ITEM: // 对目标播放技能动画
                if (!drawSkillPrelude()) {
                    for (int i = 0; i < targetRoles.length; i++) {
                        int _x = targetRoles[i].x;
                        int _y = targetRoles[i].y;
                        // 显示特效附加状态动画
                        if (sEffectAnim != null) {
                            sEffectAnim.paint(_x, _y);
                            if (effectType != 5) {
                                targetRoles[i].anim.paint(_x, _y);
                            }
                        }
                        effectAnim.paint(_x, _y, isAnimMirror);
                        // 动画命中帧时生效
                        if (effectAnim.isHitEntry()) {
                            // On the hit frame the restore effect applies and the value starts
                            // showing.
                            if (effectType < 11) {
                                targetRoles[i].resume(effectType, effectPower);
                            }
                            targetRoles[i].newEffectValue();
                        }
                        targetRoles[i].drawEffectValue();
                    }
                    if (sEffectAnim != null) {
                        sEffectAnim.update();
                    }
                    effectAnim.update();
                }
                break;
            case OPTION_ITEM:
                m.drawTitle(M.uiStr[tabData[tabIndex]]);
                m.drawArrowLR(66, 37);
                m.drawSystemPromptBack(32, 48, 160); // 道具选择
                drawBattleColName(32);
                drawListUI1();
                while (isDrawList()) {
                    drawListItem(goodsName[selectedId], goodsAmount[goodsTab][listCurRow]);
                }
                drawGoodsInfo();
                break;
            case CHOOSE_TARGET:
                if (targetPool == enemies) {
                    // 显示每个目标的生命条
                    for (int i = 0; i < targetRoles.length; i++) {
                        int _x = targetRoles[i].x - 36;
                        int _y = targetRoles[i].getTop() - 6;
                        m.fillColorRect(_x + 15, _y, 56, 4, 0x2A0E0E); // 边框
                        m.fillColorRect(_x + 16, _y + 1, 54, 2, 0x68284D); // 底色
                        // Health bar width is current target health over maximum, scaled to 54
                        // pixels.
                        m.fillColorRect(_x + 16, _y + 1, targetRoles[i].destPower[0] * 54 / targetRoles[i].attribute[0], 2, 0xFFB132); // 按目标生命值绘制
                    }
                    // 显示目标名称或作用范围
                    battleMessage = (effectScope == SCOPE_SINGLE) ? targetRoles[0].name : M.infoStr[64 + effectScope];
                    drawBattleMessage();
                }
                break;
            case ROLE_ATTACK:
                if (actRole.actionState == FightRole.ACTION_FORWARD && battleAnimId < 0) {
                    drawBattleMessage();
                }
                if (actRole.actionState == FightRole.ACTION_ATTACK) {
                    if (attackType == 0) {
                        targetRoles[0].drawMiss(++index);
                    } else if (attackType == 2) {
                        targetRoles[0].drawBomb();
                        if (actRole.anim.isHitEntry()) {
                            targetRoles[0].newEffectValue();
                            drawBreakEffect(targetRoles[0].x, targetRoles[0].y - 30);
                        }
                    } else {
                        if (actRole.anim.isHitEntry()) {
                            if (battleAnimId == -20) {
                                targetRoles[0].resume(effectType, effectPower);
                            } else {
                                hitAnim.setActionOnce(0);
                            }
                            for (int i = 0; i < targetRoles.length; i++) {
                                targetRoles[i].newEffectValue();
                            }
                        }
                        hitAnim.paintUpdateIfPlay(targetRoles[0].x, targetRoles[0].getTop());
                        for (int i = 0; i < targetRoles.length; i++) {
                            targetRoles[i].drawEffectValue();
                        }
                    }
                }
                break;
            case SHOW_VALUE:
                if (attackType == 2) {
                    targetRoles[0].drawBomb();
                } else {
                    for (int i = 0; i < targetRoles.length; i++) {
                        targetRoles[i].drawEffectValue();
                    }
                }
                break;
            case ROLE_POISON:
                actRole.drawEffectValue();
                break;
            case ENEMY_DEATH:
                for (int i = 0; i < targetRoles.length; i++) {
                    if (targetRoles[i].actionState == FightRole.ACTION_DEAD) {
                        deadAnim.paint(targetRoles[i].x, targetRoles[i].y);
                    }
                }
                deadAnim.update();
                break;
            case BATTLE_WIN:
                if (!isWinActionOver()) break;
                m.drawTitle(M.uiStr[77 + index]); // 战果或经验值
                m.drawSystemPromptBack(listBackX - 12, listBackY - 16, listBackH + 32);
                if (index == 0) {
                    drawListUI2();
                    while (isDrawList()) {
                        M.drawBoundedStr(battleBonusStr[listCurRow], listBackX + 24, getListItemY(true), 36);
                        listCurRow++;
                    }
                } else {
                	int _x = listBackX;
                    for (int i = 0; i < heroPool.length; i++) { // 逐个角色显示经验值信息
                        drawCutPortrait(heroPool[i].id, _x, listBackY);
                        g.setColor(0x1A5C82);
                        g.fillRect(_x, listBackY + 34, 74, 20);
                        g.fillRect(_x, listBackY + 78, 74, 14);
                        M.drawBoundedStr(M.uiStr[80], _x + 3, listBackY + 56, 36, 0xB2E05E, 0x012F3E);
                        M.drawNumImg(uiNumImg[0], heroPool[i].level, _x + 60, listBackY + 44);
                        M.drawBoundedStr(M.uiStr[36], _x + 3, listBackY + 78, 36, 0xC3E5E4, 0x012F3E);
                        uiNumImg[2].drawImage(11, _x + 40, listBackY + 64, 0, 0);
                        M.drawNumImg(uiNumImg[2], heroPool[i].actionState == FightRole.ACTION_DEAD ? 0 : bonusExp, _x + 60, listBackY + 64);
                        drawPowerBar(3, heroPool[i].exp, heroPool[i].getLevBound(), heroPool[i].getLevBound(), _x, listBackY + 88, 74);
                        _x += 80;
                    }
                }
                break;
            case BATTLE_LOSE:
                if (!drawCaption()) {
                    drawSystemMessage(M.infoStr[119]);
                }
                break;
        }
        drawBattleBasicUI();
    }

    // 绘制公共的战斗场景
    void drawBattleBasicScene() {

        if (battleAnimId == -24 && actRole.anim.isHitEntry()
                || battleAnimId == 86 && effectAnim.isHitEntry()) { // 震屏
            M.vibrate(200);
            g.translate(2 - M.getRandom(2) * 4, 2 - M.getRandom(2) * 4);
        }
        // 背景
        if (battleAnimId == -23 || battleAnimId == 81) {
            m.fillBlackScreen();
        } else {
            g.drawImage(battleBackImg, -1, -1, 0);  //此处为背景偏移一个像素
        }
        // 绘制人物
        for (int i = 0; i < FightRole.abnormalAnims.length; i++) {
            FightRole.abnormalAnims[i].update();
        }
        for (int i = 0; i < fightRolesLength; i++) {
            // A dead enemy shows its loot box instead of its sprite.
            if (fightRoles[i].id < 0) { // 敌人，死亡后显示宝箱动画
                if (fightRoles[i].actionState == FightRole.ACTION_DEAD) {
                    bonusBoxAnims[fightRoles[i].positionId].paintUpdateIfPlay(fightRoles[i].x, fightRoles[i].y);
                    continue;
                }
            } else if (battleState == OPTION_ESCAPE && !actRole.isActionOver && !isDrawSkillPrelude) {
                continue;
            }
            fightRoles[i].drawRole();

            // Hero id 1 carries a ball weapon anim drawn with it.
            if (fightRoles[i].id == 1) {
                ballWeapon.paintUpdate(fightRoles[i].x, fightRoles[i].y);
            }
        }
    }

    /**
     * 绘制战斗界面的顶层UI：自动战斗提示、角色气槽、头像和状态图标。
     */
    void drawBattleBasicUI() {
        m.resetTranslate();
        if (isAutoFight) {
            if (M.timer % 8 > 3) {
                M.drawBoundedStr(M.infoStr[134], 224, 248, 40, 0xB2E05E, M.timer % 2 == 0 ? 0 : 0x012F3E);
            }
        } else if (battleState == CHOOSE_ROLE) {
            M.drawBoundedStr(M.infoStr[135], 224, 248, 40, 0xC3E5E4, M.timer % 2 == 0 ? 0 : 0x012F3E);
        }

        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i].updatePower();
        }

        m.drawSystemPromptBack(0, 254, 66);
        drawRolePower(48, 260, showRole);
        portraitAni[showRole.id].drawFrame(0, showRole.id == 0 ? 3 : 8, 317);

        // 角色状态标签
        for (int i = 0; i < showRole.effectTimer.length; i++) {
            if (showRole.effectTimer[i] > 0) {
                // Slot 2 shows the icon for its state value; other slots show fixed icons 5 +
                // slot.
                stateIconImg.drawImage(i == 2 ? showRole.effectData[i] - 1 : 5 + i, 212, 260 + i * 20, 0, 0);
            }
        }
    }

    // 人物按destY排序
    void sortFightRoles(int left, int right) {
        for (int i = 0; i < fightRolesLength; i++) {
            for (int j = i; j < fightRolesLength; j++) {
                if (fightRoles[i].destY > fightRoles[j].destY) {
                    FightRole temp = fightRoles[i];
                    fightRoles[i] = fightRoles[j];
                    fightRoles[j] = temp;
                }
            }
        }
    }

    // 绘制战斗时的信息条（用于显示特殊技能名）
    void drawBattleMessage() {
        m.drawSystemPromptBack(0, 0, 24);
        g.setColor(0xFFFFFF);
        M.drawString(battleMessage, M.SCREEN_Wh, 22, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // 确认选项
    void confirmOption(int _option) {
        // 处于该状态时不能选择选项2
        if (_option == 2 && actRole.effectData[2] == 5) {
            popMessage(M.infoStr[82]);
        } else {
            optionIndex = _option;
            // Plays the chosen option's anim and pauses 200 before entering the option's state.
            battleOptionAni.setActionOnce(2 + optionIndex); // 选项动画
            m.forceRepaints();
            m.pause(200); // 停顿一下表示确认
            initBattleState(optionIndex);
            listItemInfo = null;
            m.playSound(1);
        }
    }

    // 选择目标
    void chooseTarget() {
        // Every target index moves with the same key, so several targets shift together through
        // the pool.
        for (int i = 0; i < targets.length; i++) {
            targets[i] = m.moveIndexUoD(targets[i], targetPool.length);
            targetRoles[i] = targetPool[targets[i]];
            targetRoles[i].isSelected = true;
        }
    }

    // 更新选择指示动画
    void updateIndicator() {
        for (int i = 0; i < FightRole.selectAnims.length; i++) {
            FightRole.selectAnims[i].update();
        }
        FightRole.indicatorAnim.update();
    }

    // 取得活动角色，删除死亡角色
    FightRole[] getAliveRole(FightRole[] _source) {
        int _length = 0;
        for (int i = 0; i < _source.length; i++) {
            if (_source[i].actionState != FightRole.ACTION_DEAD) {
                _length++;
            }
        }
        if (_length == _source.length) {
            return _source;
        } else {
            FightRole[] _temp = new FightRole[_length];
            for (int i = 0, j = 0; i < _source.length; i++) {
                if (_source[i].actionState != FightRole.ACTION_DEAD) {
                    _temp[j++] = _source[i];
                }
            }
            return _temp;
        }
    }

    // 取得活动数组的引用
    FightRole[] getActRoles() {
        return (isHeroAct) ? heros : enemies;
    }

    // 下一个英雄行动
    void nextHeroAct() {
        // Picks the first hero who has not acted; when all have, confused roles act and then the
        // round changes.
        for (int i = 0; i < heros.length; i++) {
            if (!heros[i].isActionOver) {
                roleIndex = i;
                actRole = heros[i];
                initBattleState(CHOOSE_ROLE);
                return;
            }
        }
        // 所有英雄行动完毕
        roleIndex = -1;
        checkChaos();
    }


		short[]breakLine,breakTriangle;		
		Anim comboAnim;
		
	//列表ui信息
		int listBackW, listRowNum, listY, infoY, infoH, listOffset;
		int listRowSpace;
		//是否显示右侧的滚动条
		boolean isShowListRollBar;
		String message;
		String[]messageStrs;
		int messageCounter;
		int unitPrice,maxShopCount;
		byte[]gemAtkAnim;
		byte[]gemSpellAnim;
		//技能id对应动画id
		byte[]skillAnimId;
		//称号计数，3-逃跑计数
		short[]titleCounter;

	
	
	
	/**
	 * Gives the first enemy that has not acted its move: a weighted skill pick from its (skill,
	 * weight) pairs, with targets moved a random 0..3 times, or a normal attack.
	 */
	void nextEnemyAct(){
		for(int i=0;i<enemies.length;i++){
			if(!enemies[i].isActionOver){
				actRole=enemies[i];
				// Skill entries are two slots wide. A negative _pick, or effect state 5, falls
				// back to a normal attack.
				int _pick=m.getWeightedIndex(actRole.skills, 1, 2);
				if(actRole.effectData[2]!=5&&_pick>=0){
					selectedId=actRole.skills[(_pick<<1)]&0x000000ff;
					if(getActTarget(skillProperty[selectedId])){
						M.CurKeyDownState=m.KeyDown;
						for(int j=M.getRandom(4);j>0;j--)chooseTarget();
						useSkill();
					}else randomNormalAttack(heros);
				}else randomNormalAttack(heros);
				if(attackType!=3||effectType>=11)showRole=targetRoles[0];
				return;
			}
		}
		roleIndex=-1;
		checkChaos();
	}
	/**
	 * After a side has acted, each confused role (state 2) in it, found from roleIndex onward,
	 * attacks a random member of its own side, one per call; with one member or none left, the
	 * round changes.
	 */
	void checkChaos(){
		targetPool=getActRoles();
		if(targetPool.length>1){
			isChaos=false;
			while(++roleIndex<targetPool.length){
				if(targetPool[roleIndex].effectData[2]==2){
					isChaos=true;
					actRole=targetPool[roleIndex];
					randomNormalAttack(targetPool);
					return;
				}
			}
		}
		changeRound();
	}
	
	/**
	 * Ticks effect timers of the side that acted, hands the turn over and marks roles in state 1
	 * or 2 as done for the new round.
	 */
	void changeRound(){
		FightRole[]_actRoles=getActRoles();
		for(int i=0;i<_actRoles.length;i++)_actRoles[i].checkEffectTimer();
		isHeroAct=!isHeroAct;
		_actRoles=getActRoles();
		for(int i=0;i<_actRoles.length;i++){
			_actRoles[i].isActionOver=(_actRoles[i].effectData[2]==1||_actRoles[i].effectData[2]==2);
		}
		if(isHeroAct)nextHeroAct();else nextEnemyAct();
	}
	
	
	//使用物品
	void useItem(){
		attackType=4;
		battleMessage=goodsName[selectedId];
		effectPower=getItemPower();
		if(effectType>=11||effectType==5)
		sEffectAnim=new Anim("r"+104,gemSpellAnim[getGemId()],1);
		if(effectType>=11){
			initSkillEffect(gemAtkAnim[getGemId()]);
			int _atkEffect=getGemAtkEffect();
			int _atkProb=getGemAtkProb();
			int _divisor=effectAnim.getAttackCount();
			for(int i=0;i<targetRoles.length;i++){
				targetRoles[i].initAttacked(effectPower/_divisor,_atkEffect,_atkProb);
			}
		}else initSkillEffect(82);
		if(effectType==5)battleState=OPTION_ESCAPE;else
		initBattleState(ROLE_ITEM);
	}
	
	/**
	 * Damage per hit is (attack - defence) * (power + 100) / (100 * hits): attack 120, defence 40,
	 * power 50 and 3 hits give 80 * 150 / 300 = 40.
	 */
	void useSkill(){
		attackType=3;
		battleMessage=skillName[selectedId];
		initSkillEffect(skillAnimId[selectedId]);
		if(battleAnimId==101)sEffectAnim=new Anim("r"+103,0,1);
		effectPower=getSkillPower();
		if(effectType>=11){	
			int _attack=actRole.getAttack();
			int _atkEffect=getSkillAtkEffect();
			int _atkProb=getSkillAtkProb();
			int _divisor=100*(battleAnimId<0?
					actRole.anim.getAttackCount(-battleAnimId):
			effectAnim.getAttackCount());
			for(int i=0;i<targetRoles.length;i++){
				targetRoles[i].initAttacked((_attack-targetRoles[i].getDefend())*(effectPower+100)/_divisor,_atkEffect,_atkProb);
			}
		}
		initBattleState(battleAnimId>0?11:10);
		
	}
	
	/**
	 * Picks a random target other than the actor.
	 */
	void randomNormalAttack(FightRole[]_defender){
				targetRoles=new FightRole[1];
				do
				targetRoles[0]=_defender[M.getRandom(_defender.length)];
				while(targetRoles[0]==actRole);
				normalAttack();
	}

	/**
	 * Normal attack: a miss, a plain hit, or a critical when a roll below 10000 is at most
	 * attribute[6], which doubles damage (at least 2). Damage is split over the attack anim's
	 * hits.
	 */
	void normalAttack(){
		battleAnimId=9;
FightRole _defender=targetRoles[0];
		if(actRole.isMiss(_defender))
attackType=0;
		else{
		int _hurtValue=actRole.getAttack()-_defender.getDefend();
		//会心一击
		if(M.getRandom(10000)<=actRole.attribute[6]){
		_hurtValue=Math.max(_hurtValue<<1,2);
		attackType=2;}else
attackType=1;
_defender.initAttacked(_hurtValue/actRole.anim.getAttackCount(battleAnimId),
actRole.attribute[12],actRole.attribute[13]);
		}
				initBattleState(ROLE_ATTACK);
	}
	
	
	/**
	 * Pays the money, adds each drop to the bag and builds the win list; listData maps each drop
	 * row to its enemy position.
	 */
	void getBattleBonus(){
		initListUI(42,64,102,4,28);
		resetListData();
		myMoney+=bonusMoney;
		battleBonusStr[listLength++]=
		M.infoStr[25]+bonusMoney+M.infoStr[26];
		for(byte i=0;i<bonusGoods.length;i++){
		final int _id=bonusGoods[i]&0x000000ff;		
		if(_id!=255){
		increaseGoods(_id,1);
		battleBonusStr[listLength]=
		M.infoStr[25]+goodsName[_id];
		listData[listLength++]=i;		
		}				
		}
		initListData();
		listIndex=-1;
		checkMonsterTitle();
// Snapshots skill counts so that skills learned from this battle's experience can be announced.
for(int i=0;i<heroPool.length;i++){
				oldSkillCounts[i]=heroPool[i].skills.length;
			}
}
	void initEscapeEffect(){
		// The 50th escape earns title 22.
		if(++titleCounter[3]>=50)recordTitle(22);
		effectAnim=deadAnim.cloneShared();
		effectAnim.setActionOnce(0);
	}

	boolean canEscapeBattle(){
		if(noEscape){
		popMessage(M.infoStr[9]);	
		return false;
		}
		return true;
	}
	

	boolean isWinActionOver(){
	for(int i=0;i<heroPool.length;i++){
			if(heroPool[i].anim.isPlay)return false;
		}
		return true;
	}

	/**
	 * Draws the line and triangle tables from game.bin around a point.
	 */
	void drawBreakEffect(int _x,int _y){
		g.translate(_x,_y);
		g.setColor(0xffffff);
		for(int i=breakLine.length-4;i>=0;i-=4)
		g.drawLine(breakLine[i],breakLine[i+1],breakLine[i+2],breakLine[i+3]);	
		for(int i=breakTriangle.length-6;i>=0;i-=6)
		g.fillTriangle(breakTriangle[i],breakTriangle[i+1],breakTriangle[i+2],breakTriangle[i+3],breakTriangle[i+4],breakTriangle[i+5]);	
		g.translate(-_x,-_y);
	}
	
		
/**
 * Heroes play their skill action as prelude; enemies show the combo anim instead. Effect anims are
 * mirrored for enemies.
 */
void initSkillEffect(int _battleAnimId){
			battleAnimId=_battleAnimId;
			if(isHeroAct)actRole.setActionState(FightRole.ACTION_SKILL);else
			comboAnim.setActionOnce(0);	
			if(battleAnimId>0){
				if(effectType==5)initEscapeEffect();
				else effectAnim=new Anim("r"+battleAnimId,0,1);
				isAnimMirror=!isHeroAct;
			}
			isDrawSkillPrelude=true;
	}
		

	/**
	 * Returns true while the prelude runs; an enemy actor is frozen while its combo anim plays.
	 */
	boolean drawSkillPrelude(){
		if(isDrawSkillPrelude){
			if(isHeroAct){
				isDrawSkillPrelude=actRole.actionState==FightRole.ACTION_SKILL;
			}else {
				comboAnim.paintUpdate(actRole.x,actRole.getTop());
				isDrawSkillPrelude=comboAnim.isPlay;
				actRole.anim.isPlay=!isDrawSkillPrelude;
			}
			drawBattleMessage();
		}
		return isDrawSkillPrelude;
	}

	void clearEffectAnim(){
		effectAnim=null;sEffectAnim=null;
		battleAnimId=0;
	}

	/**
	 * Fills only the used slots with -1 and empties the list.
	 */
	void resetListData(){
		for(int i=listLength-1;i>=0;i--)listData[i]=-1;
		listLength=0;
	}
	
	void initListDataInTurn(int _listLength){
		listLength=_listLength;
		for(byte i=0;i<_listLength;i++) listData[i]=i;
		initListData();
	}
	
	void initListData(byte[]_data){
		resetListData();
		listLength=_data.length;
		System.arraycopy(_data,0,listData,0,listLength);
		initListData();
	}
		
	/**
	 * Resets scrolling; an empty list gets index -1, so selectedId becomes 255.
	 */
	void initListData(){
		listOffset=0;listIndex=listLength>0?0:-1;
		resetListSelect();
	}

	void initListUI(int _listX,int _listY,int _listH,int _listRowNum){
		initListUI(_listX,_listY,_listH,_listRowNum,24);
	}
	/**
	 * Lays out a list; listBackY centres the rows in the back. initListUI(48, 92, 87, 3) with
	 * spacing 24 spans 2 * 24 + 20 = 68 pixels, so the back starts (87 - 68) / 2 = 9 pixels above
	 * row 0, at 83.
	 */
	void initListUI(int _listX,int _listY,int _listH,int _listRowNum,int _listRowSpace){
		listBackX=_listX;
		listY=_listY;
		listBackW=M.SCREEN_W-(_listX<<1);
		listBackH=_listH;
		listRowNum=_listRowNum;
		listRowSpace=_listRowSpace;
		listBackY=listY-((listBackH-listRowSpace*(listRowNum-1)-20)/2);
		isShowListRollBar=true;
	}
	boolean isSelectedValid(){
		return selectedId!=255;
	}
	/**
	 * Moves the selection with up or down, wrapping: up from row 0 of 10 with 3 visible rows goes
	 * to row 9 with offset 7. Returns true only for OK or fire on a frame without movement.
	 */
	boolean moveListIndex(){
		if(listLength==0)return false;
		if(m.IsKeyHold(m.KeyUp)){
			if(--listIndex<0){
				listIndex=listLength-1;
				listOffset=Math.max(0,listLength-listRowNum);
			}else if(listIndex-listOffset==-1){
				listOffset--;
			}
		}else if(m.IsKeyHold(m.KeyDown)){
			if(++listIndex>=listLength){
				listIndex=0;
				listOffset=0;
			}else if(listIndex-listOffset==listRowNum){
				listOffset++;
			}
		}else return m.IsKeySoftOK()|m.IsKeyFire();
		m.playSound(1);
		resetListSelect();
		return false;
	}
	/**
	 * Clamps the index to the list and scrolls it into view.
	 */
	void resetListIndex(int _listIndex){
		listIndex=Math.min(_listIndex,listLength-1);
		if(listLength==0)listOffset=0;else
		if(listIndex<listOffset)listOffset=listIndex;
		while(listIndex-listOffset>=listRowNum)listOffset++;
		resetListSelect();
	}
	void resetListSelect(){
		M.timer=0;
		listItemInfo=null;
		// Ids are read unsigned, and 255 stands for no selection.
		selectedId=listIndex>=0?
		listData[listIndex]&0x000000ff:255;	
	}


	void drawColName(int _colType,int _y){
		m.drawSubTitleBar(16,_y,208,20);
		M.setStrDecorate(0xecf9aa,0x23603f);
		M.drawBoundedStr(M.uiStr[29],72,_y+21,Graphics.HCENTER|Graphics.BOTTOM);
		M.drawBoundedStr(M.uiStr[_colType],184,_y+21,Graphics.HCENTER|Graphics.BOTTOM);
	}
	
	void drawBattleColName(int _colType){
		m.drawSubTitleBar(48,58,144,20);
		M.setStrDecorate(0xecf9aa,0x23603f);
		M.drawBoundedStr(M.uiStr[29],90,79,Graphics.HCENTER|Graphics.BOTTOM);
		M.drawBoundedStr(M.uiStr[_colType],164,79,Graphics.HCENTER|Graphics.BOTTOM);
	}

	void drawListBack(int _x,int _y,int _w,int _h){
		m.fillColorRect(_x,_y,_w,_h,0xe9fea7);
		m.fillColorRect(_x+1,_y+1,_w-2,_h-2,0x92cc66);
		m.fillColorRect(_x+2,_y+2,_w-4,_h-4,0xc5e384);
		g.setColor(0x1a5c82);
		g.drawLine(_x,_y+_h,_x+_w,_y+_h);
	}

	void drawListUI1(){
		drawListBack(listBackX,listBackY,listBackW,listBackH);
		for(int i=0;i<listRowNum;i++){
			m.fillColorRect(listBackX+8,listY+listRowSpace*i,listBackW-16,20,
		(i==listIndex-listOffset&&listLength!=0)?0x3f9d52:0x92cc66);
		if(i<listLength-listOffset)
				m.radioBtnImg.drawImage(i==listIndex-listOffset?0:1,listBackX+16,listY+7+listRowSpace*i,0,0);
		}
		drawListRollBar(2,0);
		listCurRow=listOffset;
	}
	
	void drawListUI2(){
		for(int i=0;i<listRowNum;i++){
			m.fillColorRect(listBackX,listY+listRowSpace*i,listBackW,20,
		(i==listIndex-listOffset&&listLength!=0)?0x2befb3:0x1a5c82);
			if(i<listLength-listOffset)
				m.radioBtnImg.drawImage(i==listIndex-listOffset?0:2,listBackX+8,listY+7+listRowSpace*i,0,0);
		
		}
		drawListRollBar(2,8);
		listCurRow=listOffset;
	}

	void drawListRollBar(int _offX,int _offY){
		// Drawn only when the list has more rows than fit; the thumb is rows / total of the track,
		// so 3 of 10 rows gives 3/10 of it.
		if(!isShowListRollBar||listLength<=listRowNum)return;
		int _x=listBackX+listBackW+_offX;
		g.setColor(0xffbb18);
		int _upY=listBackY+_offY+6,
		_downY=listBackY+listBackH-4-_offY,
		//滚动条顶端到底端距离
		_length=listBackH-10-5-_offY*2;
		g.fillTriangle(_x,_upY,_x+10,_upY,_x+5,_upY-8);
		g.fillTriangle(_x,_downY,_x+10,_downY,_x+5,_downY+6);
		m.fillColorRect(_x+1,_upY+2,8,_length,0x09446c);
		int _barY=_upY+2+(listLength==0?0:_length*listOffset/listLength);
		int _barH=_length*listRowNum/listLength;
		m.fillColorRect(_x+1,_barY,8,_barH,0x0cf9ff);
	}
	
	//return,false-空槽
	boolean isDrawList(){
		if(listCurRow<listOffset+listRowNum&&listCurRow<listLength){		
			selectedId=listData[listCurRow]&0x000000ff;
			return true;
		}
		selectedId=listIndex>=0?listData[listIndex]&0x000000ff:255;	
		return false;
	}
	
	void drawListItem(String _str,int _num){
		int _y=getListItemY(true);
		M.drawBoundedStr(_str,listBackX+(gameState==GAME_BATTLE?30:36),_y,Graphics.LEFT|Graphics.BOTTOM);
		M.drawBoundedStr(String.valueOf(_num),listBackX+listBackW-(gameState==GAME_BATTLE?18:32),_y,Graphics.RIGHT|Graphics.BOTTOM);
		listCurRow++;
	}
	
	void drawListItem(String _str,int _num,boolean _isValid){
		int _y=getListItemY(_isValid);
		M.drawBoundedStr(String.valueOf(_num),listBackX+listBackW-(gameState==GAME_BATTLE?18:32),_y,Graphics.RIGHT|Graphics.BOTTOM);
		M.drawBoundedStr(_str,listBackX+(gameState==GAME_BATTLE?30:36),_y,Graphics.LEFT|Graphics.BOTTOM);	
		listCurRow++;
	}
	/**
	 * Also sets the text colours: grey when unusable, highlighted on the selected row.
	 */
	int getListItemY(boolean _isValid){
		M.backColor=0x012f3e;
		if(!_isValid)M.foreColor=0x7d968d;
		else if(listCurRow==listIndex)
		M.foreColor=0xb2e05e;
		else M.foreColor=0xc3e5e4;
		return listY+20+listRowSpace*(listCurRow-listOffset);
	}
	
	void initInfoBack(int _infoY,int _infoH){
		infoY=_infoY;
		infoH=_infoH;
	}
	/**
	 * Hides the info text while a direction key is held, or when nothing valid is selected.
	 */
	boolean isHaveListItem(){
		if((m.IsKeyHold(m.KeyDirection)&&messageType<=0)
		||listLength<=0
		||!isSelectedValid()){
			drawInfoBack(listBackX,infoY,listBackW,infoH);
			return false;
		}
		return true;
	}
	
	void initListItemInfo(){
		listItemInfo=infoBuffer.toString();
		m.initCurStrings(listItemInfo,listBackW-8);
	}
	void drawListItemInfo(){
		drawInfoBack(listBackX,infoY,listBackW,infoH);
		// Text that fits is drawn still; longer text scrolls up 2 pixels per tick in a loop.
		int _y=infoY+((m.curStringsNum<=infoH/m.FONT_H)?3:27-((M.timer<<1)%(m.FONT_H*m.curStringsNum+32)));
		g.setClip(0,infoY+3,M.SCREEN_W,infoH-6);
		for(int i=0;i<m.curStringsNum;i++){
		M.drawBoundedStr(m.curStrings[i],listBackX+4,_y+m.FONT_H*i,0);
		}
		m.resetClip();
	}
	void drawInfoBack(int _x,int _y,int _w,int _h){
	m.fillColorRect(_x,_y,_w,_h,0xffec96);
	m.fillColorRect(_x+1,_y+1,_w-2,_h-2,0xc59633);
	m.fillColorRect(_x+2,_y+2,_w-4,_h-4,0xffd768);
	g.setColor(0x1a5c82);
	g.drawLine(_x,_y+_h,_x+_w,_y+_h);
	M.setStrDecorate(0xfff9b1,0x471d0d);
	}
	
	void initTab(int[]_tab){
		tabData=_tab;
		setTabIndex(0);
	}
	
	boolean moveTabIndex(){
	setTabIndex(m.moveIndexRoL(tabIndex,tabData.length));
	if(m.IsKeyDown(m.KeyLeft|m.KeyRight)){
		listItemInfo=null;
		return true;
	}else return false;
	}
	
	void setTabIndex(int _index){
			tabIndex=_index;
			//其实就是物品类型
			goodsTab=tabData[_index]-42;			
		}
	
	void drawTab(){
		m.drawSubTitle(M.uiStr[tabData[tabIndex]]);
		if(tabData.length>1)
		m.drawArrowLR(28,67);		
		m.fillColorRect(84,296,74,16,0x1a5c82);
		M.drawNumImg(uiNumImg[0],tabIndex+1+"/"+tabData.length,120,302);
	}
	


//展开变量初始化
void initUnfold(int[]foldArg,int _foldMax){
	foldArg[0]=8;
	foldArg[1]=_foldMax;
	//展开宽度变化量
	foldArg[2]=Math.max(foldArg[1]/3,20);
}
void initShrink(int[]foldArg){
	// Closing steps are half the full size (at least 28), so 220 closes in three steps.
	foldArg[2]=-Math.max(foldArg[1]/2,28);
}
/**
 * Returns -1 once closed, 1 once fully open and 0 while moving; a step of 0 reports the current
 * end.
 */
int updateFold(int[]foldArg){
	if(foldArg[2]==0)return foldArg[0]==8?-1:1;
	if(foldArg[0]>=8&&foldArg[2]<0||foldArg[0]<=foldArg[1]&&foldArg[2]>0)
	foldArg[0]+=foldArg[2];
	if(foldArg[0]<8){
	foldArg[0]=8;
	return -1;
	}else if(foldArg[0]>foldArg[1]){
	foldArg[0]=foldArg[1];
	return 1;
	}
	return 0;
}	


	void popMessage(String _message){
		initUnfold(messageFoldArg,220);
		message=_message;
		// Lines are split 20 pixels narrower than the open box.
		messageStrs=m.splitStr(_message,messageFoldArg[1]-20);
		messageCounter=0;
		messageType=MESSAGE_POP;
	}
	void initConfirm(String _str){
		message=_str;
		messageStrs=m.splitStr(_str, 192);
		messageType=MESSAGE_CONFIRM;
	}
	
	boolean initTradeBox(int _hasCount){
		//操作最大数量取99和玩家财产两者中的较小值
		maxShopCount=Math.min(myMoney/unitPrice,99-_hasCount);
		if(maxShopCount==0){
			popMessage(M.infoStr[136]);
			return false;
		}
		tradeData[0]=1;
		tradeData[1]=unitPrice;
		tradeData[2]=_hasCount;
		messageType=MESSAGE_TRADE;
		return true;	
	}
	void endMessage(){
		message=null;
		messageStrs=null;
		messageType=0;
	}
	


	
	int menuState;
	
	int curWearEquip;
	
	int manageState;
	boolean isDrawBack;
	int[] weaponIndex;
	boolean isSaveGame;
	byte equipLimit[];
	short equipProperty[][];
	
	int rodId;
	int bookState;
	final int BOOK_MONSTER;
	final int MONSTER_DETAIL;
	final int BOOK_WEAPON;
	final int WEAPON_DETAIL;
	final int BOOK_TITLE;
	final int TITLE_DETAIL;
	int popSMSFlags; // flags of the SMS prompts already popped up.
	
	/**
	 * Returns true while a pop message is showing, which blocks all other input. A closing message
	 * may chain into an SMS prompt, picked by which message it was; an open one closes itself
	 * after 15 frames per line or on fire. The trade box steps its count from 1 to the maximum,
	 * and cancel sets the count to 0.
	 */
	boolean controlMessage() {
		switch (messageType) {
			case MESSAGE_POP:
				switch (updateFold(messageFoldArg)) {
					case -1:
						listItemInfo = null;
						
						if (gameState == GAME_BATTLE) {
							drawBattleBasicScene();
							drawBattleBasicUI();
						}
						
						// popup proper message for sms.
						if (message.equals(M.infoStr[87]) && weaponIndex.length > 0)
							popSMS(BUY_FORGE);
						else if (message.equals(M.infoStr[106]) && !hasPopSMS(BUY_SUPER))
							popSMS(BUY_SUPER);
						else if (message.equals(M.infoStr[22]) && !hasPopSMS(BUY_MONEY))
							popSMS(BUY_MONEY);
						else if (message.equals(M.infoStr[88]) && !hasPopSMS(BUY_ANGLE)
								&& mapId == 72 
								&& plotIndices[0] == 79 && rodId < 5) 
							popSMS(BUY_ANGLE);
						
						endMessage();
						break;
					case 1:
						if (++messageCounter > (messageStrs.length * 15) || m.IsKeyFire())
							initShrink(messageFoldArg);
						break;
				}
				return true;
			case MESSAGE_CONFIRM:
				break;
			case MESSAGE_TRADE:
				do {
					tradeData[0] = m.moveIndex(tradeData[0], maxShopCount + 1, m.IsKeyHold(m.KeyLeft), m.IsKeyHold(m.KeyRight));
				} while (tradeData[0] == 0);
				
				tradeData[1] = tradeData[0] * unitPrice;
				
				if (m.IsKeyCancel()) tradeData[0] = 0;
				break;
		}
		return false;
	}
	
	void checkMessageEnd() {
		switch (messageType) {
			case MESSAGE_POP:
				if (m.IsKeyFire())
					endMessage();
				break;
			case MESSAGE_CONFIRM:
			case MESSAGE_TRADE:
				if (m.IsKeyCancel() || isKeyConfirm())
					endMessage();
				break;
		}
	}
	
	/**
	 * Either fire or the OK soft key confirms.
	 */
	boolean isKeyConfirm() {
		return m.IsKeyFire() || m.IsKeyOK();
	}

	void drawMessage() {
		if (messageType <= 0) return;
		
		int _x = 0, _y = 0, _h = 0;		
		switch (messageType) {
			case MESSAGE_POP:
				// The pop box is centred on its current fold width.
				_x = M.SCREEN_W - messageFoldArg[0] >> 1;
				_h = m.FONT_H * messageStrs.length + 10;
				_y = M.SCREEN_Hh - (_h/2);
				
				if (gameState == GAME_EVENT) {
					m.drawPlotPromptBack(_x, _y, messageFoldArg[0], _h);
					
					g.setClip(_x + 6, _y, messageFoldArg[0] - 12, _h);
					M.setStrDecorate(801832, 12897892);
				} else {
					m.drawSystemPromptBack(_x, _y, messageFoldArg[0], _h);
					
					g.setClip(_x + 6, _y, messageFoldArg[0] - 12, _h);
					M.setStrDecorate(15718475, 667484);
				}
				
				drawSplitMessage(_x + 10, _y + 5);
				break;
			case MESSAGE_CONFIRM:
				_x = 24; // (240 - 192) >> 1
				_h = 21 * messageStrs.length + 36;
				_y = M.SCREEN_Hh - (_h/2);
				
				m.drawSystemPromptBack(_x - 10, _y - 8, _h);
				m.drawConfirmBtn(_x - 4, _y + _h - 12);
				
				M.setStrDecorate(15718475, 667484);
				drawSplitMessage(_x, _y);
				break;
			case MESSAGE_TRADE:
				m.drawSystemPromptBack(40, 102, 118);
				m.drawConfirmBtn(48, 214);
				M.setStrDecorate(12838372, 77630);
				
				for (int i=0 ; i<3 ; ++i) {
					M.drawBoundedStr(M.uiStr[32+i], 80, 136+24*i, 33);
					M.drawBoundedStr(tradeData[i] + "", 150, 136+24*i, 33);
				}
				
				int _dx = (M.timer%4)/2;
				m.drawBoundedCh('<', 134-_dx, 136, 33);
				m.drawBoundedCh('>', 168+_dx, 136, 33);
				break;
		}
		m.resetClip();
	}
	
	void drawSplitMessage(int _x, int _y) {
		if (gameState == GAME_EVENT && messageType == MESSAGE_POP) {
			if (messageStrs.length == 1)
				M.drawShadowStr(messageStrs[0], M.SCREEN_Wh, _y+m.FONT_H, 33);
			else
				for (int i=0 ; i<messageStrs.length; ++i)
					M.drawShadowStr(messageStrs[i], _x, _y+m.FONT_H*(i+1), 36);
		} else {
			if (messageStrs.length == 1)
				M.drawBoundedStr(messageStrs[0], M.SCREEN_Wh, _y+m.FONT_H, 33);
			else
				for (int i=0 ; i<messageStrs.length; ++i)
					M.drawBoundedStr(messageStrs[i], _x, _y+m.FONT_H*(i+1), 36);
		}
	}
	
	void drawSystemMessage(String _message) {
		m.drawSystemPromptBack(12, 144, 32);
		M.setStrDecorate(15718475, 667484);
		M.drawBoundedStr(_message, M.SCREEN_Wh, 172, 33);
	}
	
	/**
	 * Shows uiStr ids as an unfolding option list.
	 */
	void initOption(byte[] _option) {
		optionIndex = 0;
		initOptionList(_option);
		initUnfold(optionFoldArg, listBackH);
	}
	
	void initOptionList( byte[] _option ) {
		initListData(_option);

		int _w = m.FONT_W*4 + 28;
		int _h = 9 + 27 + listLength*32;
		initListUI(M.SCREEN_Wh - (_w/2), M.SCREEN_Hh - (_h/2) + 24, _h, listLength, 32);
	}
	
	/**
	 * Returns -1 once the list has folded shut, 1 when a row other than the last is chosen
	 * (optionIndex holds it) and 0 otherwise; the last row or cancel folds the list.
	 */
	int controlOption() {
		switch (updateFold(optionFoldArg)) {
			case -1:
				return -1;
			case 1:
				if (moveListIndex() || m.IsKeyOK()) {
					m.ClearKey();
					if (listIndex != listLength - 1) {
						optionIndex = listIndex;
						return 1;
					}
					initShrink(optionFoldArg);
				}
				if (m.IsKeyCancel())
					initShrink(optionFoldArg);
				break;
		}
		return 0;
	}
	
	void drawOption() {
		drawScene();
		int _y = M.SCREEN_Hh - (optionFoldArg[0])/2;
		m.drawSystemPromptBack(listBackX - 8 - listLength*4, _y, optionFoldArg[0]);
		g.setClip(listBackX, _y + 4, listBackW, optionFoldArg[0] - 8);
		drawListUI2();
		while (isDrawList()) {
			M.drawBoundedStr(M.uiStr[selectedId], 130, getListItemY(true), 33);
			++listCurRow;
		}
		m.resetClip();
	}
	
	void initMenuState(int _newState) {
		menuState = _newState;
		switch (menuState) {
			case MENU_OPTION:
				optionIndex = 0;
				break;
			case MENU_SMS: // used to play SMS.
				initSmsState(SMS_CHOOSE);
				break;
			case MENU_SAVE:
				// outside the plot the SMS prompt may come before saving.
				if (gameState == GAME_EVENT || !popSMS(BUY_SAVE))
					initConfirm(M.infoStr[2]);
				break;
			case MENU_LOAD:
				if (!m.isPlotSaved) {
					menuState = MENU_OPTION;
					popMessage(M.infoStr[14]);
				} else initConfirm(M.infoStr[3]);
				break;
			case MENU_SET:
				m.initSet();
				break;
			case MENU_EXIT:
				initConfirm(M.infoStr[4]);
				break;
		}
	}
	
	/**
	 * Runs the system menu; save and exit confirm through a message box, and load calls loadGame
	 * right away.
	 */
	void controlMenu() {
		switch (menuState) {
			case MENU_OPTION:
				optionIndex = m.moveIndexUoD(optionIndex, MenuOption.length);
				if (m.IsKeySoftOK() || m.IsKeyFire())
					initMenuState(optionIndex);
				if (m.IsKeySoftCancel())
					checkTitlePrompt();
				break;
			case MENU_SMS:
				controlSms();
				break;
			case MENU_SAVE:
				checkMessageEnd();
				
				if (isKeyConfirm()) {
					gameState = 99; // used to render special scene.
					drawScene();
					drawSystemMessage(M.infoStr[12]); // saving the game.
					m.forceRepaints();
					saveGame();
					
					popMessage(M.infoStr[13]); // saving the game success.
					gameState = GAME_SCENE; // now the game can be progressed.
					isSaveGame = false;
				}
				
				checkBackMenuOption();
				break;
			case MENU_LOAD:
				checkMessageEnd();
				if (isKeyConfirm()) loadGame();
				checkBackMenuOption();
				break;
			case MENU_SET:
				if (m.controlSet())
					menuState = MENU_OPTION;
				break;
			case MENU_EXIT:
				checkMessageEnd();
				if (isKeyConfirm()) {
					gameState = GAME_SCENE;
					m.forceRepaints();
					m.initAppState(m.APP_BACK);
				}
				
				checkBackMenuOption();
				break;
		}
	}
	
	void checkBackMenuOption() {
		if (m.IsKeyCancel())
			menuState = MENU_OPTION;
	}
	
	void drawMenu() {
		switch (menuState) {
			case MENU_OPTION:
			case MENU_SAVE:
			case MENU_LOAD:
			case MENU_EXIT:
				m.drawBackTexture();
				m.drawTitle(M.uiStr[9]);
				
				m.drawSystemPromptBack(20, 64, 200);
				for (int i=0 ; i<MenuOption.length ; ++i) {
					m.fillColorRect(40, 88 + i * 33, 160, 21, i == optionIndex ? 2879411 : 1727618);
					m.radioBtnImg.drawImage(i == optionIndex ? 0 : 2, 48, 95 + i * 33, 0, 0);
					
					M.setStrDecorate((i == 2 && !m.isPlotSaved) || (i == 1 && !isSmsEnabled(BUY_SAVE)) ? 8230541 
									: i == optionIndex ? 11722846 : 12838372, 77630);
					M.drawBoundedStr(M.uiStr[MenuOption[i]], M.SCREEN_Wh, 109 + i * 33, 33);
				}
				m.drawOkOrCancel();
				break;
			case MENU_SMS:
				drawSms();
				break;
			case MENU_SET:
				m.drawSet();
				break;
		}
	}
	
	// opens a manage screen directly, without the manage option list.
	void shortCutToManage(int _manageState) {
		// optionIndex -1 makes cancel from this screen leave the manage state entirely.
		initGameState(GAME_MANAGE);
		optionIndex = -1;
		initManageState(_manageState);
	}
	
	void initManageState(int _newState) {
		isDrawBack = true;
		switch (_newState) {
			case MANAGE_OPTION:
				optionIndex = 0;
				break;
			case MANAGE_ITEM:
				// init goods tab.
				initTab(new int[] { 42, 43, 44, 45, 46, 47 } );
				
				initBagListData();
				initListUI(16, 111, 136, 5);
				initInfoBack(242, 48);
				break;
			case MANAGE_SKILL:
				initRoleTab();
				initListData(actRole.skills);
				initListUI(16, 166, 84, 3);
				initInfoBack(246, 46);
				break;
			case MANAGE_INFO:
				initRoleTab();
				setShowRoleAction(5);
				break;
			case MANAGE_EQUIP:
				index = 0;
				initRoleTab();
				initListUI(16, 181, 97, 4, 22);
				initInfoBack(270, 24);
				initEquipInfo();
				setShowRoleAction(8);
				break;
			case EQUIP_CHANGE: // list equipment that role can wear.
				resetListData();
				curWearEquip = wearEquips[actRole.id][index]; // 4 kinds of equipment (0~3)
				
				if (curWearEquip == 255) // no old equipment.
					M.resetArray(equipAddOld);
				else {
					// A leading -1 row (255 unsigned) offers taking the worn item off.
					listData[listLength++] = -1;
					getEquipAdd(
							equipAddOld,
							index == 0 ? wearWeapon[actRole.id] : equipProperty[getEquipId(curWearEquip)] // attributions of old equipment.
					);
				}
				
				byte _roleArg = (byte)(1 << actRole.id);
				int _goodsTab = index == 0 ? 3 : 4; // weapon or armour.
				
				for (byte i=0 ; i<goodsBag[_goodsTab].length ; ++i) {
					byte _equipId = goodsBag[_goodsTab][i];
					byte _equipType = equipLimit[getEquipId(_equipId & 0xFF)];
					// The high nibble of equipLimit is the slot and the low bits a hero mask: 0x13
					// fits slot 1 for heroes 0 and 1.
					if (_equipType >>> 4 == index && (_equipType & _roleArg) != 0) {
						if (index == 0) selectedWeaponIndices[listLength] = i;
						listData[listLength++] = _equipId;
					}
				}
				
				initListData(); // init list for other uses.
				updateEquipAdd();
				break;
			case MANAGE_ANGLE:
				// not available early in the plot.
				if (plotIndices[0] < 8) {
					popMessage(M.infoStr[124]);
					return;
				}
				break;
			case MANAGE_REMIND:
				initTab(new int[] { 83, 84 });
				initRemindList();
				initListUI(16, 76, 140, 5, 27);
				initInfoBack(215, 72);
				break;
			case MANAGE_MAP:
				initBigMap();
				isDrawBack = false;
				break;
			case MANAGE_BOOK:
				initListUI(18, 180, 96, 3, 27);
				initListData(BookOption);
				break;
			case BOOK_CONTENT:
				isDrawBack = false;
				break;
		}
		manageState = _newState;
	}
	
	void controlManage() {
		switch (manageState) {
			case MANAGE_OPTION:
				for (int i=1 ; i<=8 ; ++i) { // shortcut keys to the corresponding manage screen.
					// Number keys 1..8 open the options directly; key i is tested as bit i.
					if (m.IsKeyDown(1 << i)) {
						optionIndex = i - 1;
						m.forceRepaints();
						m.pause(100);
						initManageState(i * 10);
						return;
					}
				}
				optionIndex = m.moveIndexUoD(optionIndex, ManageOption.length);
				if (m.IsKeySoftOK() || m.IsKeyFire())
					initManageState((optionIndex + 1) * 10);
				if (m.IsKeySoftCancel())
					checkTitlePrompt();
				break;
			case MANAGE_ITEM:
				if (moveTabIndex())
					initBagListData();
				
				if (moveListIndex() && tabIndex < 3) {
					if (getItemEffect() >= 8)
						popMessage(M.infoStr[15]); // cannot be used.
					else if (getActTarget(itemProperty[selectedId]))
						initManageState(ITEM_CONFIRM);
				}
				
				isBackManageState(0);
				break;
			case ITEM_CONFIRM:
				chooseTarget();
				if (m.IsKeySoftOK() || (m.IsKeyFire() && !noNeedResume(targetRoles, true))) {
					initNewPowerData(getItemPower(), getItemEffect());
					manageState = ITEM_EFFECT;
				}
				
				isBackManageState(10);
				break;
			case ITEM_EFFECT:
				if (isResumeDone()) {
					// Repeats the item on another target while more remain and someone still
					// benefits.
					boolean _isContinue = goodsAmount[goodsTab][listIndex] > 1 && !noNeedResume(heroPool, false);
					decreaseGoods(selectedId, 1); // decrease item amount.
					
					// whether need to use item again.
					if (_isContinue) manageState = ITEM_CONFIRM;
					else {
						int _oldListIndex = listIndex;
						initBagListData();
						resetListIndex(Math.min(listLength, _oldListIndex));
						manageState = MANAGE_ITEM;
					}
				}
				break;
			case MANAGE_SKILL:
				if (moveRoleTabIndex())
					initListData(actRole.skills);
				
				// shift to different manage state according to selected skill range.
				if (moveListIndex() 
						&& checkSkillCanUse()
						&& getActTarget(skillProperty[selectedId]))
					initManageState(SKILL_CONFIRM);
				
				isBackManageState(0);
				break;
			case SKILL_CONFIRM:
				chooseTarget();
				if (m.IsKeySoftOK() || (m.IsKeyFire() && !noNeedResume(targetRoles, true))) {
					initNewPowerData(getSkillPower(), getSkillEffect());
					actRole.changePower(1, -getSkillSpend());
					manageState = SKILL_EFFECT;
				}
				
				isBackManageState(20);
				break;
			case SKILL_EFFECT:
				if (isResumeDone()) {
					if (actRole.power[1] < getSkillSpend() || noNeedResume(heroPool, false))
						manageState = MANAGE_SKILL;
					else manageState = SKILL_CONFIRM;
				}
				break;
			case MANAGE_INFO:
				moveRoleTabIndex();
				isBackManageState(0);
				break;
			case MANAGE_EQUIP:
				moveRoleTabIndex();
				index = m.moveIndexUoD(index, 4); // there are four kinds of equipment.
				if (m.IsKeyDown(m.KeyDirection)) // equipment kind changes.
					initEquipInfo();
				else if (m.IsKeySoftOK() || m.IsKeyFire()) // change equipment.
					initManageState(EQUIP_CHANGE);
				
				isBackManageState(0);
				break;
			case EQUIP_CHANGE:
				if (moveListIndex()) {
					if (!isEquipCanWear()) popMessage(M.infoStr[20]);
					else {
						for (int i=0 ; i<equipAddVary.length ; ++i)
							// attributes 4, 5 and 6 are stored scaled by 100.
							actRole.attribute[i] += equipAddVary[i] * (
									i != 4 && i != 5 
									&& i != 6 ? 1 : 100);
						
						actRole.checkPower();
						m.forceRepaints();
						
						if (index == 0) { // change weapon.
							int _weaponIndex = selectedWeaponIndices[listIndex]; // index of selected weapon in bag.
							
							if (curWearEquip != 255) { // has weapon yet, change original weapon to bag.
								evaluation = wearWeaponEvaluation[actRole.id];
								
								// add old weapon to weapon bag and check if it affects weapon selected in list.
								if (addWeapon(curWearEquip , wearWeapon[actRole.id] , 1) <= _weaponIndex)
									++_weaponIndex; // the selected weapon moved one place back.
								
								evaluation = -1;
							}
							
							if (isSelectedValid()) {
								// wear the selected weapon and take it out of the bag.
								wearWeapon[actRole.id] = weaponProperty[_weaponIndex];
								wearWeaponEvaluation[actRole.id] = weaponEvaluation[_weaponIndex];
								deleteWeapon(_weaponIndex, 1); // delete current weapon in weapon bag.
							}
							
							changeWeapon(actRole, selectedId);
						} else {
							if (curWearEquip != 255)
								increaseGoods(curWearEquip, 1); // return original equipment to bag.

							if (isSelectedValid())
								decreaseGoods(selectedId, 1);
						}
						
						wearEquips[actRole.id][index] = (short)selectedId;
						manageState = MANAGE_EQUIP;
						initEquipInfo();
					}
				}
				
				if (m.IsKeyHold(m.KeyUp | m.KeyDown))
					updateEquipAdd();
				
				if (isBackManageState(40))
					initEquipInfo();
				break;
			case MANAGE_ANGLE:
				isBackManageState(0);
				break;
			case MANAGE_REMIND:
				moveListIndex();
				if (moveTabIndex())
					initRemindList();
				
				if (m.IsKeyDown(m.KEY_3)) {
					initGameState(GAME_SCENE);
				}

				isBackManageState(0);
				break;
			case MANAGE_MAP:
				controlBigMap();
				
				if (m.IsKeyDown(m.KEY_1))
					initGameState(GAME_SCENE);
				
				isBackManageState(0);
				break;
			case MANAGE_BOOK:
				if (moveListIndex()) {
					initManageState(BOOK_CONTENT);
					initBookState((listIndex+1) * 10);
				}
				
				isBackManageState(0);
				break;
			case BOOK_CONTENT:
				if (controlBook()) {
					manageState = MANAGE_OPTION;
					optionIndex = 7;
					m.forceRepaints();
					initManageState(MANAGE_BOOK);
					listIndex = (bookState / 10) - 1;
				}
				break;
		}
	}


    MyImage keyNumImg;
    Image valueBarImg;
    MyImage valueStrImg;
    MyImage attributeStrImg;
    Image moneyImg;
    int[] weaponModule;
    byte[] mapItems;
    int bigMapOffX, bigMapOffY;
    byte[] weaponImg;
    int baitNum, angleLevel, angleMastery;
    String angleTitle;
    String[] rodName;
    byte[] angleLevelBound;
    byte[] curRod;

    /**
     * Draws the manage screen; the title is uiStr 19 + state / 10, and book states use the manage
     * title.
     */
    void drawManage() {
        if (isDrawBack) {
            m.drawBackTexture();
            m.drawTitle(M.uiStr[19+(manageState < MANAGE_BOOK ? manageState : 0)/ 10]);
        }
        switch(manageState) {
            case MANAGE_OPTION:
                drawManageOption();
                break;
            case MANAGE_ITEM:
                drawManageItem();
                break;
            case ITEM_CONFIRM:
            case ITEM_EFFECT:
                drawManageItem();
                drawResumeBox();
                break;
            case MANAGE_SKILL:
                drawManageSkill();
                break;
            case SKILL_CONFIRM:
            case SKILL_EFFECT:
                drawManageSkill();
                drawResumeBox();
                break;
            case MANAGE_INFO:
                drawTab();
                drawRolePower(64, 75, actRole);
                drawCutPortrait(actRole.id, 16, 79);
                M.drawBoundedStr(M.uiStr[35], 21, 133, 36, 11722846, 77630);
                M.drawNumImg(uiNumImg[0], actRole.level, 74, 120);
                m.drawSubTitleBar(16, 135, 208, 21);
                M.drawBoundedStr(M.uiStr[36], 70, 156, 33, 15530410, 2318399);
                M.drawNumImg(uiNumImg[0], actRole.exp+"/"+actRole.getLevBound(), 164, 142);
                drawRoleAttribute(160);
                drawInfoBack(16, 272, 208, 20);
                g.drawImage(moneyImg, 66, 288, Graphics.BOTTOM | Graphics.HCENTER);
                M.drawNumImg(uiNumImg[0], myMoney, 164, 279);
                m.drawKeyCancel();
                break;
            case MANAGE_EQUIP:
                drawRoleAttribute(70);
                drawTab();
                for (int i = 0; i < 4; i++) {
                    m.fillColorRect(16, 181+22*i, 208, 20, i == index ? 2879411 : 1727618);
                    m.radioBtnImg.drawImage(i == index ? 0 : 2, 30, 188+22*i, 0, 0);
                    M.setStrDecorate(i == index ? 11722846 : 12838372, 77630);
                    M.drawBoundedStr(M.uiStr[38+i], 64, 202+22*i, 33);
                    int _equipId = wearEquips[actRole.id][i];
                    M.drawBoundedStr(_equipId != 255 ? goodsName[_equipId] : M.infoStr[18],
                                     160, 202+22*i, 33);
                }
                drawGoodsInfo();
                m.drawOkOrCancel();
                break;
            case EQUIP_CHANGE:
                drawRoleAttribute(70);
                m.drawSubTitle(M.uiStr[tabData[tabIndex]]);
                for (int i = 0, k = 2; i < 5; i++,k++) {
                    if (equipAddVary[k] != 0) {
                        M.drawSignedNumImg(uiNumImg[equipAddVary[k] >= 0 ? 3 : 4],
                                           equipAddVary[k], 138, 82+20*i);
                    }
                }
                drawListUI2();
                int _amend = listData[0] == -1 ? 1 : 0;
                for (; isDrawList(); listCurRow++) {
                    if (!isSelectedValid()) {
                        M.drawBoundedStr(M.infoStr[19], 130, getListItemY(true), 33);
                    }
                    else {
                        M.drawBoundedStr(goodsName[selectedId], 54,
                                         setEvaluationColor(selectedWeaponIndices[listCurRow], isEquipCanWear()), 36);
                        M.drawBoundedStr(String.valueOf(index == 0 ?
                                         goodsAmount[3][selectedWeaponIndices[listCurRow]] :
                                         goodsAmount[4][listCurRow-_amend]),
                                         190, getListItemY(true), 40);
                    }
                }
                drawGoodsInfo();
                m.drawOkOrCancel();
                break;
            case MANAGE_ANGLE:
                m.drawSubTitle(angleTitle);
                for (int i = 0; i < 2; i++) {
                    m.fillColorRect(24, 74+27*i, 192, 20, 1661825);
                }
                M.setStrDecorate(12838372, 77630);
                M.drawBoundedStr(M.uiStr[67], 42, 94, 36);
                M.drawBoundedStr(angleLevel+"", 198, 94, 40);
                M.drawBoundedStr(M.uiStr[68], 42, 121, 36);
                if (angleLevel <= angleLevelBound.length) {
                    M.drawBoundedStr(angleMastery+"/"+angleLevelBound[angleLevel-1],
                                     198, 121, 40);
                }
                else {
                    M.drawBoundedStr("0/0", 198, 121, 40, 8230541, 77630);
                }
                drawListBack(16, 162, 208, 98);
                for (int i = 0; i < 3; i++) {
                    m.fillColorRect(32, 173+27*i, 176, 20, 9620582);
                }
                M.drawBoundedStr(M.uiStr[69], 44, 193, 36);
                M.drawBoundedStr(""+curRod[1], 196, 193, 40);
                M.drawBoundedStr(M.uiStr[70], 44, 220, 36);
                M.drawBoundedStr(""+curRod[0], 196, 220, 40);
                m.drawSubTitleBar(16, 129, 208, 24);
                M.setStrDecorate(15530410, 2318399);
                M.drawBoundedStr(M.uiStr[71], 32, 152, 36);
                M.drawBoundedStr(rodName[rodId], 208, 152, 40);
                drawInfoBack(16, 272, 208, 20);
                M.setStrDecorate(16775600, 4594701);
                M.drawBoundedStr(M.uiStr[72], 32, 292, 36);
                M.drawBoundedStr(baitNum+M.infoStr[133], 208, 292, 40);
                m.drawKeyCancel();
                break;
            case MANAGE_REMIND:
                drawTab();
                drawListUI1();
                while (isDrawList()) {
                    M.drawBoundedStr(plotReminds[0][selectedId], 68, getListItemY(true), 36);
                    listCurRow++;
                }
                if (isHaveListItem()) {
                    if (listItemInfo == null) {
                        infoBuffer.setLength(0);
                        infoBuffer.append(plotReminds[1][selectedId]);
                        if (tabIndex == 1 || listIndex == 0) {
                            int _plotTaskId = tabIndex == 0 ? 0 : selectedId;
                            if (plotGoods[_plotTaskId].length > 0) {
                                infoBuffer.append("【");
                                // pairs of (goods id, needed amount)
                                byte[] _needGoods = plotGoods[_plotTaskId];
                                for (int k = 0, count; k < _needGoods.length; k+=2) {
                                    count = 0;
                                    int _goodsId = _needGoods[k];
                                    for (int n = 0; n < 6; n++) {
                                        for (int i = goodsBag[n].length-1; i >= 0; i--) {
                                            if (goodsBag[n][i] == _goodsId) {
                                                count = goodsAmount[n][i];
                                                break;
                                            }
                                        }
                                    }
                                    infoBuffer.append(goodsName[_needGoods[k]&0xFF]+" "+
                                                      count+"/"+_needGoods[k+1]+"，");
                                }
                                infoBuffer.deleteCharAt(infoBuffer.length()-1);
                                infoBuffer.append("】");
                            }
                        }
                        initListItemInfo();
                    }
                    drawListItemInfo();
                }
                m.drawKeyCancel();
                break;
            case MANAGE_MAP:
                drawBigMap();
                break;
            case MANAGE_BOOK:
                drawManageOption();
                drawListUI1();
                while (isDrawList()) {
                    M.drawBoundedStr(M.uiStr[selectedId], M.SCREEN_Wh, getListItemY(true), 33);
                    drawBookStar();
                    listCurRow++;
                }
                m.drawOkOrCancel();
                break;
            case BOOK_CONTENT:
                drawBook();
                break;
            default:
                break;
        }
    }

    void drawManageOption() {
        m.drawSubTitle(M.uiStr[82]);
        for (int i = 0; i < ManageOption.length; i++) {
            m.fillColorRect(18, 80+i*27, 204, 21, i == optionIndex ? 
                            2879411 : 1727618);
            m.radioBtnImg.drawImage(i == optionIndex ? 0 : 2, 36, 87+i*27, 0, 0);
            M.setStrDecorate(i == 4 && plotIndices[0] < 8 ? 8230541 :
                             i == optionIndex ? 11722846 : 12838372, 77630);
            M.drawBoundedStr(M.uiStr[ManageOption[i]], 54, 101+i*27, 36);
            keyNumImg.drawImage(i+1, 180, 83+i*27, 0, 0);
        }
        m.drawOkOrCancel();
    }

    void drawManageSkill() {
        drawTab();
        drawRolePower(64, 75, actRole);
        drawCutPortrait(actRole.id, 16, 79);
        M.drawBoundedStr(actRole.level+M.infoStr[7], 21, 133, 36, 11722846, 77630);
        drawColName(31, 134);
        drawListUI1();
        while (isDrawList()) {
            drawListItem(skillName[selectedId], getSkillSpend(), isSkillCanUse());
        }
        drawSkillInfo();
        m.drawOkOrCancel();
    }

    void drawManageItem() {
        drawTab();
        drawColName(32, 76);
        drawListUI1();
        if (tabIndex == 3) {
            while (isDrawList()) {
                M.drawBoundedStr(goodsName[selectedId], listBackX+36,
                                 setEvaluationColor(listCurRow, true), 36);
                M.drawBoundedStr(goodsAmount[goodsTab][listCurRow]+"", listBackX+listBackW-32,
                                 getListItemY(true), 40);
                listCurRow++;
            }
        }
        else {
            while (isDrawList()) {
                drawListItem(goodsName[selectedId], goodsAmount[goodsTab][listCurRow]);
            }
        }
        drawGoodsInfo();
        if (tabIndex < 3) {
            m.drawOkOrCancel();
        }
        else {
            m.drawKeyCancel();
        }
    }

    void drawResumeBox() {
        m.drawSystemPromptBack(0, 100, 120);
        for (int i = 0; i < targetPool.length; i++) {
            m.fillColorRect(10, 112+i*48, 220, 48, 1727618);
            m.radioBtnImg.drawImage(2, 18, 146+i*48, 0, 0);
        }
        for (int i = 0; i < targets.length; i++) {
            m.fillColorRect(10, 112+targets[i]*48, 220, 48, 2879411);
            m.drawColorRect(10, 112+targets[i]*48, 219, 47, 16777215);
            m.radioBtnImg.drawImage(0, 18, 146+targets[i]*48, 0, 0);
        }
        for (int i = 0; i < targetPool.length; i++) {
            drawCutPortrait(targetPool[i].id, 32, 120+48*i);
            for (int j = 0; j < 2; j++) {
                drawPowerBar(j, targetPool[i].power[j], targetPool[i].destPower[j],
                             targetPool[i].getMaxPower(j), 120, 125+j*19+48*i, 84);
            }
        }
    }
    
    /**
     * Cancel returns to _manageState and reports true.
     */
    boolean isBackManageState(int _manageState) {
        if (m.IsKeySoftCancel()) {
            listItemInfo = null;
            isDrawBack = true;
            manageState = _manageState;
            // An optionIndex of -1 (a shortcut bypassed the option list) also triggers
            // checkTitlePrompt on cancel back to that list; a sub-screen (41) goes back to its
            // screen.
            if (optionIndex == -1 && _manageState == 0) {
                checkTitlePrompt();
            }
            return true;
        }
        return false;
    }

    void drawRolePower(int _x, int _y, FightRole _role) {
        for (int i = 0; i < 3; i++) {
            g.drawImage(valueBarImg, _x, _y+i*19, 0);
            valueStrImg.drawImage(i, _x+33, _y+i*19+4, 0, 0);
            drawPowerBar(i, _role.power[i], _role.destPower[i], _role.getMaxPower(i),
                         _x+66, _y+i*19+8, 84);
        }
    }

    /**
     * Draws a bar in three layers: the track, the larger of current and target value in the
     * pending colour, then the smaller shaded over it. With width 84, power 50, target 80 and
     * maximum 100, the pending part reaches 82 * 80 / 100 = 65 pixels and the solid part 41.
     */
    void drawPowerBar(int _type, int _power, int _dest, int _max, int _x, int _y, int _w) {
        m.fillColorRect(_x, _y, _w, 9, 665915);
        m.fillColorRect(_x+1, _y+1, _w-2, 7, StateBarColor[_type]);
        m.fillColorRect(_x+1, _y+1, (_w-2)*Math.max(_power, _dest)/_max, 7, StateBarColor[4+_type]);
        _w = (_w-2)*Math.min(_power, _dest)/_max;
        for (int i = 0; i < 3; i++) {
            m.fillColorRect(_x+1, _y+i+1, _w, 7-i, StateBarColor[8+_type*3+i]);
        }
        M.drawNumImg(uiNumImg[0], _power+"/"+_max, _x+44, _y-8);
    }

    /**
     * Clips the portrait into a 70 by 30 frame and restores the previous clip afterwards.
     */
    void drawCutPortrait(int _roleId, int _x, int _y) {
        m.fillColorRect(_x, _y, 74, 34, 16703123);
        m.fillColorRect(_x+1, _y+1, 72, 32, 8342323);
        int _cx = g.getClipX();
        int _cy = g.getClipY();
        int _cw = g.getClipWidth();
        int _ch = g.getClipHeight();
        g.clipRect(_x+2, _y+2, 70, 30);
        portraitAni[_roleId].drawFrame(0, _x+PortraitCut[_roleId*2],
                                       _y+PortraitCut[_roleId*2+1]);
        g.setClip(_cx, _cy, _cw, _ch);
    }

    void drawRoleAttribute(int _y) {
        drawListBack(16, _y, 208, 108);
        for (int i = 0; i < 5; i++) {
            m.fillColorRect(28, _y+i*20+6, 128, 16, 9620582);
            attributeStrImg.drawImage(i, 60, _y+i*20+21, Graphics.BOTTOM | Graphics.HCENTER, 0);
            // Shows attributes 2..6, the five attributes the equipment screens compare.
            M.drawNumImg(uiNumImg[0], actRole.getAttribute(2+i), 104, _y+i*20+12);
        }
        if (manageState == MANAGE_INFO) {
            actRole.anim.paintUpdate(192, _y+84);
        }
        else {
            if (actRole.id == 1) {
                actRole.anim.paintUpdate(176, _y+84);
                ballWeapon.paintUpdate(176, _y+84);
            }
            else {
                actRole.anim.paintUpdate(200, _y+84);
            }
        }
    }

    void setShowRoleAction(int _actionId) {
        for (int i = 0; i < heroPool.length; i++) {
            heroPool[i].anim.setActionCircle(_actionId);
        }
    }

    /**
     * One tab per hero, using ui string 48 + hero id.
     */
    void initRoleTab() {
        tabData = new int[heroPool.length];
        for (int i = 0; i < heroPool.length; i++) {
            tabData[i] = 48 + heroPool[i].id;
        }
        initTab(tabData);
        actRole = heroPool[0];
    }

    boolean moveRoleTabIndex() {
        boolean _temp = moveTabIndex();
        actRole = heroPool[tabIndex];
        return _temp;
    }

    void initBagListData() {
        initListData(goodsBag[goodsTab]);
    }

    void initEquipInfo() {
        listItemInfo = null;
        selectedId = wearEquips[actRole.id][index];
    }

    /**
     * Computes the selected candidate's bonus minus the worn item's bonus; weapons read their own
     * row properties.
     */
    void updateEquipAdd() {
        if (isSelectedValid()) {
            getEquipAdd(equipAddVary, index == 0 ? weaponProperty[selectedWeaponIndices[listIndex]] :
                        equipProperty[selectedId-tabStart[3]]);
        }
        else {
            M.resetArray(equipAddVary);
        }
        for (int i = 0; i < equipAddVary.length; i++) {
            equipAddVary[i] -= equipAddOld[i];
        }
    }

    void getEquipAdd(int[] _equipAdd, short[] _property) {
        M.resetArray(_equipAdd);
        // high 4 bits: attribute slot, low 12 bits: value
        for (int i = 0,_entry; i < _property.length; i++) {
            _entry = _property[i] & 0xFFFF;
            // A later entry for the same slot replaces an earlier one.
            _equipAdd[_entry>>>12] = _entry & 0xFFF;
        }
    }

    void initNewPowerData(int _power, int _effect) {
        for (int i = 0; i < targetRoles.length; i++) {
            targetRoles[i].resume(_effect, _power);
        }
    }

    /**
     * True once every target's bars finished animating; the alive list is rebuilt after a revive.
     */
    boolean isResumeDone() {
        counter = 0;
        for (int i = 0; i < targetPool.length; i++) {
            if (!targetPool[i].updatePower()) {
                counter++;
            }
        }
        if (counter == targetPool.length) {
            if (isRevive()) {
                heros = getAliveRole(heroPool);
            }
            return true;
        }
        return false;
    }

    /**
     * Tab 0 lists appended hints newest first; tab 1 lists tasks 1..14 that have a title.
     */
    void initRemindList() {
        resetListData();
        if (tabIndex == 0) {
            for (byte i = (byte)(plotReminds[0].length - 1); i >= TASK_NUM; i--) {
                listData[listLength++] = i;
            }
        }
        else {
            for (byte i = 1; i < TASK_NUM; i++) {
                if (!plotReminds[0][i].equals("")) {
                    listData[listLength++] = i;
                }
            }
        }
        initListData();
    }

    /**
     * Hero 0 shows the weapon as image layer 2 of its anim; other heroes get a separate ball anim.
     */
    void changeWeapon(FightRole _role, int _weaponId) {
        int weaponImgId = _weaponId != 255 ?
                          weaponImg[getEquipId(_weaponId)] : 0;
        if (_role.id == 0) {
            _role.anim.images[2] = getWeaponImg(weaponImgId);
        }
        else {
            ballWeapon = new Anim("b"+weaponImgId, 0, 0);
        }
    }

    /**
     * Loads the module table once, then builds weapon images from it.
     */
    MyImage getWeaponImg(int weaponImgId) {
        if (weaponModule == null) {
            try {
                M.openInputStream("weaponModule.bin");
                weaponModule = new int[M.Dis.read()];
                for (int i = 0; i < weaponModule.length; i++) {
                    weaponModule[i] = M.Dis.read();
                }
                M.closeInputStream();
            }catch(Exception e) {}
        }
        return new MyImage("ani/w"+weaponImgId, weaponModule);
    }

    /**
     * Centres the big map on the current map, dims a snapshot of the screen in sceneBuffer to
     * serve as background, and sets 4 blink frames for the arrows.
     */
    void initBigMap() {
        int i = 0;
        // entries of (map id, row, column)
        for (; i < mapItems.length; i += 3) {
            if (bigMapId == mapItems[i]) {
                curMapX = mapItems[i+2]*MAP_CELL_SIZE+MAP_TILE_SPACE;
                curMapY = mapItems[i+1]*MAP_CELL_SIZE+MAP_TILE_SPACE;
                bigMapOffX = M.SCREEN_Wh-curMapX;
                bigMapOffY = M.SCREEN_Hh-curMapY;
                checkBigMapBound();
                break;
            }
        }
        M.g = sceneBuffer.getGraphics();
        m.setAlphaBack(infoBarAlpha, -2011538302);
        m.fillAlphaScreen(infoBarAlpha);
        m.setAlphaBack(infoBarAlpha, -2012658580);
        counter = 4;
    }

    void controlBigMap() {
        if (m.IsDirectionKeyHold(m.KeyUp)) {
            bigMapOffY+=10;
        }
        if (m.IsDirectionKeyHold(m.KeyDown)) {
            bigMapOffY-=10;
        }
        if (m.IsDirectionKeyHold(m.KeyLeft)) {
            bigMapOffX+=10;
        }
        if (m.IsDirectionKeyHold(m.KeyRight)) {
            bigMapOffX-=10;
        }
        checkBigMapBound();
    }

    /**
     * Keeps the 450 by 470 pixel big map on screen: x stays within 120 - 450 = -330 and 0, and y
     * within -310 and 0.
     */
    void checkBigMapBound() {
        if (bigMapOffX > 0) {
            bigMapOffX = 0;
        }
        if (bigMapOffX < M.SCREEN_Wh-450) {
            bigMapOffX = M.SCREEN_Wh-450;
        }
        if (bigMapOffY > 0) {
            bigMapOffY = 0;
        }
        if (bigMapOffY < M.SCREEN_Hh-470) {
            bigMapOffY = M.SCREEN_Hh-470;
        }
    }



    MyImage mapIconImg;
    Image cueImg;
    MyImage headIconImg;
    byte[] mapLines;

    int shopType;

    byte[][] shopGoods;
    int shopState;
    byte[] stuffAmount, sourceList;

    int destIndex, destId;
    byte[][] compoundList;
    byte[][] forgeList;
    byte[] skillLevel;
    byte[][] rodData;
    byte[][] rodForgeList;

    void drawBigMap() {
        g.drawImage(sceneBuffer, 0, 0, 0);
        g.translate(bigMapOffX, bigMapOffY);
        g.setColor(0xFFFFFF);
        // connections between maps, stored as (y1, x1, y2, x2) in 30px cells
        for (int i = 0; i < mapLines.length; i += 4) {
            // Line ends are cell centres; mapLines stores (row, column) pairs, hence the swapped
            // order.
            g.drawLine(mapLines[i + 1] * MAP_CELL_SIZE + MAP_CELL_SIZEh, mapLines[i] * MAP_CELL_SIZE + MAP_CELL_SIZEh, mapLines[i + 3] * MAP_CELL_SIZE + MAP_CELL_SIZEh,
                    mapLines[i + 2] * MAP_CELL_SIZE + MAP_CELL_SIZEh);
        }
        int _offx = MAP_CELL_SIZEh;
        int _offy = MAP_CELL_SIZEh;
        for (int i = 0; i < mapItems.length; i += 3) {
            int _x = mapItems[i + 2] * MAP_CELL_SIZE;
            int _y = mapItems[i + 1] * MAP_CELL_SIZE;
            mapIconImg.drawImage(isMapRecorded(mapItems[i]) ? 0 : 1, _x + MAP_TILE_SPACE, _y + MAP_TILE_SPACE, 0, 0);
            if (mapItems[i] == plotMapRemind) {
                MyImage.drawImage(cueImg, _x + MAP_CELL_SIZEh, _y + 4 + 1 + M.timer % 3, 17);
                // Records how far the cue lies from the current map, so arrows can blink toward
                // it.
                _offx += _x - curMapX;
                _offy += _y - curMapY;
            }
        }
        mapIconImg.drawImage(0, curMapX, curMapY, 0, m.TransRotate[M.timer % 4]);
        headIconImg.drawImage(mapRoles[0].animId, curMapX + 11, curMapY + 14 - M.timer % 4 / 2, 33, 0);
        g.translate(-bigMapOffX, -bigMapOffY);

        // scroll arrows, flashing when the reminded map lies off screen
        int _off = 4 + M.timer % 3;
        if (bigMapOffY != 0) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(m.KeyUp) && (_offy >= -160 || counter % 2 != 0) ? 4 : 6, M.SCREEN_Wh,
                    _off, 17, 5);
        }
        if (bigMapOffY != -310) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(m.KeyDown) && (_offy <= 160 || counter % 2 != 0) ? 5 : 7, M.SCREEN_Wh,
                    M.SCREEN_H - _off, 33, 5);
        }
        if (bigMapOffX != 0) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(m.KeyLeft) && (_offx >= -120 || counter % 2 != 0) ? 0 : 2, _off,
                    M.SCREEN_Hh, 6, 0);
        }
        if (bigMapOffX != -330) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(m.KeyRight) && (_offx <= 120 || counter % 2 != 0) ? 1 : 3,
                    M.SCREEN_W - _off, M.SCREEN_Hh, 10, 0);
        }
        if (counter >= 0) {
            counter--;
        }
        m.drawKeyCancel();
    }

    boolean isMapRecorded(int _mapId) {
        // Map id 21 is bit 5 of byte 2.
        int _index = _mapId >> 3;
        return (mapRecord[_index] & 1 << _mapId - (_index << 3)) != 0;
    }

    void recordMap(int _mapId) {
        bigMapId = _mapId;
        int _index = _mapId >> 3;
        mapRecord[_index] |= 1 << _mapId - (_index << 3);
        // every map visited earns a title
        for (int i = 0; i < mapItems.length; i += 3) {
            if (!isMapRecorded(mapItems[i])) {
                return;
            }
        }
        recordTitle(0);
    }

    /**
     * Negative ids give shopType 3 - id, so -1 opens type 4 (angling) and -2 type 5 (skills), both
     * without shop data.
     */
    void enterShop(int _shopId) {
        if (_shopId < 0) {
            // negative ids select a shop type directly, without shop data
            shopType = 3 - _shopId;
        } else {
            try {
                M.openInputStream("shop.bin", _shopId);
                shopType = M.Dis.read();
                shopGoods = M.readByteArray2D();
                M.closeInputStream();
            } catch (Exception ex) {
            }
        }
        initGameState(GAME_SHOP);
        initShopState(SHOP_OPTION);
    }

    /**
     * Drops the 2-byte shop command so the event continues after the shop.
     */
    void quitShop() {
        gameState = GAME_EVENT;
        nextCmd(2);
    }

    void initShopState(int _newState) {
        isDrawBack = true;
        shopState = _newState;

        switch (shopState) {
            case SHOP_OPTION:
                isDrawBack = false;
                initOption(SHOP_OPTION_STR[shopType - 1]);
                tradeData[0] = 0;
                break;

            case SHOP_SKILL:
                initRoleTab();
                initGoods();
                break;
            case SHOP_SELL:
                initTab(new int[]{42, 43, 44, 45, 46, 47});
                initGoods();
                break;
            case SHOP_GOODS:
                initTab(new int[]{46, 43});
                initGoods();
                break;
            case SHOP_WEAPON:
                initTab(new int[]{45});
                initGoods();
                break;

            case SHOP_DRUG:
                initTab(new int[]{42, 43});
                initGoods();
                break;

            case SHOP_COMPOUND:
                initGoods();
                break;

            case COMPOUND_STUFF:
                initStuffList(compoundList);
                break;

            case SHOP_FORGE: // 进入店主铸造界面
                initTab(new int[]{96, 95});
                initGoods();
                break;
            case FORGE_STUFF: // set up a stuff grid
                initStuffList(forgeList);
                break;

            case FORGE_SELECT: // select a weapon
                initListUI(14, 87, 164, 5, 28);
                initInfoBack(242, 48);
                int length = 0;
                // Counts recipe materials that are weapons; each needs its bag row chosen.
                for (int i = 1; i < sourceList.length; i += 2) {
                    if ((sourceList[i] & 0xff) >= tabStart[3] && (sourceList[i] & 0xff) < tabStart[4]) {
                        length++;
                    }
                }
                weaponIndex = new int[length];
                checkForgeSelect();
                break;


            case FORGE_GEM:
                initListUI(14, 87, 164, 5, 28);
                initInfoBack(242, 48);
                resetListData();
                listData[listLength++] = -1; // empty entry
                for (byte i = 0; i < goodsBag[5].length; i++) {
                    int _stuffId = (goodsBag[5][i] & 0xFF) - tabStart[5];
                    // Gems are materials 17..23 counted from the start of tab 5.
                    if (_stuffId <= 23 && _stuffId >= 17) {
                        listData[listLength++] = goodsBag[5][i];
                    }
                }
                if (listLength == 1) {
                    initConfirm(M.infoStr[85]);
                    selectedId = 255;
                } else {
                    initListData();
                }

                break;

            case SHOP_ROD:
                // A better rod needs an angling level above the next rod number.
                if (angleLevel <= rodId + 1) {
                    shopState = SHOP_OPTION;
                    popMessage(M.infoStr[122]);
                    return;
                }

                initStuffList(rodForgeList);
                break;

            case SHOP_FISH:
                isDrawBack = false;
                if (baitNum > 0) {
                    startAngle();
                } else {
                    popMessage(M.infoStr[101]);
                    shopState = SHOP_OPTION;
                }
                break;

            case SHOP_BAIT:
                isDrawBack = false;
                unitPrice = PRICE_BAIT;
                if (!(isMoneyEnough() && initTradeBox(baitNum))) {
                    shopState = SHOP_OPTION;
                }
                break;
        }
    }

    void controlShop() {
        switch (shopState) {
            case SHOP_OPTION: // option
                switch (controlOption()) {
                    case -1:
                        quitShop();
                        return;

                    case 1:
                        initShopState(getTradeType());
                        return;
                }
                break;

            case SHOP_SELL: // sell goods
                if (messageType == MESSAGE_TRADE) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        myMoney += tradeData[1];
                        decreaseGoods(selectedId, tradeData[0]);
                        int _listIndex = listIndex;
                        initGoods();
                        resetListIndex(_listIndex);
                    }

                    break;
                }

                if (moveTabIndex()) {
                    initGoods();
                }
                if (moveListIndex()) {// button ok
                    // Goods sell for a third of their price, rounded down: 100 sells for 33.
                    unitPrice = getGoodsPrice(selectedId) / 3;
                    maxShopCount = goodsAmount[goodsTab][listIndex];
                    tradeData[0] = maxShopCount; // count
                    tradeData[1] = unitPrice * maxShopCount; // price
                    tradeData[2] = maxShopCount; // max count
                    messageType = MESSAGE_TRADE;
                }
                checkBackShopOption();
                break;
            case SHOP_DRUG:
            case SHOP_GOODS:
            case SHOP_WEAPON:
                if (messageType == MESSAGE_CONFIRM) {
                    confirmShopToEquip();
                    break;
                }

                if (messageType == MESSAGE_TRADE) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        myMoney -= tradeData[1];
                        increaseGoods(selectedId, tradeData[0]);
                        m.playSound(2);
                        popMessage(M.infoStr[25] + goodsName[selectedId] + "\u00d7" + tradeData[0]);
                    }
                    break;
                }

                if (moveTabIndex()) {
                    initGoods();
                }
                if (moveListIndex()) {// button ok
                    unitPrice = getGoodsPrice(selectedId);
                    if (isMoneyEnough()) {
                        int index = findGoods(goodsTab, selectedId);
                        initTradeBox(index >= 0 ? goodsAmount[goodsTab][index] : 0);
                    }
                }
                if (m.IsKeySoftCancel()) {
                    checkShopToEquip();
                }
                break;

            case SHOP_COMPOUND:
                if (messageType == MESSAGE_CONFIRM) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        if (myMoney >= 200) {
                            myMoney -= 200;
                            recordCompound(listIndex);
                        } else {
                            popMessage(M.infoStr[22]);
                        }
                    }
                    break;
                }

                if (moveListIndex()) {
                    if (isCompoundValid(listIndex)) {
                        destIndex = listIndex;
                        initShopState(COMPOUND_STUFF);
                    } else {
                        initConfirm(m.amendStr(M.infoStr[99], 200));
                    }
                }
                checkBackShopOption();
                break;

            case COMPOUND_STUFF:
                if (messageType == MESSAGE_TRADE) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        compound();
                    }
                    break;
                }

                if ((m.IsKeySoftOK() || m.IsKeyFire()) && isStuffEnough() && isMoneyEnough()) {
                    int _goodsTab = getGoodsTab(destId);
                    int index = findGoods(_goodsTab, destId);
                    if (!initTradeBox(index >= 0 ? goodsAmount[_goodsTab][index] : 0)) {
                        return;
                    }
                    for (int i = 0; i < stuffAmount.length; i++) {
                        // The count is limited by each material too: 9 held against 2 needed
                        // allows 4.
                        int _stuffMax = stuffAmount[i] / sourceList[i * 2 + 2];
                        if (maxShopCount > _stuffMax) {
                            maxShopCount = _stuffMax;
                        }
                    }
                }
                if (m.IsKeySoftCancel()) {
                    initShopState(SHOP_COMPOUND);
                    resetListIndex(destIndex);
                }
                break;

            case SHOP_FORGE:
                if (messageType == MESSAGE_CONFIRM) {
                    if (message.equals(M.infoStr[84])) {
                        confirmShopToEquip();
                        break;
                    }
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        if (myMoney >= 200) {
                            myMoney -= 200;
                            recordForge(getWeaponShopTabAmend(listIndex));
                        } else {
                            popMessage(M.infoStr[22]);
                        }
                    }
                    break;
                }

                if (moveTabIndex()) {
                    initGoods();
                }
                if (moveListIndex()) {
                    if (isForgeValid(getWeaponShopTabAmend(listIndex))) {
                        destIndex = getWeaponShopTabAmend(listIndex);
                        initShopState(FORGE_STUFF);
                    } else {
                        initConfirm(m.amendStr(M.infoStr[100], 200));
                    }
                }

                if (m.IsKeySoftCancel()) {
                    checkShopToEquip();
                }
                break;
            case FORGE_STUFF:
                if (m.IsKeySoftOK() || m.IsKeyFire()) {
                    if (isStuffEnough()) {
                        if (isMoneyEnough()) {
                            index = 0;
                            initShopState(FORGE_SELECT);
                        }
                    }
                }
                if (m.IsKeySoftCancel()) {
                    backToShopForge();
                }
                break;
            case FORGE_SELECT:
                if (moveListIndex()) {
                    weaponIndex[index] = selectedWeaponIndices[listIndex];
                    index++;
                    checkForgeSelect();
                }
                if (m.IsKeySoftCancel()) {
                    // index counts weapons picked so far; cancel steps back one pick, keeping the
                    // earlier ones, or from the first pick back to the stuff grid.
                    if (index == 0) {
                        initShopState(FORGE_STUFF);
                    } else {
                        index--;
                        checkForgeSelect();
                    }
                }
                break;
            case FORGE_GEM:
                if (messageType == MESSAGE_CONFIRM) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        forge();
                    }
                    break;
                }

                if (moveListIndex()) {
                    initConfirm(M.infoStr[85]);
                }

                if (m.IsKeySoftCancel()) {
                    initShopState(FORGE_STUFF);
                }
                break;
            case FORGE_RESULT:
                // Keys are ignored until the result animation has passed step 10.
                if (index > 10) {
                    if (m.IsKeySoftOK() || m.IsKeyFire() || m.IsKeySoftCancel()) {
                        evaluation = -1;
                        backToShopForge();
                    }
                }
                break;

            case SHOP_FISH:
                controlAngle();
                break;
            case SHOP_BAIT:
                checkMessageEnd();
                if (isKeyConfirm()) {
                    myMoney -= tradeData[1];
                    baitNum += tradeData[0];
                    shopState = SHOP_OPTION;
                    popMessage(m.amendStr(M.infoStr[137], tradeData[0]));
                }
                if (m.IsKeyCancel()) {
                    shopState = SHOP_OPTION;
                    initOptionList(SHOP_OPTION_STR[shopType - 1]);
                    resetListIndex(optionIndex);
                }
                break;
            case SHOP_ROD:
                if (messageType == MESSAGE_CONFIRM) {
                    checkMessageEnd();
                    if (isKeyConfirm() && isMoneyEnough()) {
                        myMoney -= unitPrice;
                        curRod = rodData[++rodId];
                        for (int i = 1; i < sourceList.length; i += 2) {
                            decreaseGoods(sourceList[i], sourceList[i + 1]);
                        }
                        shopState = SHOP_OPTION;
                        initOptionList(SHOP_OPTION_STR[shopType - 1]);
                        resetListIndex(optionIndex);
                        popMessage(M.infoStr[121] + rodName[rodId]);
                    }
                    break;
                }

                if (moveListIndex()) {
                    if (isStuffEnough()) {
                        initConfirm(M.infoStr[103]);
                    }
                }
                checkBackShopOption();
                break;
            case SHOP_SKILL:
                if (messageType == MESSAGE_CONFIRM) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        skillLevel[selectedId]++;
                        popMessage(skillName[selectedId] + m.amendStr(M.infoStr[29], getSkillLevel()));
                        myMoney -= unitPrice;
                        listItemInfo = null;
                    }
                    break;
                }

                if (moveRoleTabIndex()) {
                    initGoods();
                }
                if (moveListIndex()) {
                    unitPrice = getSkillPrice();
                    if (isMoneyEnough()) {
                        if (checkSkillCanLvUp()) {
                            initConfirm(m.amendStr(M.infoStr[21], unitPrice));
                        }
                    }
                }
                if (m.IsKeySoftCancel()) {
                    quitShop();
                }
                break;

        }
    }


	static Image[] shadowImg = new Image[6]; // 阴影
	MyImage evaluationStrImg; // 评级
	int forgeRecord;
	int compoundRecord;
	short[] goodsPrice;
	short[] itemPower;
	byte[] gemAtkEffect; // 宝石攻击效果
	byte[] gemAtkProb; // 宝石攻击触发概率
	byte[] equipLevel; // 装备等级
	String[] materialInfo; // 合成配方说明文
	short[] rodForgePrice;
	int openNum; // 可用的配方数量
	int totalNum;
	Anim weaponAnim;

	void drawShop()
	{
		if (isDrawBack)
		{
			m.drawBackTexture();
			m.drawOkOrCancel();
		}
		switch (shopState / 10)
		{
		case 31:
			m.drawTitle(M.uiStr[54]);
			break;
		case 11:
			m.drawTitle(M.uiStr[53]);
			break;
		default:
			if (shopState == SHOP_ROD)
				m.drawTitle(M.uiStr[57]);
			break;
		}
		switch (shopState)
		{
		case SHOP_OPTION:
			drawOption();
			break;
		case SHOP_SELL:
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(goodsName[selectedId], getGoodsPrice(selectedId) / 3);
			drawGoodsInfo();
			drawMoney();
			break;
		case SHOP_DRUG:
		case SHOP_GOODS:
		case SHOP_WEAPON:
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(goodsName[selectedId], getGoodsPrice(selectedId));
			drawGoodsInfo();
			drawMoney();
			break;
		case SHOP_COMPOUND: // 合成选择
			m.drawSubTitle(M.uiStr[100]);
			drawListUI2();
			while (isDrawList())
			{
				M.drawBoundedStr(isCompoundValid(listCurRow) ? goodsName[selectedId] :
					M.uiStr[62], listBackX + 100, getListItemY(true), 33);
				listCurRow++;
			}
			if (isCompoundValid(listIndex))
				drawGoodsInfo();
			break;
		case COMPOUND_STUFF: // 素材列表
		case FORGE_STUFF:
		case SHOP_ROD:
			m.drawSubTitle(M.uiStr[58]);
			drawListUI1();
			while (isDrawList())
			{
				int yPos = getListItemY(true);
				M.drawBoundedStr(goodsName[selectedId], listBackX + 36, yPos, 36);
				M.drawBoundedStr(String.valueOf(stuffAmount[listCurRow]),
					listBackX + listBackW - 56, yPos, 40, stuffAmount[listCurRow] < sourceList[listCurRow * 2 + 2]
					? 0xff0000 : M.foreColor, 77630);
				M.drawBoundedStr("/", listBackX + listBackW - 48, yPos, 33);
				M.drawBoundedStr(String.valueOf(sourceList[listCurRow * 2 + 2]), listBackX + listBackW - 24, yPos, 40);
				listCurRow++;
			}
			drawInfoBack(14, 268, 212, 24);
			M.drawBoundedStr(M.uiStr[74] + unitPrice, M.SCREEN_Wh, 290, 33);
			break;
		case SHOP_FORGE: // 锻造选择
			drawTab();
			drawListUI2();
			while (isDrawList())
			{
				int yPos = getListItemY(true);
				boolean isValid = isForgeValid(getWeaponShopTabAmend(listCurRow));
				M.drawBoundedStr(isValid ? goodsName[selectedId] : M.uiStr[62], listBackX + 60, yPos, 33);
				M.drawBoundedStr((isValid ? (equipLevel[selectedId - tabStart[3]] + " ") : "？")
					+ M.infoStr[7], listBackX + 148, yPos, 33);
				listCurRow++;
			}
			break;
		case FORGE_SELECT: // 选择武器
			m.drawSubTitle(M.uiStr[59]);
			drawListUI1();
			while (isDrawList())
			{
				M.drawBoundedStr(goodsName[selectedId], listBackX + 48,
					setEvaluationColor(selectedWeaponIndices[listCurRow], true), 33);
				M.drawBoundedStr(String.valueOf(goodsAmount[3][selectedWeaponIndices[listCurRow]]),
					listBackX + listBackW - 32, getListItemY(true), 40);
				listCurRow++;
			}
			drawGoodsInfo();
			break;
		case FORGE_GEM:
			m.drawSubTitle(M.uiStr[60]);
			drawListUI1();
			while (isDrawList())
			{
				M.drawBoundedStr(selectedId == 255 ? M.infoStr[97]
					: goodsName[selectedId], listBackX + listBackW / 2, getListItemY(true), 33);
				listCurRow++;
			}
			drawGoodsInfo();
			break;
		case FORGE_RESULT:
			m.drawSubTitle(goodsName[destId]);
			if (index > 2)
				g.translate(index % 2 * 2, 0);
			drawListBack(16, 72, 208, 214);
			g.setColor(0x92CC66);
			g.fillRect(118, 82, 88, 88);
			g.drawImage(shadowImg[1], 163, 164, 33);
			weaponAnim.paintUpdate(135, 152);
			drawBookItemLabel(M.uiStr[75], 36, 82, 0x3F9D52);
			if (messageType == 0)
				evaluationStrImg.drawImage(evaluation, 34, 110, 0, 0);
			drawBookItemLabel(M.uiStr[76], 36, 158, 0x3F9D52);
			for (int i = 0; i < 5; i++)
			{
				m.fillColorRect(36, 184 + i * 20, 168, 16, 0x92CC66);
				attributeStrImg.drawImage(i, 76, 199 + i * 20, 33, 0);
				M.drawNumImg(uiNumImg[0], equipAddOld[i + 2], 142, 190 + i * 20);
				if (messageType == 0 && equipAddOld[i + 2] != 0)
					M.drawSignedNumImg(uiNumImg[equipAddVary[i + 2] >= 0 ? 3 : 4],
						equipAddVary[i + 2], 186, 190 + 20 * i);
			}
			if (messageType == 0 && index <= 10)
			{
				int _rectIndex = index < 2 ? index * 4 : index < 8 ? 8 : (10 - index) * 4;
				m.fillColorRect(EVALUATE_EFFECT[_rectIndex], EVALUATE_EFFECT[_rectIndex + 1], EVALUATE_EFFECT[_rectIndex + 2], EVALUATE_EFFECT[_rectIndex + 3], 0xF53131);
				index++;
			}
			m.resetTranslate();
			break;
		case SHOP_FISH:
			drawAngle();
			break;
		case SHOP_SKILL: // 技能升级
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(skillName[selectedId], getSkillPrice(), isSkillCanLvUp());
			drawSkillInfo();
			drawMoney();
			break;
		}
	}

	// 标题、分类栏、列名和列表
	void drawShopGoodsList()
	{
		m.drawTitle(M.uiStr[SHOP_OPTION_STR[shopType - 1][optionIndex]]);
		drawTab();
		drawColName(30, 71);
		drawListUI1();
	}

	// 绘制金钱
	void drawMoney()
	{
		g.translate(148, 226);
		m.drawSubTitleBar(0, 0, 84, 18);
		g.drawImage(moneyImg, 24, 16, 33);
		M.drawNumImg(uiNumImg[0], myMoney, 60, 7);
		m.resetTranslate();
	}

	int getTradeType()
	{
		// For shop types 1..3 the second-to-last row is the sell screen (0); other rows map to
		// shopType * 100 + row * 10.
		return shopType <= 3 && optionIndex == listLength - 2 ? 0 : shopType * 100 + optionIndex * 10;
	}

	void initGoods()
	{
		initListUI(16, 108, 142, 5);
		initInfoBack(242, 48);
		switch (shopState)
		{
		case SHOP_SELL:
			initBagListData();
			break;
		case SHOP_DRUG:
		case SHOP_GOODS:
		case SHOP_WEAPON:
			initListData(shopGoods[tabIndex]);
			break;
		case SHOP_COMPOUND: // 合成
			initListUI(22, 74, 172, 6, 27);
			initInfoBack(244, 48);
			initRecordList(compoundList.length);
			for (int i = 0; i < totalNum; i++)
				listData[i] = compoundList[i][0];
			initListData();
			for (int i = 0; i < totalNum; i++)
				if (isCompoundValid(i))
					openNum++;
			break;
		case SHOP_FORGE: // 锻造
			initListUI(22, 74, 224, 8, 27);
			initRecordList(tabIndex == 0 ? 10 : 11);
			for (int i = 0; i < totalNum; i++)
				listData[i] = forgeList[getWeaponShopTabAmend(i)][0];
			initListData();
			break;
		case SHOP_SKILL: // 技能
			initListData(actRole.skills);
			break;
		}
	}

	boolean isMoneyEnough()
	{
		if (myMoney < unitPrice)
			popMessage(M.infoStr[22]);
		return myMoney >= unitPrice;
	}

	// 将锻造分页中的行号转换为锻造表索引
	int getWeaponShopTabAmend(int index)
	{
		// Forge tab 0 shows forge entries from 11 on, and tab 1 those from 0.
		return index + (tabIndex == 0 ? 11 : 0);
	}

	void backToShopForge()
	{
		shopState = SHOP_FORGE;
		initGoods();
		resetListIndex(destIndex - getWeaponShopTabAmend(0));
	}

	void checkBackShopOption()
	{
		if (m.IsKeySoftCancel())
		{
			shopState = SHOP_OPTION;
			initOptionList(SHOP_OPTION_STR[shopType - 1]);
			resetListIndex(optionIndex);
		}
	}

	void checkShopToEquip()
	{
		// The equip prompt appears once per weapon purchase, since tradeData[0] is cleared.
		if ((shopState != SHOP_WEAPON && shopState != SHOP_FORGE) || tradeData[0] == 0)
			checkBackShopOption();
		else
		{
			tradeData[0] = 0; // 只提示一次
			initConfirm(M.infoStr[84]);
		}
	}

	void confirmShopToEquip()
	{
		checkMessageEnd();
		if (isKeyConfirm())
			shortCutToManage(MANAGE_EQUIP);
		checkBackShopOption();
	}

	void recordForge(int id)
	{
		forgeRecord |= 1 << id;
	}

	boolean isForgeValid(int id)
	{
		return true;
	}

	void recordCompound(int id)
	{
		compoundRecord |= 1 << id;
	}

	boolean isCompoundValid(int id)
	{
		return true;
	}

	/**
	 * Builds the material list from [result id, (material id, amount)...]; rod recipes get a
	 * leading slot so they share the same layout. Weapon materials add up all their bag rows.
	 */
	void initStuffList(byte[][] sourceList)
	{
		initListUI(14, 86, 188, 6, 28);
		resetListData();
		if (shopState == SHOP_ROD)
		{
			this.sourceList = new byte[rodForgeList[rodId].length + 1];
			System.arraycopy(rodForgeList[rodId], 0, this.sourceList, 1, rodForgeList[rodId].length);
			unitPrice = rodForgePrice[rodId];
		}
		else
		{
			this.sourceList = sourceList[destIndex];
			destId = this.sourceList[0] & 0xff;
			unitPrice = getGoodsPrice(destId) / 10;
		}
		listLength = this.sourceList.length >> 1;
		stuffAmount = new byte[listLength];
		for (int i = 0; i < listLength; i++)
		{
			listData[i] = this.sourceList[i * 2 + 1];
			int _stuffId = listData[i] & 0xff;
			int tabId = getGoodsTab(_stuffId);
			if (tabId == 3)
			{
				for (int n = goodsBag[3].length - 1; n >= 0; n--)
					if ((goodsBag[3][n] & 0xff) == _stuffId)
						stuffAmount[i] += goodsAmount[tabId][n];
			}
			else
			{
				int _bagIndex = findGoods(tabId, _stuffId);
				if (_bagIndex >= 0)
					stuffAmount[i] = goodsAmount[tabId][_bagIndex];
			}
		}
		initListData();
		// -1 leaves no row selected on the material grid.
		listIndex = -1;
	}

	boolean isStuffEnough()
	{
		for (int i = 0; i < stuffAmount.length; i++)
			if (stuffAmount[i] < sourceList[i * 2 + 2])
			{
				popMessage(M.infoStr[86]);
				return false;
			}
		return true;
	}

	/**
	 * For each weapon material it takes the only bag row holding it, or stops to let the player
	 * pick when copies are split over several rows; after the last one it moves to gem choice.
	 */
	void checkForgeSelect()
	{
		while (index < weaponIndex.length)
		{
			weaponIndex[index] = findGoods(3, sourceList[index * 2 + 1]);
			if (stuffAmount[index] > 1 && stuffAmount[index] != goodsAmount[3][weaponIndex[index]])
			{
				resetListData();
				int weaponId = sourceList[index * 2 + 1];
				for (byte i = 0; i < goodsBag[3].length; i++)
					if (weaponId == goodsBag[3][i])
					{
						selectedWeaponIndices[listLength] = i;
						listData[listLength++] = goodsBag[3][i];
					}
				initListData();
				return;
			}
			index++;
		}
		index = 0;
		initShopState(FORGE_GEM);
	}

	/**
	 * Forges the selected recipe. The success roll is out of 10000, starting at 8000 and raised by
	 * equipment and some gems. Weapon results vary each property by a random percentage within the
	 * range, then grade it with the reduce thresholds.
	 */
	void forge()
	{
		myMoney -= unitPrice;
		boolean isKeepWeapon = false; // 是否不删除主武器
		for (int i = weaponIndex.length * 2 + 1; i < sourceList.length; i += 2)
			decreaseGoods(sourceList[i], sourceList[i + 1]);
		int successRate = 8000; // 基础成功率80%
		for (int i = 0; i < heroPool.length; i++)
			if (wearEquips[heroPool[i].id][3] == 172)
				successRate += 1500;
		int varyRange = 10; // 基础锻造波动10%
		int stuffId = selectedId - tabStart[5];
		switch (stuffId)
		{
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			successRate += stuffId - 17 + 1;
			break;
		case 22:
			varyRange += 5;
			break;
		case 23:
			varyRange -= 5;
			break;
		}
		// 根据成功率判断是否锻造成功
		if (M.getRandom(10000) < successRate)
		{
			if (destId >= tabStart[3] && destId < tabStart[4])
			{
				short[] equipPro = equipProperty[getEquipId(destId)];
				short[] propertyGroup = new short[equipPro.length];
				varyRange = M.getRandom(varyRange * 2) - varyRange; // 波动实际范围
				short[] reduce = { 89, 97, 105, 111, 115 };
				for (byte i = 0; i < reduce.length; i++)
					if (100 + varyRange <= reduce[i])
					{
						evaluation = i;
						break;
					}
				for (int i = 0; i < propertyGroup.length; i++)
				{
					int basic = equipPro[i] & 0xfff;
					// The percentage change is at least 1 point either way: basic 10 at +5% gives
					// 50, raised to 100, adding 1.
					int vary = basic * varyRange;
					if (vary > 0 && vary < 100)
						vary = 100;
					if (vary < 0 && vary > -100)
						vary = -100;
					propertyGroup[i] = (short) ((equipPro[i] & 0xf000)
							| (basic + vary / 100));
				}
				// The attack entry also keeps what each used weapon had above its base attack.
				for (int i = 0; i < weaponIndex.length; i++)
					propertyGroup[0] = (short) ((propertyGroup[0] & 0xf000)
							| ((propertyGroup[0] & 0xfff)
									+ weaponProperty[weaponIndex[i]][0] - equipProperty[getEquipId(sourceList[i * 2
											+ 1])][0]));
				addWeapon(destId, propertyGroup, 1);
				getEquipAdd(equipAddVary, propertyGroup);
				getEquipAdd(equipAddOld, equipPro);
				for (int i = 0; i < equipAddVary.length; i++)
					equipAddVary[i] -= equipAddOld[i];
				initWeaponAnim(getEquipId(destId));
				index = 0;
				initShopState(FORGE_RESULT);
			}
			else
			{
				increaseGoods(destId, 1);
				backToShopForge();
			}
			tradeData[0]++;
			popMessage(M.infoStr[25] + goodsName[destId]);
			m.playSound(3);
		}
		else
		{
			isKeepWeapon = true;
			backToShopForge();
			popMessage(M.infoStr[87]);
		}
		if (!isKeepWeapon)
			deleteForgeWeapon();
		// Saving right after forging keeps materials and result consistent.
		saveGame();
		isSaveGame = true;
	}

	void deleteForgeWeapon()
	{
		M.sort(weaponIndex, false);
		for (int i = 0; i < weaponIndex.length; i++)
			deleteWeapon(weaponIndex[i], 1);
	}

	void compound()
	{
		myMoney -= tradeData[1];
		for (int i = 1; i < sourceList.length; i += 2)
			decreaseGoods(sourceList[i], sourceList[i + 1] * tradeData[0]);
		increaseGoods(destId, tradeData[0]);
		initShopState(SHOP_COMPOUND);
		resetListIndex(destIndex);
		popMessage(M.infoStr[25] + goodsName[destId] + "×" + tradeData[0]);
	}

	/**
	 * Low 6 bits hold the effect; 0x8B gives effect 11.
	 */
	int getEffect(byte type)
	{
		return type & 0x3f;
	}

	/**
	 * Top two bits hold the scope; 0x8B gives scope 2, the whole side.
	 */
	int getScope(byte type)
	{
		return (type & 0xff) >>> 6;
	}

	void appendAtkEffect(int atkEffect, int atkProb)
	{
		if (atkEffect != 0)
		{
			// The effect's high nibble selects the text and its low nibble is the number shown.
			infoBuffer.append("，");
			infoBuffer.append(atkProb + M.infoStr[43]);
			infoBuffer.append(M.infoStr[(atkEffect >> 4) + 43]);
			infoBuffer.append((atkEffect & 0xf) + M.infoStr[62]);
		}
	}

	// 根据当前出手的法术，来获得目标
	boolean getActTarget(byte property)
	{
		effectType = getEffect(property);
		effectScope = getScope(property);
		if (noNeedResume(heroPool, isHeroAct))
			return false;
		if (isNingQiJue()) // 宁气诀
		{
			targetPool = new FightRole[]
			{ actRole };
			initTargets(1);
			return true;
		}
		if (isRevive())
		{
			targetPool = new FightRole[heroPool.length - heros.length];
			for (int i = 0, j = 0; i < heroPool.length; i++)
				if (heroPool[i].actionState == FightRole.ACTION_DEAD)
					targetPool[j++] = heroPool[i];
		}
		else
			targetPool = effectType >= 11 ^ isHeroAct ? heros : enemies;
		int targetNum = 0;
		// 0-单体 1-两个 2-全体
		switch (effectScope)
		{
		case SCOPE_SINGLE:
		case SCOPE_DOUBLE:
			targetNum = Math.min(targetPool.length, effectScope + 1);
			break;
		case SCOPE_WHOLE:
			targetNum = targetPool.length;
			break;
		}
		initTargets(targetNum);
		return true;
	}

	/**
	 * Starts the selection on the first targetNum roles of the pool.
	 */
	void initTargets(int targetNum)
	{
		targets = new int[targetNum];
		for (int i = 0; i < targetNum; i++)
			targets[i] = i;
		targetRoles = new FightRole[targetNum];
		for (int i = 0; i < targetNum; i++)
			targetRoles[i] = targetPool[i];
	}

	boolean isRevive()
	{
		return effectType == 6 || effectType == 7;
	}

	// 检查目标群是否都不需要恢复
	boolean noNeedResume(FightRole[] roles, boolean isPopMessage)
	{
		if (isNingQiJue()) // 宁气诀
		{
			if (actRole.destPower[0] < actRole.attribute[0])
				return false;
		}
		else
			for (int i = 0; i < roles.length; i++)
			{
				FightRole role = roles[i];
				switch (effectType)
				{
				case 0:
				case 1:
					if (role.destPower[0] < role.attribute[0])
						return false;
					break;
				case 2:
				case 3:
					if (role.destPower[1] < role.attribute[1])
						return false;
					break;
				case 4:
					if (role.destPower[0] < role.attribute[0]
							|| role.destPower[1] < role.attribute[1])
						return false;
					break;
				case 6:
				case 7:
					if (role.actionState == FightRole.ACTION_DEAD)
						return false;
					break;
				default:
					return false;
				}
			}
		if (isPopMessage)
			popMessage(M.infoStr[131]);
		return true;
	}

	boolean isNingQiJue()
	{
		// A skill whose anim id is -1 targets only its user.
		return ((manageState / 10 == 2 || battleState == OPTION_SKILL) && skillAnimId[selectedId] == -1);
	}

	/**
	 * Reads the goods tables once; later calls return at once.
	 */
	void readGoodsData() throws Exception
	{
		if (goodsName != null)
			return;
		M.openInputStream("/goodsData.bin");
		goodsName = M.readStringArray();
		goodsPrice = M.readShortArray();
		tabStart = M.readShortArray();
		itemProperty = M.readByteArray();
		itemPower = M.readShortArray();
		gemAtkEffect = M.readByteArray();
		gemAtkProb = M.readByteArray();
		gemAtkAnim = M.readByteArray();
		gemSpellAnim = M.readByteArray();
		equipLimit = M.readByteArray();
		equipLevel = M.readByteArray();
		equipProperty = M.readShortArray2D();
		weaponImg = M.readByteArray(); // 装备外形图
		materialInfo = M.readStringArray();
		compoundList = M.readByteArray2D();
		forgeList = M.readByteArray2D();
		M.closeInputStream();
	}


    final int EvaluationColor[];
    short skillPower[];
    byte skillAtkEffect[];
    byte skillAtkProb[];
    byte skillPowerGrow[];
    byte skillAtkEffectGrow[];
    byte skillAtkProbGrow[];
    short skillSpend[];
    byte skillSpendGrow[];
    byte skillLimit[];
    byte skillLimitGrow[];
    short skillPrice[];
    byte skillPriceGrow[];
    int miniGameState;
    byte fishData[][], poolData[][];
    int fishId;
    Anim rodAnim, poolAnim;
    MapRole fishRole;
    Point linePoint;
    int LinePoint[];
    int ripples[];
    byte curFish[];
    int totalTime;

    /**
     * Builds the info text for the selected goods: material text, equipment kind, level and
     * properties, or an item's scope and effect.
     */
    void drawGoodsInfo() {
        if (isHaveListItem()) {
            if (listItemInfo == null) {
                infoBuffer.setLength(0);
                if (selectedId >= tabStart[5]) {
                    infoBuffer.append(materialInfo[selectedId - tabStart[5]]);
                } else if (selectedId >= tabStart[3]) {
                    int _equipId = getEquipId(selectedId);
                    infoBuffer.append(M.infoStr[0x42 + (equipLimit[_equipId] & 0xf)]);
                    infoBuffer.append(new StringBuffer().append(getEquipLevel()).append(M.infoStr[0x1e]).toString());
                    if (selectedId < tabStart[4]) {
                        if (shopState == SHOP_WEAPON) {
                            appendEquipProperty(equipProperty[_equipId]);
                        } else if (shopState == FORGE_SELECT || manageState == EQUIP_CHANGE) {
                            appendEquipProperty(weaponProperty[selectedWeaponIndices[listIndex]]);
                        } else if (manageState == MANAGE_EQUIP) {
                            appendEquipProperty(wearWeapon[actRole.id]);
                        } else {
                            appendEquipProperty(weaponProperty[listIndex]);
                        }
                    } else {
                        appendEquipProperty(equipProperty[_equipId]);
                    }
                } else {
                    infoBuffer.append(M.infoStr[getItemScope() + 0x40]);
                    int _effectType = getItemEffect();
                    int _power = getItemPower();
                    if (_effectType == 8) {
                        infoBuffer.append(M.infoStr[0x39]);
                        for (int i = 5; i > 0; i--) {
                            if ((_power & 1 << i) != 0) {
                                infoBuffer.append(new StringBuffer().append(M.infoStr[0x45 + i]).append("\u3001").toString());
                            }
                        }

                        infoBuffer.deleteCharAt(infoBuffer.length() - 1);
                        infoBuffer.append(M.infoStr[0x3f]);
                    } else {
                        infoBuffer.append(m.amendStr(M.infoStr[0x31 + _effectType], _power));
                    }
                    if (_effectType >= 11) {
                        appendAtkEffect(getGemAtkEffect(), getGemAtkProb());
                    }
                }
                initListItemInfo();
            }
            drawListItemInfo();
        }
    }

    int getGoodsPrice(int _goodsId) {
        return goodsPrice[_goodsId] & 0xffff;
    }

    int getItemEffect() {
        return getEffect(itemProperty[getItemId()]);
    }

    int getItemScope() {
        return getScope(itemProperty[getItemId()]);
    }

    int getItemPower() {
        return itemPower[getItemId()];
    }

    int getItemId() {
        return selectedId;
    }

    int getGemAtkEffect() {
        return gemAtkEffect[getGemId()];
    }

    int getGemAtkProb() {
        return gemAtkProb[getGemId()];
    }

    /**
     * Indexes the gem tables by offset from the start of tab 2.
     */
    int getGemId() {
        return selectedId - tabStart[2] + gemAtkEffect.length;
    }

    int getEquipLevel() {
        return equipLevel[getEquipId(selectedId)];
    }

    boolean isEquipCanWear() {
        return !isSelectedValid() || getEquipLevel() <= actRole.level;
    }

    int getEquipId(int _goodsId) {
        return _goodsId - tabStart[3];
    }

    void appendEquipProperty(short _property[]) {
        for (int i = 0; i < _property.length; i++) {
            int _temp = _property[i] & 0xffff;
            // An entry for slot 12 is an attack effect, and its probability comes in the next
            // entry, which is consumed here.
            if (_temp >>> 12 == 12) {
                i++;
                appendAtkEffect(_temp & 0xfff, _property[i] & 0xfff);
            } else {
                infoBuffer.append("\uFF0C");
                infoBuffer.append(m.amendStr(M.infoStr[(_temp >>> 12) + 31], _temp & 0xfff));
            }
        }

    }

    /**
     * Colours weapon rows by grade and returns the row's y.
     */
    int setEvaluationColor(int _index, boolean _isValid) {
        int _y = getListItemY(_isValid);
        if (selectedId < tabStart[4] && _isValid) {
            int _evaluation = weaponEvaluation[_index];
            M.foreColor = (_evaluation >= 0) ? EvaluationColor[_evaluation] : 0xc3e5e4;
        }
        return _y;
    }

    /**
     * Puts a weapon directly on a hero, in the slot given by index, and raises both current power
     * values to at least their new maximum.
     */
    void initWearWeapon(int _roleId, int _weaponId) {
        getEquipAdd(equipAddVary, equipProperty[_weaponId]);
        FightRole _role = getHero(_roleId);
        for (int i = 0; i < equipAddVary.length; i++) {
            _role.attribute[i] += equipAddVary[i] * ((i == 4 || i == 5 || i == 6) ? 100 : 1);
            if (i < 2) {
                _role.power[i] = Math.max(_role.power[i], _role.getMaxPower(i));
            }
        }

        wearEquips[_roleId][index] = (short) (_weaponId + tabStart[3]);
        wearWeapon[_roleId] = equipProperty[_weaponId];
        wearWeaponEvaluation[_roleId] = -1;
        changeWeapon(_role, wearEquips[_roleId][index]);
    }

    /**
     * Adds goods: weapons go through addWeapon, other goods insert in id order, and amounts are
     * capped at 99. Any task whose list is newly satisfied queues a one-time notice.
     */
    void increaseGoods(int _id, int _amount) {
        _id &= 0xff;
        int _tabId = getGoodsTab(_id);
        if (_tabId == 3) {
            addWeapon(_id, equipProperty[_id - tabStart[3]], _amount);
        } else {
            int _index = findGoods(_tabId, _id);
            if (_index < 0) {
                _index = -_index - 1;
                addGoods(_id, _index, _tabId);
            }
            goodsAmount[_tabId][_index] = (byte) Math.min(goodsAmount[_tabId][_index] + _amount, 99);
            for (int i = 0; i < plotGoods.length; i++) {
                if (isPlotGoodsEnough(i) && (goodsEnoughRecord & 1 << i) == 0) {
                    goodsEnoughRecord |= 1 << i;
                    addPopMessage(new StringBuffer().append(i == 0 ? plotReminds[0][plotReminds[0].length - 1] : plotReminds[0][i]).append("-").append(M.infoStr[0x8e]).toString());
                }
            }

        }
    }

    void decreaseGoods(int _id, int _amount) {
        _id &= 0xff;
        int _tabId = getGoodsTab(_id);
        if (_tabId == 3) {
            // On the sell screen a weapon is taken from the row being sold, since several rows may
            // share its id.
            deleteWeapon(shopState == SHOP_SELL ? listIndex : findGoods(_tabId, _id), _amount);
        } else {
            int _index = findGoods(_tabId, _id);
            if ((goodsAmount[_tabId][_index] -= _amount) <= 0) {
                deleteGoods(_index, _tabId);
            }
        }
    }

    // Binary search in the bag; returns the index, or -(insertion point) - 1 when not found.
    int findGoods(int _tabId, int _id) {
        byte _source[] = goodsBag[_tabId];
        byte _target = (byte) _id;
        int left = 0;
        int right = _source.length - 1;
        // Bag [3, 7, 9] searched for 8 ends with left 2, giving -3; an empty bag gives -1.
        int middle = left + right >> 1;
        do {
            if (right < 0) {
                break;
            }
            if (left > right) {
                return -left - 1;
            }
            if (_target == _source[middle]) {
                return middle;
            }
            if (_target > _source[middle]) {
                left = middle + 1;
            } else {
                right = middle - 1;
            }
            middle = left + right >> 1;
        } while (true);
        return -1;
    }

    /**
     * Inserts an id with amount 0 at the given index; a full tab of 127 is left unchanged.
     */
    void addGoods(int _id, int _index, int _tabId) {
        if (!isOverBag(_tabId)) {
            byte _bag[] = goodsBag[_tabId];
            byte _amount[] = goodsAmount[_tabId];
            int _length = _bag.length;
            goodsBag[_tabId] = new byte[_length + 1];
            System.arraycopy(_bag, 0, goodsBag[_tabId], 0, _index);
            System.arraycopy(_bag, _index, goodsBag[_tabId], _index + 1, _length - _index);
            goodsBag[_tabId][_index] = (byte) _id;
            goodsAmount[_tabId] = new byte[_length + 1];
            System.arraycopy(_amount, 0, goodsAmount[_tabId], 0, _index);
            System.arraycopy(_amount, _index, goodsAmount[_tabId], _index + 1, _length - _index);
        }
    }

    void deleteGoods(int _index, int _tabId) {
        byte _bag[] = goodsBag[_tabId];
        byte _amount[] = goodsAmount[_tabId];
        int _length = _bag.length;
        goodsBag[_tabId] = new byte[_length - 1];
        System.arraycopy(_bag, 0, goodsBag[_tabId], 0, _index);
        System.arraycopy(_bag, _index + 1, goodsBag[_tabId], _index, (_length - _index - 1));
        goodsAmount[_tabId] = new byte[_length - 1];
        System.arraycopy(_amount, 0, goodsAmount[_tabId], 0, _index);
        System.arraycopy(_amount, _index + 1, goodsAmount[_tabId], _index, (_length - _index - 1));
    }

    int getGoodsTab(int _goodsId) {
        for (int i = tabStart.length - 1; i >= 0; i--) {
            if (_goodsId >= tabStart[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Adds a weapon row, keeping rows of one id ordered by attack and grade, and merges into a row
     * with identical properties and grade. Returns the new row index, or 255 when merged.
     */
    int addWeapon(int _id, short _property[], int _amount) {
        recordWeapon(_id - tabStart[3]);
        boolean _isAddNew = true;
        int _index = findGoods(3, _id);
        int _length = goodsBag[3].length;
        if (_index < 0) {
            _index = -_index - 1;
        } else {
            byte _source[] = goodsBag[3];
            while (_index > 0 && _id == (_source[_index - 1] & 0xff)) {
                _index--;
            }
            while (_index < _length && _id == (_source[_index] & 0xff)) {
                if ((_property[0] & 0xfff) >= (weaponProperty[_index][0] & 0xfff) && evaluation >= weaponEvaluation[_index]) {
                    break;
                }
                _index++;
            }
            if (_index < _length && weaponEvaluation[_index] == evaluation) {
                int i;
                for (i = 0; i < _property.length && _property[i] == weaponProperty[_index][i]; i++);
                _isAddNew = i < _property.length;
            }
        }
        if (_isAddNew) {
            short _oldProperty[][] = weaponProperty;
            weaponProperty = new short[_length + 1][];
            System.arraycopy(_oldProperty, 0, weaponProperty, 0, _index);
            System.arraycopy(_oldProperty, _index, weaponProperty, _index + 1, _length - _index);
            weaponProperty[_index] = _property;
            byte _oldEvaluation[] = weaponEvaluation;
            weaponEvaluation = new byte[_length + 1];
            System.arraycopy(_oldEvaluation, 0, weaponEvaluation, 0, _index);
            System.arraycopy(_oldEvaluation, _index, weaponEvaluation, _index + 1, _length - _index);
            weaponEvaluation[_index] = evaluation;
            addGoods(_id, _index, 3);
        }
        if ((goodsAmount[3][_index] += _amount) > 99) {
            goodsAmount[3][_index] = 99;
        }
        return _isAddNew ? _index : 255;
    }

    /**
     * Removes the row once its amount reaches 0, keeping the property and grade arrays parallel.
     */
    boolean deleteWeapon(int _index, int _amount) {
        if ((goodsAmount[3][_index] -= _amount) <= 0) {
            int _length = goodsBag[3].length;
            short _oldProperty[][] = weaponProperty;
            weaponProperty = new short[_length - 1][];
            System.arraycopy(_oldProperty, 0, weaponProperty, 0, _index);
            System.arraycopy(_oldProperty, _index + 1, weaponProperty, _index, _length - _index - 1);
            byte _oldEvaluation[] = weaponEvaluation;
            weaponEvaluation = new byte[_length - 1];
            System.arraycopy(_oldEvaluation, 0, weaponEvaluation, 0, _index);
            System.arraycopy(_oldEvaluation, _index + 1, weaponEvaluation, _index, _length - _index - 1);
            deleteGoods(_index, 3);
            return true;
        } else {
            return false;
        }
    }

    boolean isOverBag(int _tabId) {
        if (goodsBag[_tabId].length == 127) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skill tables read in file order from skill.bin; skillLevel gets one entry per skill.
     */
    void readSkillData() throws Exception {
        skillName = M.readStringArray();
        skillAnimId = M.readByteArray();
        skillProperty = M.readByteArray();
        skillPower = M.readShortArray();
        skillAtkEffect = M.readByteArray();
        skillAtkProb = M.readByteArray();
        skillPowerGrow = M.readByteArray();
        skillAtkEffectGrow = M.readByteArray();
        skillAtkProbGrow = M.readByteArray();
        skillSpend = M.readShortArray();
        skillSpendGrow = M.readByteArray();
        skillLimit = M.readByteArray();
        skillLimitGrow = M.readByteArray();
        skillPrice = M.readShortArray();
        skillPriceGrow = M.readByteArray();
        skillLevel = new byte[skillPowerGrow.length];
    }

    int getSkillEffect() {
        return getEffect(skillProperty[selectedId]);
    }

    int getSkillScope() {
        return getScope(skillProperty[selectedId]);
    }

    int getSkillAtkEffect() {
        return skillAtkEffect[selectedId] + (isHeroAct ? skillAtkEffectGrow[selectedId] * getSkillLevel() / 100 : 0);
    }

    int getSkillAtkProb() {
        return skillAtkProb[selectedId] + (isHeroAct ? skillAtkProbGrow[selectedId] * getSkillLevel() : 0);
    }

    int getSkillPower() {
        return !isHeroAct ? skillPower[selectedId] : skillPower[selectedId] + skillPowerGrow[selectedId] * getSkillLevel();
    }

    int getSkillLevel() {
        // Shops show the next level's values.
        return skillLevel[selectedId] + (gameState == GAME_SHOP ? 1 : 0);
    }

    boolean isSkillMaxLev() {
        return false;
    }

    int getSkillPrice() {
        return isSkillMaxLev() ? 0 : skillPrice[selectedId] + (skillPriceGrow[selectedId] & 0xff) * getSkillLevel();
    }

    int getSkillLimit() {
        return skillLimit[selectedId] + skillLimitGrow[selectedId] * getSkillLevel();
    }

    int getSkillSpend() {
        return skillSpend[selectedId] + skillSpendGrow[selectedId] * getSkillLevel();
    }

    boolean isSkillSpecial(int _skillId) {
        // Skills whose cost never grows are special; they need power[2] at 100 instead of the
        // normal cost.
        return skillSpendGrow[_skillId] == 0;
    }

    boolean checkSkillCanUse() {
        if (actRole.actionState == FightRole.ACTION_DEAD) {
            popMessage(M.infoStr[83]);
        } else if (gameState == GAME_MANAGE && getSkillEffect() >= 8) {
            popMessage(M.infoStr[15]);
        } else if (!isSkillSpecial(selectedId) && actRole.power[1] < getSkillSpend()) {
            popMessage(M.infoStr[16]);
        } else {
            if (!isSkillSpecial(selectedId) || actRole.power[2] >= 100) {
                return true;
            }
            popMessage(M.infoStr[17]);
        }

        return false;
    }

    boolean isSkillCanUse() {
        return (isSkillSpecial(selectedId) && actRole.power[2] >= 100 || !isSkillSpecial(selectedId) && actRole.power[1] >= getSkillSpend())
                && actRole.actionState != FightRole.ACTION_DEAD && (gameState != GAME_MANAGE || getSkillEffect() < 8);
    }

    boolean checkSkillCanLvUp() {
        if (isSkillMaxLev()) {
            popMessage(M.infoStr[24]);
        } else {
            if (actRole.level >= getSkillLimit()) {
                return true;
            }
            popMessage(M.infoStr[23]);
        }
        return false;
    }

    boolean isSkillCanLvUp() {
        return !isSkillMaxLev() && actRole.level >= getSkillLimit();
    }

    void drawSkillInfo() {
        if (isHaveListItem()) {
            if (listItemInfo == null) {
                boolean _isNextLev = gameState == GAME_SHOP;
                infoBuffer.setLength(0);
                if (_isNextLev && isSkillMaxLev()) {
                    infoBuffer.append(M.infoStr[0x18]);
                } else {
                    infoBuffer.append(new StringBuffer().append(getSkillLevel() + 1).append(M.infoStr[7]).append("\uff0c").toString());
                    if (selectedId == 1) {
                        infoBuffer.append(M.infoStr[141]);
                    } else {
                        infoBuffer.append(M.infoStr[getSkillScope() + 0x40]);
                    }
                    int _effectType = getSkillEffect();
                    infoBuffer.append(m.amendStr(M.infoStr[0x31 + _effectType], getSkillPower()));
                    if (_effectType >= 11) {
                        appendAtkEffect(getSkillAtkEffect(), getSkillAtkProb());
                    }
                    if (_isNextLev) {
                        infoBuffer.append(m.amendStr(M.infoStr[8], getSkillLimit()));
                    }
                }
                initListItemInfo();
            }
            drawListItemInfo();
        }
    }

    /**
     * Reads the angling tables in file order.
     */
    void initAngleData() throws Exception {
        M.openInputStream("angle.bin");
        fishData = M.readByteArray2D();
        poolData = M.readByteArray2D();
        rodName = M.readStringArray();
        rodData = M.readByteArray2D();
        rodForgeList = M.readByteArray2D();
        rodForgePrice = M.readShortArray();
        angleLevelBound = M.readByteArray();
        M.closeInputStream();
    }

    /**
     * Picks a fish by weight from the current map's pool, using up one bait, and starts a round
     * lasting curFish[1] * 10 frames.
     */
    void startAngle() {
        index = 0;
        for (int i = 0; i < poolData.length; i++) {
            byte curPool[] = poolData[i];
            if (mapId != curPool[0])
                continue;
            if (angleLevel < curPool[1]) {
                popMessage(M.infoStr[0x58]);
                quitAngle();
                return;
            }
            fishId = curPool[1 + m.getWeightedIndex(curPool, 3, 2) * 2 + 1];
            curFish = fishData[fishId];
            fishId += tabStart[2];
            break;
        }

        baitNum--;
        angleMastery++;
        recordTitle(10);
        linePoint = new Point(LinePoint[0], LinePoint[1]);
        counter = totalTime = curFish[1] * 10;
        if (rodAnim == null) {
            rodAnim = new Anim("rod");
            poolAnim = new Anim("pool");
            fishRole = new MapRole();
            fishRole.anim = Anim.createRoleAnim(0x44, 0);
        }
        fishRole.p.set(0x78, 0xb5);
        fishRole.p0.set(0x78, 0xb5);
        for (int i = 0; i < ripples.length; i += 3) {
            ripples[i] = -1;
        }

        miniGameState = 1;
        initCaption(0);
    }

    void endAngle() {
        miniGameState = 2;
    }

    /**
     * Levels angling up when mastery reaches the current level's bound.
     */
    void quitAngle() {
        rodAnim = null;
        poolAnim = null;
        fishRole = null;
        if (angleLevel <= angleLevelBound.length && angleMastery >= angleLevelBound[angleLevel - 1]) {
            angleLevel++;
            angleMastery = 0;
            popMessage(m.amendStr(M.infoStr[0x7b], angleLevel));
        }
        checkTitlePrompt();
    }



    static MyImage starImg;
    MyImage heartImg;
    int rodDirection;
    int fishDirection;
    int[] RippleColor;
    byte[][] animalData;
    int fishLevel;
    int[] fondleData;
    int[] fondleRecord;
    final int FONDLE_COUNT;
    int moodId;
    final byte[] FondleMood;
    byte[] FondleOption;
    int curKey;
    byte[] KeyRectSize;
    Anim curMonsterAnim;
    byte[] monsterMapsRecord;
    final int MonsterNum;
    byte[] monsterGoodsRecord;
    String[] monsterName;
    byte[] monsterAnim;
    byte[] monsterRace;
    String[] monsterInfo;
    byte[][] monsterMaps;
    byte[][] monsterGoods;
    String[] mapNames;
    int weaponRecord;
    String[] weaponInfo;
    int titleRecord;
    int oldTitleRecord;
    String[] titleName;
    String[] titleInfo;

    /**
     * Round logic: the fish is caught when the timer runs out and lost if pulled more than
     * curRod[1] + 8 pixels from the start. The player moves it curRod[0] pixels a frame while the
     * fish pulls curFish[2].
     */
    void controlAngle() {
        switch (miniGameState) {
            case 1:
                if (captionAni.isPlay) {
                    return;
                }

                if (--counter <= 0) {
                    if (mapId == 72 && plotIndices[0] == 79 && rodId == 5) {
                        checkEventBags(2);
                        return;
                    }
                    increaseGoods(fishId, 1);
                    popMessage(m.amendStr(M.infoStr[89], goodsName[fishId]));
                    m.playSound(2);
                    checkTitleCounter(0, new int[]{20, 50, 80, 120, 200}, 11);
                    endAngle();
                    return;
                }

                if (fishRole.p.isAwayFrom(fishRole.p0, curRod[1] + 8)) {
                    popMessage(M.infoStr[90]);
                    endAngle();
                    return;
                }

                if (++fishRole.changeCounter >= 0) {
                    // The fish changes direction every curFish[3] to 2 * curFish[3] - 1 frames.
                    fishRole.changeCounter = -curFish[3] - M.getRandom(curFish[3]);
                    fishRole.direction = fishDirection;
                    fishDirection = M.getRandom(2) + (fishDirection > 1 ? 0 : 2);
                    fishRole.setDirection(8 + fishRole.direction * 2 + fishDirection % 2);
                    fishRole.anim.loopCount = 1;
                }

                rodDirection = m.getKeyHoldDirection();
                fishRole.p.move(rodDirection, curRod[0]);

                rodDirection = Math.max(0, rodDirection);
                linePoint.set(LinePoint[rodDirection * 2], LinePoint[rodDirection * 2 + 1]);

                if (!fishRole.anim.isPlay) {
                    fishRole.setDirection(fishDirection);
                }

                if (fishRole.direction >= 8) {
                    break;
                }

                if (m.IsKeyHold(m.KeyDirection)) {
                    fishRole.setDirection(fishDirection + 4);
                } else if (fishRole.direction > 3) {
                    fishRole.setDirection(fishDirection);
                }

                fishRole.p.move(fishDirection, curFish[2]);
                break;
            case 2:
                if (messageType == MESSAGE_CONFIRM) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        startAngle();
                    }
                    if (m.IsKeyCancel()) {
                        quitAngle();
                        quitShop();
                    }
                } else if (messageType == 0) {
                    if (baitNum > 0) {
                        initConfirm(m.amendStr(M.infoStr[102], baitNum));
                    } else {
                        quitAngle();
                    }
                }
                break;
        }
    }

    void drawAngle() {
        drawScene();
        switch (miniGameState) {
            case 1:
                if (drawCaption()) {
                    return;
                }

                drawTimeBar(counter);
                poolAnim.drawFrame(0, 11, 74);

                fishRole.anim.paintUpdate(fishRole.p.x, fishRole.p.y);

                // A new ripple starts every other frame near the fish, reusing the oldest slot.
                if ((M.timer & 0x1) == 0) {
                    ripples[index] = 0;
                    ripples[index + 1] = (fishRole.p.x + (M.getRandom(5) - 2));
                    ripples[index + 2] = (fishRole.p.y + (M.getRandom(5) - 2));
                    if ((index += 3) >= ripples.length) {
                        index = 0;
                    }
                }
                for (int i = 0; i < ripples.length; i += 3) {
                    if (ripples[i] >= 0) {
                        g.setColor(RippleColor[ripples[i]]);
                        int rippleR = 8 + ripples[i] * 3;
                        g.drawArc(ripples[i + 1] - rippleR, ripples[i + 2] - rippleR, rippleR << 1, rippleR << 1, 0, 360);
                        if ((M.timer & 0x1) == 0) {
                            if (++ripples[i] >= RippleColor.length) {
                                ripples[i] = -1;
                            }
                        }
                    }
                }

                g.setColor(0xffffff);
                g.drawLine(linePoint.x, linePoint.y, fishRole.p.x, fishRole.p.y);

                rodAnim.drawFrame(rodDirection, 120, 310);

                // Warns within 6 pixels of the limit.
                if (fishRole.p.isAwayFrom(fishRole.p0, curRod[1] - 6)) {
                    g.setColor((M.timer & 0x1) == 0 ? 0xff0000 : 0x854f83);
                    M.vibrate(100);
                } else {
                    g.setColor(0x33ff00);
                }

                for (int i = 0; i < 2; i++) {
                    g.drawRect(fishRole.p0.x - curRod[1] + i, fishRole.p0.y - curRod[1] + i, (curRod[1] - i) * 2 - 1, (curRod[1] - i) * 2 - 1);
                }

                m.drawDirectionArrow(21, 85, 198, 192);
                break;
        }
    }

    void initFondleData() throws Exception {
        M.openInputStream("animal.bin");
        animalData = M.readByteArray2D();
        M.closeInputStream();
    }

    void startFondle() {
        miniGameState = -1;
        initOption(FondleOption);
    }

    /**
     * After three rounds, two or more successes pay out goods chosen by the map's animal row, with
     * fishLevel shifting the odds.
     */
    boolean endFondle() {
        moodId = 0;
        if (++fondleData[2] < FONDLE_COUNT) {
            return false;
        }
        m.forceRepaints();

        if (fondleData[3] >= 2) {
            byte[] curAnimal = null;
            for (int i = 0; i < animalData.length; i++) {
                curAnimal = animalData[i];
                if (mapId == curAnimal[0]) {
                    break;
                }
            }
            // get random goods, the fish level shifts the rates
            int _roll = M.getRandom(100);
            int _bound = 0;
            int _goodsId = 5;
            // With [2] 60, [4] 30 and fish level 2, rolls below 46 give goods [1], below 80 goods
            // [3] and the rest goods [5].
            if (_roll < (_bound += curAnimal[2] - 7 * fishLevel)) {
                _goodsId = 1;
            } else if (_roll < (_bound += curAnimal[4] + 2 * fishLevel)) {
                _goodsId = 3;
            }

            _goodsId = curAnimal[_goodsId] & 0xff;
            increaseGoods(_goodsId, fondleData[3]);

            popMessage(M.infoStr[91] + goodsName[_goodsId] + "×" + fondleData[3]);
            m.playSound(2);
            checkTitleCounter(1, new int[]{20, 50, 80, 120, 200}, 17);
        } else {
            popMessage(M.infoStr[92]);
        }

        miniGameState = 2;
        return true;
    }

    /**
     * Timing game: a prompt appears at a random time, and fire during its frames 1..4 is a
     * success; fire before a prompt, or a missed prompt, fails the round.
     */
    void controlFondle() {
        switch (miniGameState) {
            case -1: // 0xffffffff
                switch (controlOption()) {
                    case -1: // 0xffffffff
                        endEvent();
                        break;
                    case 1:
                        miniGameState = 0;
                        initListUI(16, 111, 184, 7);
                        initListData(goodsBag[2]);
                        break;
                }
                break;
            case 0:
                if (moveListIndex()) {
                    decreaseGoods(selectedId, 1);
                    fishLevel = fishData[selectedId - tabStart[2]][0];
                    miniGameState = 1;
                    M.resetArray(fondleData);
                    M.resetArray(fondleRecord);
                    counter = totalTime = 100;
                    computeTime();
                    moodId = 0;
                    initCaption(0);
                    recordTitle(16);
                }
                if (m.IsKeySoftCancel()) {
                    endEvent();
                }
                break;
            case 1:
                if (captionAni.isPlay) {
                    return;
                }
                if (moodId < 4) {
                    --counter;
                }
                if (moodId == 0) {
                    if (counter == fondleData[1]) {
                        computeTime();
                        setMood(1);
                    }
                } else if (moodId < 0) {
                    // A negative moodId counts frames of the heart flying to the score box.
                    if (++moodId == 0) {
                        setMood(5);
                    }
                } else if (moodId > 0 && !moodAnim.isPlay) {
                    switch (moodId) {
                        case 1:
                            setMood(3);
                            recordFondleResult(false);
                            break;
                        case 2:
                            setMood(4);
                            break;
                        case 3:
                            if (endFondle()) {
                                return;
                            }
                            break;
                        case 4:
                            moodId = -4;
                            break;
                        case 5:
                            recordFondleResult(true);
                            ++fondleData[3];
                            if (endFondle()) {
                                return;
                            }
                            break;
                        default:
                    }
                }
                if (m.IsKeyFire()) {
                    if (moodId == 1 && moodAnim.frameIndex >= 1 && moodAnim.frameIndex <= 4) {
                        setMood(2);
                    }
                    if (moodId == 0) {
                        computeTime();
                        setMood(3);
                        recordFondleResult(false);
                    }
                }
                break;
            case 2:
                if (messageType == 0) {
                    endEvent();
                }
                break;
        }
    }

    void drawFondle() {
        switch (miniGameState) {
            case -1: // 0xffffffff
                drawOption();
                break;
            case 0:
                m.drawBackTexture();
                m.drawTitle(M.uiStr[81]);
                m.drawSubTitle(M.infoStr[104]);
                drawColName(32, 76);
                drawListUI1();
                while (isDrawList()) {
                    drawListItem(goodsName[selectedId], goodsAmount[2][listCurRow]);
                }
                m.drawOkOrCancel();
                break;
            case 1:
                drawScene();
                if (drawCaption()) {
                    return;
                }
                if (moodId > 0 && moodId != 5) {
                    drawMood(activeNpc);
                    moodAnim.update();
                }
                drawFondleHand(activeNpc);

                int _x0 = activeNpc.p.x + (mapOffX - viewPortX);
                int _y0 = activeNpc.p.y - activeNpc.anim.h + (mapOffY - viewPortY);
                boolean isReverse_V = (_x0 < 160);
                boolean isReverse_H = (_y0 < 120);

                if (moodId < 0) {
                    int _x = isReverse_H ? 200 : 40;
                    int _y = isReverse_V ? 30 : 290;
                    // The heart flies from the animal toward the box, a quarter of the way per
                    // frame: at moodId -4 it is 1/4 there.
                    moodAnim.images[0].drawImage(4, _x0 + (_x - _x0) * (5 + moodId) / 4, _y0 + (_y - _y0) * (5 + moodId) / 4, 33, 0);
                }

                g.translate(isReverse_H ? 0 : -160, isReverse_V ? -290 : 0);
                m.fillColorRect(160, 290, 80, 30, 0x472c23);
                m.fillColorRect(161, 291, 78, 28, 0xffd768);
                for (int i = 0; i < FONDLE_COUNT; i++) {
                    heartImg.drawImage(fondleRecord[i], 180 + 16 * i, 300, 0, 0);
                }
                if (moodId == 5) {
                    moodAnim.paintUpdate(180 + 16 * fondleData[2], 300);
                }
                g.translate(-g.getTranslateX(), -g.getTranslateY() * 2);

                drawTimeBar(counter);
                m.resetTranslate();
                break;
        }
    }

    void computeTime() {
        if (fondleData[2] < FONDLE_COUNT) {
            // Picks the next prompt about a sixth to a third of the total time ahead, rounded down
            // to an even count.
            int _temp = totalTime / 6;
            fondleData[1] = counter - (_temp + M.getRandom(_temp) & 0xfffe);
        }
    }

    void setMood(int _moodId) {
        moodId = _moodId;
        moodAnim.setActionOnce(FondleMood[moodId - 1]);
    }

    void recordFondleResult(boolean _isSuccess) {
        fondleRecord[fondleData[2]] = _isSuccess ? 1 : 2;
    }

    void drawTimeBar(int _time) {
        m.fillColorRect(0, 0, M.SCREEN_W, 30, 0x10222f);
        m.fillColorRect(1, 1, 238, 28, 0x147693);
        m.drawSystemPromptBack(2, 3, 72, 24);
        M.drawBoundedStr(M.uiStr[73].substring(2), 37, 26, 33, 0xefd84c, 0x03141f);
        m.fillColorRect(76, 3, 162, 24, 0x10222f);
        m.fillColorRect(77, 4, 160, 22, 0x09446c);
        // Bar width is remaining time over total, scaled to 160 pixels.
        m.fillColorRect(77, 4, _time * 160 / totalTime, 22, 0x0cf9ff);
    }

    /**
     * Starts the bridge game with _bridgeLength steps, each needing its shown key within 20
     * frames.
     */
    void startBridge(int _bridgeLength) {
        stopHeros();
        initCaption(0);
        popMessage(M.infoStr[93]);
        index = _bridgeLength;
        curMapRole = mapRoles[0];
        createKey();
        miniGameState = 1;
    }

    void endBridge() {
        nextCmd(2);
        stopHeros();
    }

    void controlBridge() {
        switch (miniGameState) {
            case 1:
                if (captionAni.isPlay) {
                    return;
                }
                --counter;
                if (counter > 0) {
                    if (m.IsKeyDown(1 << curKey)) {
                        counter = -1;

                        // The right key moves one tile forward; any other key fails.
                        moveHero(mapRoles[0].direction % 4);
                    } else {
                        if (m.IsKeyDown(m.KEY_ANY)) {
                            failBridge();
                        }
                    }
                }
                if (counter == 0) {
                    failBridge();
                }
                updateHero();
                followViewPort();
                if (counter < 0 && mapRoles[0].stepCounter == 0) {
                    createKey();
                }
                break;
            case 2:
                if (messageType == 0) {
                    endBridge();
                }
                break;
        }
    }

    void createKey() {
        mapRoles[0].stop();
        // The 30th crossing earns title 9.
        if (--index < 0) {
            popMessage(M.infoStr[94]);
            if (++titleCounter[2] >= 30) {
                recordTitle(9);
            }
            miniGameState = 2;
        } else {
            curKey = 1 + M.getRandom(8);
            counter = 20;
        }
    }

    /**
     * Sends the hero back to a fixed point on the near side.
     */
    void failBridge() {
        gameState = -1;
        m.fillBlackScreen();
        M.g.setColor(0xffffff);
        M.drawString(M.infoStr[95], M.SCREEN_Wh, M.SCREEN_Hh, 17);
        m.forceRepaints();
        if (mapId == 70) {
            changeMap(69, 21, 2);
        } else {
            changeMap(65, 6, 5);
        }
        popMessage(M.infoStr[96]);
        endBridge();
    }

    void drawBridge() {
        drawScene();
        if (drawCaption()) {
            return;
        }
        if (counter > 0) {
            translateToViewPort();
            int _x = mapRoles[0].p.x;
            int _y = mapRoles[0].p.y - 64;
            if (_y < 16) {
                _y += 88;
            }
            int _s = KeyRectSize[counter % 5];
            m.drawColorRect(_x - _s / 2, _y - 8 - _s / 2, _s, _s - 1, 0x696c);
            keyNumImg.drawImage(curKey, _x, _y, 33, 0);
            m.resetTranslate();
        }
    }

    /**
     * Field order must match loadBook.
     */
    void saveBook() throws Exception {
        M.openArrayOutputStream();
        M.Dos.writeInt(myMoney);
        M.Dos.write(monsterMapsRecord);
        M.Dos.write(monsterGoodsRecord);
        M.Dos.writeInt(weaponRecord);
        M.Dos.writeInt(titleRecord);
        for (int i = 0; i < titleCounter.length; i++) {
            M.Dos.writeShort(titleCounter[i]);
        }
        M.saveToRMS(M.Record_Book);
    }

    void loadBook() throws Exception {
        M.loadFromRMS(M.Record_Book);
        myMoney = M.Dis.readInt();
        M.Dis.read(monsterMapsRecord);
        M.Dis.read(monsterGoodsRecord);
        weaponRecord = M.Dis.readInt();
        // Loaded titles count as already announced.
        oldTitleRecord = titleRecord = M.Dis.readInt();
        for (int i = 0; i < titleCounter.length; i++) {
            titleCounter[i] = M.Dis.readShort();
        }
        M.closeInputStream();
    }

    void initBook() throws Exception {
        if (monsterMaps != null) {
            return;
        }

        M.openInputStream("monsterRecord.bin");
        monsterMaps = M.readByteArray2D();
        monsterGoods = M.readByteArray2D();
        M.closeInputStream();
    }

    /**
     * Loads a book page and counts the entries already known.
     */
    void initBookState(int _bookState) {
        bookState = _bookState;
        switch (bookState) {
            case 10:
                try {
                    M.openInputStream("monsterBook.bin");
                    monsterName = M.readStringArray();
                    monsterAnim = M.readByteArray();
                    monsterRace = M.readByteArray();
                    monsterInfo = M.readStringArray();
                    mapNames = M.readStringArray();
                    M.closeInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initBookList(monsterName.length);
                for (int i = 0; i < totalNum; i++) {
                    if (isMonsterValid(i)) {
                        ++openNum;
                    }
                }
                break;
            case 11:
                curMonsterAnim = null;
                int _animId = monsterAnim[listIndex] & 0xff;
                // The stored byte packs the anim id in its high bits and a variant in the low 2.
                curMonsterAnim = Anim.createRoleAnim(_animId >>> 2, _animId & 3);
                curMonsterAnim.setActionCircle(8);
                m.initCurStrings(monsterInfo[listIndex], 200);
                break;
            case 20:
                try {
                    M.openInputStream("weaponBook.bin");
                    weaponInfo = M.readStringArray();
                    M.closeInputStream();
                } catch (Exception e) {
                }
                initBookList(weaponInfo.length);
                for (int i = 0; i < totalNum; i++) {
                    if (isWeaponValid(i)) {
                        ++openNum;
                    }
                }
                break;
            case 21:
                int _weaponIndex = amendWeaponBookIndex(listIndex);
                initWeaponAnim(_weaponIndex);
                m.initCurStrings(weaponInfo[listIndex], 200);
                destIndex = -1;
                for (int i = 0; i < forgeList.length; i++) {
                    if ((forgeList[i][0] & 0xff) == _weaponIndex + tabStart[3]) {
                        destIndex = i;
                        break;
                    }
                }
                break;
            case 30:
                initTitleData();
                initBookList(titleName.length);
                for (int i = 0; i < totalNum; i++) {
                    if (isTitleValid(i)) {
                        ++openNum;
                    }
                }
                break;
        }
    }

    /**
     * Maps a book list index to a weapon index by swapping the halves 0~14 and 15~29.
     */
    int amendWeaponBookIndex(int _index) {
        return _index < 15 ? _index + 15 : _index - 15;
    }

    /**
     * Returns true when the book should close; detail pages move left or right to the next known
     * entry.
     */
    boolean controlBook() {
        switch (bookState) {
            case 10:
                if (moveListIndex() && isMonsterValid(listIndex)) {
                    initBookState(MONSTER_DETAIL);
                }
                return m.IsKeySoftCancel();
            case 11:
                do {
                    listIndex = m.moveIndexRoL(listIndex, listLength);
                } while (!isMonsterValid(listIndex));

                if (m.IsKeyDown(m.KeyLeft | m.KeyRight)) {
                    initBookState(MONSTER_DETAIL);
                }

                if (m.IsKeySoftCancel()) {
                    resetListIndex(listIndex);
                    bookState = BOOK_MONSTER;
                }
                break;
            case 20:
                if (moveListIndex() && isWeaponValid(amendWeaponBookIndex(listIndex))) {
                    initBookState(WEAPON_DETAIL);
                }
                return m.IsKeySoftCancel();
            case 21:
                do {
                    listIndex = m.moveIndexRoL(listIndex, listLength);
                } while (!isWeaponValid(amendWeaponBookIndex(listIndex)));

                if (m.IsKeyDown(m.KeyLeft | m.KeyRight)) {
                    initBookState(WEAPON_DETAIL);
                }

                if (m.IsKeySoftCancel()) {
                    resetListIndex(listIndex);
                    bookState = BOOK_WEAPON;
                }
                break;
            case 30:
                if (moveListIndex()) {
                    popMessage(titleInfo[listIndex]);
                }
                if (m.IsKeySoftCancel()) {
                    clearTitleData();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A star marks full tabs: title 7 for monsters, 5 for weapons, titles 0..28 for titles.
     */
    void drawBookStar() {
        switch (listCurRow) {
            case 0:
                if (!isTitleValid(7)) {
                    return;
                }
                break;
            case 1:
                if (!isTitleValid(5)) {
                    return;
                }
                break;
            case 2:
                for (int i = 0; i < 29; i++) {
                    if (!isTitleValid(i)) {
                        return;
                    }
                }
                break;
        }
        starImg.drawImage(0, 120 + m.FONT_W * 3, getListItemY(true) - 17, 0, 0);
    }


	static MyImage raceImg;

	static {
		try {
			// Images the menu screens use before any game: read in sequence from ui.bin.
			M.openInputStream("ui.bin");
			keyPromptImg = MyImage.createImage();
			for (int i = 0; i < uiNumImg.length; i++) {
				uiNumImg[i] = new MyImage(9, 8);
			}
			starImg = new MyImage(12, 12);
			raceImg = new MyImage(16, 16);
			M.closeInputStream();
			M.openInputStream("ani/shadow.bin");
			for (int i = 0; i < shadowImg.length; i++) {
				shadowImg[i] = MyImage.createImage();
			}
			M.closeInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < heroAnim.length; i++) {
			heroAnim[i] = Anim.createRoleAnim(i, 0);
		}
	}
	int popIndex;
	String[] smsStr;
	String[] smsUIStr;
	int smsType;
	byte[] sendCounter;
	final int SmsTypeNum;
	final int SmsShopNum;
	final int BUY_STUFF;
	final int BUY_MONEY;
	final int BUY_ANGLE;
	final int BUY_FORGE;
	final int BUY_SAVE;
	final int BUY_SUPER;
	final int BUY_CHECK;
	final int BUY_PLOT1;
	final int BUY_PLOT2;
	final int BUY_REVIVE;
	byte[] sendNeed;
	byte[] bonusMax;
	String sendnum;
	String sendContent;
	int smsState;
	final int SMS_CHOOSE;
	final int SMS_INFO;
	final int SMS_SEND;
	String yichaTip;
	int sendResult;
	WMASender smsSender;
	int lastGameState;
	byte[] oldListData;
	int[] oldListState;

	void drawBook() {
		// draw the current book page
		m.drawBackTexture();
		m.drawTitle(M.uiStr[BookOption[bookState / 10 - 1]]);
		switch (bookState) {
		case 10:
			drawBookListUI();
			while (isDrawList()) {
				drawBookListItem(isMonsterValid(listCurRow) ? monsterName[listCurRow] : M.uiStr[62]);
			}
			break;
		case 11: {
			drawBookDetailUI(monsterName[listIndex]);

			int x = 165;
			int y = 64 + 64 + curMonsterAnim.h / 2;
			g.drawImage(curMonsterAnim.getShadow(), x, y + 3, Graphics.HCENTER | Graphics.BOTTOM);
			curMonsterAnim.paintUpdate(x, y, (listIndex == 23) ? false : true);
			raceImg.drawImage(monsterRace[listIndex], 218, 184, 40, 0);

			// draw goods frame
			drawBookItemLabel(M.uiStr[64], 32, 80);
			// draw item
			for (int i = 0; i < monsterGoods[listIndex].length; i++) {
				// A drop shows by name only once its bit is recorded.
				drawBookStr((monsterGoodsRecord[listIndex] & (1 << i)) != 0 ? goodsName[monsterGoods[listIndex][i] & 0xff] : M.uiStr[62], 36, 80 + 41 + i * 21, 36);
			}

			// map frame
			drawBookItemLabel(M.uiStr[63], 32, 164);
			// draw location
			for (int i = 0; i < monsterMaps[listIndex].length; i++) {
				drawBookStr((monsterMapsRecord[listIndex] & (1 << i)) != 0 ? mapNames[monsterMaps[listIndex][i]] : M.uiStr[62], 36 + i % 2 * 88, 206 + i / 2 * 21, 36);
			}
			break;
		}
		case 20:
			drawBookListUI();
			while (isDrawList()) {
				int _weaponId = amendWeaponBookIndex(listCurRow);
				drawBookListItem(isWeaponValid(_weaponId) ? goodsName[_weaponId + tabStart[3]] : M.uiStr[62]);
			}
			break;
		case 21: {
			int _weaponId = amendWeaponBookIndex(listIndex);
			drawBookDetailUI(goodsName[_weaponId + tabStart[3]]);

			// draw equipment
			g.drawImage(shadowImg[1], 163, 166, 33);
			weaponAnim.paintUpdate(133, 152);

			// prop frame
			drawBookItemLabel(M.uiStr[65], 32, 80);
			int _lineCount = 0;
			for (int i = 1; i < equipProperty[_weaponId].length; i++) {
				int strIndex = -1;
				int _property = equipProperty[_weaponId][i] & 0xffff;
				switch (_property >>> 12) {
				case 0x4:
				case 0x6:
					// Two slot kinds and attack effects have lines of their own; other properties
					// are not listed.
					strIndex = (60) + 15 + ((_property >>> 12) - 2);
					break;

				case 0xc:
					strIndex = (60) + 9 + ((_property & 0xf0) >> 4);
					break;

				default:
					break;
				}
				if (strIndex > 0) {
					drawBookStr(M.infoStr[strIndex], 42, 121 + 21 * _lineCount, 36);
					_lineCount++;
				}
			}
			if (_lineCount == 0) {
				drawBookStr(M.infoStr[97], 42, 121, 36);
			}

			// formula frame
			drawBookItemLabel(M.uiStr[66], 32, 164);
			M.setStrDecorate(0xC3E5E4, 0x012F3E);
			if (destIndex >= 0) {
				for (int i = 1; i < forgeList[destIndex].length; i += 2) {
					drawBookStr(goodsName[forgeList[destIndex][i] & 0xff] + "\u00d7" + forgeList[destIndex][i + 1], 36 + i / 2 % 2 * 88, 206 + i / 4 * 21, 36);
				}
			} else {
				drawBookStr(M.infoStr[98].substring(0, 5), 36, 206, 36);
				drawBookStr(M.infoStr[98].substring(5), 36, 227, 36);
			}

			break;
		}
		case 30:
			drawBookListUI();
			while (isDrawList()) {
				drawBookListItem(isTitleValid(listCurRow) ? titleName[listCurRow] : M.uiStr[62]);
			}
			break;
		default:
			break;
		}
	}

	void initBookList(int dataLength) {
		initListUI(26, 74, 224, 8, 27);
		initRecordList(dataLength);
		initListDataInTurn(dataLength);
	}

	void initRecordList(int length) {
		openNum = 0;
		totalNum = length;
		resetListData();
		listLength = length;
	}

	void drawRecordOpen() {
		m.drawSubTitle(M.uiStr[61] + openNum + " / " + totalNum);
	}

	void initWeaponAnim(int index) {
		weaponAnim = null;
		if (index < 15) {
			weaponAnim = new Anim("w", 0, 0);
			weaponAnim.images[0] = getWeaponImg(weaponImg[index]);
		} else {
			weaponAnim = new Anim("b" + weaponImg[index], 0, 0);
		}
	}

	void drawBookListUI() {
		drawRecordOpen();
		drawListUI2();
		// "OK" / "cancel"
		m.drawOkOrCancel();
	}

	void drawBookListItem(String string) {
		int y = getListItemY(true);
		M.drawBoundedStr((listCurRow < 9 ? "0" : "") + (listCurRow + 1), listBackX + 34, y, 36);
		M.drawBoundedStr(string, listBackX + 108, y, 33);
		listCurRow++;
	}

	void drawBookDetailUI(String string) {
		m.drawSubTitle((listIndex < 9 ? "0" : "") + (listIndex + 1) + "  " + string);
		m.drawArrowLR(28, 67);

		// Frame
		drawListBack(16, 70, 208, 166);
		g.setColor(0x92CC66);
		g.fillRect(116, 80, 94, 94);
		drawInfoBack(16, 242, 208, 48);

		for (int i = 0; i < m.curStringsNum; i++) {
			M.drawBoundedStr(m.curStrings[i], 21, 246 + 20 * (i + 1), 36);
		}
		m.drawKeyCancel();
	}

	void drawBookItemLabel(String string, int x, int y) {
		drawBookItemLabel(string, x, y, 0x92CC66);
	}

	void drawBookItemLabel(String string, int x, int y, int color1) {
		g.setColor(color1);
		g.fillRect(x, y, 64, 20);
		M.drawBoundedStr(string, x + 32, y + 20, 33, 0xFFE129, 0x012F3E);

	}

	void drawBookStr(String str, int x, int y, int anchor) {
		M.drawShadowStr(str, x, y, anchor, 0x0C3D29, 0x92CC66);
	}

	/**
	 * Records which of the monster's map slots matches the current map.
	 */
	void recordMonsterMaps(int index) {
		for (int i = monsterMaps[index].length - 1; i >= 0; i--) {
			if (monsterMaps[index][i] == mapId) {
				monsterMapsRecord[index] |= (1 << i);
				break;
			}
		}
	}

	void recordMonsterGoods(int index, int goodsId) {
		for (int i = monsterGoods[index].length - 1; i >= 0; i--) {
			if ((monsterGoods[index][i] & 0xff) == goodsId) {
				monsterGoodsRecord[index] |= (1 << i);
				break;
			}
		}
	}

	/**
	 * Awards title 7 once every monster has all its drops and maps recorded.
	 */
	void checkMonsterTitle() {
		for (int i = 0; i < MonsterNum; i++) {
			for (int j = 0; j < monsterGoods[i].length; j++) {
				if ((monsterGoodsRecord[i] & (1 << j)) == 0) {
					return;
				}
			}
			for (int j = 0; j < monsterMaps[i].length; j++) {
				if ((monsterMapsRecord[i] & (1 << j)) == 0) {
					return;
				}
			}
		}
		recordTitle(7);
	}

	boolean isMonsterValid(int index) {
		return (monsterMapsRecord[index] != 0);
	}

	void recordWeapon(int index) {
		// Title 5 comes when all 30 weapons are recorded.
		weaponRecord |= (1 << index);
		for (int i = 0; i < 30; i++) {
			if (!isWeaponValid(i)) {
				return;
			}
		}
		recordTitle(5);
	}

	boolean isWeaponValid(int index) {
		return (weaponRecord & (1 << index)) != 0;
	}

	void initTitleData() {
		try {
			M.openInputStream("titleBook.bin");
			titleName = M.readStringArray();
			titleInfo = M.readStringArray();
			M.closeInputStream();
		} catch (Exception e) {
		}
	}

	void clearTitleData() {
		titleName = null;
		titleInfo = null;
		System.gc();
	}

	void recordTitle(int index) {
		titleRecord |= 1 << index;
	}

	boolean isTitleValid(int index) {
		return (titleRecord & (1 << index)) != 0;
	}

	/**
	 * Increments counter index and awards the first unearned title whose threshold is reached:
	 * times {100, 200, 400} with title 26 already held give title 27 at 200.
	 */
	void checkTitleCounter(int index, int[] times, int titleId) {
		titleCounter[index]++;
		for (int i = 0; i < times.length; i++, titleId++) {
			if (titleCounter[index] >= times[i] && !isTitleValid(titleId)) {
				recordTitle(titleId);
				break;
			}
		}
	}

	/**
	 * Scans for new titles from bit 0, or skips the scan when none appeared.
	 */
	void checkTitlePrompt() {
		if (titleRecord != oldTitleRecord) {
			initTitleData();
			index = -1;
		} else {
			index = 32;
		}
		gameState = GAME_TITLE;
		controlTitle();
	}

	/**
	 * Announces new titles one per message, then queued pop messages, then returns to the scene or
	 * the event.
	 */
	void controlTitle() {
		if (messageType == 0) {
			while (++index < 32) {
				int temp = (1 << index);
				if ((oldTitleRecord & temp) == 0 && (titleRecord & temp) != 0) {
					oldTitleRecord |= temp;
					// "Award title: "
					popMessage(M.infoStr[120] + titleName[index]);
					m.playSound(2);
					if (index >= 10 && index <= 15) {
						angleTitle = titleName[index];
					}
					return;
				}
			}
			clearTitleData();
			if (popIndex >= 0) {
				popMessage(popMessage[popIndex]);
				popIndex--;
			} else {
				initGameState(curEventLength == 0 ? GAME_SCENE : GAME_EVENT);
				if (isSaveGame) {
					isSaveGame = false;
					// "Game has been saved"
					popMessage(M.infoStr[128]);
				}
			}
		}
	}

	void addPopMessage(String str) {
		popMessage[++popIndex] = str;
	}

	int getLevelLimit() {
		return 99;
	}

	/**
	 * Reads a whole text file as UTF-8, skipping a leading byte order mark.
	 */
	static String readStrFromTxt(String fileName) {
		try {
			// Set up the input stream.
			M.openInputStream("/" + fileName + ".txt");

			// Read the whole file.
			byte[] bytValues = new byte[M.Dis.available()];
			M.Dis.read(bytValues);
			M.closeInputStream();

			// skip a UTF-8 byte order mark
			if (bytValues[0] == (byte) 0xef && bytValues[1] == (byte) 0xbb && bytValues[2] == (byte) 0xbf)
				return new String(bytValues, 3, bytValues.length - 3, "UTF-8"); // UTF-8
			else
				return new String(bytValues, "UTF-8"); // UTF-8

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads SMS costs (halved on load), purchase limits, texts and the send target, then the saved
	 * SMS counters.
	 */
	public void initSMS() {
		try {
			M.openInputStream("/sms.bin");
			sendNeed = M.readByteArray();
			for (int i = 0; i < sendNeed.length; i++) {
				sendNeed[i] /= 2;
			}
			bonusMax = M.readByteArray();
			smsStr = M.readStringArray();
			smsUIStr = M.readStringArray();
			M.closeInputStream();
			smsSender = new WMASender(this);
			smsSender.setConnection(smsUIStr[0]);
			String str = GameEngine.readStrFromTxt("yicha");
			// The text is "body|number". Without a '|', the sendContent substring throws, so the
			// catch skips yichaTip and loadSms.
			sendnum = str.substring(str.indexOf("|") + 1, str.length());
			sendContent = str.substring(0, str.indexOf("|"));
			yichaTip = readStrFromTxt("yichaTip");

			m.openRecordStore();
			loadSms();
			m.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Type 1 lists the description text as rows, one per line.
	 */
	void initSmsState(int state) {
		smsState = state;
		switch (state) {
		case 0:
			smsType = 0;
			break;

		case 1:
			m.initCurStrings("    " + smsStr[smsType + 10] + yichaTip, 180);
			initListDataInTurn(m.curStringsNum);
			initListUI(18, 58, 238, 9, 25);
			break;

		}
	}

	/**
	 * Runs the SMS screens: choose a type, read its text and send, then resend or leave.
	 */
	void controlSms() {
		switch (smsState) {
		case 0:
			smsType = m.moveIndexUoD(smsType, SmsShopNum);
			// "OK"
			if (m.IsKeySoftOK() || m.IsKeyFire()) {
				if (smsType == BUY_ANGLE && plotIndices[0] < 8) {
					// "First completes the main story to open"
					popMessage(M.infoStr[124]);
				} else if (isSmsCanBuy(smsType)) {
					initSmsState(SMS_INFO);
				} else {
					// "The limit purchases"
					popMessage(smsUIStr[10]);
				}
			}
			// "cancel"
			if (m.IsKeySoftCancel()) {
				menuState = MENU_OPTION;
			}
			break;
		case 1:
			// up / down keys scroll the text
			if (m.IsKeyHold(m.KeyUp)) {
				if (listOffset > 0) {
					listOffset--;
				}
			} else if (m.IsKeyHold(m.KeyDown)) {
				if (listOffset < listLength - listRowNum) {
					listOffset++;
				}
			}
			// "OK"
			if (m.IsKeySoftOK()) {
				sendSms();
				initSmsState(SMS_SEND);
			}
			if (m.IsKeySoftCancel()) {
				backToLastState();
			}
			break;
		case 2:
			if (sendResult != 0) {
				if (sendResult < 3) {
					// "OK"
					if (m.IsKeySoftOK()) {
						sendSms();
					}
				}
				if (m.IsKeySoftCancel()) {
					backToLastState();
				}
			}
			break;
		}
	}

	/**
	 * Draws the SMS screens; purchases past their limit are greyed.
	 */
	void drawSms() {
		m.drawBackTexture();
		switch (smsState) {
		case 0:
			// Shop
			m.drawTitle(M.uiStr[MenuOption[0]]);

			int y = 56;
			for (int i = 0; i < SmsShopNum; i++) {
				// Frame
				m.fillColorRect(18, y, 204, 21, i == smsType ? 0x2BEFB3 : 0x1A5C82);
				// Selection box status
				m.radioBtnImg.drawImage(i == smsType ? 0 : 2, 36, y + 7, 0, 0);
				// Optional titles
				M.setStrDecorate(!isSmsCanBuy(i) ? 0x7D968D : (i == smsType ? 0xB2E05E : 0xC3E5E4), 0x012F3E);
				M.drawBoundedStr(smsStr[i], M.SCREEN_Wh, y + 21, 33);
				y += 33;
			}
			m.drawOkOrCancel();
			break;
		case 1:
			m.drawTitle(smsStr[smsType]);
			drawListBack(listBackX, listBackY, listBackW, listBackH);
			for (int i = 0; i < listRowNum; i++) {
				m.fillColorRect(listBackX + 8, listY + listRowSpace * i, listBackW - 16, 20, 0x92CC66);
			}
			drawListRollBar(2, 0);
			listIndex = -1;
			listCurRow = listOffset;
			while (isDrawList()) {
				M.drawShadowStr(m.curStrings[selectedId], listBackX + 12, getListItemY(true), 36, 0x0C3C28, 0x3E9C51);
				listCurRow++;
			}

			m.drawOkOrCancel();
			break;
		case 2:
			drawListBack(16, 30, 208, 150);
			drawListBack(16, 198, 208, 80);
			M.setStrDecorate(0x0C3D29, 0x92CC66);
			if (sendResult < 3) {
				M.drawShadowStr(smsUIStr[sendResult + 1], M.SCREEN_Wh, 120, 33);
				M.drawShadowStr(m.amendStr(smsUIStr[4], sendCounter[smsType]), M.SCREEN_Wh, 232, 33);
				M.drawShadowStr(m.amendStr(smsUIStr[5], sendNeed[smsType] - sendCounter[smsType]), M.SCREEN_Wh, 260, 33);
				m.drawKeyOK();
			} else {
				if (m.curStringsNum == 1) {
					M.drawShadowStr(m.curStrings[0], M.SCREEN_Wh, 120, 33);
				} else {
					for (int i = 0; i < m.curStringsNum; i++) {
						M.drawBoundedStr(m.curStrings[i], 24, 120 - m.curStringsNum * 12 + 24 * i, 36);
					}
				}
				M.drawShadowStr(smsUIStr[6], M.SCREEN_Wh, 232, 33);
				M.drawShadowStr(smsUIStr[7], M.SCREEN_Wh, 260, 33);
			}
			m.drawKeyCancel();
			break;
		}
	}

	/**
	 * Saves the list state and opens the SMS text for type; returns false once its limit is
	 * reached, so callers go on.
	 */
	boolean popSMS(int type) {
		if (isSmsCanBuy(type)) {
			popSMSFlags |= 1 << type;
			System.arraycopy(listData, 0, oldListData, 0, listLength);
			oldListState = new int[] { listBackX, listY, listBackH, listRowNum, listRowSpace, listLength, listIndex, listOffset };
			lastGameState = gameState;
			gameState = GAME_MENU;
			menuState = MENU_SMS;
			smsType = type;
			initSmsState(SMS_INFO);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores the saved state and acts on the purchase: forge losses, the save menu, a map
	 * change, plot continuation or revival.
	 */
	void backToLastState() {
		if (lastGameState >= 0) {
			gameState = lastGameState;
			lastGameState = -1;
			listItemInfo = null;
			listLength = oldListState[5];
			System.arraycopy(oldListData, 0, listData, 0, listLength);
			initListData();
			listIndex = oldListState[6];
			listOffset = oldListState[7];
			initListUI(oldListState[0], oldListState[1], oldListState[2], oldListState[3], oldListState[4]);
			switch (smsType) {
			case 3:
				if (!isSmsEnabled(smsType)) {
					deleteForgeWeapon();
				}
				break;
			case 4:
				menuState = MENU_OPTION;
				break;
			case 6:
				if (isSmsEnabled(smsType)) {
					changeMap(curEvent[1], curEvent[2], curEvent[3]);
				} else {
					moveRoleBack(0);
					endEvent();
				}
				break;
			case 7:
			case 8:
				if (!isSmsEnabled(smsType)) {
					m.initAppState(m.APP_BACK);
				}
				break;
			case 9:
				if (isSmsEnabled(smsType)) {
					initBattleState(ROLE_POISON);
				} else {
					m.initMusic(6, 1);
					initCaption(4);
				}
				break;
			}
			if (gameState == GAME_SCENE && isSaveGame) {
				isSaveGame = false;
				// "Game has been saved"
				popMessage(M.infoStr[128]);
			}
		} else {
			smsState = SMS_CHOOSE;
		}
	}

	void sendSms() {
		sendResult = 0;
		smsSender.addSendMsg(sendnum, sendContent, null);
	}

	/**
	 * Counts a successful send; when the needed count is reached the bonus applies and the count
	 * resets. sendResult is 1 sent, 2 failed, 3 bonus given.
	 */
	public void NotifyWMAResult(String receiver, String msg, String smsc, boolean result) {
		sendResult = 2;
		if (result) {
			sendResult = 1;
			if (++sendCounter[smsType] >= sendNeed[smsType]) {
				sendResult = 3;
				sendCounter[smsType] = 0;
				bonusCounter[smsType]++;
				String bonusStr = smsStr[smsType + 20];
				switch (smsType) {
				// 99 of each of eight goods
				case 0:
					for (int i = 0; i < 8; i++) {
						increaseGoods(i + tabStart[5], 99);
					}
					break;
				// money and goods
				case 1:
					bonusMoney = 100000;
					myMoney += bonusMoney;
					increaseGoods(195, 99);
					increaseGoods(196, 99);
					break;
				// angling level and rod
				case 2:
					angleLevel = 6;
					angleMastery = 0;
					rodId = 5;
					curRod = rodData[rodId];
					break;
				// restore all heroes
				case 9:
					heros = heroPool;
					for (int i = 0; i < heros.length; i++) {
						for (int j = 0; j < 3; j++) {
							heros[i].power[j] = heros[i].destPower[j] = heros[i].getMaxPower(j);
						}
						heros[i].resetRoleState();
					}
					break;
				}
				m.initCurStrings(bonusStr, 192);
			}
			if (smsType != BUY_REVIVE) {// Note: type 9 does not save
				isSaveGame = true;
				saveGame();
			}
		}
	}

	boolean isSmsEnabled(int smsType) {
		// Active only after exactly one completed purchase.
		return bonusCounter[smsType] == 1;
	}

	boolean isSmsCanBuy(int smsType) {
		// A negative limit means no limit.
		return bonusMax[smsType] < 0 || bonusCounter[smsType] < bonusMax[smsType];
	}

	boolean hasPopSMS(int smsType) {
		return (popSMSFlags & (1 << smsType)) != 0;
	}



}
