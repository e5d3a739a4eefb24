/*
 * Loads a fixed list of music tracks and sound effects from the music/ assets into two tables
 * keyed by file name, then plays them by that name. turnMusic makes one track current, offMusic
 * fades that track out, and setState pauses or resumes it. Nothing plays unless state is MUSICON.
 */
package com.seltavex.neiht.music;

import com.seltavex.neiht.constants.GameConstants;

import java.io.IOException;
import java.util.Hashtable;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.ui.activity.BaseGameActivity;

public class KageMusic implements GameConstants {

	/**
	 * setState treats any value other than MUSICOFF as on, but playback needs exactly MUSICON, so
	 * setState(5) pauses every track and starts none.
	 */
	public static final int MUSICON = 0;
	public static final int MUSICOFF = 1;
	/**
	 * trang thai hien thoi cua KageMusic
	 */
	private int state = MUSICON;
	/**
	 * bai hat dang noi
	 */
	private String currentMusic = "";
	/**
	 * tap hop cac bai hat
	 */
	private final Hashtable<String, Music> musics = new Hashtable<String, Music>();
	/**
	 * tap hop cac am thanh
	 */
	private final Hashtable<String, Sound> sounds = new Hashtable<String, Sound>();

	/**
	 * load cac bai hat tu asset
	 * 
	 * @param activity
	 */
	public void load(BaseGameActivity activity) {
		MusicFactory.setAssetBasePath("music/");
		String[] musiclist = new String[] { "storm.ogg", "rain.ogg",
				"demo.mid", "demo2.mid", "finishmusic.ogg" };
		// One try wraps the whole loop, so an exception stops the remaining tracks from loading,
		// while tracks already put stay in the table. The sounds below use a try per file.
		try {
			for (String m : musiclist) {
				Music music = MusicFactory.createMusicFromAsset(
						activity.getMusicManager(), activity, m);
				musics.put(m, music);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		for (Music music : musics.values()) {
			music.setLooping(true);
		}
		SoundFactory.setAssetBasePath("music/");
		String[] soundlist = new String[] { "getitem.ogg", "swordslash.ogg",
				"explosion.ogg", "bip.ogg", "strike.ogg", "phitieu.ogg",
				"xich.ogg", "appear.ogg" };
		Sound sound;
		for (String soundname : soundlist) {
			try {
				sound = SoundFactory.createSoundFromAsset(
						activity.getSoundManager(), activity, soundname);
				sounds.put(soundname, sound);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}

	public void release(BaseGameActivity activity) {
		activity.getMusicManager().releaseAll();
		activity.getSoundManager().releaseAll();
	}

	public void refreshMusic() {
		for (Music each : musics.values()) {
			each.seekTo(0);
			each.setVolume(1);
		}
	}

	/**
	 * Returns false once the volume reaches 0 and the track is paused. Starting from volume 1 with
	 * off 0.25, successive calls give 0.75, 0.5, 0.25, then 0 and false.
	 */
	public boolean offMusic(float off) {
		Music music = musics.get(currentMusic);
		if (music != null) {
			float vol = music.getVolume();
			vol -= off;
			if (vol <= 0)
				vol = 0;
			music.setVolume(vol);
			if (vol == 0) {
				music.pause();
				return false;
			}
		}
		return true;
	}

	/**
	 * currentMusic changes only when the named track exists and state is MUSICON. Otherwise the
	 * old name stays, and setState can resume it later.
	 */
	public void turnMusic(String music, boolean off) {

		for (Music each : musics.values()) {
			if (each.isPlaying()) {
				each.pause();
				if (off)
					each.seekTo(0);
			}
		}
		if (music != null) {
			Music pMusic = musics.get(music);
			if (pMusic != null && state == MUSICON) {
				pMusic.play();
				currentMusic = music;
			}
		}
	}

	public void turnSound(String sound) {
		Sound pSound = sounds.get(sound);
		if (pSound != null && state == MUSICON) {
			pSound.play();
		}
	}

	public void turnOffMusic() {
		for (Music each : musics.values()) {
			if (each.isPlaying()) {
				each.pause();
			}
		}
		currentMusic = "";
	}

	/**
	 * MUSICOFF pauses all tracks and keeps currentMusic; any other value resumes currentMusic
	 * without rewinding.
	 */
	public void setState(int state) {
		// State is stored before turnMusic runs, because turnMusic reads it to decide whether to
		// play.
		this.state = state;

		if (state == MUSICOFF)
			turnMusic(null, false);
		else
			turnMusic(currentMusic, false);
	}

	public int getState() {
		return state;
	}
}
