/*
 * Builds a game character from a TMX map: the first object named "body" becomes one dynamic Box2D
 * box with fixed rotation, and each other object whose name matches a tileset becomes a sprite
 * drawn from that tileset. Each sprite is tied to the body by a PhysicsConnector that keeps the
 * sprite at the offset from the body centre it had in the map, so moving the body moves every
 * sprite together. Every connector reads isPositionUpdated on each update, so one flag can freeze
 * all sprites while the body moves. Sprites and connectors are stored by object name, and the
 * helper methods hide, pause or unhook them or change the body's collision mask.
 */
package com.seltavex.neiht.character;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.seltavex.neiht.MainActivity;

import java.util.Hashtable;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTileSet;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.math.MathUtils;

public abstract class BaseCharacter
{
	//------------------------------------------------------------------------------------------------------
    //
    //  fields
    //
    //------------------------------------------------------------------------------------------------------
	protected MainActivity activity;
	
    /**
     * isPositionUpdated starts true so sprites follow the body from the first update;
     * isCameraUpdated decides whether each built sprite becomes the camera's chase entity.
     */
    protected boolean isIgnoredUpdate = false, isCameraUpdated = false, isPositionUpdated = true;
    /**
     * Pixel rectangle of the "body" map object; its centre is the anchor that sprite offsets are
     * measured from.
     */
    protected float initBodyX, initBodyY, bodyWidth, bodyHeight;
    /**
     * Spawn point in scene pixels: initX ends up as the body's left edge and initY as its bottom
     * edge.
     */
    protected final float initX , initY ;
    protected int state, direction;
    protected int[] signals;
    
    protected PhysicsWorld world;
    protected TMXTiledMap characterMap;
    protected FixtureDef fixtureDef;
    protected Sprite mainSprite;
    
    /**
     * Keyed by TMX object name; a second object with the same name replaces the entry, while the
     * earlier sprite stays attached and its connector stays registered.
     */
    protected Hashtable<String, Sprite> sprites = new Hashtable<String, Sprite>();
    protected Hashtable<String, PhysicsConnector> connectors = new Hashtable<String, PhysicsConnector>();
    
    protected Body body;

    //------------------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------------------------------------------------
    public BaseCharacter (TMXTiledMap characterMap, PhysicsWorld world, BaseGameActivity activity, Scene scene)
    {
    	this(characterMap, 0, 0, world, activity, scene);
    }
    
    public BaseCharacter (TMXTiledMap characterMap, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, Scene scene)
    {
    	this(characterMap, initX, initY, world, activity, scene, false);
    }
    
    public BaseCharacter (TMXTiledMap characterMap, float initX, float initY, PhysicsWorld world, 
    		BaseGameActivity activity, Scene scene, boolean isCameraUpdated)
    {
    	// Default filter: category bit 1, mask -1 (all bits set, so it collides with every
    	// category) and a positive group index 1, which in Box2D makes bodies of that group always
    	// collide with each other.
    	this(characterMap, initX, initY, world, activity, scene, isCameraUpdated, 
    			(short) 1, (short) -1, (short) 1);
	}
    
    public BaseCharacter (TMXTiledMap characterMap, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, 
    		Scene scene, boolean isCameraUpdated, short categoryBits, short maskBits, short groupIndex) 
    {
    	this.characterMap = characterMap;
    	this.initX = initX;
    	this.initY = initY;
    	// The activity must be a MainActivity, or this cast throws ClassCastException before
    	// anything is built.
    	this.activity = (MainActivity) activity;
    	this.world = world;
    	this.isCameraUpdated = isCameraUpdated;
    	// Runs from the constructor, so it can use only the fields assigned above; an override in
    	// a subclass would run before that subclass's own fields are set.
    	initComponents(world, activity, scene, categoryBits, maskBits, groupIndex);
    }
    
    //------------------------------------------------------------------------------------------------------
    //
    //  Initialization Methods
    //
    //------------------------------------------------------------------------------------------------------
    public void initComponents(PhysicsWorld world, BaseGameActivity activity, 
    		Scene scene, short categoryBits, short maskBits, short groupIndex) 
    {
		for (TMXObjectGroup tog : characterMap.getTMXObjectGroups()) 
		{
			// A new fixture def with zero density, elasticity and friction is made per group, but
			// only the one present when the body is first created is used.
			fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0);
			fixtureDef.filter.categoryBits = categoryBits;
			fixtureDef.filter.maskBits = maskBits;
			fixtureDef.filter.groupIndex = groupIndex;
			
			for (TMXObject to : tog.getTMXObjects())
			{
				if(!to.getName().equalsIgnoreCase("body"))
					continue;
				
					// Overwritten by the "body" object of every group, even once the body exists,
					// so each group's sprite offsets use that group's body rectangle.
					initBodyX = to.getX();
					initBodyY = to.getY();
					bodyWidth = to.getWidth();
					bodyHeight = to.getHeight();
					if(body == null)
					{
						// Centre is the spawn point plus half the size upward from the bottom:
						// initX 100, initY 200 and a 20x40 object give a centre of (110, 180).
						body = PhysicsFactory.createBoxBody(world, initX + to.getWidth() / 2, 
								initY - bodyHeight + to.getHeight() / 2, to.getWidth(), to.getHeight(),
								BodyDef.BodyType.DynamicBody, fixtureDef);
						body.setFixedRotation(true);
					}
					// Only the first "body" object of a group is read.
					break;
			}

			// Runs after this group's body lookup, so the body must exist by now from this or an
			// earlier group, or the onUpdate call below reads the position of a null body.
			for (TMXObject to : tog.getTMXObjects()) 
			{
				if(!to.getName().equalsIgnoreCase("body"))
				{
						for(TMXTileSet tts : characterMap.getTMXTileSets())
						{
							if (tts.getName().equalsIgnoreCase(to.getName())) 
							{
								// The tileset texture is loaded before its size is read to work
								// out the tile grid.
								tts.load();
								// A 128x32 texture with 32x32 tiles gives 4 columns and 1 row, so
								// an AnimatedSprite; a single 32x32 tile gives 1x1 and a plain
								// Sprite.
								int columns = tts.getTexture().getWidth() / tts.getTileWidth();
								int rows = tts.getTexture().getHeight() / tts.getTileHeight();
								Sprite sprite;
								if(columns <= 1 && rows <= 1)
								{
									// The object's y is shifted up by one tile height to give the
									// sprite's top edge.
									sprite = new Sprite(to.getX(), to.getY() - tts.getTileHeight(), 
											TextureRegionFactory.extractFromTexture(tts.getTexture()), 
											activity.getVertexBufferObjectManager());
								}
								else
								{
									sprite = new AnimatedSprite(to.getX(), to.getY() - tts.getTileHeight(), 
											TextureRegionFactory.extractTiledFromTexture(tts.getTexture(), columns, rows), 
											activity.getVertexBufferObjectManager());
								}
								// Each sprite built becomes the chase entity in turn, so the
								// camera ends up following the last one.
								if (isCameraUpdated)
									activity.getEngine().getCamera().setChaseEntity(sprite);
								
								// Offset from the sprite's top-left to the body centre in map
								// pixels: a body object at x 10 with width 20 has centre 20, a
								// sprite at x 4 gives 16, and a body at 3 m with a ratio of 32
								// puts the sprite at 96 - 16 = 80.
								final float distanceX = initBodyX + bodyWidth / 2 - to.getX();
								final float distanceY = initBodyY + bodyHeight / 2 - (to.getY() - tts.getTileHeight());
								// Position updates on and rotation updates off; the override
								// places the sprite at the body centre minus the offsets above.
								PhysicsConnector connector = new PhysicsConnector(sprite, body, true, false) {
									@Override
									public void onUpdate(float pSecondsElapsed) {
										final IShape shape = this.mShape;
										final Body body = this.mBody;

										// Both the connector's flag and the character-wide flag
										// must be true; clearing isPositionUpdated freezes every
										// sprite while the body keeps moving.
										if (this.mUpdatePosition && BaseCharacter.this.isPositionUpdated) {
											final Vector2 position = body.getPosition();
											final float pixelToMeterRatio = this.mPixelToMeterRatio;
											shape.setPosition(position.x * pixelToMeterRatio - distanceX, position.y
													* pixelToMeterRatio - distanceY);
										}

										// The connector is built with rotation updates off, so
										// this branch stays idle unless mUpdateRotation is
										// changed.
										if (this.mUpdateRotation) {
											final float angle = body.getAngle();
											shape.setRotation(MathUtils.radToDeg(angle));
										}
									}
								};
								// Places the sprite at once so it shows at the spawn point before
								// the first physics step; this override ignores the elapsed time.
								connector.onUpdate(2);
								world.registerPhysicsConnector(connector);
								connectors.put(to.getName(), connector);
								sprites.put(to.getName(), sprite);
								// Holds whichever sprite was built last.
								mainSprite = sprite;
								
								// With a null scene the sprites are built and linked but not
								// shown.
								if (scene != null) 
									scene.attachChild(sprite);
								break;
							}
						}
				}
			}
		}
	}
    
    //------------------------------------------------------------------------------------------------------
    //
    //  Getter & Setter
    //
    //------------------------------------------------------------------------------------------------------
    public boolean isPositionUpdated() {
		return isPositionUpdated;
	}

	public void setPositionUpdated(boolean isPositionUpdated) {
		this.isPositionUpdated = isPositionUpdated;
	}

	public boolean isCameraUpdated() {
		return isCameraUpdated;
	}

	public void setCameraUpdated(boolean isCameraUpdated) {
		this.isCameraUpdated = isCameraUpdated;
	}
	
	/**
	 * Returns null for a name with no sprite.
	 */
	public Sprite getSprite(String spriteName) {
		return sprites.get(spriteName);
	}

	public Body getBody() {
		return body;
	}

	public Sprite getMainSprite() {
		return mainSprite;
	}

	public float getBodyWidth() {
		return bodyWidth;
	}

	public float getBodyHeight() {
		return bodyHeight;
	}

	//------------------------------------------------------------------------------------------------------
    //
    //  Common Utility Methods
    //
    //------------------------------------------------------------------------------------------------------
    public void hideAll() {
		// Only the sprites are hidden; the body stays in the physics world.
		for (Sprite sprite : sprites.values()) 
		{
			sprite.setVisible(false);
			sprite.clearEntityModifiers();
		}
	}

	public void setIgnoreUpdate(boolean isIgnoreUpdate) {
		for (Sprite sprite : sprites.values()) 
			sprite.setIgnoreUpdate(isIgnoreUpdate);
		isIgnoredUpdate = isIgnoreUpdate;
	}

	public void clearUpdateHandler() {
		// Queued to the engine's update thread, so the handlers are removed there and not from the
		// calling thread.
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				for (Sprite sprite : sprites.values())
					sprite.clearUpdateHandlers();
			}
		});
	}

	public void detachfromworld() {
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Queued to the update thread so the Box2D world is changed there and not from the
				// caller's thread.
				world.destroyBody(body);
			}
		});
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setNoMaskbit() {
		// Changes only the first fixture, the single one the box body built here has; a mask of 0
		// collides with nothing.
		Filter temp = body.getFixtureList().get(0).getFilterData();
		temp.maskBits = 0;
		body.getFixtureList().get(0).setFilterData(temp);
	}
	
	public void setNoCategory(short category) {
		Filter temp = body.getFixtureList().get(0).getFilterData();
		// AND NOT clears the bits. A mask of 0x7 with category 0x2 becomes 0x5, and a second call
		// changes nothing.
		temp.maskBits &= ~category;
		body.getFixtureList().get(0).setFilterData(temp);
	}
	
	public void setHasCategory(short category) {
		Filter temp = body.getFixtureList().get(0).getFilterData();
		// OR sets the given bits in the mask: 0x5 with 0x2 gives 0x7, so contacts with that
		// category resume; setFilterData then applies it.
		temp.maskBits |= category;
		body.getFixtureList().get(0).setFilterData(temp);
	}
}
