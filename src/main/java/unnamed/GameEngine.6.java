package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏引擎。
 */
public final class GameEngine implements WMANotify {


    M m;
    Graphics g;

    // 主系统引擎参数
    int gameState; // 游戏进程，游戏内（战斗等）游戏状态作为二级状态
    int index; // 界面索引
    int counter; // 中断计时器

    // 用户图片资源
    static MyImage[] uiNumImg = new MyImage[5]; // 数值相关的位图资源，0等级，2经验值

    // 通用动画
    Anim[] portraitAni; // 头像动画
    MyImage stateIconImg; // 角色状态图标
    Anim captionAni; // 标题字动画

    // 战斗UI
    Anim battleOptionAni; // 战斗选项动画

    // 战斗引擎参数
    FightRole[] heroPool; // 本关固定的全部英雄，战斗结束后据此分配经验值
    FightRole[] heros; // 当前仍存活的英雄
    FightRole[] enemies;
    FightRole[] fightRoles;
    int fightRolesLength;
    FightRole actRole; // 当前行动角色
    FightRole showRole;
    FightRole[] targetRoles;
    FightRole[] targetPool;
    boolean isHeroAct;
    int roleIndex; // 角色行动索引
    boolean isAutoFight;
    String battleMessage;
    int bonusExp;
    Anim[] bonusBoxAnims;
    String[] battleBonusStr;
    int[] oldLevelData; // 获取经验值之前已学会的技能数
    // 攻击效果参数
    int attackType;
    boolean isChaos;
    boolean canLose;
    int itemHistory[]; // 存储上一次的使用道具记录
    int[] skillHistory;// 存储上一次的使用技能记录

    // 常用的战斗参数
    int battleState; // 战斗状态，战斗内的流程状态
    Image battleBackImg; // 背景图片
    Anim effectAnim;
    Anim sEffectAnim;
    Anim hitAnim, deadAnim;
    boolean isAnimMirror;
    int battleAnimId;
    boolean isDrawSkillPrelude;

    // 定义几个常用参数
    int listBackX; // 列表框的布局
    int listBackY;
    int listBackH;
    int listCurRow;
    int listIndex; // 列表索引
    int listLength; // 列表总长度
    int selectedId; // 当前选中的列表项ID
    String listItemInfo;
    StringBuffer infoBuffer;

    // 道具列表参数
    int tabIndex; // 道具列表标签页索引
    int goodsTab;
    int[] tabData;

    // 战斗命令参数
    int optionIndex;
    Anim ballWeapon; // 球形武器动画
    int[] targets;
    int effectType, effectScope, effectPower; // 效果类型

    // 战斗数据与系统背包数据复用
    String[] goodsName;
    byte[][] goodsAmount; // 道具剩余总数
    byte[] itemProperty;
    String[] skillName; // 角色技能
    byte[] skillProperty;
    String[] popMessage; // 提示信息

    // 战斗指令生效
    void controlBattle() {
        // The auto-fight key is checked before the state switch so one press cancels auto mode in
        // any battle state. Clearing the key stops state -2 from reading the same press and
        // switching auto mode back on.
        if (m.IsKeyDown(1) && isAutoFight) { // 自动战斗时再按一次取消自动战斗
            isAutoFight = false;
            m.ClearKey();
        }
        switch (battleState) {
            case -2: // 选择行动英雄
                updateIndicator();
                // This loops until it lands on a hero whose action is not over. nextHeroAct only
                // enters state -2 after finding such a hero, so the loop has one to stop on.
                do {
                    roleIndex = m.moveIndexUoD(roleIndex, heros.length);
                    actRole = heros[roleIndex];
                    showRole = actRole;
                } while (actRole.isActionOver);
                actRole.isSelected = true;
                if (m.IsKeyFire()) {
                    // 进入指令选择
                    initBattleState(-1);
                }
                if(m.IsKeyDown(1)) { // 打开自动战斗开关
                    isAutoFight = true;
                    m.ClearKey();
                }
                // In auto mode every hero's turn becomes a normal attack without waiting for
                // input.
                if (isAutoFight) {
                    initBattleState(4);
                    normalAttack();
                }
                break;
            case -1: // 各动作选择
                int _keyDirection = m.getKeyHoldDirection();
                if (_keyDirection >= 0) { // 方向键直接选择对应选项
                    confirmOption(_keyDirection);
                }
                if (m.IsKeyFire()) {
                    confirmOption(4); // 确认键选择普通攻击
                }
                if (m.IsKeyCancel()) {
                    initBattleState(-2);
                }
                break;
            case 0:
            case 2: // 特殊技能选择，选择目标对象
                if (moveListIndex()) {
                    // 跳过不可用的技能
                    if (checkSkillCanUse()) {
                        // The list position is stored by hero id, so each hero reopens the skill
                        // list where it last left off. skillHistory must be sized to cover every
                        // hero id.
                        skillHistory[actRole.id] = listIndex;
                        // 选择目标对象
                        if (getActTarget(skillProperty[selectedId])) {
                            initBattleState(5);
                        }
                    }
                    // Leaving here after a confirmed selection skips the cancel check in the same
                    // frame.
                    break;
                }
                if (m.IsKeyCancel()) {
                    initBattleState(-1);
                }
                break;
            case 1:
                if (actRole.isActionOver) {
                    nextHeroAct();
                } else if (!effectAnim.isPlay) {
                    clearEffectAnim();
                    endBattle();
                }
                break;
            case 3:
                if (moveTabIndex()) { // 切换道具标签页
                    initBagListData();
                }
                if (moveListIndex()) {
                    itemHistory[0] = tabIndex;
                    itemHistory[1] = listIndex;
                    // getActTarget runs first, so effectType already describes the chosen item. An
                    // item of type 5 also needs canEscapeBattle to pass.
                    if (getActTarget(itemProperty[selectedId]) && (effectType != 5 || canEscapeBattle())) {
                        initBattleState(5);
                    }
                }
                if (m.IsKeyCancel()) {
                    initBattleState(-1);
                }
                break;
            case 5:
                // 选择目标对象
                updateIndicator();
                chooseTarget();
                if (isHeroAct && effectType < 11) {
                    showRole = targetRoles[0];
                }
                // The confirm key does nothing while noNeedResume reports so for the chosen
                // targets.
                if (m.IsKeyFire() && !noNeedResume(targetRoles, true)) {
                    switch (optionIndex) {
                        case 3:
                            // The item is removed from the bag before its effect runs.
                            decreaseGoods(selectedId, 1);
                            useItem();
                            break;
                        case 0:
                        case 2:
                            // The skill cost is taken only when isSmsEnabled(9) is false. Special
                            // skills take it from power pool 2 and other skills from pool 1,
                            // before the skill starts.
                            if (!isSmsEnabled(9)) {
                                actRole.changePower(isSkillSpecial(selectedId) ? 2 : 1, -getSkillSpend());
                            }
                            useSkill();
                            break;
                        case 4:
                            normalAttack();
                            break;
                        default:
                            break;
                    }
                    // The option is reset once the action has been issued. The break skips the
                    // cancel check below.
                    optionIndex = -1;
                    break;
                }
                if (m.IsKeyCancel()) { // 回退到对应的选择界面
                    showRole = actRole;
                    // Option 4 (normal attack) has no list of its own, so cancel goes back to the
                    // option menu (-1). Options 0, 2 and 3 go back to the list state with the same
                    // number.
                    battleState = (optionIndex == 4) ? -1 : optionIndex;
                }
                break;
            case 10: // 近程攻击
                if (actRole.actionState == 12) {
                    if (actRole.isMoveDone()) {
                        if (attackType == 0) {
                            // The dodge step is subtracted here and added back in state 13. Both
                            // must use the same getMissStep value so the target returns to its old
                            // x.
                            targetRoles[0].x -= targetRoles[0].getMissStep(); // 闪避移动
                        }
                        actRole.setAttackAction(Math.abs(battleAnimId));
                    }
                } else if (actRole.actionState == 13) {
                    if (attackType == 0) {
                        targetRoles[0].x += targetRoles[0].getMissStep(); // 闪避复位
                        initBattleState(16);
                    } else {
                        initBattleState(13);
                    }
                    // The attacker has moved, so roles are re-sorted by destY to keep the drawing
                    // order right.
                    sortFightRoles(0, fightRolesLength - 1);
                    clearEffectAnim();
                }
                break;
            case 11: // 特殊攻击
            case 12:
                if (!effectAnim.isPlay) {
                    clearEffectAnim();
                    initBattleState(13);
                }
                break;
            case 13: { // 战斗值统计
                boolean isEnd = true;
                int i;
                // The tally waits until no target is still drawing its damage number.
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
                            initBattleState(22);
                            return;
                        }
                    } else { // 目标为英雄
                        // The list is rebuilt from heroPool, not from heros, so it always holds
                        // every hero still alive.
                        heros = getAliveRole(heroPool); // 重新获取存活的英雄列表
                        if (heros.length == 0) {
                            initBattleState(31);
                            return;
                        }
                    }
                    initBattleState(16);
                }
                break;
            }
            case 16:
                if (actRole.actionState == 13) {
                    break;
                } else if (actRole.effectData[2] == 3) {
                    // Poison applies once per turn, when valueIndex is 0. The state then waits
                    // until the number has been drawn. Damage is attribute[0] / 10, so 250 gives
                    // 25, and any value below 10 gives 0.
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
                            initBattleState(31);
                        } else {
                            nextHeroAct();
                        }
                    }
                } else { // 敌人行动
                    if (actRole.checkState()) {
                        nextEnemyAct();
                    } else {
                        enemies = getAliveRole(enemies);
                        // targetRoles is replaced so state 22 plays the death animation on the
                        // acting enemy.
                        targetRoles = new FightRole[]{actRole}; // 死亡动画按targetRoles播放
                        initBattleState(22);
                    }
                }
                break;
            case 22: // 角色死亡动画
                if (!deadAnim.isPlay) {
                    // 敌人全灭
                    if (enemies.length == 0) {
                        initBattleState(30);
                        break;
                    }
                    // When the dead role is the one acting, play moves straight to the next actor.
                    // Otherwise state 16 finishes the actor's end of turn.
                    if (actRole == targetRoles[0]) {
                        if (isHeroAct) {
                            nextHeroAct();
                        } else {
                            nextEnemyAct();
                        }
                    } else {
                        initBattleState(16);
                    }
                }
                break;
            case 30: // 战利品
                if (!isWinActionOver()) return;
                if (index == 1 && bonusExp > 0) { // 逐步分配经验值
                    // Each step hands out one eighth of the remaining experience, at least 8 and
                    // never more than is left. 100 gives 12, 30 gives 8, and 5 gives 5.
                    int _add = Math.min(Math.max(bonusExp >> 3, 8), bonusExp); // 每次1/8，最少8
                    for (int i = 0; i < heros.length; i++) {
                        // The step is also capped at the smallest gap to the next level among
                        // living heroes. If one hero needs only 3 more, everyone gets 3, so no
                        // step passes a level boundary.
                        _add = Math.min(heros[i].getLevBound() - heros[i].exp, _add); // 单次不越过升级所需经验
                    }
                    bonusExp -= _add;

                    // Experience goes through heroPool so i matches the 80 px column each hero is
                    // drawn in. Dead heroes are skipped.
                    for (int i = 0; i < heroPool.length; i++) {
                        if (heroPool[i].actionState == 15) { // 已阵亡的英雄不获得经验值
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
                            // gameState 99 holds while this blocking loop repaints and pauses
                            // directly. It is set back to 1 afterwards.
                            gameState = 99;
                            for (int t = 0; t < 8; t++) {
                                // 经验条闪烁
                                g.setClip(0, listBackY + 88, 240, 20);
                                // Even passes draw a full bar and odd passes an empty one. 8
                                // passes of 60 ms make about half a second of flashing.
                                drawPowerBar(3, (t % 2 == 0) ? _maxExp * 1 : 0, _maxExp, _maxExp, listBackX + 80 * i, listBackY + 88, 74);
                                m.forceRepaints();
                                m.pause(60);
                            }
                            m.resetClip();
                            // exp is set to the level bound only so the bar shows full during the
                            // animation. It is restored before addExp, so addExp works from the
                            // real value.
                            heroPool[i].exp = _maxExp;
                            while (effectAnim.isPlay) {
                                drawBattle();
                                effectAnim.paintUpdate(listBackX + 80 * i - 4, listBackY + 88);
                                m.forceRepaints();
                                m.pause(60);
                            }
                            gameState = 1;
                            heroPool[i].exp = _curExp;
                            heroPool[i].addExp(_add); // 真实的升级
                            // 学会技能提示
                            if (oldLevelData[i] < heroPool[i].skills.length) {
                                infoBuffer.setLength(0);
                                infoBuffer.append(heroPool[i].name);
                                for (int j = oldLevelData[i]; j < heroPool[i].skills.length; j++) {
                                    infoBuffer.append(M.infoStr[28]);
                                    infoBuffer.append(skillName[heroPool[i].skills[j]]);
                                    oldLevelData[i]++;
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

                    // Index 0 shows the loot list and index 1 the experience screen. Reaching 2
                    // ends the battle. The timeout is listLength times 12 frames, or times 6 in
                    // auto mode.
                    if (m.IsKeyFire() || ++counter > listLength * (isAutoFight ? 6 : 12)) {
                        counter -= heros.length * (isAutoFight ? 6 : 12);
                        index++;
                        if (index >= 2) {
                            clearEffectAnim();
                            index = 0;
                            endBattle();
                        }
                    }
                }
                break;
            case 31:
                if (!captionAni.isPlay) {
                    // 允许失败的战斗
                    if (canLose) {
                        // When losing is allowed, each hero's power[0] is set to 1 before
                        // checkState and the battle ends.
                        for (int i = 0; i < heroPool.length; i++) { // 复活
                            heroPool[i].power[0] = 1;
                            heroPool[i].checkState();
                        }
                        endBattle();
                    }
                    if (m.IsKeyFire()) {
                        m.initAppState(12);
                    }
                }
                break;
        }
    }

    // 绘制战斗场景
    void drawBattle() {
        drawBattleBasicScene();
        switch (battleState) {
        	case -3:
        		// The caption plays first. Once drawCaption returns false, the side whose turn it
        		// is starts acting.
        		if(!drawCaption()) {
        			if(isHeroAct) {
        				nextHeroAct();
        			}else {
        				nextEnemyAct();
        			}
        		}
        		break;
            case -1:
                if (!battleOptionAni.isPlay) {
                    battleOptionAni.setActionCircle(1);
                }
                battleOptionAni.paintUpdate(actRole.x - 20, actRole.y - 20);
                break;
            case 0:
            case 2:
                m.drawTitle(M.uiStr[battleState == 2 ? 12 : 79]);
                m.drawSystemPromptBack(32, 48, 160); // 技能选择
                drawBatttleColName(31);
                drawListUI1();
                while (isDrawList()) {
                    drawListItem(skillName[selectedId], getSkillSpend(), isSkillCanUse());
                }
                drawSkillInfo();
                break;
            case 1:
                if (actRole.isActionOver) {
                    // While the actor is still busy, this case falls through and draws the skill
                    // animation like states 11 and 12.
                    break;
                }
            case 11:
            case 12: // 对目标播放技能动画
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
                        if (effectAnim.isAggressive()) {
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
            case 3:
                m.drawTitle(M.uiStr[tabData[tabIndex]]);
                m.drawArrowLR(66, 37);
                m.drawSystemPromptBack(32, 48, 160); // 道具选择
                drawBatttleColName(32);
                drawListUI1();
                while (isDrawList()) {
                    drawListItem(goodsName[selectedId], goodsAmount[goodsTab][listCurRow]);
                }
                drawGoodsInfo();
                break;
            case 5:
                if (targetPool == enemies) {
                    // 显示每个目标的生命条
                    for (int i = 0; i < targetRoles.length; i++) {
                        int _x = targetRoles[i].x - 36;
                        int _y = targetRoles[i].getTop() - 6;
                        m.fillColorRect(_x + 15, _y, 56, 4, 0x2A0E0E); // 边框
                        m.fillColorRect(_x + 16, _y + 1, 54, 2, 0x68284D); // 底色
                        // Width is destPower[0] * 54 / attribute[0], multiplied first so integer
                        // division keeps precision. 30 of 120 gives 13 px.
                        m.fillColorRect(_x + 16, _y + 1, targetRoles[i].destPower[0] * 54 / targetRoles[i].attribute[0], 2, 0xFFB132); // 按目标生命值绘制
                    }
                    // 显示目标名称或作用范围
                    battleMessage = (effectScope == 0) ? targetRoles[0].name : M.infoStr[64 + effectScope];
                    drawBattleMessage();
                }
                break;
            case 10:
                if (actRole.actionState == 12 && battleAnimId < 0) {
                    drawBattleMessage();
                }
                if (actRole.actionState == 9) {
                    if (attackType == 0) {
                        // index advances the dodge drawing and is reset to 0 in state 13.
                        targetRoles[0].drawMiss(++index);
                    } else if (attackType == 2) {
                        targetRoles[0].drawBomb();
                        if (actRole.anim.isAggressive()) {
                            targetRoles[0].newEffectValue();
                            drawBreakEffect(targetRoles[0].x, targetRoles[0].y - 30);
                        }
                    } else {
                        if (actRole.anim.isAggressive()) {
                            // Animation -20 applies the effect on the hit frame instead of playing
                            // the hit animation.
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
            case 13:
                if (attackType == 2) {
                    targetRoles[0].drawBomb();
                } else {
                    for (int i = 0; i < targetRoles.length; i++) {
                        targetRoles[i].drawEffectValue();
                    }
                }
                break;
            case 16:
                actRole.drawEffectValue();
                break;
            case 22:
                for (int i = 0; i < targetRoles.length; i++) {
                    if (targetRoles[i].actionState == 15) {
                        deadAnim.paint(targetRoles[i].x, targetRoles[i].y);
                    }
                }
                deadAnim.update();
                break;
            case 30:
                if (!isWinActionOver()) break;
                m.drawTitle(M.uiStr[77 + index]); // 战果或经验值
                m.drawSystemPromptBack(listBackX - 12, listBackY - 16, listBackH + 32);
                if (index == 0) {
                    drawListUI2();
                    while (isDrawList()) {
                        M.drawBoundedStr(battleBonusStr[listCurRow], listBackX + 24, getListItemArg(true), 36);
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
                        M.drawNumImg(uiNumImg[2], heroPool[i].actionState == 15 ? 0 : bonusExp, _x + 60, listBackY + 64);
                        drawPowerBar(3, heroPool[i].exp, heroPool[i].getLevBound(), heroPool[i].getLevBound(), _x, listBackY + 88, 74);
                        _x += 80;
                    }
                }
                break;
            case 31:
                if (!drawCaption()) {
                    drawSystemMessage(M.infoStr[119]);
                }
                break;
        }
        drawBattleBasicUI();
    }

    // 绘制公共的战斗场景
    void drawBattleBasicScene() {

        // The screen shakes on the hit frame of animation -24 or 86. Each axis moves 2 - 4 * r
        // pixels, which is 2 or -2 when r is 0 or 1. drawBattleBasicUI resets the offset.
        if (battleAnimId == -24 && actRole.anim.isAggressive()
                || battleAnimId == 86 && effectAnim.isAggressive()) { // 震屏
            M.vibrate(200);
            g.translate(2 - M.getRandom(2) * 4, 2 - M.getRandom(2) * 4);
        }
        // 背景
        if (battleAnimId == -23 || battleAnimId == 81) {
            m.fillBlackScreen();
        } else {
            // The background is drawn one pixel up and left.
            g.drawImage(battleBackImg, -1, -1, 0);  //此处为背景偏移一个像素
        }
        // 绘制人物
        for (int i = 0; i < FightRole.abnormalAnims.length; i++) {
            FightRole.abnormalAnims[i].update();
        }
        for (int i = 0; i < fightRolesLength; i++) {
            // Negative ids are enemies. A dead enemy draws its treasure box from the slot at its
            // positionId.
            if (fightRoles[i].id < 0) { // 敌人，死亡后显示宝箱动画
                if (fightRoles[i].actionState == 15) {
                    bonusBoxAnims[fightRoles[i].positionId].paintUpdateIfPlay(fightRoles[i].x, fightRoles[i].y);
                    continue;
                }
            } else if (battleState == 1 && !actRole.isActionOver && !isDrawSkillPrelude) {
                continue;
            }
            fightRoles[i].drawRole();

            if (fightRoles[i].id == 1) {
                ballWeapon.paintUpdate(fightRoles[i].x, fightRoles[i].y);
            }
        }
    }

    /**
     * 绘制战斗界面的顶层UI：自动战斗提示、角色气槽、头像和状态图标。
     */
    void drawBattleBasicUI() {
        // The shake offset is cleared so the UI stays fixed.
        m.resetTranslate();
        if (isAutoFight) {
            // The auto-fight text shows for 4 of every 8 frames.
            if (M.timer % 8 > 3) {
                M.drawBoundedStr(M.infoStr[134], 224, 248, 40, 0xB2E05E, M.timer % 2 == 0 ? 0 : 0x012F3E);
            }
        } else if (battleState == -2) {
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
                // Slot 2 picks its icon from its effect value minus one. Other slots use icon 5 +
                // i. A poison value of 3 shows icon 2.
                stateIconImg.drawImage(i == 2 ? showRole.effectData[i] - 1 : 5 + i, 212, 260 + i * 20, 0, 0);
            }
        }
    }

    // 人物按destY排序
    void sortFightRoles(int left, int right) {
        // This swap sort puts roles in ascending destY order, so roles lower on screen are drawn
        // later and overlap the ones above them.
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
        M.drawString(battleMessage, 120, 22, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // 确认选项
    void confirmOption(int _option) {
        // 处于该状态时不能选择选项2
        if (_option == 2 && actRole.effectData[2] == 5) {
            popMessage(M.infoStr[82]);
        } else {
            optionIndex = _option;
            battleOptionAni.setActionOnce(2 + optionIndex); // 选项动画
            m.forceRepaints();
            // This blocks for 200 ms so the highlighted option stays visible before the state
            // changes.
            m.pause(200); // 停顿一下表示确认
            initBattleState(optionIndex);
            listItemInfo = null;
            m.playSound(1);
        }
    }

    // 选择目标
    void chooseTarget() {
        for (int i = 0; i < targets.length; i++) {
            // Each target slot moves over targetPool on its own. targetRoles must be at least as
            // long as targets.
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
        // Order is kept. The input array itself is returned when nobody is dead, and callers
        // compare lengths or references against it.
        int _length = 0;
        for (int i = 0; i < _source.length; i++) {
            if (_source[i].actionState != 15) {
                _length++;
            }
        }
        if (_length == _source.length) {
            return _source;
        } else {
            FightRole[] _temp = new FightRole[_length];
            for (int i = 0, j = 0; i < _source.length; i++) {
                if (_source[i].actionState != 15) {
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
        // Turn order follows the heros array. When every hero is done, roleIndex becomes -1 and
        // checkChaos takes over.
        for (int i = 0; i < heros.length; i++) {
            if (!heros[i].isActionOver) {
                roleIndex = i;
                actRole = heros[i];
                initBattleState(-2);
                return;
            }
        }
        // 所有英雄行动完毕
        roleIndex = -1;
        checkChaos();
    }
}
