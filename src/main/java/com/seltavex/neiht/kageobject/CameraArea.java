/*
 * Moves the minimum Y bound of a bounded camera when the assigned character enters rectangles read
 * from a Tiled object group. Every update checks each area against the character's main sprite; an
 * overlapping area sets the camera's minimum Y to the area's top and keeps the other three bounds.
 * The new bound stays after the character leaves.
 */
package com.seltavex.neiht.kageobject;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;

public class CameraArea extends KageObject implements GameConstants
{
	private BoundCamera	boundCamera;
	private ArrayList<Area> areas;
	
	public CameraArea(TMXObjectGroup group, Scene scene, MainActivity activity, BoundCamera boundCamera)
	{
		super(activity);
		
		this.boundCamera = boundCamera;
		areas = new ArrayList<CameraArea.Area>();
		for(TMXObject rect: group.getTMXObjects())
		{
			areas.add(new Area(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
		}
		
		scene.registerUpdateHandler(new CameraAreaHandler());
	}
	
	private final class Area
	{
		float posX, posY, width, height;
		public Area(float x, float y, float w, float h)
		{
			posX = x;
			posY = y;
			width = w;
			height = h;
		}
	}
	
	private final class CameraAreaHandler implements IUpdateHandler
	{
		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			for(Area ar: areas)
			{
				// When several areas overlap the sprite, each one sets the bound in list order, so
				// the last matching area wins.
				if(PipoUtils.rectangle_collision(ar.posX, ar.posY, ar.width, ar.height, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), 
						assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight()))
				{
					boundCamera.setBounds(boundCamera.getBoundsXMin(), ar.posY, boundCamera.getBoundsXMax(), boundCamera.getBoundsYMax());
				}
			}
		}

		@Override
		public void reset() 
		{
		}
		
	}

}
