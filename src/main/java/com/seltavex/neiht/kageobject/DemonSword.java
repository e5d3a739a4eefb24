/*
 * Places one enemy per object of a map object group, draws them all through a single sprite batch
 * and runs their behaviour on a repeating 0.01 s timer. Each enemy turns to face the assigned
 * character, waits out a cooldown, then attacks, and calls die on the character if it is close
 * enough during an attack. Sprites passed to collide are tested against the enemies; a hit costs
 * one health and shows a blood effect, and at zero health the inherited burst effect plays and the
 * enemy is drawn fully transparent. The assigned character, blood sprites and burst sprites must
 * be set before the handlers and collide run, since they are read directly.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class DemonSword extends KageObject implements IWeapon, GameConstants {
    /**
     * Per-enemy state: top-left position in scene coordinates, draw alpha, health starting at 5,
     * facing, current animation frame and the two timers that drive state and frame changes.
     */
    private final class Demon {
        static final int STANDING = 0, ATTACKING = 1;
        float posX, posY;
        float alpha;
        int health;
        boolean right;
        int state = STANDING;
        /**
         * While STANDING this counts the cooldown up to 1.5 s; while ATTACKING it measures how
         * long the attack has lasted, up to 1 s.
         */
        float attacktime;
        float tiletime;
        int tile;

        private Demon(float x, float y) {
            this.posX = x;
            this.posY = y;
            alpha = 1;
            health = 5;
        }

        /**
         * A hit needs both overlapping bounding boxes and the other sprite's centre within 100 of
         * a point 25 in from the front edge, e.g. with a width of 100 that point is x+75 when
         * facing right and x+25 when facing left.
         */
        boolean collide(Sprite anotherSprite){
            // Dead enemies stay in the list but can no longer be hit, so they don't absorb hits
            // meant for live ones.
            if (health <= 0) return false;
            boolean hit = false;
            if (PipoUtils.rectangle_collision(posX, posY, demonregion.getWidth(), demonregion.getHeight() ,anotherSprite.getX(), anotherSprite.getY(),
                    anotherSprite.getWidth(), anotherSprite.getHeight())) {
                if (PipoUtils.getDistance(posX + (right?demonregion.getWidth() - 25:25),
                        posY + demonregion.getHeight() / 2,
                        anotherSprite.getX()+anotherSprite.getWidth()/2,anotherSprite.getY()+anotherSprite.getHeight()/2) <= 100){
                    // Uses the first hidden blood sprite; hideAnimation hides it again when the
                    // animation ends, returning it to the pool. If every blood sprite is visible,
                    // no effect shows but the hit still counts.
                    for (AnimatedSprite blood : bloodSprite) {
                        if (blood.isVisible() == false) {
                            blood.setVisible(true);
                            blood.setFlippedHorizontal(!right);
                            blood.setPosition(posX + demonregion.getWidth() / 2 - blood.getWidth() / 2, posY + demonregion.getHeight() / 2 - blood.getHeight() / 2);
                            blood.animate(50, false, hideAnimation);
                            break;
                        }
                    }
                    health--;
                    // The fifth hit takes health from 5 to 0, plays the burst at the enemy's
                    // centre and sets alpha to 0 so refresh draws it invisible.
                    if (health <=0) {
                        explore(posX + demonregion.getWidth() / 2, posY + demonregion.getHeight() / 2);
                        alpha = 0;
                    }
                    hit = true;
                }
            }
            return hit;
        }

        /**
         * Standing alternates frames 0 and 1 every 0.2 s; attacking cycles frames 1 and 2 every
         * 0.065 s. Resetting tiletime to 0 drops any leftover time beyond the threshold.
         */
        void checktile(float timesec){
            if (state == STANDING) {
                tiletime += timesec;
                if (tiletime >= 0.2f) {
                    tile++;
                    tile = tile > 1 ? 0 : tile;
                    tiletime = 0;
                }
            } else if (state == ATTACKING) {
                tiletime += timesec;
                if (tiletime >= 0.065f) {
                    tile++;
                    tile = tile > 2 ? 1 : tile;
                    tiletime = 0;
                }
            }
        }

        /**
         * Facing is only updated when the character's centre is 150 or more away, so it is kept
         * while the character is close. Each turn also shifts posX by 50 in the new direction.
         */
        void checkstate(float timesec) {
            float hypotenuse = PipoUtils.getDistance(posX + demonregion.getWidth() / 2, posY + demonregion.getHeight() / 2,
                    assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2);
            if (hypotenuse >=150 ) {
                if (posX + demonregion.getWidth() / 2 > assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2) {
                    if (right == true) {
                        posX -= 50;
                    }
                    right = false;
                } else {
                    if (right == false) {
                        posX += 50;
                    }
                    right = true;
                }
            }
            // After the 1.5 s cooldown, attacktime stops growing and the enemy waits until the
            // character is within 100 before attacking.
            if (state ==STANDING) {
                if (attacktime >=1.5f) {
                    if (hypotenuse<=100) {
                        state = ATTACKING;
                        attacktime = 0;
                    }
                } else {
                    attacktime +=timesec;
                }
            } else if (state ==ATTACKING) {
                attacktime +=timesec;
                if (attacktime >=1) {
                    state = STANDING;
                    attacktime = 0;
                } else if (PipoUtils.getDistance(posX + 25*(right?1:-1) + (demonregion.getWidth() / 2),
                        posY + demonregion.getHeight() / 2,
                        assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2,assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()/2) <= 50) {
                    assignCharacter.die();
                }
            }
        }
    }

    private final class DemonCallBack implements ITimerCallback{
        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            // Passes the timer's fixed interval, not the real elapsed time, so all timings count
            // timer ticks. Dead enemies are skipped.
            for (Demon demon : demons) {
                if (demon.health > 0) {
                    demon.checkstate(pTimerHandler.getTimerSeconds());
                    demon.checktile(pTimerHandler.getTimerSeconds());
                }
            }
        }
    }

    /**
     * Redraws every enemy on each frame of the batch.
     */
    private final class DemonHandler implements IUpdateHandler{
        @Override
        public void onUpdate(float pSecondsElapsed) {
            refresh();
        }
        @Override
        public void reset() {
        }
    }

    /**
     * The cast requires the assigned character to be a Kage, otherwise a ClassCastException is
     * thrown; the sword then registers itself as one of its weapons.
     */
    @Override
    public void assign(TwoDirectionCharacter character) {
        super.assign(character);
        Kage kage = (Kage)this.assignCharacter;
        kage.addWeapon(this);
    }

    private AnimatedSprite[] bloodSprite;
    private ArrayList<Demon> demons;
    private SpriteBatch demonbatch;
    private ITiledTextureRegion demonregion;

    /**
     * Batch capacity equals the object count, one quad per enemy. Subtracting the region height
     * turns each object's position into the top-left corner of the drawn frame.
     */
    public DemonSword(TMXObjectGroup demonSwordGroup, ITiledTextureRegion demonregion,Scene scene,MainActivity ac) {
        super(ac);
        this.demonregion = demonregion;
        int length = demonSwordGroup.getTMXObjects().size();
        demonbatch = new SpriteBatch(demonregion.getTexture(), length, ac.getVertexBufferObjectManager());
        scene.attachChild(demonbatch);
        demons = new ArrayList<Demon>();
        for (TMXObject object : demonSwordGroup.getTMXObjects()) {
            Demon demon = new Demon(object.getX(), object.getY() - this.demonregion.getHeight());
            demons.add(demon);
        }
        demonbatch.registerUpdateHandler(new DemonHandler());
        demonbatch.registerUpdateHandler(new TimerHandler(0.01f, true, new DemonCallBack()));
    }

    /**
     * Draws every enemy, including dead ones at alpha 0; a scale x of -1 mirrors the frame when
     * facing right. submit pushes this frame's quads to the batch.
     */
    public void refresh() {
        for (Demon demon : demons) {
            demonbatch.drawWithoutChecks(demonregion.getTextureRegion(demon.tile), demon.posX, demon.posY,
                    demonregion.getWidth(), demonregion.getHeight(), demon.right?-1:1, 1, 1, 1, 1, demon.alpha);
        }
        demonbatch.submit();
    }

    /**
     * Stops at the first enemy hit, so one call damages at most one enemy.
     */
    @Override
    public boolean collide(Sprite anotherSprite) {
        boolean hit = false;
        for (Demon demon : demons) {
            if (demon.collide(anotherSprite) == true) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    @Override
    public void attachBloodSprite(AnimatedSprite[] aSprites) {
        bloodSprite = aSprites;
    }

    /**
     * Returns the centre of the first live enemy whose centre lies in an 800×480 rectangle around
     * the camera centre and whose top-left is within 1000 of (x, y), or null if none. The vector
     * is obtained from Vector2Pool.
     */
    @Override
    public Vector2 getPosition(float x, float y) {
        Vector2 vec = null;
        for (Demon demon : demons) {
            if (demon.health > 0 && PipoUtils.rectangle_inside(activity.getCamera().getCenterX() - 400, activity.getCamera().getCenterY() - 240, 800, 480, demon.posX + demonregion.getWidth() / 2, demon.posY + demonregion.getHeight() / 2)) {
                if (PipoUtils.getDistance(x,y,demon.posX,demon.posY) <=1000) {
                    vec = Vector2Pool.obtain(demon.posX + demonregion.getWidth() / 2,demon.posY + demonregion.getHeight() / 2);
                    break;
                }
            }
        }
        return vec;
    }
}
