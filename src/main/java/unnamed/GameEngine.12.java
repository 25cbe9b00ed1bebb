package unnamed;

import com.sina.utils.wma.WMANotify;

public final class GameEngine implements WMANotify {

    M m;
    int gameState;
    int index, counter;
    int mapId;
    String plotReminds[][];
    byte plotGoods[][];
    int goodsEnoughRecord;
    FightRole actRole;
    boolean isHeroAct;
    int listIndex;
    byte selectedWeaponIndices[];
    int selectedId;
    String listItemInfo;
    StringBuffer infoBuffer;
    int equipAddVary[];
    int manageState, shopState;
    byte evaluation;
    short goodsPrice[];
    byte goodsBag[][], goodsAmount[][];
    short tabStart[];
    byte itemProperty[];
    short itemPower[];
    byte gemAtkEffect[];
    byte gemAtkProb[];
    byte equipLimit[];
    byte equipLevel[];
    short equipProperty[][];
    short weaponProperty[][];
    short wearEquips[][];
    short wearWeapon[][];
    byte weaponEvaluation[];
    byte wearWeaponEvaluation[];
    final int EvaluationColor[];
    String materialInfo[];
    String skillName[];
    byte skillAnimId[];
    byte skillProperty[];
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
    byte skillLevel[];
    int miniGameState;
    int baitNum, angleLevel, angleMastery;
    byte fishData[][], poolData[][];
    String rodName[];
    byte rodData[][], rodForgeList[][];
    short rodForgePrice[];
    byte angleLevelBound[];
    int fishId;
    Anim rodAnim, poolAnim;
    MapRole fishRole;
    Point linePoint;
    int LinePoint[];
    int ripples[];
    byte curFish[];
    int totalTime;
    String popMessage[];

    void drawGoodsInfo() {
        if (isHaveListItem()) {
            // Text is rebuilt only while listItemInfo is null, so the info is built once per
            // selection, not per frame.
            if (listItemInfo == null) {
                infoBuffer.setLength(0);
                // Goods ids are split by tabStart: from tabStart[5] up are materials,
                // [tabStart[3], tabStart[5]) are equipment, and below tabStart[3] are items.
                if (selectedId >= tabStart[5]) {
                    infoBuffer.append(materialInfo[selectedId - tabStart[5]]);
                } else if (selectedId >= tabStart[3]) {
                    int _equipId = getEquipId(selectedId);
                    infoBuffer.append(M.infoStr[0x42 + (equipLimit[_equipId] & 0xf)]);
                    infoBuffer.append(new StringBuffer().append(getEquipLevel()).append(M.infoStr[0x1e]).toString());
                    if (selectedId < tabStart[4]) {
                        // The weapon shown depends on the screen. The shop list uses the base
                        // table, states 312/41 map the row through selectedWeaponIndices, state 40
                        // shows the acting role's worn weapon, and otherwise the bag row is used.
                        if (shopState == 300) {
                            appendEquipProperty(equipProperty[_equipId]);
                        } else if (shopState == 312 || manageState == 41) {
                            appendEquipProperty(weaponProperty[selectedWeaponIndices[listIndex]]);
                        } else if (manageState == 40) {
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
                        // For effect 8 the power is a bit mask, and bits 5 down to 1 each name one
                        // entry. For example 0b100110 lists infoStr[0x4a], [0x47], [0x46]. Bit 0
                        // is never read.
                        for (int i = 5; i > 0; i--) {
                            if ((_power & 1 << i) != 0) {
                                infoBuffer.append(new StringBuffer().append(M.infoStr[0x45 + i]).append("\u3001").toString());
                            }
                        }

                        // Drops the separator left after the last name.
                        infoBuffer.deleteCharAt(infoBuffer.length() - 1);
                        infoBuffer.append(M.infoStr[0x3f]);
                    } else {
                        infoBuffer.append(m.amendStr(M.infoStr[0x31 + _effectType], _power));
                    }
                    if (_effectType >= 11) {
                        appendAtkEffect(getGemAtkEffect(), getGemAtkProb());
                    }
                }
                intiListItemInfo();
            }
            drawListItemInfo();
        }
    }

    int getGoodsPrice(int _goodsId) {
        // Reads the stored short as unsigned, 0..65535. A stored -1 gives 65535.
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

    int getGemId() {
        return selectedId - tabStart[2] + gemAtkEffect.length;
    }

    int getEquipLevel() {
        return equipLevel[getEquipId(selectedId)];
    }

    boolean isEquipCanWear() {
        // With no valid selection this always reports the item as wearable.
        return !isSelectedValid() || getEquipLevel() <= actRole.level;
    }

    int getEquipId(int _goodsId) {
        return _goodsId - tabStart[3];
    }

    void appendEquipProperty(short _property[]) {
        for (int i = 0; i < _property.length; i++) {
            int _temp = _property[i] & 0xffff;
            // Each short packs a type in the top 4 bits and a value in the low 12 bits. Type 12 is
            // an attack effect whose probability is in the next short, so two slots are consumed.
            // For example 0x2005 gives infoStr[33] with value 5.
            if (_temp >>> 12 == 12) {
                i++;
                appendAtkEffect(_temp & 0xfff, _property[i] & 0xfff);
            } else {
                infoBuffer.append("\uFF0C");
                infoBuffer.append(m.amendStr(M.infoStr[(_temp >>> 12) + 31], _temp & 0xfff));
            }
        }

    }

    int setEvaluationColor(int _index, boolean _isValid) {
        int _y = getListItemArg(_isValid);
        if (selectedId < tabStart[4] && _isValid) {
            int _evaluation = weaponEvaluation[_index];
            // Only weapons (below tabStart[4]) are colored. A negative evaluation uses a fixed
            // color.
            M.foreColor = (_evaluation >= 0) ? EvaluationColor[_evaluation] : 0xc3e5e4;
        }
        return _y;
    }

    void initWearWeapon(int _roleId, int _weaponId) {
        getEquipAdd(equipAddVary, equipProperty[_weaponId]);
        FightRole _role = getHero(_roleId);
        for (int i = 0; i < equipAddVary.length; i++) {
            // Attributes 4 to 6 are stored at 100 times the equipment value. For example +3 adds
            // 300.
            _role.attribute[i] += equipAddVary[i] * ((i == 4 || i == 5 || i == 6) ? 100 : 1);
            if (i < 2) {
                // The first two powers are raised to at least the new maximum.
                _role.power[i] = Math.max(_role.power[i], _role.getMaxPower(i));
            }
        }

        wearEquips[_roleId][index] = (short) (_weaponId + tabStart[3]);
        wearWeapon[_roleId] = equipProperty[_weaponId];
        // -1 marks a weapon taken straight from the base table. It carries no evaluation.
        wearWeaponEvaluation[_roleId] = -1;
        changeWeapon(_role, wearEquips[_roleId][index]);
    }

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
            // Counts are capped at 99, which fits in the byte.
            goodsAmount[_tabId][_index] = (byte) Math.min(goodsAmount[_tabId][_index] + _amount, 99);
            for (int i = 0; i < plotGoods.length; i++) {
                // Each plot goods set has one bit in goodsEnoughRecord, so its message pops only
                // the first time it becomes complete. This limits the sets to 32.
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
            // Weapon entries with one id can differ in properties. With shopState 0 the row the
            // player picked (listIndex) is removed rather than any match findGoods returns.
            deleteWeapon(shopState == 0 ? listIndex : findGoods(_tabId, _id), _amount);
        } else {
            int _index = findGoods(_tabId, _id);
            // Once the count reaches zero or below, the entry is removed from both parallel
            // arrays.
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
        int middle = left + right >> 1;
        do {
            // An empty bag gives -1, which callers read as insertion point 0.
            if (right < 0) {
                break;
            }
            if (left > right) {
                return -left - 1;
            }
            if (_target == _source[middle]) {
                return middle;
            }
            // Comparison is on signed bytes, so the bag is ordered by signed value: ids 128..255
            // (as -128..-1) sort before ids 0..127. Callers that build or scan the bag must use
            // the same order.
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
     * If the tab already holds 127 entries, nothing is inserted. The new amount slot starts at 0
     * for the caller to add to.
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
        // Needs tabStart ascending. Ids below tabStart[0] fall into tab 0.
        for (int i = tabStart.length - 1; i >= 0; i--) {
            if (_goodsId >= tabStart[i]) {
                return i;
            }
        }

        return 0;
    }

    int addWeapon(int _id, short _property[], int _amount) {
        recordWeapon(_id - tabStart[3]);
        boolean _isAddNew = true;
        int _index = findGoods(3, _id);
        int _length = goodsBag[3].length;
        if (_index < 0) {
            _index = -_index - 1;
        } else {
            byte _source[] = goodsBag[3];
            // Several entries may share one weapon id. Step back to the first entry of that run,
            // then walk forward to the first entry whose base value (low 12 bits of the first
            // property) and evaluation are both no higher. The run stays ordered from best to
            // worst.
            while (_index > 0 && _id == (_source[_index - 1] & 0xff)) {
                _index--;
            }
            while (_index < _length && _id == (_source[_index] & 0xff)) {
                if ((_property[0] & 0xfff) >= (weaponProperty[_index][0] & 0xfff) && evaluation >= weaponEvaluation[_index]) {
                    break;
                }
                _index++;
            }
            // An entry with the same evaluation and an identical property array is stacked onto
            // instead of duplicated. Then the method returns 255, not the index.
            if (_index < _length && weaponEvaluation[_index] == evaluation) {
                int i;
                for (i = 0; i < _property.length && _property[i] == weaponProperty[_index][i]; i++);
                _isAddNew = i < _property.length;
            }
        }
        if (_isAddNew) {
            // weaponProperty and weaponEvaluation run parallel to goodsBag[3]. Both are grown at
            // the same index before addGoods grows the bag and amount arrays.
            short _oldProperty[][] = weaponProperty;
            weaponProperty = new short[_length + 1][];
            System.arraycopy(_oldProperty, 0, weaponProperty, 0, _index);
            System.arraycopy(_oldProperty, _index, weaponProperty, _index + 1, _length - _index);
            // Stores the caller's array itself, so later writes to it show in this entry.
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
        int _limit = 127;
        if (goodsBag[_tabId].length == _limit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads must follow the file's layout order. Any change shifts every later array.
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
        // One level per skill, all starting at 0.
        skillLevel = new byte[skillPowerGrow.length];
    }

    int getSkillEffect() {
        return getEffect(skillProperty[selectedId]);
    }

    int getSkillScope() {
        return getScope(skillProperty[selectedId]);
    }

    int getSkillAtkEffect() {
        // Growth here is per 100 levels with integer division. Grow 50 at level 3 gives 150/100 =
        // 1.
        return skillAtkEffect[selectedId] + (isHeroAct ? skillAtkEffectGrow[selectedId] * getSkillLevel() / 100 : 0);
    }

    int getSkillAtkProb() {
        return skillAtkProb[selectedId] + (isHeroAct ? skillAtkProbGrow[selectedId] * getSkillLevel() : 0);
    }

    int getSkillPower() {
        return !isHeroAct ? skillPower[selectedId] : skillPower[selectedId] + skillPowerGrow[selectedId] * getSkillLevel();
    }

    int getSkillLevel() {
        // In gameState 4 every derived value uses the next level. For example power 30 with grow 5
        // at level 2 gives 40, or 45 in state 4.
        return skillLevel[selectedId] + (gameState == 4 ? 1 : 0);
    }

    boolean isSkillMaxLev() {
        return false;
    }

    int getSkillPrice() {
        // Price growth is read unsigned, 0..255 per level.
        return isSkillMaxLev() ? 0 : skillPrice[selectedId] + (skillPriceGrow[selectedId] & 0xff) * getSkillLevel();
    }

    int getSkillLimit() {
        return skillLimit[selectedId] + skillLimitGrow[selectedId] * getSkillLevel();
    }

    int getSkillSpend() {
        return skillSpend[selectedId] + skillSpendGrow[selectedId] * getSkillLevel();
    }

    boolean isSkillSpecial(int _skillId) {
        // Skills with no spend growth use power[2], which must reach 100, instead of spending
        // power[1].
        return skillSpendGrow[_skillId] == 0;
    }

    /**
     * Must keep the same conditions as isSkillCanUse. This one also reports the first failing
     * reason, in this priority.
     */
    boolean checkSkillCanUse() {
        if (actRole.actionState == 15) {
            popMessage(M.infoStr[83]);
        } else if (gameState == 2 && getSkillEffect() >= 8) {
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
                && actRole.actionState != 15 && (gameState != 2 || getSkillEffect() < 8);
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
                boolean _isNextLev = gameState == 4;
                infoBuffer.setLength(0);
                if (_isNextLev && isSkillMaxLev()) {
                    infoBuffer.append(M.infoStr[0x18]);
                } else {
                    // Levels are shown 1-based.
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
                intiListItemInfo();
            }
            drawListItemInfo();
        }
    }

    void initAngleData() throws Exception {
        // Read order must match the layout of angle.bin.
        M.openInputStream("angle.bin");
        fishData = M.readByteArray2();
        poolData = M.readByteArray2();
        rodName = M.readStringArray();
        rodData = M.readByteArray2();
        rodForgeList = M.readByteArray2();
        rodForgePrice = M.readShortArray();
        angleLevelBound = M.readByteArray();
        M.closeInputStream();
    }

    void startAngle() {
        index = 0;
        for (int i = 0; i < poolData.length; i++) {
            byte curPool[] = poolData[i];
            // Pool rows hold the map id at [0], the minimum angle level at [1], and from [2] fish
            // ids in every second slot.
            if (mapId != curPool[0])
                continue;
            if (angleLevel < curPool[1]) {
                popMessage(M.infoStr[0x58]);
                quitAngle();
                return;
            }
            // Pick result p selects curPool[2 + 2p]. For example p = 1 gives curPool[4]. The fish
            // index then becomes a goods id by adding tabStart[2].
            fishId = curPool[1 + m.getProbability(curPool, 3, 2) * 2 + 1];
            curFish = fishData[fishId];
            fishId += tabStart[2];
            break;
        }

        baitNum--;
        angleMastery++;
        recordTitle(10);
        linePoint = new Point(LinePoint[0], LinePoint[1]);
        // Timer is ten ticks per unit of the fish's [1] value. A value of 3 gives 30.
        counter = totalTime = curFish[1] * 10;
        // Animations load once and are reused until quitAngle clears them.
        if (rodAnim == null) {
            rodAnim = new Anim("rod");
            poolAnim = new Anim("pool");
            fishRole = new MapRole();
            fishRole.anim = Anim.createRoleAnim(0x44, 0);
        }
        fishRole.p.set(0x78, 0xb5);
        fishRole.p0.set(0x78, 0xb5);
        // Ripples are stored as triples. -1 in the first slot marks a free triple.
        for (int i = 0; i < ripples.length; i += 3) {
            ripples[i] = -1;
        }

        miniGameState = 1;
        initCaption(0);
    }

    void endAngle() {
        miniGameState = 2;
    }

    void quitAngle() {
        rodAnim = null;
        poolAnim = null;
        fishRole = null;
        // angleLevelBound[angleLevel - 1] is the mastery needed to leave that level. Past the last
        // bound the level stops rising, and mastery resets on each raise.
        if (angleLevel <= angleLevelBound.length && angleMastery >= angleLevelBound[angleLevel - 1]) {
            angleLevel++;
            angleMastery = 0;
            popMessage(m.amendStr(M.infoStr[0x7b], angleLevel));
        }
        checkTitlePrompt();
    }

}
