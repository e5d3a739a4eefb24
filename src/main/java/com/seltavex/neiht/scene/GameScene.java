/*
 * Builds and runs one stage from a map file name. loadResource must come first: it parses a
 * private copy of the stage map and fetches the shared character maps. createScene then fills the
 * scene in a fixed order, since later steps read what earlier ones made: ground bodies, Kage, the
 * effect pools, the content, then the HUD. The content routines share three pieces of state: the
 * enemies table, which Kage and every enemy receive; the bosses list, whose health the HUD bar
 * follows; and stageBoss, whose failure wins the stage. Controls and the per-update handler read
 * the static PlayState to decide whether to act.
 */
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
import com.seltavex.neiht.background.GhostCityBackground;
import com.seltavex.neiht.background.ThanhPhoBackGround;
import com.seltavex.neiht.background.ToaThapBackGround;
import com.seltavex.neiht.character.UserData;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss2;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss5;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss6;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss4;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.BossXuong;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Giun;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.MiniRobot;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Monkey;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.NoEffect;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai10;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai11;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai2;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai3;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai4;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai5;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai6;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai7;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai8;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai9;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiBay;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiRobotCuttay;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiThanhLeo;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Sung;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Tank;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.gamestate.exception.GameStateExeption;
import com.seltavex.neiht.kageobject.BanhXoay;
import com.seltavex.neiht.kageobject.Bomb;
import com.seltavex.neiht.kageobject.Boss1Tuong;
import com.seltavex.neiht.kageobject.CameraArea;
import com.seltavex.neiht.kageobject.CuaMay;
import com.seltavex.neiht.kageobject.CucXoay;
import com.seltavex.neiht.kageobject.DemonSword;
import com.seltavex.neiht.kageobject.FinalCheckPoint;
import com.seltavex.neiht.kageobject.HanhLangMap5;
import com.seltavex.neiht.kageobject.Laser;
import com.seltavex.neiht.kageobject.LuoiMap4;
import com.seltavex.neiht.kageobject.QuaiDemon;
import com.seltavex.neiht.kageobject.QuaiNhen;
import com.seltavex.neiht.kageobject.RobotBanLua;
import com.seltavex.neiht.kageobject.ThangLeo;
import com.seltavex.neiht.kageobject.ThangMay;
import com.seltavex.neiht.kageobject.ThanhPhoLua;
import com.seltavex.neiht.kageobject.ThanhTruotMap6;
import com.seltavex.neiht.kageobject.Treasure;
import com.seltavex.neiht.music.KageMusic;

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
import org.andengine.extension.tmx.TMXTileSet;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.util.color.Color;

/**
 * One stage: the map's layers and ground, the physics world, Kage, the HUD controls and the
 * stage's content, built from the map's object groups. It runs the play state: READYSTART
 * becomes PLAY, WIN saves and goes on to the next stage, no lives left asks for rebirth, and LOSE
 * returns to the menu.
 */
public class GameScene extends KageScene {
	/**
	 * Positive, because the world's y axis grows downward like the map's.
	 */
	private static final float GRAVITY = 9.80665f;
	/**
	 * Single-bit categories, so they can be combined in fixture masks. The enemies below pass
	 * GROUNDCATEGORY where Kage passes -1 (all bits).
	 */
	private static final short KAGECATEGORY = 16, GROUNDCATEGORY = 8, ENEMYCATEGORY = 32;
	/**
	 * Size of each effect pool built by createPool.
	 */
	private static final int POOLSIZE = 10;
	/**
	 * Pixel widths of the bars at full health.
	 */
	private static final float HEALTHBARWIDTH = 200, BOSSBARWIDTH = 200;
	/**
	 * Each name is an object of group "controls" in figures.tmx and a tileset of the same name
	 * there. It is also the key ControlAction switches on.
	 */
	private static final String[] CONTROLS = { "left", "right", "up", "down", "jump", "attack" };

	/**
	 * The stage's file name; win() looks it up in stages to pick the next one.
	 */
	private final String map;
	/**
	 * stagemap is this scene's own parse. The other three are the shared maps from the activity's
	 * resource table.
	 */
	private TMXTiledMap stagemap, kagemap, duongkiemmap, figuresmap;
	private PhysicsWorld world;
	private Kage kage;
	private NoEffect noEffect;
	/**
	 * Keyed by simple class name, such as "Quai1". The same table object is handed to Kage and to
	 * each enemy, so later additions are seen by all of them.
	 */
	private final Hashtable<String, ArrayList<Enemy>> enemies = new Hashtable<String, ArrayList<Enemy>>();
	/**
	 * Every boss the HUD bar follows, including those kept out of the enemies table.
	 */
	private final ArrayList<Boss> bosses = new ArrayList<Boss>();
	/**
	 * Its isFailed() turns PLAY into WIN. The last boss routine that finds its group sets it, and
	 * it stays null on stages without one.
	 */
	private Boss stageBoss;
	private AnimatedSprite[] bloodSprites, quainoSprites;
	private HUD hud;
	/**
	 * Red bar for Kage's health, yellow for the boss's.
	 */
	private Rectangle healthbar, bossbar;
	/**
	 * One box per possible life, Kage.MAXLIFE in all; showHealth hides those beyond Kage's current
	 * lives.
	 */
	private Rectangle[] lifes;
	/**
	 * Largest boss health reported so far, starting at 0; it fixes the boss bar's full width.
	 */
	private float bossMaxHealth;
	/**
	 * Set once win() or backToMenu() starts, so the handler never runs either one twice.
	 */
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
		// Each play builds on its own copy of the stage map, as the stage changes its tiles.
		try {
			stagemap = activity.loadMap(map);
		} catch (Exception e) {
			// loadResource declares no checked exception, so a load failure is rethrown unchecked
			// with the file name.
			throw new IllegalStateException("Cannot load " + map, e);
		}
		// These come from the table filled at start-up and are shared by every stage; each is null
		// if its asset was absent.
		kagemap = resourceMap("kage.tmx");
		duongkiemmap = resourceMap("kageduongkiem.tmx");
		figuresmap = resourceMap("figures.tmx");
	}

	@Override
	public Scene createScene() {
		// While ANIMATION holds, the controls ignore input and the handler makes no transition, so
		// nothing moves the stage on while it is built.
		PlayState.set(PlayState.ANIMATION);
		// The false argument keeps bodies from sleeping.
		world = new PhysicsWorld(new Vector2(0, GRAVITY), false);
		world.setContactListener(new SignalContactListener());
		// Registered on the scene so the world steps with each scene update. It is registered
		// before PlayStateHandler, so physics runs before the state checks.
		scene.registerUpdateHandler(world);
		// Layers go on first, in map order, so children attached later with the same z index draw
		// over them.
		for (TMXLayer layer : stagemap.getTMXLayers()) {
			scene.attachChild(layer);
		}
		// Ground bodies exist before Kage and the enemies are placed on them.
		createGround();
		// Map size in pixels; 100 columns of 32 px give 3200, and the camera cannot scroll past
		// it.
		float mapWidth = stagemap.getTileColumns() * stagemap.getTileWidth();
		float mapHeight = stagemap.getTileRows() * stagemap.getTileHeight();
		activity.getCamera().setBounds(0, 0, mapWidth, mapHeight);
		// MainActivity.setState switches the bounds off again when the game leaves GAMEVIEW.
		activity.getCamera().setBoundsEnabled(true);

		// Kage must exist before the content, because addEnemy and every assign(kage) read it.
		createKage();
		bloodSprites = createPool(kagemap, "blood");
		quainoSprites = createPool(kagemap, "quaino");
		// Needs the pools and noEffect, which addEnemy hands to each enemy.
		createContent();
		// Applies the z indices set so far. Pool sprites at 1 go above the layers; burning-city
		// pieces at -1 go below them.
		scene.sortChildren();

		// The HUD comes after Kage, because showHealth reads its health and lives.
		createHud();
		createMusic();
		scene.registerUpdateHandler(new PlayStateHandler());
		kage.appear();
		return scene;
	}

	private void createGround() {
		// The map must have a "ground" group; without one, the loop below throws a
		// NullPointerException.
		TMXObjectGroup ground = PipoUtils.getObjectGroup(stagemap, "ground");
		// Density, elasticity and friction are 0, and the fixture is not a sensor. Mask -1 lets
		// the ground touch every category.
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0, false,
				GROUNDCATEGORY, (short) -1, (short) 0);
		for (TMXObject object : ground.getTMXObjects()) {
			// createBoxBody takes a centre, so half the size is added to the top-left; x 64 with
			// width 128 gives centre 128.
			Body body = PhysicsFactory.createBoxBody(world,
					object.getX() + object.getWidth() / 2,
					object.getY() + object.getHeight() / 2, object.getWidth(),
					object.getHeight(), BodyDef.BodyType.StaticBody, fixtureDef);
			body.setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2);
		}
	}

	private void createKage() {
		// The first object of the required "start" group is Kage's start point.
		TMXObject start = PipoUtils.getObjectGroup(stagemap, "start").getTMXObjects().get(0);
		// Mask -1: Kage collides with every category.
		kage = new Kage(kagemap, start.getX(), start.getY(), world, activity, scene, false,
				KAGECATEGORY, (short) -1, (short) 0);
		kage.createDuongKiemPos(duongkiemmap);
		// Passed as found, which is null when the map has no "respawn" group.
		kage.createRPList(PipoUtils.getObjectGroup(stagemap, "respawn"));
		// The table is still empty here. Kage gets the table object itself, so it sees the enemies
		// addEnemy puts in later.
		kage.setEnemies(enemies);
		// One NoEffect is made here and shared with every enemy and object given setNoEffect.
		noEffect = new NoEffect(kagemap, activity, scene);
		kage.setNoEffect(noEffect);
		kage.setActive(true);
	}

	/**
	 * A pool of hidden animated sprites on the scene; a hidden sprite is a free one.
	 */
	private AnimatedSprite[] createPool(TMXTiledMap tmx, String tileset) {
		// The cast needs a tileset of at least two tiles. A single-tile tileset comes back as a
		// plain region, and the cast then throws.
		ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(tmx, tileset);
		AnimatedSprite[] pool = new AnimatedSprite[POOLSIZE];
		for (int i = 0; i < pool.length; i++) {
			// Each sprite starts at (-200, -200), off the map and hidden. It sits at z 1, so a
			// shown sprite draws over the layers.
			pool[i] = new AnimatedSprite(-200, -200, region, activity.getVertexBufferObjectManager());
			pool[i].setVisible(false);
			pool[i].setZIndex(1);
			scene.attachChild(pool[i]);
		}
		return pool;
	}

	/**
	 * A character or config map from the resources, by file name.
	 */
	private TMXTiledMap resourceMap(String name) {
		// Null when no asset of that name was parsed at start-up. The cast holds because the table
		// stores only maps.
		return (TMXTiledMap) activity.getKageResources().get(name);
	}

	/**
	 * The scene's background: a map's 800x480 picture, from its tileset of that name.
	 */
	private SpriteBackground createBackground(TMXTiledMap tmx, String tileset) {
		SpriteBackground background = new SpriteBackground(new Sprite(0, 0,
				PipoUtils.getTextureRegion(tmx, tileset), activity.getVertexBufferObjectManager()));
		// Replaces any earlier background, so when several calls run in one createScene, the last
		// one shows.
		scene.setBackground(background);
		return background;
	}

	/**
	 * The objects of a group of the stage map, none when the map has no such group.
	 */
	private ArrayList<TMXObject> objects(String group) {
		TMXObjectGroup objectGroup = PipoUtils.getObjectGroup(stagemap, group);
		// A missing group gives a new empty list, so callers can loop or test isEmpty without a
		// null check. Otherwise the group's own list is returned.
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
		// A non-null weapon gets the blood pool and joins Kage's weapon list.
		IWeapon weapon = enemy.getWeapon();
		if (weapon != null) {
			weapon.attachBloodSprite(bloodSprites);
			kage.addWeapon(weapon);
		}
		// Quai1 instances are keyed "Quai1"; createBoss1Tuong reads its list under "Boss1".
		String name = enemy.getClass().getSimpleName();
		// The first enemy of a class opens its list; later ones append to it.
		if (!enemies.containsKey(name)) {
			enemies.put(name, new ArrayList<Enemy>());
		}
		enemies.get(name).add(enemy);
		// Bosses go in both places: the table for Kage, and bosses for the health bar.
		if (enemy instanceof Boss) {
			bosses.add((Boss) enemy);
		}
		// Returned so a caller can keep the typed enemy, as createBoss6 does for stageBoss.
		return enemy;
	}

	/**
	 * The stage's content: one routine per class, each building from its object group when the
	 * map has it.
	 */
	private void createContent() {
		// Every routine returns, or loops over nothing, when its group, layer or tileset is
		// missing, so all of them run on every stage.
		createFinalCheckPoint();
		// Stage 1's classes.
		createDemBackGround();
		createTreasure();
		createCameraArea();
		createQuai1();
		createQuai2();
		createQuai3();
		createMonkey();
		createMiniRobot();
		createBoss1();
		// Must follow createBoss1, because it reads the "Boss1" list that addEnemy fills.
		createBoss1Tuong();

		// Stage 2's classes.
		createThanhPhoBackGround();
		createThanhPhoLua();
		createBomb();
		createBanhXoay();
		createCucXoay();
		createThangMay();
		createQuai4();
		createQuai6();
		createQuai8();
		createQuai9();
		createQuaiBay();
		createQuaiRobotCuttay();
		createTank();

		// Stage 3's classes.
		createGhostCityBackground();
		createQuai5();
		createQuai7();
		createQuai10();
		createQuai11();
		createSung();
		createCuaMay();
		createRobotBanLua();
		createGiun();

		// Stage 4 and the Boss2 arena's classes.
		createToaThapBackGround();
		createLuoiMap4();
		createThangLeo();
		createQuaiNhen();
		createLaser();
		createQuaiDemon();
		createBoss2();

		// Stage 5 and the Boss4 arena's classes.
		createHanhLangMap5();
		createDemonSword();
		createBossXuong();
		createBoss4();

		// Stage 6, the Boss6 and Boss5 arenas's classes.
		createThanhTruotMap6();
		createQuaiThanhLeo();
		createBoss6();
		// Runs after the background routines, so its background replaces any they set.
		createBoss5();
	}

	/**
	 * The conveyor background: each object of "dembackground" names its config map (tilesets
	 * "background", the 800x480 picture, and "dem"; groups "bangchuyen" and "0".."3").
	 */
	private void createDemBackGround() {
		for (TMXObject object : objects("dembackground")) {
			// The object's name is a key of the resource table that names the config map.
			TMXTiledMap config = resourceMap(object.getName());
			SpriteBackground background = createBackground(config, "background");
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
			// Any one non-empty group is enough. A single Treasure then serves all five groups,
			// reading them from stagemap.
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
			// resourceMap returns the same shared map for every object.
			addEnemy(new Quai1(resourceMap("quai1.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuai2() {
		for (TMXObject object : objects("quai2")) {
			addEnemy(new Quai2(resourceMap("quai2.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuai3() {
		for (TMXObject object : objects("quai3")) {
			addEnemy(new Quai3(resourceMap("quai3.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createMonkey() {
		for (TMXObject object : objects("monkey")) {
			addEnemy(new Monkey(resourceMap("monkey.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createMiniRobot() {
		for (TMXObject object : objects("minirobot")) {
			addEnemy(new MiniRobot(resourceMap("minirobot.tmx"), object.getX(),
					object.getY(), world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	/**
	 * Boss1 is no arena boss: its death only opens the Boss1Tuong walls, and the stage goes on to
	 * its FinalCheckPoint.
	 */
	private void createBoss1() {
		for (TMXObject object : objects("boss1")) {
			addEnemy(new Boss1(resourceMap("boss1.tmx"), object.getX(),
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
		// With no Boss1 on the stage, a new empty list is passed.
		ArrayList<Enemy> inboss = enemies.containsKey("Boss1") ? enemies.get("Boss1") : new ArrayList<Enemy>();
		new Boss1Tuong(walls, inboss, world, scene);
	}


	/**
	 * The city background: the group's object names the config map, whose tileset "thanhpho" is
	 * the 800x480 background image.
	 */
	private void createThanhPhoBackGround() {
		for (TMXObject object : objects("thanhphobackground")) {
			// As in createDemBackGround, the object's name is the config map's key.
			TMXTiledMap config = resourceMap(object.getName());
			SpriteBackground background = createBackground(config, "thanhpho");
			new ThanhPhoBackGround(scene, background, config, activity);
		}
	}

	/**
	 * The burning city is scenery: what it attaches goes behind the characters.
	 */
	private void createThanhPhoLua() {
		for (TMXObject object : objects("thanhpholua")) {
			// The child count taken before the constructor marks where its own attachments start.
			int first = scene.getChildCount();
			new ThanhPhoLua(object, PipoUtils.getTextureRegion(stagemap, "thanhpholua"),
					PipoUtils.getTextureRegion(stagemap, "troi"), scene, activity);
			for (int i = first; i < scene.getChildCount(); i++) {
				// z -1 puts these before every z-0 child, layers included, once createScene sorts.
				scene.getChildByIndex(i).setZIndex(-1);
			}
		}
	}

	/**
	 * Bombs on the first tile layer; each object's type is the gid that the tile under it turns
	 * into when it blows.
	 */
	private void createBomb() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "bomb");
		if (group == null) {
			return;
		}
		// Bombs always use the first tile layer of the map.
		TMXLayer layer = stagemap.getTMXLayers().get(0);
		Hashtable<Integer, Integer> tiles = new Hashtable<Integer, Integer>();
		for (TMXObject object : group.getTMXObjects()) {
			// The key is the gid of the tile at the object's top-left point, and the value is the
			// object's type read as an int. A non-numeric type throws, and two objects over the
			// same gid keep the later value.
			tiles.put(layer.getTMXTileAt(object.getX(), object.getY()).getGlobalTileID(),
					Integer.valueOf(object.getType()));
		}
		Bomb bomb = new Bomb(group, (ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "bomb"),
				stagemap, layer, tiles, scene, activity);
		bomb.setNoSprites(quainoSprites);
		bomb.assign(kage);
	}

	/**
	 * Wheels: tileset "banhxoay" holds the base (tile 0) and the wheel (tile 1).
	 */
	private void createBanhXoay() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "banhxoay");
		if (group == null) {
			return;
		}
		// Tiles 0 and 1 of "banhxoay" come out as separate regions; "cucxoay" is passed whole.
		new BanhXoay(group, PipoUtils.getTextureRegion(stagemap, "banhxoay", 0),
				PipoUtils.getTextureRegion(stagemap, "banhxoay", 1),
				PipoUtils.getTextureRegion(stagemap, "cucxoay"), scene, activity, world).assign(kage);
	}

	/**
	 * Conveyors: a rectangle's top and width; type "right" pushes right, any other left.
	 */
	private void createCucXoay() {
		for (TMXObject object : objects("cucxoay")) {
			// A missing type compares false, so that conveyor pushes left.
			new CucXoay("right".equals(object.getType()), object.getX(), object.getY(), object.getWidth(),
					PipoUtils.getTextureRegion(stagemap, "cucxoay"), scene, activity).assign(kage);
		}
	}

	/**
	 * Lifts: a rectangle's top-left is the start and its height the rise. Type "tiled" builds one
	 * block per tile of tileset "thangmay"; otherwise blocks of "caythangmay" fill the width.
	 */
	private void createThangMay() {
		for (TMXObject object : objects("thangmay")) {
			float x = object.getX(), y = object.getY();
			ThangMay lift;
			if ("tiled".equals(object.getType())) {
				// The end point is straight above the start; y 500 with height 200 ends at y 300.
				lift = new ThangMay(x, y, x, y - object.getHeight(),
						(ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "thangmay"), scene, world, activity);
			} else {
				ITextureRegion block = PipoUtils.getTextureRegion(stagemap, "caythangmay");
				lift = new ThangMay(x, y, x, y - object.getHeight(), block,
						(int) (object.getWidth() / block.getWidth()), scene, world, activity);
			}
			lift.assign(kage);
		}
	}

	private void createQuai4() {
		// The map is fetched once for all objects of the group.
		TMXTiledMap map = resourceMap("quai4.tmx");
		for (TMXObject object : objects("quai4")) {
			Quai4 quai = new Quai4(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai.createWeapon(PipoUtils.getTextureRegion(map, "vkquai4"), scene);
			addEnemy(quai);
		}
	}

	private void createQuai6() {
		TMXTiledMap map = resourceMap("quai6.tmx");
		for (TMXObject object : objects("quai6")) {
			Quai6 quai = new Quai6(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai.createWeapon(scene);
			addEnemy(quai);
		}
	}

	private void createQuai8() {
		TMXTiledMap map = resourceMap("quai8.tmx");
		for (TMXObject object : objects("quai8")) {
			addEnemy(new Quai8(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuai9() {
		TMXTiledMap map = resourceMap("quai9.tmx");
		for (TMXObject object : objects("quai9")) {
			addEnemy(new Quai9(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	private void createQuaiBay() {
		TMXTiledMap map = resourceMap("quaibay.tmx");
		for (TMXObject object : objects("quaibay")) {
			QuaiBay quai = new QuaiBay(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai.createHeadAndBody((ITiledTextureRegion) PipoUtils.getTextureRegion(map, "quaibayhead"), scene);
			addEnemy(quai);
		}
	}

	private void createQuaiRobotCuttay() {
		TMXTiledMap map = resourceMap("quairobotcuttay.tmx");
		for (TMXObject object : objects("quairobotcuttay")) {
			QuaiRobotCuttay quai = new QuaiRobotCuttay(map, object.getX(), object.getY(), world, activity,
					scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai.createTayRobot((ITiledTextureRegion) PipoUtils.getTextureRegion(map, "tayrobot"));
			addEnemy(quai);
		}
	}

	/**
	 * The tank boss, built from its config map. It is not in the enemies table (its die() does
	 * nothing): Kage's weapons beat it through its two weapons, the head first, then the gun.
	 * Its defeat does not end the stage; the FinalCheckPoint beyond it does.
	 */
	private void createTank() {
		TMXTiledMap map = resourceMap("tank.tmx");
		for (TMXObject object : objects("tank")) {
			Tank tank = new Tank(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			// completeBuilding reads the separate tankconfig map.
			tank.completeBuilding(resourceMap("tankconfig.tmx"));
			tank.putMainCharacter(kage);
			tank.setNoEffect(noEffect);
			tank.setBloodSprites(bloodSprites);
			// Kage's list gets the tank's weapon as it stands after putWeapon.
			tank.putWeapon(kage);
			kage.addWeapon(tank.getWeapon());
			// Joins bosses so its health drives the bar, but it is never made stageBoss.
			bosses.add(tank);
		}
	}

	/**
	 * The ghost city behind the stage when the map has its "ghostcity" image; the map is also the
	 * background's config (smoke group "khoi", tileset "cuckhoi").
	 */
	private void createGhostCityBackground() {
		for (TMXTileSet tileset : stagemap.getTMXTileSets()) {
			if (tileset.getName().equals("ghostcity")) {
				SpriteBackground background = createBackground(stagemap, "ghostcity");
				new GhostCityBackground(scene, background, stagemap, activity);
			}
		}
	}

	/**
	 * Swimmers in the stage's "water" rectangle, drawn as a translucent band, with a shared pool of
	 * splashes.
	 */
	private void createQuai5() {
		// When the stage has no swimmers, nothing is built, not even the water.
		if (objects("quai5").isEmpty()) {
			return;
		}
		TMXTiledMap quai5map = resourceMap("quai5.tmx");
		// With swimmers present, the map must have a "water" group with at least one object; only
		// the first is used.
		TMXObject waterobject = objects("water").get(0);
		Rectangle water = new Rectangle(waterobject.getX(), waterobject.getY(), waterobject.getWidth(),
				waterobject.getHeight(), activity.getVertexBufferObjectManager());
		// A blue tint at half opacity over whatever lies beneath.
		water.setColor(0.2f, 0.4f, 0.9f);
		water.setAlpha(0.5f);
		scene.attachChild(water);
		// One splash pool for all swimmers, made only when there are any.
		AnimatedSprite[] splashes = createPool(quai5map, "splash");
		for (TMXObject object : objects("quai5")) {
			Quai5 quai5 = new Quai5(quai5map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai5.setWaterobject(water);
			quai5.putWater(splashes);
			quai5.createWeapon(PipoUtils.getTextureRegion(quai5map, "vkquai5"), scene);
			addEnemy(quai5);
		}
	}

	private void createQuai7() {
		TMXTiledMap quai7map = resourceMap("quai7.tmx");
		for (TMXObject object : objects("quai7")) {
			Quai7 quai7 = new Quai7(quai7map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai7.createSprite((ITiledTextureRegion) PipoUtils.getTextureRegion(quai7map, "quai7chan"),
					(ITiledTextureRegion) PipoUtils.getTextureRegion(quai7map, "quai7bay"), scene);
			quai7.createWeapon(PipoUtils.getTextureRegion(quai7map, "vkquai7"), scene);
			addEnemy(quai7);
		}
	}

	private void createQuai10() {
		TMXTiledMap quai10map = resourceMap("quai10.tmx");
		for (TMXObject object : objects("quai10")) {
			addEnemy(new Quai10(quai10map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0));
		}
	}

	/**
	 * Walkers that turn at the rectangles of "quai11bound".
	 */
	private void createQuai11() {
		TMXTiledMap quai11map = resourceMap("quai11.tmx");
		for (TMXObject object : objects("quai11")) {
			Quai11 quai11 = new Quai11(quai11map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			// boundRectangles builds a new array for each walker; all the arrays hold the same
			// positions.
			quai11.setBounds(boundRectangles("quai11bound"));
			addEnemy(quai11);
		}
	}

	/**
	 * Turrets; sung.tmx is both the character map and the barrel config. Their bullets burst on
	 * the rectangles of "sungbound".
	 */
	private void createSung() {
		if (objects("sung").isEmpty()) {
			return;
		}
		TMXTiledMap sungmap = resourceMap("sung.tmx");
		// One explosion pool is shared by every turret's bullets.
		AnimatedSprite[] explosions = createPool(sungmap, "dansungno");
		for (TMXObject object : objects("sung")) {
			Sung sung = new Sung(sungmap, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			// sungmap is passed again here as the barrel's config.
			sung.createNongSung(PipoUtils.getTextureRegion(sungmap, "nongsung"), sungmap);
			sung.createDanSung(PipoUtils.getTextureRegion(sungmap, "dansung"), explosions);
			// Each turret gets its own new array of the "sungbound" rectangles.
			sung.setSungbounds(boundRectangles("sungbound"));
			addEnemy(sung);
		}
	}

	/**
	 * Saws on the paths written in their objects' type ("u-r-d": 68 px steps).
	 */
	private void createCuaMay() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "cuamay");
		if (group == null) {
			return;
		}
		CuaMay cuaMay = new CuaMay(group, (ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "cuamay"),
				PipoUtils.getTextureRegion(stagemap, "cuamaydan"), scene, activity);
		cuaMay.attachBloodSprite(bloodSprites);
		cuaMay.setNoEffect(noEffect);
		cuaMay.assign(kage);
	}

	private void createRobotBanLua() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "robotbanlua");
		if (group == null) {
			return;
		}
		RobotBanLua robot = new RobotBanLua(group,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "robotbanlua"),
				PipoUtils.getTextureRegion(stagemap, "robotdan"), scene, activity);
		robot.attachBloodSprite(bloodSprites);
		robot.setNoSprites(quainoSprites);
		robot.assign(kage);
	}

	/**
	 * The worm: group "giun" holds its point and the starts of its two paths ("path1" rising to
	 * the right, "path2" to the left); the walls of "giunbound" close while it fights.
	 */
	private void createGiun() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "giun");
		if (group == null) {
			return;
		}
		TMXTiledMap giunmap = resourceMap("giun.tmx");
		// All three named objects must exist; a missing one is null, and the calls below then
		// throw.
		TMXObject head = PipoUtils.getObject(group, "giun");
		TMXObject path1 = PipoUtils.getObject(group, "path1");
		TMXObject path2 = PipoUtils.getObject(group, "path2");
		Giun giun = new Giun(giunmap, head.getX(), head.getY(), world, activity, scene, false,
				ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
		giun.setXY(path1.getX(), path1.getY(), path2.getX(), path2.getY());
		giun.createBodySprite(PipoUtils.getTextureRegion(giunmap, "giunthan"), scene);
		giun.createWeapon(PipoUtils.getTextureRegion(giunmap, "giunvk"), scene);
		// The walls use both the stage tileset "giunbound" and the stage group of the same name.
		giun.createGiunBattleBound(PipoUtils.getTextureRegion(stagemap, "giunbound"), scene,
				PipoUtils.getObjectGroup(stagemap, "giunbound"));
		addEnemy(giun);
	}

	/**
	 * The rectangles of a stage map group as shapes in world coordinates (not drawn).
	 */
	private Rectangle[] boundRectangles(String group) {
		ArrayList<TMXObject> list = objects(group);
		Rectangle[] bounds = new Rectangle[list.size()];
		for (int i = 0; i < bounds.length; i++) {
			TMXObject object = list.get(i);
			// Never attached to the scene, so never drawn or touched; these are used only as
			// shapes in map pixels.
			bounds[i] = new Rectangle(object.getX(), object.getY(), object.getWidth(), object.getHeight(),
					activity.getVertexBufferObjectManager());
		}
		return bounds;
	}

	/**
	 * The tower background, when the stage map has the tower tileset: the plain "toathapbg"
	 * image as the scene's background, with the tower and smoke on it.
	 */
	private void createToaThapBackGround() {
		for (TMXTileSet tileSet : stagemap.getTMXTileSets()) {
			// The tower stage is recognised by its "toathap1" tileset, but the background image
			// comes from "toathapbg".
			if (tileSet.getName().equals("toathap1")) {
				SpriteBackground background = createBackground(stagemap, "toathapbg");
				new ToaThapBackGround(scene, background, stagemap, activity);
				// At most one background, even if the name repeats.
				return;
			}
		}
	}

	/**
	 * The two net layers: "luoi1" shows while Kage climbs, "luoi2" otherwise.
	 */
	private void createLuoiMap4() {
		TMXLayer luoi1 = null, luoi2 = null;
		for (TMXLayer layer : stagemap.getTMXLayers()) {
			if (layer.getName().equals("luoi1")) {
				luoi1 = layer;
			} else if (layer.getName().equals("luoi2")) {
				luoi2 = layer;
			}
		}
		// Both layers are required; if either is missing, no net handling is made.
		if (luoi1 == null || luoi2 == null) {
			return;
		}
		// luoi1 goes to the constructor and luoi2 through setLayer2.
		LuoiMap4 luoiMap4 = new LuoiMap4(luoi1, activity);
		luoiMap4.setLayer2(luoi2);
		luoiMap4.assign(kage);
	}

	private void createThangLeo() {
		for (TMXObject object : objects("thangleo")) {
			new ThangLeo(object.getX(), object.getY(), object.getWidth(), object.getHeight(), scene,
					activity).assign(kage);
		}
	}

	/**
	 * Spiders at the points of group "quainhen"; their art and body come from quainhen.tmx.
	 */
	private void createQuaiNhen() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "quainhen");
		if (group == null) {
			return;
		}
		TMXTiledMap config = resourceMap("quainhen.tmx");
		QuaiNhen quaiNhen = new QuaiNhen(group, config,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(config, "quainhen"),
				PipoUtils.getTextureRegion(config, "dannhen"), world, scene, activity);
		quaiNhen.setNoSprites(quainoSprites);
		quaiNhen.attachBloodSprite(bloodSprites);
		quaiNhen.assign(kage);
	}

	/**
	 * Laser emitters at the points of group "laser" (type = rotation in degrees), switched on
	 * near the rectangles of "laserbound"; their art and layout come from laser.tmx.
	 */
	private void createLaser() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "laser");
		if (group == null) {
			return;
		}
		TMXTiledMap config = resourceMap("laser.tmx");
		new Laser(group, PipoUtils.getObjectGroup(stagemap, "laserbound"), config,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(config, "laser"),
				PipoUtils.getTextureRegion(config, "nhenlaser"),
				PipoUtils.getTextureRegion(config, "cucsang"), scene, activity).assign(kage);
	}

	private void createQuaiDemon() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "quaidemon");
		if (group == null) {
			return;
		}
		QuaiDemon quaiDemon = new QuaiDemon(group,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "quaidemon"),
				PipoUtils.getTextureRegion(stagemap, "bigfireball"),
				PipoUtils.getTextureRegion(stagemap, "smallfireball"), scene, activity);
		quaiDemon.attachBloodSprite(bloodSprites);
		quaiDemon.setNoSprites(quainoSprites);
		quaiDemon.assign(kage);
	}

	/**
	 * The boss of group "boss2" (character map boss2char.tmx): it enters along the polyline
	 * "appear" and lands at the point "stand" (x left, y bottom); its defeat wins the stage.
	 */
	private void createBoss2() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "boss2");
		if (group == null) {
			return;
		}
		TMXTiledMap bossmap = resourceMap("boss2char.tmx");
		// Both named objects are required; a missing one is null, and its use below throws.
		TMXObject appear = PipoUtils.getObject(group, "appear");
		TMXObject stand = PipoUtils.getObject(group, "stand");
		Boss2 boss2 = new Boss2(bossmap, stand.getX(), stand.getY(), world, activity, scene, false,
				ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
		// The polyline comes from the "appear" object, handed over as read.
		boss2.setAppearPos(appear.getX(), appear.getY(), appear.getTMXObjectPolyline());
		// stand's y is the bottom, so the top is y minus the sprite's height; y 400 with a 120-px
		// sprite gives 280.
		boss2.setStandPos(stand.getX(), stand.getY() - boss2.getMainSprite().getHeight());
		boss2.createWeapon(PipoUtils.getTextureRegion(bossmap, "danboss2"), scene);
		boss2.createNo(scene);
		addEnemy(boss2);
		boss2.setActive(true);
		stageBoss = boss2;
	}

	/**
	 * The corridor's two layers: "hanhlang1" shows while Kage swings on the rope, "hanhlang2"
	 * otherwise. Both are on the scene already, as the handler goes on their parent.
	 */
	private void createHanhLangMap5() {
		TMXLayer hanhlang1 = null, hanhlang2 = null;
		for (TMXLayer layer : stagemap.getTMXLayers()) {
			if (layer.getName().equals("hanhlang1")) {
				hanhlang1 = layer;
			} else if (layer.getName().equals("hanhlang2")) {
				hanhlang2 = layer;
			}
		}
		// Both layers are required, as in createLuoiMap4.
		if (hanhlang1 == null || hanhlang2 == null) {
			return;
		}
		HanhLangMap5 hanhLangMap5 = new HanhLangMap5(hanhlang1, activity);
		hanhLangMap5.setLayer2(hanhlang2);
		hanhLangMap5.assign(kage);
	}

	/**
	 * Sword demons at the points of "demonsword" (tileset "demonsword", 3 frames). They add
	 * themselves to Kage's weapons on assign.
	 */
	private void createDemonSword() {
		TMXObjectGroup group = PipoUtils.getObjectGroup(stagemap, "demonsword");
		if (group == null) {
			return;
		}
		DemonSword demonSword = new DemonSword(group,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap, "demonsword"), scene, activity);
		demonSword.attachBloodSprite(bloodSprites);
		demonSword.setNoSprites(quainoSprites);
		demonSword.assign(kage);
	}

	/**
	 * The skeleton boss (bossxuong.tmx) at the point of "bossxuong", with its parts, the landing
	 * area "bossxuongland" and the arena walls "bossxuongbound". It is hurt only as one of Kage's
	 * weapons (in the enemies table too, each sword hit would count twice). Its walls and camera
	 * lock stay, so its defeat ends the stage.
	 */
	private void createBossXuong() {
		TMXTiledMap bossMap = resourceMap("bossxuong.tmx");
		for (TMXObject object : objects("bossxuong")) {
			BossXuong boss = new BossXuong(bossMap, object.getX(), object.getY(), world, activity, scene,
					false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			// completeBuilding reads both its own map and the stage map.
			boss.completeBuilding(bossMap, stagemap);
			// The arena walls come from "bossxuongbound"; a missing group is passed as null.
			boss.createBossXuongBound(PipoUtils.getObjectGroup(stagemap, "bossxuongbound"));
			boss.putMainCharacter(kage);
			boss.setNoEffect(noEffect);
			boss.setBloodSprites(bloodSprites);
			boss.putWeapon(kage);
			// It does not go through addEnemy, so it is in bosses for the bar but not in the
			// enemies table.
			bosses.add(boss);
			stageBoss = boss;
		}
	}

	/**
	 * Boss4 (boss4man.tmx) at the point of "boss4" in its one-screen arena: hurt only as one of
	 * Kage's weapons; its defeat wins the arena.
	 */
	private void createBoss4() {
		TMXTiledMap bossMap = resourceMap("boss4man.tmx");
		for (TMXObject object : objects("boss4")) {
			Boss4 boss = new Boss4(bossMap, object.getX(), object.getY(), world, activity, scene,
					false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			boss.putMainCharacter(kage);
			boss.setNoEffect(noEffect);
			boss.setBloodSprites(bloodSprites);
			// Same wiring as BossXuong, without completeBuilding and walls.
			boss.putWeapon(kage);
			bosses.add(boss);
			stageBoss = boss;
		}
	}

	/**
	 * Sliding bars: group "thanhtruot" (type "up" rises, others sink), wrapping between the top and
	 * the bottom of the rectangle in group "thanhtruotrange". Stage 5's rope is such a bar: it is
	 * the only object that lets Kage hang (readyToSwingDown, setLeoCor).
	 */
	private void createThanhTruotMap6() {
		TMXObjectGroup bars = PipoUtils.getObjectGroup(stagemap, "thanhtruot");
		if (bars == null) {
			return;
		}
		// The stage must have a "thanhtruotrange" object whenever it has bars; only the first one
		// counts.
		TMXObject range = objects("thanhtruotrange").get(0);
		// The wrap range runs from the range's top y to its bottom, y + height; y 100 with height
		// 600 gives 100 to 700.
		new ThanhTruotMap6(bars, range.getY(), range.getY() + range.getHeight(),
				PipoUtils.getTextureRegion(stagemap, "thanhtruot"), scene, world, activity).assign(kage);
	}

	/**
	 * Group "quaithanhleo": each rectangle is a patrol, its left and right edges the limits of the
	 * enemy's sprite, its bottom the enemy's bottom.
	 */
	private void createQuaiThanhLeo() {
		TMXTiledMap map = resourceMap("quaithanhleo.tmx");
		for (TMXObject object : objects("quaithanhleo")) {
			// y + height places the enemy at the rectangle's bottom edge.
			QuaiThanhLeo quai = new QuaiThanhLeo(map, object.getX(), object.getY() + object.getHeight(),
					world, activity, scene, false, ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			quai.setMinLeoX(object.getX());
			// The right limit keeps the sprite inside the rectangle; x 100, width 300 and a 50-px
			// sprite give 350.
			quai.setMaxLeoX(object.getX() + object.getWidth() - quai.getMainSprite().getWidth());
			quai.createWeapon((ITiledTextureRegion) PipoUtils.getTextureRegion(map, "vkquaithanhleo"), scene);
			addEnemy(quai);
		}
	}

	/**
	 * Group "boss6": the arena's boss (x left, y bottom); its skill's lines are the polyline of
	 * group "boss6line". The stage is won when it fails.
	 */
	private void createBoss6() {
		TMXTiledMap map = resourceMap("boss6char.tmx");
		for (TMXObject object : objects("boss6")) {
			Boss6 boss = new Boss6(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			boss.createLineSegment(PipoUtils.getObjectGroup(stagemap, "boss6line"));
			// Goes through addEnemy, so it is in the enemies table and in bosses, and it becomes
			// the stage's boss.
			stageBoss = addEnemy(boss);
		}
	}

	/**
	 * Group "boss5": the final boss (x left, y bottom of its human form), its laser's walls the
	 * polyline of group "boss5laser", the scene's background the stage tileset "background". Kage's
	 * weapons reach it only as an enemy weapon: in the enemies table a star would spend itself on
	 * its empty die().
	 */
	private void createBoss5() {
		TMXTiledMap map = resourceMap("boss5char.tmx");
		for (TMXObject object : objects("boss5")) {
			// The background is made per boss object, and before the boss, so the boss can be
			// given it.
			SpriteBackground background = createBackground(stagemap, "background");
			Boss5 boss = new Boss5(map, object.getX(), object.getY(), world, activity, scene, false,
					ENEMYCATEGORY, GROUNDCATEGORY, (short) 0);
			boss.putMainCharacter(kage);
			boss.setNoEffect(noEffect);
			boss.setBloodSprites(bloodSprites);
			// Both blood hookups are made: as an enemy through setBloodSprites, and as a weapon
			// through attachBloodSprite.
			boss.attachBloodSprite(bloodSprites);
			boss.putWeapon(kage);
			boss.createLaser(PipoUtils.getObjectGroup(stagemap, "boss5laser"));
			boss.setBgSprite(background);
			bosses.add(boss);
			stageBoss = boss;
		}
	}


	private void createFinalCheckPoint() {
		TMXObjectGroup trigger = PipoUtils.getObjectGroup(stagemap, "finalcheckpoint");
		if (trigger == null) {
			return;
		}
		// A stage with "finalcheckpoint" must also have a "finalbossman" group; its first object
		// places the sprite.
		TMXObject bossman = PipoUtils.getObjectGroup(stagemap, "finalbossman").getTMXObjects().get(0);
		ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(stagemap,
				"finalbossman");
		// The object's y is the sprite's bottom, so the region's height is taken off.
		AnimatedSprite finalbossman = new AnimatedSprite(bossman.getX(),
				bossman.getY() - region.getHeight(), region, activity.getVertexBufferObjectManager());
		scene.attachChild(finalbossman);
		// Only the first object of the trigger group is used.
		new FinalCheckPoint(trigger.getTMXObjects().get(0), finalbossman, scene, activity).assign(kage);
	}

	/**
	 * The stage's track, named by the object of group "music"; it starts at full volume, also
	 * after a fade.
	 */
	private void createMusic() {
		for (TMXObject object : objects("music")) {
			// The music is refreshed before each track; with several objects, the last one named
			// plays.
			activity.getMusic().refreshMusic();
			activity.getMusic().turnMusic(object.getName(), true);
		}
	}

	/**
	 * The HUD: the six controls of figures.tmx, Kage's health bar and lives, and a boss bar that
	 * shows once a boss reports its health.
	 */
	private void createHud() {
		hud = new HUD();
		// A touch stays bound to the area where it started, so sliding off a control still
		// delivers its up event, and its button reads (0, 0) again.
		hud.setTouchAreaBindingOnActionDownEnabled(true);
		hud.setTouchAreaBindingOnActionMoveEnabled(true);
		TMXObjectGroup controls = PipoUtils.getObjectGroup(figuresmap, "controls");
		for (String name : CONTROLS) {
			// Each control object is required; its y is the sprite's bottom.
			TMXObject object = PipoUtils.getObject(controls, name);
			ITiledTextureRegion region = (ITiledTextureRegion) PipoUtils.getTextureRegion(figuresmap, name);
			AnimatedSprite sprite = new AnimatedSprite(object.getX(), object.getY() - region.getHeight(),
					region, activity.getVertexBufferObjectManager());
			hud.attachChild(sprite);
			// The button covers the sprite exactly and polls every 0.05 s, 20 times a second.
			PipoButton button = new PipoButton(sprite.getX(), sprite.getY(), sprite.getWidth(),
					sprite.getHeight(), 0.05f, activity, new ControlAction(name));
			// The sprite is stored under the control's name, where ControlAction finds it to
			// change its frame.
			button.addSprite(name, sprite);
			button.attachTo(hud);
		}
		healthbar = createBar(20, 20, HEALTHBARWIDTH, Color.RED);
		lifes = new Rectangle[Kage.MAXLIFE];
		for (int i = 0; i < lifes.length; i++) {
			// Boxes are 16 px wide and placed every 24 px: x 20, 44, 68 and so on, all at y 44.
			lifes[i] = createBar(20 + i * 24, 44, 16, Color.BLUE);
		}
		// The right edge is at 780, so the bar spans 580 to 780.
		bossbar = createBar(780 - BOSSBARWIDTH, 20, BOSSBARWIDTH, Color.YELLOW);
		// Hidden until a boss first reports its health.
		bossbar.setVisible(false);
		// Draws the starting health and lives, so healthbar and lifes must already exist.
		showHealth();
		// MainActivity.setState takes the HUD off again when leaving GAMEVIEW.
		activity.getCamera().setHUD(hud);
	}

	private Rectangle createBar(float x, float y, float width, Color color) {
		// All bars are 16 px tall and live on the HUD, so they stay fixed on screen.
		Rectangle bar = new Rectangle(x, y, width, 16, activity.getVertexBufferObjectManager());
		bar.setColor(color);
		hud.attachChild(bar);
		return bar;
	}

	private void showHealth() {
		// Width scales with health, with negative health clamped to 0; health 50 out of a
		// MAXHEALTH of 100 gives 100 px.
		healthbar.setWidth(HEALTHBARWIDTH * Math.max(kage.getHealth(), 0) / Kage.MAXHEALTH);
		for (int i = 0; i < lifes.length; i++) {
			// Boxes below kage.life show; 2 lives show boxes 0 and 1.
			lifes[i].setVisible(i < kage.life);
		}
	}

	/**
	 * A control acts while the finger is on it and only in PLAY: left and right walk, up climbs
	 * (or swings up on the rope), down climbs down or sits; jump and attack act once per press.
	 * Lifting the finger stops Kage.
	 */
	private final class ControlAction implements IButtonAction {
		/**
		 * The control's name; it picks both the sprite and the move.
		 */
		private final String name;
		/**
		 * Whether the last tick saw a touch; it marks both the first tick of a press and the
		 * release tick.
		 */
		private boolean pressed = false;

		ControlAction(String name) {
			this.name = name;
		}

		@Override
		public void action(Hashtable<String, Rectangle> hasrec, Hashtable<String, Sprite> hassprite,
				float pseconds, float touchX, float touchY) {
			// PipoButton reports (0, 0) after the finger lifts; any other position counts as held.
			// The sprite shows frame 1 while held and frame 0 otherwise.
			boolean touched = touchX != 0 || touchY != 0;
			((AnimatedSprite) hassprite.get(name)).setCurrentTileIndex(touched ? 1 : 0);
			// Outside PLAY only pressed is tracked. A press held into PLAY therefore does not
			// count as new and cannot fire jump or attack.
			if (!PlayState.PLAY.isActive()) {
				pressed = touched;
				return;
			}
			if (!touched) {
				// Kage is stopped once, on the first untouched tick after a press.
				if (pressed) {
					pressed = false;
					kage.stop();
				}
				return;
			}
			// Holding jump for a second spans 20 ticks but jumps only on the first.
			boolean first = !pressed;
			pressed = true;
			if (name.equals("left")) {
				kage.moveleft();
			} else if (name.equals("right")) {
				kage.moveright();
			} else if (name.equals("up")) {
				// Up swings upward while Kage is swinging, and climbs otherwise.
				if (kage.getState() == Kage.SWINGING) {
					kage.swingUp();
				} else {
					kage.leoThang(true);
				}
			} else if (name.equals("down")) {
				// Down asks for both a climb down and a sit on every tick it is held.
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
			// Both bodies must carry UserData; any other user data, or none, ends the exchange.
			if (!(a instanceof UserData) || !(b instanceof UserData)) {
				return;
			}
			// The normal points from A to B, with y growing downward.
			Vector2 normal = contact.getWorldManifold().getNormal();
			int sideOfB;
			// Ties go to the vertical axis, so a normal of (0.7, 0.7) counts as up or down.
			if (Math.abs(normal.y) >= Math.abs(normal.x)) {
				// normal.y > 0 means B lies below A, so A touched B's top.
				sideOfB = normal.y > 0 ? ICharacterSignal.UPSIGNAL : ICharacterSignal.DOWNSIGNAL;
			} else {
				sideOfB = normal.x > 0 ? ICharacterSignal.LEFTSIGNAL : ICharacterSignal.RIGHTSIGNAL;
			}
			// The opposite side follows the order up, left, down, right: up 0 gives 2, left 1
			// gives 3, right 3 gives 1. Each body then receives what the other sends for the side
			// it was touched on.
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
	 * asks for rebirth; WIN fades the stage's track out, then goes on; LOSE returns to the menu. It
	 * also keeps the HUD bars current.
	 */
	private final class PlayStateHandler implements IUpdateHandler {
		@Override
		public void onUpdate(float pSecondsElapsed) {
			// The flag is cleared before redrawing, so each report redraws the bars once.
			if (kage.isUpdateHealth()) {
				kage.setUpdateHealth(false);
				showHealth();
			}
			for (Boss boss : bosses) {
				if (boss.isUpdateHealth()) {
					boss.setUpdateHealth(false);
					// The first report fixes the full width; a first health of 300 followed by 150
					// draws 100 px.
					bossMaxHealth = Math.max(bossMaxHealth, boss.getHealth());
					bossbar.setVisible(true);
					// Math.max with 1 keeps the divisor above 0 when every report was 0. With
					// several bosses, the last one reporting in this update sets the width.
					bossbar.setWidth(BOSSBARWIDTH * Math.max(boss.getHealth(), 0) / Math.max(bossMaxHealth, 1));
				}
			}
			// After win or backToMenu begins, no further state changes happen, though the bars
			// above still update.
			if (finished) {
				return;
			}
			// At most one transition per update, tried in this order.
			if (PlayState.READYSTART.isActive()) {
				PlayState.set(PlayState.PLAY);
			} else if (PlayState.PLAY.isActive() && stageBoss != null && stageBoss.isFailed()) {
				// Never reached without a stageBoss. It is tried before the lives check, so a boss
				// failing in the same update wins.
				PlayState.set(PlayState.WIN);
			} else if (PlayState.PLAY.isActive() && kage.life <= 0) {
				// ANIMATION stops the controls and keeps this branch from firing again while the
				// dialog is up.
				PlayState.set(PlayState.ANIMATION);
				showHealth();
				// The dialog is built on the UI thread; this handler runs on the engine's update
				// thread.
				activity.runOnUiThread(new RebirthDialogRunnable(GameScene.this));
			} else if (PlayState.WIN.isActive() && (activity.getMusic().getState() == KageMusic.MUSICOFF
					|| !activity.getMusic().offMusic(pSecondsElapsed))) {
				// Reached once WIN is set and either the music is already off or offMusic, given
				// each update's time, returns false. The flag is set first, so later updates skip
				// the transitions.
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
		// Kage's lives, health, weapons and throw count carry into the next stage.
		savedGame.saveLife(kage.life);
		savedGame.saveHealth(kage.getHealth());
		savedGame.saveWeapon(kage.getKageWeapon().name());
		savedGame.savePreWeapon(kage.getPreKageWeapon().name());
		savedGame.saveThrowNb(kage.getThrowNb());
		// Every weapon's level is saved, not only the held ones.
		for (KageWeapon weapon : KageWeapon.values()) {
			savedGame.saveWeaponLevel(weapon.name(), weapon.getLevel());
		}
		// stage3.tmx at index 2 gives 3, which is stage4.tmx. An unknown map gives -1 + 1 = 0, the
		// first stage. boss5.tmx at index 9 gives 10, past the end.
		int next = Arrays.asList(stages).indexOf(map) + 1;
		// This scene is disposed before the next one is made.
		dispose();
		if (next < stages.length) {
			savedGame.saveMap(stages[next]);
			new MenuGame(activity).postplay();
		} else {
			// The finish scene must be built and registered before setState, which fails without
			// one.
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
		// A new menu is made each time and registered before setState looks it up.
		MenuGame menuGame = new MenuGame(activity);
		menuGame.loadResource();
		menuGame.createScene();
		activity.setMenuScene(menuGame);
		setState(GameState.MENUVIEW);
	}

	private void setState(GameState state) {
		// A failure is only printed. MainActivity.setState throws before changing anything, so the
		// current scene stays.
		try {
			activity.setState(state);
		} catch (GameStateExeption e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rebirth offer: continuing plays the stage again from its start with full lives and
	 * health; giving up loses the game.
	 */
	public void showDialogRebirth() {
		// One owner is shared by both listeners.
		GameSceneIdleRunnable owner = new GameSceneIdleRunnable(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable: back cannot close the dialog, so one of the two buttons must be chosen.
		builder.setMessage("No lives left.")
				.setCancelable(false)
				.setPositiveButton("Continue", new ContinueClickListener(owner))
				.setNegativeButton("Give up", new LoseClickListener(owner));
		// AlertDialog must be shown on the UI thread.
		builder.create().show();
	}
}
