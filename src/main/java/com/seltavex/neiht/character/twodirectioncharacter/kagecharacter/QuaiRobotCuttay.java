/*
 * An enemy that faces the player and, every two seconds, throws its arm as a separate sprite. The
 * arm goes out 300 px, comes three quarters of the way back, pauses 0.25 s, then returns home, and
 * contact with either the body or the arm hurts the player. createTayRobot needs mainSprite
 * already attached to a parent, and it must run before the robot's handlers do, because they
 * dereference the arm. The robot's handlers and the arm share direction and the arm's taystate.
 * Direction changes only while the arm is home, and the arm advances one eased-path step per 0.01
 * s timer tick.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class QuaiRobotCuttay extends Enemy
{
	private AnimatedSprite animatedSprite;
	private TayRobot tayRobot;
	
	public QuaiRobotCuttay(TMXTiledMap tmxtilemap,float initX,float initY, PhysicsWorld physicsworld,BaseGameActivity baseactivity,Scene scene,boolean isCameraUpdated,short categorybit, short maskbit,short groupindex)
	{
		super(tmxtilemap,initX,initY,physicsworld, baseactivity,scene,isCameraUpdated, categorybit,maskbit,groupindex);
	}
	
	public void createTayRobot(ITiledTextureRegion region)
	{
		tayRobot = new TayRobot(region);
	}
	
	@Override
	public void initProperties() 
	{
		body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setActive(false);
		isPositionUpdated = false;
		animatedSprite = (AnimatedSprite)mainSprite;
		mainSprite.setVisible(true);
		// Places the sprite so its bottom edge sits on initY. Tile 1 is the frame used while the
		// arm is home, and tile 0 while it is out.
		mainSprite.setPosition(initX, initY - mainSprite.getHeight());
		animatedSprite.setCurrentTileIndex(1);
		health = 5;
		direction = -1;
		
		// RobotHandler runs every frame; RobotCallback runs on a 0.01 s timer that adds up to the
		// two-second fire interval.
		animatedSprite.registerUpdateHandler(new RobotHandler());
		animatedSprite.registerUpdateHandler(new TimerHandler(0.01f,true, new RobotCallback()));
		
		// Hit flash: while attackedDuration is positive, each 0.05 s tick swaps red and white and
		// subtracts 0.1. One hit's 0.2 gives about two ticks, red then white. When it runs out,
		// the sprite is set back to white and the next flash starts red.
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback()
		{
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler timerhandler) 
			{
				if(attackedDuration > 0)
				{
					if(flag == true) mainSprite.setColor(1,0,0);
					else mainSprite.setColor(1,1,1);
					flag = !flag;
					attackedDuration -= 0.1f;
				}
				else
				{
					flag = true;
					mainSprite.setColor(1,1,1);
				}
			}
		}));
	}
	
	public void checkcollide()
	{
		// The player dies when the bounding boxes overlap and the centers are within 40 px.
		if(mainSprite.collidesWith(maincharacter.getMainSprite()))
		{
			if(PipoUtils.getDistance(mainSprite.getX() + mainSprite.getWidth()/2, mainSprite.getY() + mainSprite.getHeight()/2, 
					maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2, maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2) <= 40)
			{
				maincharacter.die();
			}
		}
	}
	
	@Override
	public void die(int lost)
	{
		// Subtracts the damage first, so die() sees the new health when it checks for the
		// explosion sound.
		this.health -= lost;
		this.die();
	}
	
	/**
	 * Seconds of hit flash still owed; die() adds 0.2 per call and the flash timer counts it down.
	 */
	float attackedDuration = 0;
	
	@Override
	public void die()
	{
		attackedDuration += 0.2f;
		super.die();
		if(health <= 0)
		{
			activity.getMusic().turnSound("explosion.ogg");
		}
	}
	
	@Override
	public void receiveSignal(int signal) 
	{
		
	}
	
	/**
	 * The thrown arm. taystate cycles ONARM, LONGMOVE, HALFRETURN, SHORTMOVE, COMPLETERETURN and
	 * back to ONARM. Each move phase lays a path with setPath; checkMove walks it and clears
	 * haspoint at the end, and checkstate then starts the next phase.
	 */
	private final class TayRobot
	{
		private static final int ONARM = 0;
		private static final int LONGMOVE = 1;
		private static final int HALFRETURN = 2;
		private static final int SHORTMOVE = 3;
		private static final int COMPLETERETURN = 4;
		private AnimatedSprite taysprite;
		private int taystate = ONARM;
		private float tiletime = 0;
		private float tiletimechange = 0;
		private float timedelay = 0;
		private float onarmX,onarmY;
		
		public TayRobot(ITiledTextureRegion region)
		{
			// Attached to the robot's parent so it moves independently of the robot; it stays
			// hidden until fired.
			taysprite = new AnimatedSprite(0,0,region, activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(taysprite);
			taysprite.setVisible(false);
			taysprite.registerUpdateHandler(new TayHandler());
			taysprite.registerUpdateHandler(new TimerHandler(0.01f, true, new TayCallBack()));
		}
		
		public void checktaycollide()
		{
			if(taysprite.collidesWith(maincharacter.getMainSprite()))
			{
				float topY = maincharacter.getTopY();
				// The target point is the player's center shifted by half of getTopY minus the
				// sprite's Y. The player gets die(2) when the arm's center is within 30 px of that
				// point.
				if(PipoUtils.getDistance(taysprite.getX() + taysprite.getWidth()/2, taysprite.getY() + taysprite.getHeight()/2,
						maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2, maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2 + (topY - maincharacter.getMainSprite().getY())/2) <= 30)
				{
					maincharacter.die(2);
				}
			}
		}
		
		private float fireX1;
		private float fireY1;
		private float fireX2;
		private float fireY2;
		private int maxpoint;
		private int currentpoint;
		private boolean haspoint;
		private float t;
		private float offset;
		
		public void setPath(float fireX1,float fireY1,float fireX2,float fireY2)
		{
			this.fireX1 = fireX1;
			this.fireX2 = fireX2;
			this.fireY1 = fireY1;
			this.fireY2 = fireY2;
			// 35 steps per 100 px, so a 300 px throw gives 105 steps, about 1.05 s at one step per
			// tick. A path shorter than about 3 px gives 0 steps, and checkMove then jumps to the
			// end on its first call.
			maxpoint = (int) (PipoUtils.getDistance(fireX1, fireY1, fireX2, fireY2)/100 * 35);
			currentpoint = 0;
			t = 0;
			offset = 1f/maxpoint;
			haspoint = true;	
		}
		
		public void fire()
		{
			if(taystate == ONARM)
			{
				taystate = LONGMOVE;
				// The arm starts 22 px below the robot's Y, centered 30 px to the facing side, and
				// heads 300 px straight out that way.
				onarmY = animatedSprite.getY() + 10 * 2.2f;
				onarmX = animatedSprite.getX() + animatedSprite.getWidth()/2 + (direction == -1 ? -30 : 30) - taysprite.getWidth()/2;
				setPath(onarmX,onarmY,onarmX + (direction == -1 ? -150*2 : 150*2),onarmY);
				taysprite.setVisible(true);
				taysprite.setPosition(onarmX, onarmY);
				animatedSprite.setCurrentTileIndex(0);
			}
		}
		
		public void checkstate(float dt)
		{
			if(taystate == LONGMOVE)
			{
				// Each phase change waits for the previous path to finish. Because checkstate runs
				// before checkMove, the change lands on the tick after the path ends.
				if(!haspoint)
				{
					taystate = HALFRETURN;
					// Comes back three quarters of the way: with onarmX 100 and an end at 400, it
					// stops at 175.
					setPath(fireX2,fireY2,onarmX + (fireX2 - onarmX)/4,fireY2);
				}
			}
			else if(taystate == HALFRETURN)
			{
				if(!haspoint)
				{
					taystate = SHORTMOVE;
					// fireX2 already holds the half-return point, so the end equals the start and
					// this path has zero length. The arm holds there for the 0.25 s below.
					setPath(fireX2,fireY2,onarmX + (fireX2 - onarmX),fireY2);
				}
			}
			else if(taystate == SHORTMOVE)
			{
				if(!haspoint)
				{
					timedelay += dt;
					if(timedelay >= 0.25f)
					{
						timedelay = 0;
						taystate = COMPLETERETURN;
						// Then returns all the way to the starting point on the robot.
						setPath(fireX2,fireY2,onarmX,onarmY);
					}
				}
			}
			else if(taystate == COMPLETERETURN)
			{
				if(!haspoint)
				{
					taystate = ONARM;
					taysprite.setVisible(false);
					animatedSprite.setCurrentTileIndex(1);
				}
			}
		}
		
		public void checkFlip()
		{
			// Outgoing phases are flipped when facing right, and return phases when facing left;
			// ONARM leaves the flip unchanged.
			switch(taystate)
			{
			case LONGMOVE: 
				taysprite.setFlippedHorizontal(direction != -1 ? true : false); 
				break;
			case HALFRETURN: 
				taysprite.setFlippedHorizontal(direction != -1 ? false : true); 
				break;
			case SHORTMOVE: 
				taysprite.setFlippedHorizontal(direction != -1 ? true : false); 
				break;
			case COMPLETERETURN: 
				taysprite.setFlippedHorizontal(direction != -1 ? false : true); 
				break;
			}
			
		}
		
		public void checktile(float dt)
		{
			// The frame interval grows by phase, from 0.08 s going out to 0.2 s on the final
			// return; frames wrap to 0 after the last tile.
			if(taystate == LONGMOVE) 
			{
				tiletimechange = 0.08f;
			}
			else if(taystate == HALFRETURN)
			{
				tiletimechange = 0.12f;
			}
			else if(taystate == SHORTMOVE)
			{
				tiletimechange = 0.15f;
			}
			else if(taystate == COMPLETERETURN)
			{
				tiletimechange = 0.2f;
			}
			tiletime += dt;
			if(tiletime >= tiletimechange)
			{
				tiletime = 0;
				int tile = taysprite.getCurrentTileIndex();
				tile++;
				if(tile >= taysprite.getTileCount())
				{
					tile = 0;
				}
				taysprite.setCurrentTileIndex(tile);
			}
		}
		
		public void checkMove(float dt)
		{
			if(haspoint)
			{
				if(currentpoint < maxpoint)
				{
					float a,b;
					float t2,t3;
					// A cubic Bezier with its first three control points all at the start reduces
					// to start*(1 - t^3) + end*t^3. Movement starts slowly and speeds up: at t =
					// 0.5 the arm has covered only 12.5% of the path.
					t2 = t*t;
					t3 = t2*t;
					a = 1 - t;
					b = a*a;
					float c = b*a;
					float b3a = 3*b*t;
					float a3b = 3*a*t2;
					taysprite.setPosition(fireX1 * c + fireX1 * b3a + fireX1 * a3b + fireX2 * t3,fireY1 * c + fireY1 * b3a + fireY1 * a3b + fireY2 * t3);
					t += offset;
					currentpoint ++; 
				}
				else
				{
					// Jumps exactly to the end, since t is a running float sum, then clears
					// haspoint so checkstate can move on.
					haspoint = false;
					taysprite.setPosition(fireX2,fireY2);
				}
			}
		}
		
		private final class TayHandler implements IUpdateHandler
		{
			@Override
			public void onUpdate(float pSecondsElapsed)
			{
				checkFlip();
				// Arm contact counts only while the arm is out.
				if(taystate != ONARM)
				{
					checktaycollide();
				}
			}

			@Override
			public void reset() 
			{	
			}
			
		}
		
		private final class TayCallBack implements ITimerCallback
		{

			@Override
			public void onTimePassed(TimerHandler timerhandler) 
			{
				// Passes the timer's period, not the actual elapsed time, as dt.
				checkstate(timerhandler.getTimerSeconds());
				if(taystate != ONARM)
				{
					checktile(timerhandler.getTimerSeconds());
				}
				checkMove(timerhandler.getTimerSeconds());
			}
		}
	}
	
	private final class RobotHandler implements IUpdateHandler
	{

		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			if(health > 0)
			{
				// Turns to face the player only while the arm is home, so direction, and with it
				// the arm's flip, stays fixed for a whole throw.
				if(tayRobot.taystate == TayRobot.ONARM)
				{
					if(maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2 < mainSprite.getX() + mainSprite.getWidth()/2)
					{
						direction = -1;
					}
					else
					{
						direction = 1;
					}
					mainSprite.setFlippedHorizontal(direction == -1 ? false : true);
				}
				
				// Body contact is checked every frame while health is positive.
				checkcollide();
			}
			
		}

		@Override
		public void reset() 
		{
		}
		
	}
	
	private final class RobotCallback implements ITimerCallback
	{
		float attacktime = 0;
		
		@Override
		public void onTimePassed(TimerHandler timerhandler)
		{
			if(health > 0)
			{
				// fire the arm every two seconds
				attacktime += timerhandler.getTimerSeconds();
				if(attacktime >= 2)
				{
					attacktime = 0;
					// fire() does nothing while the arm is out, but attacktime still resets, so
					// the next try is two seconds later.
					tayRobot.fire();
				}
			}
		}
		
	}
}
