/*
 * Runs a boss made of separate bone parts that wakes when the player comes near, walks, slashes,
 * and scatters into parts when hurt. After a 2-second pause, the boss's parts fly into place and
 * it begins, in the WAITING state, to pace toward the player in short steps. Timers shared through
 * the state field move it from WAITING to ATTACKING and back. Every fourth hit taken while WAITING
 * costs 3 health and sends the parts flying off; after a random delay they rebuild at the player's
 * x position. At zero health the parts drop away and an explosion runs. completeBuilding and
 * initProperties must both run before appear or diverge, since those walk the parts list.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.JumpModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

/**
 * Boss that also acts as a weapon: collide decides whether a player's sprite hit counts against
 * it, and its own attack timer hurts the player.
 */
public class BossXuong extends Boss implements IWeapon {
    /**
     * WAITING is the only state in which the boss walks, checks for an attack, or can be hurt;
     * ATTACKING, APPEARING, DIVERGING and DIE block all three.
     */
    private static final int WAITING = 0;
    private static final int ATTACKING = 1;
    private static final int APPEARING = 2;
    private static final int DIVERGING = 3;
    private static final int BEGIN = 4;
    private static final int DIE = 5;
    private AnimatedSprite attacksprite;
    private AnimatedSprite standsprite;
    /**
     * dX and dY hold the pixel offset from the sprite's top-left corner to the physics body
     * position, captured once in initProperties and reused when the body is teleported in
     * completediverge.
     */
    private float dX;
    private float dY;
    private BossXuongBound bossXuongBound;

    public BossXuong(TMXTiledMap boss, float initX, float initY, PhysicsWorld world, BaseGameActivity activity, Scene scene, boolean isCameraUpdated, short bossCATEGORYbits, short bossMASKbits, short bossGROUPindex) {
        super(boss, initX, initY, world, activity, scene, isCameraUpdated, bossCATEGORYbits, bossMASKbits, bossGROUPindex);
    }

    /**
     * Must be called before the boss activates, because checkMeet switches these bounds on without
     * a null check.
     */
    public void createBossXuongBound(TMXObjectGroup boundObject) {
        bossXuongBound = new BossXuongBound(boundObject);
    }

    @Override
    public void initProperties() {
        // Health starts at 20; with 3 lost per fourth hit this takes seven damage rounds (20, 17,
        // 14, 11, 8, 5, 2, then clamped to 0), which is 28 hits in all.
        body.setUserData(new UserData(SIGNALTYPE1, this));
        this.health = 20;
        hideAll();
        mainSprite = sprites.get("bossxuongdung");
        // Body position is in physics units and is scaled by 32 into pixels before the sprite
        // corner is subtracted, giving the offset used later to place the body from a sprite
        // position.
        dX = (body.getPosition().x * 32) - mainSprite.getX();
        dY = (body.getPosition().y * 32) - mainSprite.getY();
        attacksprite = (AnimatedSprite) sprites.get("bossxuongchem");
        standsprite = (AnimatedSprite) sprites.get("bossxuongdung");
        mainSprite.setVisible(true);
        // The standing sprite is visible but fully transparent, so the boss stays unseen in BEGIN
        // until appear rebuilds it from its parts.
        mainSprite.setAlpha(0f);
        state = BEGIN;
        direction = -1;

        // Five handlers share state: the attack animation every 0.05 s, the wake-up check every
        // frame, the walk step every 0.2 s, facing every frame, and the attack trigger every
        // second.
        mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new AttackCallBack()));
        mainSprite.registerUpdateHandler(new BossXuongHandler());
        mainSprite.registerUpdateHandler(new TimerHandler(0.2f, true, new BossXuongMoveCallBack()));
        mainSprite.registerUpdateHandler(new FlipHandler());
        mainSprite.registerUpdateHandler(new TimerHandler(1f, true, new BossXuongCheckAttackCallBack()));
    }

    private final class BossXuongCheckAttackCallBack implements ITimerCallback {
        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            if (PlayState.PLAY.isActive()) {
                if (health > 0 && state == WAITING) {
                    // Compares sprite centers rather than corners; only a player within 100 px
                    // starts a slash, and only once per second at most.
                    if (PipoUtils.getDistance(
                            mainSprite.getX() + (mainSprite.getWidth() / 2), mainSprite.getY() + (mainSprite.getHeight() / 2),
                            maincharacter.getMainSprite().getX() + (maincharacter.getMainSprite().getWidth() / 2), maincharacter.getMainSprite().getY() + (maincharacter.getMainSprite().getHeight() / 2)) <= 100) {
                        state = ATTACKING;
                        attack();
                    }
                }
            }
        }
    }

    private final class FlipHandler implements IUpdateHandler {
        @Override
        public void onUpdate(float pSecondsElapsed) {
            if (PlayState.PLAY.isActive()) {
                if (health > 0) {
                    // Facing changes only while the player is within 100 px horizontally, and only
                    // after a 45 px lead past the boss's left edge; this gap stops the boss from
                    // flipping back and forth when the player stands right over it.
                    if (Math.abs(mainSprite.getX() + (mainSprite.getWidth() / 2) - maincharacter.getMainSprite().getX() - (maincharacter.getMainSprite().getWidth() / 2)) <= 100) {
                        if (maincharacter.getMainSprite().getX() - mainSprite.getX() >= 45 && direction == -1) {
                            direction = 1;
                        } else if (mainSprite.getX() - maincharacter.getMainSprite().getX() >= 45 && direction == 1) {
                            direction = -1;
                        }
                    }
                }
            }
        }

        @Override
        public void reset() {

        }
    }

    Random random = new Random();

    private final class BossXuongMoveCallBack implements ITimerCallback {
        /**
         * count runs 1, 2, 3, 4, 5 and then resets, so one 0.2 s walk step happens every 1.2 s; at
         * 2 units per second that is 0.4 units, or 12.8 px at the 32 scale used for dX.
         */
        int count = 0;

        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            if (health > 0) {
                if (state == WAITING) {
                    count++;
                    if (count == 1) {
                        if (direction == -1) {
                            moveleft();
                        } else {
                            moveright();
                        }
                    } else if (count == 2) {
                        // State is already WAITING here; the assignment just keeps stand's WAITING
                        // guard satisfied.
                        state = WAITING;
                        stand();
                    } else if (count == 5) {
                        count = 0;
                    }
                }
            }
        }
    }

    private final class BossXuongHandler implements IUpdateHandler {
        @Override
        public void onUpdate(float pSecondsElapsed) {
            if (PlayState.PLAY.isActive()) {
                // isActive flips to true inside checkMeet, so the meeting check stops after the
                // first success.
                if (!isActive) {
                    checkMeet();
                }
            }
        }

        @Override
        public void reset() {

        }
    }

    /**
     * When the player comes within 200 px center to center, this raises the arena bounds, waits 2
     * seconds, and then calls appear.
     */
    private void checkMeet() {
        if (PipoUtils.getDistance(
                mainSprite.getX() + (mainSprite.getWidth() / 2), mainSprite.getY() + (mainSprite.getHeight() / 2),
                maincharacter.getMainSprite().getX() + (maincharacter.getMainSprite().getWidth() / 2), maincharacter.getMainSprite().getY() + (maincharacter.getMainSprite().getHeight() / 2)) <= 200) {
            bossXuongBound.active(true);
            isActive = true;
            mainSprite.registerEntityModifier(new DelayModifier(2, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                    appear();
                }
            }));
            BoundCamera camera = (BoundCamera) activity.getEngine().getCamera();
            // Locks the camera to an 800 by 480 box centered on where it looks at this moment, so
            // the view stays inside the arena.
            camera.setBounds(camera.getCenterX() - 400, camera.getCenterY() - 240, camera.getCenterX() + 400,
                    camera.getCenterY() + 240);
        }
    }

    @Override
    public void putWeapon(IGetWeapon weaponHolder) {
        // Hands the boss itself to the holder through addWeapon.
        weaponHolder.addWeapon(this);
    }

    @Override
    public boolean collide(Sprite pItemHit) {
        boolean isCollide = false;
        if (this.health > 0) {
            if (state == WAITING) {
                if (pItemHit.collidesWith(mainSprite)) {
                    if (PipoUtils.getDistance(
                            mainSprite.getX() + (mainSprite.getWidth() / 2), mainSprite.getY() + (mainSprite.getHeight() / 2),
                            pItemHit.getX() + (pItemHit.getWidth() / 2), pItemHit.getY() + (pItemHit.getHeight() / 2)) <= 100) {
                        die();
                        isCollide = true;
                    }
                }
            }
        }
        return isCollide;
    }

    @Override
    public void die(int lost) {
        die();
    }

    /**
     * Counts every hit taken while WAITING over the boss's whole life; it is never reset, so the
     * fourth, eighth, twelfth and later hits deal damage.
     */
    private int hit = 0;

    @Override
    public void die() {
        if (health > 0) {
            if (state == WAITING) {
                // The hit effect is centered on the sprite and shifted 30 px left when the boss
                // faces left, which is direction -1.
                beAttacked(
                        this.mainSprite.getX() + (this.mainSprite.getWidth() / 2) + (direction == -1 ? -30 : 0),
                        this.mainSprite.getY() + (this.mainSprite.getHeight() / 2),
                        direction == -1
                );
                hit += 1;
                if (hit % 4 == 0) {
                    health -= 3;
                    // Clamps the last round, so 2 - 3 = -1 is stored as 0 before the health flag
                    // is raised.
                    health = health >= 0 ? health : 0;
                    updateHealth = true;
                    if (health <= 0) {
                        forceStand();
                        postdie();
                    } else {
                        state = DIVERGING;
                        diverge();
                    }
                }
            }
        }
    }

    /**
     * Sets the final state first so no other handler acts on the boss. It grants the player 10
     * health, then after 3 seconds hides the boss and lets every part fall.
     */
    public void postdie() {
        state = DIE;
        forceStand();
        noEffect.explose(this.mainSprite, this.mainSprite.getWidth(), this.mainSprite.getHeight(), 3f);
        maincharacter.addHealth(10);
        this.mainSprite.registerEntityModifier(new DelayModifier(3, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                mainSprite.setAlpha(0);
                float eX = 0;
                float eY = 500;
                // Parts fall in list order with a delay growing 0.01 s per part, each moving to
                // local y 500 over 0.8 s; with 17 parts the last starts at 0.16 s.
                for (BossXuongPart part : parts) {
                    boolean isCall = false;
                    Runnable runnable = null;
                    // Only bossxuong2 carries the closing action, which sets failed, stops
                    // position updates, lowers the sprite 250 px and runs the large explosion
                    // after its fall.
                    if (part.name.equalsIgnoreCase("bossxuong2")) {
                        isCall = true;
                    }
                    if (isCall) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                failed = true;
                                isPositionUpdated = false;
                                mainSprite.setPosition(mainSprite.getX(), mainSprite.getY() + 250f);
                                noEffect.explosebig(mainSprite, mainSprite.getWidth(), mainSprite.getHeight(), 20f);
                            }
                        };
                    }
                    part.diverge(eX, eY, runnable);
                    eX += 0.01f;
                }
            }
        }));

    }

    @Override
    public void attachBloodSprite(AnimatedSprite[] blood) {

    }

    /**
     * Runs the slash as a sequence of 0.05 s ticks: counts 0 to 3 show frames 0 to 3 and may hurt
     * the player, then counts 4 to 14 pause, and at 15 the boss returns to WAITING. The whole
     * slash is 15 ticks, or 0.75 s.
     */
    private final class AttackCallBack implements ITimerCallback {
        int count = 0;

        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            if (state == ATTACKING) {
                if (count >= 4) {
                    count++;
                    if (count == 15) {
                        state = WAITING;
                        stand();
                        count = 0;
                    }
                } else {
                    attacksprite.stopAnimation(count);
                    count++;
                    // The player is hurt only during the four frame ticks, when the sprites
                    // overlap and their centers are within 100 px, so a single slash can call
                    // die(3) up to four times.
                    if (mainSprite.collidesWith(maincharacter.getMainSprite())) {
                        if (PipoUtils.getDistance(
                                mainSprite.getX() + (mainSprite.getWidth() / 2), mainSprite.getY() + (mainSprite.getHeight() / 2),
                                maincharacter.getMainSprite().getX() + (maincharacter.getMainSprite().getWidth() / 2), maincharacter.getMainSprite().getY() + (maincharacter.getMainSprite().getHeight() / 2)) <= 100
                                ) {
                            maincharacter.die(3);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Vector2 getPosition(float pivotX, float pivotY) {
        return null;
    }

    @Override
    public void stop() {

    }

    @Override
    public void moveleft() {
        // Walking reuses the standing sprite, animated at 100 ms a frame; it is unflipped when
        // facing left and flipped when facing right, the same rule forceStand and attack use.
        hideAll();
        mainSprite = standsprite;
        mainSprite.setVisible(true);
        mainSprite.setFlippedHorizontal(false);
        standsprite.animate(100);
        body.setLinearVelocity(-2, 0);
    }

    @Override
    public void moveright() {
        hideAll();
        mainSprite = standsprite;
        mainSprite.setVisible(true);
        mainSprite.setFlippedHorizontal(true);
        standsprite.animate(100);
        body.setLinearVelocity(2, 0);
    }

    @Override
    public void attack() {
        if (health > 0) {
            hideAll();
            mainSprite = attacksprite;
            mainSprite.setVisible(true);
            mainSprite.setFlippedHorizontal(direction == -1 ? false : true);
            body.setLinearVelocity(0, 0);
        }
    }

    @Override
    public void stand() {
        // Only acts in WAITING; forceStand skips this guard for the death path.
        if (health > 0) {
            if (state == WAITING) {
                forceStand();
            }
        }
    }

    public void forceStand() {
        hideAll();
        mainSprite = standsprite;
        mainSprite.setVisible(true);
        // Freezes on frame 0 and zeroes the velocity, so a walk step started in moveleft or
        // moveright ends here.
        standsprite.stopAnimation(0);
        mainSprite.setFlippedHorizontal(direction == -1 ? false : true);
        body.setLinearVelocity(0, 0);
    }

    /**
     * Hides the boss sprite and throws every part out on a one-second jump arc. Each successive
     * part lands 30 px farther out and 10 px lower, with a random extra height of 100 to 199.
     */
    public void diverge() {
        hideAll();
        body.setLinearVelocity(0, 0);
        mainSprite = standsprite;
        mainSprite.setVisible(true);
        mainSprite.setAlpha(0f);

        // Parts fly toward positive local x when the sprite is unflipped (facing left) and toward
        // negative x when flipped; for example, the first three go to 300, 330 and 360 with y at
        // 800, 810 and 820.
        float eX = mainSprite.isFlippedHorizontal() ? -300 : 300;
        float eY = 800;
        float jumpY = 100;
        float pX = mainSprite.isFlippedHorizontal() ? -30 : 30;
        for (BossXuongPart part : parts) {
            boolean isCall = false;
            // Only bossxuong7's landing triggers completediverge, so the rebuild timer starts
            // once, not once per part.
            if (part.name.equalsIgnoreCase("bossxuong7")) isCall = true;

            part.diverge(mainSprite.isFlippedHorizontal(), eX, eY, jumpY + random.nextInt(100), isCall);
            eY += 10f;
            eX += pX;
        }
    }

    public void completediverge() {
        // A random value from 0 to 99 is divided by 10 and clamped to 2 to 6 seconds: 12 becomes
        // 2, 45 gives 4.5, and 80 is capped at 6.
        float timedelay = random.nextInt(100);
        timedelay = timedelay / 10f;
        if (timedelay < 2f) timedelay = 2f;
        if (timedelay > 6f) timedelay = 6f;

        mainSprite.registerEntityModifier(new DelayModifier(timedelay, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // Moves the body so the sprite's left edge lines up with the player's sprite x,
                // with its bottom at initY, adding the stored pixel offsets before dividing by 32
                // into physics units.
                body.setTransform(
                        (maincharacter.getMainSprite().getX() + dX) / 32,
                        (initY - mainSprite.getHeight() + dY) / 32, 0
                );
                mainSprite.setPosition(maincharacter.getMainSprite().getX(), initY - mainSprite.getHeight());
                state = APPEARING;
                // appear rebuilds the boss from its parts; completeappear then returns it to
                // WAITING.
                appear();
            }
        }));
    }

    public void completeappear() {
        // The assembled sprite becomes opaque and all loose parts are parked, so the boss is shown
        // as one sprite again.
        mainSprite.setAlpha(1f);
        for (BossXuongPart part : parts) {
            part.disappear();
        }
        state = WAITING;
    }

    /**
     * Order in which parts fly in during appear; bossxuong7 is last so that its landing, which
     * calls completeappear, comes after all the others.
     */
    String[] appearPre = new String[]{
            "bossxuong14",
            "bossxuong15",
            "bossxuong8",
            "bossxuong16",
            "bossxuong17",
            "bossxuong12",
            "bossxuong13",
            "bossxuong5",
            "bossxuong9",
            "bossxuong10",
            "bossxuong6",
            "bossxuong11",
            "bossxuong3",
            "bossxuong4",
            "bossxuong1",
            "bossxuong2",
            "bossxuong7",
    };

    /**
     * Every part starts at local y 300, rises to -100 over 0.45 s, then settles to its attach
     * point over 0.35 s. Starts are staggered 0.1 s apart, so the first sixteen start at 0 to 1.5
     * s and finish by 2.3 s. bossxuong7 gets an extra 0.8 s, starting at 2.4 s and landing last at
     * 3.2 s.
     */
    public void appear() {
        mainSprite.setAlpha(0);
        float eX = 0;
        float eY = 300;
        float delY = -100;
        for (String name : appearPre) {
            for (BossXuongPart part : parts) {
                // A name with no matching part is skipped and shifts no later delay; the break
                // keeps a duplicate name from being used twice.
                if (part.name.equalsIgnoreCase(name)) {
                    boolean isCall = false;
                    if (part.name.equalsIgnoreCase("bossxuong7")) {
                        eX += 0.8f;
                        isCall = true;
                    }
                    part.converge(eX, eY, delY, isCall);
                    eX += 0.1f;
                    break;
                }
            }
        }
    }

    /**
     * Filled by completeBuilding in partbuild order, so the fall delays in postdie follow that
     * order and not the order of appearPre.
     */
    ArrayList<BossXuongPart> parts = new ArrayList<BossXuongPart>();

    public void completeBuilding(TMXTiledMap boss, TMXTiledMap stagemap) {
        // Each object group in both maps must hold at least one object, since only the first
        // object of each group is read.
        TMXObjectGroup bodyGroup = PipoUtils.getObjectGroup(boss, "body");
        TMXObject bodyObject = bodyGroup.getTMXObjects().get(0);
        String[] partbuild = new String[]{
                "bossxuong7",
                "bossxuong14",
                "bossxuong15",
                "bossxuong16",
                "bossxuong17",
                "bossxuong8",
                "bossxuong12",
                "bossxuong13",
                "bossxuong5",
                "bossxuong9",
                "bossxuong10",
                "bossxuong6",
                "bossxuong11",
                "bossxuong3",
                "bossxuong4",
                "bossxuong1",
                "bossxuong2",
        };

        TMXObjectGroup land = PipoUtils.getObjectGroup(stagemap, "bossxuongland");
        TMXObject landObject = land.getTMXObjects().get(0);

        // For each name in turn, every object group of the boss map is scanned and matched by the
        // name of its first object, ignoring case; groups with unnamed first objects are skipped.
        for (String partname : partbuild) {
            for (TMXObjectGroup group : boss.getTMXObjectGroups()) {
                TMXObject partobject = group.getTMXObjects().get(0);
                if (partobject.getName() != null) {
                    if (partobject.getName().equalsIgnoreCase(partname)) {
                        // Parts spin 6 degrees per 0.01 s tick; bossxuong7 spins 15.
                        float rotateveloc = 6;
                        if (partobject.getName().equalsIgnoreCase("bossxuong7")) {
                            rotateveloc = 15f;
                        }
                        BossXuongPart bossXuongPart = new BossXuongPart(bodyObject, partobject, landObject, rotateveloc);
                        parts.add(bossXuongPart);
                    }
                }
            }
        }
    }

    @Override
    public void receiveSignal(int signal) {

    }


    /**
     * One loose piece of the boss. Its sprite is a child of the boss sprite, so all positions are
     * local to it. It has a hidden, flying-in, assembled or flying-out state that rotation and
     * player damage depend on.
     */
    private final class BossXuongPart {
        private static final int PARTHIDE = 0;
        private static final int PARTAPPEAR = 1;
        private static final int PARTCOMPLETEAPPEAR = 2;
        private static final int PARTDIVERGE = 3;
        private float attachX, attachY;
        private String name;
        private Sprite partSprite;
        private int partstate = PARTHIDE;
        private float landX, landY, landWidth, landHeight;
        private float rotateveloc = 6f;

        public BossXuongPart(TMXObject bodyTMX, TMXObject partTMX, TMXObject landTMX, float rotateveloc) {
            this.landX = landTMX.getX();
            this.landY = landTMX.getY();
            this.landWidth = landTMX.getWidth();
            this.landHeight = landTMX.getHeight();
            this.rotateveloc = rotateveloc;
            // The origin is the body object's position raised by the boss sprite's height, so
            // mainSprite must already be set when a part is built. The part attaches to whichever
            // sprite mainSprite refers to at that moment.
            float mY = bodyTMX.getY() - mainSprite.getHeight();
            float mX = bodyTMX.getX();
            name = partTMX.getName();
            ITextureRegion textureRegion = PipoUtils.getTextureRegion(characterMap, partTMX.getName());
            this.attachX = partTMX.getX() - mX;
            // The part's y is moved up by its texture height before the origin is subtracted, so
            // attachY marks the sprite's top edge relative to the boss.
            this.attachY = (partTMX.getY() - textureRegion.getHeight()) - mY;
            partSprite = new Sprite(attachX, attachY, textureRegion, activity.getVertexBufferObjectManager());
            mainSprite.attachChild(partSprite);
            disappear();
            partSprite.registerUpdateHandler(new TimerHandler(0.01f, true, new RotationCallBack()));
            partSprite.registerUpdateHandler(new PartHandler());
        }

        private final class PartHandler implements IUpdateHandler {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                if (partstate != PARTHIDE) {
                    if (partstate == PARTAPPEAR) {
                        // Only a part that is flying in can hurt the player, and only when the
                        // sprites overlap and the part's center, shifted by the boss sprite
                        // position, is within 20 px of the player's center.
                        if (partSprite.collidesWith(maincharacter.getMainSprite())) {
                            if (PipoUtils.getDistance(
                                    mainSprite.getX() + partSprite.getX() + (partSprite.getWidth() / 2),
                                    mainSprite.getY() + partSprite.getY() + (partSprite.getHeight() / 2),
                                    maincharacter.getMainSprite().getX() + (maincharacter.getMainSprite().getWidth() / 2),
                                    maincharacter.getMainSprite().getY() + (maincharacter.getMainSprite().getHeight() / 2)
                            ) <= 20) {
                                maincharacter.die();
                            }
                        }
                    }
                }
            }

            @Override
            public void reset() {

            }
        }

        /**
         * Parks the part at local y 1000 at its own x and marks it hidden, which also stops its
         * spin and damage.
         */
        public void disappear() {
            partstate = PARTHIDE;
            partSprite.setPosition(attachX, 1000f);
        }

        /**
         * Flies from the attach point to (eX, eY) along a one-second jump of height jumpY; the
         * left flag is accepted but not used in the motion.
         */
        public void diverge(boolean left, float eX, float eY, float jumpY, final boolean isCall) {
            partstate = PARTDIVERGE;
            partSprite.registerEntityModifier(
                    new JumpModifier(1, attachX, eX, attachY, eY, jumpY, new IEntityModifier.IEntityModifierListener() {
                        @Override
                        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                        }

                        @Override
                        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                            partstate = PARTHIDE;
                            if (isCall) {
                                completediverge();
                            }
                        }
                    }));
        }

        private final class DivergeListener implements IEntityModifier.IEntityModifierListener {

            public DivergeListener(boolean left, float attachX1, float attachX2, float attachY, float v, float jumpY) {
            }

            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {

            }
        }

        /**
         * Here eX is used as the start delay in seconds, not as an x coordinate; the part then
         * moves straight to y eY over 0.8 s and runs r, if given, on arrival.
         */
        public void diverge(float eX, float eY, final Runnable r) {
            partstate = PARTDIVERGE;
            partSprite.registerEntityModifier(
                    new SequenceEntityModifier(
                            new DelayModifier(eX),
                            new MoveYModifier(0.8f, attachY, eY, new IEntityModifier.IEntityModifierListener() {
                                @Override
                                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                                }

                                @Override
                                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                                    partstate = PARTHIDE;
                                    if (r != null) r.run();
                                }
                            })
                    ));
        }

        /**
         * The part is reset to local y 1000 first, so during the delay it sits parked before the
         * move from eY to delY and then to attachY.
         */
        public void converge(float delay, float eY, float delY, final boolean last) {
            partstate = PARTAPPEAR;
            partSprite.setPosition(attachX, 1000f);
            partSprite.registerEntityModifier(
                    new SequenceEntityModifier(
                            new DelayModifier(delay),
                            new MoveYModifier(0.45f, eY, delY),
                            new MoveYModifier(0.35f, delY, attachY, new IEntityModifier.IEntityModifierListener() {
                                @Override
                                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                                }

                                @Override
                                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                                    partstate = PARTCOMPLETEAPPEAR;
                                    if (last) {
                                        completeappear();
                                    }
                                }
                            })
                    ));
        }

        private final class RotationCallBack implements ITimerCallback {
            float degree = 0;

            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                // Spins while the part is moving and snaps back to 0 degrees once it is parked or
                // assembled, so each new flight starts unrotated.
                if (partstate == PARTAPPEAR || partstate == PARTDIVERGE) {
                    partSprite.setRotation(degree);
                    degree += rotateveloc;
                } else if (partstate == PARTCOMPLETEAPPEAR || partstate == PARTHIDE) {
                    partSprite.setRotation(0);
                    degree = 0;
                }
            }
        }
    }

    /**
     * Invisible static walls built from the map objects. They stay inactive until checkMeet
     * switches them on to close the arena.
     */
    private final class BossXuongBound {
        private Body[] bodies;

        public BossXuongBound(TMXObjectGroup boundObject) {
            int size = boundObject.getTMXObjects().size();
            bodies = new Body[size];
            // Zero density, friction and restitution, not a sensor, category bit 8, mask -1 to
            // collide with every category, and group index 0.
            final FixtureDef boundDef = PhysicsFactory.createFixtureDef(0, 0f, 0f, false,
                    (short) 8, (short) -1, (short) 0);
            for (int i = 0; i < size; i++) {
                TMXObject object = boundObject.getTMXObjects().get(i);
                // Box bodies are centered on each object's center, with the object's full width
                // and height.
                bodies[i] = PhysicsFactory.createBoxBody(world, object.getX() + object.getWidth() / 2,
                        object.getY() + object.getHeight() / 2, object.getWidth(), object.getHeight(),
                        BodyDef.BodyType.StaticBody, boundDef);
                bodies[i].setUserData(DEFINEDUSERDATATYPE1);
            }
            // Walls start disabled so the player can pass until the boss is met.
            active(false);
        }

        /**
         * @param flag true enables the boundary bodies, false disables them
         */
        public void active(boolean flag) {
            for (int i = 0; i < bodies.length; i++) {
                bodies[i].setActive(flag);
            }
        }
    }
}
