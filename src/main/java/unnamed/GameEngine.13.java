package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;
    int gameState;
    int index;
    int counter;
    Anim moodAnim;
    static MyImage starImg;
    MyImage keyNumImg;
    MyImage heartImg;
    Anim captionAni;
    int mapId;
    MapRole[] mapRoles;
    int myMoney;
    int mapOffX;
    int mapOffY;
    MapRole curMapRole;
    int viewPortX;
    int viewPortY;
    MapRole activedNpc;
    byte[] plotIndices;
    int listCurRow;
    int listIndex;
    int listLength;
    int selectedId;
    int messageType;
    int destIndex;
    String[] goodsName;
    byte[][] goodsBag;
    byte[][] goodsAmount;
    short[] tabStart;
    byte[][] forgeList;
    int miniGameState;
    int baitNum;
    byte[][] fishData;
    int fishId;
    Anim rodAnim;
    Anim poolAnim;
    int rodDirection;
    MapRole fishRole;
    int fishDirection;
    Point linePoint;
    int[] LinePoint;
    int[] RippleColor;
    int[] ripples;
    int rodId;
    byte[] curRod;
    byte[] curFish;
    byte[][] animalData;
    int fishLevel;
    int[] fondleData;
    int[] fondleRecord;
    int moodId;
    final byte[] FondleMood;
    byte[] FondleOption;
    int totalTime;
    int curKey;
    byte[] KeyRectSize;
    int bookState;
    int openNum;
    int totalNum;
    Anim curMonsterAnim;
    byte[] monsterMapsRecord;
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
    short[] titleCounter;
    String[] popMessage;

    void controlAngle() {
        switch (miniGameState) {
            case 1:
                if (captionAni.isPlay) {
                    return;
                }

                if (--counter <= 0) {
                    // This map, plot step and rod combination runs an event instead of the normal
                    // catch.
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

                // The fish is lost 8 px outside the rod box of half-size curRod[1]. The draw code
                // starts warning 6 px inside the box. For example, with curRod[1] = 40 the warning
                // starts at 34 and the fish is lost at 48.
                if (fishRole.p.isAwayFrom(fishRole.p0, curRod[1] + 8)) {
                    popMessage(M.infoStr[90]);
                    endAngle();
                    return;
                }

                // changeCounter counts up from a negative value. Reaching zero triggers a turn and
                // restarts the count at -(curFish[3] + random).
                if (++fishRole.changeCounter >= 0) {
                    fishRole.changeCounter = -curFish[3] - M.getRandom(curFish[3]);
                    fishRole.direction = fishDirection;
                    // The new direction alternates between the pair 0/1 and the pair 2/3, so every
                    // turn crosses to the other pair.
                    fishDirection = M.getRandom(2) + (fishDirection > 1 ? 0 : 2);
                    // Turn frames are 8 + old direction * 2 + new direction % 2. The turn plays
                    // once, and then the plain direction is restored below.
                    fishRole.setDirection(8 + fishRole.direction * 2 + fishDirection % 2);
                    fishRole.anim.loopCount = 1;
                }

                rodDirection = m.getKeyHoldDirection();
                fishRole.p.move(rodDirection, curRod[0]);

                // A negative value from getKeyHoldDirection is clamped here, after the move, so it
                // can index LinePoint and the rod frames.
                rodDirection = Math.max(0, rodDirection);
                linePoint.set(LinePoint[rodDirection * 2], LinePoint[rodDirection * 2 + 1]);

                if (!fishRole.anim.isPlay) {
                    fishRole.setDirection(fishDirection);
                }

                // The fish does not swim while a turn frame (8 or above) is playing.
                if (fishRole.direction >= 8) {
                    break;
                }

                if (m.IsKeyHold(61780)) {
                    fishRole.setDirection(fishDirection + 4);
                } else if (fishRole.direction > 3) {
                    fishRole.setDirection(fishDirection);
                }

                fishRole.p.move(fishDirection, curFish[2]);
                break;
            case 2:
                if (messageType == 2) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        startAngle();
                    }
                    if (m.IsKeyCancel()) {
                        quitAngle();
                        quitShop();
                    }
                } else if (messageType == 0) {
                    // With no message open, another cast is offered while bait remains. Otherwise
                    // the mini game ends.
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

                // ripples holds triples of (stage, x, y), where stage -1 marks a free slot. Every
                // other frame a new ripple overwrites the oldest slot in ring order, so the length
                // must be a multiple of 3.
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
                        // The radius grows 3 px per stage, so stage 2 gives 14 and a 28 px circle.
                        // A ripple is freed after its last colour.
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
        animalData = M.readByteArray2();
        M.closeInputStream();
    }

    void startFondle() {
        miniGameState = -1;
        initOption(FondleOption);
    }

    boolean endFondle() {
        moodId = 0;
        // fondleData[2] is the round index. Three rounds are played before the result is given.
        if (++fondleData[2] < 3) {
            return false;
        }
        m.forceRepaints();

        // At least two successful rounds are needed for a reward. The amount given equals the
        // number of successes.
        if (fondleData[3] >= 2) {
            byte[] curAnimal = null;
            // If no row matches mapId, the loop ends on the last row and that row is used.
            for (int i = 0; i < animalData.length; i++) {
                curAnimal = animalData[i];
                if (mapId == curAnimal[0]) {
                    break;
                }
            }
            // get random goods, the fish level shifts the rates
            int _r0 = M.getRandom(100);
            int _r = 0;
            int _goodsId = 5;
            // The thresholds add up. With curAnimal[2] = 60, curAnimal[4] = 30 and fishLevel 2, a
            // roll below 46 picks slot 1, a roll below 80 picks slot 3, and anything else picks
            // slot 5. Higher fish levels shift chance from slot 1 to slot 3.
            if (_r0 < (_r += curAnimal[2] - 7 * fishLevel)) {
                _goodsId = 1;
            } else if (_r0 < (_r += curAnimal[4] + 2 * fishLevel)) {
                _goodsId = 3;
            }

            // The slot holds a goods id stored as an unsigned byte.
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
                    // Rows of fishData start at goods id tabStart[2].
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
                // The timer pauses while moods 4 and 5 play the success sequence.
                if (moodId < 4) {
                    --counter;
                }
                if (moodId == 0) {
                    if (counter == fondleData[1]) {
                        computeTime();
                        setMood(1);
                    }
                } else if (moodId < 0) {
                    if (++moodId == 0) {
                        setMood(5);
                    }
                } else if (moodId > 0 && !moodAnim.isPlay) {
                    // Mood 1 is the cue, 2 is a hit, 3 is a miss, 4 leads into the flying heart
                    // (-4..-1), and 5 records the success.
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
                    // A hit only counts while the cue animation shows frames 1 to 4.
                    if (moodId == 1 && moodAnim.frameIndex >= 1 && moodAnim.frameIndex <= 4) {
                        setMood(2);
                    }
                    // Pressing before the cue counts as a miss for this round, and the next cue is
                    // rescheduled.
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
                    drawMood(activedNpc);
                    moodAnim.update();
                }
                drawFondleHand(activedNpc);

                int _x0 = activedNpc.p.x + (mapOffX - viewPortX);
                int _y0 = activedNpc.p.y - activedNpc.anim.h + (mapOffY - viewPortY);
                boolean isReverse_V = (_x0 < 160);
                boolean isReverse_H = (_y0 < 120);

                if (moodId < 0) {
                    int _x = isReverse_H ? 200 : 40;
                    int _y = isReverse_V ? 30 : 290;
                    // moodId runs from -4 up to -1, so the heart moves 1/4, 2/4, 3/4 and then all
                    // of the way from the NPC to the heart box. The target is the centre of the
                    // box, which is placed on the opposite side of the screen from the NPC.
                    moodAnim.images[0].drawImage(4, _x0 + (_x - _x0) * (5 + moodId) / 4, _y0 + (_y - _y0) * (5 + moodId) / 4, 33, 0);
                }

                g.translate(isReverse_H ? 0 : -160, isReverse_V ? -290 : 0);
                m.fillColorRect(160, 290, 80, 30, 0x472c23);
                m.fillColorRect(161, 291, 78, 28, 0xffd768);
                for (int i = 0; i < 3; i++) {
                    heartImg.drawImage(fondleRecord[i], 180 + 16 * i, 300, 0, 0);
                }
                if (moodId == 5) {
                    moodAnim.paintUpdate(180 + 16 * fondleData[2], 300);
                }
                g.translate(-g.getTranslateX(), -g.getTranslateY() * 2);

                drawTimeBar(counter);
                break;
        }
    }

    void computeTime() {
        if (fondleData[2] < 3) {
            int _temp = totalTime / 6;
            // The addition binds before the mask, so the sum is rounded down to even. With
            // totalTime 100, _temp is 16, and a random 5 gives 21 & 0xfffe = 20, so the cue comes
            // 20 ticks from now. The counter drops by one per tick, so the equality test at the
            // cue check is reached exactly.
            fondleData[1] = counter - (_temp + M.getRandom(_temp) & 0xfffe);
        }
    }

    void setMood(int _moodId) {
        moodId = _moodId;
        // moodId must be at least 1 here, because FondleMood is indexed from mood 1.
        moodAnim.setActionOnce(FondleMood[moodId - 1]);
    }

    void recordFondleResult(boolean _isSuccess) {
        // Heart frame 1 marks a success and 2 a miss. Frame 0 is left for rounds not yet played.
        fondleRecord[fondleData[2]] = _isSuccess ? 1 : 2;
    }

    void drawTimeBar(int _time) {
        m.fillColorRect(0, 0, 240, 30, 0x10222f);
        m.fillColorRect(1, 1, 238, 28, 0x147693);
        m.drawSystemPromptBack(2, 3, 72, 24);
        M.drawBoundedStr(M.uiStr[73].substring(2), 37, 26, 33, 0xefd84c, 0x03141f);
        m.fillColorRect(76, 3, 162, 24, 0x10222f);
        m.fillColorRect(77, 4, 160, 22, 0x09446c);
        // totalTime must be non-zero. For example, a counter of 50 out of 100 fills 80 of the 160
        // px.
        m.fillColorRect(77, 4, _time * 160 / totalTime, 22, 0x0cf9ff);
    }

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
                    // The correct key must be tested first, because the mask -1 below also matches
                    // it. Any other key fails the crossing at once.
                    if (m.IsKeyDown(1 << curKey)) {
                        counter = -1;

                        moveHero(mapRoles[0].direction % 4);
                    } else {
                        if (m.IsKeyDown(-1)) {
                            failBridge();
                        }
                    }
                }
                if (counter == 0) {
                    failBridge();
                }
                updateHero();
                followViewPort();
                // A negative counter means the key was hit. The next key only appears once the
                // hero has finished the step.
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
        // index counts the keys still to press. It reaches -1 only after the last step, and that
        // ends the crossing.
        if (--index < 0) {
            popMessage(M.infoStr[94]);
            // titleCounter[2] counts finished crossings. Title 9 is recorded at 30.
            if (++titleCounter[2] >= 30) {
                recordTitle(9);
            }
            miniGameState = 2;
        } else {
            curKey = 1 + M.getRandom(8);
            counter = 20;
        }
    }

    void failBridge() {
        gameState = -1;
        m.fillBlackScreen();
        M.g.setColor(0xffffff);
        M.drawString(M.infoStr[95], 120, 160, 17);
        // The message is shown before changeMap, because the map change happens before the next
        // normal paint.
        m.forceRepaints();
        // The respawn point depends on which bridge map failed.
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
            // Near the top edge, the prompt is drawn 24 px below the hero instead of above.
            if (_y < 16) {
                _y += 88;
            }
            // The key frame pulses through KeyRectSize as the counter drops.
            int _s = KeyRectSize[counter % 5];
            m.drawColorRect(_x - _s / 2, _y - 8 - _s / 2, _s, _s - 1, 0x696c);
            keyNumImg.drawImage(curKey, _x, _y, 33, 0);
        }
    }

    void saveBook() throws Exception {
        // The field order and the array sizes must match loadBook exactly.
        M.openArrayOutputStream();
        M.Dos.writeInt(myMoney);
        M.Dos.write(monsterMapsRecord);
        M.Dos.write(monsterGoodsRecord);
        M.Dos.writeInt(weaponRecord);
        M.Dos.writeInt(titleRecord);
        for (int i = 0; i < titleCounter.length; i++) {
            M.Dos.writeShort(titleCounter[i]);
        }
        M.saveToRMS(6);
    }

    void loadBook() throws Exception {
        M.loadFromRMS(6);
        myMoney = M.Dis.readInt();
        M.Dis.read(monsterMapsRecord);
        M.Dis.read(monsterGoodsRecord);
        weaponRecord = M.Dis.readInt();
        // oldTitleRecord keeps the titles held at load, so new titles can be told apart from old
        // ones.
        oldTitleRecord = titleRecord = M.Dis.readInt();
        for (int i = 0; i < titleCounter.length; i++) {
            titleCounter[i] = M.Dis.readShort();
        }
        M.closeInputStream();
    }

    void initBook() throws Exception {
        // The record tables are read only once.
        if (monsterMaps != null) {
            return;
        }

        M.openInputStream("monsterRecord.bin");
        monsterMaps = M.readByteArray2();
        monsterGoods = M.readByteArray2();
        M.closeInputStream();
    }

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
                // The high bits select the role animation and the low 2 bits select its variant.
                // For example, 45 gives 11 and 1.
                int _animId = monsterAnim[listIndex] & 0xff;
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
                // destIndex is the forge recipe that makes this weapon, or -1 if there is none.
                for (int i = 0; i < forgeList.length; i++) {
                    if (forgeList[i][0] == _weaponIndex + tabStart[3]) {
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
        // Applying this twice gives back the input, so it converts in both directions.
        return _index < 15 ? _index + 15 : _index - 15;
    }

    /**
     * States 10 and 20 return true on cancel so the caller can close the book. State 30 clears its
     * title data first.
     */
    boolean controlBook() {
        switch (bookState) {
            case 10:
                if (moveListIndex() && isMonsterValid(listIndex)) {
                    initBookState(11);
                }
                return m.IsKeySoftCancel();
            case 11:
                // Paging skips locked entries. This ends because the entry being shown was valid
                // when it was opened.
                do {
                    listIndex = m.moveIndexRoL(listIndex, listLength);
                } while (!isMonsterValid(listIndex));

                // Detail data is reloaded for the new listIndex.
                if (m.IsKeyDown(0x4010 | 0x8040)) {
                    initBookState(11);
                }

                if (m.IsKeySoftCancel()) {
                    resetListIndex(listIndex);
                    bookState = 10;
                }
                break;
            case 20:
                // The list row must be converted to a weapon index before the validity test.
                if (moveListIndex() && isWeaponValid(amendWeaponBookIndex(listIndex))) {
                    initBookState(21);
                }
                return m.IsKeySoftCancel();
            case 21:
                do {
                    listIndex = m.moveIndexRoL(listIndex, listLength);
                } while (!isWeaponValid(amendWeaponBookIndex(listIndex)));

                if (m.IsKeyDown(0x4010 | 0x8040)) {
                    initBookState(21);
                }

                if (m.IsKeySoftCancel()) {
                    resetListIndex(listIndex);
                    bookState = 20;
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
     * Row 0 needs title 7, row 1 needs title 5, and row 2 needs every title from 0 to 28.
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
        starImg.drawImage(0, 120 + m.FONT_W * 3, getListItemArg(true) - 17, 0, 0);
    }
}
