/* Stand-in for AndEngine's TouchEvent, written from the game's calls: a finger action at a point (screen or scene coordinates). */
package org.andengine.input.touch;

public class TouchEvent {
	public static final int ACTION_DOWN = 0, ACTION_UP = 1, ACTION_MOVE = 2, ACTION_CANCEL = 3;
	private final float x, y;
	private final int action;

	public TouchEvent(float x, float y, int action) { this.x = x; this.y = y; this.action = action; }
	public float getX() { return x; }
	public float getY() { return y; }
	public int getAction() { return action; }
	public boolean isActionDown() { return action == ACTION_DOWN; }
	public boolean isActionMove() { return action == ACTION_MOVE; }
	public boolean isActionUp() { return action == ACTION_UP; }
	public boolean isActionCancel() { return action == ACTION_CANCEL; }
	public TouchEvent at(float x, float y) { return new TouchEvent(x, y, action); }
	@Override public String toString() { return "TouchEvent[" + action + " " + x + "," + y + "]"; }
}
