/*
 * Holds one combatant of a turn-based battle: a hero (id >= 0) loaded from its own fightRole.bin
 * record, or a monster (negative id) loaded from record 1 - id. The battle loop places it with
 * initFightState and drives its moves and animations through setActionState and the per-frame
 * drawRole. Hits and heals go through initAttacked and newEffectValue, then the draw methods and
 * isDrawEffectValue, which queue the rising numbers and settle the role's state when they finish.
 * Power values ease toward destPower in updatePower, while attribute holds stats and, from index
 * 14, the per-level growth used by levelUp.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightRole {

    static MyImage addNumImg, subNumImg;
    static MyImage bombNumImg;
    static Image missImg, bombImg;
    static Anim indicatorAnim;
    static Anim[] selectAnims = new Anim[4];
    static Anim[] abnormalAnims = new Anim[5];
    static int HeroStopOffset[];

    int id, bookId;
    String name;

    /**
     * Displayed pools; index 0 reaching zero means death, and index 2 is capped at 100 by
     * getMaxPower.
     */
    int[] power = new int[3];
    int[] attribute;
    byte[] skills;
    byte[] data;
    int level = 1;
    int exp;
    int money;
    Anim anim;

    // role state
    int actionState;
    final static int
    ACTION_STAND = 8,
                 ACTION_ATTACK = 9,
                 ACTION_SUFFER = 10,
                 ACTION_SKILL = 11,
                 ACTION_FORWARD = 12,
                 ACTION_BACK = 13,
                 ACTION_WOUND = 14,
                 ACTION_DEAD = 15,
                 ACTION_WIN = 16;

    /**
     * Three effect slots: 0 adds to attack, 1 adds to defence, and 2 holds an abnormal-state
     * number drawn as abnormalAnims[n - 1]; effectTimer counts each slot down.
     */
    int[] effectTimer = new int[3];
    int[] effectData = new int[3];
    int x, y;


    int destX, destY;
    int positionId, positionType;

    /**
     * Pairs of x, y; initDest uses positionType as an offset into this table and positionId to
     * pick a pair after it.
     */
    final static int Position[] = {

        183, 149,
        196, 133,
        169, 197,

        68, 154,
        83, 108,
        48, 168,

        83, 104,
        45, 157,
        71, 220,
    };

    Image shadowImg;
    Anim selectAni;

    /**
     * Amount of the pending hit or heal; nonzero means its number display is still in progress.
     */
    int powerChange;
    boolean isActionOver, isSelected;
    int newAtkEffect;

    public FightRole() {
    }

    public FightRole(int _roleId) {
	id = _roleId;
	try {
	    if (id >= 0) {
		M.openInputStream("fightRole.bin", id);
		name = M.readStr();
		attribute = new int[21];
		for (int i = 0; i < attribute.length; i++) {
		    attribute[i] = M.Dis.readShort();
		}
		skills = M.readByteArray();
		data = M.readByteArray();

		M.closeInputStream();

		anim = GameEngine.heroAnim[id].cloneShared();
	    } else {		// monster
		// Monster ids are negative, so id -1 reads record 2.
		M.openInputStream("fightRole.bin", 1 - id);
		name = M.readStr();
		bookId = M.Dis.read();
		int _picId = M.Dis.read();
		level = M.Dis.read();
		exp = M.Dis.readShort();
		money = M.Dis.readShort();
		int _length = M.Dis.read();
		// Index 0 is read as an int, and indices 1 and 15 (i % 14 == 1) are skipped and stay zero;
		// a count over 13 adds a slot for the second gap, so exactly _length values are read
		// (count 13 gives 14 entries).
		attribute = new int[_length > 13 ? _length + 2 : _length + 1];
		attribute[0] = M.Dis.readInt();
		for (int i = 1; i < attribute.length; i++) {
		    if (i % 14 != 1) {
			attribute[i] = M.Dis.readShort();
		    }
		}

		skills = M.readByteArray();
		data = M.readByteArray();
		M.closeInputStream();

		// The picture byte packs an animation id in its upper bits and a variant in the low two
		// bits.
		anim = Anim.createRoleAnim(_picId >>> 2, _picId & 3);
	    }
	    // Must follow the attribute read, because the maxima come from attribute[0] and
	    // attribute[1].
	    initPower();

	    shadowImg = anim.getShadow();
	    selectAni = selectAnims[anim.shadowId];
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Writes power, attribute, level, exp, then a length-prefixed skill list; loadHero reads the
     * same order, so the two must change together.
     */
    void saveHero() throws IOException {
	M.openArrayOutputStream();
	for (int i = 0; i < power.length; i++) {
	    M.Dos.writeShort(power[i]);
	}
	for (int i = 0; i < attribute.length; i++) {
	    M.Dos.writeShort(attribute[i]);
	}
	M.Dos.writeShort(level);
	M.Dos.writeShort(exp);
	M.Dos.write(skills.length);
	M.Dos.write(skills);

	M.saveToRMS(M.Record_Hero + id);
    }

    void loadHero() throws IOException {
	// Relies on the constructor having sized attribute, since the record stores no attribute
	// count.
	M.loadFromRMS(M.Record_Hero + id);
	for (int i = 0; i < power.length; i++) {
	    // destPower is set too, so updatePower finds nothing to animate.
	    destPower[i] = power[i] = M.Dis.readShort();
	}
	for (int i = 0; i < attribute.length; i++) {
	    attribute[i] = M.Dis.readShort();
	}
	level = M.Dis.readShort();
	exp = M.Dis.readShort();
	skills = M.readByteArray();
	M.closeInputStream();
    }

    /**
     * Copies a template monster for one battle: attribute is a fresh array, so levelUp on the copy
     * leaves the template untouched, while skills and data stay shared.
     */
    FightRole copyEnemy() {
	FightRole newRole = new FightRole();
	newRole.id = this.id;
	newRole.name = this.name;
	newRole.bookId = this.bookId;
	newRole.data = this.data;
	newRole.skills = this.skills;

	newRole.attribute = new int[this.attribute.length];
	System.arraycopy(this.attribute, 0, newRole.attribute, 0, attribute.length);
	newRole.initPower();

	newRole.anim = this.anim.cloneShared();
	newRole.exp = this.exp;
	newRole.money = this.money;

	newRole.level = this.level;
	
	newRole.shadowImg = this.shadowImg;
	newRole.selectAni = this.selectAni;
	newRole.checkLevelUp(M.getRandom(2));
	return newRole;
    }

    void checkLevelUp(int _addLevel) {
	// Only rows with growth fields (more than 14 entries) are scaled; the target level is the
	// first hero's level plus _addLevel.
	if (attribute.length > 14) {
	    int _basicLevel = M.ge.heroPool[0].level;
	    levelUp(_basicLevel + _addLevel);
	}
    }

    // power
    int destPower[] = new int[3];

    /**
     * Fills pools 0 and 1 to their maximum; pool 2 is left as it is.
     */
    void initPower() {
	for (int i = 0; i < 2; i++) {
	    power[i] = getMaxPower(i);
	    destPower[i] = power[i];
	}
    }

    /**
     * Clamps each target to its current maximum and cancels any running animation by copying the
     * target into power.
     */
    void checkPower() {
	for (int i = 0; i < power.length; i++) {
	    power[i] = destPower[i] = Math.min(destPower[i], getMaxPower(i));
	}
    }

    /**
     * Snaps the shown value to the old target first, so easing starts from there, then moves the
     * target by _value, bounded by M.between with the maximum and zero.
     */
    void changePower(int _type, int _value) {
	power[_type] = destPower[_type];
	destPower[_type] = M.between(destPower[_type] + _value, getMaxPower(_type), 0);
    }

    boolean updatePower() {
	int counter = 0;

	for (int i = 0; i <= 2; i++) {

	    if (power[i] == destPower[i]) {
		counter++;
	    } else {
		// The step is an eighth of the gap but at least 4: power 100 moving toward 20 shows 90,
		// then 82, then 75, and snaps once within one step.
		int step = Math.max(Math.abs(destPower[i] - power[i]) >> 3, 4);
		if (power[i] + step < destPower[i]) {
		    power[i] += step;
		} else if (power[i] - step > destPower[i]) {
		    power[i] -= step;
		} else {
		    power[i] = destPower[i];
		}
	    }
	}
	// True when any pool differed at the start of this call, so callers keep calling until a call
	// finds all three equal.
	return counter < 3;
    }

    void initDest() {
	// positionType 6 with positionId 1 reads indices 8 and 9, giving (83, 108).
	destX = Position[positionType + (positionId * 2)];
	destY = Position[positionType + (positionId * 2 + 1)];
    }

    /**
     * Puts the role at its home slot at once, clears effects and clamps power for a new battle.
     */
    void initFightState(int _positionId, int _positionType) {
	positionId = _positionId;
	positionType = _positionType;
	initDest();
	x = destX;
	y = destY;
	resetRoleState();
	checkPower();
    }

    void resetRoleState() {
	for (int i = 0; i < 3; i++) {
	    effectData[i] = effectTimer[i] = 0;
	}

	// checkState picks the dead, wound or stand pose; only a living role gets isActionOver
	// cleared.
	if (checkState()) {
	    isActionOver = false;
	}
    }

    int getTop() {
	return y - anim.h;
    }

    void drawRole() {

	switch (actionState) {
	    case ACTION_BACK:

		// Heroes walking back in a full fight draw no shadow; monsters and simple fights fall
		// through and draw it.
		if (id >= 0 && !M.isSimpleFight()) {
		    break;
		}
		// else go through
	    case ACTION_STAND:
		M.g.drawImage(shadowImg, x, y + 3, Graphics.HCENTER | Graphics.BOTTOM);
		break;
	}

	if (isSelected) {
	    selectAni.paint(x, y);
	}

	anim.paint(x, y, id == -131);
	if (actionState != ACTION_ATTACK && effectData[2] > 0) {
	    abnormalAnims[effectData[2] - 1].paint(x, getTop(), id < 0);
	}

	if (isSelected) {
	    indicatorAnim.paint(x, getTop() - 3);
	    // Cleared after drawing, so callers must set isSelected again every frame to keep the
	    // indicator shown.
	    isSelected = false;
	}

	anim.update();

	switch (actionState) {
	    case ACTION_ATTACK:

		if (!anim.isPlay) {
		    setActionState(ACTION_BACK);
		}
		break;
	    case ACTION_SUFFER:
	    case ACTION_SKILL:
		if (!anim.isPlay) {
		    // Heroes below 30% of attribute[0] take the wound pose; with attribute[0] 200 that
		    // means below 60.
		    setActionState(destPower[0] < attribute[0] * 3 / 10 && id >= 0
			    ? ACTION_WOUND : ACTION_STAND);
		}
		break;
	    case ACTION_BACK:

		if (isMoveDone()) {
		    checkState();
		}
		break;
	    case ACTION_DEAD:
	    case ACTION_WIN:
	    case ACTION_WOUND:
	    case ACTION_STAND:
	    default:
		break;
	}
    }

    boolean isMoveDone() {
	// Heroes in a full fight walk 24 px per axis per call and snap when within 24: x 100 heading
	// to 160 goes 124, 148, then 160. All others jump straight there.
	if (id >= 0 && !M.isSimpleFight()) {
	    int step = 24;

	    if (x < destX - step) {
		x += step;
	    } else if (x > destX + step) {
		x -= step;
	    } else {
		x = destX;
	    }

	    if (y < destY - step) {
		y += step;
	    } else if (y > destY + step) {
		y -= step;
	    } else {
		y = destY;
	    }
	} else {
	    x = destX;
	    y = destY;
	}

	return (x == destX && y == destY);
    }

    void setForwardDest(FightRole _target) {
	// Heroes stop HeroStopOffset[id] pixels right of the target, and the table only covers ids 0 and 1.
	setForwardDest(_target.x + (id < 0 ? 0 : HeroStopOffset[id]), _target.y + 1);
    }

    void setForwardDest(int _destX, int _destY) {
	destX = _destX;
	destY = _destY;
	setActionState(ACTION_FORWARD);
    }

    void setActionState(int _newState) {

	// One-shot animation for suffer, skill, dead and win, looping for the rest; a wounded hero
	// that suffers plays action 17 instead.
	switch (_newState) {
	    case ACTION_SUFFER:
		if (id >= 0 && actionState == ACTION_WOUND) {
		    anim.setActionOnce(17);
		    break;
		}
	    case ACTION_SKILL:
	    case ACTION_DEAD:
	    case ACTION_WIN:
		anim.setActionOnce(_newState);
		break;
	    case ACTION_BACK:
		// Back always targets the home slot; if the role is already there, checkState settles the
		// pose at once.
		initDest();
		if (isMoveDone()) {
		    checkState();
		} else {
		    anim.setActionCircle(_newState);
		}
		break;
	    default:
		anim.setActionCircle(_newState);
		break;
	}

	// monsters keep the stand animation for these states
	if (_newState >= ACTION_SKILL && id < 0) {
	    anim.setActionCircle(ACTION_STAND);
	}
	actionState = _newState;
    }

    /**
     * The attack animation id is chosen by the caller; drawRole switches to ACTION_BACK when it
     * ends.
     */
    void setAttackAction(int _actionId) {
	anim.setActionOnce(_actionId);
	actionState = ACTION_ATTACK;
    }

    boolean checkState() {
	// Death clears every effect and marks the role done; the return value says whether target pool
	// 0 is above zero.
	if (destPower[0] == 0) {
	    setActionState(ACTION_DEAD);

	    for (int i = 0; i < 3; i++) {
		effectData[i] = effectTimer[i] = 0;
	    }

	    isActionOver = true;
	} else if (destPower[0] < attribute[0] * 3 / 10 && id >= 0) {
	    setActionState(ACTION_WOUND);
	} else {
	    setActionState(ACTION_STAND);
	}
	return destPower[0] > 0;
    }

    /**
     * Called once per turn; a slot's data is cleared when its timer reaches zero, and slots whose
     * timer is 0 are left alone.
     */
    void checkEffectTimer() {
	for (int i = 0; i < effectTimer.length; i++) {
	    if (effectTimer[i] > 0 && --effectTimer[i] == 0) {
		effectData[i] = 0;
	    }
	}
    }

    void resume(int _type, int _power) {
	powerChange = 0;
	int i;
	// Only types 0 to 3 set powerChange. 0 and 2 add a flat amount to pool 0 or 1 (type >> 1), and
	// 1 and 3 add _power percent of attribute[0] or [1]; resume(1, 50) with attribute[0] 300 heals
	// 150. Type 7 falls into 6, restoring pool 1 and then pool 0 and clearing effects.
	switch (_type) {

	    case 0:
	    case 2:
		powerChange = _power;
		changePower(_type >> 1, powerChange);
		break;
	    case 1:
	    case 3:
		i = _type - 1 >> 1;
		powerChange = attribute[i] * _power / 100;
		changePower(i, powerChange);
		break;
	    case 4:
		for (i = 0; i < 2; i++) {
		    changePower(i, attribute[i] * _power / 100);
		}
		break;
	    case 7:
		changePower(1, attribute[1] * _power / 100);
	    case 6:
		changePower(0, attribute[0] * _power / 100);
		resetRoleState();
		break;
	    case 8:
		effectData[2] = effectTimer[2] = 0;
		break;
	    case 9:
	    case 10:
		i = _type - 9;
		// Buffs last three checkEffectTimer calls and come from attribute[2] or attribute[3].
		effectTimer[i] = 3;
		this.effectData[i] = attribute[i + 2] * _power / 100;
		break;
	}
    }

    void initAttacked(int _hurtValue, int _atkEffect, int _ratio) {
	// Damage is stored negative and at least 1 until newEffectValue applies it. The high nibble
	// picks the effect, resisted by attribute[type + 6], with a chance of _ratio * (100 - resist)
	// out of 10000, so ratio 50 against resist 20 gives 40%.
	powerChange = -Math.max(_hurtValue, 1);
	int _atkEffectType = _atkEffect >> 4;
	if (_atkEffectType > 0 && M.getRandom(10000) < _ratio * (100 - attribute[_atkEffectType + 6])) {
	    newAtkEffect = _atkEffect;
	}
    }

    /**
     * Queue of (value, countdown) pairs, the countdown starting at 4; 16 ints hold eight pairs.
     */
    int[] effectValues = new int[16];
    int valueIndex;

    static {
	try {
	    // Images are read in sequence from battle.bin, so this order must match the file.
	    M.openInputStream("battle.bin");
	    addNumImg = new MyImage(9, 8);
	    subNumImg = new MyImage(9, 8);
	    bombNumImg = new MyImage(17, 16);
	    bombImg = MyImage.createImage();
	    missImg = MyImage.createImage();

	    M.closeInputStream();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	indicatorAnim = new Anim("indicator", 0, 0);
	Anim _anim = new Anim("select");
	// Each clone loops a different action of one shared select animation; roles pick theirs by
	// anim.shadowId.
	for (int i = 0; i < selectAnims.length; ++i) {
	    selectAnims[i] = _anim.cloneShared();
	    selectAnims[i].setActionCircle(i);
	}
	_anim = null;
	for (int i = 0; i < abnormalAnims.length; ++i) {
	    abnormalAnims[i] = new Anim("abnormal" + (i + 1), 0, 0);
	}
	HeroStopOffset = new int[]{38, 24};
    }

    void newEffectValue() {
	// Damage is varied by M.getRangeVary and applied to pool 0 (for heroes only when
	// M.ge.isSmsEnabled(9) is false), then the hurt animation starts; a heal is only queued, since
	// resume already applied it.
	if (powerChange < 0) {

	    int _hurtValue = M.getRangeVary(powerChange, 5);
	    if (id >= 0) {
		if (!M.ge.isSmsEnabled(9)) {
		    changePower(0, _hurtValue);
		}
	    } else {
		changePower(0, _hurtValue);
	    }

	    effectValues[valueIndex] = _hurtValue;
	    anim.setActionOnce(id >= 0 && actionState == ACTION_WOUND
		    ? 17 : ACTION_SUFFER);
	    actionState = ACTION_SUFFER;
	} else {
	    effectValues[valueIndex] = powerChange;
	}
	effectValues[valueIndex + 1] = 4;
	valueIndex += 2;
    }

    void drawEffectValue() {
	if (powerChange == 0) {
	    return;
	}

	for (int i = 0; i < valueIndex; i += 2) {
	    if (effectValues[i + 1] != 0) {

		// Each number rises 8 px per frame: countdown 4 draws at y - 36 and countdown 1 at y - 60.
		M.drawSignedNumImg(effectValues[i] > 0
			? addNumImg : subNumImg, effectValues[i],
			x, y - 36 - 32 + effectValues[i + 1] * 8);
		effectValues[i + 1]--;
	    }
	}
    }

    void drawBomb() {
	for (int i = 0; i < valueIndex; i += 2) {
	    if (effectValues[i + 1] != 0) {
		// Pauses once, on the first frame of each bomb.
		if (effectValues[i + 1] == 4) {
		    GameMIDlet.m.pause(100);
		}
		MyImage.drawImage(bombImg,
			x, y - 50 - 32 + effectValues[i + 1] * 8,
			Graphics.HCENTER | Graphics.TOP);

		// Big digits show only at countdown 3; the other frames use subNumImg.
		if (effectValues[i + 1] == 3) {
		    M.drawSignedNumImg(bombNumImg, effectValues[i],
			    x, y - 36 - 32 + effectValues[i + 1] * 8);
		} else {
		    M.drawSignedNumImg(subNumImg, effectValues[i],
			    x, y - 36 - 32 + effectValues[i + 1] * 8);
		}
		effectValues[i + 1]--;
	    }
	}
    }

    boolean isDrawEffectValue() {
	// True while the last queued number is still counting or none is queued yet. Once it ends,
	// this applies any rolled effect (high nibble type, low nibble turns, so 0x23 gives effect 2
	// for 3 turns), empties the queue, adds 5 to pool 2 after damage and settles the pose.
	if (powerChange == 0) {
	    return false;
	} else if (valueIndex <= 0 || effectValues[valueIndex - 1] != 0) {
	    return true;
	}

	if (newAtkEffect != 0) {
	    effectData[2] = newAtkEffect >> 4;
	    effectTimer[2] = newAtkEffect & 0xf;
	    newAtkEffect = 0;
	}

	valueIndex = 0;
	if (powerChange < 0) {
	    changePower(2, 5);
	}
	powerChange = 0;
	checkState();
	return false;
    }

    void drawMiss(int _up) {
	MyImage.drawImage(missImg,
		x + getMissStep(), y - anim.h / 2 - _up * 4,
		Graphics.HCENTER | Graphics.BOTTOM, 0);
    }

    int getMissStep() {
	// Monsters show the miss 24 px right of centre, heroes 24 px left.
	return id < 0 ? 24 : -24;
    }

    boolean addExp(int _addExp) {
	// Spends exp level by level, the bound for level n being (40 + 3n) * n: 43, 92, 147. From
	// level 1, adding 150 leaves 107 at level 2, then 15 at level 3. At the level limit, exp is
	// pinned to that level's bound.
	exp += _addExp;
	int _newLevel = level;
	while (exp >= getLevBound(_newLevel)) {
	    exp -= getLevBound(_newLevel);
	    _newLevel++;
	    if (_newLevel > M.ge.getLevelLimit()) {
		_newLevel--;
		exp = getLevBound(_newLevel);
		break;
	    }
	}
	if (_newLevel > level) {
	    levelUp(_newLevel);
	    return true;
	}
	return false;
    }

    void levelUp(int _newLevel) {
	// Adds growth attribute[14 + i] times the levels gained to stats 0 to 6, and heroes learn each
	// skill in data whose learn level falls in (level, _newLevel]. resume(4, 100) refills pools 0
	// and 1 even when no level is gained.
	if (_newLevel > level) {
	    for (int i = 0; i < 7; i++) {
		attribute[i] += attribute[14 + i] * (_newLevel - level);
	    }
	    if (id >= 0) {
		for (int i = 0; i < data.length; i++) {
		    int _learnLevel = M.ge.skillLimit[data[i]];
		    if (_learnLevel > level && _learnLevel <= _newLevel) {
			learnSkill(data[i]);
		    }
		}
	    }
	    if (id == 0 && level < 70 && _newLevel >= 70) {
		M.ge.recordTitle(6);
	    }
	    level = _newLevel;
	}
	resume(4, 100);
    }

    void learnSkill(byte _newSkill) {
	byte[] _temp = new byte[skills.length + 1];
	System.arraycopy(skills, 0, _temp, 0, skills.length);
	_temp[skills.length] = _newSkill;
	skills = _temp;
    }

    int getLevBound() {
	return getLevBound(level);
    }

    int getLevBound(int _level) {
	return (40 + _level * 3) * _level + 0;
    }

    int getAttribute(int _id) {
	// Stats 4 to 6 are stored scaled by 100; isMiss uses the raw values.
	return (_id == 4 || _id == 5 || _id == 6) ? attribute[_id] / 100 : attribute[_id];
    }

    int getMaxPower(int _type) {
	return _type == 2 ? 100 : attribute[_type];
    }

    int getAttack() {
	return attribute[2] + effectData[0];
    }

    int getDefend() {
	return attribute[3] + effectData[1];
    }

    boolean isMiss(FightRole _defender) {
	if (_defender.effectData[2] != 2 && _defender.effectData[2] != 1) {
	    // An attacker carrying effect 4 loses 5000 aim.
	    int _aim = attribute[4] - (effectData[2] == 4 ? 5000 : 0);
	    // Miss chance is (10000 - aim) * evade out of 100000000; a defender with effect 1 or 2
	    // cannot evade. Aim 9000, evade 500 give 0.5%.
	    return M.getRandom(100000000) <= (10000 - _aim) * _defender.attribute[5];
	}
	return false;
    }
}
