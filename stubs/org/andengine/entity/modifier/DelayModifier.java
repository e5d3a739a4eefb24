/* Stand-in for AndEngine's DelayModifier, written from the game's calls: only waits, then tells its listener. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class DelayModifier extends EntityModifier {
	public DelayModifier(float duration) { this(duration, null); }
	public DelayModifier(float duration, IEntityModifierListener l) { super(duration, l, null); }
	@Override protected void onApply(IEntity item, float p) { }
}
