package com.seltavex.neiht.scene;

import android.app.AlertDialog;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.gnoud.control.PipoButton;
import com.gnoud.control.PipoButton.IButtonAction;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.background.DemBackGround;
import com.seltavex.neiht.character.UserData;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.MiniRobot;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Monkey;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.NoEffect;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai2;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai3;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.gamestate.exception.GameStateExeption;
import com.seltavex.neiht.kageobject.Boss1Tuong;
import com.seltavex.neiht.kageobject.CameraArea;
import com.seltavex.neiht.kageobject.FinalCheckPoint;
import com.seltavex.neiht.kageobject.Treasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.util.color.Color;

/**
 * One stage: the map's layers and ground, the physics world, Kage, the HUD controls and the
 * stage's content, built from the map's object groups. It runs the play state: READYSTART
 * becomes PLAY, WIN saves and goes on to the next stage, no lives left asks for rebirth, and LOSE
 * returns to the menu.
 */
public class GameScene extends KageScene {
	private static final float GRAVITY = 9.80665f;
	private static final short KAGECATEGORY = 16, GROUNDCATEGORY = 8, ENEMYCATEGORY = 32;
	private static final int POOLSIZE = 10;
	private static final float HEALTHBARWIDTH = 200, BOSSBARWIDTH = 200;
	private static final String[] CONTROLS = { "left", "right", "up", "down", "jump", "attack" };

	private final String map;
	private TMXTiledMap stagemap, kagemap, duongkiemmap, figuresmap;
	private PhysicsWorld world;
	private Kage kage;
	private NoEffect noEffect;
	private final Hashtable<String, ArrayList<Enemy>> enemies = new Hashtable<String, ArrayList<Enemy>>();
	private final ArrayList<Boss> bosses = new ArrayList<Boss>();
	private Boss stageBoss;
	private AnimatedSprite[] bloodSprites, quainoSprites;
	private HUD hud;
	private Rectangle healthbar, bossbar;
	private Rectangle[] lifes;
	private float bossMaxHealth;
	private boolean finished = false;

	public GameScene(final MainActivity activity, String map) {
		super(activity);
		this.map = map;
	}

	@Override
	protected void initComponents() {
	}

	@Override
	public void loadResource() {
		stagemap = (TMXTiledMap) activity.getKageResources().get(map);
		kagemap = (TMXTiledMap) activity.getKageResources().get("kage.tmx");
		duongkiemmap = (TMXTiledMap) activity.getKageResources().get("kageduongkiem.tmx");
		figuresmap = (TMXTiledMap) activity.getKageResources().get("figures.tmx");
	}

	@Override
	public Scene createScene() {
		PlayState.set(PlayState.ANIMATION);
		world = new PhysicsWorld(new Vector2(0, GRAVITY), false);
		world.setContactListener(new SignalContactListener());
		scene.registerUpdateHandler(world);
		for (TMXLayer layer : stagemap.getTMXLayers()) {
			scene.attachChild(layer);
		}
		createGround();
		float mapWidth = stagemap.getTileColumns() * stagemap.getTileWidth();
		float mapHeight = stagemap.getTileRows() * stagemap.getTileHeight();
		activity.getCamera().setBounds(0, 0, mapWidth, mapHeight);
		activity.getCamera().setBoundsEnabled(true);

		createKage();
		bloodSprites = createPool(kagemap, "blood");
		quainoSprites = createPool(kagemap, "quaino");
		createContent();
		scene.sortChildren();

		createHud();
		scene.registerUpdateHandler(new PlayStateHandler());
		kage.appear();
		return scene;
	}

	private void createGround() {
		TMXObjectGroup ground = PipoUtils.getObjectGroup(stagemap, "ground");
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0, false,
				GROUNDCATEGORY, (short) -1, (short) 0);
		for (TMXObject object : ground.getTMXObjects()) {
			Body body = PhysicsFactory.createBoxBody(world,
					object.getX() + object.getWidth() / 2,
					object.getY() + object.getHeight() / 2, object.getWidth(),
					object.getHeight(), BodyDef.BodyType.StaticBody, fixtureDef);
			body.setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
		}
	}

	private void createKage() {
		TMXObject start = PipoUtils.getObjectGroup(stagemap, "start").getTMXObjects().get(0);
		kage = new Kage(kagemap, start.getX(), start.getY(), world, activity, scene, false,
				KAGECATEGORY, (short) -1, (short) 0);
		kage.createDuongKiemPos(duongkiemmap);
		kage.createRPList(PipoUtils.getObjectGroup(stagemap, "respawn"));
		kage.setEnemies(enemies);
		noEffect = new NoEffect(kagemap, activity, scene);
		kage.setNoEffect(noEffect);
		kage.setActive(true);
	}

	/**
	 * A pool of hidden animated sprites on the scene; a hidden sprite is a free one.
	 */
	private AnimatedSprite[] createPool(TMXTiledMap tmx, String tileset) {
		ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(tmx, tileset);
		AnimatedSprite[] pool = new AnimatedSprite[POOLSIZE];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new AnimatedSprite(-200, -200, region, activity.getVertexBufferObjectManager());
			pool[i].setVisible(false);
			pool[i].setZIndex(1);
			scene.attachChild(pool[i]);
		}
		return pool;
	}

	/**
	 * The objects of a group of the stage map, none when the map has no such group.
	 */
	private ArrayList<TMXObject> objects(String group) {
		TMXObjectGroup objectGroup = PipoUtils.getObjectGroup(stagemap, group);
		return objectGroup == null ? new ArrayList<TMXObject>() : objectGroup.getTMXObjects();
	}

	/**
	 * Gives an enemy what every enemy needs from its owner, then puts it in the enemies table
	 * under its class's name. Class-specific create and set calls come first, so that a weapon
	 * they make is registered here.
	 */
	private <T extends Enemy> T addEnemy(T enemy) {
		enemy.putMainCharacter(kage);
		enemy.setBloodSprites(bloodSprites);
		enemy.setQuainoSprites(quainoSprites);
		enemy.setNoEffect(noEffect);
		enemy.setEnemies(enemies);
		IWeapon weapon = enemy.getWeapon();
		if (weapon != null) {
			weapon.attachBloodSprite(bloodSprites);
			kage.addWeapon(weapon);
		}
		String name = enemy.getClass().getSimpleName();
		if (!enemies.containsKey(name)) {
			enemies.put(name, new ArrayList<Enemy>());
		}
		enemies.get(name).add(enemy);
		if (enemy instanceof Boss) {
			bosses.add((Boss) enemy);
		}
		return enemy;
	}

	/**
	 * The stage's content: one routine per class, each building from its object group when the
	 * map has it.
	 */
	private void createContent() {
		createFinalCheckPoint();
		// STAGE1-CALLS
		createDemBackGround();
		createTreasure();
		createCameraArea();
		createQuai1();
		createQuai2();
		createQuai3();
		createMonkey();
		createMiniRobot();
		createBoss1();
		createBoss1Tuong();

		// STAGE2-CALLS

		// STAGE3-CALLS

		// STAGE4-CALLS

		// STAGE5-CALLS

		// STAGE6-CALLS
	}

	// STAGE1-ROUTINES
	/**
	 * The conveyor background: each object of "dembackground" names its config map (tilesets
	 * "background", the 800x480 picture, and "dem"; groups "bangchuyen" and "0".."3").
	 */
	private void createDemBackGround() {
		for (TMXObject object : objects("dembackground")) {
			TMXTiledMap config = (TMXTiledMap) activity.getKageResources().get(object.getName());
			Sprite sprite = new Sprite(0, 0, PipoUtils.getTextureRegion(config, "background"),
					activity.getVertexBufferObjectManager());
			SpriteBackground background = new SpriteBackground(sprite);
			scene.setBackground(background);
			new DemBackGround(scene, background, config, activity);
		}
	}

	/**
	 * The chests of the five "treasure..." groups, drawn from the stage map's tileset "treasure"
	 * (7 frames) with its glow "haoquang".
	 */
	private void createTreasure() {
		String[] groups = { "treasurekiem", "treasurebom", "treasurexich", "treasurephitieu", "treasuremau" };
		boolean found = false;
		for (String group : groups) {
			found |= !objects(group).isEmpty();
		}
		if (!found) {
			return;
		}
		Treasure treasure = new Treasure(stagemap,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "treasure"), scene, activity);
		treasure.setNoEffect(noEffect);
		treasure.assign(kage);
	}

	private void createCameraArea() {
		TMXObjectGroup areas = PipoUtils.getObjectGroup(stagemap, "cameraarea");
		if (areas != null) {
			new CameraArea(areas, scene, activity, activity.getCamera()).assign(kage);
		}
	}

	private void createQuai1() {
		for (TMXObject object : objects("quai1")) {
			addEnemy(new Quai1((TMXTiledMap) activity.getKageResources().get("quai1.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuai2() {
		for (TMXObject object : objects("quai2")) {
			addEnemy(new Quai2((TMXTiledMap) activity.getKageResources().get("quai2.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuai3() {
		for (TMXObject object : objects("quai3")) {
			addEnemy(new Quai3((TMXTiledMap) activity.getKageResources().get("quai3.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createMonkey() {
		for (TMXObject object : objects("monkey")) {
			addEnemy(new Monkey((TMXTiledMap) activity.getKageResources().get("monkey.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createMiniRobot() {
		for (TMXObject object : objects("minirobot")) {
			addEnemy(new MiniRobot((TMXTiledMap) activity.getKageResources().get("minirobot.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	/**
	 * Boss1 is no arena boss: its death only opens the Boss1Tuong walls, and the stage goes on to
	 * its FinalCheckPoint.
	 */
	private void createBoss1() {
		for (TMXObject object : objects("boss1")) {
			addEnemy(new Boss1((TMXTiledMap) activity.getKageResources().get("boss1.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	/**
	 * The walls of "boss1tuong" stand until every Boss1 of the stage has no health left.
	 */
	private void createBoss1Tuong() {
		TMXObjectGroup walls = PipoUtils.getObjectGroup(stagemap, "boss1tuong");
		if (walls == null) {
			return;
		}
		ArrayList<Enemy> inboss = enemies.containsKey("Boss1") ? enemies.get("Boss1") : new ArrayList<Enemy>();
		new Boss1Tuong(walls, inboss, world, scene);
	}

	// STAGE2-ROUTINES

	// STAGE3-ROUTINES

	// STAGE4-ROUTINES

	// STAGE5-ROUTINES

	// STAGE6-ROUTINES


	private void createFinalCheckPoint() {
		TMXObjectGroup trigger = PipoUtils.getObjectGroup(stagemap, "finalcheckpoint");
		if (trigger == null) {
			return;
		}
		TMXObject bossman = PipoUtils.getObjectGroup(stagemap, "finalbossman").getTMXObjects().get(0);
		ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap,
				"finalbossman");
		AnimatedSprite finalbossman = new AnimatedSprite(bossman.getX(),
				bossman.getY() - region.getHeight(), region, activity.getVertexBufferObjectManager());
		scene.attachChild(finalbossman);
		new FinalCheckPoint(trigger.getTMXObjects().get(0), finalbossman, scene, activity).assign(kage);
	}

	/**
	 * The HUD: the six controls of figures.tmx, Kage's health bar and lives, and a boss bar that
	 * shows once a boss reports its health.
	 */
	private void createHud() {
		hud = new HUD();
		hud.setTouchAreaBindingOnActionDownEnabled(true);
		hud.setTouchAreaBindingOnActionMoveEnabled(true);
		TMXObjectGroup controls = PipoUtils.getObjectGroup(figuresmap, "controls");
		for (String name : CONTROLS) {
			TMXObject object = PipoUtils.getObject(controls, name);
			ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(figuresmap, name);
			AnimatedSprite sprite = new AnimatedSprite(object.getX(), object.getY() - region.getHeight(),
					region, activity.getVertexBufferObjectManager());
			hud.attachChild(sprite);
			PipoButton button = new PipoButton(sprite.getX(), sprite.getY(), sprite.getWidth(),
					sprite.getHeight(), 0.05f, activity, new ControlAction(name));
			button.addSprite(name, sprite);
			button.attachTo(hud);
		}
		healthbar = createBar(20, 20, HEALTHBARWIDTH, Color.RED);
		lifes = new Rectangle[Kage.MAXLIFE];
		for (int i = 0; i < lifes.length; i++) {
			lifes[i] = createBar(20 + i * 24, 44, 16, Color.BLUE);
		}
		bossbar = createBar(780 - BOSSBARWIDTH, 20, BOSSBARWIDTH, Color.YELLOW);
		bossbar.setVisible(false);
		showHealth();
		activity.getCamera().setHUD(hud);
	}

	private Rectangle createBar(float x, float y, float width, Color color) {
		Rectangle bar = new Rectangle(x, y, width, 16, activity.getVertexBufferObjectManager());
		bar.setColor(color);
		hud.attachChild(bar);
		return bar;
	}

	private void showHealth() {
		healthbar.setWidth(HEALTHBARWIDTH * Math.max(kage.getHealth(), 0) / Kage.MAXHEALTH);
		for (int i = 0; i < lifes.length; i++) {
			lifes[i].setVisible(i < kage.life);
		}
	}

	/**
	 * A control acts while the finger is on it and only in PLAY: left and right walk, up climbs
	 * (or swings up on the rope), down climbs down or sits; jump and attack act once per press.
	 * Lifting the finger stops Kage.
	 */
	private final class ControlAction implements IButtonAction {
		private final String name;
		private boolean pressed = false;

		ControlAction(String name) {
			this.name = name;
		}

		@Override
		public void action(Hashtable<String, Rectangle> hasrec, Hashtable<String, Sprite> hassprite,
				float pseconds, float touchX, float touchY) {
			boolean touched = touchX != 0 || touchY != 0;
			((AnimatedSprite) hassprite.get(name)).setCurrentTileIndex(touched ? 1 : 0);
			if (!PlayState.PLAY.isActive()) {
				pressed = touched;
				return;
			}
			if (!touched) {
				if (pressed) {
					pressed = false;
					kage.stop();
				}
				return;
			}
			boolean first = !pressed;
			pressed = true;
			if (name.equals("left")) {
				kage.moveleft();
			} else if (name.equals("right")) {
				kage.moveright();
			} else if (name.equals("up")) {
				if (kage.getState() == Kage.SWINGING) {
					kage.swingUp();
				} else {
					kage.leoThang(true);
				}
			} else if (name.equals("down")) {
				kage.leoThang(false);
				kage.sit();
			} else if (first && name.equals("jump")) {
				kage.jump();
			} else if (first && name.equals("attack")) {
				kage.attack();
			}
		}
	}

	/**
	 * Passes signals between the bodies' user data: each side learns which side of the other it
	 * touched (0 up, 1 left, 2 down, 3 right) and receives what the other sends for that side.
	 */
	private static final class SignalContactListener implements ContactListener {
		@Override
		public void beginContact(Contact contact) {
			Object a = contact.getFixtureA().getBody().getUserData();
			Object b = contact.getFixtureB().getBody().getUserData();
			if (!(a instanceof UserData) || !(b instanceof UserData)) {
				return;
			}
			// The normal points from A to B, with y growing downward.
			Vector2 normal = contact.getWorldManifold().getNormal();
			int sideOfB;
			if (Math.abs(normal.y) >= Math.abs(normal.x)) {
				sideOfB = normal.y > 0 ? ICharacterSignal.UPSIGNAL : ICharacterSignal.DOWNSIGNAL;
			} else {
				sideOfB = normal.x > 0 ? ICharacterSignal.LEFTSIGNAL : ICharacterSignal.RIGHTSIGNAL;
			}
			int sideOfA = (sideOfB + 2) % 4;
			((UserData) a).receiveSignal(((UserData) b).sendSignal(sideOfB));
			((UserData) b).receiveSignal(((UserData) a).sendSignal(sideOfA));
		}

		@Override
		public void endContact(Contact contact) {
		}

		@Override
		public void preSolve(Contact contact, Manifold oldManifold) {
		}

		@Override
		public void postSolve(Contact contact, ContactImpulse impulse) {
		}
	}

	/**
	 * Runs the play state once per update: READYSTART becomes PLAY; no lives left leaves PLAY and
	 * asks for rebirth; WIN goes on; LOSE returns to the menu. It also keeps the HUD bars current.
	 */
	private final class PlayStateHandler implements IUpdateHandler {
		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (kage.isUpdateHealth()) {
				kage.setUpdateHealth(false);
				showHealth();
			}
			for (Boss boss : bosses) {
				if (boss.isUpdateHealth()) {
					boss.setUpdateHealth(false);
					bossMaxHealth = Math.max(bossMaxHealth, boss.getHealth());
					bossbar.setVisible(true);
					bossbar.setWidth(BOSSBARWIDTH * Math.max(boss.getHealth(), 0) / Math.max(bossMaxHealth, 1));
				}
			}
			if (finished) {
				return;
			}
			if (PlayState.READYSTART.isActive()) {
				PlayState.set(PlayState.PLAY);
			} else if (PlayState.PLAY.isActive() && stageBoss != null && stageBoss.isFailed()) {
				PlayState.set(PlayState.WIN);
			} else if (PlayState.PLAY.isActive() && kage.life <= 0) {
				PlayState.set(PlayState.ANIMATION);
				showHealth();
				activity.runOnUiThread(new RebirthDialogRunnable(GameScene.this));
			} else if (PlayState.WIN.isActive()) {
				finished = true;
				win();
			} else if (PlayState.LOSE.isActive()) {
				finished = true;
				backToMenu();
			}
		}

		@Override
		public void reset() {
		}
	}

	/**
	 * Saves Kage's progress with the next stage, then plays it through the loading scene; after
	 * the last stage the finish scene runs.
	 */
	private void win() {
		SavedGame savedGame = SavedGame.getInstance(activity);
		savedGame.saveLife(kage.life);
		savedGame.saveHealth(kage.getHealth());
		savedGame.saveWeapon(kage.getKageWeapon().name());
		savedGame.savePreWeapon(kage.getPreKageWeapon().name());
		savedGame.saveThrowNb(kage.getThrowBb());
		for (KageWeapon weapon : KageWeapon.values()) {
			savedGame.saveWeaponLevel(weapon.name(), weapon.getLevel());
		}
		int next = Arrays.asList(stages).indexOf(map) + 1;
		dispose();
		if (next < stages.length) {
			savedGame.saveMap(stages[next]);
			new MenuGame(activity).postplay();
		} else {
			FinishScene finishScene = new FinishScene(activity);
			finishScene.loadResource();
			finishScene.createScene();
			activity.setFinishScene(finishScene);
			setState(GameState.FINISHVIEW);
			finishScene.run();
		}
	}

	private void backToMenu() {
		dispose();
		MenuGame menuGame = new MenuGame(activity);
		menuGame.loadResource();
		menuGame.createScene();
		activity.setMenuScene(menuGame);
		setState(GameState.MENUVIEW);
	}

	/**
	 * The maps are shared by every play of a stage, so their layers leave this scene with it.
	 */
	@Override
	public void dispose() {
		super.dispose();
		for (TMXLayer layer : stagemap.getTMXLayers()) {
			layer.detachSelf();
		}
	}

	private void setState(GameState state) {
		try {
			activity.setState(state);
		} catch (GameStateExeption e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rebirth offer: continuing would need a purchase, which does not exist here, so it
	 * revives nothing; giving up loses the game.
	 */
	public void showDialogRebirth() {
		GameSceneIdleRunnable owner = new GameSceneIdleRunnable(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("No lives left.")
				.setCancelable(false)
				.setPositiveButton("Continue", new ContinueClickListener(owner))
				.setNegativeButton("Give up", new LoseClickListener(owner));
		builder.create().show();
	}
}
