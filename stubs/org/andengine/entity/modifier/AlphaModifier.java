/* Stand-in for AndEngine's AlphaModifier, written from the game's calls: fades alpha from one value to another. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class AlphaModifier extends EntityModifier {
	private final float from, to;
	public AlphaModifier(float duration, float from, float to) { this(duration, from, to, null); }
	public AlphaModifier(float duration, float from, float to, IEntityModifierListener l) { super(duration, l, null); this.from = from; this.to = to; }
	@Override protected void onApply(IEntity item, float p) { item.setAlpha(lerp(from, to, p)); }
}
