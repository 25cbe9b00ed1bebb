package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主引擎
public final class GameEngine implements WMANotify
{
	M m;
	Graphics g;
	int index;

	static MyImage[] uiNumImg = new MyImage[5]; // 数字图片，3.加属性数 4.减属性数
	static Image[] shadowImg = new Image[6]; // 阴影
	MyImage attributeStrImg; // 属性名
	MyImage evaluationStrImg; // 评级
	Image moneyImg;
	int myMoney;

	FightRole[] heroPool; // 所有英雄
	FightRole[] heros;
	FightRole[] enemies;
	FightRole actRole;
	FightRole[] targetRoles;
	FightRole[] targetPool; // 目标候选
	boolean isHeroAct;
	int battleState;
	int listBackX;
	int listBackW;
	int listCurRow; // 当前绘制到了哪行
	int listIndex;
	byte[] listData;
	// 武器选择列表中各行对应的武器背包索引
	byte[] selectedWeaponIndices;
	int listLength;
	int selectedId;
	StringBuffer infoBuffer;
	int tabIndex;
	int messageType;
	int optionIndex; // 商店选项索引
	int[] equipAddVary;
	int[] equipAddOld;
	int manageState;
	boolean isDrawBack; // 是否绘制背景

	int shopType;
	int[] tradeData; // 0.数量 1.费用
	int unitPrice;
	byte[][] shopGoods;
	int shopState;
	byte[][] SHOP_OPTION_STR;

	// 评级闪烁效果，每4项一组: x y w h
	short[] EVALUATE_EFFECT;
	int forgeRecord;
	int compoundRecord;
	int[] weaponIndex; // 锻造时消耗的武器背包索引
	byte[] stuffAmount;
	byte[] sourceList;
	int destIndex;
	int destId;
	byte evaluation;
	boolean isSaveGame;

	int[] targets;
	int effectType; // 当前作用类型
	int effectScope;
	String[] goodsName;
	short[] goodsPrice;
	byte[][] goodsBag;
	byte[][] goodsAmount;
	short[] tabStart;
	byte[] itemProperty;
	short[] itemPower;
	byte[] gemAtkEffect; // 宝石攻击效果
	byte[] gemAtkProb; // 宝石攻击触发概率
	byte[] gemAtkAnim;
	byte[] gemSpellAnim;
	byte[] equipLimit;
	byte[] equipLevel; // 装备等级
	short[][] equipProperty;
	byte[] weaponImg; // 装备显示图
	short[][] weaponProperty;
	short[][] wearEquips;
	String[] materialInfo; // 合成配方说明文
	byte[][] compoundList; // 0.目标物品id，之后每2项为素材id和数量
	byte[][] forgeList;
	String[] skillName;
	byte[] skillAnimId;
	byte[][] rodForgeList;
	short[] rodForgePrice;
	int rodId;
	int openNum; // 可用的配方数量
	int totalNum;
	Anim weaponAnim;
	String[] popMessage;

	void drawShop()
	{
		if (isDrawBack)
		{
			m.drawBackTexture();
			m.drawOkOrCancel();
		}
		// States are grouped by tens: 31x are forge screens and 11x are compound screens.
		switch (shopState / 10)
		{
		case 31:
			m.drawTitle(M.uiStr[54]);
			break;
		case 11:
			m.drawTitle(M.uiStr[53]);
			break;
		default:
			if (shopState == 420)
				m.drawTitle(M.uiStr[57]);
			break;
		}
		switch (shopState)
		{
		case -1:
			drawOption();
			break;
		case 0:
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(goodsName[selectedId], getGoodsPrice(selectedId) / 3);
			drawGoodsInfo();
			drawMoney();
			break;
		case 100:
		case 200:
		case 300:
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(goodsName[selectedId], getGoodsPrice(selectedId));
			drawGoodsInfo();
			drawMoney();
			break;
		case 110: // 合成选择
			m.drawSubTitle(M.uiStr[100]);
			drawListUI2();
			while (isDrawList())
			{
				M.drawBoundedStr(isCompoundValid(listCurRow) ? goodsName[selectedId] :
					M.uiStr[62], listBackX + 100, getListItemArg(true), 33);
				listCurRow++;
			}
			if (isCompoundValid(listIndex))
				drawGoodsInfo();
			break;
		case 111: // 素材列表
		case 311:
		case 420:
			m.drawSubTitle(M.uiStr[58]);
			drawListUI1();
			while (isDrawList())
			{
				int yPos = getListItemArg(true);
				M.drawBoundedStr(goodsName[selectedId], listBackX + 36, yPos, 36);
				M.drawBoundedStr(String.valueOf(stuffAmount[listCurRow]),
					listBackX + listBackW - 56, yPos, 40, stuffAmount[listCurRow] < sourceList[listCurRow * 2 + 2]
					? 0xff0000 : M.foreColor, 77630);
				M.drawBoundedStr("/", listBackX + listBackW - 48, yPos, 33);
				M.drawBoundedStr(String.valueOf(sourceList[listCurRow * 2 + 2]), listBackX + listBackW - 24, yPos, 40);
				listCurRow++;
			}
			drawInfoBack(14, 268, 212, 24);
			M.drawBoundedStr(M.uiStr[74] + unitPrice, 120, 290, 33);
			break;
		case 310: // 锻造选择
			drawTab();
			drawListUI2();
			while (isDrawList())
			{
				int yPos = getListItemArg(true);
				boolean isValid = isForgeValid(getWeaponShopTabAmend(listCurRow));
				M.drawBoundedStr(isValid ? goodsName[selectedId] : M.uiStr[62], listBackX + 60, yPos, 33);
				M.drawBoundedStr((isValid ? (equipLevel[selectedId - tabStart[3]] + " ") : "？")
					+ M.infoStr[7], listBackX + 148, yPos, 33);
				listCurRow++;
			}
			break;
		case 312: // 选择武器
			m.drawSubTitle(M.uiStr[59]);
			drawListUI1();
			while (isDrawList())
			{
				M.drawBoundedStr(goodsName[selectedId], listBackX + 48,
					setEvaluationColor(selectedWeaponIndices[listCurRow], true), 33);
				M.drawBoundedStr(String.valueOf(goodsAmount[3][selectedWeaponIndices[listCurRow]]),
					listBackX + listBackW - 32, getListItemArg(true), 40);
				listCurRow++;
			}
			drawGoodsInfo();
			break;
		case 313:
			m.drawSubTitle(M.uiStr[60]);
			drawListUI1();
			while (isDrawList())
			{
				M.drawBoundedStr(selectedId == 255 ? M.infoStr[97]
					: goodsName[selectedId], listBackX + listBackW / 2, getListItemArg(true), 33);
				listCurRow++;
			}
			drawGoodsInfo();
			break;
		case 314:
			m.drawSubTitle(goodsName[destId]);
			// From frame 3 on, the panel alternates between 0 and 2 pixels to the right.
			if (index > 2)
				g.translate(index % 2 * 2, 0);
			drawListBack(16, 72, 208, 214);
			g.setColor(0x92CC66);
			g.fillRect(118, 82, 88, 88);
			g.drawImage(shadowImg[1], 163, 164, 33);
			weaponAnim.paintUpdate(135, 152);
			drawBookItemLabel(M.uiStr[75], 36, 82, 0x3F9D52);
			if (messageType == 0)
				evaluationStrImg.drawImage(evaluation, 34, 110, 0, 0);
			drawBookItemLabel(M.uiStr[76], 36, 158, 0x3F9D52);
			for (int i = 0; i < 5; i++)
			{
				m.fillColorRect(36, 184 + i * 20, 168, 16, 0x92CC66);
				attributeStrImg.drawImage(i, 76, 199 + i * 20, 33, 0);
				M.drawNumImg(uiNumImg[0], equipAddOld[i + 2], 142, 190 + i * 20);
				// The change is drawn only when the base value is nonzero, using image 3 for gains
				// and image 4 for losses.
				if (messageType == 0 && equipAddOld[i + 2] != 0)
					M.drawSignedNumImg(uiNumImg[equipAddVary[i + 2] >= 0 ? 3 : 4],
						equipAddVary[i + 2], 186, 190 + 20 * i);
			}
			if (messageType == 0 && index <= 10)
			{
				// Index 0 and 1 pick rectangles 0 and 4, index 2 to 7 hold at 8, and index 8 to 10
				// step back to 4 and 0. EVALUATE_EFFECT therefore needs 12 entries.
				int temp = index < 2 ? index * 4 : index < 8 ? 8 : (10 - index) * 4;
				m.fillColorRect(EVALUATE_EFFECT[temp], EVALUATE_EFFECT[temp + 1], EVALUATE_EFFECT[temp + 2], EVALUATE_EFFECT[temp + 3], 0xF53131);
				index++;
			}
			m.resetTranslate();
			break;
		case 400:
			drawAngle();
			break;
		case 500: // 技能升级
			drawShopGoodsList();
			while (isDrawList())
				drawListItem(skillName[selectedId], getSkillPrice(), isSkillCanLvUp());
			drawSkillInfo();
			drawMoney();
			break;
		}
	}

	// 标题、分类栏、列名和列表
	void drawShopGoodsList()
	{
		m.drawTitle(M.uiStr[SHOP_OPTION_STR[shopType - 1][optionIndex]]);
		drawTab();
		drawColName(30, 71);
		drawListUI1();
	}

	// 绘制金钱
	void drawMoney()
	{
		// Drawn in a translated space, so resetTranslate must follow or later drawing is shifted.
		g.translate(148, 226);
		m.drawSubTitleBar(0, 0, 84, 18);
		g.drawImage(moneyImg, 24, 16, 33);
		M.drawNumImg(uiNumImg[0], myMoney, 60, 7);
		m.resetTranslate();
	}

	int getTradeType()
	{
		// For shop types 1 to 3, the second-to-last option is state 0. Otherwise type 3 with
		// option 1 gives 310.
		return shopType <= 3 && optionIndex == listLength - 2 ? 0 : shopType * 100 + optionIndex * 10;
	}

	void initGoods()
	{
		initListUI(16, 108, 142, 5);
		initInfoBack(242, 48);
		switch (shopState)
		{
		case 0:
			initBagListData();
			break;
		case 100:
		case 200:
		case 300:
			initListData(shopGoods[tabIndex]);
			break;
		case 110: // 合成
			initListUI(22, 74, 172, 6, 27);
			initInfoBack(244, 48);
			initRecordList(compoundList.length);
			for (int i = 0; i < totalNum; i++)
				listData[i] = compoundList[i][0];
			initListData();
			for (int i = 0; i < totalNum; i++)
				if (isCompoundValid(i))
					openNum++;
			break;
		case 310: // 锻造
			initListUI(22, 74, 224, 8, 27);
			// Tab 0 holds entries 11 to 20, and the other tab holds entries 0 to 10.
			initRecordList(tabIndex == 0 ? 10 : 11);
			for (int i = 0; i < totalNum; i++)
				listData[i] = forgeList[getWeaponShopTabAmend(i)][0];
			initListData();
			break;
		case 500: // 技能
			initListData(actRole.skills);
			break;
		}
	}

	boolean isMoneyEnough()
	{
		if (myMoney < unitPrice)
			popMessage(M.infoStr[22]);
		return myMoney >= unitPrice;
	}

	// 将锻造分页中的行号转换为锻造表索引
	int getWeaponShopTabAmend(int index)
	{
		// Rows of forge tab 0 start at forge entry 11, and the other tab starts at 0.
		return index + (tabIndex == 0 ? 11 : 0);
	}

	void backToShopForge()
	{
		shopState = 310;
		initGoods();
		// Turns the forge entry back into a row of the current tab.
		resetListIndex(destIndex - getWeaponShopTabAmend(0));
	}

	void checkBackShopOption()
	{
		if (m.IsKeySoftCancel())
		{
			shopState = -1;
			initOptionList(SHOP_OPTION_STR[shopType - 1]);
			resetListIndex(optionIndex);
		}
	}

	void checkShopToEquip()
	{
		// The equip prompt appears only on the forge states after at least one success.
		if ((shopState != 300 && shopState != 310) || tradeData[0] == 0)
			checkBackShopOption();
		else
		{
			tradeData[0] = 0; // 只提示一次
			initConfirm(M.infoStr[84]);
		}
	}

	void confirmShopToEquip()
	{
		checkMessageEnd();
		if (isKeyConfirm())
			shortCutToManage(40);
		checkBackShopOption();
	}

	void recordForge(int id)
	{
		// One bit per id, so ids must stay below 32. Java masks the shift count, so id 32 would
		// set bit 0.
		forgeRecord |= 1 << id;
	}

	boolean isForgeValid(int id)
	{
		return true;
	}

	void recordCompound(int id)
	{
		compoundRecord |= 1 << id;
	}

	boolean isCompoundValid(int id)
	{
		return true;
	}

	void initStuffList(byte[][] sourceList)
	{
		initListUI(14, 86, 188, 6, 28);
		resetListData();
		if (shopState == 420)
		{
			// Copied one slot to the right so the pairs start at index 1, matching compoundList,
			// where index 0 is the target id.
			this.sourceList = new byte[rodForgeList[rodId].length + 1];
			System.arraycopy(rodForgeList[rodId], 0, this.sourceList, 1, rodForgeList[rodId].length);
			unitPrice = rodForgePrice[rodId];
		}
		else
		{
			this.sourceList = sourceList[destIndex];
			// Masked so byte ids read as 0 to 255.
			destId = this.sourceList[0] & 0xff;
			unitPrice = getGoodsPrice(destId) / 10;
		}
		// Counts the pairs after the leading slot, so length 7 gives 3 materials.
		listLength = this.sourceList.length >> 1;
		stuffAmount = new byte[listLength];
		for (int i = 0; i < listLength; i++)
		{
			listData[i] = this.sourceList[i * 2 + 1];
			int tempId = listData[i] & 0xff;
			int tabId = getGoodsTab(tempId);
			// Weapons can sit in several bag slots with the same id, so their amounts are summed.
			// Other goods use one slot and count 0 when missing.
			if (tabId == 3)
			{
				for (int n = goodsBag[3].length - 1; n >= 0; n--)
					if (goodsBag[3][n] == tempId)
						stuffAmount[i] += goodsAmount[tabId][n];
			}
			else
			{
				int index = findGoods(tabId, tempId);
				if (index >= 0)
					stuffAmount[i] = goodsAmount[tabId][index];
			}
		}
		initListData();
		listIndex = -1;
	}

	boolean isStuffEnough()
	{
		for (int i = 0; i < stuffAmount.length; i++)
			if (stuffAmount[i] < sourceList[i * 2 + 2])
			{
				popMessage(M.infoStr[86]);
				return false;
			}
		return true;
	}

	void checkForgeSelect()
	{
		while (index < weaponIndex.length)
		{
			weaponIndex[index] = findGoods(3, sourceList[index * 2 + 1]);
			// Asks the player to choose only when more than one is owned and they are spread over
			// several slots. index survives the return, so the next call resumes at this weapon.
			if (stuffAmount[index] > 1 && stuffAmount[index] != goodsAmount[3][weaponIndex[index]])
			{
				resetListData();
				int weaponId = sourceList[index * 2 + 1];
				for (byte i = 0; i < goodsBag[3].length; i++)
					if (weaponId == goodsBag[3][i])
					{
						// Maps each list row back to its bag slot.
						selectedWeaponIndices[listLength] = i;
						listData[listLength++] = goodsBag[3][i];
					}
				initListData();
				return;
			}
			index++;
		}
		index = 0;
		initShopState(313);
	}

	void forge()
	{
		// Money and the non-weapon materials are taken before the roll, so they are lost even on
		// failure. On failure only the consumed weapons are kept.
		myMoney -= unitPrice;
		boolean isKeepWeapon = false; // 是否不删除主武器
		// The first weaponIndex.length pairs are weapons, which deleteForgeWeapon removes. This
		// loop removes only the pairs after them.
		for (int i = weaponIndex.length * 2 + 1; i < sourceList.length; i += 2)
			decreaseGoods(sourceList[i], sourceList[i + 1]);
		// Rates are out of 10000, so 8000 is 80%. Each hero wearing equipment 172 in slot 3 adds
		// 15%.
		int successRate = 8000; // 基础成功率80%
		for (int i = 0; i < heroPool.length; i++)
			if (wearEquips[heroPool[i].id][3] == 172)
				successRate += 1500;
		int varyRange = 10; // 基础锻造波动10%
		int stuffId = selectedId - tabStart[5];
		switch (stuffId)
		{
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			// Ids 17 to 21 add 1 to 5 points out of 10000.
			successRate += stuffId - 17 + 1;
			break;
		case 22:
			varyRange += 5;
			break;
		case 23:
			varyRange -= 5;
			break;
		}
		// 根据成功率判断是否锻造成功
		int random = M.getRandom(10000);
		if (random < successRate)
		{
			// Only targets with ids from tabStart[3] up to below tabStart[4] get rolled
			// properties. Other goods are simply added.
			if (sourceList[0] >= tabStart[3] && sourceList[0] < tabStart[4])
			{
				short[] equipPro = equipProperty[getEquipId(destId)];
				short[] propertyGroup = new short[equipPro.length];
				// Centres the fluctuation on zero, starting from minus the range.
				varyRange = M.getRandom(varyRange * 2) - varyRange; // 波动实际范围
				short[] reduce = { 89, 97, 105, 111, 115 };
				// Picks the first threshold the rolled percentage does not exceed, so 100-5 = 95
				// gives grade 1. If none fits, evaluation keeps its previous value.
				for (byte i = 0; i < reduce.length; i++)
					if (100 + varyRange <= reduce[i])
					{
						evaluation = i;
						break;
					}
				for (int i = 0; i < propertyGroup.length; i++)
				{
					// Each property keeps its top 4 bits as a tag and its low 12 bits as the
					// value, and only the value is varied.
					int basic = equipPro[i] & 0xfff;
					// The variation is in hundredths. Basic 30 with a range of -7 gives -210, so
					// the stat drops by 2. Any nonzero result is pushed to at least ±100, so a
					// nonzero roll always moves the stat by 1.
					int vary = basic * varyRange;
					if (vary > 0 && vary < 100)
						vary = 100;
					if (vary < 0 && vary > -100)
						vary = -100;
					propertyGroup[i] = (short) ((equipPro[i] & 0xf000)
							| (basic + vary / 100));
				}
				// For each consumed weapon, the gap between its first property and its base
				// equipment value carries onto the new weapon. A source at 55 over a base of 50
				// adds 5.
				for (int i = 0; i < weaponIndex.length; i++)
					propertyGroup[0] = (short) ((propertyGroup[0] & 0xf000)
							| ((propertyGroup[0] & 0xfff)
									+ weaponProperty[weaponIndex[i]][0] - equipProperty[getEquipId(sourceList[i * 2
											+ 1])][0]));
				addWeapon(destId, propertyGroup, 1);
				getEquipAdd(equipAddVary, propertyGroup);
				getEquipAdd(equipAddOld, equipPro);
				// Leaves the per-attribute difference between the new weapon and its base for the
				// result screen.
				for (int i = 0; i < equipAddVary.length; i++)
					equipAddVary[i] -= equipAddOld[i];
				initWeaponAnim(getEquipId(destId));
				index = 0;
				initShopState(314);
			}
			else
			{
				increaseGoods(destId, 1);
				backToShopForge();
			}
			// Counts successful forges. checkShopToEquip prompts once when this is nonzero.
			tradeData[0]++;
			popMessage(M.infoStr[25] + goodsName[destId]);
			m.playSound(3);
		}
		else
		{
			isKeepWeapon = true;
			backToShopForge();
			popMessage(M.infoStr[87]);
		}
		if (!isKeepWeapon)
			deleteForgeWeapon();
		// Saves on both success and failure.
		saveGame();
		isSaveGame = true;
	}

	void deleteForgeWeapon()
	{
		M.sort(weaponIndex, false);
		for (int i = 0; i < weaponIndex.length; i++)
			deleteWeapon(weaponIndex[i], 1);
	}

	void compound()
	{
		// tradeData[1] is the total fee, not the unit price.
		myMoney -= tradeData[1];
		// Each material's per-unit need is multiplied by the quantity, so 2 per unit for 3 units
		// removes 6.
		for (int i = 1; i < sourceList.length; i += 2)
			decreaseGoods(sourceList[i], sourceList[i + 1] * tradeData[0]);
		increaseGoods(destId, tradeData[0]);
		initShopState(110);
		resetListIndex(destIndex);
		popMessage(M.infoStr[25] + goodsName[destId] + "×" + tradeData[0]);
	}

	int getEffect(byte type)
	{
		// The low 6 bits are the effect, so 0x85 gives effect 5.
		return type & 0x3f;
	}

	int getScope(byte type)
	{
		// Masking to 0xff first stops sign extension, so byte 0x85 gives scope 2 instead of a
		// negative value.
		return (type & 0xff) >>> 6;
	}

	void appendAtkEffect(int atkEffect, int atkProb)
	{
		if (atkEffect != 0)
		{
			infoBuffer.append("，");
			infoBuffer.append(atkProb + M.infoStr[43]);
			infoBuffer.append(M.infoStr[(atkEffect >> 4) + 43]);
			infoBuffer.append((atkEffect & 0xf) + M.infoStr[62]);
		}
	}

	// 根据当前出手的法术，来获得目标
	boolean getActTarget(byte property)
	{
		effectType = getEffect(property);
		effectScope = getScope(property);
		// The message pops only on hero turns.
		if (noNeedResume(heroPool, isHeroAct))
			return false;
		if (isNingQiJue()) // 宁气诀
		{
			targetPool = new FightRole[]
			{ actRole };
			initTargets(1);
			return true;
		}
		if (isRevive())
		{
			// The size relies on every hero outside heros having actionState 15. Otherwise entries
			// overflow or stay null.
			targetPool = new FightRole[heroPool.length - heros.length];
			for (int i = 0, j = 0; i < heroPool.length; i++)
				if (heroPool[i].actionState == 15)
					targetPool[j++] = heroPool[i];
		}
		else
			targetPool = effectType >= 11 ^ isHeroAct ? heros : enemies;
		int targetNum = 0;
		// 0-单体 1-两个 2-全体
		switch (effectScope)
		{
		case 0:
		case 1:
			// Scope 0 targets one and scope 1 targets two, never more than the pool holds. Scope 3
			// yields no targets.
			targetNum = Math.min(targetPool.length, effectScope + 1);
			break;
		case 2:
			targetNum = targetPool.length;
			break;
		}
		initTargets(targetNum);
		return true;
	}

	void initTargets(int targetNum)
	{
		// Targets are always the first targetNum roles of the pool, numbered from 0.
		targets = new int[targetNum];
		for (int i = 0; i < targetNum; i++)
			targets[i] = i;
		targetRoles = new FightRole[targetNum];
		for (int i = 0; i < targetNum; i++)
			targetRoles[i] = targetPool[i];
	}

	boolean isRevive()
	{
		return effectType == 6 || effectType == 7;
	}

	// 检查目标群是否都不需要恢复
	boolean noNeedResume(FightRole[] roles, boolean isPopMessage)
	{
		if (isNingQiJue()) // 宁气诀
		{
			if (actRole.destPower[0] < actRole.attribute[0])
				return false;
		}
		else
			for (int i = 0; i < roles.length; i++)
			{
				FightRole role = roles[i];
				// Returns false at the first role still below its maximum. Effect 5 and effects
				// above 7 always count as needing action.
				switch (effectType)
				{
				case 0:
				case 1:
					if (role.destPower[0] < role.attribute[0])
						return false;
					break;
				case 2:
				case 3:
					if (role.destPower[1] < role.attribute[1])
						return false;
					break;
				case 4:
					if (role.destPower[0] < role.attribute[0]
							|| role.destPower[1] < role.attribute[1])
						return false;
					break;
				case 6:
				case 7:
					if (role.actionState == 15)
						return false;
					break;
				default:
					return false;
				}
			}
		if (isPopMessage)
			popMessage(M.infoStr[131]);
		return true;
	}

	boolean isNingQiJue()
	{
		// Applies in manage states 20 to 29 or battle state 2, with a skill whose animation id is
		// -1.
		return ((manageState / 10 == 2 || battleState == 2) && skillAnimId[selectedId] == -1);
	}

	void readGoodsData() throws Exception
	{
		// Loads only once, and later calls keep the arrays already read.
		if (goodsName != null)
			return;
		// Reads must follow the file's order.
		M.openInputStream("/goodsData.bin");
		goodsName = M.readStringArray();
		goodsPrice = M.readShortArray();
		tabStart = M.readShortArray();
		itemProperty = M.readByteArray();
		itemPower = M.readShortArray();
		gemAtkEffect = M.readByteArray();
		gemAtkProb = M.readByteArray();
		gemAtkAnim = M.readByteArray();
		gemSpellAnim = M.readByteArray();
		equipLimit = M.readByteArray();
		equipLevel = M.readByteArray();
		equipProperty = M.readShortArray2();
		weaponImg = M.readByteArray(); // 装备外形图
		materialInfo = M.readStringArray();
		compoundList = M.readByteArray2();
		forgeList = M.readByteArray2();
		M.closeInputStream();
	}
}
