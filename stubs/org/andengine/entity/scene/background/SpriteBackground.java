/* Stand-in for AndEngine's SpriteBackground, written from the game's calls: a black fill, then a sprite (and its
 * children) in screen coordinates, not moved by the camera; the sprite is updated with the scene. */
package org.andengine.entity.scene.background;

import java.awt.Graphics2D;

import org.andengine.entity.sprite.Sprite;

public class SpriteBackground extends Background {
	private final Sprite sprite;
	public SpriteBackground(Sprite sprite) { super(0, 0, 0); this.sprite = sprite; }
	public Sprite getSprite() { return sprite; }
	@Override public void onUpdate(float seconds) { sprite.onUpdate(seconds); }
	@Override public void render(Graphics2D g, int width, int height) { super.render(g, width, height); sprite.render(g); }
}
