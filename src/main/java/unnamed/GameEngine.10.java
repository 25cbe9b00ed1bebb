package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;

    int gameState; // 游戏状态
    int index, counter;
    MyImage mapIconImg;
    Image cueImg;
    MyImage headIconImg;

    //role data
    MapRole mapRoles[];
    int myMoney;

    Image sceneBuffer;
    int plotMapRemind;

    int listIndex;
    byte[] listData, selectedWeaponIndices;
    int listLength;
    int selectedId;

    String listItemInfo;

    int goodsTab;

    int messageType;
    String message;

    //OPTION
    int optionIndex;

    boolean isDrawBack;

    byte[] mapItems;
    byte[] mapLines;
    int bigMapId, bigMapOffX, bigMapOffY, curMapX,
            curMapY;

    // one bit per map, set once the map has been visited
    byte[] mapRecord;

    int shopType;
    int tradeData[], unitPrice, maxShopCount; // 商品交易的数据

    byte[][] shopGoods;
    int shopState;

    byte[][] SHOP_OPTION_STR;

    int weaponIndex[];
    byte[] stuffAmount, sourceList;

    int destIndex, destId;
    byte evaluation;

    String[] goodsName;
    byte[][] goodsBag;
    byte[][] goodsAmount;
    short[] tabStart;
    byte[][] compoundList;
    byte[][] forgeList;

    String[] skillName;
    byte[] skillLevel;

    int baitNum;
    int angleLevel;
    String[] rodName;
    byte[][] rodData;
    byte[][] rodForgeList;
    int rodId;
    byte[] curRod;

    String[] popMessage;

    void drawBigMap() {
        g.drawImage(sceneBuffer, 0, 0, 0);
        g.translate(bigMapOffX, bigMapOffY);
        g.setColor(0xFFFFFF);
        // connections between maps, stored as (y1, x1, y2, x2) in 30px cells
        for (int i = 0; i < mapLines.length; i += 4) {
            g.drawLine(mapLines[i + 1] * 30 + 15, mapLines[i] * 30 + 15, mapLines[i + 3] * 30 + 15,
                    mapLines[i + 2] * 30 + 15);
        }
        int _offx = 15;
        int _offy = 15;
        // Each map is three bytes: id, cell y, cell x.
        for (int i = 0; i < mapItems.length; i += 3) {
            int _x = mapItems[i + 2] * 30;
            int _y = mapItems[i + 1] * 30;
            mapIconImg.drawImage(isMapRecorded(mapItems[i]) ? 0 : 1, _x + 4, _y + 4, 0, 0);
            if (mapItems[i] == plotMapRemind) {
                MyImage.drawImage(cueImg, _x + 15, _y + 4 + 1 + M.timer % 3, 17);
                // The offset now holds the reminded map's distance from the current map plus 15,
                // e.g. reminded cell y 2 with curMapY 300 gives 15 + 60 - 300 = -225, which makes
                // the up arrow flash.
                _offx += _x - curMapX;
                _offy += _y - curMapY;
            }
        }
        mapIconImg.drawImage(0, curMapX, curMapY, 0, m.TransRotate[M.timer % 4]);
        // M.timer % 4 / 2 gives 0, 0, 1, 1, so the head bobs up one pixel for half the cycle.
        headIconImg.drawImage(mapRoles[0].animId, curMapX + 11, curMapY + 14 - M.timer % 4 / 2, 33, 0);
        // The translation must be undone here because the arrows below are placed in screen
        // coordinates.
        g.translate(-bigMapOffX, -bigMapOffY);

        // scroll arrows, flashing when the reminded map lies off screen
        int _off = 4 + M.timer % 3;
        // The map scrolls from 0 down to -310 vertically and -330 horizontally; an arrow is hidden
        // once its edge is reached.
        if (bigMapOffY != 0) {
            // Once counter has run down to -1, counter % 2 is -1, never 0, so the off-screen
            // flashing stops and only a held key shows the second frame.
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(4100) && (_offy >= -160 || counter % 2 != 0) ? 4 : 6, 120,
                    _off, 17, 5);
        }
        if (bigMapOffY != -310) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(8448) && (_offy <= 160 || counter % 2 != 0) ? 5 : 7, 120,
                    320 - _off, 33, 5);
        }
        if (bigMapOffX != 0) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(16400) && (_offx >= -120 || counter % 2 != 0) ? 0 : 2, _off,
                    160, 6, 0);
        }
        if (bigMapOffX != -330) {
            m.arrowImg.drawImage(!m.IsDirectionKeyHold(32832) && (_offx <= 120 || counter % 2 != 0) ? 1 : 3,
                    240 - _off, 160, 10, 0);
        }
        if (counter >= 0) {
            counter--;
        }
        m.drawKeyCancel();
    }

    boolean isMapRecorded(int _mapId) {
        int _index = _mapId >> 3;
        // The byte is _mapId >> 3 and the bit is _mapId minus eight times that, so map 13 is bit 5
        // of byte 1; mapRecord must hold at least (_mapId >> 3) + 1 bytes, and a negative id
        // throws.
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

    void enterShop(int _shopId) {
        if (_shopId < 0) {
            // negative ids select a shop type directly, without shop data
            shopType = 3 - _shopId;
        } else {
            try {
                M.openInputStream("shop.bin", _shopId);
                shopType = M.Dis.read();
                shopGoods = M.readByteArray2();
                M.closeInputStream();
            } catch (Exception ex) {
            }
        }
        // initGameState(4) comes before initShopState(-1), which reads shopType to pick the option
        // strings.
        initGameState(4);
        initShopState(-1);
    }

    void quitShop() {
        gameState = 3;
        nextCmd(2);
    }

    void initShopState(int _newState) {
        // Every state draws the backdrop except -1, 400 and 410, which clear the flag.
        isDrawBack = true;
        shopState = _newState;

        switch (shopState) {
            case -1:
                isDrawBack = false;
                initOption(SHOP_OPTION_STR[shopType - 1]);
                // Clears the trade count so the next trade box starts from zero.
                tradeData[0] = 0;
                break;

            case 500:
                initRoleTab();
                initGoods();
                break;
            case 0:
                initTab(new int[]{42, 43, 44, 45, 46, 47});
                initGoods();
                break;
            case 200:
                initTab(new int[]{46, 43});
                initGoods();
                break;
            case 300:
                initTab(new int[]{45});
                initGoods();
                break;

            case 100:
                initTab(new int[]{42, 43});
                initGoods();
                break;

            case 110:
                initGoods();
                break;

            case 111:
                initStuffList(compoundList);
                break;

            case 310: // 进入店主铸造界面
                initTab(new int[]{96, 95});
                initGoods();
                break;
            case 311: // set up a stuff grid
                initStuffList(forgeList);
                break;

            case 312: // select a weapon
                initListUI(14, 87, 164, 5, 28);
                initInfoBack(242, 48);
                int length = 0;
                // sourceList holds (id, amount) pairs from index 1; only ids in the weapon range
                // tabStart[3] up to tabStart[4] are counted, and weaponIndex gets one slot per
                // counted weapon.
                for (int i = 1; i < sourceList.length; i += 2) {
                    if (sourceList[i] >= tabStart[3] && sourceList[i] < tabStart[4]) {
                        length++;
                    }
                }
                weaponIndex = new int[length];
                checkForgeSelect();
                break;


            case 313:
                initListUI(14, 87, 164, 5, 28);
                initInfoBack(242, 48);
                resetListData();
                listData[listLength++] = -1; // empty entry
                for (byte i = 0; i < goodsBag[5].length; i++) {
                    // The & 0xFF reads the byte as unsigned before the offset from tabStart[5] is
                    // taken.
                    int temp = (goodsBag[5][i] & 0xFF) - tabStart[5];
                    if (temp <= 23 && temp >= 17) {
                        listData[listLength++] = goodsBag[5][i];
                    }
                }
                // Only the empty entry was added, so the list is skipped, a confirm is shown at
                // once and selectedId is set to 255.
                if (listLength == 1) {
                    initConfirm(M.infoStr[85]);
                    selectedId = 255;
                } else {
                    initListData();
                }

                break;

            case 420:
                // The rod can be upgraded only while angleLevel exceeds rodId + 1; otherwise the
                // state falls back to the option list before any stuff list is built.
                if (angleLevel <= rodId + 1) {
                    shopState = -1;
                    popMessage(M.infoStr[122]);
                    return;
                }

                initStuffList(rodForgeList);
                break;

            case 400:
                isDrawBack = false;
                if (baitNum > 0) {
                    startAngle();
                } else {
                    popMessage(M.infoStr[101]);
                    shopState = -1;
                }
                break;

            case 410:
                isDrawBack = false;
                unitPrice = 5;
                // Bait costs 5 each; the option list comes back if money runs short or the trade
                // box is not opened.
                if (!(isMoneyEnough() && initTradeBox(baitNum))) {
                    shopState = -1;
                }
                break;
        }
    }

    void controlShop() {
        switch (shopState) {
            case -1: // option
                switch (controlOption()) {
                    case -1:
                        quitShop();
                        return;

                    case 1:
                        initShopState(getTradeType());
                        return;
                }
                break;

            case 0: // sell goods
                if (messageType == 3) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        myMoney += tradeData[1];
                        decreaseGoods(selectedId, tradeData[0]);
                        // The cursor is saved before the list is rebuilt and put back after it, so
                        // the sold row's position is kept.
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
                    // Selling pays a third of the price, rounded down by integer division: 100
                    // gives 33; the count defaults to everything held.
                    unitPrice = getGoodsPrice(selectedId) / 3;
                    maxShopCount = goodsAmount[goodsTab][listIndex];
                    tradeData[0] = maxShopCount; // count
                    tradeData[1] = unitPrice * maxShopCount; // price
                    tradeData[2] = maxShopCount; // max count
                    messageType = 3;
                }
                checkBackShopOption();
                break;
            case 100:
            case 200:
            case 300:
                if (messageType == 2) {
                    confirmShopToEquip();
                    break;
                }

                if (messageType == 3) {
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
                        // The amount already held is passed to the trade box, or 0 when the goods
                        // are not in the bag.
                        int index = findGoods(goodsTab, selectedId);
                        initTradeBox(index >= 0 ? goodsAmount[goodsTab][index] : 0);
                    }
                }
                if (m.IsKeySoftCancel()) {
                    checkShopToEquip();
                }
                break;

            case 110:
                if (messageType == 2) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        // The 200 fee is checked at confirm, and recordCompound runs only after it
                        // is paid.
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
                        initShopState(111);
                    } else {
                        initConfirm(m.amendStr(M.infoStr[99], 200));
                    }
                }
                checkBackShopOption();
                break;

            case 111:
                if (messageType == 3) {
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
                        // Caps the count by each material, e.g. 7 held with 2 needed per item
                        // allows 3; this runs after initTradeBox, so it lowers the maximum that
                        // initTradeBox set.
                        int temp = stuffAmount[i] / sourceList[i * 2 + 2];
                        if (maxShopCount > temp) {
                            maxShopCount = temp;
                        }
                    }
                }
                if (m.IsKeySoftCancel()) {
                    initShopState(110);
                    resetListIndex(destIndex);
                }
                break;

            case 310:
                if (messageType == 2) {
                    // Both the equip prompt and the forge-record confirm use messageType 2, so the
                    // message text tells them apart.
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
                        initShopState(311);
                    } else {
                        initConfirm(m.amendStr(M.infoStr[100], 200));
                    }
                }

                if (m.IsKeySoftCancel()) {
                    checkShopToEquip();
                }
                break;
            case 311:
                if (m.IsKeySoftOK() || m.IsKeyFire()) {
                    if (isStuffEnough()) {
                        if (isMoneyEnough()) {
                            // index starts the weapon picks from the first slot.
                            index = 0;
                            initShopState(312);
                        }
                    }
                }
                if (m.IsKeySoftCancel()) {
                    backToShopForge();
                }
                break;
            case 312:
                if (moveListIndex()) {
                    weaponIndex[index] = selectedWeaponIndices[listIndex];
                    index++;
                    checkForgeSelect();
                }
                if (m.IsKeySoftCancel()) {
                    // index counts weapons picked so far; cancel steps back one pick, or from the
                    // first pick back to the stuff grid.
                    if (index == 0) {
                        initShopState(311);
                    } else {
                        index--;
                        initShopState(312);
                    }
                }
                break;
            case 313:
                if (messageType == 2) {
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
                    initShopState(311);
                }
                break;
            case 314:
                // Keys are ignored until index passes 10.
                if (index > 10) {
                    if (m.IsKeySoftOK() || m.IsKeyFire() || m.IsKeySoftCancel()) {
                        evaluation = -1;
                        backToShopForge();
                    }
                }
                break;

            case 400:
                controlAngle();
                break;
            case 410:
                checkMessageEnd();
                if (isKeyConfirm()) {
                    myMoney -= tradeData[1];
                    baitNum += tradeData[0];
                    shopState = -1;
                    popMessage(m.amendStr(M.infoStr[137], tradeData[0]));
                }
                // Cancel returns to the option list with the cursor on the option that was chosen.
                if (m.IsKeyCancel()) {
                    shopState = -1;
                    initOptionList(SHOP_OPTION_STR[shopType - 1]);
                    resetListIndex(optionIndex);
                }
                break;
            case 420:
                if (messageType == 2) {
                    checkMessageEnd();
                    if (isKeyConfirm() && isMoneyEnough()) {
                        myMoney -= unitPrice;
                        // The pre-increment makes curRod the next rod, so rodId must be below
                        // rodData.length - 1; money is checked again at confirm.
                        curRod = rodData[++rodId];
                        for (int i = 1; i < sourceList.length; i += 2) {
                            decreaseGoods(sourceList[i], sourceList[i + 1]);
                        }
                        shopState = -1;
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
            case 500:
                if (messageType == 2) {
                    checkMessageEnd();
                    if (isKeyConfirm()) {
                        // The level goes up before the message, so getSkillLevel shows the new
                        // level; listItemInfo is cleared so the info line reflects it.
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
                // Cancel here leaves the shop at once instead of going back to the option list.
                if (m.IsKeySoftCancel()) {
                    quitShop();
                }
                break;

        }
    }
}
