/* Stand-in for AndEngine's Box2D extension Vector2Pool, written from the game's calls: a small pool of
 * reusable Vector2s (obtain hands out a recycled or new one, set to the values asked; recycle returns it). */
package org.andengine.extension.physics.box2d.util;

import com.badlogic.gdx.math.Vector2;
import java.util.ArrayDeque;

public final class Vector2Pool {
	private static final ArrayDeque<Vector2> FREE = new ArrayDeque<>();

	private Vector2Pool() { }

	public static synchronized Vector2 obtain() {
		Vector2 v = FREE.poll();
		return v == null ? new Vector2() : v.set(0, 0);
	}

	public static Vector2 obtain(Vector2 copyFrom) { return obtain(copyFrom.x, copyFrom.y); }

	public static Vector2 obtain(float x, float y) { return obtain().set(x, y); }

	public static synchronized void recycle(Vector2 v) {
		if (v != null && FREE.size() < 256) FREE.push(v);
	}
}
