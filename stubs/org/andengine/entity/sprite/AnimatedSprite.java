/* Stand-in for AndEngine's AnimatedSprite, written from the game's calls: a sprite on a tiled region that shows
 * one tile at a time and animates through frames by their durations (ms). Loop count: -1 forever, 0 plays once,
 * n plays n+1 times. Listener calls: started on the first update, frame changed (old, new), loop finished
 * (remaining, initial), finished (the last frame stays shown). */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Steps a tile index through frame durations on each update and draws that tile with Sprite's
 * Java2D drawing. Unlike AndEngine, where AnimatedSprite extends TiledSprite and renders through
 * OpenGL ES, this stub extends Sprite directly. A frame change here only swaps the region handed
 * to draw, while AndEngine rewrites the sprite's texture coordinates.
 */
public class AnimatedSprite extends Sprite {
	public interface IAnimationListener {
		void onAnimationStarted(AnimatedSprite sprite, int initialLoopCount);
		void onAnimationFrameChanged(AnimatedSprite sprite, int oldFrameIndex, int newFrameIndex);
		void onAnimationLoopFinished(AnimatedSprite sprite, int remainingLoopCount, int initialLoopCount);
		void onAnimationFinished(AnimatedSprite sprite);
	}
	private static final int LOOP_FOREVER = -1;

	private int tile;
	private boolean running, startedFired;
	private long[] durations;
	private int[] frames;
	private int loopCount, remainingLoops, frameIndex;
	private double progressMs;
	private IAnimationListener listener;

	/**
	 * The VertexBufferObjectManager goes to Sprite, which ignores it, so no vertex buffer is made
	 * as AndEngine's constructor does.
	 */
	public AnimatedSprite(float x, float y, ITiledTextureRegion region, VertexBufferObjectManager vbom) { super(x, y, region, vbom); }

	public ITiledTextureRegion getTiledTextureRegion() { return (ITiledTextureRegion) mTextureRegion; }
	public int getTileCount() { return getTiledTextureRegion().getTileCount(); }
	public int getCurrentTileIndex() { return tile; }
	public void setCurrentTileIndex(int i) { tile = i; }
	@Override protected ITextureRegion getDrawnRegion() { return getTiledTextureRegion().getTextureRegion(tile); }
	public boolean isAnimationRunning() { return running; }
	public void stopAnimation() { running = false; }
	public void stopAnimation(int tileIndex) { running = false; setCurrentTileIndex(tileIndex); }

	public void animate(long frameMs) { animate(frameMs, true); }
	public void animate(long frameMs, boolean loop) { animate(frameMs, loop ? LOOP_FOREVER : 0, null); }
	public void animate(long frameMs, boolean loop, IAnimationListener l) { animate(frameMs, loop ? LOOP_FOREVER : 0, l); }
	public void animate(long frameMs, int loops, IAnimationListener l) {
		long[] d = new long[getTileCount()];
		java.util.Arrays.fill(d, frameMs);
		start(d, null, loops, l);
	}
	public void animate(long[] durations, boolean loop, IAnimationListener l) { start(durations, null, loop ? LOOP_FOREVER : 0, l); }
	public void animate(long[] durations, int first, int last, boolean loop) { animate(durations, first, last, loop, null); }
	public void animate(long[] durations, int first, int last, boolean loop, IAnimationListener l) {
		int[] f = new int[last - first + 1];
		for (int i = 0; i < f.length; i++) f[i] = first + i;
		start(durations, f, loop ? LOOP_FOREVER : 0, l);
	}

	private void start(long[] d, int[] f, int loops, IAnimationListener l) {
		if (f != null && f.length != d.length || f == null && d.length > getTileCount())
			throw new IllegalArgumentException("frame durations do not match the frames");
		durations = d; frames = f; loopCount = remainingLoops = loops; listener = l;
		progressMs = 0; frameIndex = 0; startedFired = false; running = true;
		setCurrentTileIndex(tileOf(0));
	}
	private int tileOf(int i) { return frames == null ? i : frames[i]; }

	@Override protected void onOwnUpdate(float seconds) {
		if (!running) return;
		if (!startedFired) { startedFired = true; if (listener != null) listener.onAnimationStarted(this, loopCount); }
		long total = 0;
		for (long d : durations) total += d;
		progressMs += seconds * 1000.0;
		while (progressMs >= total) {
			if (loopCount != LOOP_FOREVER && remainingLoops == 0) { finish(); return; }
			if (total == 0) { progressMs = 0; break; }
			progressMs -= total;
			if (loopCount != LOOP_FOREVER) remainingLoops--;
			long[] cur = durations;
			if (listener != null) listener.onAnimationLoopFinished(this, remainingLoops, loopCount);
			if (!running || cur != durations) return; // stopped or restarted by the listener
		}
		int i = 0;
		for (double t = durations[0]; t <= progressMs && i < durations.length - 1; t += durations[++i]) { }
		showFrame(i);
	}
	private void showFrame(int i) {
		if (i == frameIndex) return;
		int old = frameIndex;
		frameIndex = i;
		setCurrentTileIndex(tileOf(i));
		if (listener != null) listener.onAnimationFrameChanged(this, old, i);
	}
	private void finish() {
		IAnimationListener l = listener;
		running = false;
		showFrame(durations.length - 1);
		if (l != null) l.onAnimationFinished(this);
	}
}
