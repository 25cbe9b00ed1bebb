package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
	M m;
	Graphics g;
	int gameState;
	int index;
	int counter;
	Anim moodAnim;
	static Anim[] heroAnim = new Anim[2];
	Anim []portraitAni;
	int mapId;
	byte[] dataLayer;
	int[] roleLayer;
	byte[] customMapData;
	MapRole[] mapRoles;
	int npcNum;
	int myMoney;
	int mapRow;
	int mapCol;
	MapRole curMapRole;
	int[] nightAlpha;
	int nightTimer;
	MapRole focusRole;
	int viewPortX;
	int viewPortY;
	int oldViewPortX;
	int oldViewPortY;
	int[] infoBarAlpha;
	byte[] curEvent;
	byte[][][] plots;
	String[] words;
	int cmdRunCount;
	Image plotImg;
	Anim plotAnim;
	int[] plotArgs;
	int argIndex;
	Anim mapMonsterAni;
	int eventType;
	byte plotTaskId;
	byte[] plotIndices;
	String[][] plotReminds;
	byte[][] plotGoods;
	int goodsEnoughRecord;
	int plotMapRemind;
	short plotLevRemind;
	int startX;
	int startY;
	int charIndex;
	int showState;
	FightRole[] heroPool;
	FightRole[] enemyPool;
	FightRole[] heros;
	FightRole[] enemies;
	boolean isHeroAct;
	int bonusExp;
	int bonusMoney;
	boolean isWin;
	boolean canLose;
	boolean noEscape;
	Anim deadAnim;
	int listBackX;
	int listBackY;
	int listBackH;
	int listCurRow;
	int listIndex;
	int listLength;
	StringBuffer infoBuffer;
	int messageType;
	int bigMapId;
	String[] goodsName;
	short[][] wearEquips;
	String[] skillName;
	String[] popMessage;

	/**
	 * Runs one frame of the current plot command. cmdRunCount counts frames within a command and
	 * is raised before any case runs, so the first-frame checks (cmdRunCount == 0) fire only when
	 * a command starts with the counter at -1.
	 */
	void runEvent() {
		// Outside app state 10 nothing runs and no frame is counted.
		if (m.appState != 10) {
			return;
		}
		cmdRunCount++;
		int _x, _y, _t;
		// curEvent[0] is the opcode and the later bytes are its operands. The value given to
		// nextRun is usually one more than the highest operand index read: case 29 reads
		// curEvent[1..5] and advances 6.
		switch (curEvent[0]) {
		case 0: // 选择分支
			if (!showDialog(curEvent[1], curEvent[2], curEvent[3], 4)) {
				nextRun(5);
			}
			break;
		case 1: // 分页对白
			// Pagination is built once, on the first frame only.
			if (cmdRunCount == 0) {
				m.initPageStrings(getWord(1), 208, 2);
			}
			drawScene();
			m.fillColorRect(0, 268, 240, 52, 0);
			g.setColor(0xffffff);
			m.drawPageStrings(16, 272, 24);
			if (m.IsKeyFire()) {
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
			// Arguments gathered by isArgAddEnd come in pairs, and only the first of each pair
			// picks the role to draw.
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
			// Rows that fit on screen, less two. With FONT_H 16 this gives 320 / 16 - 2 = 18.
			int MaxRow = (320 / m.FONT_H) - 2;
			if (cmdRunCount == 0) {
				charIndex = 0;
				m.counter = 0;
				m.initCurStrings(getWord(1), 200);
				// A single line is centred on x 120. Longer text starts at x 20.
				startX = m.curStringsNum == 1 ? 120 - M.FONT.stringWidth(m.curStrings[0])/2 : 20;
				// Centres the visible block on y 160. Three lines at FONT_H 16 give 160 - 24 =
				// 136.
				startY = 160 - Math.min(MaxRow, m.curStringsNum) * m.FONT_H / 2;
			}
			// State 2 means all text is shown. Fire, or 21 idle frames, ends the command.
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
			// Multi-line text indents its first line by two character widths.
			int _curIndex = charIndex, _lineCount = 0, _add = m.curStringsNum == 1 ? 0 : m.FONT_W * 2, _firstEnd = 0, _length = getWord(1).length();

			// Holding the key adds two characters per frame. Otherwise one character is revealed
			// every other frame.
			if (m.IsKeyHold(262176)) {
				m.counter += 2;
			} else if (cmdRunCount % 2 == 0) {
				m.counter++;
			}
			do {
				char ch = getWord(1).charAt(_curIndex);
				// Wraps on '\n' or when the line would pass 240 - 2 * startX. On a width wrap the
				// index steps back, so the character that did not fit is drawn again on the next
				// line.
				if (ch == '\n' || _add >= 240 - startX * 2) {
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
				// Once MaxRow lines are full, the next frame starts just after the first line's
				// end, so the text scrolls up one line.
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
			// Converts tile to pixel. x = 8 + col * 16 and y = 16 + row * 16, so row 3, col 5
			// gives (88, 64). The x value is stored first, and case 7 reads pairs as (x, y).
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
			plotAnim.update();
			if (!plotAnim.isPlay) {
				plotAnim = null;
				argIndex = 0;
				nextCmd(4);
			}
			break;
		case 8:// 屏幕闪烁
			int[] _colors = { 0xffffff, 0xff0000 };
			// Even frames fill with the colour, odd frames redraw the scene. It ends on frame 5.
			// curEvent[1] must be 0 or 1.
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
			m.initAppState(12);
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
			// drawPlotMessage returns true while the message is still up. The effect below is
			// applied once, on the frame it returns false. The amount is operand * 50, so 3 gives
			// +150.
			if (!drawPlotMessage(getHero(curEvent[1]).name + m.amendStr(M.infoStr[31 + curEvent[2]], curEvent[3] * 50))) {
				getHero(curEvent[1]).attribute[curEvent[2]] += curEvent[3] * 50;
				nextRun(4);
			}
			break;
		case 12:// 获取经验
			bonusExp = curEvent[2] * 50;
			if (!drawPlotMessage(M.infoStr[25] + bonusExp + M.infoStr[27])) {
				for (int i = 0; i < heroPool.length; i++) {
					// Operand 2 gives experience to every hero. Any other value gives it only to
					// the hero with that id.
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
			if (!drawPlotMessage(M.infoStr[25] + goodsName[curEvent[1] & 0xff]+ (curEvent[2] > 1 ? "×" + curEvent[2] : ""))) {
				increaseGoods(curEvent[1], curEvent[2]);
				nextRun(3);
			}
			break;
		case 15:// 获取金钱
			// The operand is read unsigned, so the most it can give is 255 * 50 = 12750.
			bonusMoney = (curEvent[1] & 0xff) * 50;
			if (!drawPlotMessage(M.infoStr[25] + bonusMoney + M.infoStr[26])) {
				myMoney += bonusMoney;
				nextRun(2);
			}
			break;
		case 16:// 伤好如初
			if (!drawPlotMessage(M.infoStr[80])) {
				for (int i = 0; i < heroPool.length; i++) {
					heroPool[i].resume(7, 100);
				}
				// Rebuilds the active list after healing, so revived heroes take part again.
				heros = getAliveRole(heroPool);
				nextRun(1);
			}
			break;
		case 17:// 进入事件地图
			moveRoleBack(0);
			// Saves the return point that case 18 restores. Each value is stored as a byte, so it
			// must fit in one.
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
			// While popSMS holds, the command returns without advancing and is tried again next
			// frame.
			if (mapId == 33 && curEvent[1] == 3 && plotIndices[0] == 15&& popSMS(6)) {
				return;
			}
			changeMap(curEvent[1], curEvent[2], curEvent[3]);
			break;
		case 20:// 敌人定义
			if (isArgAddEnd(2, true)) {
				enemyPool = new FightRole[argIndex];
				for (int i = 0; i < argIndex; i++) {
					// Enemy ids are negated for FightRole, one argument per enemy.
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
			// Moves past this command before the battle state is set up.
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
					// Ids are masked to unsigned before negation.
					enemies[i] = new FightRole(-(plotArgs[i] & 0xff));
					enemies[i].checkLevelUp(5);
				}
				argIndex = 0;
				nextCmd(2);
				// A fixed battle cannot be escaped.
				noEscape = true;
				initGameState(1);
				nextHeroAct();
			}
			break;
		case 26:// 战斗判断
			if (isWin) {
				nextRun(1);
			} else {
				// A lost battle jumps to event 1.
				nextEvent(1);
			}
			break;
		case 27: // 怪物NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[3], 1,	curEvent[2], curEvent[4], curEvent[5]), curEvent[6]);
			nextRun(7);
			break;
		case 28:// 动画NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[3], 2, curEvent[2], curEvent[4], curEvent[5]), curEvent[6]);
			nextRun(7);
			break;
		case 29:// 普通NPC
			addMapNpc(MapRole.createNpc(getWord(1), curEvent[2], 1, -1, curEvent[3], curEvent[4]), curEvent[5]);
			nextRun(6);
			break;
		case 30:// 删除NPC
			removeMapRole(curEvent[1]);
			nextRun(2);
			break;
		case 31:// 寻径移动/走到某点
			if (isArgAddEnd(4, isNextCmdArgEqual(4, 1) ? false : true)) {
				drawScene();
				counter = 0;
				// Arguments come in triples. counter holds how many roles are still moving, and
				// the command ends only when none are.
				for (int i = argIndex - 3; i >= 0; i -= 3) {
					if (moveRole(plotArgs[i], plotArgs[i + 1], plotArgs[i + 2], true)) {
						counter++;
					}
				}
				if (counter == 0) {
					argIndex = 0;
					nextRun(4);
				}
			}
			break;
		case 32:// 角色瞬移
			int _roleId = curEvent[1];
			if (mapRoles[_roleId] != null) {
				// The old cell is cleared before moving and the new one marked after. A null role
				// still uses 4 bytes.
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
			if (isArgAddEnd(4, isNextCmdArgEqual(4, 1) ? false : curEvent[3] == 0 ? false : true)) {
				// Actions are set once. The loop below returns early, keeping the command active,
				// while any role still has loops left and is playing.
				if (cmdRunCount == 0) {
					// 主角NPC 动作 循环次数
					for (int i = argIndex - 3; i >= 0; i -= 3) {
						mapRoles[plotArgs[i]].anim.setAction(plotArgs[i + 1], plotArgs[i + 2]);
					}
				}
				// The scene is redrawn only for several roles or when operand 3 is non-zero.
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
				heroPool[heroPool.length - 1].loadHero();
				m.closeRecordStore();
				changeWeapon(heroPool[heroPool.length - 1], wearEquips[curEvent[1]][0]);
			} catch (Exception ex) {
			}
			nextRun(2);
			break;
		case 36:// 离开小队
			// The new pool is one shorter. Exactly one hero must have id curEvent[1], or j runs
			// past tempPool.
			FightRole[] tempPool = new FightRole[heroPool.length - 1];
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
			// Tile targets come from 20 rows and 15 columns of 16 px, which is a 320 × 240 screen.
			int row = adaptViewPort(curEvent[1], mapRow, 20);
			int col = adaptViewPort(curEvent[2], mapCol, 15);
			drawScene();
			// Moves curEvent[3] pixels per frame, x before y, comparing whole tiles (>> 4). A step
			// of 0 never ends.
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
			viewPortY = adaptViewPort(curEvent[1], mapRow, 20) << 4;
			viewPortX = adaptViewPort(curEvent[2], mapCol, 15) << 4;
			// Makes the old viewport differ from the new one.
			oldViewPortX = viewPortX + 240;
			oldViewPortY = viewPortY + 320;
			nextRun(3);
			break;
		case 39:// 进入商店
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
				nextEvent(curEvent[2]);
			}
			break;
		case 41:// 列表选项
			if (isArgAddEnd(3, true)) {
				if (cmdRunCount == 0) {
					int _length = argIndex / 2;
					// Centres the list on y 160. Three items give h = 28 * 3 + 24 = 108 and y =
					// 106.
					int _h = (28 * _length + 24);
					int _y1 = 160 - _h / 2;
					initListUI(20, _y1, _h, _length, 28);
					initListDataInTurn(_length);
				}
				drawScene();
				m.drawSystemPromptBack(listBackX - 12, listBackY, listBackH);
				listIndex = m.moveIndexUoD(listIndex, listLength);
				drawListUI2();
				while (isDrawList()) {
					// Each pair is (word index, target event). Fire jumps to the selected pair's
					// event.
					M.drawBoundedStr(words[plotArgs[listCurRow * 2] & 0xff], listBackX + 24, getListItemArg(true), 0x24);
					listCurRow++;
				}
				if (m.IsKeyFire()) {
					argIndex = 0;
					nextEvent(plotArgs[listIndex * 2 + 1]);
				}
			}
			break;
		case 42:// 任务分支
			// Continues if task curEvent[1] has reached stage curEvent[2]. Otherwise it jumps.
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
				// Grows both rows of plotReminds by one and appends words 1 and 2.
				plotReminds = new String[2][_length + 1];
				for (int i = 0; i < 2; i++) {
					System.arraycopy(_temp[i], 0, plotReminds[i], 0, _length);
					plotReminds[i][_length] = getWord(i + 1);
				}
				if (_length > 15) {
					plotReminds[0][_length - 1] += M.infoStr[130];
				}
				_temp = null;
				plotMapRemind = curEvent[3];
				nextRun(4);
			}
			break;
		case 44:// 随机分支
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
			eventType = -1;
			endEvent();
			break;
		case 48:// 呼出菜单
			if (cmdRunCount == 0) {
				initMenuState(1);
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
			// One more character shows each frame. The command ends on the frame after the last
			// character.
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
			// The cell index is row * mapCol + col.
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
			g.setClip(0, 160, 240, 100);
			g.setColor(0xff0000);
			_x = 120 - (m.FONT_W * 7 / 2);
			// Captions rise 2 px per frame inside the 160..260 clip. They end after 100 frames or
			// while the key is held.
			_y = 260 - ++index * 2;
			M.setStrDecorate(0xb2e05e, 0x012f3e);
			for (int i = 0; i < m.curStringsNum; i++) {
				M.drawBoundedStr(m.curStrings[i], _x, (_y + i * 24), 0);
			}
			if (m.IsKeyHold(262176) || index > 100) {
				index = 0;
				nextRun(2);
			}
			break;
		case 58:// 移动触发角色
			curMapRole = mapRoles[curEvent[1]];
			clearRoleLocation(curEvent[1]);
			curMapRole.initRowCol(curEvent[2], curEvent[3]);
			if (curMapRole == (focusRole)) {
				resetViewPort();
			}
			// Puts the role on the viewport's bottom row, clamped to the last map row, at the
			// first free column scanning right. If no column is free, _col ends at mapCol.
			int _row = Math.min((viewPortY >> 4) + 20, mapRow - 1);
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
			// Roles 0 and 1 are kept. Removal starts at index 2.
			for (int i = 2; i < npcNum; i++) {
				clearRoleLocation(i);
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
				// Role 1 also gets row -1.
				mapRoles[1].row = -1;
			}
			nextRun(2);
			break;
		case 62:// 抚摸
			if (cmdRunCount == 0) {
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
			// Moves 24 px per frame, so 10 frames cover the 240 px width.
			_x = cmdRunCount * 24;
			m.fillColorRect(_x - 240, 0, 240, 320, 0);// 上
			m.fillColorRect(_x + 4, 0, 8, 320, 0);// 实
			m.fillColorRect(_x + 20, 0, 4, 320, 0);// 虚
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
			m.fillColorRect(_x - 24, 0, 4, 320, 0);
			m.fillColorRect(_x - 12, 0, 8, 320, 0);
			m.fillColorRect(_x, 0, 240, 320, 0);// 黑
			if (cmdRunCount >= 10) {
				nextCmd(1);
			}
			break;
		case 69:// 检测银子
			// The cost is operand * 50. Money is taken only if enough is held, and otherwise the
			// command jumps.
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
			// index runs 8 stages of 30 frames each. cmdRunCount is reset by hand at the end of
			// each stage.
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
					// The shift binds after the arithmetic, so the whole value becomes the alpha
					// byte. Stage 6 fades in over its first 10 frames.
					m.setAlphaBack(infoBarAlpha, (10 - cmdRunCount) * 255/10 << 24);
					m.fillAlphaScreen(infoBarAlpha);
				}
				break;
			}
			if (cmdRunCount >= 20) {
				// Fades out over frames 20..30. Frame 25 gives 5 * 255 / 10 = 127.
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
				// Values 0 and 1 clone a hero animation. Larger values build a role animation.
				if (curEvent[2] <= 1) {
					curMapRole.initAnim(heroAnim[curEvent[2]].clone());
				} else {
					curMapRole.initAnim(Anim.createRoleAnim(curEvent[2], 0));
				}
				curMapRole.anim.setActionCircle(curMapRole.direction);
				// With operand 3 at 0, the death animation plays with the role off the grid, and
				// the role is marked again when it ends.
				if (curEvent[3] == 0) {
					deadAnim.setActionOnce(0);
					clearRoleLocation(curEvent[1]);
				}
			}
			if (curEvent[3] == 0) {
				drawScene();
				translateToViewPort();
				deadAnim.paintUpdate(curMapRole.p.x, curMapRole.p.y);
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
				_images[i].transpancy(curEvent[2]);
			}
			nextRun(3);
			break;
		}
		case 73:// 角色闪烁
			if (isArgAddEnd(2, true)) {
				for (int i = 0; i < argIndex; i++) {
					// Even frames clear the roles and odd frames mark them. It ends on frame 7,
					// which is odd, so the roles end up marked.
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
			// With no caption, the image sits lower.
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

			g.setClip(0, _y + 140, 240, 112);
			g.setColor(0xffffff);
			// Scrolls 2 px per frame, or 3 with the key held. It ends at index 240 or on fire.
			m.drawCurStrings(20, 320 - ++index * 2, m.FONT_H);
			if (m.IsKeyHold(262176)) {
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
				// Subtraction clears only this task's bit while that bit is set.
				goodsEnoughRecord -= (1 << plotTaskId);
				infoBuffer.setLength(0);
				infoBuffer.append(M.infoStr[132]);
				byte[] _needGoods = plotGoods[plotTaskId];
				for (int k = 0; k < _needGoods.length; k += 2) {
					infoBuffer.append(goodsName[_needGoods[k] & 0xff] + "×"
							+ _needGoods[k + 1] + "，");
					decreaseGoods(_needGoods[k], _needGoods[k + 1]);
				}
				// Drops the trailing separator, so at least one goods pair is needed.
				infoBuffer.deleteCharAt(infoBuffer.length() - 1);
				popMessage(infoBuffer.toString());
				plotGoods[plotTaskId] = new byte[0];
				nextRun(2);
			} else {
				nextEvent(curEvent[1]);
			}
			break;
		case 83: {// 结尾处理
			if (plotIndices[0] == 41 && popSMS(7)) {
				plotIndices[0] = 40;
				return;
			}
			if (plotIndices[0] == 62 && popSMS(8)) {
				return;
			}
			m.fillBlackScreen();
			g.setColor(0xffffff);
			if (cmdRunCount >= 36) {
				// Fades between frames 36 and 46. Frame 41 gives 5 * 255 / 10 = 127.
				_t = (46 - cmdRunCount) * 255 / 10;
				g.setColor((_t << 16) | (_t << 8) | _t);
			}
			// The line grows 20 px per frame to 160 px, which takes 8 frames.
			g.drawLine(40, 160, 40 + Math.min(cmdRunCount * 20, 160), 160);
			if (cmdRunCount > 10) {
				g.setClip(0, 0, 240, 160);
				M.drawString(getWord(1), 120, 160 - Math.min((cmdRunCount - 10) * 3, m.FONT_H),	17);
			}
			if (cmdRunCount > 18) {
				g.setClip(0, 160, 240, 160);
				M.drawString(getWord(2), 120, 161 + Math.min((cmdRunCount - 18) * 3, m.FONT_H),	33);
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
				// Repaints before the blocking save so the message shows during it.
				gameState = 99;
				m.fillBlackScreen();
				drawSystemMessage(M.infoStr[12]);
				m.forceRepaints();
				saveGame();
				m.fillBlackScreen();
				drawSystemMessage(M.infoStr[13]);
				m.forceRepaints();
				m.pause(1200);
				gameState = 3;
				nextRun(1);
			}
			if (m.IsKeyCancel()) {
				nextRun(1);
			}
			break;
		case 85:// 爆炸
			drawScene();
			translateToViewPort();
			// Tile centre (x = col * 16 + 8) and foot (y = row * 16 + 15).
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
			for (int i = 0; i < plots[0].length; i++) {
				byte[] _curEvent = plots[0][i];
				if (_curEvent[0] == -1 && _curEvent[1] == 22) {
					// Matching entries hold (22, a, b) triples after the -1 marker, the same
					// operands case 22 reads.
					for (int j = 1; j < _curEvent.length; j += 3) {
						addMapRole(MapRole.createMonster(mapMonsterAni.clone(), _curEvent[j + 1], _curEvent[j + 2]));
					}
				}
			}
			nextRun(1);
			break;
		case 89:// 等级提示
			if (messageType == 2) {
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
			int _temp = (1 << curEvent[2]);
			// && binds before ||. Operand 1 at 0 matches any progress. The prompt is skipped if
			// already given (one bit per curEvent[2] in a short) or if the head hero's level is
			// above the threshold.
			if (curEvent[1] != 0 && curEvent[1] != plotIndices[0]
					|| (plotLevRemind & _temp) != 0 || heroPool[0].level > curEvent[3]) {
				nextRun(4);
				break;
			}
			m.ClearKey();
			plotLevRemind |= _temp;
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
			} else {
				nextRun(5);
			}
			break;
		case 91:// 标题
			m.fillBlackScreen();
			_t = 255;
			// Fades in over frames 0..10, holds, then fades out over 20..30. Frame 5 gives grey
			// 127.
			if (cmdRunCount >= 20) {
				_t = (30 - cmdRunCount) * 255/10;
			} else if (cmdRunCount <= 10) {
				_t = cmdRunCount * 255/10;
			}
			g.setColor((_t << 16) | (_t << 8) | _t);
			M.drawString(getWord(1), 120, 160 + m.FONT_H / 2, 33);
			if (cmdRunCount > 30) {
				nextRun(2);
			}
			break;
		case 92:// 标题+结尾
			m.fillBlackScreen();
			_t = 255;
			if (cmdRunCount >= 20) {
				_t = (30 - cmdRunCount) * 255/10;
			} else if (cmdRunCount <= 10) {
				_t = cmdRunCount * 255/10;
			}
			g.setColor((_t << 16) | (_t << 8) | _t);
			M.drawString(getWord(1), 16 + cmdRunCount * 2, 155, 0x24);
			M.drawString(getWord(2), 208 - cmdRunCount * 2, 160 + 5, 0x18);
			if (cmdRunCount > 30) {
				nextRun(3);
			}
			break;
		case 93:// 夜晚效果
			nightTimer = curEvent[1] * 10;
			// A timer of 0 removes the tint.
			m.setAlphaBack(nightAlpha, nightTimer == 0 ? 0 : 0x66000000);
			nextRun(2);
			break;
		}
	}
}
