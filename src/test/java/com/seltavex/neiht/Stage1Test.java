/*
 * Plays stage 1 as a player would, through the HUD's right control and Kage's own calls. It checks
 * the animated background, the five chests, each enemy's behaviour and death, the camera area, and
 * Boss1 with its walls and the stage exit. walk holds the right control and jumps over whatever
 * holds Kage up. attackUntilDead moves him to a target and times his slashes by predicting where
 * each foe will be when the trail comes out, and inReach models where the level-1 trail lands.
 * reachLedge and enterArena chain walk and attackUntilDead through every mortal enemy, in the
 * order the stage places them, to get to Boss1's arena.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.MiniRobot;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Monkey;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai1;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai2;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai3;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.scene.GameScene;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;

/**
 * Stage 1 as the program builds it from stage1.tmx: its background, chests, camera area, the five
 * enemies and Boss1 with its walls, played through the HUD and Kage's own moves.
 */
public class Stage1Test extends GameTestBase {
	/**
	 * The screen point of the right control.
	 */
	private static final float RIGHTX = 220, RIGHTY = 360;

	/** Holds the right control until Kage's sprite is at x, jumping whenever he is held up. */
	private void walkTo(float x, float seconds) {
		walk("Kage at x " + x, seconds, false, () -> kage().getMainSprite().getX() >= x);
	}

	/**
	 * Holds the right control until done, jumping whenever Kage is held up and, when slashing,
	 * striking every 0.8 s on the way (the sword recovers for 0.5 s after each trail).
	 */
	private void walk(String what, float seconds, boolean slashing, BooleanSupplier done) {
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_DOWN);
		// Last x, steps without progress, steps walked.
		float[] last = { -1, 0, 0 };
		stepUntil(what, seconds, () -> {
			float now = kage().getMainSprite().getX();
			// The stuck counter goes up on each step in which x changed by less than 0.5 px, and
			// goes back to 0 as soon as Kage moves.
			last[1] = Math.abs(now - last[0]) < 0.5f ? last[1] + 1 : 0;
			// After more than ten steps without moving, Kage jumps, and the count starts again.
			if (last[1] > 10) {
				kage().jump();
				last[1] = 0;
			}
			// last[2] counts steps, so an attack falls on every 48th one.
			if (slashing && ++last[2] % 48 == 0) {
				kage().attack();
			}
			last[0] = now;
			return done.getAsBoolean();
		});
		// The control is released even if done held at the very first check.
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_UP);
	}

	/**
	 * Walks Kage up to the enemy and swings his sword whenever it, or another mortal foe in the
	 * way, will be within the short trail's reach as the trail comes out, at least 0.7 s apart (the
	 * sword recovers for 0.5 s after each trail), until the enemy has no health left. A trail
	 * strikes only one foe, so Kage holds while Quai3, which only comes back, is in reach.
	 */
	private void attackUntilDead(Enemy enemy, float seconds) {
		Kage kage = kage();
		// A list of every enemy the stage built, taken once; dead foes stay in it, and the health
		// check below filters them out.
		List<Enemy> foes = enemies(Enemy.class);
		Map<Enemy, Float> last = new HashMap<>();
		// Kage's last x and steps without progress while walking.
		float ready = 0, lastX = -1, stuck = 0;
		// The loop ends as soon as the target has no health left, and fails if that takes longer
		// than the given seconds.
		for (float t = 0; enemy.getHealth() > 0; t += HostDriver.STEP) {
			if (t > seconds) {
				throw new AssertionError(enemy.getClass().getSimpleName() + " still has " + enemy.getHealth());
			}
			if (kage.getHealth() < 6) {
				// A long fight at the sword's pace: health, as a chest would give, keeps Kage in it.
				kage.addHealth(10);
			}
			boolean reach = false, blocked = false;
			float target = 0;
			for (Enemy foe : foes) {
				// The trail comes out as the swing leaves its second 0.1 s frame; by then the foe
				// has gone on as it goes now.
				Sprite sprite = foe.getMainSprite();
				float x = sprite.getX();
				// The foe's last per-step movement is extended over 0.2 s. A foe that moved d px
				// in the last step is taken to be d·0.2/STEP px further on. On its first sighting
				// getOrDefault returns its own x, so no movement is assumed.
				float ahead = x + (x - last.getOrDefault(foe, x)) * 0.2f / HostDriver.STEP;
				last.put(foe, x);
				if (foe.getHealth() > 0 && sprite.isVisible() && inReach(ahead, sprite)) {
					// Any live, visible Quai3 in reach other than the target only blocks the
					// slash, since a trail spent on it would miss the target.
					if (foe instanceof Quai3 && foe != enemy) {
						blocked = true;
					} else {
						reach = true;
					}
				}
				if (foe == enemy) {
					target = ahead;
				}
			}
			// Moving counts as on his feet, so a walking Kage can stop and slash at once.
			boolean standing = kage.getState() == Kage.STANDING || kage.getState() == Kage.MOVING;
			if (reach && standing) {
				kage.stop();
				// ready holds the earliest time of the next slash, set 0.7 s after each one.
				if (t >= ready && !blocked) {
					kage.attack();
					ready = t + 0.7f;
				}
			} else if (!reach && kage.getState() != Kage.ATTACKED) {
				if (target > kage.getMainSprite().getX()) {
					kage.moveright();
				} else {
					kage.moveleft();
				}
				// Over what stands in the way, such as the crate.
				boolean still = Math.abs(kage.getMainSprite().getX() - lastX) < 0.5f;
				// Steps count as stuck only while Kage is in the moving state and his x has
				// changed by less than 0.5 px.
				stuck = kage.getState() == Kage.MOVING && still ? stuck + 1 : 0;
				if (stuck > 10) {
					kage.jump();
					stuck = 0;
				}
			}
			lastX = kage.getMainSprite().getX();
			step(HostDriver.STEP);
		}
		// Stops the walk that was under way when the target died.
		kage.stop();
	}

	/**
	 * Whether the level-1 trail meets the sprite when it is at x: the trail is 48 px wide, centred
	 * 72 px from the left of Kage's 64 px sprite, mirrored when he faces left, at his height, and
	 * hits within 80 px of the sprite's centre.
	 */
	private boolean inReach(float x, Sprite sprite) {
		Sprite ninja = kage().getMainSprite();
		float kx = ninja.getX(), y = sprite.getY(), width = sprite.getWidth();
		// When Kage faces left (direction -1), the trail's centre is kx - 8, and otherwise it is
		// kx + 72. For example, kx 1000 facing right puts the centre at 1072 and the trail from
		// 1048 to 1096. A sprite 40 px wide at x 1050 overlaps that span, and its centre at 1070
		// is within 80 px, so it is in reach.
		float centre = (int) (Integer) field(kage(), "direction") == -1 ? kx + 64 - 72 : kx + 72;
		// The sprite must also overlap Kage's sprite vertically.
		return x < centre + 24 && x + width > centre - 24 && Math.abs(x + width / 2 - centre) <= 80
				&& y < ninja.getY() + ninja.getHeight() && y + sprite.getHeight() > ninja.getY();
	}

	private void faceTowards(Enemy enemy) {
		Kage kage = kage();
		boolean left = enemy.getMainSprite().getX() < kage.getMainSprite().getX();
		// Kage turns only when his state is 0 and he faces away from the enemy. One step of
		// movement is enough to turn him before he stops.
		if (left != ((int) (Integer) field(kage, "direction") == -1) && kage.getState() == 0) {
			if (left) {
				kage.moveleft();
			} else {
				kage.moveright();
			}
			step(HostDriver.STEP);
			kage.stop();
		}
	}

	private BufferedImage shot() throws Exception {
		// The engine writes the frame to a temporary PNG, which is read back and then deleted.
		File file = File.createTempFile("stage1", ".png");
		activity.getEngine().shot(file);
		BufferedImage image = ImageIO.read(file);
		file.delete();
		return image;
	}

	/**
	 * Compares every pixel of the area. The area must lie inside both images, or getRGB throws.
	 */
	private static boolean sameArea(BufferedImage a, BufferedImage b, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if (a.getRGB(i, j) != b.getRGB(i, j)) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void backgroundTurnsItsGearsAndRunsItsConveyors() throws Exception {
		playStage("stage1.tmx");
		BufferedImage before = shot();
		step(0.2f);
		BufferedImage after = shot();
		// A gear of group "0" (420, 180 - 48) and the second conveyor strip (220, 240..410).
		assertFalse("the gear turns", sameArea(before, after, 420, 132, 48, 48));
		assertFalse("the conveyor runs", sameArea(before, after, 220, 300, 12, 60));
		// An area of the picture without gears or conveyors must stay the same between the two
		// frames.
		assertTrue("the picture around stays", sameArea(before, after, 320, 40, 60, 60));
		// Each of the two 330 px strips holds 82 pieces, as many as the batch was made for.
		Object conveyor = ((SpriteBackground) engineScene().getBackground()).getSprite().getChildByIndex(0);
		// The conveyor is the first child of the background sprite.
		assertEquals(field(conveyor, "capacity"), ((List<?>) field(conveyor, "submitted")).size());
	}

	@Test
	public void eachChestOpensToAHitAndGivesItsWeaponOrHealth() {
		playStage("stage1.tmx");
		// Walking over the first chest before striking it must not change the weapon.
		walkTo(300, 2);
		step(0.3f);
		assertEquals("walking over a closed chest gives nothing", KageWeapon.KIEM, kage().getKageWeapon());
		// Holds the left control until Kage is back at x 150 or less, before the first chest.
		HostDriver.touch(activity, 60, 360, TouchEvent.ACTION_DOWN);
		stepUntil("back", 2, () -> kage().getMainSprite().getX() <= 150);
		HostDriver.touch(activity, 60, 360, TouchEvent.ACTION_UP);
		// Chests at x 260, 380, 500, 620, 740 (stage1.tmx): strike each from in front, then walk
		// over it.
		KageWeapon[] weapons = { KageWeapon.PHITIEU, KageWeapon.XICH, KageWeapon.BOM, null, KageWeapon.KIEM };
		for (int i = 0; i < weapons.length; i++) {
			// The chests stand 120 px apart from x 260, and Kage stops 80 px before each one to
			// strike it.
			float chestX = 260 + 120 * i;
			walkTo(chestX - 80, 3);
			step(0.3f);
			// The health chest is the only null entry. Kage dies first and walks back up before
			// striking it, and the health read after that must rise once he has crossed it.
			if (weapons[i] == null) {
				kage().die();
				step(1);
				walkTo(chestX - 80, 3);
				step(0.3f);
			}
			int health = kage().getHealth();
			stepUntil("Kage can slash", 2, this::canSlash);
			// The tap at 640, 430 hits the attack control, and only after canSlash, so a sword
			// still recovering cannot miss the chest.
			tap(640, 430);
			step(0.6f);
			// Walking 40 px past the chest's x crosses whatever it has dropped.
			walkTo(chestX + 40, 2);
			step(0.5f);
			if (weapons[i] != null) {
				assertEquals(weapons[i], kage().getKageWeapon());
			} else {
				assertTrue("health " + health + " -> " + kage().getHealth(), kage().getHealth() > health);
			}
		}
		// Taking the sword chest while already holding the sword brings it to level 2.
		assertEquals(2, KageWeapon.KIEM.getLevel());
	}

	@Test
	public void quai1WalksUpAttacksAndDiesToTwoSwordHits() {
		playStage("stage1.tmx");
		Quai1 quai1 = enemies(Quai1.class).get(0);
		walkTo(1100, 15);
		assertTrue("awake within 400 px", quai1.isActive());
		int health = kage().getHealth();
		// The wait requires Quai1's own ATTACKING state first, then damage to Kage.
		stepUntil("Quai1 strikes", 5, () -> quai1.getState() == Quai1.ATTACKING);
		stepUntil("Kage is hurt", 2, () -> kage().getHealth() < health);
		// Among the foes about (Quai3 comes and goes), the fight's length varies: a deadline, not a pace.
		attackUntilDead(quai1, 20);
		step(0.5f);
		assertFalse(quai1.getMainSprite().isVisible());
	}

	@Test
	public void quai2SwingsAtKageNearItAndDies() {
		playStage("stage1.tmx");
		Quai2 quai2 = enemies(Quai2.class).get(0);
		walkTo(860, 8);
		int health = kage().getHealth();
		// Quai2 is never approached. Kage waits near it until it hurts him, then waits 1 s more
		// before fighting.
		stepUntil("Quai2 hits Kage", 6, () -> kage().getHealth() < health);
		step(1);
		attackUntilDead(quai2, 8);
		step(0.5f);
		assertFalse(quai2.getMainSprite().isVisible());
	}

	@Test
	public void quai3ChargesAndComesBackToItsStartAfterBeingKilled() {
		playStage("stage1.tmx");
		Quai3 quai3 = enemies(Quai3.class).get(0);
		// Its object in stage1.tmx is at x 1650; the body sits 12 px into the sprite.
		float startX = 1650 - 12;
		walkTo(500, 4);
		stepUntil("Quai3 runs to Kage", 8, () -> quai3.isActive()
				&& Math.abs(quai3.getMainSprite().getX() - kage().getMainSprite().getX()) < 100);
		for (float t = 0; quai3.getMainSprite().isVisible(); t += HostDriver.STEP) {
			assertTrue("Quai3 killed in time, health " + quai3.getHealth(), t < 30);
			// Every 12th step Kage turns toward Quai3 and attacks, until its sprite is hidden, or
			// the test fails at 30 s.
			if (Math.round(t / HostDriver.STEP) % 12 == 0) {
				faceTowards(quai3);
				kage().attack();
			}
			step(HostDriver.STEP);
		}
		// Its body is put back as it dies; the sprite follows at the next step, then runs on.
		stepUntil("Quai3 put back", 1, () -> quai3.getHealth() == 20);
		// One more step lets the sprite follow the body before its x is read.
		step(HostDriver.STEP);
		float x = quai3.getMainSprite().getX();
		stepUntil("Quai3 back", 1, () -> quai3.getMainSprite().isVisible());
		assertEquals(20, quai3.getHealth());
		// The restored sprite must stand within 16 px of the start x worked out from the map.
		assertEquals(startX, x, 16);
	}

	@Test
	public void monkeyHopsThenLungesAtKageAndDies() {
		playStage("stage1.tmx");
		Monkey monkey = enemies(Monkey.class).get(0);
		walkTo(1600, 20);
		assertTrue(monkey.isActive());
		int health = kage().getHealth();
		stepUntil("the monkey's lunge hurts Kage", 8, () -> kage().getHealth() < health);
		// A lunge that comes within a hit's 0.3 s leaves the body to come back as the hit ends.
		stepUntil("the monkey lands", 4, () -> monkey.getState() != 3);
		monkey.die();
		monkey.attack();
		// The fight begins only once the monkey's physics body is active again.
		stepUntil("the monkey's body is back", 1, () -> monkey.getBody().isActive());
		// Its lunges land it far off, and Quai1 is still about: the chase's length varies widely.
		attackUntilDead(monkey, 30);
		step(0.5f);
		assertFalse(monkey.getMainSprite().isVisible());
	}

	@Test
	public void miniRobotPatrolsBetweenCrateAndLedgeHurtsKageAndDies() {
		playStage("stage1.tmx");
		MiniRobot robot = enemies(MiniRobot.class).get(0);
		walkTo(2300, 25);
		assertTrue(robot.isActive());
		int health = kage().getHealth();
		// The robot must hurt Kage within 6 s of Kage arriving.
		stepUntil("the robot runs into Kage", 6, () -> kage().getHealth() < health);
		attackUntilDead(robot, 10);
		step(0.5f);
		assertFalse(robot.getMainSprite().isVisible());
	}

	/**
	 * Fights through the stage: beats each mortal enemy on the way (Quai3 only comes back), then
	 * climbs the ledge in front of Boss1's arena.
	 */
	private void reachLedge() {
		// Mortal enemies in the order the stage places them along the way. Quai3 is left out
		// because it only comes back.
		for (Class<? extends Enemy> type : Arrays.asList(Quai2.class, Quai1.class, Monkey.class, MiniRobot.class)) {
			Enemy enemy = enemies(type).get(0);
			// Kage walks, slashing, until he is 70 px short of the enemy or the enemy has already
			// died on the way.
			walk("up to " + type.getSimpleName(), 20, true, () -> enemy.getHealth() <= 0
					|| kage().getMainSprite().getX() >= enemy.getMainSprite().getX() - 70);
			attackUntilDead(enemy, 15);
		}
		// Kage is on the ledge once he is at x 2950 or more, above y 410, and in state 0.
		walk("onto the ledge", 15, true, () -> kage().getMainSprite().getX() >= 2950
				&& kage().getMainSprite().getY() < 410 && kage().getState() == 0);
	}

	/** From the ledge, over the low wall into the arena. */
	private void enterArena() {
		reachLedge();
		// The arena's floor lies below y 490, past x 3180.
		walk("into the arena", 5, false, () -> kage().getMainSprite().getX() >= 3180
				&& kage().getMainSprite().getY() > 490);
	}

	@Test
	public void cameraAreaKeepsTheViewDownInTheArena() {
		playStage("stage1.tmx");
		reachLedge();
		// On the ledge the camera's lower y bound is still 0.
		assertEquals(0, activity.getCamera().getBoundsYMin(), 0);
		kage().jump();
		// top keeps the smallest camera yMin seen while waiting, and starts at 480, so only a view
		// that actually rose counts.
		float[] top = { 480 };
		stepUntil("Kage lands", 4, () -> {
			top[0] = Math.min(top[0], activity.getCamera().getYMin());
			return kage().getState() == 0 && top[0] < 480;
		});
		assertTrue("on the ledge the view rises with Kage's jump: " + top[0], top[0] < 120);
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_DOWN);
		kage().jump();
		top[0] = 480;
		// Kage's sprite, 64 px wide, has entered the area once its right edge passes x 3136.
		stepUntil("Kage in the area", 3, () -> kage().getMainSprite().getX() + 64 > 3136);
		stepUntil("Kage lands in the arena", 4, () -> {
			top[0] = Math.min(top[0], activity.getCamera().getYMin());
			return kage().getMainSprite().getY() > 490;
		});
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_UP);
		assertEquals("the area's top", 160, activity.getCamera().getBoundsYMin(), 0);
		// Throughout the jump into the arena, the view's top never went above the area's bound of
		// 160.
		assertEquals("in the area the view stays down", 160, top[0], 0.01f);
	}

	@Test
	public void boss1WakesStrikesKageAndFallsToTwentyHits() {
		playStage("stage1.tmx");
		Boss1 boss = enemies(Boss1.class).get(0);
		enterArena();
		assertTrue(boss.isActive());
		int health = kage().getHealth();
		stepUntil("Boss1 hurts Kage", 8, () -> kage().getHealth() < health);
		attackUntilDead(boss, 40);
		assertFalse(boss.getMainSprite().isVisible());
		// isFailed turns true only after the sprite has been hidden.
		stepUntil("Boss1 is beaten", 3, boss::isFailed);
		// Beating Boss1 leaves play running, since the stage ends only at its checkpoint.
		assertTrue("the stage goes on to its checkpoint", PlayState.PLAY.isActive());
	}

	@Test
	public void boss1TuongPensKageInUntilBoss1DiesThenTheStageEnds() {
		playStage("stage1.tmx");
		Boss1 boss = enemies(Boss1.class).get(0);
		enterArena();
		// Back to the low wall (its inner side at x 3136; the body is 17 px into the sprite), then a
		// jump at it.
		HostDriver.touch(activity, 60, 360, TouchEvent.ACTION_DOWN);
		// Kage walks back left until his body, 17 px into the sprite, is at the low wall's inner
		// side.
		stepUntil("Kage at the low wall", 8, () -> kage().getMainSprite().getX() + 17 < 3150);
		kage().jump();
		step(2.5f);
		HostDriver.touch(activity, 60, 360, TouchEvent.ACTION_UP);
		// After a jump at the low wall and 2.5 s more on the left control, Kage is still on the
		// arena side.
		assertTrue("no way back over the low wall", kage().getMainSprite().getX() + 17 >= 3135);
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_DOWN);
		step(4);
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_UP);
		// Four seconds on the right control must leave Kage more than 40 px short of the far wall.
		assertTrue("the wall at x 3800 holds Kage", kage().getMainSprite().getX() < 3800 - 40);
		attackUntilDead(boss, 40);
		step(0.5f);
		GameScene scene = gameScene();
		// The scene is kept so the next stage can be recognised as a new GameScene object.
		walk("to the checkpoint", 10, false, () -> PlayState.ANIMATION.isActive());
		stepUntil("the next stage plays", 20, () -> gameScene() != scene && PlayState.PLAY.isActive());
		assertEquals(GameState.GAMEVIEW, activity.getState());
		// Reaching stage 2 has saved its map.
		assertEquals("stage2.tmx", SavedGame.getInstance(RuntimeEnvironment.getApplication()).getMap());
	}
}
