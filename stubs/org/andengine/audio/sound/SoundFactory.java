/* Stand-in for AndEngine's SoundFactory, written from the game's calls: opens the asset (IOException when missing). */
package org.andengine.audio.sound;

import java.io.IOException;

import android.content.Context;

public class SoundFactory {
	private static String assetBasePath = "";

	public static void setAssetBasePath(String path) { assetBasePath = path; }
	public static Sound createSoundFromAsset(SoundManager manager, Context context, String asset) throws IOException {
		context.getAssets().open(assetBasePath + asset).close();
		Sound s = new Sound(asset);
		manager.all.add(s);
		return s;
	}
}
