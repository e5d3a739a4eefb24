/* Stand-in for AndEngine's MusicFactory, written from the game's calls: opens the asset (IOException when missing). */
package org.andengine.audio.music;

import java.io.IOException;

import android.content.Context;

public class MusicFactory {
	private static String assetBasePath = "";

	public static void setAssetBasePath(String path) { assetBasePath = path; }
	public static Music createMusicFromAsset(MusicManager manager, Context context, String asset) throws IOException {
		context.getAssets().open(assetBasePath + asset).close();
		Music m = new Music(asset);
		manager.all.add(m);
		return m;
	}
}
