package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;

public final class GameEngine implements WMANotify {
	
	M m;
	Graphics g;
	int gameState;
	
	int index, // used in other places.
	mapId; // current map id.
	byte[] plotIndices; // [plot or battle sequence] , [talk sequence] , [cmd sequence]

	FightRole heroPool[];
	
	FightRole actRole, // current action role or current dialogue role or current location.
	targetRoles[]; // target to be released skill or equip for.
	
	int listBackX, // the list render X for drawListUI().
	listBackW, // the list render width for drawListUI().
	listBackH, // the list render height for drawListUI().
	listCurRow, // the list item number on the current row.
	listIndex; // the index of current selected item.
	byte[] listData, // [itemId1 , itemId2 , ...]
	selectedWeaponIndices; // index in the weapon bag of each weapon listed.
	int listLength, // the length of current list.
	selectedId; // the goods id(item id or weapon id) selected at the list.
	String listItemInfo; // the description of listData[listIndex] used for the list render.
	int tabIndex, // top tab selected index.
	goodsTab; // index of the current goods kind in goodsBag.
	
	int messageType; // 0 nothing , 1 prompt message , 2 wait for confirm ,  3 trade account.
	String message; // the message string being shown.
	String[] messageStrs; // string array splited from message.
	int messageCounter; // counter used for time play prompt message.
	int[] messageFoldArg; // fold arguments of message shrink.
	
	int optionIndex; // index of top render option.
	byte[] ManageOption,
	BookOption;
	int[] optionFoldArg; // fold arguments of option shrink.
	
	int menuState;
	byte[] MenuOption;
	
	int curWearEquip, // a temporary value used for the current equipment that role is wearing.
	equipAddVary[], // add value's vary of all the attrbution when changing equipment.
	equipAddOld[]; // old attribution value's vary of current selected equipment.
	
	int manageState;
	boolean isDrawBack;
	
	int tradeData[], // trade account: [0] amount, [1] total price.
	unitPrice; // price of single trade item.
	int maxShopCount;
	int[] weaponIndex;
	
	byte evaluation; // evaluation used by addWeapon(), reset to -1 afterwards.
	boolean isSaveGame;
	byte[][] goodsBag,
	goodsAmount; // amount of goods in the bag, laid out like goodsBag.
	byte[] itemProperty, // property of each item.
	equipLimit; // upper four bits are equip kind , lower four bits are role suit for .
	short[][] equipProperty, // [armour attribution1,attribution2,...]
	weaponProperty, // [weapon attribution1,attribution2,...]
	wearEquips, // ids of the goods that role is wearing (4 kinds of equipment per role).
	wearWeapon; // role's current weapon's attribution values.
	byte[] weaponEvaluation; // evaluation of each weapon in the bag.
	byte[] wearWeaponEvaluation;
	byte[] skillProperty; // property of each skill.
	
	int rodId;
	int bookState;
	String[] popMessage;
	int hasPopSMS; // flags of the SMS prompts already popped up.
	
	boolean controlMessage() {
		switch (messageType) {
			case 1:
				switch (updateFold(messageFoldArg)) {
					case -1:
						listItemInfo = null;
						
						// In battle the scene is redrawn before the message goes away.
						if (gameState == 1) {
							drawBattleBasicScene();
							drawBattleBasicUI();
						}
						
						// popup proper message for sms.
						if (message.equals(M.infoStr[87]) && weaponIndex.length > 0)
							popSMS(3);
						else if (message.equals(M.infoStr[106]) && !hasPopSMS(5))
							popSMS(5);
						else if (message.equals(M.infoStr[22]) && !hasPopSMS(1))
							popSMS(1);
						else if (message.equals(M.infoStr[88]) && !hasPopSMS(2)
								&& mapId == 72 
								&& plotIndices[0] == 79 && rodId < 5) 
							popSMS(2);
						
						// The SMS checks above compare against message, so they must run before
						// endMessage.
						endMessage();
						break;
					case 1:
						// A prompt closes by itself after 15 ticks per line, e.g. 30 ticks for two
						// lines, or earlier on fire.
						if (++messageCounter > (messageStrs.length * 15) || m.IsKeyFire())
							initShrink(messageFoldArg);
						break;
				}
				return true;
			case 2:
				break;
			case 3:
				do {
					// The loop moves again whenever the amount lands on 0, so only a cancel on the
					// next line can leave the amount at 0.
					tradeData[0] = m.moveIndex(tradeData[0], maxShopCount + 1, m.IsKeyHold(16400), m.IsKeyHold(32832));
				} while (tradeData[0] == 0);
				
				// Total price is recomputed every frame from the amount, e.g. 3 * 25 = 75.
				tradeData[1] = tradeData[0] * unitPrice;
				
				// An amount of 0 is how a cancelled trade is left for the caller. checkMessageEnd
				// closes the account on the same key.
				if (m.IsKeyCancel()) tradeData[0] = 0;
				break;
		}
		return false;
	}
	
	void checkMessageEnd() {
		switch (messageType) {
			case 1:
				if (m.IsKeyFire())
					endMessage();
				break;
			case 2:
			case 3:
				if (m.IsKeyCancel() || isKeyConfirm())
					endMessage();
				break;
		}
	}
	
	boolean isKeyConfirm() {
		return m.IsKeyFire() || m.IsKeyOK();
	}

	void drawMessage() {
		if (messageType <= 0) return;
		
		int _x = 0, _y = 0, _h = 0;		
		switch (messageType) {
			case 1:
				// Minus binds tighter than the shift, so this is (240 - width) / 2, which centres
				// the box on a 240-wide screen; a 200-wide fold gives x = 20.
				_x = 240 - messageFoldArg[0] >> 1;
				_h = m.FONT_H * messageStrs.length + 10;
				_y = 160 - (_h/2);
				
				if (gameState == 3) {
					m.drawPlotPromptBack(_x, _y, messageFoldArg[0], _h);
					
					// The clip sits 6 pixels inside the box, so text stays hidden outside the fold
					// while it is still narrow.
					g.setClip(_x + 6, _y, messageFoldArg[0] - 12, _h);
					M.setStrDecorate(801832, 12897892);
				} else {
					m.drawSystemPromptBack(_x, _y, messageFoldArg[0], _h);
					
					g.setClip(_x + 6, _y, messageFoldArg[0] - 12, _h);
					M.setStrDecorate(15718475, 667484);
				}
				
				drawSplitMessage(_x + 10, _y + 5);
				break;
			case 2:
				_x = 24; // (240 - 192) >> 1
				_h = 21 * messageStrs.length + 36;
				_y = 160 - (_h/2);
				
				m.drawSystemPromptBack(_x - 10, _y - 8, _h);
				m.drawConfirmBtn(_x - 4, _y + _h - 12);
				
				M.setStrDecorate(15718475, 667484);
				drawSplitMessage(_x, _y);
				break;
			case 3:
				m.drawSystemPromptBack(40, 102, 118);
				m.drawConfirmBtn(48, 214);
				M.setStrDecorate(12838372, 77630);
				
				for (int i=0 ; i<3 ; ++i) {
					M.drawBoundedStr(M.uiStr[32+i], 80, 136+24*i, 33);
					M.drawBoundedStr(tradeData[i] + "", 150, 136+24*i, 33);
				}
				
				// (timer % 4) / 2 gives 0, 0, 1, 1, so the arrows shift one pixel every two ticks.
				int _dx = (M.timer%4)/2;
				m.drawBoundedCh('<', 134-_dx, 136, 33);
				m.drawBoundedCh('>', 168+_dx, 136, 33);
				break;
		}
		// Case 1 narrows the clip, so it is always reset here.
		m.resetClip();
	}
	
	void drawSplitMessage(int _x, int _y) {
		if (gameState == 3 && messageType == 1) {
			// Anchor 33 is HCENTER | BOTTOM, so a single line is centred at x 120. Anchor 36 is
			// LEFT | BOTTOM, so multiple lines start at _x, and line i sits at bottom _y + FONT_H
			// * (i + 1).
			if (messageStrs.length == 1)
				M.drawShadowStr(messageStrs[0], 120, _y+m.FONT_H, 33);
			else
				for (int i=0 ; i<messageStrs.length; ++i)
					M.drawShadowStr(messageStrs[i], _x, _y+m.FONT_H*(i+1), 36);
		} else {
			if (messageStrs.length == 1)
				M.drawBoundedStr(messageStrs[0], 120, _y+m.FONT_H, 33);
			else
				for (int i=0 ; i<messageStrs.length; ++i)
					M.drawBoundedStr(messageStrs[i], _x, _y+m.FONT_H*(i+1), 36);
		}
	}
	
	void drawSystemMessage(String _message) {
		m.drawSystemPromptBack(12, 144, 32);
		M.setStrDecorate(15718475, 667484);
		M.drawBoundedStr(_message, 120, 172, 33);
	}
	
	void initOption(byte[] _option) {
		optionIndex = 0;
		initOptionList(_option);
		initUnfold(optionFoldArg, listBackH);
	}
	
	void initOptionList( byte[] _option ) {
		initListData(_option);

		int _w = m.FONT_W*4 + 28;
		// There are 36 pixels of frame plus 32 per row, e.g. 3 rows give 132 and a top of 160 - 66
		// + 24 = 118.
		int _h = 9 + 27 + listLength*32;
		initListUI(120 - (_w/2), 160 - (_h/2) + 24, _h, listLength, 32);
	}
	
	int controlOption() {
		switch (updateFold(optionFoldArg)) {
			case -1:
				return -1;
			case 1:
				if (moveListIndex() || m.IsKeyOK()) {
					// Clears the key so the same press is not handled again by the next screen.
					m.ClearKey();
					// The last entry acts as close. It shrinks the option box and leaves
					// optionIndex unchanged.
					if (listIndex != listLength - 1) {
						optionIndex = listIndex;
						return 1;
					}
					initShrink(optionFoldArg);
				}
				if (m.IsKeyCancel())
					initShrink(optionFoldArg);
				break;
		}
		return 0;
	}
	
	void drawOption() {
		drawScene();
		int _y = 160 - (optionFoldArg[0])/2;
		m.drawSystemPromptBack(listBackX - 8 - listLength*4, _y, optionFoldArg[0]);
		g.setClip(listBackX, _y + 4, listBackW, optionFoldArg[0] - 8);
		drawListUI2();
		while (isDrawList()) {
			M.drawBoundedStr(M.uiStr[selectedId], 130, getListItemArg(true), 33);
			++listCurRow;
		}
		m.resetClip();
	}
	
	void initMenuState(int _newState) {
		menuState = _newState;
		switch (menuState) {
			case -1:
				optionIndex = 0;
				break;
			case 0: // used to play SMS.
				initSmsState(0);
				break;
			case 1:
				// outside the plot the SMS prompt may come before saving.
				if (gameState == 3 || !popSMS(4))
					initConfirm(M.infoStr[2]);
				break;
			case 2:
				if (!m.isPlotSaved) {
					menuState = -1;
					popMessage(M.infoStr[14]);
				} else initConfirm(M.infoStr[3]);
				break;
			case 3:
				m.initSet();
				break;
			case 4:
				initConfirm(M.infoStr[4]);
				break;
		}
	}
	
	void controlMenu() {
		switch (menuState) {
			case -1:
				optionIndex = m.moveIndexUoD(optionIndex, MenuOption.length);
				if (m.IsKeySoftOK() || m.IsKeyFire())
					initMenuState(optionIndex);
				if (m.IsKeySoftCancel())
					checkTitlePrompt();
				break;
			case 0:
				controlSms();
				break;
			case 1:
				// Both calls read the same key state, so one confirm press closes the prompt and
				// also runs the action below in the same frame.
				checkMessageEnd();
				
				if (isKeyConfirm()) {
					// State 99 has to be set before drawScene, and the repaint forced before
					// saveGame, so the saving notice is on screen while the save blocks.
					gameState = 99; // used to render special scene.
					drawScene();
					drawSystemMessage(M.infoStr[12]); // saving the game.
					m.forceRepaints();
					saveGame();
					
					popMessage(M.infoStr[13]); // saving the game success.
					gameState = 0; // now the game can be progressed.
					isSaveGame = false;
				}
				
				checkBackMenuOption();
				break;
			case 2:
				checkMessageEnd();
				if (isKeyConfirm()) loadGame();
				checkBackMenuOption();
				break;
			case 3:
				if (m.controlSet())
					menuState = -1;
				break;
			case 4:
				checkMessageEnd();
				if (isKeyConfirm()) {
					gameState = 0;
					m.forceRepaints();
					m.initAppState(12);
				}
				
				checkBackMenuOption();
				break;
		}
	}
	
	void checkBackMenuOption() {
		if (m.IsKeyCancel())
			menuState = -1;
	}
	
	void drawMenu() {
		switch (menuState) {
			case -1:
			case 1:
			case 2:
			case 4:
				m.drawBackTexture();
				m.drawTitle(M.uiStr[9]);
				
				m.drawSystemPromptBack(20, 64, 200);
				for (int i=0 ; i<MenuOption.length ; ++i) {
					m.fillColorRect(40, 88 + i * 33, 160, 21, i == optionIndex ? 2879411 : 1727618);
					m.radioBtnImg.drawImage(i == optionIndex ? 0 : 2, 48, 95 + i * 33, 0, 0);
					
					// Grey marks entries that cannot be used: load without a saved plot, and the
					// SMS entry when SMS 4 is not enabled.
					M.setStrDecorate((i == 2 && !m.isPlotSaved) || (i == 1 && !isSmsEnabled(4)) ? 8230541 
									: i == optionIndex ? 11722846 : 12838372, 77630);
					M.drawBoundedStr(M.uiStr[MenuOption[i]], 120, 109 + i * 33, 33);
				}
				m.drawOkOrCancel();
				break;
			case 0:
				drawSms();
				break;
			case 3:
				m.drawSet();
				break;
		}
	}
	
	// opens a manage screen directly, without the manage option list.
	void shortCutToManage(int _manageState) {
		initGameState(2);
		// -1 means no manage option is highlighted, since the option list was bypassed.
		optionIndex = -1;
		initManageState(_manageState);
	}
	
	void initManageState(int _newState) {
		isDrawBack = true;
		switch (_newState) {
			case 0:
				optionIndex = 0;
				break;
			case 10:
				// init goods tab.
				initTab(new int[] { 42, 43, 44, 45, 46, 47 } );
				
				initBagListData();
				initListUI(16, 111, 136, 5);
				initInfoBack(242, 48);
				break;
			case 20:
				initRoleTab();
				initListData(actRole.skills);
				initListUI(16, 166, 84, 3);
				initInfoBack(246, 46);
				break;
			case 30:
				initRoleTab();
				setShowRoleAction(5);
				break;
			case 40:
				index = 0;
				initRoleTab();
				initListUI(16, 181, 97, 4, 22);
				initInfoBack(270, 24);
				initEquipInfo();
				setShowRoleAction(8);
				break;
			case 41: // list equipment that role can wear.
				resetListData();
				curWearEquip = wearEquips[actRole.id][index]; // 4 kinds of equipment (0~3)
				
				if (curWearEquip == 255) // no old equipment.
					M.resetArray(equipAddOld);
				else {
					// The -1 entry is added only when the slot already holds something, ahead of
					// the bag entries.
					listData[listLength++] = -1;
					getEquipAdd(
							equipAddOld,
							index == 0 ? wearWeapon[actRole.id] : equipProperty[getEquipId(curWearEquip)] // attributions of old equipment.
					);
				}
				
				// One bit per role id, e.g. id 2 gives 0b100.
				byte _roleArg = (byte)(1 << actRole.id);
				int _goodsTab = index == 0 ? 3 : 4; // weapon or armour.
				
				for (byte i=0 ; i<goodsBag[_goodsTab].length ; ++i) {
					byte _equipId = goodsBag[_goodsTab][i];
					// & 0xFF turns the signed byte back into an id from 0 to 255. The upper four
					// bits must equal the slot index, and the lower bits must contain this role's
					// bit.
					byte _equipType = equipLimit[getEquipId(_equipId & 0xFF)];
					if (_equipType >>> 4 == index && (_equipType & _roleArg) != 0) {
						// selectedWeaponIndices is indexed by list position and filled only for
						// the weapon slot, so a list row can be mapped back to its bag index.
						if (index == 0) selectedWeaponIndices[listLength] = i;
						listData[listLength++] = _equipId;
					}
				}
				
				initListData(); // init list for other uses.
				updateEquipAdd();
				break;
			case 50:
				// not available early in the plot.
				if (plotIndices[0] < 8) {
					popMessage(M.infoStr[124]);
					// This returns before manageState is assigned, so the current manage state
					// stays unchanged.
					return;
				}
				break;
			case 60:
				initTab(new int[] { 83, 84 });
				initRemindList();
				initListUI(16, 76, 140, 5, 27);
				initInfoBack(215, 72);
				break;
			case 70:
				initBigMap();
				isDrawBack = false;
				break;
			case 80:
				initListUI(18, 180, 96, 3, 27);
				initListData(BookOption);
				break;
			case 81:
				isDrawBack = false;
				break;
		}
		manageState = _newState;
	}
	
	void controlManage() {
		switch (manageState) {
			case 0:
				// Key bit i opens screen i * 10, e.g. bit 3 selects option 2 and state 30. The
				// forced repaint shows the new highlight before the pause.
				for (int i=1 ; i<=8 ; ++i) { // shortcut keys to the corresponding manage screen.
					if (m.IsKeyDown(1 << i)) {
						optionIndex = i - 1;
						m.forceRepaints();
						m.pause(100);
						initManageState(i * 10);
						return;
					}
				}
				optionIndex = m.moveIndexUoD(optionIndex, ManageOption.length);
				if (m.IsKeySoftOK() || m.IsKeyFire())
					initManageState((optionIndex + 1) * 10);
				if (m.IsKeySoftCancel())
					checkTitlePrompt();
				break;
			case 10:
				if (moveTabIndex())
					initBagListData();
				
				if (moveListIndex() && tabIndex < 3) {
					if (getItemEffect() >= 8)
						popMessage(M.infoStr[15]); // cannot be used.
					else if (getActTarget(itemProperty[selectedId]))
						initManageState(11);
				}
				
				isBackManageState(0);
				break;
			case 11:
				chooseTarget();
				if (m.IsKeySoftOK() || (m.IsKeyFire() && !noNeedResume(targetRoles, true))) {
					initNewPowerData(getItemPower(), getItemEffect());
					manageState = 12;
				}
				
				isBackManageState(10);
				break;
			case 12:
				if (isResumeDone()) {
					// This must be read before decreaseGoods. A count above 1 means at least one
					// item is still left after this use.
					boolean _isContinue = goodsAmount[goodsTab][listIndex] > 1 && !noNeedResume(heroPool, false);
					decreaseGoods(selectedId, 1); // decrease item amount.
					
					// whether need to use item again.
					if (_isContinue) manageState = 11;
					else {
						int _oldListIndex = listIndex;
						initBagListData();
						// The bag list is rebuilt after use, so the cursor is put back near its
						// old row instead of at the top.
						resetListIndex(Math.min(listLength, _oldListIndex));
						manageState = 10;
					}
				}
				break;
			case 20:
				if (moveRoleTabIndex())
					initListData(actRole.skills);
				
				// shift to different manage state according to selected skill range.
				if (moveListIndex() 
						&& checkSkillCanUse()
						&& getActTarget(skillProperty[selectedId]))
					initManageState(21);
				
				isBackManageState(0);
				break;
			case 21:
				chooseTarget();
				if (m.IsKeySoftOK() || (m.IsKeyFire() && !noNeedResume(targetRoles, true))) {
					initNewPowerData(getSkillPower(), getSkillEffect());
					// The spend is taken once per confirmed cast, not per target.
					actRole.changePower(1, -getSkillSpend());
					manageState = 22;
				}
				
				isBackManageState(20);
				break;
			case 22:
				if (isResumeDone()) {
					// Back to the skill list when another cast cannot be paid for or no hero needs
					// it.
					if (actRole.power[1] < getSkillSpend() || noNeedResume(heroPool, false))
						manageState = 20;
					else manageState = 21;
				}
				break;
			case 30:
				moveRoleTabIndex();
				isBackManageState(0);
				break;
			case 40:
				moveRoleTabIndex();
				index = m.moveIndexUoD(index, 4); // there are four kinds of equipment.
				if (m.IsKeyDown(61780)) // equipment kind changes.
					initEquipInfo();
				else if (m.IsKeySoftOK() || m.IsKeyFire()) // change equipment.
					initManageState(41);
				
				isBackManageState(0);
				break;
			case 41:
				if (moveListIndex()) {
					if (!isEquipCanWear()) popMessage(M.infoStr[20]);
					else {
						for (int i=0 ; i<equipAddVary.length ; ++i)
							// attributes 4, 5 and 6 are stored scaled by 100.
							actRole.attribute[i] += equipAddVary[i] * (
									i != 4 && i != 5 
									&& i != 6 ? 1 : 100);
						
						// Power is checked again after the attributes change.
						actRole.checkPower();
						m.forceRepaints();
						
						if (index == 0) { // change weapon.
							int _weaponIndex = selectedWeaponIndices[listIndex]; // index of selected weapon in bag.
							
							if (curWearEquip != 255) { // has weapon yet, change original weapon to bag.
								// addWeapon reads evaluation, so the worn weapon goes back to the
								// bag with its own evaluation.
								evaluation = wearWeaponEvaluation[actRole.id];
								
								// add old weapon to weapon bag and check if it affects weapon selected in list.
								if (addWeapon(curWearEquip , wearWeapon[actRole.id] , 1) <= _weaponIndex)
									++_weaponIndex; // the selected weapon moved one place back.
								
								evaluation = -1;
							}
							
							if (isSelectedValid()) {
								// wear the selected weapon and take it out of the bag.
								wearWeapon[actRole.id] = weaponProperty[_weaponIndex];
								wearWeaponEvaluation[actRole.id] = weaponEvaluation[_weaponIndex];
								deleteWeapon(_weaponIndex, 1); // delete current weapon in weapon bag.
							}
							
							changeWeapon(actRole, selectedId);
						} else {
							if (curWearEquip != 255)
								increaseGoods(curWearEquip, 1); // return original equipment to bag.

							if (isSelectedValid())
								decreaseGoods(selectedId, 1);
						}
						
						wearEquips[actRole.id][index] = (short)selectedId;
						manageState = 40;
						initEquipInfo();
					}
				}
				
				// Held movement keys recompute the attribute differences for the row now under the
				// cursor.
				if (m.IsKeyHold(0x1004 | 0x2100))
					updateEquipAdd();
				
				if (isBackManageState(40))
					initEquipInfo();
				break;
			case 50:
				isBackManageState(0);
				break;
			case 60:
				moveListIndex();
				if (moveTabIndex())
					initRemindList();
				
				if (m.IsKeyDown(8)) {
					initGameState(0);
				}

				isBackManageState(0);
				break;
			case 70:
				controlBigMap();
				
				if (m.IsKeyDown(2))
					initGameState(0);
				
				isBackManageState(0);
				break;
			case 80:
				if (moveListIndex()) {
					initManageState(81);
					// This is the inverse of the line in case 81: row 2 opens book state 30.
					initBookState((listIndex+1) * 10);
				}
				
				isBackManageState(0);
				break;
			case 81:
				if (controlBook()) {
					manageState = 0;
					// Option 7 is the entry that leads to state 80, because (7 + 1) * 10 = 80.
					optionIndex = 7;
					m.forceRepaints();
					// initManageState(80) rebuilds the list, so listIndex is restored only
					// afterwards. For example, bookState 30 puts the cursor on row 2.
					initManageState(80);
					listIndex = (bookState / 10) - 1;
				}
				break;
		}
	}
}
