/* Stand-in for AndEngine's EaseLinear, written from the game's calls. */
package org.andengine.util.modifier.ease;

public class EaseLinear implements IEaseFunction {
	private static final EaseLinear INSTANCE = new EaseLinear();
	public static EaseLinear getInstance() { return INSTANCE; }
	/**
	 * A duration of zero or less gives 1 here; AndEngine's divides regardless.
	 */
	public float getPercentage(float elapsed, float duration) { return duration <= 0 ? 1 : elapsed / duration; }
}
