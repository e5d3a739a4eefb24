/*
 * Runs the end-of-level sequence. Once the assigned character overlaps the map object's rectangle
 * or comes within 100 of the boss sprite, the play state becomes ANIMATION and the character is
 * moved right until within 80 of the boss. Three seconds later the boss switches to looping frames
 * 4 to 7, the state becomes WIN, and the boss rises one unit per update.
 */
package com.seltavex.neiht.kageobject;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.tmx.TMXObject;

public class FinalCheckPoint extends KageObject{

	float posX, posY;
	float width, height;

	AnimatedSprite finalbossman;

	/**
	 * The three flags advance in one direction only (flag, then meet, then fly) and are never
	 * reset, so each stage runs once.
	 */
	private final class CheckPointHandler implements IUpdateHandler {
		boolean flag = false;
		boolean meet = false;
		boolean fly = false;
		float time;

		@Override
		public void onUpdate(float pSecondsElapsed) {

			Kage k = (Kage) assignCharacter;
			float hypotenuse = PipoUtils.getDistance(k.getMainSprite().getX()
					+ k.getMainSprite().getWidth() / 2, k.getMainSprite().getY()
					+ k.getMainSprite().getHeight() / 2, finalbossman.getX()
					+ finalbossman.getWidth() / 2, finalbossman.getY()
					+ finalbossman.getHeight() / 2);
			if (flag == false) {
				if (checkcollide()) {
					flag = true;
					PlayState.set(PlayState.ANIMATION);
				} else if (hypotenuse<=100) {
					flag = true;
					PlayState.set(PlayState.ANIMATION);

				}
			} else if (meet == false) {
				// While the character is in state 16 or 17 it is not walked; leoThang(true) is
				// called instead.
				if (k.getState() != 16 && k.getState() != 17) {
					k.moveright();
					if (hypotenuse <= 80) {
						meet = true;
						k.moveright();
						k.stand();
					}
				} else {
					k.leoThang(true);
				}
			} else if (meet == true) {
				time += pSecondsElapsed;
				// The rise happens once per update, so its speed depends on the frame rate, not on
				// elapsed time.
				if (time >= 3) {
					if (fly == false) {
						finalbossman.animate(new long[] { 75, 75, 75, 75 }, 4,
								7, true);
						fly = true;
						PlayState.set(PlayState.WIN);
					}
					finalbossman.setPosition(finalbossman.getX(),
							finalbossman.getY() - 1);
				}
			}
		}

		@Override
		public void reset() {
		}

	}

	boolean checkcollide() {
		return PipoUtils.rectangle_collision(posX, posY, width, height,
				this.assignCharacter.getMainSprite().getX(),
				this.assignCharacter.getMainSprite().getY(),
				this.assignCharacter.getMainSprite().getWidth(),
				this.assignCharacter.getMainSprite().getHeight());

	}

	/**
	 * The boss loops frames 0 to 3 at 75 ms each until the final stage; the handler is registered
	 * on the scene.
	 */
	public FinalCheckPoint(TMXObject bossman,
			AnimatedSprite finalbossman, Scene scene,MainActivity ac) {
		super(ac);
		this.posX = bossman.getX();
		this.posY = bossman.getY();
		this.width = bossman.getWidth();
		this.height = bossman.getHeight();

		this.finalbossman = finalbossman;
		this.finalbossman.animate(new long[] { 75, 75, 75, 75 }, 0, 3, true);
		scene.registerUpdateHandler(new CheckPointHandler());

	}

}
