/*
 * Places pickup treasures read from named object groups of a tiled map, draws them through two
 * sprite batches, and turns touching them into weapon or health changes for a Kage character. Each
 * treasure moves from hidden, to revealed when collide(Sprite) reports a hit, to active once the
 * character's centre comes within 20 units; after that it is neither drawn nor animated. A frame
 * handler on the treasure batch runs pickup tests and drawing and then submits both batches, while
 * a repeating 0.01 second timer advances bobbing, halo frames and one-shot sounds. setNoEffect
 * must be called before the first reveal, and assign before the first pickup test.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.NoEffect;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class Treasure extends KageObject implements GameConstants {

    /**
     * Explosion effect played at a treasure when it is revealed; it stays null until setNoEffect
     * is called, so it must be set before any collide(Sprite) can hit.
     */
    private NoEffect noEffect;

    public void setNoEffect(NoEffect noEffect) {
        this.noEffect = noEffect;
    }

    /**
     * Tiled region shared by all treasures: tile 0 is drawn while hidden, tile 1 while revealed,
     * and tiles 2 to 6 are the floating item drawn over a revealed treasure, one index per
     * subclass.
     */
    private ITiledTextureRegion treasureregion;
    /**
     * Halo frames looked up in the map under "haoquang"; one halo is drawn per revealed treasure
     * and its frame is swept back and forth by settile.
     */
    private ITiledTextureRegion haoquangregion;
    /**
     * Every treasure spawned by the constructor, in group order; both handlers and assign iterate
     * over it.
     */
    private ArrayList<TreasureEntity> treasures;
    /**
     * Both batches exist only when the map holds at least one treasure; the treasure batch also
     * carries both update handlers.
     */
    private SpriteBatch treasurebatch;
    private SpriteBatch haoquangbatch;
    /**
     * Reusable rectangle the size of one treasure tile, moved onto a treasure only to give the
     * explosion effect a position and size.
     */
    private Rectangle rectangle;

    /**
     * Spawns one treasure per object in each of the five groups, raising y by the region height so
     * the sprite's bottom edge rests on the object's y: an object at y 320 with a 32 high region
     * gives posY 288.
     */
    public Treasure(TMXTiledMap map, ITiledTextureRegion region, Scene scene, MainActivity activity) {
        super(activity);
        this.treasureregion = region;
        this.haoquangregion = (ITiledTextureRegion) PipoUtils.getTextureRegion(map, "haoquang");
        this.treasures = new ArrayList<>();
        // size counts treasure batch sprites, two per treasure because a revealed one draws its
        // own tile and the floating item; haoquangsize counts one halo each. With 3 kiem and 2 mau
        // objects, size is 10 and haoquangsize is 5.
        int size = 0;
        int haoquangsize = 0;
        TMXObjectGroup kiemgroup = PipoUtils.getObjectGroup(map, "treasurekiem");
        // A group absent from the map is skipped, so a map may hold any subset of the five kinds.
        if (kiemgroup != null) {
            for (TMXObject to : kiemgroup.getTMXObjects()) {
                Kiem kiem = new Kiem(to.getX(), to.getY() - region.getHeight());
                treasures.add(kiem);
            }
            size += kiemgroup.getTMXObjects().size() * 2;
            haoquangsize += kiemgroup.getTMXObjects().size();
        }
        TMXObjectGroup bomgroup = PipoUtils.getObjectGroup(map, "treasurebom");
        if (bomgroup != null) {
            for (TMXObject to : bomgroup.getTMXObjects()) {
                Bom bom = new Bom(to.getX(), to.getY() - region.getHeight());
                treasures.add(bom);
            }
            size += bomgroup.getTMXObjects().size() * 2;
            haoquangsize += bomgroup.getTMXObjects().size();
        }
        TMXObjectGroup xichgroup = PipoUtils.getObjectGroup(map, "treasurexich");
        if (xichgroup != null) {
            for (TMXObject to : xichgroup.getTMXObjects()) {
                Xich xich = new Xich(to.getX(), to.getY() - region.getHeight());
                treasures.add(xich);
            }
            size += xichgroup.getTMXObjects().size() * 2;
            haoquangsize += xichgroup.getTMXObjects().size();
        }
        TMXObjectGroup phitieugroup = PipoUtils.getObjectGroup(map, "treasurephitieu");
        if (phitieugroup != null) {
            for (TMXObject to : phitieugroup.getTMXObjects()) {
                Phitieu phitieu = new Phitieu(to.getX(), to.getY() - region.getHeight());
                treasures.add(phitieu);
            }
            size += phitieugroup.getTMXObjects().size() * 2;
            haoquangsize += phitieugroup.getTMXObjects().size();
        }
        TMXObjectGroup maugroup = PipoUtils.getObjectGroup(map, "treasuremau");
        if (maugroup != null) {
            for (TMXObject to : maugroup.getTMXObjects()) {
                Mau mau = new Mau(to.getX(), to.getY() - region.getHeight());
                treasures.add(mau);
            }
            size += maugroup.getTMXObjects().size() * 2;
            haoquangsize += maugroup.getTMXObjects().size();
        }
        // With no treasure objects, no batch or handler is made, nothing is attached to the scene,
        // and the treasures list stays empty.
        if (size > 0) {
            this.treasurebatch = new SpriteBatch(region.getTexture(), size, activity.getVertexBufferObjectManager());
            scene.attachChild(treasurebatch);
            this.haoquangbatch = new SpriteBatch(haoquangregion.getTexture(), haoquangsize, activity.getVertexBufferObjectManager());
            scene.attachChild(haoquangbatch);
            // Both handlers hang on the treasure batch, so they run while it is attached; the
            // timer repeats every 0.01 seconds of update time and drives the time based animation
            // apart from the per-frame draw.
            treasurebatch.registerUpdateHandler(new TreasureHandler());
            treasurebatch.registerUpdateHandler(new TimerHandler(0.01f, true, new TreasureCallback()));
        }
        // Created even when no treasures exist; it is only read by collide(Sprite).
        rectangle = new Rectangle(0, 0, region.getWidth(), region.getHeight(), activity.getVertexBufferObjectManager());
    }

    @Override
    public void assign(TwoDirectionCharacter character) {
        // Stores the character for pickup tests, then registers every treasure with it through
        // addWeapon as an IWeapon; a character that is not a Kage makes the cast throw
        // ClassCastException.
        this.assignCharacter = character;
        Kage kage = (Kage) assignCharacter;
        for (TreasureEntity te : treasures) {
            kage.addWeapon(te);
        }
    }

    /**
     * Per-frame pass: each treasure is tested for pickup before it draws, so one picked up this
     * frame is already ACTIVE and draws nothing; submit runs once after all draws so each batch
     * uploads its sprites together.
     */
    private final class TreasureHandler implements IUpdateHandler {

        @Override
        public void onUpdate(float v) {
            for (TreasureEntity te : treasures) {
                te.collide();
                te.draw();
                te.drawhaoquang();
            }
            treasurebatch.submit();
            haoquangbatch.submit();
        }

        @Override
        public void reset() {

        }
    }

    /**
     * Fixed-step pass run every timer tick: moves the floating item, advances the halo by the tick
     * length, and plays any pending sound.
     */
    private final class TreasureCallback implements ITimerCallback {

        @Override
        public void onTimePassed(TimerHandler timerHandler) {
            for (TreasureEntity te : treasures) {
                te.move();
                te.settile(timerHandler.getTimerSeconds());
                te.checksound();
            }
        }
    }

    /**
     * Shared state and behaviour of one treasure; subclasses add the floating item's position, its
     * tile, and what a pickup grants.
     */
    private abstract class TreasureEntity implements IWeapon {
        float posX;
        float posY;
        /**
         * Every treasure starts HIDE; HIDE and VISI also double as the tile indices drawn for the
         * treasure itself in those states, and ACTIVE draws nothing.
         */
        int state = HIDE;
        static final int HIDE = 0;
        static final int VISI = 1;
        static final int ACTIVE = 2;
        /**
         * haoquangtile is the current halo frame, tiletime the time gathered toward the next step,
         * and haoquangup the sweep direction.
         */
        int haoquangtile;
        float tiletime;
        boolean haoquangup = true;
        /**
         * One-shot flags so each state's sound plays on only the first timer tick that sees that
         * state, not on every tick after.
         */
        boolean activesound = false;
        boolean visisound = false;

        private TreasureEntity(float posX, float posY) {
            this.posX = posX;
            this.posY = posY;
        }

        /**
         * Because this runs on the timer, a sound follows a state change by at most one tick;
         * ACTIVE is reached only after VISI, so a treasure plays the explosion sound and later the
         * pickup sound, each once.
         */
        public void checksound() {
            if (state == ACTIVE && !activesound) {
                activity.getMusic().turnSound("getitem.ogg");
                activesound = true;
            }
            if (state == VISI && !visisound) {
                activity.getMusic().turnSound("explosion.ogg");
                visisound = true;
            }
        }

        public abstract void draw();

        public abstract void collide();

        /**
         * Centres the halo horizontally over the treasure: with a 32 wide treasure at posX 100 and
         * a 64 wide halo, it is drawn at x 84, top aligned with the treasure.
         */
        public void drawhaoquang() {
            if (state == VISI) {
                haoquangbatch.drawWithoutChecks(haoquangregion.getTextureRegion(haoquangtile), posX + treasureregion.getWidth() / 2 - haoquangregion.getWidth() / 2, posY, haoquangregion.getWidth(), haoquangregion.getHeight(), 1f, 1f, 1f, 1f);
            }
        }

        /**
         * Only revealed treasures animate; each call adds the tick length, and the frame steps
         * once the total reaches 0.1 seconds, so at 0.01 second ticks it moves about every ten
         * ticks.
         */
        public void settile(float time) {
            if (state == VISI) {
                tiletime += time;
                if (tiletime >= 0.1f) {
                    tiletime = 0;
                    if (haoquangup) {
                        haoquangtile++;
                        if (haoquangtile >= haoquangregion.getTileCount()) {
                            // Reversing from one past the last frame to the second last keeps the
                            // last frame from showing twice: with 4 tiles the order is 0, 1, 2, 3,
                            // 2, 1, 0, 1 and so on.
                            haoquangtile = haoquangregion.getTileCount() - 2;
                            haoquangup = false;
                        }
                    } else {
                        haoquangtile--;
                        if (haoquangtile < 0) {
                            haoquangtile = 1;
                            haoquangup = true;
                        }
                    }
                }
            }
        }

        /**
         * Does nothing here; each subclass overrides it to bob its floating item.
         */
        public void move() {
        }

        /**
         * IWeapon hook testing a sprite against the treasure's rectangle; only a hidden treasure
         * reacts, so it reveals at most once and later hits return false.
         */
        @Override
        public boolean collide(Sprite sprite) {
            if (state == HIDE && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight()))
            {
                // The shared rectangle is moved onto this treasure and its centre offset passed
                // in, so the explosion sits over the treasure.
                rectangle.setPosition(posX, posY);
                noEffect.explose(rectangle, rectangle.getWidth() / 2, rectangle.getHeight() / 2, 0.4f);
                state = VISI;
                return true;
            } else
                return false;
        }

        /**
         * Returns null for any input.
         */
        @Override
        public Vector2 getPosition(float x, float y) {
            return null;
        }

        /**
         * Ignores the sprites.
         */
        @Override
        public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
        }
    }

    /**
     * Sword-type treasure: its floating item uses tile 2, and a pickup switches the Kage to
     * KageWeapon.KIEM without saving the previous weapon.
     */
    private final class Kiem extends TreasureEntity {

        /**
         * Floating item position, starting at the treasure's own position and bobbing vertically
         * around posY.
         */
        private float kiemX;
        private float kiemY;
        boolean up = true;

        private Kiem(float posX, float posY) {
            super(posX, posY);
            this.kiemX = posX;
            this.kiemY = posY;
        }

        /**
         * Moves 0.5 per tick between posY - 15 and posY + 15: starting at posY it takes 30 ticks
         * up, 60 down and 60 back up, so a full swing is 120 ticks, about 1.2 seconds.
         */
        @Override
        public void move() {
            if (state == VISI) {
                if (up) {
                    kiemY -= 0.5;
                    if (kiemY <= posY - 15)
                        up = false;
                } else {
                    kiemY += 0.5;
                    if (kiemY >= posY + 15)
                        up = true;
                }
            }
        }

        @Override
        public void draw() {
            // Hidden shows tile 0; revealed shows tile 1 plus the floating item at its bobbing
            // position; ACTIVE falls to default and draws nothing.
            switch (state) {
                case HIDE:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(HIDE), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                case VISI:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(VISI), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(2), kiemX, kiemY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void collide() {
            // Pickup needs both overlapping rectangles and centres within 20 units: a 32 square
            // treasure at (100, 200) has centre (116, 216), and a 40 by 60 sprite at (100, 180)
            // has centre (120, 210), about 7.2 away, so it is picked up.
            if (state == VISI && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight()))
                {
                    if (PipoUtils.getDistance(posX + treasureregion.getWidth() / 2f, posY + treasureregion.getHeight() / 2f, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20)
                    {
                        Kage kage = (Kage) assignCharacter;
                        kage.setKageWeapon(KageWeapon.KIEM);
                        // Raises the weapon's level by one on every pickup, so several kiem
                        // treasures stack levels.
                        KageWeapon.KIEM.setLevel(KageWeapon.KIEM.getLevel() + 1);
                        kage.phathaoquang();
                        kage.setThrownb(0);
                        // ACTIVE stops all later drawing, movement, halo and pickup for this
                        // treasure, so the reward is given once.
                        state = ACTIVE;
                    }
            }
        }
    }

    /**
     * Same bob and draw pattern as Kiem with item tile 5; a pickup selects KageWeapon.BOM and
     * calls setThrownb(5).
     */
    private final class Bom extends TreasureEntity {

        private float bomX;
        private float bomY;
        boolean up = true;

        private Bom(float posX, float posY) {
            super(posX, posY);
            this.bomX = posX;
            this.bomY = posY;
        }

        @Override
        public void move() {
            if (state == VISI) {
                if (up) {
                    bomY -= 0.5;
                    if (bomY <= posY - 15)
                        up = false;
                } else {
                    bomY += 0.5;
                    if (bomY >= posY + 15)
                        up = true;
                }
            }
        }

        @Override
        public void draw() {
            switch (state) {
                case HIDE:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(HIDE), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                case VISI:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(VISI), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(5), bomX, bomY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void collide() {
            if (state == VISI && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())) {
                if (PipoUtils.getDistance(posX + treasureregion.getWidth() / 2f, posY + treasureregion.getHeight() / 2f, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20) {
                    Kage kage = (Kage) assignCharacter;
                    // Bom and Phitieu store the current weapon through setPreKageWeapon before
                    // replacing it; Kiem and Xich do not.
                    kage.setPreKageWeapon(kage.getKageWeapon());
                    kage.setKageWeapon(KageWeapon.BOM);
                    KageWeapon.BOM.setLevel(KageWeapon.BOM.getLevel() + 1);
                    kage.phathaoquang();
                    kage.setThrownb(5);
                    state = ACTIVE;
                }
            }
        }
    }

    /**
     * Same pattern with item tile 3; a pickup selects KageWeapon.PHITIEU after saving the previous
     * weapon and calls setThrownb(20).
     */
    private final class Phitieu extends TreasureEntity {

        private float phitieuX;
        private float phitieuY;
        boolean up = true;

        private Phitieu(float posX, float posY) {
            super(posX, posY);
            this.phitieuX = posX;
            this.phitieuY = posY;
        }

        @Override
        public void move() {
            // Same 30 unit swing at 0.5 per tick as the other treasures, only while revealed.
            if (state == VISI) {
                if (up) {
                    phitieuY -= 0.5;
                    if (phitieuY <= posY - 15)
                        up = false;
                } else {
                    phitieuY += 0.5;
                    if (phitieuY >= posY + 15)
                        up = true;
                }
            }
        }

        @Override
        public void draw() {
            switch (state) {
                case HIDE:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(HIDE), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                case VISI:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(VISI), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(3), phitieuX, phitieuY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void collide() {
            if (state == VISI && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())) {
                if (PipoUtils.getDistance(posX + treasureregion.getWidth() / 2f, posY + treasureregion.getHeight() / 2f, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20) {
                    Kage kage = (Kage) assignCharacter;
                    kage.setPreKageWeapon(kage.getKageWeapon());
                    kage.setKageWeapon(KageWeapon.PHITIEU);
                    KageWeapon.PHITIEU.setLevel(KageWeapon.PHITIEU.getLevel() + 1);
                    kage.phathaoquang();
                    kage.setThrownb(20);
                    state = ACTIVE;
                }
            }
        }
    }

    /**
     * Same pattern with item tile 4; a pickup selects KageWeapon.XICH, calls setThrownb(0) like
     * Kiem, and keeps no previous weapon.
     */
    private final class Xich extends TreasureEntity {

        private float xichX;
        private float xichY;
        boolean up = true;

        private Xich(float posX, float posY) {
            super(posX, posY);
            this.xichX = posX;
            this.xichY = posY;
        }

        @Override
        public void move() {
            if (state == VISI) {
                if (up) {
                    xichY -= 0.5;
                    if (xichY <= posY - 15)
                        up = false;
                } else {
                    xichY += 0.5;
                    if (xichY >= posY + 15)
                        up = true;
                }
            }
        }

        @Override
        public void draw() {
            switch (state) {
                case HIDE:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(HIDE), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                case VISI:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(VISI), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(4), xichX, xichY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void collide() {
            if (state == VISI && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())) {
                if (PipoUtils.getDistance(posX + treasureregion.getWidth() / 2f, posY + treasureregion.getHeight() / 2f, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20) {
                    Kage kage = (Kage) assignCharacter;
                    kage.setKageWeapon(KageWeapon.XICH);
                    // The level rises by one for each xich picked up.
                    KageWeapon.XICH.setLevel(KageWeapon.XICH.getLevel() + 1);
                    kage.phathaoquang();
                    kage.setThrownb(0);
                    state = ACTIVE;
                }
            }
        }
    }

    /**
     * Health treasure with item tile 6: a pickup adds 10 health and calls phathaoquang, but
     * changes no weapon, level or throw count.
     */
    private final class Mau extends TreasureEntity {

        private float mauX;
        private float mauY;
        boolean up = true;

        private Mau(float posX, float posY) {
            super(posX, posY);
            this.mauX = posX;
            this.mauY = posY;
        }

        @Override
        public void move() {
            // Bobs 0.5 per tick within 15 units of posY like the others.
            if (state == VISI) {
                if (up) {
                    mauY -= 0.5;
                    if (mauY <= posY - 15)
                        up = false;
                } else {
                    mauY += 0.5;
                    if (mauY >= posY + 15)
                        up = true;
                }
            }
        }

        @Override
        public void draw() {
            switch (state) {
                case HIDE:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(HIDE), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                case VISI:
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(VISI), posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    treasurebatch.drawWithoutChecks(treasureregion.getTextureRegion(6), mauX, mauY, treasureregion.getWidth(), treasureregion.getHeight(), 1f, 1f, 1f, 1f);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void collide() {
            if (state == VISI && PipoUtils.rectangle_collision(posX, posY, treasureregion.getWidth(), treasureregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())) {
                if (PipoUtils.getDistance(posX + treasureregion.getWidth() / 2f, posY + treasureregion.getHeight() / 2f, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20) {
                    Kage kage = (Kage) assignCharacter;
                    // Health is granted once, since the ACTIVE state set below blocks any later
                    // pickup test.
                    kage.addHealth(10);
                    kage.phathaoquang();
                    state = ACTIVE;
                }
            }
        }
    }
}
