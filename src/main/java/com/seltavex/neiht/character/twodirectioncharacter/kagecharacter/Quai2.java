/*
 * A stationary enemy that repeatedly plays a one-shot attack animation and calls die() on the main
 * character when a given frame shows while the two are close. initProperties sets two health
 * points, the waiting state and the body's user data, then registerListener attaches four handlers
 * to mainSprite: a red/white blink while attackedDuration is positive, a timer that starts the
 * attack animation, a per-frame check that sets the state and lands the hit, and a facing handler
 * that moves the sprite between two x positions. Signals are ignored.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.seltavex.neiht.character.UserData;

import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public class Quai2 extends Enemy {

	/**
	 * Seconds of hit blinking left: each die() adds 0.2 and every 0.05 s tick of the blink timer
	 * removes 0.1, so one hit lasts about two ticks.
	 */
	private float attackedDuration = 0;
	
	private static final int WAITING = 0;
	private static final int ATTACKING = WAITING + 1;
	
	public Quai2(TMXTiledMap tmxMap, float x, float y, PhysicsWorld pw,
			BaseGameActivity ac, Scene scene, boolean updatePosition,
			short cat, short mas, short gro) {
		super(tmxMap, x, y, pw, ac, scene, updatePosition, cat, mas, gro);
	}

	@Override
	public void receiveSignal(int type) {}
	
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		health = 2;
		state = WAITING;
		isPositionUpdated = false;
		registerListener();
	}
	
	@Override
	public void die() {
		attackedDuration += 0.2f;
		super.die();
		if (health <= 0) activity.getMusic().turnSound("explosion.ogg");
	}
	
	@Override
	public void die(int damage) {
		health -= damage;
		die();
	}
	
	private void registerListener() {
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (attackedDuration > 0) {
					if (flag) mainSprite.setColor(1.0f, 0.0f, 0.0f);
					else mainSprite.setColor(1.0f, 1.0f, 1.0f);
					// Flipping the flag makes successive ticks alternate red and white.
					flag = flag ? false : true;
					attackedDuration -= 0.1f;
				} else {
					flag = true;
					mainSprite.setColor(1.0f, 1.0f, 1.0f);
				}
			}
		}));
		
		// nextInt(50) / 10.0 gives 0.0 to 4.9 in steps of 0.1, and the two clamps keep the period
		// in [2, 3] seconds: for example 1.4 becomes 2, 4.7 becomes 3, and 2.6 stays.
		float attdelay = (float) ((new Random()).nextInt(50) / 10.0);
		if (attdelay < 2) attdelay = 2;
		if (attdelay > 3) attdelay = 3;
		
		// Plays the animation once at 80 ms per frame; the handler below treats a running
		// animation as the attack.
		mainSprite.registerUpdateHandler(new TimerHandler(attdelay, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				((AnimatedSprite) mainSprite).animate(80, false);
			}
		}));
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				AnimatedSprite asprite = (AnimatedSprite) mainSprite;
				if (asprite.isAnimationRunning()) {
					state = ATTACKING;
					float x = Math.abs(maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2 
							- mainSprite.getX() - mainSprite.getWidth() / 2);
					float y = Math.abs(maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() / 2 
							- mainSprite.getY() - mainSprite.getHeight() / 2);
					// The centres must be within 60 px horizontally and 20 px vertically, and the
					// hit lands only while tile index 2 shows, so it repeats on every frame that
					// stays on that tile.
					if (x <= 60 && y <= 20) {
						if (asprite.getCurrentTileIndex() == 2) {
							maincharacter.die();
						}
					}
				} else {
					state = WAITING;
					// When the animation has ended, this parks the sprite on tile 0 until the next
					// timer tick.
					asprite.stopAnimation(0);
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			// Read once, when the handler is created, so both facing positions are measured from
			// the spawn x.
			float initX = mainSprite.getX();
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// There is a 45 px dead zone between the two left edges. If the player is at least
				// 45 px to the right, the sprite faces right and shifts to initX + 35. If at least
				// 45 px to the left, it faces left back at initX. In between, the last direction
				// and position are kept.
				if (maincharacter.getMainSprite().getX() - mainSprite.getX() >= 45) { 
					direction = 1;
					mainSprite.setPosition(initX + 35, mainSprite.getY());
				} else if (mainSprite.getX() - maincharacter.getMainSprite().getX() >= 45) {
					direction = -1;
					mainSprite.setPosition(initX, mainSprite.getY());
				}
				mainSprite.setFlippedHorizontal(direction == -1 ? false : true);
			}
		});
	}
}
