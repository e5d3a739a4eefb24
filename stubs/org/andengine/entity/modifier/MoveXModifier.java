/* Stand-in for AndEngine's MoveXModifier, written from the game's calls: moves x only. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveXModifier extends EntityModifier {
	private final float from, to;
	public MoveXModifier(float duration, float from, float to) { this(duration, from, to, null); }
	public MoveXModifier(float duration, float from, float to, IEntityModifierListener l) { super(duration, l, null); this.from = from; this.to = to; }
	@Override protected void onApply(IEntity item, float p) { item.setPosition(lerp(from, to, p), item.getY()); }
}
