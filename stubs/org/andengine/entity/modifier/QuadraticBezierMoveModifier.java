/* Stand-in for AndEngine's QuadraticBezierMoveModifier, written from the game's calls: moves along a quadratic Bezier curve. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

public class QuadraticBezierMoveModifier extends EntityModifier {
	private final float x1, y1, x2, y2, x3, y3;
	public QuadraticBezierMoveModifier(float duration, float x1, float y1, float x2, float y2, float x3, float y3, IEaseFunction ease) {
		super(duration, null, ease);
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.x3 = x3; this.y3 = y3;
	}
	@Override protected void onApply(IEntity item, float p) {
		float q = 1 - p;
		item.setPosition(q * q * x1 + 2 * q * p * x2 + p * p * x3, q * q * y1 + 2 * q * p * y2 + p * p * y3);
	}
}
