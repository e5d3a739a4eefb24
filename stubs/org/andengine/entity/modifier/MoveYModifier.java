/* Stand-in for AndEngine's MoveYModifier, written from the game's calls: moves y only. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveYModifier extends EntityModifier {
	private final float from, to;
	public MoveYModifier(float duration, float from, float to) { this(duration, from, to, null); }
	public MoveYModifier(float duration, float from, float to, IEntityModifierListener l) { super(duration, l, null); this.from = from; this.to = to; }
	@Override protected void onApply(IEntity item, float p) { item.setPosition(item.getX(), lerp(from, to, p)); }
}
