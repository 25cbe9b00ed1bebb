package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;

    int gameState;//1 战斗中, 3 游戏过程, 99 绘制中(不进行任何操作)
    int counter;
    Anim moodAnim;//心情动画
    static Image keyPromptImg;//按键提示
    Anim[] portraitAni;//人物半身像动画
    Image handImg;//手
    Image dialogBackImg;
    Anim battleOptionAni;

    int mapId;
    int musicId;
    byte[] customMapData;
    MapRole[] mapRoles; // 地图人物，0是主角
    MapRole curMapRole;//当前处理的地图人物
    Image sceneBuffer;
    MapRole focusRole;//视图焦点人物

    byte[] curEvent; // 当前事件
    int curEventLength; // 当前事件的长度
    String[] words; // 事件所用的词条
    int cmdRunCount; // 当前命令的执行次数(0--首次)
    Image plotImg;
    Anim plotAnim;
    int[] plotArgs;
    int argIndex;
    byte[] plotIndices;
    byte[][] plotGoods;
    final int[] DialogFoldArgs;
    int portraitW;
    int portraitAnimId;
    int startX;
    int startChar;
    int charIndex;
    int lastCharEffect;
    int startCharEffect;
    int showState;//逐字显示0, 立即显示整页1, 需要按键翻页2
    int[] STR_COLOR;
    FightRole[] heroPool; // 已经初始化的可出战人员, 还未确定出战顺序
    FightRole[] heros; // 已经确定出战顺序
    FightRole[] enemies;
    FightRole[] fightRoles; // 出战人员及敌人, 按出手顺序排列
    int fightRolesLength;
    FightRole actRole;//当前正在行动的一方
    FightRole showRole;
    FightRole[] targetRoles;//直接攻击对象
    FightRole[] targetPool;//攻击所能达到的范围的集合(targetRoles从此数组中选取)
    boolean isHeroAct;
    int bonusExp;
    int bonusMoney;
    byte[] bonusGoods;
    Anim[] bonusBoxAnims;
    boolean isWin;
    boolean canLose;
    boolean noEscape;
    int[] itemHistory;
    int[] skillHistory;
    int battleState;
    int[] P;
    Anim hitAnim;
    Anim deadAnim;
    int battleAnimId;
    boolean isDrawSkillPrelude;
    byte[] listData;
    int listLength;
    int messageType;
    int optionIndex;
    int effectType;
    int effectScope;
    byte[][] goodsBag;
    byte[][] goodsAmount;
    short[] tabStart;
    String[] popMessage;
    byte[] bonusCounter;

    void setSpecialFollowRole() {
        mapRoles[1] = MapRole.createNpc("", 1, 0, 0, 0, 0);
        initNpcRoleAnim(1, 34);
        setFollowRole(mapRoles[1]);
    }

    void drawCGSwitch(int _graphicsY, int _unit) {
        // gameState 99 blocks other processing during this blocking draw. It covers 17 × 22 cells
        // of 16 px, which spans the 240 × 320 screen.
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
        gameState = 3;
    }

    /**
     * @param _wordId 事件中某个char的位置
     * @return 该char的值对应的词条
     */
    String getWord(int _wordId) {
        // & 0xff reads the byte as unsigned, so word indices run 0 to 255.
        return words[curEvent[_wordId] & 0xff];
    }

    boolean drawPlotMessage(String _prompts) {
        if (cmdRunCount == 0) {
            popMessage(_prompts);
        }
        // True while the message is still shown. Otherwise the scene is drawn once and the command
        // ends.
        if (messageType > 0) {
            return true;
        }
        gameState = 99;
        drawScene();
        m.forceRepaints();
        gameState = 3;
        return false;
    }

    int adaptViewPort(int _p, int _map, int _view) {
        // Centres the view on _p, then clamps it into [0, _map - _view]. Example: map 400, view
        // 240, p 380 gives 260, clamped to 160. The lower clamp runs last, so a map smaller than
        // the view gives 0.
        _p -= _view / 2;
        if (_p > _map - _view) {
            _p = _map - _view;
        }
        if (_p < 0) {
            _p = 0;
        }
        return _p;
    }

    boolean showDialog(int _roleId, int _locationId, int _moodId, int _dialogId) {
        int length = getWord(_dialogId).length();
        if (m.IsKeyFire() || m.IsKeyCancel()) {
            if (charIndex == length) {
                // -5 starts a five-frame slide for the next call. It is skipped (0) when the next
                // command's first two bytes match this one's.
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
            if (_animId < 64 && (288089226346543L >> (_animId > 31 ? 32 : 0) & 1 << _animId) != 0L) {
                if (portraitAnimId != _animId || plotAnim == null) {
                    portraitAnimId = _animId;
                    plotAnim = _animId >= 2 ? new Anim("p" + _animId) : portraitAni[_animId];
                }
                plotAnim.setActionCircle(_moodId);
                portraitW = plotAnim.images[0].getWidth(0);
            }
            portraitAnimId = _animId;
            // Even locations put the portrait on the left, so text starts past it. Odd locations
            // mirror the box and the portrait to the right.
            startX = _locationId % 2 == 0 ? 8 + portraitW : 8;
        }
        if (charIndex < 0) {
            charIndex++;
            drawScene();
            // charIndex goes -4 up to 0, so DialogFoldArgs is read at indices 4 down to 0 and
            // needs at least five entries.
            g.translate((_locationId % 2 == 0 ? -1 : 1) * DialogFoldArgs[-charIndex], 0);
        } else {
            drawScene();
        }
        // Locations 0 and 1 draw the dialog 220 px higher, at the top of the screen.
        g.translate(0, _locationId / 2 == 0 ? -220 : 0);
        MyImage.drawImage(dialogBackImg, 0, 228, 0, _locationId % 2 == 0 ? 0 : 2);
        int _w = 74;
        int _h = 26;
        int _x = _locationId % 2 == 0 ? 240 - _w - 13 : 13;
        int _y = 234;
        M.drawBoundedStr(mapRoles[_roleId].name, _x + _w / 2, _y + 24, 33, 16447467, 3020558);
        if (portraitW > 0) {
            plotAnim.paintUpdate(_locationId % 2 == 0 ? 0 : 240, 316, _locationId % 2 == 1);
        }
        if (charIndex < 0) {
            return true;
        }
        // M.timer % 4 / 2 bobs the prompt by 0 or 1 px.
        g.drawImage(keyPromptImg, startX + 240 - portraitW - 20, 320 - M.timer % 4 / 2, 33);
        if (showState == 0) {
            charIndex++;
        }
        int charX = 0;
        int charY = 268;
        int _charEffect = startCharEffect;
        int i = startChar;
        do {
            char ch = getWord(_dialogId).charAt(i);
            if (ch == '/') {
                // '/' is not drawn. It toggles between STR_COLOR[0] and STR_COLOR[1] for the text
                // that follows.
                _charEffect = 1 - _charEffect;
            } else if (ch != '\n' && charX < 240 - portraitW - 24) {
                M.setStrDecorate(STR_COLOR[_charEffect], 14064721);
                m.drawShadowCh(ch, startX + charX, charY, 0);
                charX += M.FONT.charWidth(ch);
            } else {
                charX = 0;
                charY += 20;
                // A character that overflows the line is not consumed. The i++ below brings i back
                // to it, so it is drawn first on the next line.
                i -= ch == '\n' ? 0 : 1;
            }
            i++;
            // Stops when the next line would pass the 320 px bottom or the text ends. State 2 then
            // waits for a key to turn the page.
            if (charY + 24 > 320 || i == length) {
                charIndex = i;
                showState = 2;
                lastCharEffect = _charEffect;
                return true;
            }
        } while (showState != 0 || i <= charIndex);
        return true;
    }

    boolean moveRole(int _roleId, int _row, int _col, boolean _isChangeAction) {
        curMapRole = mapRoles[_roleId];
        if (curMapRole == null) {
            return true;
        }
        if (cmdRunCount == 0) {
            curMapRole.isMove = true;
        }
        // The direction is chosen only between tiles. The target is the tile's centre x (+8) and
        // bottom y (+15) in 16 px tiles, with x settled before y.
        if (curMapRole.stepCounter == 0) {
            int _direction = -1;
            if (curMapRole.p.x < (_col << 4) + 8) {
                _direction = 3;
            } else if (curMapRole.p.x > (_col << 4) + 8) {
                _direction = 2;
            } else if (curMapRole.p.y > (_row << 4) + 15) {
                _direction = 0;
            } else if (curMapRole.p.y < (_row << 4) + 15) {
                _direction = 1;
            }
            if (_direction >= 0) {
                if (_isChangeAction) {
                    curMapRole.setDirection(_direction);
                }
                curMapRole.direction = _direction;
                // The old cell is cleared before the move and the new one marked after, so the
                // role never blocks its own step or leaves a stale mark.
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

    boolean isArgAddEnd(int _argNum, boolean _addCondition) {
        // On the first run, arguments 1 to _argNum-1 are appended to plotArgs. While the next
        // command has the same opcode and _addCondition holds, false is returned, so consecutive
        // commands pile up their arguments.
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
        // Compares byte _argIndex of the command starting at _argNum with the same byte of this
        // one. The bounds check comes first, so the last command in the event never matches.
        return _argNum + _argIndex < curEventLength && curEvent[_argNum + _argIndex] == curEvent[_argIndex];
    }

    void changeMap(int _mapId, int _row, int _col) {
        // Compared against the old mapId, so this must run before mapId is overwritten.
        if (customMapData[0] != mapId) {
            customMapData[3] = 0;
        }
        mapId = _mapId;
        mapRoles[0].initRowCol(_row, _col);
        if (gameState == 3) {
            curEventLength = 0;
            // Memory plots, plot indices 82 and 83, change maps without m.initLoad().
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

    boolean isPlotGoodsEnough(int _plotIndex) {
        byte[] _needGoods = plotGoods[_plotIndex];
        // An empty requirement list never counts as enough.
        if (_needGoods.length == 0) {
            return false;
        }
        byte _accomplishedCount = 0;
        // _needGoods holds (goods id, amount) pairs. Each pair counts once for every tab whose
        // last matching slot holds enough.
        for (int k = 0; k < _needGoods.length; k += 2) {
            int _goodsId = _needGoods[k];
            for (int i = 0; i < 6; i++) {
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

    void initBattle() {
        fightRolesLength = enemies.length + heroPool.length;
        bonusMoney = 0;
        bonusExp = 0;
        for (byte i = 0; i < bonusGoods.length; i++) {
            bonusGoods[i] = -1;
        }
        // P is indexed by team size minus one, so heroPool and enemies must each hold at least one
        // role.
        int _start = P[heroPool.length - 1];
        for (int i = 0; i < heroPool.length; i++) {
            // Heroes fill fightRoles first and enemies follow. The array is then sorted into
            // acting order.
            fightRoles[i] = heroPool[i];
            heroPool[i].initFightState(i, _start);
        }
        _start = P[enemies.length - 1] + P[2];
        for (int i = 0; i < enemies.length; i++) {
            fightRoles[i + heroPool.length] = enemies[i];
            enemies[i].initFightState(i, _start);
            bonusMoney += enemies[i].money;
            bonusExp += enemies[i].exp;
            recordMonsterMaps(enemies[i].bookId);
        }
        sortFightRoles(0, fightRolesLength - 1);
        if (isSmsEnabled(4)) {
            // Doubled only after all enemy experience has been summed.
            bonusExp *= 2;
        }
        m.initMusic(4);
        targetRoles = heroPool;
        actRole = heroPool[0];
        showRole = actRole;
        gameState = 99;
        for (int n = 0; n < 12; n++) {
            // The clip grows 2n² wide around x 120. At n = 11 it is 242 px, covering the 240 px
            // screen. gameState 99 holds off other work until the wipe ends.
            g.setClip(120 - n * n, 0, 2 * n * n, 320);
            drawBattleBasicScene();
            drawBattleBasicUI();
            m.forceRepaints();
            m.pause(12);
        }
        gameState = 1;
    }

    void endBattle() {
        bonusCounter[9] = 0;
        m.ClearKey();
        forceStopHeros();
        for (int i = 0; i < fightRolesLength; i++) {
            fightRoles[i].checkPower();
            // Slots are nulled after checkPower, so no role stays referenced from the previous
            // battle.
            fightRoles[i] = null;
        }
        gameState = 99;
        for (int n = 0; n < 12; n++) {
            g.setClip(120 - n * n, 0, 2 * n * n, 320);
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

    void initBattleState(int _newState) {
        // counter is reset on every state change, including the nested change in case 4.
        counter = 0;
        battleState = _newState;
        switch (_newState) {
            case -3: {
                initCaption(isHeroAct ? 1 : 2);
                return;
            }
            case -1: {
                optionIndex = -1;
                battleOptionAni.setActionOnce(0);
                return;
            }
            case 0:
            case 2: {
                initListUI(48, 92, 87, 3);
                initInfoBack(176, 24);
                if (battleState == 0) {
                    initSkillDataByType(true);
                } else {
                    initSkillDataByType(false);
                    resetListIndex(skillHistory[actRole.id]);
                }
                return;
            }
            case 1: {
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
                    battleState = -1;
                }
                return;
            }
            case 3: {
                initTab(new int[]{42, 43, 44});
                initListUI(48, 92, 87, 3);
                initInfoBack(176, 24);
                setTabIndex(itemHistory[0]);
                initBagListData();
                resetListIndex(itemHistory[1]);
                return;
            }
            case 4: {
                targetPool = enemies;
                initTargets(1);
                effectType = 11;
                effectScope = 0;
                // A normal attack aims at one enemy and goes straight on to state 5.
                initBattleState(5);
                return;
            }
            case 10: {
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
            case 11:
            case 12: {
                actRole.isActionOver = true;
                return;
            }
            case 22: {
                deadAnim.setActionOnce(0);
                int _goodsId = 0;
                for (int i = 0; i < targetRoles.length; i++) {
                    if (targetRoles[i].actionState == 15) {
                        int _bonusBoxId = -1;
                        int _positionId = targetRoles[i].positionId;
                        // data holds pairs. The chosen pair index times two gives the dropped
                        // goods id. A negative result means no drop.
                        int _rate = m.getProbability(targetRoles[i].data, 1, 2);
                        if (_rate >= 0) {
                            bonusGoods[_positionId] = targetRoles[i].data[_rate * 2];
                            _goodsId = bonusGoods[_positionId] & 255;
                            recordMonsterGoods(targetRoles[i].bookId, _goodsId);
                            if (getGoodsTab(_goodsId) != 5) {
                                _bonusBoxId = 3;
                            } else {
                                _goodsId -= tabStart[5];
                                // Goods in tab 5 use box 4 for relative ids 9 to 16 and box 5
                                // otherwise. All other tabs use box 3.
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
            case 30: {
                for (int i = 0; i < heros.length; i++) {
                    heros[i].setActionState(16);
                }
                isWin = true;
                counter = 0;
                getBattleBonus();
                m.initMusic(8, 1);
                return;
            }
            case 31: {
                isWin = false;
                if (canLose || !popSMS(9)) {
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
            // True exactly when isSkillSpecial matches _isSpecial. For example, _isSpecial false
            // keeps only the non-special skills.
            if (!_isSpecial ^ isSkillSpecial(actRole.skills[i])) {
                listData[listLength++] = actRole.skills[i];
            }
        }
        initListData();
    }
}
