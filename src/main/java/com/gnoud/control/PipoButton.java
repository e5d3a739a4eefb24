/*
 * Turns a hidden rectangle into a polled touch control. The rectangle's touch callback only
 * records the latest finger position in touchX and touchY. A repeating TimerHandler reads those
 * two fields every period seconds and hands them to the action, together with the two name tables.
 * Nothing happens until attachTo registers both the area and the timer on a scene.
 */
package com.gnoud.control;

import java.util.Hashtable;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * A touch button over the area (x, y, w, h). Every period seconds it calls its action with the
 * finger's position while the area is held, or with (0, 0) once the finger is up. The action
 * gets the rectangles and sprites added to the button by name.
 */
public class PipoButton {
	public interface IButtonAction {
		public void action(Hashtable<String, Rectangle> hasrec,
				Hashtable<String, Sprite> hassprite, float pseconds,
				float touchX, float touchY);
	}

	private final Hashtable<String, Rectangle> rectangles = new Hashtable<String, Rectangle>();
	private final Hashtable<String, Sprite> sprites = new Hashtable<String, Sprite>();
	private final Rectangle area;
	private final TimerHandler timer;
	private float touchX = 0;
	private float touchY = 0;

	public PipoButton(float x, float y, float w, float h, final float period,
			BaseGameActivity activity, final IButtonAction action) {
		area = new Rectangle(x, y, w, h, activity.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Up resets the position to (0, 0), which the action reads as released. Down and
				// move store scene coordinates, not the local ones passed in.
				if (pSceneTouchEvent.isActionUp()) {
					touchX = 0;
					touchY = 0;
				} else {
					touchX = pSceneTouchEvent.getX();
					touchY = pSceneTouchEvent.getY();
				}
				return true;
			}
		};
		area.setVisible(false);
		// true makes the timer repeat, so the action runs every period seconds whether or not the
		// area is touched; a period of 0.05 gives 20 calls a second.
		timer = new TimerHandler(period, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				action.action(rectangles, sprites, period, touchX, touchY);
			}
		});
	}

	/**
	 * Puts the button on a scene or HUD: its touch area and its timer.
	 */
	public void attachTo(Scene scene) {
		scene.attachChild(area);
		scene.registerTouchArea(area);
		scene.registerUpdateHandler(timer);
	}

	public void addSprite(String name, Sprite sprite) {
		sprites.put(name, sprite);
	}

	public void addRectanle(String name, Rectangle rectangle) {
		rectangles.put(name, rectangle);
	}
}
