/*
 * Draws a row of rotating tiles and pushes the assigned Kage sideways while it stands on them. A
 * 0.05 s timer redraws the row with the rotation advanced. A per-frame handler on an invisible
 * strip turns Kage's passive movement on while it overlaps the strip, and off once it leaves.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.ITextureRegion;

public class CucXoay extends KageObject
{
	private final class CucXoayCallBack implements ITimerCallback
	{

		@Override
		public void onTimePassed(TimerHandler timerHandler)
		{
			refresh();
		}
		
	}

	private final class CucXoayHandler implements IUpdateHandler
	{

		/**
		 * Remembers the overlap from the previous frame, so passive movement is cleared only once,
		 * on the frame the character leaves.
		 */
		boolean collide = false;
		
		public CucXoayHandler()
		{
		}

		@Override
		public void reset()
		{
		}

		@Override
		public void onUpdate(float secondsElapsed)
		{
			Kage kage = (Kage) assignCharacter;
			// The cast requires the assigned character to be a Kage, and assign() must have run
			// before the first update.
			if (area.collidesWith(assignCharacter.getMainSprite()))
			{
				if (right)
				{
					kage.setPassiveMovingRight(true);
				}
				else
				{
					kage.setPassiveMovingLeft(true);
				}
				collide = true;
			}
			else if (collide)
			{
				collide = false;
				if (right)
				{
					kage.setPassiveMovingRight(false);
				}
				else
				{
					kage.setPassiveMovingLeft(false);
				}
			}
		}
	}

	private SpriteBatch batch;
	float posX;
	float posY;
	private float degree;
	private boolean right;
	private int size;
	private Rectangle area;
	ITextureRegion region;

	public CucXoay(boolean right, float posX, float posY, float length, ITextureRegion region, Scene scene, MainActivity activity)
	{
		super(activity);
		this.region = region;
		this.right = right;
		this.posX = posX;
		this.posY = posY;
		// Whole tiles only: a length of 200 with 64 px tiles gives 3 tiles.
		this.size = (int) (length / region.getWidth());
		this.batch = new SpriteBatch(region.getTexture(), size, activity.getVertexBufferObjectManager());

		// The strip is inset 50 px at the left and 40 px at the right end of the row, and is 15 px
		// tall starting 5 px above the row.
		this.area = new Rectangle(posX + 50, posY - 5, length - 90, 15, activity.getVertexBufferObjectManager());
		this.area.setVisible(false);

		scene.attachChild(batch);
		scene.attachChild(this.area);
		refresh();
		this.batch.registerUpdateHandler(new TimerHandler(0.05f, true, new CucXoayCallBack()));
		this.area.registerUpdateHandler(new CucXoayHandler());
	}

	public void refresh()
	{
		// Odd-indexed tiles are turned a further 22.5° in the spin direction, so neighbouring
		// tiles look staggered.
		for (int i = 0; i < size; i++)
			batch.drawWithoutChecks(region, posX + i * region.getWidth(), posY, region.getWidth(), region.getHeight(), degree + (right ? 1 : -1) * 22.5f * (i % 2), 1, 1, 1, 1);
		batch.submit();
		// Each redraw turns 22.5°. After 16 steps the angle reaches ±360 exactly and resets to 0,
		// keeping it bounded.
		degree += (right ? 1 : -1) * 22.5f;
		if (right)
		{
			degree = degree >= 360 ? 0 : degree;
		}
		else degree = degree <= -360 ? 0 : degree;
	}
}
