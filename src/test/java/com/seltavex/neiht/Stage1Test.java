package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;

/**
 * Stage 1 as the program builds it from stage1.tmx: its background, chests, camera area, the five
 * enemies and Boss1 with its walls, played through the HUD and Kage's own moves.
 */
public class Stage1Test extends GameTestBase {
	private static final float RIGHTX = 220, RIGHTY = 360;

	/** Holds the right control until Kage's sprite is at x, jumping whenever he is held up. */
	private void walkTo(float x, float seconds) {
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_DOWN);
		float[] last = { -1, 0 };
		stepUntil("Kage at x " + x, seconds, () -> {
			float now = kage().getMainSprite().getX();
			if (Math.abs(now - last[0]) < 0.5f && ++last[1] > 10) {
				kage().jump();
				last[1] = 0;
			} else if (Math.abs(now - last[0]) >= 0.5f) {
				last[1] = 0;
			}
			last[0] = now;
			return now >= x;
		});
		HostDriver.touch(activity, RIGHTX, RIGHTY, TouchEvent.ACTION_UP);
	}

	/** Attacks with Kage's weapon every 0.25 s until the enemy has no health left. */
	private void attackUntilDead(Enemy enemy, float seconds) {
		for (float t = 0; enemy.getHealth() > 0; t += 0.25f) {
			if (t > seconds) {
				throw new AssertionError(enemy.getClass().getSimpleName() + " still has " + enemy.getHealth());
			}
			faceTowards(enemy);
			kage().attack();
			step(0.25f);
		}
	}

	private void faceTowards(Enemy enemy) {
		Kage kage = kage();
		boolean left = enemy.getMainSprite().getX() < kage.getMainSprite().getX();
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
		File file = File.createTempFile("stage1", ".png");
		activity.getEngine().shot(file);
		BufferedImage image = ImageIO.read(file);
		file.delete();
		return image;
	}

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
		assertTrue("the picture around stays", sameArea(before, after, 320, 40, 60, 60));
	}
}
