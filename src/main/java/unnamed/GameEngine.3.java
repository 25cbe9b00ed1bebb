package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;
    int gameState; //1=fight, 3=event
    // map state
    Anim moodAnim;
    static Anim[] heroAnim = new Anim[2];
    int mapId;
    int musicId;
    byte[] dataLayer;
    int[] roleLayer;
    byte[] boxValid;
    MapRole[] mapRoles;
    Anim[] monsterEffect;
    int npcNum;
    int mapRow;
    int mapCol;
    int mapOffX;
    int mapOffY;
    MapRole curMapRole;
    int sceneShowType;
    Image distantViewImg;
    MapRole focusRole;
    int viewPortX;
    int viewPortY;
    int oldViewPortX;
    int oldViewPortY;
    Point[] trackPoint;
    int[] infoBarAlpha;
    int activeRow;
    int activeCol;
    MapRole activedNpc;
    boolean isSuper;
    Anim superAnim;
    // event state
    byte[] curEvent;
    int curEventLength;
    byte[][] boxes;
    byte[][] gates;
    byte[][][] plots;
    int bagIndex;
    int taskIndex;
    int cmdRunCount;
    int eventType; //0=null, 1=box, 2=gate, 3=npc event, 4=rest point
    byte plotTaskId;
    byte[] plotIndices;
    // fight interface
    FightRole[] heroPool;
    FightRole[] enemyPool;
    FightRole[] heros;
    FightRole[] enemies;
    boolean isHeroAct;
    // notice state
    Anim deadAnim;
    String[] popMessage;

    void fillDistantView() {
        int _w = 80;
        // The backdrop scrolls at a quarter of the view speed. With viewPortX 400: 100 % 80 = 20
        // px offset, and (240 + 20) / 80 = 3, so four 80 px tiles cover the 240 px screen.
        int _offx = (viewPortX >> 2) % _w;
        int _col = (240 + _offx) / _w;
        if (sceneShowType == 7) {
            int _h = 114;
            int _offy = (viewPortY >> 2) % _h;
            int _row = (320 + _offy) / _h;
            for (int i = _row; i >= 0; i--) {
                for (int j = _col; j >= 0; j--) {
                    M.g.drawImage(distantViewImg, j * _w - _offx, i * _h - _offy, 0);
                }
            }
        } else {
            // Other scenes draw one strip at y 34 over a flat sky fill.
            int _offy = 34;
            m.fillScreen(0x6FBCEF);
            for (int i = _col; i >= 0; i--) {
                M.g.drawImage(distantViewImg, i * _w - _offx, _offy, 0);
            }
        }
    }

    void followViewPort() {
        if (focusRole != null) {
            // Centers the focus role on the 240 x 320 screen.
            viewPortX = focusRole.p.x - 120;
            viewPortY = focusRole.p.y - 160;
        }
    }

    void resetViewPort() {
        followViewPort();
        // The old viewport is set one full screen past the clamped current one.
        oldViewPortX = Math.max(viewPortX, 0) + 240;
        oldViewPortY = Math.max(viewPortY, 0) + 320;
    }

    void translateToViewPort() {
        g.translate(mapOffX - viewPortX, mapOffY - viewPortY);
    }

    void moveHero(int _direction) {
        curMapRole = mapRoles[0];
        curMapRole.setDirection(_direction);
        int _frontRow = curMapRole.getFrontRow();
        int _frontCol = curMapRole.getFrontCol();
        // Only codes below -40, including the off-map -129 and the rest point -125, let the lead
        // hero slide to a free side tile. Roles and boxes stop it.
        if (!moveRole(0, _direction) && getHitResult(_frontRow, _frontCol) < -40) {
            // Directions 0 and 1 change the row, so the slide tries the columns on either side; 2
            // and 3 change the column.
            if (_direction < 2) {
                if (getHitResult(_frontRow, _frontCol + 1) >= 0) {
                    moveRole(0, 3);
                } else if (getHitResult(_frontRow, _frontCol - 1) >= 0) {
                    moveRole(0, 2);
                }
            } else {
                if (getHitResult(_frontRow + 1, _frontCol) >= 0) {
                    moveRole(0, 1);
                } else if (getHitResult(_frontRow - 1, _frontCol) >= 0) {
                    moveRole(0, 0);
                }
            }
        }
        if (curMapRole.isMove) {
            // trackPoint[0] is the leader's newest position and trackPoint[1] the one before,
            // which the follower walks toward.
            trackPoint[1].set(trackPoint[0]);
            trackPoint[0].set(curMapRole.p);
        }
        checkActive();
    }

    boolean checkFoot() {
        // Tiles 1 to 31 pick event bag tile - 1, and 32 to 63 pick gate tile - 32. Gates run from
        // byte 0.
        int curTileId = dataLayer[curMapRole.row * mapCol + curMapRole.col];
        if (curTileId > 0) {
            if (curTileId < 32) {
                eventType = 0;
                return checkEventBags(curTileId - 1);
            }
            if (curTileId < 64) {
                eventType = 2;
                startEvent(0, gates[curTileId - 32]);
                return true;
            }
        }
        return false;
    }

    boolean isBoxValid(int curTileId) {
        // Box tiles run from -33 to -40, so adding 40 gives bit 7 down to 0 in this map's byte;
        // for -33 that is bit 7. A set bit marks an opened box, so this returns true only while
        // the box is still closed.
        return (boxValid[mapId - 1] & 1 << curTileId + 40) == 0;
    }

    /**
     * Returns -129 off the map. Otherwise returns the negative terrain code, or, if the tile is
     * passable or holds an opened box, the role layer value: 0 for free, -1 - id for a marked
     * role.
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

    void checkActive() {
        // Cleared first so no stale prompt remains when nothing in the 3 by 3 block around the
        // front tile is active.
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

    void drawActiveInfo() {
        switch (eventType) {
            case 1:
                // The loop restarts only when the action changes, so it is not reset every frame.
                if (!moodAnim.isPlay || moodAnim.actionId != 1) {
                    moodAnim.setActionCircle(1);
                }
                // Tile coordinates times 16 give pixels, and the +8 centers on the tile.
                drawMood((activeCol << 4) + 8, (activeRow << 4) - 9);
                break;
            case 3:
                if (!moodAnim.isPlay || moodAnim.actionId != 4) {
                    moodAnim.setActionCircle(4);
                }
                drawMood(activedNpc);
                m.fillAlphaBack(infoBarAlpha, 0, 4, 240, 24);
                m.drawColorRect(-1, 4, 241, 23, 0xEFD84C);
                g.setColor(0xFFFFFF);
                M.drawString(activedNpc.name, 120, 26, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 4:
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
                // The death effect draws at the feet, and the others above the head.
                monsterEffect[i].paintUpdateIfPlay(mapRoles[i].p.x, mapRoles[i].p.y - (monsterEffect[i].equals(deadAnim) ? 0 : mapRoles[i].anim.h));
            }
        }
        m.resetTranslate();
    }

    boolean checkHit(int curTileId) {
        // Role codes -3 to -31 map back to mapRoles index -code - 1, so -3 is slot 2. The heroes'
        // -1 and -2 are left out.
        if (curTileId < -2 && curTileId > -32) {
            curTileId = -curTileId - 1;
            switch (mapRoles[curTileId].type) {
                case 1:
                case 2:
                    activedNpc = mapRoles[curTileId];
                    Anim _anim = activedNpc.anim;
                    switch (activedNpc.animId) {
                        case 66:
                            if (_anim.actionId < 8) {
                                // For anim 66 an action id below 8 becomes twice itself minus 4,
                                // so action 3 plays action 2 once.
                                _anim.setActionOnce((_anim.actionId << 1) - 4);
                            }
                            break;
                    }
                    eventType = 3;
                    break;
                case 3:
                    // Touching a monster may start a battle at once instead of showing a prompt.
                    return runIntoMonster(curTileId, true);
            }
            return true;
        } else if (curTileId <= -33 && curTileId >= -40) {
            if (isBoxValid(curTileId)) {
                eventType = 1;
                return true;
            }
        } else if (curTileId == -125) {
            eventType = 4;
            return true;
        }
        return false;
    }

    void fireHit() {
        switch (eventType) {
            case 1:
                int curTileId = dataLayer[activeRow * mapCol + activeCol];
                curTileId += 40;
                // The box is marked opened before the scan below, so it does not count as another
                // closed box of its own kind.
                boxValid[mapId - 1] |= 1 << curTileId;
                byte[][] _boxes = null;
                try { // read box data
                    M.openInputStream("mapBoxesData.bin");
                    _boxes = M.readByteArray2();
                    M.closeInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int _boxType = boxes[curTileId][0];
                // The scan covers every map's boxes: the title is recorded only when no closed box
                // of this type is left anywhere.
                for (int i = 0; i < _boxes.length; i++) {
                    for (int j = 0; j < _boxes[i].length; j++) {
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
            case 3:
                // The NPC turns to face the hero and stops before its bag runs.
                activedNpc.setDirection(mapRoles[0].getOppositeDirection());
                activedNpc.stop();
                checkEventBags(activedNpc.plotId);
                break;
            case 4:
                // A rest point runs a one-byte event from index 0.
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

    void addHero() {
        int _length = heroPool.length;
        FightRole[] tempPool = new FightRole[_length + 1];
        System.arraycopy(heroPool, 0, tempPool, 0, _length);
        // The new hero's id is the current command's argument.
        tempPool[_length] = new FightRole(curEvent[1]);
        heroPool = tempPool;
        heros = getAliveRole(heroPool);
        setFollowRole(MapRole.createHero(heroPool[_length]));
    }

    void updateHero() {
        mapRoles[0].move();
        if (mapRoles[1] != null) {
            curMapRole = mapRoles[1];
            if (curMapRole.stepCounter == 0) {
                int _direction = -1;
                // The follower moves only when more than 24 pixels behind and between tiles.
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
            // The follower's tile comes from its pixel position, since moveRole never runs for it.
            curMapRole.row = curMapRole.p.y >> 4;
            curMapRole.col = curMapRole.p.x >> 4;
        }
    }

    void stopHeros() {
        for (int i = 0; i < 2; i++) {
            if (mapRoles[i] != null && mapRoles[i].stepCounter == 0) {
                mapRoles[i].stop();
            }
        }
    }

    void forceStopHeros() {
        for (int i = 0; i < 2; i++) {
            if (mapRoles[i] != null) {
                mapRoles[i].forceStop();
                mapRoles[i].resetStep();
            }
        }
    }

    void setHeadHero(int _animId) {
        curMapRole = mapRoles[0];
        if (curMapRole.animId != _animId && mapRoles[1] != null) {
            clearRoleLocation(0);
            markRoleLocation(1);
            mapRoles[0] = mapRoles[1];
            mapRoles[1] = curMapRole;
            trackPoint[0].set(mapRoles[0].p);
            // Both track points collapse onto the new leader.
            trackPoint[1].set(trackPoint[0]);
            if (heroPool.length > 1) {
                // Keeps heroPool order in step with the swapped map slots.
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

    void keepHerosFollow() {
        if (mapRoles[1] != null) {
            mapRoles[1].initRowCol(mapRoles[0].row, mapRoles[0].col);
            mapRoles[1].setDirection(mapRoles[0].direction);
            trackPoint[0].set(mapRoles[0].p);
            trackPoint[1].set(trackPoint[0]);
        }
    }

    void updateMapRole() {
        updateHero();
        for (int i = 2; i < npcNum; i++) {
            if (mapRoles[i] == null) {
                continue;
            }
            curMapRole = mapRoles[i];
            if (curMapRole.stepCounter == 0) {
                switch (curMapRole.type) {
                    case 2:
                        if (curMapRole.changeCounter >= 0) {
                            curMapRole.checkAction();
                            if (curMapRole.direction < 4 && !moveRole(i, curMapRole.direction)) {
                                curMapRole.randomAction();
                            }
                        }
                        break;
                    case 3:
                        if (curMapRole.changeCounter < 0) {
                            // A negative counter is the monster's pause after a fight: -120 counts
                            // up once per finished step. At -10 the death effect plays, and at 0
                            // the monster takes its tile in the role layer again.
                            if (++curMapRole.changeCounter == -10) {
                                monsterEffect[i] = deadAnim.clone_2();
                                monsterEffect[i].setActionOnce(1);
                                continue;
                            } else if (curMapRole.changeCounter == 0) {
                                markRoleLocation(i);
                                curMapRole.checkAction();
                            }
                            continue;
                        }
                        int _direction = -1;
                        // Beyond 64 pixels from the leader, or in super state, the monster heads
                        // back to p0. Nearer, it chases the leader, and the mood effect plays once
                        // when step switches from 4 to 8.
                        if (isSuper || curMapRole.p.isAwayFrom(mapRoles[0].p, 32 << 1)) {
                            curMapRole.step = 4;
                            curMapRole.checkAction();
                            if (curMapRole.p.isAwayFrom(curMapRole.p0, 32 << 1)) {
                                _direction = curMapRole.p.getDirectionTo(curMapRole.p0);
                            }
                        } else {
                            if (curMapRole.step == 4) {
                                if (!moodAnim.equals(monsterEffect[i])) {
                                    monsterEffect[i] = moodAnim.clone_2();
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
                        // A battle started inside moveRole leaves the other roles unmoved for this
                        // tick.
                        if (gameState == 1) {
                            return;
                        }
                        break;
                }
            }
            curMapRole.move();
        }
    }

    void clearRoleLocation(int _id) {
        // Slot 1, the follower, is never written to the role layer, so it never blocks a tile.
        if (_id != 1) {
            roleLayer[mapRoles[_id].row * mapCol + mapRoles[_id].col] = 0;
        }
    }

    void markRoleLocation(int _id) {
        if (_id != 1) {
            // Slot 0 writes -1 and slot 2 writes -3, the codes checkHit and moveRole decode.
            roleLayer[mapRoles[_id].row * mapCol + mapRoles[_id].col] = -1 - _id;
        }
    }

    boolean moveRole(int _id, int _direction) {
        // Works on curMapRole, so callers must set it to mapRoles[_id] first.
        curMapRole.setDirection(_direction);
        int curTileId = getHitResult(curMapRole.getFrontRow(), curMapRole.getFrontCol());
        if (curTileId >= 0) {
            clearRoleLocation(_id);
            curMapRole.setRowCol(curMapRole.getFrontRow(), curMapRole.getFrontCol());
            markRoleLocation(_id);
            curMapRole.isMove = true;
        } else if (curTileId == -1 && curMapRole.type == 3 && runIntoMonster(_id, false)) {
            curMapRole.isMove = true;
        } else {
            curMapRole.stop();
        }
        return curMapRole.isMove;
    }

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

    void initNpcRoleAnim(int _roleId, int _animId) {
        curMapRole = mapRoles[_roleId];
        // Anim ids 0 and 1 are hero anims. Others clone an existing role's anim with the same id
        // before loading a new one.
        if (_animId <= 1) {
            curMapRole.initAnim(heroAnim[_animId].clone_2());
        } else {
            for (int i = npcNum - 2; i > 0; i--) {
                if (mapRoles[i] != null && mapRoles[i].animId == _animId) {
                    curMapRole.initAnim(mapRoles[i].anim.clone_2());
                    return;
                }
            }
            curMapRole.initAnim(Anim.createRoleAnim(_animId, 0));
        }
    }

    void addMapRole(MapRole _mapRole) {
        mapRoles[npcNum] = _mapRole;
        // Anim 59, or a tile already taken, is not marked, but the slot still counts.
        if (_mapRole.animId != 59 && roleLayer[mapRoles[npcNum].row * mapCol + mapRoles[npcNum].col] == 0) {
            markRoleLocation(npcNum);
        }
        npcNum++;
    }

    void removeMapRole(int _roleId) {
        clearRoleLocation(_roleId);
        mapRoles[_roleId] = null;
        if (_roleId >= 2) {
            npcNum--;
        }
    }

    void clearMapNpc() {
        // Slots 0 and 1 hold the heroes and are kept.
        for (int i = 2; i < npcNum; i++) {
            mapRoles[i] = null;
            monsterEffect[i] = null;
        }
        npcNum = 2;
    }

    void checkSuper() {
        if (isSmsEnabled(5)) {
            initSuperState(isSuper ? false : true);
        } else {
            popMessage(M.infoStr[106]);
        }
    }

    void initSuperState(boolean _isSuper) {
        // Acts only when turning on or already on. superAnim is built once.
        if (isSuper || _isSuper) {
            isSuper = _isSuper;
            if (isSuper && superAnim == null) {
                superAnim = new Anim("r75", 0, 0);
            }
        }
    }

    boolean runIntoMonster(int _roleId, boolean _isHeroAct) {
        // No fight in super state, during a fight or event, or beyond 18 pixels.
        if (isSuper || gameState == 1 || gameState == 3 || mapRoles[_roleId].p.isAwayFrom(mapRoles[0].p, 18)) {
            return false;
        } else {
            checkTitleCounter(4, new int[]{100, 200, 400}, 26);
            if (monsterEffect[_roleId] != null) {
                monsterEffect[_roleId].isPlay = false;
            }
            mapRoles[_roleId].changeCounter = -120;
            mapRoles[_roleId].forceStop();
            clearRoleLocation(_roleId);
            // The monster is cleared from the role layer and placed back on its home tile. The
            // pause counter re-marks it later.
            mapRoles[_roleId].initRowCol(mapRoles[_roleId].p0.y>>4, mapRoles[_roleId].p0.x>>4);
            initRandomBattle();
            isHeroAct = _isHeroAct;
            initBattleState(-3);
            return true;
        }
    }

    void initRandomBattle() {
        // The enemy count is 1 plus M.getRandom(heroPool.length + 1), so it can grow with party
        // size.
        enemies = new FightRole[1 + M.getRandom(heroPool.length + 1)];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = enemyPool[M.getRandom(enemyPool.length)].copyEnemy();
        }
        initGameState(1);
    }

    boolean checkEventBags(int _bagIndex) {
        if (_bagIndex < plots.length && _bagIndex >= 0) {
            bagIndex = _bagIndex;
            return checkEventBag(plots[bagIndex], 0);
        }
        return false;
    }

    /**
     * An entry is [task id, required index, next index, commands...]. Id -1 always runs from byte
     * 1. Otherwise it runs from byte 3 only when the task's index matches, and the index advances
     * first. Other negative ids are skipped.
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

    void startEvent(int _startIndex, byte[] _event) {
        if (_event[0] >= 0) {
            plotTaskId = _event[0];
        }
        curEventLength = _event.length;
        // curEvent must be at least as long as the longest event.
        System.arraycopy(_event, 0, curEvent, 0, curEventLength);
        initGameState(3);
        stopHeros();
        // Skips the header bytes. If they cover the whole event, it ends at once.
        nextRun(_startIndex);
    }

    void nextEvent(int _jumpNum) {
        byte[] _curEvent = plots[bagIndex][taskIndex];
        // Unless the current command is 66, the task index is set back to the entry's required
        // value.
        if (_curEvent[0] >= 0 && curEvent[0] != 66) {
            plotIndices[_curEvent[0]] = _curEvent[1];
        }
        // Zero ends the event. Other values jump that many entries within the bag.
        if (_jumpNum == 0) {
            endEvent();
        } else {
            _curEvent = plots[bagIndex][taskIndex += _jumpNum];
            if (_curEvent[0] < 0) {
                startEvent(1, _curEvent);
            } else {
                plotIndices[plotTaskId] = _curEvent[2];
                startEvent(3, _curEvent);
            }
        }
    }

    void endEvent() {
        // Only foot-tile bags (eventType 0) go on to the next entry. Focus, music and prompts are
        // restored only when nothing more runs.
        if (eventType != 0 || !checkEventBag(plots[bagIndex], ++taskIndex)) {
            focusRole = mapRoles[0];
            curEventLength = 0;
            checkActive();
            m.initMusic(musicId);
            checkTitlePrompt();
        }
    }

    boolean nextCmd(int _cmdLength) {
        cmdRunCount = -1;
        if (_cmdLength >= curEventLength) {
            endEvent();
            return false;
        }
        curEventLength -= _cmdLength;
        // Remaining commands shift to the front, so curEvent[0] is always the current command.
        System.arraycopy(curEvent, _cmdLength, curEvent, 0, curEventLength);
        // Drops a key press held over from the finished command so it does not also act on the
        // next one.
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
}
