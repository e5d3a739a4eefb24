/* Stand-in for AndEngine's JumpModifier, written from the game's calls: moves in a line plus one upward arc of jumpHeight px. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class JumpModifier extends MoveModifier {
	private final float jumpHeight;
	public JumpModifier(float duration, float fromX, float toX, float fromY, float toY, float jumpHeight, IEntityModifierListener l) {
		super(duration, fromX, toX, fromY, toY, l);
		this.jumpHeight = jumpHeight;
	}
	@Override protected void onApply(IEntity item, float p) {
		item.setPosition(lerp(fromX, toX, p), lerp(fromY, toY, p) - jumpHeight * (float) Math.sin(Math.PI * p));
	}
}
