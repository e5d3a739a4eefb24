/* Stand-in for AndEngine's MoveModifier, written from the game's calls: moves in a straight line. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveModifier extends EntityModifier {
	protected final float fromX, toX, fromY, toY;
	public MoveModifier(float duration, float fromX, float toX, float fromY, float toY, IEntityModifierListener l) {
		super(duration, l, null);
		this.fromX = fromX; this.toX = toX; this.fromY = fromY; this.toY = toY;
	}
	@Override protected void onApply(IEntity item, float p) { item.setPosition(lerp(fromX, toX, p), lerp(fromY, toY, p)); }
}
