/*
 * Builds an elevator platform from a row of equal block sprites backed by one kinematic Box2D box
 * spanning them all, and moves it once from its start to an end point when the assigned character
 * rides it. A custom physics connector redraws every block from the body's position each frame, a
 * repeating timer on the first block moves it from waiting to ready to moving, and an update
 * handler on the same block ends the ride at endY. All three share the state field, so a platform
 * makes one ride and then stays at END.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class ThangMay extends KageObject {
  
  /**
   * States only advance, WAITING then READY then MOVING then END; no code returns to an earlier
   * one.
   */
  private static final int WAITING = 0;
  private static final int READY = 1;
  private static final int MOVING = 2;
  private static final int END = 3;
  
  private int state = WAITING;
  private Sprite[] sprites;
  private Body body;
  private float width;
  private float blockwidth;
  private float height;
  private float endX;
  private float endY;

  /**
   * Repeats one texture region size times; size must be at least 1 because sprites[0] carries the
   * connector and both handlers.
   */
  public ThangMay(float startX, float startY, float endX, float endY,
      ITextureRegion caythangmay, int size, Scene scene, PhysicsWorld world,
      MainActivity activity) {
    super(activity);
    this.endX = endX;
    this.endY = endY;
    initComponents(startX, startY, caythangmay, size, scene, world);
  }

  /**
   * Uses one block per tile of the tiled region, in tile order, and checks the character every
   * 0.05 s instead of every second.
   */
  public ThangMay(float startX, float startY, float endX, float endY,
      ITiledTextureRegion thangmay, Scene scene, PhysicsWorld world, MainActivity activity) {
    super(activity);
    this.endX = endX;
    this.endY = endY;
    initComponents(startX, startY, thangmay, scene, world);
  }

  private void initComponents(float startX, float startY, ITextureRegion caythangmay, int size,
      Scene scene, PhysicsWorld world) {
    sprites = new Sprite[size];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = new Sprite(startX, startY, caythangmay,
          activity.getVertexBufferObjectManager());
      scene.attachChild(sprites[i]);
    }
    // All blocks are taken as the same width. Example: a 32-pixel block with size 3 gives width
    // 96, and the body centre is placed at startX + 48.
    this.blockwidth = caythangmay.getWidth();
    this.width = caythangmay.getWidth() * sprites.length;
    this.height = caythangmay.getHeight();
    // Being kinematic, the body is not moved by gravity or collisions, only by the velocity set in
    // the timer and the transform set at the end.
    body = PhysicsFactory.createBoxBody(world, startX + width / 2, startY + height / 2, width,
        height, BodyDef.BodyType.KinematicBody, PhysicsFactory.createFixtureDef(0, 0, 0));
    body.setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
    // Only the first block is connected; the connector positions the other blocks itself, and
    // rotation is not followed.
    world.registerPhysicsConnector(new ThangMayPhysicConnector(sprites[0], body, true, false));
    thangMayRunCallBack = new ThangMayRunCallBack();
    thangMayMoveHandler = new ThangMayMoveHandler();
    sprites[0].registerUpdateHandler(thangMayMoveHandler);
    sprites[0].registerUpdateHandler(new TimerHandler(1, true, thangMayRunCallBack));
  }

  public void initComponents(float startX, float startY, ITiledTextureRegion thangmay, Scene scene,
      PhysicsWorld world) {
    sprites = new Sprite[thangmay.getTileCount()];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = new Sprite(startX, startY, thangmay.getTextureRegion(i),
          activity.getVertexBufferObjectManager());
      scene.attachChild(sprites[i]);
    }
    this.blockwidth = thangmay.getWidth();
    this.width = thangmay.getWidth() * sprites.length;
    this.height = thangmay.getHeight();
    body = PhysicsFactory.createBoxBody(world, startX + width / 2, startY + height / 2, width,
        height, BodyDef.BodyType.KinematicBody, PhysicsFactory.createFixtureDef(0, 0, 0));
    body.setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
    world.registerPhysicsConnector(new ThangMayPhysicConnector(sprites[0], body, true, false));
    thangMayRunCallBack = new ThangMayRunCallBack();
    thangMayMoveHandler = new ThangMayMoveHandler();
    sprites[0].registerUpdateHandler(thangMayMoveHandler);
    sprites[0].registerUpdateHandler(new TimerHandler(0.05f, true, thangMayRunCallBack));
  }
  
  /**
   * Places every block sprite side by side from the body's position.
   */
  private final class ThangMayPhysicConnector extends PhysicsConnector {

    public ThangMayPhysicConnector(IAreaShape pAreaShape, Body pBody, boolean pUpdatePosition,
        boolean pUpdateRotation) {
      super(pAreaShape, pBody, pUpdatePosition, pUpdateRotation);
    }

    @Override
    public void onUpdate(final float pSecondsElapsed) {
      if (this.mUpdatePosition) {
        final Vector2 bodyPosition = body.getPosition();
        final float pixelToMeterRatio = this.mPixelToMeterRatio;
        // Turns the body centre back into the row's top-left corner. Example: centre x 100 px with
        // width 96 gives posX 52, so three 32-pixel blocks sit at 52, 84 and 116.
        float posX = bodyPosition.x * pixelToMeterRatio - width / 2;
        float posY = bodyPosition.y * pixelToMeterRatio - height / 2;
        for (int i = 0; i < sprites.length; i++)
          sprites[i].setPosition(
                  i*blockwidth + posX, 
                  posY);
        return;
      }
    }
  }

  private ThangMayRunCallBack thangMayRunCallBack;

  private final class ThangMayRunCallBack implements ITimerCallback {
    int count = 0;

    @Override
    public void onTimePassed(TimerHandler timerHandler) {
      // Any block touching the character's main sprite arms the ride; count restarts at zero so
      // the wait below is measured from contact.
      if (state == WAITING) {
        for (int i =0;i<sprites.length;i++)
          if (sprites[i].collidesWith(assignCharacter.getMainSprite())) {
            count = 0;
            state = READY;
          }
      }
      // Also runs in the tick that set READY, so count is already 1 then; the next tick is the
      // first that can start the ride.
      if (state == READY) {
        count++;
        if (count >= 2)
          if (assignCharacter.getMainSprite().getX()
              + assignCharacter.getMainSprite().getWidth() / 2 > sprites[0].getX()
              + sprites[0].getWidth()) {
            state = MOVING;
            // Negative y velocity lowers the sprites' y each frame, the direction the end check in
            // the move handler waits for.
            body.setLinearVelocity(0f, -5f);
            assignCharacter.stop();
            // HUD updates stay paused for the whole ride and are resumed when the move handler
            // reaches END.
            activity.getCamera().getHUD().setIgnoreUpdate(true);
          }
      }
    }
  }
  
  private ThangMayMoveHandler thangMayMoveHandler;
  private final class ThangMayMoveHandler implements IUpdateHandler {
    @Override
    public void reset() {}

    @Override
    public void onUpdate(float pSecondsElapsed) {
      // Checked every frame; the first frame at or past endY ends the ride.
      if (state==MOVING && sprites[0].getY() <= endY) {
        state = END;
        body.setLinearVelocity(0f, 0f);
        // Snaps the body so the row's top-left lands exactly on (endX, endY), dropping any
        // overshoot from the last frame; the pixel centre is divided by 32 before being set.
        body.setTransform((endX+width/2)/32, (endY+height/2)/32, 0f);
        activity.getCamera().getHUD().setIgnoreUpdate(false);
      }
    }
  }

}
