/*
 * Moves a map character (hero, NPC or monster) on a grid of 16-pixel tiles, where row and col name
 * the tile and p is the pixel point the animation is drawn at. The factories set speed and type.
 * Directions 0 to 3 mean walking and 4 to 7 the matching standing pose, and both serve as
 * animation action ids.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRole {

    Point p = new Point();
    Point p0 = new Point();		// initial position
    int row, col;
    int direction = -1;
    int step;
    int stepCounter, changeCounter;
    int type;
    final static int HERO = 0;
    final static int sNPC = 1;
    final static int mNPC = 2;
    final static int MONSTER = 3;
    boolean isMove;

    Image shadowImg;
    String name;
    int plotId;
    int animId;
    Anim anim;

    void initRowCol(int _row, int _col) {
	setRowCol(_row, _col);
	resetStep();
	p0.set(p);
    }

    void setRowCol(int _row, int _col) {
	row = _row;
	col = _col;
    }

    static MapRole createHero(FightRole _fightRole) {
	MapRole _hero = new MapRole();
	_hero.name = _fightRole.name;
	_hero.initAnim(_fightRole.anim.cloneShared());
	_hero.animId = _fightRole.id;
	_hero.step = 8;
	_hero.type = HERO;
	return _hero;
    }

    static MapRole createNpc(String _name, int _animId, int _type,
	    int _plotId, int _row, int _col) {
	MapRole _npc = new MapRole();
	_npc.name = _name;
	_npc.animId = _animId;
	_npc.type = _type;
	_npc.plotId = _plotId;
	_npc.step = _animId >= 60 ? 4 : 8;
	_npc.initRowCol(_row, _col);
	return _npc;
    }

    static MapRole createMonster(Anim _anim, int _row, int _col) {
	MapRole _monster = new MapRole();
	_monster.initRowCol(_row, _col);
	_monster.initAnim(_anim);
	_monster.animId = -1;
	_monster.step = 4;
	_monster.type = MONSTER;

	_monster.randomAction();
	return _monster;
    }

    void initAnim(Anim _anim) {
	anim = _anim;
	shadowImg = anim.getShadow();
	anim.setActionCircle(0);
    }

    void drawRole() {
	// A shadow is drawn only for action ids below 8, or below 9 when animId is under 34.
	if (anim.actionId < (animId >= 34 ? 8 : 9)) {
	    M.g.drawImage(shadowImg, p.x, p.y + 3, Graphics.HCENTER | Graphics.BOTTOM);
	}
	anim.paintUpdate(p.x, p.y);
    }

    void move() {
	if (isMove) {
	    p.move(direction, step);
	    if (--stepCounter < 0) {
		// With step 8 the counter resets to 1, giving two moves per tile; a step of 16 or more
		// resets it to 0.
		stepCounter = step < 16 ? (16 / step - 1) : 0;
	    }
	}
    }

    void setDirection(int _direction) {
	if (direction != _direction) {
	    direction = _direction;
	    anim.setActionCircle(direction);
	}
    }

    int getOppositeDirection() {
	// Xor with 1 pairs 0 with 1 and 2 with 3.
	return direction ^ 1;
    }

    void stop() {
	if (direction < 4) {
	    forceStop();
	}
    }

    void forceStop() {
	isMove = false;
	direction = (direction & 3) + 4;
	anim.setActionCircle(direction);
    }

    void resetStep() {
	stepCounter = 0;
	// Bottom centre of the tile: row 2, col 3 gives (56, 47).
	p.set((col << 4) + 8, (row << 4) + 15);
    }

    int getFrontRow() {
	// Direction 0 gives row - 1, 1 gives row + 1, 2 gives col - 1 and 3 gives col + 1.
	int _direction = (direction & 3) << 1;
	return row + (_direction <= 3 ? _direction - 1 : 0);
    }

    int getFrontCol() {
	int _direction = (direction & 3) << 1;
	return col + (_direction >= 4 ? _direction - 5 : 0);
    }

    void checkAction() {
	if (--changeCounter < 0) {
	    changeCounter = 12 + M.getRandom(12);
	    randomAction();
	}

	// Animation 61 turns back toward its start once it is more than 80 away.
	if (animId == 61 && p.isAwayFrom(p0, 80)) {
	    setDirection(p.getDirectionTo(p0));
	}
    }

    void randomAction() {
	do {
	    // Retries until the animation accepts the action id.
	    direction = M.getRandom(anim.actions.length);
	} while (!anim.setActionCircle(direction));
    }
}
