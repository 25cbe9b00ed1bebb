package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;
    int index,counter;
    
    /**
     * Entry 0 draws plain numbers; 3 and 4 draw positive and negative differences.
     */
    static MyImage[] uiNumImg = new MyImage[5];
    Anim[] portraitAni;
    MyImage keyNumImg;
    Image valueBarImg;
    MyImage valueStrImg;
    MyImage attributeStrImg;
    Image moneyImg;
    int myMoney;
    Image sceneBuffer;
    int[] infoBarAlpha;
    byte[] plotIndices;
    String[][] plotReminds;
    byte[][] plotGoods;
    FightRole[] heroPool, heros;
    FightRole actRole;
    FightRole[] targetRoles, targetPool;
    int listBackX, listBackW, listCurRow, listIndex;
    byte[] listData, selectedWeaponIndices;
    int listLength, selectedId;
    String listItemInfo;
    StringBuffer infoBuffer;
    int tabIndex, goodsTab, tabData[];
    int optionIndex;
    byte[] ManageOption;
    int equipAddVary[], equipAddOld[];
    int manageState;
    boolean isDrawBack;
    int[] StateBarColor;
    int[] PortraitCut;
    Anim ballWeapon;
    int[] weaponModule;
    byte[] mapItems;
    int bigMapId, bigMapOffX, bigMapOffY, curMapX, curMapY;
    int[] targets;
    String[] goodsName;
    byte[][] goodsBag;
    byte[][] goodsAmount;
    short[] tabStart;
    short equipProperty[][];
    byte[] weaponImg;
    short weaponProperty[][];
    short wearEquips[][];
    String[] skillName;
    int baitNum, angleLevel, angleMastery;
    String angleTitle;
    String[] rodName;
    byte[] angleLevelBound;
    int rodId;
    byte[] curRod;

    void drawManage() {
        if (isDrawBack) {
            m.drawBackTexture();
            // States 80 and above use title 19. Otherwise the tens digit picks it, so state 41
            // uses uiStr[23].
            m.drawTitle(M.uiStr[19+(manageState < 80 ? manageState : 0)/ 10]);
        }
        switch(manageState) {
            case 0:
                drawManageOption();
                break;
            case 10:
                drawManageItem();
                break;
            case 11:
            case 12:
                drawManageItem();
                drawResumeBox();
                break;
            case 20:
                drawManageSkill();
                break;
            case 21:
            case 22:
                drawManageSkill();
                drawResumeBox();
                break;
            case 30:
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
            case 40:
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
            case 41:
                drawRoleAttribute(70);
                m.drawSubTitle(M.uiStr[tabData[tabIndex]]);
                // k starts at 2 so the rows match getAttribute(2..6) drawn by drawRoleAttribute.
                for (int i = 0, k = 2; i < 5; i++,k++) {
                    if (equipAddVary[k] != 0) {
                        M.drawSignedNumImg(uiNumImg[equipAddVary[k] >= 0 ? 3 : 4],
                                           equipAddVary[k], 138, 82+20*i);
                    }
                }
                drawListUI2();
                // When the first list entry is -1 it takes a row without a goods amount. Rows from
                // goodsAmount[4] are then read one index back.
                int _amend = listData[0] == -1 ? 1 : 0;
                for (; isDrawList(); listCurRow++) {
                    if (!isSelectedValid()) {
                        M.drawBoundedStr(M.infoStr[19], 130, getListItemArg(true), 33);
                    }
                    else {
                        M.drawBoundedStr(goodsName[selectedId], 54,
                                         setEvaluationColor(selectedWeaponIndices[listCurRow], isEquipCanWear()), 36);
                        M.drawBoundedStr(String.valueOf(index == 0 ?
                                         goodsAmount[3][selectedWeaponIndices[listCurRow]] :
                                         goodsAmount[4][listCurRow-_amend]),
                                         190, getListItemArg(true), 40);
                    }
                }
                drawGoodsInfo();
                m.drawOkOrCancel();
                break;
            case 50:
                m.drawSubTitle(angleTitle);
                for (int i = 0; i < 2; i++) {
                    m.fillColorRect(24, 74+27*i, 192, 20, 1661825);
                }
                M.setStrDecorate(12838372, 77630);
                M.drawBoundedStr(M.uiStr[67], 42, 94, 36);
                M.drawBoundedStr(angleLevel+"", 198, 94, 40);
                M.drawBoundedStr(M.uiStr[68], 42, 121, 36);
                // angleLevel is 1-based, so level n reads angleLevelBound[n-1]. Levels past the
                // table show "0/0".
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
            case 60:
                drawTab();
                drawListUI1();
                while (isDrawList()) {
                    M.drawBoundedStr(plotReminds[0][selectedId], 68, getListItemArg(true), 36);
                    listCurRow++;
                }
                if (isHaveListItem()) {
                    // The info text is built once and cached until listItemInfo is set back to
                    // null, as on cancel or equip change.
                    if (listItemInfo == null) {
                        infoBuffer.setLength(0);
                        infoBuffer.append(plotReminds[1][selectedId]);
                        // Required goods are shown for every entry on tab 1, but on tab 0 only for
                        // the first row, and then from plotGoods[0].
                        if (tabIndex == 1 || listIndex == 0) {
                            int _plotTaskId = tabIndex == 0 ? 0 : selectedId;
                            if (plotGoods[_plotTaskId].length > 0) {
                                infoBuffer.append("【");
                                // pairs of (goods id, needed amount)
                                byte[] _needGoods = plotGoods[_plotTaskId];
                                // Each needed goods id is searched in all 6 bag tabs. The break
                                // only leaves the inner loop, so a match in a later tab overrides
                                // an earlier one. An item not held counts 0.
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
                                    // The & 0xFF reads the id as unsigned for the name lookup. The
                                    // comparison above compares both bytes signed, so it stays
                                    // consistent.
                                    infoBuffer.append(goodsName[_needGoods[k]&0xFF]+" "+
                                                      count+"/"+_needGoods[k+1]+"，");
                                }
                                // Drops the trailing "，". At least one pair was appended because
                                // the array is non-empty.
                                infoBuffer.deleteCharAt(infoBuffer.length()-1);
                                infoBuffer.append("】");
                            }
                        }
                        intiListItemInfo();
                    }
                    drawListItemInfo();
                }
                m.drawKeyCancel();
                break;
            case 70:
                drawBigMap();
                break;
            case 80:
                drawManageOption();
                drawListUI1();
                while (isDrawList()) {
                    M.drawBoundedStr(M.uiStr[selectedId], 120, getListItemArg(true), 33);
                    drawBookStar();
                    listCurRow++;
                }
                m.drawOkOrCancel();
                break;
            case 81:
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
            // Option 4 is greyed out while plotIndices[0] is below 8.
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
                                 getListItemArg(true), 40);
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
        // targets holds row indices into targetPool. Selected rows are drawn after the plain pass
        // so they cover it.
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
    
    boolean isBackManageState(int _manageState) {
        if (m.IsKeySoftCancel()) {
            listItemInfo = null;
            isDrawBack = true;
            manageState = _manageState;
            // An optionIndex of -1 also triggers checkTitlePrompt on cancel.
            if (optionIndex == -1) {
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

    void drawPowerBar(int _type, int _power, int _dest, int _max, int _x, int _y, int _w) {
        m.fillColorRect(_x, _y, _w, 9, 665915);
        m.fillColorRect(_x+1, _y+1, _w-2, 7, StateBarColor[_type]);
        // Layers: frame, empty colour, then the larger of current and target in the pending
        // colour, then the smaller in three shaded strips. The gap between power and dest shows as
        // the pending colour. _max must not be 0 because of the integer division. With _w 84 the
        // inner width is 82, so 50 of 100 fills 41 px.
        m.fillColorRect(_x+1, _y+1, (_w-2)*Math.max(_power, _dest)/_max, 7, StateBarColor[4+_type]);
        _w = (_w-2)*Math.min(_power, _dest)/_max;
        for (int i = 0; i < 3; i++) {
            // StateBarColor keeps three shades per type starting at index 8, so type 2 uses
            // 14..16.
            m.fillColorRect(_x+1, _y+i+1, _w, 7-i, StateBarColor[8+_type*3+i]);
        }
        M.drawNumImg(uiNumImg[0], _power+"/"+_max, _x+44, _y-8);
    }

    void drawCutPortrait(int _roleId, int _x, int _y) {
        m.fillColorRect(_x, _y, 74, 34, 16703123);
        m.fillColorRect(_x+1, _y+1, 72, 32, 8342323);
        // clipRect only narrows the current clip, so the old clip is saved and restored. Without
        // the restore, later drawing would stay confined to the portrait box.
        int _cx = g.getClipX();
        int _cy = g.getClipY();
        int _cw = g.getClipWidth();
        int _ch = g.getClipHeight();
        g.clipRect(_x+2, _y+2, 70, 30);
        // PortraitCut holds an (x, y) offset pair per role id.
        portraitAni[_roleId].drawFrame(0, _x+PortraitCut[_roleId*2],
                                       _y+PortraitCut[_roleId*2+1]);
        g.setClip(_cx, _cy, _cw, _ch);
    }

    void drawRoleAttribute(int _y) {
        drawListBack(16, _y, 208, 108);
        for (int i = 0; i < 5; i++) {
            m.fillColorRect(28, _y+i*20+6, 128, 16, 9620582);
            attributeStrImg.drawImage(i, 60, _y+i*20+21, Graphics.BOTTOM | Graphics.HCENTER, 0);
            M.drawNumImg(uiNumImg[0], actRole.getAttribute(2+i), 104, _y+i*20+12);
        }
        if (manageState == 30) {
            actRole.anim.paintUpdate(192, _y+84);
        }
        else {
            // Role 1 carries its weapon as the separate ballWeapon animation, drawn after the body
            // so it appears on top. Role 0 has it inside anim.images[2].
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

    void initRoleTab() {
        tabData = new int[heroPool.length];
        for (int i = 0; i < heroPool.length; i++) {
            // Tab entries are uiStr indices; case 41 draws uiStr[tabData[tabIndex]] as the
            // subtitle.
            tabData[i] = 48 + heroPool[i].id;
        }
        initTab(tabData);
        actRole = heroPool[0];
    }

    boolean moveRoleTabIndex() {
        boolean _temp = moveTabIndex();
        // Tab order equals heroPool order, so tabIndex indexes heroPool directly.
        actRole = heroPool[tabIndex];
        return _temp;
    }

    void initBagListData() {
        initListData(goodsBag[goodsTab]);
    }

    void initEquipInfo() {
        listItemInfo = null;
        // 255 here means nothing is worn in the slot.
        selectedId = wearEquips[actRole.id][index];
    }

    void updateEquipAdd() {
        if (isSelectedValid()) {
            // Slot 0 reads weapon stats through selectedWeaponIndices. The other slots index
            // equipProperty by goods id minus tabStart[3], so equipment ids must start at
            // tabStart[3].
            getEquipAdd(equipAddVary, index == 0 ? weaponProperty[selectedWeaponIndices[listIndex]] :
                        equipProperty[selectedId-tabStart[3]]);
        }
        else {
            M.resetArray(equipAddVary);
        }
        // After this loop equipAddVary holds the change against the worn gear, not the raw bonus.
        // Case 41 skips zero entries and draws positive ones with uiNumImg[3] and negative ones
        // with uiNumImg[4].
        for (int i = 0; i < equipAddVary.length; i++) {
            equipAddVary[i] -= equipAddOld[i];
        }
    }

    void getEquipAdd(int[] _equipAdd, short[] _property) {
        M.resetArray(_equipAdd);
        // high 4 bits: attribute slot, low 12 bits: value
        for (int i = 0,_temp; i < _property.length; i++) {
            // Masking to 16 bits keeps a short with its top bit set from sign-extending, so the
            // slot stays 0..15. Each entry packs the slot in the high 4 bits and the value in the
            // low 12; 0x2005 adds 5 to slot 2. Slots not listed stay 0 after the reset.
            _temp = _property[i] & 0xFFFF;
            _equipAdd[_temp>>>12] = _temp & 0xFFF;
        }
    }

    void initNewPowerData(int _power, int _effect) {
        for (int i = 0; i < targetRoles.length; i++) {
            targetRoles[i].resume(_effect, _power);
        }
    }

    boolean isResumeDone() {
        // counter counts roles whose updatePower returned false. The resume ends only when every
        // role in targetPool does so.
        counter = 0;
        for (int i = 0; i < targetPool.length; i++) {
            if (!targetPool[i].updatePower()) {
                counter++;
            }
        }
        if (counter == targetPool.length) {
            if (isRevive()) {
                // A revive can bring back dead heroes, so the alive list is rebuilt from heroPool.
                heros = getAliveRole(heroPool);
            }
            return true;
        }
        return false;
    }

    void initRemindList() {
        resetListData();
        if (tabIndex == 0) {
            // Tab 0 lists entries from the last index down to 15. The byte cast means more than
            // 128 entries would wrap negative and list nothing. Tab 1 lists 1..14, skipping empty
            // strings.
            for (byte i = (byte)(plotReminds[0].length - 1); i >= 15; i--) {
                listData[listLength++] = i;
            }
        }
        else {
            for (byte i = 1; i < 15; i++) {
                if (!plotReminds[0][i].equals("")) {
                    listData[listLength++] = i;
                }
            }
        }
        initListData();
    }

    void changeWeapon(FightRole _role, int _weaponId) {
        // 255 marks an empty slot and falls back to weapon image 0.
        int weaponImgId = _weaponId != 255 ?
                          weaponImg[getEquipId(_weaponId)] : 0;
        if (_role.id == 0) {
            _role.anim.images[2] = getWeaponImg(weaponImgId);
        }
        else {
            ballWeapon = new Anim("b"+weaponImgId, 0, 0);
        }
    }

    MyImage getWeaponImg(int weaponImgId) {
        // Loaded once, on first use: a count byte followed by that many values. Later calls reuse
        // the array.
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

    void initBigMap() {
        int i = 0;
        // entries of (map id, row, column)
        for (; i < mapItems.length; i += 3) {
            if (bigMapId == mapItems[i]) {
                // Cells are 30 px with a 4 px margin, and the offset centres the marker on (120,
                // 160). Row 2, column 3 gives curMapX 94 and bigMapOffX 26, which the bound check
                // clamps to 0.
                curMapX = mapItems[i+2]*30+4;
                curMapY = mapItems[i+1]*30+4;
                bigMapOffX = 120-curMapX;
                bigMapOffY = 160-curMapY;
                checkBigMapBound();
                break;
            }
        }
        // Redirects M's drawing into sceneBuffer so the alpha fill lands in the buffer. The second
        // setAlphaBack leaves a different colour for later use.
        M.g = sceneBuffer.getGraphics();
        m.setAlphaBack(infoBarAlpha, -2011538302);
        m.fillAlphaScreen(infoBarAlpha);
        m.setAlphaBack(infoBarAlpha, -2012658580);
        counter = 4;
    }

    void controlBigMap() {
        if (m.IsDirectionKeyHold(4100)) {
            bigMapOffY+=10;
        }
        if (m.IsDirectionKeyHold(8448)) {
            bigMapOffY-=10;
        }
        if (m.IsDirectionKeyHold(16400)) {
            bigMapOffX+=10;
        }
        if (m.IsDirectionKeyHold(32832)) {
            bigMapOffX-=10;
        }
        checkBigMapBound();
    }

    void checkBigMapBound() {
        // Keeps the offset within 0..-330 horizontally and 0..-310 vertically.
        if (bigMapOffX > 0) {
            bigMapOffX = 0;
        }
        if (bigMapOffX < 120-450) {
            bigMapOffX = 120-450;
        }
        if (bigMapOffY > 0) {
            bigMapOffY = 0;
        }
        if (bigMapOffY < 160-470) {
            bigMapOffY = 160-470;
        }
    }

}
