/*
 * Mutable integer 2D point for grid movement and spacing checks. move steps along one of the four
 * M.DIR_* directions, getDirectionTo picks a direction toward another point, and isAwayFrom tests
 * an approximate distance against a threshold.
 */
package unnamed;

public final class Point {

	int x, y;
	
	public Point() {
		
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	void set(Point p) {
		x = p.x;
		y = p.y;
	}
	
	void add(int dx, int dy) {
		x += dx;
		y += dy;
	}
	
	void add(Point p) {
		x += p.x;
		y += p.y;
	}
	
	void clear() {
		x = y = 0;
	}
	
	/**
	 * Unknown directions leave the point unchanged.
	 */
	void move(int direction, int step) {
		switch (direction) {
		case M.DIR_UP: y -= step; break;
		case M.DIR_DOWN: y += step; break;
		case M.DIR_LEFT: x -= step; break;
		case M.DIR_RIGHT: x += step; break;
		}
	}
	
	int getDirectionTo(Point p) {
		// A vertical difference wins over a horizontal one; equal points give -1.
		if (y > p.y) {
			return M.DIR_UP;
		} else if (y < p.y) {
			return M.DIR_DOWN;
		} else if (x > p.x) {
			return M.DIR_LEFT;
		} else if (x < p.x) {
			return M.DIR_RIGHT;
		} else {
			return -1;
		}
	}
	
	boolean isInRect(int _x, int _y, int width, int height) {
		// Bounds are strict, so points on an edge count as outside.
		return (x > _x && x < _x + width && y > _y && y < _y + height);
	}
	
	boolean isAwayFrom(Point p, int dis) {
		int dx = p.x - x;
		int dy = p.y - y;
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		// Octagonal estimate dx+dy-min/2-min/4+min/16: dx=dy=16 gives 21, against a true distance
		// of about 22.6.
		int min = dx < dy ? dx : dy;
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 4) >= dis; // 不准的两点距离
	}
	
	boolean equals(Point p) {
		return x == p.x && y == p.y;
	}
}
