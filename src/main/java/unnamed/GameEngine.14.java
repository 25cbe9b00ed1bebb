package unnamed;

import com.sina.utils.wma.WMANotify;
import com.sina.utils.wma.WMASender;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
	M m;
	Graphics g;
	int gameState;
	int index;
	static MyImage raceImg;
	static Image[] shadowImg = new Image[6];
	int mapId;
	int myMoney;
	byte[] curEvent;
	int curEventLength;
	byte[] plotIndices;
	FightRole[] heroPool;
	FightRole[] heros;
	int bonusMoney;
	int listBackX;
	int listBackY;
	int listBackW;
	int listBackH;
	int listRowNum;
	int listY;
	int listCurRow;
	int listOffset;
	int listIndex;
	byte[] listData;
	int listLength;
	int selectedId;
	String listItemInfo;
	int listRowSpace;
	int messageType;
	byte[] BookOption;
	int menuState;
	byte[] MenuOption;
	int destIndex;
	boolean isSaveGame;
	String[] goodsName;
	short[] tabStart;
	short[][] equipProperty;
	byte[] weaponImg;
	byte[][] forgeList;
	int angleLevel;
	int angleMastery;
	String angleTitle;
	byte[][] rodData;
	int rodId;
	byte[] curRod;
	int bookState;
	int openNum;
	int totalNum;
	Anim curMonsterAnim;
	byte[] monsterMapsRecord;
	byte[] monsterGoodsRecord;
	String[] monsterName;
	byte[] monsterRace;
	byte[][] monsterMaps;
	byte[][] monsterGoods;
	String[] mapNames;
	int weaponRecord;
	Anim weaponAnim;
	int titleRecord;
	int oldTitleRecord;
	String[] titleName;
	String[] titleInfo;
	short[] titleCounter;
	String[] popMessage;
	int popIndex;
	String[] smsStr;
	String[] smsUIStr;
	int smsType;
	byte[] sendCounter;
	byte[] sendNeed;
	byte[] bonusCounter;
	byte[] bonusMax;
	int hasPopSMS;
	String sendnum;
	String sendcontex;
	int smsState;
	String yichaTip;
	int sendResult;
	WMASender smsSender;
	int lastGameState;
	byte[] oldListData;
	int[] oldListState;

	void drawBook() {
		// draw the current book page
		m.drawBackTexture();
		// The tens digit of bookState picks the page, and the units digit picks list (0) or detail
		// (1).
		m.drawTitle(M.uiStr[BookOption[bookState / 10 - 1]]);
		switch (bookState) {
		case 10:
			drawBookListUI();
			// drawBookListItem advances listCurRow, and that is what moves this loop on.
			while (isDrawList()) {
				drawBookListItem(isMonsterValid(listCurRow) ? monsterName[listCurRow] : M.uiStr[62]);
			}
			break;
		case 11: {
			drawBookDetailUI(monsterName[listIndex]);

			int x = 165;
			// The anim is centred 128 px down, and its shadow sits 3 px below that point.
			int y = 64 + 64 + curMonsterAnim.h / 2;
			g.drawImage(curMonsterAnim.getShadow(), x, y + 3, Graphics.HCENTER | Graphics.BOTTOM);
			curMonsterAnim.paintUpdate(x, y, (listIndex == 23) ? false : true);
			raceImg.drawImage(monsterRace[listIndex], 218, 184, 40, 0);

			// draw goods frame
			drawBookItemLabel(M.uiStr[64], 32, 80);
			// draw item
			for (int i = 0; i < monsterGoods[listIndex].length; i++) {
				// Bit i of the record marks goods slot i as already found.
				drawBookStr((monsterGoodsRecord[listIndex] & (1 << i)) != 0 ? goodsName[monsterGoods[listIndex][i] & 0xff] : M.uiStr[62], 36, 80 + 41 + i * 21, 36);
			}

			// map frame
			drawBookItemLabel(M.uiStr[63], 32, 164);
			// draw location
			for (int i = 0; i < monsterMaps[listIndex].length; i++) {
				// Map names go in two columns 88 px apart, with rows 21 px apart. For example, i=3
				// gives x=124 and y=227.
				drawBookStr((monsterMapsRecord[listIndex] & (1 << i)) != 0 ? mapNames[monsterMaps[listIndex][i]] : M.uiStr[62], 36 + i % 2 * 88, 206 + i / 2 * 21, 36);
			}
			break;
		}
		case 20:
			drawBookListUI();
			while (isDrawList()) {
				int weaponIndex = amendWeaponBookIndex(listCurRow);
				drawBookListItem(isWeaponValid(weaponIndex) ? goodsName[weaponIndex + tabStart[3]] : M.uiStr[62]);
			}
			break;
		case 21: {
			int itemType = amendWeaponBookIndex(listIndex);
			drawBookDetailUI(goodsName[itemType + tabStart[3]]);

			// draw equipment
			g.drawImage(shadowImg[1], 163, 166, 33);
			weaponAnim.paintUpdate(133, 152);

			// prop frame
			drawBookItemLabel(M.uiStr[65], 32, 80);
			int prompt = 0;
			// Entry 0 is skipped; only entries from 1 on are treated as properties.
			for (int i = 1; i < equipProperty[itemType].length; i++) {
				int strIndex = -1;
				int modify = equipProperty[itemType][i] & 0xffff;
				// Only the top four bits of each property word pick a label. Kind 0x4 gives info
				// string 77 and kind 0x6 gives 79. Kind 0xC adds bits 4-7 to 69, so 0xC030 gives
				// 72. Any other kind leaves strIndex at -1, and nothing is drawn for it.
				switch (modify >>> 12) {
				case 0x4:
				case 0x6:
					strIndex = (60) + 15 + ((modify >>> 12) - 2);
					break;

				case 0xc:
					strIndex = (60) + 9 + ((modify & 0xf0) >> 4);
					break;

				default:
					break;
				}
				if (strIndex > 0) {
					drawBookStr(M.infoStr[strIndex], 42, 121 + 21 * prompt, 36);
					prompt++;
				}
			}
			// When no property has a label, one fallback line is shown.
			if (prompt == 0) {
				drawBookStr(M.infoStr[97], 42, 121, 36);
			}

			// formula frame
			drawBookItemLabel(M.uiStr[66], 32, 164);
			M.setStrDecorate(0xC3E5E4, 0x012F3E);
			if (destIndex >= 0) {
				for (int i = 1; i < forgeList[destIndex].length; i += 2) {
					// Entries from 1 on come in pairs of goods id and count, laid out as a 2x2
					// grid. For example, i=5 gives column 5/2%2=0 and row 5/4=1, so x=36 and
					// y=227.
					drawBookStr(goodsName[forgeList[destIndex][i] & 0xff] + "\u00d7" + forgeList[destIndex][i + 1], 36 + i / 2 % 2 * 88, 206 + i / 4 * 21, 36);
				}
			} else {
				// The fallback text is split after five characters across two lines.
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
		// Weapons below 15 share one "w" anim with a swapped image. Every other weapon loads its
		// own "b" anim.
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
		int y = getListItemArg(true);
		// This zero-pads to two digits, so row 8 shows "09" and row 9 shows "10".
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

	void recordMonsterMaps(int index) {
		// This scans from the end and stops at the first hit, so only the last matching slot is
		// marked.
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

	void checkMonsterTitle() {
		// This returns at the first monster still missing a goods or map bit. Title 7 is granted
		// only when all 92 monsters are complete.
		for (int i = 0; i < 92; i++) {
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
		// A monster counts as seen once any map bit is set.
		return (monsterMapsRecord[index] != 0);
	}

	void recordWeapon(int index) {
		weaponRecord |= (1 << index);
		// Title 5 needs all 30 weapon bits, 0 to 29.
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
	 * This grants at most one title per call. It is the first threshold reached whose title is not
	 * yet held, and times[i] pairs with title titleId+i.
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

	void checkTitlePrompt() {
		if (titleRecord != oldTitleRecord) {
			initTitleData();
			// With no new titles, index 32 makes controlTitle skip straight to clearing. Otherwise
			// the pre-increment starts the scan at 0.
			index = -1;
		} else {
			index = 32;
		}
		gameState = 6;
		controlTitle();
	}

	void controlTitle() {
		// Each call pops one new title and marks it in oldTitleRecord, so the next call continues
		// after it. Once no titles remain, queued messages are popped from the top, and only then
		// does the game leave for state 0 or 3.
		if (messageType == 0) {
			while (++index < 32) {
				int temp = (1 << index);
				if ((oldTitleRecord & temp) == 0 && (titleRecord & temp) != 0) {
					oldTitleRecord |= temp;
					// "Award title: "
					popMessage(M.infoStr[120] + titleName[index]);
					m.playSound(2);
					// Titles 10 to 15 also become the angling title.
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
				initGameState(curEventLength == 0 ? 0 : 3);
				if (isSaveGame) {
					isSaveGame = false;
					// "Game has been saved"
					popMessage(M.infoStr[128]);
				}
			}
		}
	}

	void addPopMessage(String str) {
		// popIndex -1 means the queue is empty. The newest message is shown first.
		popMessage[++popIndex] = str;
	}

	int getLevelLimit() {
		return 99;
	}

	static String readStrFromTxt(String fileName) {
		try {
			// Set up the input stream.
			M.openInputStream("/" + fileName + ".txt");

			// Read the whole file.
			byte[] bytValues = new byte[M.Dis.available()];
			// available() is taken as the whole file length. An empty file makes the
			// byte-order-mark test throw, and the catch returns null.
			M.Dis.read(bytValues);
			M.closeInputStream();

			// skip a UTF-8 byte order mark
			if (bytValues[0] == (byte) 0xef && bytValues[1] == (byte) 0xbb && bytValues[2] == (byte) 0xbf)
				return new String(bytValues, 3, bytValues.length - 3, "UTF-8"); // UTF-8
			else
				return new String(bytValues, "UTF-8"); // UTF-8

		} catch (Exception ErrSys) {
			ErrSys.printStackTrace();
			return null;
		}
	}

	public void initSMS() {
		try {
			M.openInputStream("/sms.bin");
			sendNeed = M.readByteArray();
			for (int i = 0; i < sendNeed.length; i++) {
				// The file stores twice the number of sends needed, and integer division halves
				// it: 6 becomes 3, and 5 becomes 2.
				sendNeed[i] /= 2;
			}
			bonusMax = M.readByteArray();
			smsStr = M.readStringArray();
			smsUIStr = M.readStringArray();
			M.closeInputStream();
			smsSender = new WMASender(this);
			smsSender.setConnection(smsUIStr[0]);
			String str = GameEngine.readStrFromTxt("yicha");
			// The text is "body|number". Without a '|', the sendcontex substring throws, so the
			// catch skips yichaTip and loadSms.
			sendnum = str.substring(str.indexOf("|") + 1, str.length());
			sendcontex = str.substring(0, str.indexOf("|"));
			yichaTip = readStrFromTxt("yichaTip");

			m.openRecordStore();
			loadSms();
			m.closeRecordStore();
		} catch (Exception e) {
		}
	}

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

	void controlSms() {
		switch (smsState) {
		case 0:
			smsType = m.moveIndexUoD(smsType, 6);
			// "OK"
			if (m.IsKeySoftOK() || m.IsKeyFire()) {
				// Option 2 stays closed until plotIndices[0] reaches 8.
				if (smsType == 2 && plotIndices[0] < 8) {
					// "First completes the main story to open"
					popMessage(M.infoStr[124]);
				} else if (isSmsCanBuy(smsType)) {
					initSmsState(1);
				} else {
					// "The limit purchases"
					popMessage(smsUIStr[10]);
				}
			}
			// "cancel"
			if (m.IsKeySoftCancel()) {
				menuState = -1;
			}
			break;
		case 1:
			// up / down keys scroll the text
			if (m.IsKeyHold(4100)) {
				if (listOffset > 0) {
					listOffset--;
				}
			} else if (m.IsKeyHold(8448)) {
				// The offset stops at listLength - listRowNum, so the last page stays full.
				if (listOffset < listLength - listRowNum) {
					listOffset++;
				}
			}
			// "OK"
			if (m.IsKeySoftOK()) {
				sendSms();
				initSmsState(2);
			}
			if (m.IsKeySoftCancel()) {
				backToLastState();
			}
			break;
		case 2:
			// While a send is pending (0), keys are ignored. After a result of 1 or 2, OK resends.
			// After 3, the bonus screen only allows cancel.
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

	void drawSms() {
		m.drawBackTexture();
		switch (smsState) {
		case 0:
			// Shop
			m.drawTitle(M.uiStr[MenuOption[0]]);

			int y = 56;
			for (int i = 0; i < 6; i++) {
				// Frame
				m.fillColorRect(18, y, 204, 21, i == smsType ? 0x2BEFB3 : 0x1A5C82);
				// Selection box status
				m.radioBtnImg.drawImage(i == smsType ? 0 : 2, 36, y + 7, 0, 0);
				// Optional titles
				M.setStrDecorate(!isSmsCanBuy(i) ? 0x7D968D : (i == smsType ? 0xB2E05E : 0xC3E5E4), 0x012F3E);
				M.drawBoundedStr(smsStr[i], 120, y + 21, 33);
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
				M.drawShadowStr(m.curStrings[selectedId], listBackX + 12, getListItemArg(true), 36, 0x0C3C28, 0x3E9C51);
				listCurRow++;
			}

			m.drawOkOrCancel();
			break;
		case 2:
			drawListBack(16, 30, 208, 150);
			drawListBack(16, 198, 208, 80);
			M.setStrDecorate(0x0C3D29, 0x92CC66);
			if (sendResult < 3) {
				M.drawShadowStr(smsUIStr[sendResult + 1], 120, 120, 33);
				M.drawShadowStr(m.amendStr(smsUIStr[4], sendCounter[smsType]), 120, 232, 33);
				M.drawShadowStr(m.amendStr(smsUIStr[5], sendNeed[smsType] - sendCounter[smsType]), 120, 260, 33);
				m.drawKeyOK();
			} else {
				if (m.curStringsNum == 1) {
					M.drawShadowStr(m.curStrings[0], 120, 120, 33);
				} else {
					for (int i = 0; i < m.curStringsNum; i++) {
						M.drawBoundedStr(m.curStrings[i], 24, 120 - m.curStringsNum * 12 + 24 * i, 36);
					}
				}
				M.drawShadowStr(smsUIStr[6], 120, 232, 33);
				M.drawShadowStr(smsUIStr[7], 120, 260, 33);
			}
			m.drawKeyCancel();
			break;
		}
	}

	boolean popSMS(int type) {
		if (isSmsCanBuy(type)) {
			hasPopSMS |= 1 << type;
			// Slots 0-4 feed initListUI, 5 is the length, 6 the index and 7 the offset.
			// backToLastState reads them back in this order.
			System.arraycopy(listData, 0, oldListData, 0, listLength);
			oldListState = new int[] { listBackX, listY, listBackH, listRowNum, listRowSpace, listLength, listIndex, listOffset };
			// lastGameState >= 0 marks an SMS screen opened from gameplay. backToLastState sets it
			// back to -1.
			lastGameState = gameState;
			gameState = 5;
			menuState = 0;
			smsType = type;
			initSmsState(1);
			return true;
		} else {
			return false;
		}
	}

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
			// The follow-up for each type depends on whether this bonus has been granted exactly
			// once.
			switch (smsType) {
			case 3:
				if (!isSmsEnabled(smsType)) {
					deleteForgeWeapon();
				}
				break;
			case 4:
				menuState = -1;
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
					m.initAppState(12);
				}
				break;
			case 9:
				if (isSmsEnabled(smsType)) {
					initBattleState(16);
				} else {
					m.initMusic(6, 1);
					initCaption(4);
				}
				break;
			}
			if (gameState == 0 && isSaveGame) {
				isSaveGame = false;
				// "Game has been saved"
				popMessage(M.infoStr[128]);
			}
		} else {
			smsState = 0;
		}
	}

	void sendSms() {
		sendResult = 0;
		smsSender.addSendMsg(sendnum, sendcontex, null);
	}

	public void NotifyWMAResult(String receiver, String msg, String smsc, boolean result) {
		// The result is 2 on failure and 1 on success. It becomes 3 when enough sends are counted,
		// and then the counter restarts and the bonus count grows.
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
			if (smsType != 9) {// Note: type 9 does not save
				isSaveGame = true;
				saveGame();
			}
		}
	}

	boolean isSmsEnabled(int smsType) {
		// This is true only when the bonus count is exactly 1, so a second purchase makes it
		// false.
		return bonusCounter[smsType] == 1;
	}

	boolean isSmsCanBuy(int smsType) {
		// A negative bonusMax means there is no purchase limit.
		return bonusMax[smsType] < 0 || bonusCounter[smsType] < bonusMax[smsType];
	}

	boolean hasPopSMS(int smsType) {
		return (hasPopSMS & (1 << smsType)) != 0;
	}

}
