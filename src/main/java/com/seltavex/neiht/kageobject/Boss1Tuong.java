/*
 * Creates static physics walls from a Tiled object group and removes them once a given list of
 * enemies is defeated. While any enemy has health above zero the walls stay active; on the first
 * update where none does, every wall body is deactivated and the check stops for good. With no
 * wall objects, no bodies or handler are created.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;

public class Boss1Tuong implements GameConstants
{
	private ArrayList<Enemy> boss;
	private Body[] bodies;
	
	public Boss1Tuong(TMXObjectGroup walllayer, ArrayList<Enemy> inboss, PhysicsWorld physicsWorld, Scene scene)
	{
		boss = inboss;
		if(walllayer.getTMXObjects().size() > 0)
		{
			bodies = new Body[walllayer.getTMXObjects().size()];
			// No density, elasticity or friction, not a sensor, category bit 8, colliding with
			// every category.
			FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(0, 0 , 0, false, (short) 8, (short) -1, (short) 0);
			for(int i = 0; i < bodies.length; ++ i)
			{
				TMXObject to = walllayer.getTMXObjects().get(i);
				// Tiled objects give a top-left corner, so the box is placed at the object's
				// center with its full size.
				bodies[i] = PhysicsFactory.createBoxBody(physicsWorld, to.getX() + to.getWidth() / 2, to.getY() + to.getHeight() / 2, to.getWidth(), to.getHeight(), BodyDef.BodyType.StaticBody, FIXTURE_DEF);
				bodies[i].setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
			}
			scene.registerUpdateHandler(new IUpdateHandler()
			{
				// Stays true while any enemy lives; once false it is never set back, so the walls
				// are deactivated only once, and an empty enemy list counts as defeated on the
				// first update.
				boolean flag = true;
				@Override
				public void onUpdate(float pSecondsElapsed) 
				{
					if(flag)
					{
						flag = false;
						for(Enemy enemy: boss)
						{
							if(enemy.getHealth() > 0)
							{
								flag = true;
								break;
							}
						}
						if(flag == false)//delete wall
						{
							for(Body b: bodies)
								b.setActive(false);
						}
					}
				}
				@Override
				public void reset() 
				{
				}
			});
		}
	}
}
