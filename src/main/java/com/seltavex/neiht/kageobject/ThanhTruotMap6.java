/*
 * Runs sliding bars read from a TMX object group, each a kinematic box moving vertically at a
 * fixed speed and wrapping to the other end when it passes upY or downY. A handler on the shared
 * sprite batch calls refresh every frame, which for each bar wraps its position, reads its pixel
 * position back from the body, sets its velocity, applies its effect on the assigned character and
 * draws it, then submits the batch. The character is cast to Kage, so it must be one.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITextureRegion;

public class ThanhTruotMap6 extends KageObject implements GameConstants {

  ArrayList<ThanhTruot> thanhTruots;
  private SpriteBatch batch;
  ITextureRegion thanhtruotregion;
  /**
   * posX and posY are the bar's top-left in pixels, refreshed from the body each frame; collide
   * records whether the character was in this bar's zone at the last check.
   */
  private final class ThanhTruot {
    float posX;
    float posY;
    float upY;
    float downY;
    Body body;
    boolean up;
    boolean collide = false;
    private ThanhTruot(float x, float y, PhysicsWorld world, FixtureDef fd, float upY, float downY, boolean up) {
      this.posX = x;
      this.posY = y;
      this.upY = upY;
      this.downY = downY;
      this.up = up;
      // The body is 6 pixels shorter than the drawn region but centred on it; the fixture is
      // shared by all bars.
      body = PhysicsFactory.createBoxBody(world, x + thanhtruotregion.getWidth()/2, y + thanhtruotregion.getHeight()/2, thanhtruotregion.getWidth(), thanhtruotregion.getHeight()-6, BodyDef.BodyType.KinematicBody, fd);
      body.setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
    }
    
    public void checkCollision() {
      Kage kage = (Kage) assignCharacter;
      // The zone is the bar extended 50 pixels below its bottom, tested against the character's
      // main sprite rectangle.
      if (PipoUtils.rectangle_collision(posX, posY, thanhtruotregion.getWidth(), thanhtruotregion.getHeight()+50, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())) {
        collide = true;
        // Left edge of the character's body in pixels; this local shadows the field, so this.posX
        // below is the bar's.
        float posX = kage.getBody().getPosition().x * 32 - kage.getBodyWidth() /2;
        // A dynamic character is carried with the bar only while its body's left edge is within
        // the bar's width; a kinematic one always is.
        if (kage.getBody().getType() == BodyDef.BodyType.DynamicBody) {
          if (posX > this.posX && posX < this.posX + thanhtruotregion.getWidth()) {
            kage.tryMove(body.getLinearVelocity());
          }
        } else if (kage.getBody().getType() == BodyDef.BodyType.KinematicBody) {
          kage.tryMove(body.getLinearVelocity());
        }
        kage.setPassiveMoving(true);
        // Gives a lower bound 10 pixels further down while the character's body moves toward
        // smaller y, and 20 otherwise.
        float bonusvelocity = kage.getBody().getLinearVelocity().y < 0 ? 10 : 20;
        kage.setLeoCor(this.posX - kage.getMainSprite().getWidth() / 2, this.posX + thanhtruotregion.getWidth(), 
                posY - kage.getBodyHeight() / 2
                ,
                posY + bonusvelocity + kage.getMainSprite().getHeight() - kage.getBodyHeight() / 2
                , false, false);
        // Swings when the bar top is above the sprite top, the bar spans the sprite's centre to
        // two thirds of its width, and the sprite top lies in the upper half of the zone;
        // otherwise it is only marked ready to swing down.
        if (this.posY < kage.getMainSprite().getY() && 
            this.posX < kage.getMainSprite().getX()+kage.getMainSprite().getWidth()*2/3 && 
            this.posX + thanhtruotregion.getWidth() > kage.getMainSprite().getX() + kage.getMainSprite()
            .getWidth() / 2 && 
            kage.getMainSprite().getY() < posY + (thanhtruotregion.getHeight()+50) / 2) {
          kage.swing();
          kage.readyToSwingDown(false);
        } else 
          kage.readyToSwingDown(true);
      } else {
        // Runs once per exit because collide is cleared; a kinematic character is made to jump
        // off.
        if (collide) {
          collide = false;
          kage.setPassiveMoving(false);
          kage.readyToSwingDown(false);
          if (assignCharacter.getBody().getType() == BodyDef.BodyType.KinematicBody)
            assignCharacter.jump();
        }
      }
    }
    public void move() {
      // Speed is 2 body units per second, toward smaller y for bars marked up.
      body.setLinearVelocity(0, up ? -2 : 2);
    }
    public void checkPosition() {
      // Uses posY from the previous frame; refresh calls this before updatePosition so a wrap
      // shows in posY and the draw in the same frame. A bar above upY reappears with its top at
      // downY, and one below downY with its top at upY.
      if (posY < upY)
        body.setTransform(body.getPosition().x, (downY + thanhtruotregion.getHeight()/2)/32, 0);
      else if (posY > downY)
        body.setTransform(body.getPosition().x, (upY + thanhtruotregion.getHeight()/2)/32, 0);
      
    }
    public void updatePosition() {
      posX = body.getPosition().x * 32 - thanhtruotregion.getWidth()/2;
      posY = body.getPosition().y * 32 - thanhtruotregion.getHeight()/2;
    }
  }
  
  public ThanhTruotMap6(TMXObjectGroup thanhtruots, float upY, float downY, ITextureRegion thanhtruotregion, Scene scene, PhysicsWorld world, MainActivity activity) {
    super(activity);
    this.thanhtruotregion = thanhtruotregion;
    // Capacity equals the object count, matching one draw per bar per frame.
    batch =  new SpriteBatch(thanhtruotregion.getTexture(), thanhtruots.getTMXObjects().size(), activity.getVertexBufferObjectManager());
    scene.attachChild(batch);
    thanhTruots = new ArrayList<ThanhTruot>();
    // No density, elasticity or friction; category bits 8, colliding with every category.
    FixtureDef fd = PhysicsFactory.createFixtureDef(0, 0, 0, false, (short) 8, (short) 0xffff,(short) 0);
    for (TMXObject to : thanhtruots.getTMXObjects()) {
      // A type of "up", in any case, makes the bar rise; any other type makes it sink. The object's y
      // is the bar's bottom.
      ThanhTruot thanhTruot = new ThanhTruot(to.getX(), to.getY()-thanhtruotregion.getHeight(), world, fd, upY, downY, to.getType().equalsIgnoreCase("up"));
      thanhTruots.add(thanhTruot);
    }
    batch.registerUpdateHandler(new ThanhTruotHandler());
  }

  private final class ThanhTruotHandler implements IUpdateHandler {
    @Override
    public void reset() {}
    @Override
    public void onUpdate(float pSecondsElapsed) {
      refresh();
    }
  }
  
  public void refresh() {
    for (ThanhTruot thanhTruot : thanhTruots) {
       thanhTruot.checkPosition();
       thanhTruot.updatePosition();
       thanhTruot.move();
       thanhTruot.checkCollision();
       batch.drawWithoutChecks(thanhtruotregion, thanhTruot.posX, thanhTruot.posY, thanhtruotregion.getWidth(), thanhtruotregion.getHeight(), 1, 1, 1, 1);
    }
    // Submits once after all bars so the whole set is drawn as one batch.
    batch.submit();
  }
}
