import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game opens into the classes directory given as the only argument.
 * Names without a leading '/' in the code live under unnamed/, the others at the root.
 * Every file is written from literal tables, in exactly the order its reader reads it.
 * Art is flat-colour placeholder PNGs; music and sounds are silent.
 */
class MakeData {

    static File root;

    /** Bit 15 of an anim action entry: the attack lands on this entry. */
    static final int HIT = 0x8000;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]);
        commonUI();
        str();
        logo();
        cover();
        splash();
        help();
        about();
        music();
        sounds();
        sms();
        yicha();
        yichaTip();
        ui();
        shadow();
        role0();
        role1();
        weaponModule();
        weapon0();
        goodsData();
        shop();
        skill();
        angle();
        animal();
        angleAnims();
        monsterRecord();
        titleBook();
        monsterBook();
        weaponBook();
        game();
        sceneAnims();
        battle();
        battleAnims();
        fightRole();
        mapBoxesData();
        tiles();
        scene83();
        scene1();
        scene2();
        scene65();
        scene72();
        scene33();
        scene3();
    }

    // ---------------------------------------------------------------- shared writers

    /** Opens a file under the root, creating its folders; the file is replaced. */
    static DataOutputStream open(String path) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    /** A complete PNG chunk: length, type, data, CRC over type and data. */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return buf.toByteArray();
    }

    /**
     * One MyImage blob: a w x h indexed image (colour type 3, depth 8) whose every pixel is
     * index 0, with one single-colour palette per given RGB value.
     * Layout: s32 PNG size, s16 palette block size, IHDR data + CRC, IDAT chunk, palettes.
     */
    static void blob(DataOutputStream out, int w, int h, int... rgbPerPalette) throws IOException {
        // IHDR: width, height, depth 8, colour type 3, compression, filter, interlace.
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 3, 0, 0, 0});
        byte[] ihdrChunk = chunk("IHDR", ihdr.toByteArray());

        // Pixels: each row is filter byte 0 then w zero indices.
        Deflater z = new Deflater();
        z.setInput(new byte[(w + 1) * h]);
        z.finish();
        ByteArrayOutputStream pix = new ByteArrayOutputStream();
        byte[] part = new byte[1024];
        while (!z.finished()) {
            pix.write(part, 0, z.deflate(part));
        }
        z.end();
        byte[] idat = chunk("IDAT", pix.toByteArray());

        // Every palette block has the same size: one RGB entry.
        int palSize = 12 + 3;
        out.writeInt(45 + palSize + idat.length);
        out.writeShort(palSize);
        out.write(ihdrChunk, 8, 17);
        out.write(idat);
        for (int rgb : rgbPerPalette) {
            out.write(chunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}));
        }
    }

    /** A standalone .img file holding one blob. */
    static void img(String path, int w, int h, int... rgbPerPalette) throws IOException {
        try (DataOutputStream out = open(path)) {
            blob(out, w, h, rgbPerPalette);
        }
    }

    /** Silent MIDI: format 0, one track holding only an end of track after one 4/4 bar. */
    static void midi(String path) throws IOException {
        try (DataOutputStream out = open(path)) {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);     // format 0
            out.writeShort(1);     // one track
            out.writeShort(96);    // ticks per quarter note
            out.writeBytes("MTrk");
            out.writeInt(5);
            out.write(new byte[] {(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00}); // delta 384, end of track
        }
    }

    /** Silent WAV: PCM, 8 kHz, 8-bit, mono, 400 samples of the mid value 0x80. */
    static void wav(String path) throws IOException {
        int n = 400;
        try (DataOutputStream out = open(path)) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));    // PCM
            out.writeShort(Short.reverseBytes((short) 1));    // mono
            out.writeInt(Integer.reverseBytes(8000));         // sample rate
            out.writeInt(Integer.reverseBytes(8000));         // bytes per second
            out.writeShort(Short.reverseBytes((short) 1));    // block align
            out.writeShort(Short.reverseBytes((short) 8));    // bits per sample
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) {
                out.write(0x80);
            }
        }
    }

    /** M.readStringArray: u8 count, then the entries last first. */
    static void strings(DataOutputStream out, String... s) throws IOException {
        out.write(s.length);
        for (int i = s.length - 1; i >= 0; i--) {
            out.writeUTF(s[i]);
        }
    }

    /** M.readByteArray: u8 count, then the bytes in order. */
    static void bytes(DataOutputStream out, int... b) throws IOException {
        out.write(b.length);
        for (int v : b) {
            out.write(v);
        }
    }

    /** M.readByteArray2D: u8 row count, rows last first, each u8 length then its bytes in order. */
    static void bytes2(DataOutputStream out, int[][] rows) throws IOException {
        out.write(rows.length);
        for (int i = rows.length - 1; i >= 0; i--) {
            bytes(out, rows[i]);
        }
    }

    /** M.readShortArray: u8 count, then the shorts last first. */
    static void shorts(DataOutputStream out, int... s) throws IOException {
        out.write(s.length);
        for (int i = s.length - 1; i >= 0; i--) {
            out.writeShort(s[i]);
        }
    }

    /** M.readShortArray2D: u8 row count, rows last first, each u8 length then its shorts last first. */
    static void shorts2(DataOutputStream out, int[][] rows) throws IOException {
        out.write(rows.length);
        for (int i = rows.length - 1; i >= 0; i--) {
            shorts(out, rows[i]);
        }
    }

    /**
     * A file read with M.openInputStream(name, i): a table of one s16 per record, then the
     * records. Record i starts at 2i + 2 + off_i, so off_i counts from the end of its own entry.
     */
    static void table(DataOutputStream out, byte[]... records) throws IOException {
        int start = 2 * records.length;
        for (int i = 0; i < records.length; i++) {
            out.writeShort(start - 2 * (i + 1));
            start += records[i].length;
        }
        for (byte[] r : records) {
            out.write(r);
        }
    }

    /**
     * An Anim file ani/<name>.bin, as Anim.load reads it:
     * u8 h, u8 shadowId; u8 images, each UTF file, u8 modules, modules x s16 (x, y, w, h);
     * u16 frames, each u8 pieces, pieces x s16 (img, trans, module, dx, dy);
     * u8 actions, each u8 length, entries x s16 (frame id, plus HIT on hit entries).
     * An empty action row means the action does not exist.
     */
    static void anim(String name, int h, int shadowId, String[] files, int[][] modules,
            int[][] frames, int[][] actions) throws IOException {
        try (DataOutputStream out = open("unnamed/ani/" + name + ".bin")) {
            out.write(h);
            out.write(shadowId);
            out.write(files.length);
            for (int i = 0; i < files.length; i++) {
                out.writeUTF(files[i]);
                out.write(modules[i].length / 4);
                for (int v : modules[i]) {
                    out.writeShort(v);
                }
            }
            out.writeShort(frames.length);
            for (int[] f : frames) {
                out.write(f.length / 5);
                for (int v : f) {
                    out.writeShort(v);
                }
            }
            out.write(actions.length);
            for (int[] a : actions) {
                out.write(a.length);
                for (int v : a) {
                    out.writeShort(v);
                }
            }
        }
    }

    /**
     * A flat anim: one image <name>.img of w x h (one palette per colour given), one module,
     * one frame drawing it centred above the anchor, and the given actions.
     */
    static void flatAnim(String name, int w, int h, int shadowId, int[][] actions, int... rgbPerPalette)
            throws IOException {
        img("unnamed/ani/" + name + ".img", w, h, rgbPerPalette);
        anim(name, h, shadowId, new String[] {name}, new int[][] {{0, 0, w, h}},
                new int[][] {{0, 0, 0, -w / 2, -h}}, actions);
    }

    /** An action of n entries showing frame 0, with HIT on the entries listed. */
    static int[] entries(int n, int... hits) {
        int[] a = new int[n];
        for (int k : hits) {
            a[k] |= HIT;
        }
        return a;
    }

    /**
     * Actions 0..24 of a hero: 0..7 walk/stand, 8 stand, 9 attack, 10 suffer, 11 skill,
     * 12..14 forward/back/wound, 15 dead, 16 win, 17 suffer while wounded, 18..24 skill actions.
     * Attacks and skills land on entry 3.
     */
    static int[][] heroActions() {
        int[][] a = new int[25][];
        for (int i = 0; i < a.length; i++) {
            a[i] = entries(4);
        }
        for (int i : new int[] {9, 11, 19, 20, 23, 24}) {
            a[i] = entries(6, 3);
        }
        return a;
    }

    // ---------------------------------------------------------------- front end

    /** M.initCommonRes: 8 UI images, one palette each. */
    static void commonUI() throws IOException {
        try (DataOutputStream out = open("unnamed/commonUI.bin")) {
            blob(out, 128, 128, 0x1A5C82);   // backImg, tiled background
            blob(out, 184, 25, 0xEFD84C);    // arrowImg, 8 frames of 23x25
            blob(out, 21, 7, 0xB2E05E);      // radioBtnImg, 3 frames of 7x7
            blob(out, 192, 29, 0x2BEFB3);    // softBtnImg, 4 frames of 48x29
            blob(out, 12, 24, 0x3E9C51);     // titleEndImg, title bar end cap
            blob(out, 16, 16, 0x92CC66);     // ornamentImg, ornament
            blob(out, 12, 7, 0x0C3C28);      // cornerImg, 2 frames of 6x7
            blob(out, 64, 19, 0x3F9D52);     // confirmBtnImg, 2 frames of 32x19
        }
    }

    /** Info strings (M.infoStr), by index. */
    static final String[] INFO = {
        "Turn on sound?",                                   // 0
        "Start a new game? Your save will be lost.",        // 1
        "Save the game?",                                   // 2
        "Load the saved game?",                             // 3
        "Quit to the title screen?",                        // 4
        "Yes",                                              // 5
        "No",                                               // 6
        " Lv",                                              // 7 level suffix
        "; needs Lv *",                                     // 8
        "You cannot escape this battle!",                   // 9
        "Escaped!",                                         // 10
        "Could not escape!",                                // 11
        "Saving...",                                        // 12
        "Game saved!",                                      // 13
        "There is no saved game.",                          // 14
        "Cannot be used here.",                             // 15
        "Not enough MP.",                                   // 16
        "Rage is below 100.",                               // 17
        "(none)",                                           // 18 empty equip slot
        "Take off",                                         // 19
        "Level too low to wear this.",                      // 20
        "Upgrade for * gold?",                              // 21
        "Not enough gold.",                                 // 22 compared by text
        "Hero level too low.",                              // 23
        "Max level reached.",                               // 24
        "Got ",                                             // 25
        " gold",                                            // 26
        " exp",                                             // 27
        " learned ",                                        // 28
        " is now level *.",                                 // 29
        " Lv or higher",                                    // 30
        " Max HP +*",                                       // 31 property slot 0
        " Max MP +*",                                       // 32
        " Attack +*",                                       // 33
        " Defence +*",                                      // 34
        " Hit +*",                                          // 35
        " Evasion +*",                                      // 36
        " Critical +*",                                     // 37
        " Stun resist +*%",                                 // 38
        " Confusion resist +*%",                            // 39
        " Poison resist +*%",                               // 40
        " Blind resist +*%",                                // 41
        " Seal resist +*%",                                 // 42 property slot 11
        "% chance of ",                                     // 43
        "stun for ",                                        // 44 status 1
        "confusion for ",                                   // 45
        "poison for ",                                      // 46
        "blindness for ",                                   // 47
        "seal for ",                                        // 48 status 5
        "Restores * HP.",                                   // 49 effect 0
        "Restores *% HP.",                                  // 50
        "Restores * MP.",                                   // 51
        "Restores *% MP.",                                  // 52
        "Restores *% HP and MP.",                           // 53
        "Escape from battle.",                              // 54
        "Revives with *% HP.",                              // 55
        "Revives with *% HP and MP.",                       // 56
        "Cures ",                                           // 57 effect 8, before the status list
        "Attack up *%.",                                    // 58
        "Defence up *%.",                                   // 59
        "Deals * damage.",                                  // 60
        "Deals * damage to all.",                           // 61 effect 12
        " turns",                                           // 62
        ".",                                                // 63 closes the status list
        "One target. ",                                     // 64 scope 0
        "Two targets. ",                                    // 65 scope 1
        "All targets. ",                                    // 66 scope 2
        "For Ren. ",                                        // 67 wearer mask 1 (also scope 3)
        "For Mei. ",                                        // 68 wearer mask 2
        "For both heroes. ",                                // 69 wearer mask 3
        "Stun",                                             // 70 status 1
        "Confusion",                                        // 71
        "Poison",                                           // 72
        "Blindness",                                        // 73
        "Seal",                                             // 74 status 5
        "-",                                                // 75
        "-",                                                // 76
        "Accurate",                                         // 77 weapon hit bonus
        "-",                                                // 78
        "Keen",                                             // 79 weapon critical bonus
        "Fully restored!",                                  // 80
        "A hint was added to your tasks.",                  // 81
        "Skills are sealed!",                               // 82
        "This hero is down.",                               // 83
        "Equip it now?",                                    // 84 compared by text
        "Forge this item?",                                 // 85
        "Not enough materials.",                            // 86
        "The forging failed.",                              // 87 compared by text
        "Your angling level is too low for this pool.",     // 88 compared by text
        "You caught a *!",                                  // 89
        "The fish got away.",                               // 90
        "You got ",                                         // 91
        "It swam off. Nothing gained.",                     // 92
        "Cross the bridge: press the keys shown.",          // 93
        "You crossed the bridge!",                          // 94
        "You fell...",                                      // 95
        "Try again.",                                       // 96
        "None",                                             // 97
        "None.Cannot be forged.",                           // 98 split after 5 chars
        "Unlock this compound recipe for * gold?",          // 99
        "Unlock this forge recipe for * gold?",             // 100
        "You have no bait.",                                // 101
        "* bait left. Cast again?",                         // 102
        "Upgrade your rod?",                                // 103
        "Choose a fish",                                    // 104
        "New task added.",                                  // 105
        "Super mode is locked.",                            // 106 compared by text
        "Music",                                            // 107 settings rows
        "Sound",                                            // 108
        "Vibration",                                        // 109
        "Quick battle",                                     // 110
        "Music volume.",                                    // 111 settings help
        "Sound effect volume.",                             // 112
        "Vibrate when hit.",                                // 113
        "Shorter battle animations.",                       // 114
        "Level 2",                                          // 115 volume values
        "Level 3",                                          // 116
        "Level 4",                                          // 117
        "Level 5",                                          // 118
        "The party has fallen...",                          // 119
        "New title: ",                                      // 120
        "Rod upgraded to ",                                 // 121
        "Angling level too low to upgrade.",                // 122
        "Angling level up! Now level *.",                   // 123
        "Not available yet.",                               // 124
        "Recommended level *. Go on?",                      // 125
        "Start a new game? The book is kept, the save is lost.", // 126
        "Press Fire to start",                              // 127
        "Game saved.",                                      // 128
        "This task is done.",                               // 129
        " (done)",                                          // 130
        "Nobody needs that.",                               // 131
        "Handed over: ",                                    // 132
        " bait",                                            // 133
        "AUTO",                                             // 134
        "0: auto battle",                                   // 135
        "You cannot buy any more.",                         // 136
        "Bought * bait.",                                   // 137
        "Off",                                              // 138
        "On",                                               // 139
        "Level 1",                                          // 140
        "Self. ",                                           // 141 scope of skill 1
        "items complete",                                   // 142
        "Please play on a phone.",                          // 143
    };

    /** UI strings (M.uiStr), by index. */
    static final String[] UI = {
        "New Game",          // 0
        "Load Game",         // 1
        "Settings",          // 2
        "Help",              // 3
        "About",             // 4
        "Exit",              // 5
        "Save",              // 6
        "SMS Shop",          // 7
        "More Games",        // 8
        "Menu",              // 9
        "Quit to Title",     // 10
        "Items",             // 11 manage options
        "Skills",            // 12
        "Status",            // 13
        "Equip",             // 14
        "Angling",           // 15
        "Tasks",             // 16
        "Big Map",           // 17
        "Book",              // 18
        "Manage",            // 19 manage titles
        "Items",             // 20
        "Skills",            // 21
        "Status",            // 22
        "Equipment",         // 23
        "Angling",           // 24
        "Tasks",             // 25
        "Monsters",          // 26 book
        "Weapons",           // 27
        "Titles",            // 28
        "Name",              // 29 columns
        "Price",             // 30
        "Cost",              // 31
        "Amount",            // 32
        "Total",             // 33
        "Held",              // 34
        "Level",             // 35
        "Exp",               // 36
        "-",                 // 37
        "Weapon",            // 38 equip slots
        "Armour",            // 39
        "Boots",             // 40
        "Charm",             // 41
        "Medicine",          // 42 bag tabs
        "Goods",             // 43
        "Fish",              // 44
        "Weapons",           // 45
        "Gear",              // 46
        "Materials",         // 47
        "Ren",               // 48 hero 0
        "Mei",               // 49 hero 1
        "Buy",               // 50 shop options
        "Sell",              // 51
        "Learn Skills",      // 52
        "Compound",          // 53
        "Forge",             // 54
        "Go Fishing",        // 55
        "Buy Bait",          // 56
        "Upgrade Rod",       // 57
        "Materials",         // 58
        "Choose a weapon",   // 59
        "Choose a gem",      // 60
        "Collected: ",       // 61
        "???",               // 62 locked entry
        "Found in",          // 63
        "Drops",             // 64
        "Properties",        // 65
        "Recipe",            // 66
        "Angling Lv",        // 67
        "Mastery",           // 68
        "Control",           // 69
        "Pull speed",        // 70
        "Rod",               // 71
        "Bait",              // 72
        "  Time",            // 73 shown from char 2
        "Fee: ",             // 74
        "Grade",             // 75
        "Attributes",        // 76
        "Spoils",            // 77
        "Experience",        // 78
        "Special Skills",    // 79
        "Level",             // 80
        "Fondle",            // 81
        "Choose an option",  // 82
        "Main",              // 83 task tabs
        "Side",              // 84
        "Controls",          // 85 help tabs
        "Map",               // 86
        "Battle",            // 87
        "Items",             // 88
        "Skills",            // 89
        "Equipment",         // 90
        "Shops",             // 91
        "Fishing",           // 92
        "Tasks",             // 93
        "Saving",            // 94
        "Forge I",           // 95 forge tabs
        "Forge II",          // 96
        "Leave",             // 97
        "Feed a fish",       // 98
        "Paused",            // 99
        "Recipes",           // 100
    };

    /** Loading tips (M.promptStr). */
    static final String[] PROMPT = {
        "Tip: press 0 on the map to show the minimap.",
        "Tip: press 7 to swap the leading hero.",
        "Tip: save often at save points.",
        "Tip: press 0 in battle to fight automatically.",
    };

    /** str/str.bin: infoStr, uiStr, promptStr. */
    static void str() throws IOException {
        try (DataOutputStream out = open("unnamed/str/str.bin")) {
            strings(out, INFO);
            strings(out, UI);
            strings(out, PROMPT);
        }
    }

    /** /logo/0.img at the root. */
    static void logo() throws IOException {
        img("logo/0.img", 120, 60, 0x0A2F5C);
    }

    /** M.initSplash: cover background 80x320, particles 3 frames of 10x10. */
    static void cover() throws IOException {
        try (DataOutputStream out = open("unnamed/cover.bin")) {
            blob(out, 80, 320, 0x0A2F5C);
            blob(out, 30, 10, 0xEFD84C);
        }
    }

    /** The "splash" anim, drawn at the screen origin: action 0 (12 entries), action 1 (4). */
    static void splash() throws IOException {
        img("unnamed/ani/splash.img", 200, 80, 0x2BEFB3);
        anim("splash", 80, 0, new String[] {"splash"}, new int[][] {{0, 0, 200, 80}},
                new int[][] {{0, 0, 0, 20, 60}},
                new int[][] {entries(12), entries(4)});
    }

    /** str/help: one text per help tab. */
    static void help() throws IOException {
        try (DataOutputStream out = open("unnamed/str/help")) {
            strings(out,
                "Arrows or 2, 4, 6, 8 move. Fire or 5 talks and checks.\nLeft soft key is OK, right soft key is Cancel.",
                "Walk into gates to change maps. Press 0 for the minimap and 1 for the big map.\nPress 7 to swap the leading hero.\nBoxes hold goods: face one and press Fire to open it.\nSave points let you save the game.\nPeople in towns give tasks and rewards.\nMonsters roam the fields: touch one to fight it.",
                "Choose attack, skill, item or escape for each hero. Press 0 to fight automatically.\nWin to get exp, gold and goods.",
                "Open the menu and choose Items to use medicine. Some items only work in battle.",
                "Skills cost MP. The special skill needs full rage. Heroes learn skills as they level up.",
                "Each hero wears a weapon and three pieces of gear. Better gear needs a higher level.",
                "Shops sell medicine, goods and weapons. Some can compound items or forge weapons with gems.",
                "Cast at a pool and pull when the fish bites. Keep the fish inside the box until it is caught.",
                "Press 3 to see your tasks. Hand over the goods a task asks for to finish it.",
                "Save at a save point or from the menu. Load Game in the main menu loads your last save.");
        }
    }

    /** str/about: one text. */
    static void about() throws IOException {
        try (DataOutputStream out = open("unnamed/str/about")) {
            strings(out, "A small role-playing game.\nThis build uses placeholder art and text.");
        }
    }

    /** music/1..8: silent MIDI. */
    static void music() throws IOException {
        for (int i = 1; i <= 8; i++) {
            midi("unnamed/music/" + i);
        }
    }

    /** sound/1..3: silent WAV. */
    static void sounds() throws IOException {
        for (int i = 1; i <= 3; i++) {
            wav("unnamed/sound/" + i);
        }
    }

    /**
     * /sms.bin: sendNeed (stored doubled), bonusMax, smsStr, smsUIStr.
     * Types: 0 goods, 1 money, 2 angling, 3 forge, 4 save, 5 super, 6 gate, 7 and 8 story, 9 revive.
     */
    static void sms() throws IOException {
        try (DataOutputStream out = open("sms.bin")) {
            bytes(out, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2);  // one send each
            bytes(out, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1);  // purchase limits
            strings(out,
                "Material pack",          // 0 shop entries and titles
                "Gold pack",
                "Top angler",
                "Sure forge",
                "Menu save",
                "Super mode",
                "Open gate",              // 6 titles
                "More story",
                "More story",
                "Revive",
                "Get 99 of eight forging materials.",     // 10 descriptions
                "Get 100000 gold and two rare goods.",
                "Raise your angling level and get the best rod.",
                "Keep the weapons when a forging fails.",
                "Save the game from the menu at any time.",
                "Press 9 on the map to become invincible.",
                "Open this gate and go on.",
                "Unlock the next part of the story.",
                "Unlock the last part of the story.",
                "Revive the party with full power.",
                "You got the materials.",                 // 20 bonus texts
                "You got the gold and goods.",
                "Your angling level and rod are now the best.",
                "Forging is now safe.",
                "You can now save from the menu.",
                "Super mode is open.",
                "The gate is open.",
                "The story goes on.",
                "The story goes on.",
                "The party is revived.");
            strings(out,
                "sms://10000",                // 0 connection
                "Sending...",                 // 1 result 0
                "Sent.",                      // 2 result 1
                "Sending failed.",            // 3 result 2
                "Messages sent: *",           // 4
                "Messages still needed: *",   // 5
                "Thank you!",                 // 6
                "The bonus is yours.",        // 7
                "-",                          // 8
                "-",                          // 9
                "Limit reached.");            // 10
        }
    }

    /** /yicha.txt: "body|number" of the purchase message. */
    static void yicha() throws IOException {
        try (DataOutputStream out = open("yicha.txt")) {
            out.write("BUY|10000".getBytes("UTF-8"));
        }
    }

    /** /yichaTip.txt: appended to the purchase description. */
    static void yichaTip() throws IOException {
        try (DataOutputStream out = open("yichaTip.txt")) {
            out.write((" Each message is charged by your network. The bonus comes once enough messages"
                + " are sent. If a message fails, nothing is charged and you can try again. Keep"
                + " the game open until the answer comes. Messages are sent to the number of the"
                + " game service. Ask the owner of the phone before you buy.").getBytes("UTF-8"));
        }
    }

    /** ui.bin: keyPromptImg, uiNumImg[0..4] (13 frames of 9x8), starImg (2 of 12x12), raceImg (4 of 16x16). */
    static void ui() throws IOException {
        try (DataOutputStream out = open("unnamed/ui.bin")) {
            blob(out, 9, 6, 0xEFD84C);
            for (int i = 0; i < 5; i++) {
                blob(out, 117, 8, 0xC3E5E4);
            }
            blob(out, 24, 12, 0xEFD84C);
            blob(out, 64, 16, 0xB2E05E);
        }
    }

    /** ani/shadow.bin: shadowImg[0..5], smallest first. */
    static void shadow() throws IOException {
        int[][] sizes = {{24, 8}, {28, 8}, {32, 10}, {36, 10}, {40, 12}, {40, 12}};
        try (DataOutputStream out = open("unnamed/ani/shadow.bin")) {
            for (int[] s : sizes) {
                blob(out, s[0], s[1], 0x202020);
            }
        }
    }

    /** Hero 0: body, arm and the weapon image w0 (modules as in weaponModule.bin). */
    static void role0() throws IOException {
        img("unnamed/ani/role0.img", 24, 40, 0x3050C0, 0xC03030, 0x30A040, 0xA0A030);
        img("unnamed/ani/role0b.img", 8, 8, 0xE0B080, 0xE0B080, 0xE0B080, 0xE0B080);
        anim("role0", 40, 0, new String[] {"role0", "role0b", "w0"},
                new int[][] {{0, 0, 24, 40}, {0, 0, 8, 8}, {0, 0, 16, 16}},
                new int[][] {{0, 0, 0, -12, -40, 1, 0, 0, 4, -28, 2, 0, 0, 8, -32}},
                heroActions());
    }

    /** Hero 1: one body image; its weapon is a separate anim. */
    static void role1() throws IOException {
        flatAnim("role1", 24, 40, 1, heroActions(), 0xC04080, 0x4080C0, 0x80C040, 0xC08040);
    }

    /** weaponModule.bin: u8 count, then the module bytes (x, y, w, h) shared by every ani/w*.img. */
    static void weaponModule() throws IOException {
        try (DataOutputStream out = open("unnamed/weaponModule.bin")) {
            bytes(out, 0, 0, 16, 16);
        }
    }

    /**
     * ani/w0.img (hero 0's empty hand) and w1-w3, one per weapon image id; the "b1"-"b3" anims of
     * hero 1's weapons (b0 is with the battle anims); the "w" anim the book and the forge result
     * draw hero 0's weapons with (its image is swapped for ani/w<id>).
     */
    static void weapon0() throws IOException {
        int[] rgb = {0xC0C0C0, 0xE0E0FF, 0xFFD060, 0xFF6060};
        for (int i = 0; i < 4; i++) {
            img("unnamed/ani/w" + i + ".img", 16, 16, rgb[i], rgb[i], rgb[i], rgb[i]);
        }
        for (int i = 1; i < 4; i++) {
            stripAnim("b" + i, 12, 12, 1, 8, -24, same(1, entries(4)), rgb[i]);
        }
        anim("w", 16, 0, new String[] {"w0"}, new int[][] {{0, 0, 16, 16}},
                new int[][] {{0, 0, 0, -8, -16}}, same(1, entries(4)));
    }

    // ---------------------------------------------------------------- game

    /**
     * An anim of one image holding n modules of w x h side by side; frame i draws module i at
     * (dx, dy) from the anchor.
     */
    static void stripAnim(String name, int w, int h, int n, int dx, int dy, int[][] actions, int... rgbPerPalette)
            throws IOException {
        img("unnamed/ani/" + name + ".img", w * n, h, rgbPerPalette);
        int[] modules = new int[n * 4];
        int[][] frames = new int[n][];
        for (int i = 0; i < n; i++) {
            modules[i * 4] = i * w;
            modules[i * 4 + 2] = w;
            modules[i * 4 + 3] = h;
            frames[i] = new int[] {0, 0, i, dx, dy};
        }
        anim(name, h, 0, new String[] {name}, new int[][] {modules}, frames, actions);
    }

    /** n actions, each of the given entries. */
    static int[][] same(int n, int[] action) {
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = action;
        }
        return a;
    }

    /**
     * Goods ids. Tab 0 medicine 0-1; tab 1 goods 2-6 (2 Antidote, then the battle-item block 3-6);
     * tab 2 fish 7; tab 3 weapons 8-37 (e 0-14 hero 0, e 15-29 hero 1); tab 4 gear 38-172
     * (172 the Jade charm the forge counts; 42-171 plain filler armour); tab 5 materials 173-196
     * (173 Iron ore, 174 Herb root, +17..+23 = 190-196 forge gems; 195 and 196 are also the
     * SMS gold-pack goods).
     */
    static final int WEAPONS = 30, FISH = 7, WEAPON0 = 8, GEAR0 = 38, CHARM = 172, MATERIAL0 = 173,
            ORE = 173, ROOT = 174, GOODS = 197;

    /** /goodsData.bin, as GameEngine.readGoodsData reads it. */
    static void goodsData() throws IOException {
        String[] name = new String[GOODS];
        int[] price = new int[GOODS];
        // Items below tab 3: name, price, property (effect | scope << 6), power.
        Object[][] items = {
            {"Herb", 20, 0, 100},                 // 0 HP +100
            {"Tonic", 30, 2, 50},                 // 1 MP +50
            {"Antidote", 25, 8, 1 << 3},          // 2 cures poison (battle only)
            // ---- battle items (ids 3-6, the gem range)
            {"Phoenix", 80, 6, 50},               // 3 revives with 50% HP
            {"Fire bomb", 40, 11, 40},            // 4 damage to one
            {"Smoke", 30, 5, 0},                  // 5 escape (one target: the battle item path needs one)
            {"Storm scroll", 90, 12 | 2 << 6, 40}, // 6 damage to all
            // ---- end of the battle items
            {"Carp", 15, 0, 20},                  // 7 fish
        };
        int[] property = new int[items.length];
        int[] power = new int[items.length];
        for (int g = 0; g < items.length; g++) {
            name[g] = (String) items[g][0];
            price[g] = (Integer) items[g][1];
            property[g] = (Integer) items[g][2];
            power[g] = (Integer) items[g][3];
        }
        int equips = CHARM - WEAPON0 + 1;
        int[] limit = new int[equips];
        int[] level = new int[equips];
        int[][] props = new int[equips][];
        int[] image = new int[equips];
        for (int e = 0; e < WEAPONS; e++) {
            int k = e % 15;
            name[WEAPON0 + e] = (e < 15 ? "Sword " : "Ball ") + (k + 1);
            price[WEAPON0 + e] = 100 + 20 * k;
            limit[e] = e < 15 ? 1 : 2;                    // slot 0, hero 0 or hero 1
            level[e] = 1 + k / 3 * 5;                     // 1, 1, 1, 6, 6, 6, 11, ...
            image[e] = 1 + k / 5;                         // w1-w3 (hero 0), b1-b3 (hero 1)
            props[e] = new int[] {2 << 12 | (10 + 5 * k), 6 << 12 | 2};  // attack, critical
        }
        // Sword 3 poisons: a slot-12 status code is followed by its slot-13 chance.
        props[2] = new int[] {2 << 12 | 20, 12 << 12 | 0x33, 13 << 12 | 30};
        // Gear: name, price, slot, hero mask, level, property.
        Object[][] gear = {
            {"Cloth armour", 80, 1, 3, 1, 3 << 12 | 5},   // 38 defence
            {"Leather boots", 60, 2, 1, 1, 5 << 12 | 2},  // 39 evasion, Ren only
            {"Silk ribbon", 70, 3, 2, 1, 1 << 12 | 10},   // 40 max MP, Mei only
            {"Steel armour", 300, 1, 3, 10, 3 << 12 | 20}, // 41 defence, level 10
        };
        for (int g = GEAR0; g <= CHARM; g++) {
            int e = g - WEAPON0;
            Object[] r = g - GEAR0 < gear.length ? gear[g - GEAR0]
                    : g == CHARM ? new Object[] {"Jade charm", 200, 3, 3, 1, 0 << 12 | 20}
                    : new Object[] {"Padded vest " + (g - GEAR0 - gear.length + 1), 50, 1, 3, 1, 3 << 12 | 1};
            name[g] = (String) r[0];
            price[g] = (Integer) r[1];
            limit[e] = (Integer) r[2] << 4 | (Integer) r[3];
            level[e] = (Integer) r[4];
            props[e] = new int[] {(Integer) r[5]};
        }
        String[] material = new String[GOODS - MATERIAL0];
        for (int k = 0; k < material.length; k++) {
            name[MATERIAL0 + k] = "Material " + (k + 1);
            price[MATERIAL0 + k] = 10;
            material[k] = "Used in forging.";
        }
        name[ORE] = "Iron ore";
        name[ROOT] = "Herb root";
        material[ROOT - MATERIAL0] = "Used in compounding.";
        String[] gem = {"Gem +1", "Gem +2", "Gem +3", "Gem +4", "Gem +5", "Wild gem", "Calm gem"};
        String[] gemInfo = {"Forge success +1.", "Forge success +2.", "Forge success +3.",
            "Forge success +4.", "Forge success +5.", "Wider forge roll.", "Narrower forge roll."};
        for (int k = 0; k < 7; k++) {
            name[MATERIAL0 + 17 + k] = gem[k];
            price[MATERIAL0 + 17 + k] = 100;
            material[17 + k] = gemInfo[k];
        }
        // Forge: rows 0-10 Sword k+1 -> k+2, rows 11-20 Ball k+1 -> k+2; the weapon first, then ore.
        int[][] forge = new int[21][];
        for (int r = 0; r < 21; r++) {
            int from = WEAPON0 + (r < 11 ? r : 15 + r - 11);
            forge[r] = new int[] {from + 1, from, 1, ORE, 1};
        }
        try (DataOutputStream out = open("goodsData.bin")) {
            strings(out, name);
            shorts(out, price);
            shorts(out, 0, 2, FISH, WEAPON0, GEAR0, MATERIAL0);    // tabStart
            bytes(out, property);
            shorts(out, power);
            // gemAtkEffect, gemAtkProb, gemAtkAnim, gemSpellAnim for ids 2-6 (the last 5 below tab 2)
            bytes(out, 0, 0, 0, 0, 0x32);         // the storm scroll may confuse for 2 rounds
            bytes(out, 0, 0, 0, 0, 30);
            bytes(out, 0, 0, 1, 0, 1);            // the bombs play ani/r1
            bytes(out, 0, 0, 0, 1, 0);            // smoke plays action 1 of ani/r104
            bytes(out, limit);
            bytes(out, level);
            shorts2(out, props);
            bytes(out, image);
            strings(out, material);
            bytes2(out, new int[][] {{1, 0, 2}, {2, ROOT, 1}});   // Tonic from 2 Herbs, Antidote from a root
            bytes2(out, forge);
        }
    }

    /**
     * shop.bin: record 0 drugs (type 1: medicine, goods), 1 goods (type 2: gear, goods),
     * 2 weapons (type 3). Rows are the shop tabs.
     */
    static void shop() throws IOException {
        ByteArrayOutputStream[] rec = new ByteArrayOutputStream[3];
        int[][][] rows = {
            {{0, 1}, {2, 3, 4}},
            {{GEAR0, GEAR0 + 1, GEAR0 + 2, GEAR0 + 3, CHARM}, {2, 5, 6}},
            {{WEAPON0, WEAPON0 + 1, WEAPON0 + 2, WEAPON0 + 3, WEAPON0 + 15, WEAPON0 + 16, WEAPON0 + 17}},
        };
        byte[][] records = new byte[3][];
        for (int i = 0; i < 3; i++) {
            rec[i] = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(rec[i]);
            out.write(i + 1);
            bytes2(out, rows[i]);
            records[i] = rec[i].toByteArray();
        }
        try (DataOutputStream out = open("unnamed/shop.bin")) {
            table(out, records);
        }
    }

    /**
     * skill.bin: the arrays of readSkillData. Ren (hero 0) knows Slash and Fury, learns Heal at
     * level 5; Mei (hero 1) knows Fire, Mend and Fury, learns Guard at level 2. Fury is the special
     * skill (spend growth 0: it spends 100 rage). Bite is the Wolf's: it seals skills.
     * Anim ids: 1 ani/r1 (one hit), 2 ani/r2 (heal), 3 ani/r3 (two hits).
     */
    static void skill() throws IOException {
        try (DataOutputStream out = open("unnamed/skill.bin")) {
            strings(out, "Slash", "Heal", "Fire", "Guard", "Mend", "Fury", "Bite");
            bytes(out, 1, 2, 1, 2, 2, 3, 1);                // skillAnimId
            // skillProperty: effect | scope << 6; 11 damage, 0 heal, 9 attack up
            bytes(out, 11, 0, 11 | 2 << 6, 9, 0, 11 | 2 << 6, 11);
            shorts(out, 30, 50, 20, 20, 60, 80, 10);        // skillPower
            bytes(out, 0, 0, 3 << 4 | 3, 0, 0, 0, 5 << 4 | 2);  // skillAtkEffect: poison 3, seal 2
            bytes(out, 0, 0, 100, 0, 0, 0, 100);            // skillAtkProb
            bytes(out, 5, 5, 5, 2, 5, 5, 0);                // skillPowerGrow
            bytes(out, 0, 0, 0, 0, 0, 0, 0);                // skillAtkEffectGrow
            bytes(out, 0, 0, 0, 0, 0, 0, 0);                // skillAtkProbGrow
            shorts(out, 5, 8, 10, 6, 8, 100, 0);            // skillSpend
            bytes(out, 1, 1, 1, 1, 1, 0, 1);                // skillSpendGrow
            bytes(out, 1, 5, 1, 2, 1, 1, 1);                // skillLimit
            bytes(out, 3, 3, 3, 3, 3, 3, 3);                // skillLimitGrow
            shorts(out, 100, 100, 100, 100, 100, 100, 100); // skillPrice
            bytes(out, 50, 50, 50, 50, 50, 50, 50);         // skillPriceGrow
        }
    }

    /**
     * angle.bin: one fish (level 1, 5 x 10 ticks on the hook, 1 px a tick, turns every 10..19
     * ticks); pools on maps 83, 2 and 65 at angling level 1 and on map 72 at level 2; 6 rods;
     * 5 level bounds (2 casts lift level 1 to 2).
     */
    static void angle() throws IOException {
        try (DataOutputStream out = open("unnamed/angle.bin")) {
            bytes2(out, new int[][] {{1, 5, 1, 10}});
            bytes2(out, new int[][] {{83, 1, 0, 100}, {2, 1, 0, 100}, {65, 1, 0, 100}, {72, 2, 0, 100}});
            strings(out, "Rod 1", "Rod 2", "Rod 3", "Rod 4", "Rod 5", "Rod 6");
            bytes2(out, new int[][] {{2, 20}, {3, 22}, {4, 24}, {5, 26}, {6, 28}, {7, 30}});
            bytes2(out, new int[][] {{ORE, 1}, {ORE, 2}, {ORE, 3}, {ORE, 4}, {ORE, 5}});
            shorts(out, 100, 200, 300, 400, 500);
            bytes(out, 2, 20, 40, 80, 120);
        }
    }

    /** animal.bin: fondle rows (map, goods A, weight, goods B, weight, goods C) for maps 83 and 65. */
    static void animal() throws IOException {
        try (DataOutputStream out = open("unnamed/animal.bin")) {
            bytes2(out, new int[][] {{83, 0, 50, 1, 30, 2}, {65, 0, 50, 1, 30, 2}});
        }
    }

    /** The fishing anims: rod (frames 0..3, one a pull direction), pool (frame 0), fish role68 (16 actions). */
    static void angleAnims() throws IOException {
        stripAnim("rod", 24, 48, 4, -12, -48, same(1, entries(4)), 0x806030);
        stripAnim("pool", 218, 160, 1, 0, 0, same(1, entries(4)), 0x1A5C82);
        stripAnim("role68", 16, 16, 1, -8, -8, same(16, entries(4)), 0xC0C0E0);
    }

    /** monsterRecord.bin: 92 rows of maps, 92 rows of drops. */
    static void monsterRecord() throws IOException {
        int[][] maps = new int[92][];
        int[][] goods = new int[92][];
        for (int i = 0; i < 92; i++) {
            maps[i] = new int[] {1};
            goods[i] = new int[] {0};
        }
        goods[1] = new int[] {1};   // Wolf drops a Tonic
        try (DataOutputStream out = open("unnamed/monsterRecord.bin")) {
            bytes2(out, maps);
            bytes2(out, goods);
        }
    }

    /** titleBook.bin: 32 title names, then 32 descriptions (ids as the game grants them). */
    static void titleBook() throws IOException {
        String[] infos = {
            "Visited every map.", "Opened every box of the first kind.", "Opened every box of the second kind.",
            "Opened every box of the third kind.", "Given by the story.", "Owned all 30 weapons.",
            "Reached level 70.", "Completed the monster book.", "Given by the story.",
            "Crossed 30 bridges.", "Cast a line for the first time.", "Caught 20 fish.",
            "Caught 50 fish.", "Caught 80 fish.", "Caught 120 fish.", "Caught 200 fish.",
            "Fed a fish for the first time.", "Got 20 fondle rewards.", "Got 50 fondle rewards.",
            "Got 80 fondle rewards.", "Got 120 fondle rewards.", "Got 200 fondle rewards.",
            "Escaped 50 battles.", "Given by the story.", "Given by the story.", "Given by the story.",
            "Met 100 monsters.", "Met 200 monsters.", "Met 400 monsters.", "Given by the story.",
            "Given by the story.", "Given by the story."};
        String[] names = new String[32];
        for (int i = 0; i < 32; i++) {
            names[i] = "Title " + (i + 1);
        }
        try (DataOutputStream out = open("unnamed/titleBook.bin")) {
            strings(out, names);
            strings(out, infos);
        }
    }

    /** monsterBook.bin: 92 names, anims (role 2), races (4 frames), infos, map names by map id 0..87. */
    static void monsterBook() throws IOException {
        String[] names = new String[92];
        String[] infos = new String[92];
        int[] anims = new int[92];
        int[] races = new int[92];
        for (int i = 0; i < 92; i++) {
            names[i] = "Monster " + (i + 1);
            infos[i] = "A wild monster.";
            anims[i] = 2 << 2;
            races[i] = i % 4;
        }
        String[] maps = new String[88];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = "Map " + i;
        }
        maps[1] = "Snowfield";
        maps[83] = "Green Village";
        try (DataOutputStream out = open("unnamed/monsterBook.bin")) {
            strings(out, names);
            bytes(out, anims);
            bytes(out, races);
            strings(out, infos);
            strings(out, maps);
        }
    }

    /** weaponBook.bin: 30 infos; row r describes weapon r + 15 (r < 15) or r - 15, as the book shows it. */
    static void weaponBook() throws IOException {
        String[] infos = new String[30];
        for (int r = 0; r < 30; r++) {
            int e = r < 15 ? r + 15 : r - 15;
            infos[r] = e < 15 ? "A sword for the first hero." : "A ball for the second hero.";
        }
        try (DataOutputStream out = open("unnamed/weaponBook.bin")) {
            strings(out, infos);
        }
    }

    /** game.bin: 15 images in the order initCommonRes creates them, then the big map and break effect. */
    static void game() throws IOException {
        try (DataOutputStream out = open("unnamed/game.bin")) {
            blob(out, 48, 24, 0x2BEFB3);     // iconImg, 2 frames of 24x24
            blob(out, 240, 92, 0x0C3C28);    // dialogBackImg
            blob(out, 16, 16, 0xE0B080);     // handImg
            blob(out, 48, 16, 0xE04060);     // heartImg, 3 frames of 16x16
            blob(out, 84, 12, 0xB2E05E);     // stateIconImg, 7 frames of 12x12
            blob(out, 144, 16, 0xC3E5E4);    // keyNumImg, 9 frames of 16x16
            blob(out, 64, 6, 0xE04040);      // valueBarImg
            blob(out, 72, 10, 0xC3E5E4);     // valueStrImg, 3 frames of 24x10
            blob(out, 150, 12, 0xC3E5E4);    // attributeStrImg, 5 frames of 30x12
            blob(out, 16, 16, 0xEFD84C);     // moneyImg
            blob(out, 150, 12, 0xEFD84C);    // evaluationStrImg, 5 frames of 30x12
            blob(out, 20, 10, 0xEFD84C);     // mapIconImg, 2 frames of 10x10
            blob(out, 8, 8, 0xE04040);       // cueImg
            blob(out, 32, 16, 0xC3E5E4);     // headIconImg, 2 frames of 16x16
            blob(out, 242, 322, 0x1A5C82);   // battleBackImg
            bytes(out, 83, 5, 3, 1, 10, 3, 2, 5, 7, 65, 1, 3);   // mapItems: (map, cell row, cell col)
            bytes(out, 5, 3, 10, 3, 5, 3, 5, 7, 5, 3, 1, 3);     // mapLines: (row, col) to (row, col)
            shorts(out, -20, 0, 20, 0, 0, -20, 0, 20);  // breakLine
            shorts(out, -10, 0, 10, 0, 0, -30);         // breakTriangle
        }
    }

    /** The scene anims of initCommonRes and readSceneData, the portraits and the NPC role. */
    static void sceneAnims() throws IOException {
        stripAnim("mood", 16, 16, 5, -8, -16, same(10, new int[] {0, 1, 2, 3, 4}), 0xEFD84C);
        stripAnim("gate", 16, 16, 1, 0, 0, same(1, entries(4)), 0x8040C0);
        stripAnim("save", 16, 16, 1, -8, -16, same(1, entries(4)), 0x40C0E0);
        stripAnim("box", 16, 16, 1, -8, -16, same(6, entries(4)), 0xA06020);
        stripAnim("e0", 16, 24, 1, -8, -24, same(1, entries(4)), 0x307030);
        for (int i = 0; i < 3; i++) {
            stripAnim("p" + i, 48, 64, 1, 0, -64, same(4, entries(2)), 0xE0C0A0);
        }
        flatAnim("role2", 24, 40, 2, heroActions(), 0x806040, 0x406080, 0x608040, 0x804060);
        stripAnim("dead", 24, 24, 1, -12, -24, same(2, entries(4)), 0x808080);
        for (int i = 0; i < 5; i++) {
            stripAnim("caption" + i, 200, 40, 1, -100, -20, same(1, entries(14)), 0xEFD84C);
        }
    }

    /** battle.bin: addNumImg, subNumImg (13 frames of 9x8), bombNumImg (13 of 17x16), bombImg, missImg. */
    static void battle() throws IOException {
        try (DataOutputStream out = open("unnamed/battle.bin")) {
            blob(out, 117, 8, 0x60E060);
            blob(out, 117, 8, 0xE06060);
            blob(out, 221, 16, 0xEFD84C);
            blob(out, 40, 40, 0xE08020);
            blob(out, 32, 12, 0xC3E5E4);
        }
    }

    /** The battle anims a new game loads: hit, combo, option, indicator, select, abnormal1..5, b0. */
    static void battleAnims() throws IOException {
        stripAnim("hit", 24, 24, 1, -12, -24, same(1, entries(4)), 0xE0E0E0);
        stripAnim("combo", 24, 24, 1, -12, -24, same(1, entries(4)), 0xE0E040);
        stripAnim("option", 40, 40, 1, 0, 0, same(8, entries(4)), 0x2BEFB3);
        stripAnim("indicator", 12, 8, 1, -6, -8, same(1, entries(4)), 0xEFD84C);
        stripAnim("select", 32, 12, 1, -16, -6, same(4, entries(4)), 0xEFD84C);
        for (int i = 1; i <= 5; i++) {
            stripAnim("abnormal" + i, 16, 16, 1, -8, -16, same(1, entries(4)), 0x8040C0);
        }
        stripAnim("b0", 12, 12, 1, 8, -24, same(1, entries(4)), 0xC0C0C0);
        // Skill and item effects: r1 one hit, r2 heal, r3 two hits, r79 level up, r82 item,
        // r104 item spell (action 0 attack item, 1 escape item).
        stripAnim("r1", 32, 32, 1, -16, -32, same(1, entries(6, 3)), 0xE08020);
        stripAnim("r2", 32, 32, 1, -16, -32, same(1, entries(4, 2)), 0x60E060);
        stripAnim("r3", 48, 48, 1, -24, -40, same(1, entries(8, 2, 5)), 0xE02020);
        stripAnim("r79", 32, 16, 1, 0, -16, same(1, entries(6)), 0xEFD84C);
        stripAnim("r82", 24, 24, 1, -12, -24, same(1, entries(4, 2)), 0x40C0E0);
        stripAnim("r104", 24, 24, 1, -12, -24, same(2, entries(4)), 0xC0C0C0);
        // Monster roles 3 (Slime) and 4 (Wolf): the hero action layout, attack lands on entry 3.
        flatAnim("role3", 24, 20, 0, heroActions(), 0x40C040, 0x808080);
        flatAnim("role4", 28, 24, 1, heroActions(), 0x808080);
    }

    /** One hero record: name, 21 attributes, known skills, learnable skills. */
    static byte[] hero(String name, int[] attribute, int[] skills, int[] learn) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF(name);
        for (int a : attribute) {
            out.writeShort(a);
        }
        bytes(out, skills);
        bytes(out, learn);
        return buf.toByteArray();
    }

    /**
     * One monster record with 13 stored values (14 slots, no level scaling): name, book id, pic
     * (role << 2 | palette), level, exp, money, 13, max HP, slots 2..13; skill and drop pairs.
     */
    static byte[] monster(String name, int book, int pic, int level, int exp, int money, int hp,
            int[] slots, int[] skills, int[] drops) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF(name);
        out.write(book);
        out.write(pic);
        out.write(level);
        out.writeShort(exp);
        out.writeShort(money);
        out.write(slots.length + 1);
        out.writeInt(hp);
        for (int v : slots) {
            out.writeShort(v);
        }
        bytes(out, skills);
        bytes(out, drops);
        return buf.toByteArray();
    }

    /** fightRole.bin: records 0, 1 heroes 0, 1 (named as uiStr 48 and 49); records 2..4 monsters -1..-3. */
    static void fightRole() throws IOException {
        // HP, MP, attack, defence, hit, evasion, critical, 5 resistances, attack effect and ratio,
        // growth of the first seven per level.
        int[] a = {120, 30, 20, 10, 9000, 500, 500, 0, 0, 0, 0, 0, 0, 0, 12, 3, 2, 1, 50, 20, 20};
        try (DataOutputStream out = open("unnamed/fightRole.bin")) {
            table(out, hero(UI[48], a, new int[] {0, 5}, new int[] {1}),
                    hero(UI[49], a, new int[] {2, 4, 5}, new int[] {3}),
                    // Monster -1 Slime: its attack poisons (3 turns) 30% of the time; drops a Herb.
                    monster("Slime", 0, 3 << 2, 1, 20, 15, 60,
                            new int[] {14, 4, 9000, 500, 0, 0, 0, 0, 0, 0, 3 << 4 | 3, 30},
                            new int[] {}, new int[] {0, 50}),
                    // Monster -2 Wolf: Bite (skill 6) 40% of its turns; drops a Tonic 30%.
                    monster("Wolf", 1, 4 << 2, 2, 30, 25, 90,
                            new int[] {18, 6, 9000, 500, 500, 0, 0, 0, 0, 0, 0, 0},
                            new int[] {6, 40}, new int[] {1, 30}),
                    // Monster -3 Guard Slime: the fixed battle (palette 1 of the Slime).
                    monster("Guard Slime", 2, 3 << 2 | 1, 3, 60, 50, 150,
                            new int[] {20, 8, 9000, 500, 0, 0, 0, 0, 0, 0, 0, 0},
                            new int[] {}, new int[] {}));
        }
    }

    /** mapBoxesData.bin: per map id - 1, the box type of each box k (-40 + k); map 83 has one box of type 0. */
    static void mapBoxesData() throws IOException {
        int[][] rows = new int[83][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[0];
        }
        rows[83 - 1] = new int[] {0};
        try (DataOutputStream out = open("unnamed/mapBoxesData.bin")) {
            bytes2(out, rows);
        }
    }

    /** map/0.img: the tileset, 4 tiles of 16x16. */
    static void tiles() throws IOException {
        img("unnamed/map/0.img", 64, 16, 0x5DA040);
    }

    /** Data layer codes. */
    static final int WALL = -110, BOX0 = -40, SAVE = -125, ENTITY0 = -56, GATE0 = 32;

    /** Rows x cols of ground tile 0 ringed by walls; returns the data layer. */
    static int[] walled(int rows, int cols) {
        int[] d = new int[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) {
                    d[r * cols + c] = WALL;
                }
            }
        }
        return d;
    }

    /** scene/<id>.bin, in the order readSceneData reads it; ground layer 0 is tile 0 everywhere, layer 1 empty. */
    static void scene(int mapId, int rows, int cols, int music, int showType, String name, int[] entities,
            int[] data, int[][] boxes, int[][] gates, int[][][] plots, String[] words) throws IOException {
        try (DataOutputStream out = open("unnamed/scene/" + mapId + ".bin")) {
            out.write(rows);
            out.write(cols);
            out.write(0);             // mapImgId
            out.writeInt(0x000000);   // backColor
            out.write(music);
            out.write(showType);
            out.write(0xff);          // no building
            out.writeUTF(name);
            bytes(out, entities);
            for (int i = 0; i < rows * cols; i++) {
                out.write(1);
            }
            out.write(new byte[rows * cols]);
            for (int v : data) {
                out.write(v);
            }
            bytes2(out, boxes);
            bytes2(out, gates);
            out.write(plots.length);
            for (int[][] bag : plots) {
                bytes2(out, bag);
            }
            strings(out, words);
        }
    }

    /**
     * Map 83, 30x20, where a new game starts. Hero at (5,5); wall line on row 3; box (5,2); Elder
     * (5,8) with bag 1; save point (9,8); entity (14,10); gate (26,5) to map 1 (13,6); gate (28,3)
     * to map 33 (2,2).
     * Task 0 step 0 places the hero once; task 2 is the Elder's: 0 offered, 1 accepted, 2 Ren
     * found, 3 done.
     */
    static void scene83() throws IOException {
        int rows = 30, cols = 20;
        int[] d = walled(rows, cols);
        for (int c = 1; c < cols - 1; c++) {
            d[3 * cols + c] = WALL;
        }
        d[5 * cols + 2] = BOX0;
        d[9 * cols + 8] = SAVE;
        d[14 * cols + 10] = ENTITY0;
        d[26 * cols + 5] = GATE0;
        d[28 * cols + 10] = GATE0 + 1;
        d[28 * cols + 15] = GATE0 + 2;
        d[28 * cols + 3] = GATE0 + 3;
        int[][][] plots = {
            {   // bag 0: entry script
                {0, 0, 1, 65, 5, 5},
                {-1, 27, 0, 1, 2, 5, 8, 1},
            },
            {   // bag 1: the Elder (mapRoles[2])
                {2, 0, 1, 0, 2, 0, 0, 1, 41, 2, 1, 41, 3, 2},
                {2, 0, 1, 0, 2, 0, 0, 4, 14, 0, 2, 15, 2, 12, 2, 2, 13, 1, 1, 78, 5, 6},
                {-2, 0, 2, 0, 0, 7},
                {2, 1, 1, 0, 2, 0, 0, 8},
                {2, 2, 3, 0, 2, 0, 0, 9, 79},
                {2, 3, 3, 0, 2, 0, 0, 10},
            },
        };
        scene(83, rows, cols, 2, 0, "Green Village", new int[] {0}, d,
                new int[][] {{0, 14, 1, 1}},          // box 0: type 0, gives a Tonic
                new int[][] {{19, 1, 13, 6},          // gate 0 to map 1
                    {19, 2, 2, 2},                    // gate 1 to map 2
                    {19, 65, 2, 2},                   // gate 2 to map 65
                    {19, 33, 2, 2}},                  // gate 3 to map 33
                plots,
                new String[] {
                    "Elder",                                            // 0
                    "Ren is lost in the snowfield. Will you find him?", // 1
                    "Yes, I will.",                                     // 2
                    "Not now.",                                         // 3
                    "Thank you! Take these with you.",                  // 4
                    "Find Ren",                                         // 5
                    "Ren went to the snowfield to the south.",          // 6
                    "Come back if you change your mind.",               // 7
                    "Please find Ren in the snowfield.",                // 8
                    "You found Ren! Well done.",                        // 9
                    "Safe travels, you two.",                           // 10
                });
    }

    /**
     * Map 1, 16x24, snowing (scene effect 10). Ren (hero 0's anim, bag 1) at (5,6) while task 2
     * is 0 or 1; gate (14,6) back to map 83 (25,5). Once the task is accepted, talking to Ren
     * adds him as the second hero (event 34), removes the NPC and moves task 2 to 2.
     * Battles, east of column 9 so the monsters never come near Ren's column: Guard
     * (2,10, bag 2) starts the fixed, losable battle against the Guard Slime; Peddler (4,10,
     * bag 3) gives battle items; Slime/Wolf map monsters (role 3) at (3,20) and (12,20).
     */
    static void scene1() throws IOException {
        int rows = 16, cols = 24;
        int[] d = walled(rows, cols);
        d[14 * cols + 6] = GATE0;
        int[][][] plots = {
            {   // bag 0: entry script; Ren last, so removing him frees the last slot
                {-1, 27, 4, 2, 2, 2, 10, 1, 27, 5, 3, 2, 4, 10, 1},
                {-1, 20, 1, 20, 2, 21, 3},
                {-1, 22, 3, 20, 22, 12, 20},
                {2, 0, 0, 27, 0, 1, 0, 5, 6, 1},
                {2, 1, 1, 27, 0, 1, 0, 5, 6, 1},
            },
            {   // bag 1: Ren (mapRoles[6], after Guard 2, Peddler 3 and monsters 4, 5)
                {2, 1, 2, 0, 6, 0, 0, 1, 0, 0, 1, 0, 2, 34, 0, 1, 30, 6},
                {-1, 0, 6, 0, 0, 3},
            },
            {   // bag 2: Guard, the fixed battle; a loss goes on at the next entry
                {-1, 1, 6, 24, 25, 3, 26, 1, 7},
                {-2, 1, 8},
            },
            {   // bag 3: Peddler, battle items: Herb, Phoenix, Fire bomb, Smoke
                {-1, 1, 9, 14, 0, 2, 14, 3, 1, 14, 4, 2, 14, 5, 1},
            },
        };
        scene(1, rows, cols, 3, 10, "Snowfield", new int[0], d,
                new int[0][], new int[][] {{19, 83, 25, 5}}, plots,
                new String[] {
                    "Ren",                              // 0
                    "Mei! I got lost in the snow.",     // 1
                    "Let's go home together.",          // 2
                    "Brr... it is cold here.",          // 3
                    "Guard",                            // 4
                    "Peddler",                          // 5
                    "Beat my slime and you may pass!",  // 6
                    "You won. Well fought!",            // 7
                    "Ha! Train some more.",             // 8
                    "Take these for your fights.",      // 9
                });
    }

    /**
     * Map 2 "Market", 10x12. Landing (2,2) from map 83; gate (8,6) back to map 83 (27,10). One
     * shop keeper per kind on row 4 (anim 2), each with its bag: (4,2) drugs (shop.bin 0),
     * (4,4) goods (1), (4,6) weapons (2), (4,8) fishing shop (event byte 1), (4,10) skill shop
     * (event byte 0). Opcode 39 opens shop byte - 2.
     */
    static void scene2() throws IOException {
        int rows = 10, cols = 12;
        int[] d = walled(rows, cols);
        d[8 * cols + 6] = GATE0;
        int[][][] plots = {
            {{-1, 27, 0, 1, 2, 4, 2, 0, 27, 1, 2, 2, 4, 4, 0, 27, 2, 3, 2, 4, 6, 0,
                27, 3, 4, 2, 4, 8, 0, 27, 4, 5, 2, 4, 10, 0}},
            {{-1, 39, 2}},
            {{-1, 39, 3}},
            {{-1, 39, 4}},
            {{-1, 39, 1}},
            {{-1, 39, 0}},
        };
        scene(2, rows, cols, 2, 0, "Market", new int[0], d, new int[0][],
                new int[][] {{19, 83, 27, 10}}, plots,
                new String[] {"Chemist", "Grocer", "Smith", "Angler", "Master"});
    }

    /**
     * Map 65, 14x12, from map 83's gate (landing 2,2). Gate (2,1) back to map 83 (27,15). Angler
     * (2,4) runs the fishing shop; a cat (4,4) takes fish to fondle. A river of walls on rows 8
     * and 9 leaves only the bridge at column 5: the foot tile (7,5) starts the bridge of 3 keys
     * (failBridge respawns at 6,5). Gate (12,5) to map 72 (2,2).
     */
    static void scene65() throws IOException {
        int rows = 14, cols = 12;
        int[] d = walled(rows, cols);
        for (int c = 1; c < cols - 1; c++) {
            if (c != 5) {
                d[8 * cols + c] = WALL;
                d[9 * cols + c] = WALL;
            }
        }
        d[2 * cols + 1] = GATE0;
        d[12 * cols + 5] = GATE0 + 1;
        d[7 * cols + 5] = 2;                  // foot tile: bag 1
        int[][][] plots = {
            {{-1, 27, 0, 2, 2, 2, 4, 1, 27, 1, 3, 2, 4, 4, 1}},   // bag 0: the angler and the cat
            {{-1, 63, 3, 2, 2}},                                  // bag 1: the bridge, then word 2
            {{-1, 39, 1}},                                        // bag 2: fishing shop
            {{-1, 62}},                                           // bag 3: fondle
        };
        scene(65, rows, cols, 2, 0, "River", new int[0], d, new int[0][],
                new int[][] {{19, 83, 27, 15}, {19, 72, 2, 2}}, plots,
                new String[] {"Angler", "Cat", "The far bank is quiet."});
    }

    /** Map 72, 8x8: a pond for angling level 2. Gate (2,1) back to map 65 (11,5); angler (2,5). */
    static void scene72() throws IOException {
        int[] d = walled(8, 8);
        d[2 * 8 + 1] = GATE0;
        scene(72, 8, 8, 2, 0, "Deep Pond", new int[0], d, new int[0][],
                new int[][] {{19, 65, 11, 5}},
                new int[][][] {{{-1, 27, 0, 1, 2, 2, 5, 1}}, {{-1, 39, 1}}},
                new String[] {"Angler"});
    }

    /**
     * Map 33, 8x8, from map 83's gate (28,3). Gate (2,1) back to map 83 (27,3); gate (2,6) to map 3
     * (2,2), offered for purchase at plot step 15; the Sage (4,2) plays the story end (event 83).
     */
    static void scene33() throws IOException {
        int[] d = walled(8, 8);
        d[2 * 8 + 1] = GATE0;
        d[2 * 8 + 6] = GATE0 + 1;
        scene(33, 8, 8, 2, 0, "Old Gate", new int[0], d, new int[0][],
                new int[][] {{19, 83, 27, 3}, {19, 3, 2, 2}},
                new int[][][] {{{-1, 27, 0, 1, 2, 4, 2, 1}}, {{-1, 83, 1, 2}}},
                new String[] {"Sage", "The long road ends here.", "To be continued."});
    }

    /** Map 3, 8x8, past the old gate. Gate (2,1) back to map 33 (2,5). */
    static void scene3() throws IOException {
        int[] d = walled(8, 8);
        d[2 * 8 + 1] = GATE0;
        scene(3, 8, 8, 2, 0, "Hill Path", new int[0], d, new int[0][],
                new int[][] {{19, 33, 2, 5}}, new int[][][] {{}}, new String[0]);
    }
}
