/* Stand-in for AndEngine's MathUtils, written from the game's calls. */
package org.andengine.util.math;

public final class MathUtils {
	private MathUtils() { }
	public static float radToDeg(float rad) { return (float) Math.toDegrees(rad); }
}
