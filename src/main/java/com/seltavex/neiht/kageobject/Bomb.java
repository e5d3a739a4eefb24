/*
 * Turns a Tiled object group into proximity bombs drawn from one animated tile region in a sprite
 * batch. Each bomb idles through its frames, switches to a faster animation once the assigned
 * character comes within 100 px, and after about 0.5 s plays a sound, calls explore at its center,
 * may kill the character, hides itself and swaps the map tile under it for a replacement ID. A
 * per-frame handler redraws, while a 0.01 s timer drives the state machine.
 */
package com.seltavex.neiht.kageobject;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import java.util.Hashtable;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class Bomb extends KageObject implements GameConstants
{
	private ITiledTextureRegion bombregion;
	private SpriteBatch bombbatch;
	private BombEntity[] bombEntities;
	private TMXLayer layer;
	private TMXTiledMap map;
	
	public Bomb(TMXObjectGroup group, ITiledTextureRegion txt, TMXTiledMap map, TMXLayer layer, 
			Hashtable<Integer, Integer> tiles, Scene scene, MainActivity activity)
	{
		super(activity);
		
		bombregion = txt;
		this.layer = layer;
		this.map = map;
		
		int count = group.getTMXObjects().size();
		// One batch slot per bomb; refresh draws each bomb exactly once, exploded ones at alpha 0.
		bombbatch = new SpriteBatch(txt.getTexture(), count, activity.getVertexBufferObjectManager());
		scene.attachChild(bombbatch);
		
		bombEntities = new Bomb.BombEntity[count];
		for(int i = 0; i < count; ++ i)
		{
			//The y bomb location is low location. Use bomb height to bring up to fit high location (calculated from tiled information).
			//translate from tiled map coordinator system to gl coodinator system
			TMXObject to = group.getTMXObjects().get(i);
			// The tile under the bomb's map point is the one replaced when it explodes.
			TMXTile tilebombat = layer.getTMXTileAt(to.getX(), to.getY());
			// The tiles map must hold this tile's global ID: a missing key returns null, and
			// unboxing it to int throws NullPointerException.
			bombEntities[i] = new BombEntity(to.getX(), to.getY() - txt.getHeight(), tilebombat.getTileRow(), tilebombat.getTileColumn(), tiles.get(tilebombat.getGlobalTileID()));
		}
		
		// Redrawing every frame keeps the batch showing the current animation frame and alpha.
		bombbatch.registerUpdateHandler(new BombHandler());
		// The timer passes its own 0.01 s interval as elapsed time, so every duration below counts
		// timer ticks rather than real frame time.
		bombbatch.registerUpdateHandler(new TimerHandler(0.01f, true, new BombCallback()));
	}
	
	public void refresh()
	{
		for(BombEntity bombent: bombEntities)
		{
			// Picks the current animation frame; each frame is drawn at the region's size with
			// unchanged color and the entity alpha.
			bombbatch.drawWithoutChecks(bombregion.getTextureRegion(bombent.currenttile), bombent.posX, bombent.posY, bombregion.getWidth(), 
					bombregion.getHeight(), 1, 1, 1, bombent.alpha);
		}
		bombbatch.submit();
	}
	
	private final class BombHandler implements IUpdateHandler
	{
		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			refresh();
		}

		@Override
		public void reset() 
		{
		}
		
	}
	
	private final class BombCallback implements ITimerCallback
	{
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) 
		{
			for(BombEntity bombent: bombEntities)
			{
				// Alpha is set before the state step, so a bomb that explodes on this tick still
				// draws visible until the next tick.
				bombent.checkalpha();
				bombent.checktile(pTimerHandler.getTimerSeconds());
				bombent.checkstate(pTimerHandler.getTimerSeconds());
			}
		}
	}
	
	private final class BombEntity
	{
		static final int NORMAL = 0, ACTIVE = 1, EXPLORED = 2;//normal: idle, active: about to explode, explored: exploded and hidden
		
		int currenttile, bombstate;
		/**
		 * activetime and tiletime accumulate timer seconds; alpha is recomputed every tick from
		 * the state.
		 */
		float posX, posY, alpha, activetime, tiletime;
		/**
		 * Row and column of the bomb's tile in the layer, and the global tile ID to put there
		 * after the explosion.
		 */
		int tilerow, tilecol, tilechange;
		
		BombEntity(float x, float y, int tilerow, int tilecol, int tilechange)
		{	
			bombstate = NORMAL;
			currenttile = 0;
			this.posX = x;
			this.posY = y;
			this.tilerow = tilerow;
			this.tilecol = tilecol;
			this.tilechange = tilechange;
		}
		
		void checkalpha()
		{
			alpha = (bombstate == NORMAL || bombstate == ACTIVE)? 1f:0f;
		}
		
		boolean active()//true when the character is close enough to trigger the bomb
		{
			// Center-to-center distance between the bomb and the character's main sprite.
			return PipoUtils.getDistance(this.posX + bombregion.getWidth() / 2, this.posY + bombregion.getHeight() / 2, 
					assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 100;
		}
		
		void checkstate(float time)//check status of entity. no member param
		{
			if(bombstate == NORMAL)
			{
				if(active())
					bombstate = ACTIVE;
			}
			else if(bombstate == ACTIVE)
			{
				// With 0.01 s per tick, the 0.5 s fuse takes about 50 ticks after activation.
				activetime += time;
				if(activetime >= 0.5 )
				{
					activity.getMusic().turnSound("explosion.ogg");
					// Leaving ACTIVE here means this branch runs once; on later ticks no case
					// matches.
					bombstate = EXPLORED;
					explore(this.posX + bombregion.getWidth() / 2, this.posY + bombregion.getHeight() / 2);
					// The death radius of 90 is smaller than the trigger radius of 100, so a
					// character between the two when the fuse ends survives.
					if(PipoUtils.getDistance(this.posX + bombregion.getWidth() / 2, this.posY + bombregion.getHeight() / 2, 
							assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 90)//not die when near, die when explode
						assignCharacter.die(2);
					// Walks the whole layer: for each non-null tile, the bomb's own cell gets
					// tilechange and every other cell is set again to its current global ID; both
					// getTMXTile and updateTileTexture take column first.
					for (int r = 0; r < layer.getTileRows(); ++r) 
					{
						for (int c = 0; c < layer.getTileColumns(); ++c) 
						{
							final TMXTile tmxTile = layer.getTMXTile(c, r);
							
							if (tmxTile != null) 
							{
								if(c == tilecol && r == tilerow)//replace the bomb's tile with its changed tile
									layer.updateTileTexture(tilecol, tilerow, tilechange); 
								else
									layer.updateTileTexture(c, r, tmxTile.getGlobalTileID());
							}	
						}
					}
				}
			}
		}
		
		void checktile(float time)//advances the animation frame, faster once the bomb is active
		{
			if(bombstate == NORMAL)
			{
				tiletime += time;
				// Idle bombs step one frame every 0.3 s (about 30 ticks) and active ones every
				// 0.05 s (about 5 ticks), so activation speeds the animation up six times.
				if(tiletime >= 0.3)
				{
					tiletime = 0;
					currenttile ++;
					// Wraps to frame 0 after the last one: with 4 frames the sequence is 0, 1, 2,
					// 3, 0.
					currenttile = (currenttile < bombregion.getTileCount())?currenttile:0;
				}
			}
			else if(bombstate == ACTIVE)
			{
				tiletime += time;
				if(tiletime >= 0.05)
				{
					tiletime = 0;
					currenttile ++;
					currenttile = (currenttile < bombregion.getTileCount())?currenttile:0;
				}
			}
		}
	}

}
