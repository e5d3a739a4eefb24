/*
 * Places an invisible rectangle whose per-frame update handler sets the assigned Kage's
 * LeoThangXuong and LeoThangLen flags near its top and bottom ends and clears both when the
 * character leaves. While the character overlaps and neither flag is set, it also passes a target
 * x and the vertical limits through setLeoThangXY.
 */
package com.seltavex.neiht.kageobject;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;

public class ThangLeo extends KageObject {
	private Rectangle rectangle;

	public ThangLeo(float x, float y, float width, float height, Scene scene, MainActivity activity) {
		super(activity);
		initComponents(x, y, width, height, scene);
	}

	private void initComponents(float x, float y, float width, float height, Scene scene) {
		rectangle = new Rectangle(x, y, width, height, activity.getVertexBufferObjectManager());
		scene.attachChild(rectangle);
		// Invisible but still updated, so the rectangle works only as a trigger area.
		rectangle.setVisible(false);
		rectangle.registerUpdateHandler(new CheckCollideHandler());
	}

	private final class CheckCollideHandler implements IUpdateHandler {
		boolean collide = false;

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (rectangle.collidesWith(assignCharacter.getMainSprite())) {
				collide = true;
				Kage kage = (Kage) assignCharacter;
				if (!kage.isLeoThangLen() && !kage.isLeoThangXuong()) {
					float distance = PipoUtils.getDistance(
							kage.getMainSprite().getX() + kage.getMainSprite().getWidth() / 2,
							kage.getMainSprite().getY() + kage.getMainSprite().getHeight() / 2, rectangle.getX(), rectangle.getY());
					// Both distances are measured to the rectangle's left-edge corners, not its
					// centre; a rectangle 180 or less in height lets one position set both flags.
					if (distance <= 90)
						kage.setLeoThangXuong(true);
					distance = PipoUtils.getDistance(kage.getMainSprite().getX() + kage.getMainSprite().getWidth() / 2,
							kage.getMainSprite().getY() + kage.getMainSprite().getHeight() / 2, rectangle.getX(),
							rectangle.getY() + rectangle.getHeight());
					if (distance <= 90)
						kage.setLeoThangLen(true);
					// Centres the sprite on the rectangle, shifted by the body x scaled by 32
					// minus the sprite's x; the vertical range runs from 68 below the top to the
					// bottom edge.
					kage.setLeoThangXY(rectangle.getX() + rectangle.getWidth() / 2 - kage.getMainSprite().getWidth() / 2
							+ kage.getBody().getPosition().x * 32 - kage.getMainSprite().getX(), rectangle.getY() + 68,
							rectangle.getY() + rectangle.getHeight());
				}
			} else {
				// The collide flag makes the flags clear once on leaving instead of on every frame
				// away from the rectangle.
				if (collide) {
					Kage kage = (Kage) assignCharacter;
					kage.setLeoThangLen(false);
					kage.setLeoThangXuong(false);
					collide = false;
				}
			}
		}

		@Override
		public void reset() {
		}

	}
}
