/*
 * Drives the whole game from the menu into play through HUD touches and back key presses, and
 * checks the results in the activity's state, the game scene's private fields, the music tracks
 * and the save. It covers Kage's controls, the sword's recovery time, the stage exit at the final
 * checkpoint, play with the sound off, the death and rebirth dialogs, and the finish scene. Each
 * test starts from the fresh save that GameTestBase prepares. Each one reaches play through start
 * and openMenu, or through playStage, before it touches the controls.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.gamestate.GameState;

import java.util.Hashtable;

import org.andengine.audio.music.Music;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;

public class GameSceneTest extends GameTestBase {
	/**
	 * Screen points of the HUD controls as {x, y}, which hold and the raw touches press.
	 */
	private static final float[] RIGHT = { 220, 360 }, DOWN = { 140, 440 }, JUMP = { 740, 430 }, ATTACK = { 640, 430 };

	@Test
	public void newGameBuildsStageOneAndKageAppears() {
		start();
		openMenu();
		// The y of 255 is the menu's new-game row, as in MenuTest.
		tap(400, 255);
		stepUntil("Kage's appearance ends in play", 10, () -> activity.getState() == GameState.GAMEVIEW
				&& PlayState.PLAY.isActive());
		assertEquals("stage1.tmx", field(gameScene(), "map"));
		assertTrue(kage().getMainSprite().isVisible());
		assertNotNull(activity.getCamera().getHUD());
	}

	@Test
	public void controlsMoveJumpSitAttackAndThrow() {
		playStage("stage1.tmx");
		step(0.5f);
		float y = kage().getMainSprite().getY();
		// The jump control is held for 0.1 s, and 0.2 s later the sprite must be more than 30 px
		// higher, meaning a smaller y.
		hold(JUMP, 0.1f);
		step(0.2f);
		assertTrue("jumps", kage().getMainSprite().getY() < y - 30);
		stepUntil("lands", 3, () -> kage().getState() == Kage.STANDING);

		float x = kage().getMainSprite().getX();
		// Half a second on the right control must carry Kage more than 50 px.
		hold(RIGHT, 0.5f);
		assertTrue("walks right", kage().getMainSprite().getX() > x + 50);
		step(0.3f);
		assertEquals(Kage.STANDING, kage().getState());

		// Sitting lasts only as long as the down control is held: the press sits Kage down and the
		// release stands him up again.
		HostDriver.touch(activity, DOWN[0], DOWN[1], TouchEvent.ACTION_DOWN);
		step(0.2f);
		assertEquals(Kage.SITTING, kage().getState());
		HostDriver.touch(activity, DOWN[0], DOWN[1], TouchEvent.ACTION_UP);
		step(0.2f);
		assertEquals(Kage.STANDING, kage().getState());

		HostDriver.touch(activity, ATTACK[0], ATTACK[1], TouchEvent.ACTION_DOWN);
		// The sword's trail is an array of sprites, and any one of them becoming visible counts as
		// a slash.
		stepUntil("the sword leaves a trail", 1, () -> anyVisible((Sprite[]) field(kage(), "duongkiem")));
		HostDriver.touch(activity, ATTACK[0], ATTACK[1], TouchEvent.ACTION_UP);
		step(1);

		// Away from the chests by the start, which stop a star.
		kage().moveleft();
		kage().stop();
		// The weapon is set directly, and the stars are read from the weapon object held in Kage's
		// phitieu field.
		kage().setKageWeapon(KageWeapon.PHITIEU);
		Sprite[] stars = (Sprite[]) field(field(kage(), "phitieu"), "phitieusprite");
		HostDriver.touch(activity, ATTACK[0], ATTACK[1], TouchEvent.ACTION_DOWN);
		stepUntil("a star flies", 1, () -> anyVisible(stars));
		HostDriver.touch(activity, ATTACK[0], ATTACK[1], TouchEvent.ACTION_UP);
	}

	@Test
	public void theSwordWaitsHalfASecondBetweenSlashes() {
		playStage("stage1.tmx");
		Sprite[] trails = (Sprite[]) field(kage(), "duongkiem");
		kage().attack();
		stepUntil("the first slash", 1, () -> anyVisible(trails));
		stepUntil("the slash ends", 1, () -> kage().getState() == Kage.STANDING);
		// This attack comes right after the first slash has ended. For the next 20 engine steps no
		// trail may show, which the test expects because the sword is still recovering.
		kage().attack();
		for (int i = 0; i < 20; i++) {
			step(HostDriver.STEP);
			assertTrue("no trail while the sword recovers", !anyVisible(trails));
		}
		// After a further 0.3 s the sword has recovered, so the next attack must produce a trail
		// again.
		step(0.3f);
		kage().attack();
		stepUntil("a slash after the wait", 1, () -> anyVisible(trails));
	}

	@Test
	public void theCheckpointPlaysTheExitAndLoadsTheNextStageWithTheSave() {
		playStage("stage1.tmx");
		assertTrue("the stage's own track", musicPlaying("storm.ogg"));
		assertFalse(musicPlaying("finishmusic.ogg"));
		// The exit trigger is the first object of the stage map's "finalcheckpoint" group.
		TMXObject trigger = PipoUtils.getObjectGroup((TMXTiledMap) field(gameScene(), "stagemap"), "finalcheckpoint")
				.getTMXObjects().get(0);
		// Kage's body is moved 60 px to the left of the trigger, with its feet on the trigger's
		// bottom edge. The pixel values are divided by 32 for the body's units.
		kage().getBody().setTransform((trigger.getX() - 60) / 32f,
				(trigger.getY() + trigger.getHeight() - kage().getBodyHeight() / 2) / 32f, 0);
		HostDriver.touch(activity, RIGHT[0], RIGHT[1], TouchEvent.ACTION_DOWN);
		// Holding right walks Kage into the trigger, and play must switch to ANIMATION within 2 s.
		stepUntil("the checkpoint takes over", 2, () -> PlayState.ANIMATION.isActive());
		HostDriver.touch(activity, RIGHT[0], RIGHT[1], TouchEvent.ACTION_UP);
		stepUntil("the boss man leaves", 10, () -> PlayState.WIN.isActive());
		stepUntil("the track fades out", 2, () -> !musicPlaying("storm.ogg"));
		// At WIN the map is still stage 1: the next stage loads only after the stage track has
		// faded out.
		assertEquals("stage1.tmx", field(gameScene(), "map"));
		stepUntil("stage 2 plays", 10, () -> "stage2.tmx".equals(field(gameScene(), "map"))
				&& activity.getState() == GameState.GAMEVIEW);
		assertTrue(musicPlaying("rain.ogg"));
		// The save written as stage 2 loads holds that map, full lives and the sword.
		SavedGame save = SavedGame.getInstance(activity);
		assertEquals("stage2.tmx", save.getMap());
		assertEquals(Kage.MAXLIFE, save.getLife());
		assertEquals(KageWeapon.KIEM.name(), save.getWeapon());
	}

	@Test
	public void withTheSoundOffNoStageTrackStartsAndTheMenuTrackKeepsItsVolume() {
		// The save points Continue at the final arena.
		SavedGame.getInstance(RuntimeEnvironment.getApplication()).saveMap("boss5.tmx");
		start();
		openMenu();
		// The taps hit the menu's options row and then the sound row, which turns the sound off.
		// BACK then closes the options, and the last tap hits the continue row.
		tap(400, 375);
		tap(400, 195);
		HostDriver.key(activity, android.view.KeyEvent.KEYCODE_BACK);
		tap(400, 315);
		stepUntil("the arena plays", 10, () -> activity.getState() == GameState.GAMEVIEW && PlayState.PLAY.isActive());
		assertFalse(musicPlaying("demo2.mid"));
		// The win is forced by setting the play state directly, with no boss fight.
		PlayState.set(PlayState.WIN);
		stepUntil("the finish scene", 2, () -> activity.getState() == GameState.FINISHVIEW);
		// The finish track is taken from the music manager's table, and its volume must still be
		// 1.
		Music menuTrack = (Music) ((Hashtable<?, ?>) field(activity.getMusic(), "musics")).get("finishmusic.ogg");
		assertEquals(1, menuTrack.getVolume(), 0);
	}

	@Test
	public void noLivesLeftOffersRebirthAndGivingUpReturnsToTheMenu() {
		dieWithNoLivesLeft();
		// The negative button on the rebirth dialog gives up.
		HostDriver.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		stepUntil("back in the menu", 3, () -> activity.getState() == GameState.MENUVIEW);
	}

	@Test
	public void continuingTheRebirthPlaysTheStageAgainWithFullLivesAndHealth() {
		// The sword is saved at level 2 before the death, so the test can show the level being
		// lost on death and then restored from the save.
		SavedGame.getInstance(RuntimeEnvironment.getApplication()).saveWeaponLevel("KIEM", 2);
		dieWithNoLivesLeft();
		assertEquals("death takes the weapons", 1, KageWeapon.KIEM.getLevel());
		Kage dead = kage();
		HostDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Continuing must build a new Kage object, which the test detects by reference, not just
		// revive the dead one.
		stepUntil("Kage plays again", 10, () -> kage() != dead && activity.getState() == GameState.GAMEVIEW
				&& PlayState.PLAY.isActive());
		assertEquals("stage1.tmx", field(gameScene(), "map"));
		assertEquals(Kage.MAXLIFE, kage().life);
		assertEquals(Kage.MAXHEALTH, kage().getHealth());
		assertEquals("the weapons as saved", 2, KageWeapon.KIEM.getLevel());
		float x = kage().getMainSprite().getX();
		hold(RIGHT, 0.5f);
		assertTrue("walks again", kage().getMainSprite().getX() > x + 50);
	}

	/** The last life's last health point goes; the policy dialog leads to the rebirth dialog. */
	private void dieWithNoLivesLeft() {
		// The save starts with one life and one health point, so a single death uses up every
		// life.
		SavedGame save = SavedGame.getInstance(RuntimeEnvironment.getApplication());
		save.saveLife(1);
		save.saveHealth(1);
		playStage("stage1.tmx");
		kage().die();
		stepUntil("the policy dialog", 5, () -> HostDriver.dialog() != null);
		// The death has taken the last life, and the first dialog shows the policy message.
		assertEquals(0, kage().life);
		assertEquals(activity.getString(R.string.rebirth_message_policy),
				shadowOf(HostDriver.dialog()).getMessage().toString());
		// The neutral button leads on to the rebirth dialog, and the short step lets it appear
		// before the callers read HostDriver.dialog().
		HostDriver.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		step(0.1f);
	}

	@Test
	public void winningTheLastStageShowsTheFinishThenTheMenu() {
		// Index 9 of GameConstants.stages is played, and then a win is forced by setting the play
		// state directly.
		playStage(com.seltavex.neiht.constants.GameConstants.stages[9]);
		PlayState.set(PlayState.WIN);
		stepUntil("the finish scene", 2, () -> activity.getState() == GameState.FINISHVIEW);
		// The wait allows 40 s for the credits to run before the menu returns.
		stepUntil("the menu after the credits", 40, () -> activity.getState() == GameState.MENUVIEW);
	}

	/**
	 * Presses a control, holds it for the given seconds, releases it and then steps 0.1 s more, so
	 * the release has taken effect before the caller checks anything.
	 */
	private void hold(float[] control, float seconds) {
		HostDriver.touch(activity, control[0], control[1], TouchEvent.ACTION_DOWN);
		step(seconds);
		HostDriver.touch(activity, control[0], control[1], TouchEvent.ACTION_UP);
		step(0.1f);
	}

	/**
	 * Returns false for an empty array.
	 */
	private static boolean anyVisible(Sprite[] sprites) {
		for (Sprite sprite : sprites) {
			if (sprite.isVisible()) {
				return true;
			}
		}
		return false;
	}
}
