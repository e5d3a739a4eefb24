/*
 * Wraps a single sprite in a static Box2D body built from a texture region, using an
 * AnimatedSprite for tiled regions and a plain Sprite otherwise. The constructor chooses between a
 * box the size of the sprite and a six-point polygon, and in both cases registers a
 * PhysicsConnector that copies body position and rotation onto the sprite. The sprite is only
 * added to a scene when attachTo is called. The remaining methods toggle visibility and updates
 * and edit the first fixture's collision mask.
 */
package com.seltavex.neiht.character;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class BaseObject
{
	//------------------------------------------------------------------------------------------------------
    //
    //  fields
    //
    //------------------------------------------------------------------------------------------------------
	protected BaseGameActivity activity;
    
    /**
     * Recorded by setIgnoreUpdate for subclasses.
     */
    protected boolean isIgnoredUpdate = false;
    
    protected int[] signals;
    
    protected FixtureDef fdef;
    protected Sprite sprite;
    protected PhysicsConnector physicsConnector;
    
    protected PhysicsWorld world;
    
    protected Body body;
    
    /**
     * Spawn point given to the constructor; the setters change only these stored numbers, not the
     * sprite or body.
     */
    protected float initX, initY;
    
    //------------------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------------------------------------------------
    public BaseObject (ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, short categoryBits, 
    		short maskBits, short groupIndex)
    {
    	// Defaults density, elasticity and friction to 0 and the shape to a box.
    	this(region, initX, initY, world, activity, categoryBits, maskBits, groupIndex, 0.0f, 0.0f, 0.0f, false);
    }
    
    public BaseObject (ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, 
    		short categoryBits, short maskBits, short groupIndex, boolean isPolygon)
    {
    	this(region, initX, initY, world, activity, categoryBits, maskBits, groupIndex, 0.0f, 0.0f, 0.0f, isPolygon);
    }
    
    public BaseObject (ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, short categoryBits, 
    		short maskBits, short groupIndex, float density, float elasticity, float friction)
    {
    	this(region, initX, initY, world, activity, categoryBits, maskBits, groupIndex, density, elasticity, friction, false);
    }
    
    public BaseObject (ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, short categoryBits, 
    		short maskBits, short groupIndex, float density, float elasticity, float friction, boolean isPolygon) 
    {
    	this.initX = initX;
    	this.initY = initY;
    	// The flag picks the body shape; both paths set sprite, fdef, body, physicsConnector,
    	// activity and world.
    	if(isPolygon)
    		initPolygonComponents(region, initX, initY, world, activity, categoryBits, maskBits, groupIndex, density, elasticity, friction);
    	else
    		initComponents(region, initX, initY, world, activity, categoryBits, maskBits, groupIndex, density, elasticity, friction);
	}
    
    //------------------------------------------------------------------------------------------------------
    //
    //  Initialization Methods
    //
    //------------------------------------------------------------------------------------------------------
    private void initComponents(ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, 
    		short categoryBits, short maskBits, short groupIndex, float density, float elasticity, float friction)
    {
    	// A tiled region is still an ITextureRegion, so the tiled check comes first to give it an
    	// AnimatedSprite.
    	if(region instanceof ITiledTextureRegion)
    		sprite = new AnimatedSprite(initX, initY, (ITiledTextureRegion) region, 
    				activity.getVertexBufferObjectManager());
    	else
    		sprite = new Sprite(initX, initY, region, activity.getVertexBufferObjectManager());
    	
		fdef = PhysicsFactory.createFixtureDef(density, elasticity, friction);
		fdef.filter.categoryBits = categoryBits;
		fdef.filter.maskBits = maskBits;
		fdef.filter.groupIndex = groupIndex;
		
		// The box takes its size and place from the sprite, so the sprite must be built first; a
		// static body is not moved by gravity or collisions.
		body = PhysicsFactory.createBoxBody(world, sprite, BodyDef.BodyType.StaticBody, fdef);
		// Position and rotation are both copied from body to sprite.
		physicsConnector = new PhysicsConnector(sprite, body, true, true);
		world.registerPhysicsConnector(physicsConnector);
		
		// activity is assigned only after the body exists; clearUpdateHandler depends on it.
		this.activity = activity;
		this.world = world;
	}
    
    private void initPolygonComponents(ITextureRegion region, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, 
    		short categoryBits, short maskBits, short groupIndex, float density, float elasticity, float friction)
    {
    	if(region instanceof ITiledTextureRegion)
    		sprite = new AnimatedSprite(initX, initY, (ITiledTextureRegion) region, 
    				activity.getVertexBufferObjectManager());
    	else
    		sprite = new Sprite(initX, initY, region, activity.getVertexBufferObjectManager());
    	
		fdef = PhysicsFactory.createFixtureDef(density, elasticity, friction);
		fdef.filter.categoryBits = categoryBits;
		fdef.filter.maskBits = maskBits;
		fdef.filter.groupIndex = groupIndex;
		
		// A 64x32 sprite gives halfWidth 1 and halfHeight 0.5, so the vertices are (-1, 0.5), (-1,
		// 0), (-1/6, -0.5), (1/6, -0.5), (1, 0), (1, 0.5), the narrow edge being one sixth of the
		// full width.
		final float halfWidth = sprite.getWidth() * 0.5f / 32.0f;
        final float halfHeight = sprite.getHeight() * 0.5f / 32.0f;
        
        // Six-point polygon that narrows towards the bottom edge
        body = PhysicsFactory.createPolygonBody(world, sprite, new Vector2[] { 
                new Vector2(-halfWidth, halfHeight),
                new Vector2(-halfWidth, 0),
                new Vector2(-halfWidth / 6, -halfHeight),
                new Vector2(halfWidth / 6, -halfHeight),
                new Vector2(halfWidth, 0),
                new Vector2(halfWidth, halfHeight)}, BodyDef.BodyType.StaticBody, fdef);
		
		physicsConnector = new PhysicsConnector(sprite, body, true, true);
		world.registerPhysicsConnector(physicsConnector);
		
		this.activity = activity;
		this.world = world;
	}
    
    //------------------------------------------------------------------------------------------------------
    //
    //  Getter & Setter
    //
    //------------------------------------------------------------------------------------------------------
    public float getInitX() {
		return initX;
	}

	public void setInitX(float initX) {
		this.initX = initX;
	}

	public float getInitY() {
		return initY;
	}

	public void setInitY(float initY) {
		this.initY = initY;
	}

	//------------------------------------------------------------------------------------------------------
    //
    //  Common Utility Methods
    //
    //------------------------------------------------------------------------------------------------------
	public void attachTo(Scene scene)
	{
		// Must be called for the sprite to be drawn; the constructor does not attach it.
		scene.attachChild(sprite);
	}
	
	public Sprite getSprite()
	{
		return sprite;
	}

	public Body getBody()
	{
		return body;
	}

	public void setVisible(boolean isVisible)
	{
		sprite.setVisible(isVisible);
	}

	public void setPosition(float x, float y)
	{
		// Moves only the sprite; with position updates on, the connector sets it back from the
		// body on its next update.
		sprite.setPosition(x, y);
	}

	public void setIgnoreUpdate(boolean isIgnoreUpdate) 
	{
		sprite.setIgnoreUpdate(isIgnoreUpdate);
		isIgnoredUpdate = isIgnoreUpdate;
	}

	public void clearUpdateHandler() 
	{
		// Queued to the engine's update thread, so the handlers are cleared there and not from the
		// calling thread.
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				sprite.clearUpdateHandlers();
			}
		});
	}

	public void setNoMaskbit() {
		// A mask of 0 collides with nothing until setHasCategory adds bits back.
		Filter temp = body.getFixtureList().get(0).getFilterData();
		temp.maskBits = 0;
		body.getFixtureList().get(0).setFilterData(temp);
	}
	
	public void setNoCategory(short category) {
		Filter temp = body.getFixtureList().get(0).getFilterData();
		// AND NOT clears the bits: 0x7 with 0x2 gives 0x5, and a second call changes nothing.
		temp.maskBits &= ~category;
		body.getFixtureList().get(0).setFilterData(temp);
	}
	
	public void setHasCategory(short category) {
		Filter temp = body.getFixtureList().get(0).getFilterData();
		// OR adds the bits: 0x5 with 0x2 gives 0x7, and repeating it changes nothing.
		temp.maskBits |= category;
		body.getFixtureList().get(0).setFilterData(temp);
	}
}
