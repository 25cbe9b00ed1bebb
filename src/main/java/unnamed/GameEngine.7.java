package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;

public final class GameEngine implements WMANotify{
	M m;
	Graphics g;
		
	int gameState;
	
	//主角信息
	static MyImage[]uiNumImg=new MyImage[5];
	int myMoney;
	FightRole[]heroPool;

	//战斗信息
		FightRole[]heros,enemies;
		FightRole actRole,showRole,targetRoles[],targetPool[];
		boolean isHeroAct;
		int roleIndex;
		
		String battleMessage;
		int bonusMoney;
		byte[]bonusGoods;
		
		String[]battleBonusStr;
		int[]oldLevelData;
		short[]breakLine,breakTriangle;		
		//攻击结构,0-回避，1-命中，2-会心
		int attackType;
		boolean isChaos;
		boolean noEscape;
		int battleState;
		Anim effectAnim,sEffectAnim,deadAnim,comboAnim;
		boolean isAnimMirror;
		int battleAnimId;
		boolean isDrawSkillPrelude;
		
	//列表ui信息
		int listBackX,listBackY,listBackW,listBackH,listRowNum,listY,infoY,infoH,
		listCurRow,listOffset,listIndex,listLength,selectedId;
		byte[]listData;
		String listItemInfo;
		StringBuffer infoBuffer;
		int listRowSpace;
		//是否显示右侧的滚动条
		boolean isShowListRollBar;
		
		//tab变量
		int tabIndex,goodsTab;
		int[]tabData;
		
	//杂变量
		int messageType;
		String message;
		String[]messageStrs;
		int messageCounter;
		int[]messageFoldArg;
		int []tradeData;
		int unitPrice,maxShopCount;
		int effectType,effectPower;
		String[]goodsName;
		byte[]gemAtkAnim;
		byte[]gemSpellAnim;
		String []skillName;
		//技能id对应动画id
		byte[]skillAnimId;
		byte[]skillProperty;
		//称号计数，3-逃跑计数
		short[]titleCounter;
		
		String[]popMessage;

	
	
	
	void nextEnemyAct(){
		for(int i=0;i<enemies.length;i++){
			if(!enemies[i].isActionOver){
				actRole=enemies[i];
				// Skill entries are two slots wide. A negative _rate, or effect state 5, falls
				// back to a normal attack.
				int _rate=m.getProbability(actRole.skills, 1, 2);
				if(actRole.effectData[2]!=5&&_rate>=0){
					selectedId=actRole.skills[(_rate<<1)]&0x000000ff;
					if(getActTarget(skillProperty[selectedId])){
						// This sets the same key code that moveListIndex treats as moving down,
						// before chooseTarget is called a random number of times.
						M.CurKeyDownState=8448;
						for(int j=M.getRandom(4);j>0;j--)chooseTarget();
						useSkill();
					}else randomNormalAttack(heros);
				}else randomNormalAttack(heros);
				// A non-attack skill (effectType below 11) leaves showRole unchanged.
				if(attackType!=3||effectType>=11)showRole=targetRoles[0];
				return;
			}
		}
		// checkChaos pre-increments roleIndex, so the scan starts at 0.
		roleIndex=-1;
		checkChaos();
	}
	void checkChaos(){
		targetPool=getActRoles();
		// The length > 1 check keeps randomNormalAttack from looping forever when the actor is the
		// only role. roleIndex carries over between calls, so each confused role (state 2) attacks
		// once before the round changes.
		if(targetPool.length>1){
			isChaos=false;
			while(++roleIndex<targetPool.length){
				if(targetPool[roleIndex].effectData[2]==2){
					isChaos=true;
					actRole=targetPool[roleIndex];
					randomNormalAttack(targetPool);
					return;
				}
			}
		}
		changeRound();
	}
	
	void changeRound(){
		FightRole[]_actRoles=getActRoles();
		for(int i=0;i<_actRoles.length;i++)_actRoles[i].checkEffectTimer();
		// Timers tick for the side that just acted. Then the side flips, and roles in state 1 or 2
		// are marked done so they skip their normal turn.
		isHeroAct=!isHeroAct;
		_actRoles=getActRoles();
		for(int i=0;i<_actRoles.length;i++){
			_actRoles[i].isActionOver=(_actRoles[i].effectData[2]==1||_actRoles[i].effectData[2]==2);
		}
		if(isHeroAct)nextHeroAct();else nextEnemyAct();
	}
	
	
	//使用物品
	void useItem(){
		attackType=4;
		battleMessage=goodsName[selectedId];
		effectPower=getItemPower();
		if(effectType>=11||effectType==5)
		sEffectAnim=new Anim("r"+104,gemSpellAnim[getGemId()],1);
		if(effectType>=11){
			initSkillEffect(gemAtkAnim[getGemId()]);
			int _atkEffect=getGemAtkEffect();
			int _atkProb=getGemAtkProb();
			int _divisor=effectAnim.getAttackCount();
			for(int i=0;i<targetRoles.length;i++){
				// Item damage is split evenly over the hits, so power 300 over 3 hits is 100 per
				// hit. The hit count must not be 0.
				targetRoles[i].initAttacked(effectPower/_divisor,_atkEffect,_atkProb);
			}
		}else initSkillEffect(82);
		if(effectType==5)battleState=1;else
		initBattleState(12);
	}
	
	void useSkill(){
		attackType=3;
		battleMessage=skillName[selectedId];
		initSkillEffect(skillAnimId[selectedId]);
		if(battleAnimId==101)sEffectAnim=new Anim("r"+103,0,1);
		effectPower=getSkillPower();
		if(effectType>=11){	
			int _attack=actRole.getAttack();
			int _atkEffect=getSkillAtkEffect();
			int _atkProb=getSkillAtkProb();
			// Skill damage is (attack - defence) * (power + 100) / 100, split evenly over the
			// hits. For example attack 80, defence 30, power 50 and 2 hits gives 50 * 150 / 200 =
			// 37 per hit. A negative battleAnimId takes the hit count from the actor's own
			// animation for action -battleAnimId.
			int _divisor=100*(battleAnimId<0?
					actRole.anim.getAttackCount(-battleAnimId):
			effectAnim.getAttackCount());
			for(int i=0;i<targetRoles.length;i++){
				targetRoles[i].initAttacked((_attack-targetRoles[i].getDefend())*(effectPower+100)/_divisor,_atkEffect,_atkProb);
			}
		}
		initBattleState(battleAnimId>0?11:10);
		
	}
	
	void randomNormalAttack(FightRole[]_defender){
				targetRoles=new FightRole[1];
				// This loops until it picks someone other than the actor, so _defender must hold
				// at least one other role or it never ends.
				do
				targetRoles[0]=_defender[M.getRandom(_defender.length)];
				while(targetRoles[0]==actRole);
				normalAttack();
	}

	void normalAttack(){
		battleAnimId=9;
FightRole _defender=targetRoles[0];
		if(actRole.isMiss(_defender))
attackType=0;
		else{
		int _hurtValue=actRole.getAttack()-_defender.getDefend();
		//会心一击
		if(M.getRandom(10000)<=actRole.attribute[6]){
		_hurtValue=Math.max(_hurtValue<<1,2);
		attackType=2;}else
attackType=1;
// Damage is split evenly over the hits of animation 9.
_defender.initAttacked(_hurtValue/actRole.anim.getAttackCount(battleAnimId),
actRole.attribute[12],actRole.attribute[13]);
		}
				initBattleState(10);
	}
	
	
	void getBattleBonus(){
		initListUI(42,64,102,4,28);
		resetListData();
		myMoney+=bonusMoney;
		battleBonusStr[listLength++]=
		M.infoStr[25]+bonusMoney+M.infoStr[26];
		for(byte i=0;i<bonusGoods.length;i++){
		final int _id=bonusGoods[i]&0x000000ff;		
		// 255 marks an empty bonus slot. listData stores the slot index i, not the goods id.
		if(_id!=255){
		increaseGoods(_id,1);
		battleBonusStr[listLength]=
		M.infoStr[25]+goodsName[_id];
		listData[listLength++]=i;		
		}				
		}
		initListData();
		listIndex=-1;
		checkMonsterTitle();
for(int i=0;i<heroPool.length;i++){
				// Skill counts are recorded so they can be compared after the battle.
				oldLevelData[i]=heroPool[i].skills.length;
			}
}
	void initEscapeEffect(){
		// titleCounter[3] counts escapes, and the 50th escape records title 22.
		if(++titleCounter[3]>=50)recordTitle(22);
		// Escaping reuses the death animation.
		effectAnim=deadAnim.clone_2();
		effectAnim.setActionOnce(0);
	}

	boolean canEscapeBattle(){
		if(noEscape){
		popMessage(M.infoStr[9]);	
		return false;
		}
		return true;
	}
	

	boolean isWinActionOver(){
	for(int i=0;i<heroPool.length;i++){
			if(heroPool[i].anim.isPlay)return false;
		}
		return true;
	}

	void drawBreakEffect(int _x,int _y){
		g.translate(_x,_y);
		g.setColor(0xffffff);
		// Lines take 4 values and triangles 6, relative to (_x, _y). The translation is undone
		// afterwards.
		for(int i=breakLine.length-4;i>=0;i-=4)
		g.drawLine(breakLine[i],breakLine[i+1],breakLine[i+2],breakLine[i+3]);	
		for(int i=breakTriangle.length-6;i>=0;i-=6)
		g.fillTriangle(breakTriangle[i],breakTriangle[i+1],breakTriangle[i+2],breakTriangle[i+3],breakTriangle[i+4],breakTriangle[i+5]);	
		g.translate(-_x,-_y);
	}
	
		
void initSkillEffect(int _battleAnimId){
			battleAnimId=_battleAnimId;
			if(isHeroAct)actRole.setActionState(11);else
			comboAnim.setActionOnce(0);	
			if(battleAnimId>0){
				if(effectType==5)initEscapeEffect();
				else effectAnim=new Anim("r"+battleAnimId,0,1);
				isAnimMirror=!isHeroAct;
			}
			isDrawSkillPrelude=true;
	}
		

	boolean drawSkillPrelude(){
		if(isDrawSkillPrelude){
			if(isHeroAct){
				isDrawSkillPrelude=actRole.actionState==11;
			}else {
				comboAnim.paintUpdate(actRole.x,actRole.getTop());
				isDrawSkillPrelude=comboAnim.isPlay;
				// The enemy's own animation is paused while comboAnim plays.
				actRole.anim.isPlay=!isDrawSkillPrelude;
			}
			drawBattleMessage();
		}
		return isDrawSkillPrelude;
	}

	void clearEffectAnim(){
		effectAnim=null;sEffectAnim=null;
		battleAnimId=0;
	}

	void resetListData(){
		for(int i=listLength-1;i>=0;i--)listData[i]=-1;
		listLength=0;
	}
	
	void initListDataInTurn(int _listLength){
		listLength=_listLength;
		for(byte i=0;i<_listLength;i++) listData[i]=i;
		initListData();
	}
	
	void initListData(byte[]_data){
		resetListData();
		listLength=_data.length;
		System.arraycopy(_data,0,listData,0,listLength);
		initListData();
	}
		
	void initListData(){
		listOffset=0;listIndex=listLength>0?0:-1;
		resetListSelect();
	}

	void initListUI(int _listX,int _listY,int _listH,int _listRowNum){
		initListUI(_listX,_listY,_listH,_listRowNum,24);
	}
	void initListUI(int _listX,int _listY,int _listH,int _listRowNum,int _listRowSpace){
		listBackX=_listX;
		listY=_listY;
		// This centres the box horizontally on a 240 px width.
		listBackW=240-(_listX<<1);
		listBackH=_listH;
		listRowNum=_listRowNum;
		listRowSpace=_listRowSpace;
		// This centres the rows, which are 20 px high, vertically in the box. For example y 64,
		// height 102, 4 rows at 28 spacing gives 64 - (102 - 84 - 20) / 2 = 65.
		listBackY=listY-((listBackH-listRowSpace*(listRowNum-1)-20)/2);
		isShowListRollBar=true;
	}
	boolean isSelectedValid(){
		return selectedId!=255;
	}
	boolean moveListIndex(){
		if(listLength==0)return false;
		if(m.IsKeyHold(4100)){
			if(--listIndex<0){
				listIndex=listLength-1;
				listOffset=Math.max(0,listLength-listRowNum);
			}else if(listIndex-listOffset==-1){
				listOffset--;
			}
		}else if(m.IsKeyHold(8448)){
			if(++listIndex>=listLength){
				listIndex=0;
				listOffset=0;
			}else if(listIndex-listOffset==listRowNum){
				listOffset++;
			}
		}else return m.IsKeySoftOK()|m.IsKeyFire();
		m.playSound(1);
		resetListSelect();
		return false;
	}
	void resetListIndex(int _listIndex){
		// With an empty list, listIndex becomes -1 and selectedId becomes 255.
		listIndex=Math.min(_listIndex,listLength-1);
		if(listLength==0)listOffset=0;else
		if(listIndex<listOffset)listOffset=listIndex;
		while(listIndex-listOffset>=listRowNum)listOffset++;
		resetListSelect();
	}
	void resetListSelect(){
		M.timer=0;
		listItemInfo=null;
		selectedId=listIndex>=0?
		listData[listIndex]&0x000000ff:255;	
	}


	void drawColName(int _colType,int _y){
		m.drawSubTitleBar(16,_y,208,20);
		M.setStrDecorate(0xecf9aa,0x23603f);
		M.drawBoundedStr(M.uiStr[29],72,_y+21,Graphics.HCENTER|Graphics.BOTTOM);
		M.drawBoundedStr(M.uiStr[_colType],184,_y+21,Graphics.HCENTER|Graphics.BOTTOM);
	}
	
	void drawBatttleColName(int _colType){
		m.drawSubTitleBar(48,58,144,20);
		M.setStrDecorate(0xecf9aa,0x23603f);
		M.drawBoundedStr(M.uiStr[29],90,79,Graphics.HCENTER|Graphics.BOTTOM);
		M.drawBoundedStr(M.uiStr[_colType],164,79,Graphics.HCENTER|Graphics.BOTTOM);
	}

	void drawListBack(int _x,int _y,int _w,int _h){
		m.fillColorRect(_x,_y,_w,_h,0xe9fea7);
		m.fillColorRect(_x+1,_y+1,_w-2,_h-2,0x92cc66);
		m.fillColorRect(_x+2,_y+2,_w-4,_h-4,0xc5e384);
		g.setColor(0x1a5c82);
		g.drawLine(_x,_y+_h,_x+_w,_y+_h);
	}

	void drawListUI1(){
		drawListBack(listBackX,listBackY,listBackW,listBackH);
		for(int i=0;i<listRowNum;i++){
			m.fillColorRect(listBackX+8,listY+listRowSpace*i,listBackW-16,20,
		(i==listIndex-listOffset&&listLength!=0)?0x3f9d52:0x92cc66);
		if(i<listLength-listOffset)
				m.radioBtnImg.drawImage(i==listIndex-listOffset?0:1,listBackX+16,listY+7+listRowSpace*i,0,0);
		}
		drawListRollBar(2,0);
		listCurRow=listOffset;
	}
	
	void drawListUI2(){
		for(int i=0;i<listRowNum;i++){
			m.fillColorRect(listBackX,listY+listRowSpace*i,listBackW,20,
		(i==listIndex-listOffset&&listLength!=0)?0x2befb3:0x1a5c82);
			if(i<listLength-listOffset)
				m.radioBtnImg.drawImage(i==listIndex-listOffset?0:2,listBackX+8,listY+7+listRowSpace*i,0,0);
		
		}
		drawListRollBar(2,8);
		listCurRow=listOffset;
	}

	void drawListRollBar(int _offX,int _offY){
		if(!isShowListRollBar||listLength<=listRowNum)return;
		int _x=listBackX+listBackW+_offX;
		g.setColor(0xffbb18);
		int _upY=listBackY+_offY+6,
		_downY=listBackY+listBackH-4-_offY,
		//滚动条顶端到底端距离
		_length=listBackH-10-5-_offY*2;
		g.fillTriangle(_x,_upY,_x+10,_upY,_x+5,_upY-8);
		g.fillTriangle(_x,_downY,_x+10,_downY,_x+5,_downY+6);
		m.fillColorRect(_x+1,_upY+2,8,_length,0x09446c);
		int _barY=_upY+2+(listLength==0?0:_length*listOffset/listLength);
		// The bar is hidden when every row fits, so listLength is above 0 here. For 10 items, 4
		// rows and an 80 px track, the bar is 32 px high and starts 24 px down at offset 3.
		int _barH=_length*listRowNum/listLength;
		m.fillColorRect(_x+1,_barY,8,_barH,0x0cf9ff);
	}
	
	//return,false-空槽
	boolean isDrawList(){
		// The draw loop steps listCurRow from listOffset over the visible rows. When it finishes,
		// selectedId goes back to the highlighted row.
		if(listCurRow<listOffset+listRowNum&&listCurRow<listLength){		
			selectedId=listData[listCurRow]&0x000000ff;
			return true;
		}
		selectedId=listIndex>=0?listData[listIndex]&0x000000ff:255;	
		return false;
	}
	
	void drawListItem(String _str,int _num){
		int _y=getListItemArg(true);
		M.drawBoundedStr(_str,listBackX+(gameState==1?30:36),_y,Graphics.LEFT|Graphics.BOTTOM);
		M.drawBoundedStr(String.valueOf(_num),listBackX+listBackW-(gameState==1?18:32),_y,Graphics.RIGHT|Graphics.BOTTOM);
		listCurRow++;
	}
	
	void drawListItem(String _str,int _num,boolean _isValid){
		int _y=getListItemArg(_isValid);
		M.drawBoundedStr(String.valueOf(_num),listBackX+listBackW-(gameState==1?18:32),_y,Graphics.RIGHT|Graphics.BOTTOM);
		M.drawBoundedStr(_str,listBackX+(gameState==1?30:36),_y,Graphics.LEFT|Graphics.BOTTOM);	
		listCurRow++;
	}
	int getListItemArg(boolean _isValid){
		M.backColor=0x012f3e;
		if(!_isValid)M.foreColor=0x7d968d;
		else if(listCurRow==listIndex)
		M.foreColor=0xb2e05e;
		else M.foreColor=0xc3e5e4;
		// This is the bottom baseline of the current row.
		return listY+20+listRowSpace*(listCurRow-listOffset);
	}
	
	void initInfoBack(int _infoY,int _infoH){
		infoY=_infoY;
		infoH=_infoH;
	}
	boolean isHaveListItem(){
		if((m.IsKeyHold(61780)&&messageType<=0)
		||listLength<=0
		||!isSelectedValid()){
			drawInfoBack(listBackX,infoY,listBackW,infoH);
			return false;
		}
		return true;
	}
	
	void intiListItemInfo(){
		listItemInfo=infoBuffer.toString();
		m.initCurStrings(listItemInfo,listBackW-8);
	}
	void drawListItemInfo(){
		drawInfoBack(listBackX,infoY,listBackW,infoH);
		// Text that does not fit scrolls upward with M.timer and wraps after FONT_H * lines + 32
		// pixels.
		int _y=infoY+((m.curStringsNum<=infoH/m.FONT_H)?3:27-((M.timer<<1)%(m.FONT_H*m.curStringsNum+32)));
		g.setClip(0,infoY+3,240,infoH-6);
		for(int i=0;i<m.curStringsNum;i++){
		M.drawBoundedStr(m.curStrings[i],listBackX+4,_y+m.FONT_H*i,0);
		}
		m.resetClip();
	}
	void drawInfoBack(int _x,int _y,int _w,int _h){
	m.fillColorRect(_x,_y,_w,_h,0xffec96);
	m.fillColorRect(_x+1,_y+1,_w-2,_h-2,0xc59633);
	m.fillColorRect(_x+2,_y+2,_w-4,_h-4,0xffd768);
	g.setColor(0x1a5c82);
	g.drawLine(_x,_y+_h,_x+_w,_y+_h);
	M.setStrDecorate(0xfff9b1,0x471d0d);
	}
	
	void initTab(int[]_tab){
		tabData=_tab;
		setTabIndex(0);
	}
	
	boolean moveTabIndex(){
	setTabIndex(m.moveIndexRoL(tabIndex,tabData.length));
	if(m.IsKeyDown(0x4010|0x8040)){
		listItemInfo=null;
		return true;
	}else return false;
	}
	
	void setTabIndex(int _index){
			tabIndex=_index;
			//其实就是物品类型
			goodsTab=tabData[_index]-42;			
		}
	
	void drawTab(){
		m.drawSubTitle(M.uiStr[tabData[tabIndex]]);
		if(tabData.length>1)
		m.drawArrowLR(28,67);		
		m.fillColorRect(84,296,74,16,0x1a5c82);
		M.drawNumImg(uiNumImg[0],tabIndex+1+"/"+tabData.length,120,302);
	}
	


//展开变量初始化
void initUnfold(int[]foldArg,int _foldMax){
	foldArg[0]=8;
	foldArg[1]=_foldMax;
	//展开宽度变化量
	foldArg[2]=Math.max(foldArg[1]/3,20);
}
void initShrink(int[]foldArg){
	foldArg[2]=-Math.max(foldArg[1]/2,28);
}
int updateFold(int[]foldArg){
	// foldArg holds [0] current width (minimum 8), [1] maximum and [2] step. It returns -1 when
	// closed, 1 when fully open and 0 while moving. Unfolding to 220 steps by 73: 8, 81, 154, then
	// 227 is clamped to 220.
	if(foldArg[2]==0)return foldArg[0]==8?-1:1;
	if(foldArg[0]>=8&&foldArg[2]<0||foldArg[0]<=foldArg[1]&&foldArg[2]>0)
	foldArg[0]+=foldArg[2];
	if(foldArg[0]<8){
	foldArg[0]=8;
	return -1;
	}else if(foldArg[0]>foldArg[1]){
	foldArg[0]=foldArg[1];
	return 1;
	}
	return 0;
}	


	void popMessage(String _message){
		initUnfold(messageFoldArg,220);
		message=_message;
		// Text is wrapped 20 px narrower than the full fold width.
		messageStrs=m.splitStr(_message,messageFoldArg[1]-20);
		messageCounter=0;
		messageType=1;
	}
	void initConfirm(String _str){
		message=_str;
		messageStrs=m.splitStr(_str, 192);
		messageType=2;
	}
	
	boolean initTradeBox(int _hasCount){
		//操作最大数量取99和玩家财产两者中的较小值
		maxShopCount=Math.min(myMoney/unitPrice,99-_hasCount);
		if(maxShopCount==0){
			popMessage(M.infoStr[136]);
			return false;
		}
		tradeData[0]=1;
		tradeData[1]=unitPrice;
		tradeData[2]=_hasCount;
		messageType=3;
		return true;	
	}
	void endMessage(){
		message=null;
		messageStrs=null;
		messageType=0;
	}
	
}
