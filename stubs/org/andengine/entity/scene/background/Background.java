/* Stand-in for AndEngine's (colour) Background, written from the game's calls: fills the screen with its colour. */
package org.andengine.entity.scene.background;

import java.awt.Graphics2D;

public class Background {
	protected float mRed, mGreen, mBlue;
	public Background(float r, float g, float b) { setColor(r, g, b); }
	public void setColor(float r, float g, float b) { mRed = r; mGreen = g; mBlue = b; }
	public void onUpdate(float seconds) { }
	/** Draws in screen coordinates (width x height). */
	public void render(Graphics2D g, int width, int height) {
		g.setColor(new java.awt.Color(c(mRed), c(mGreen), c(mBlue)));
		g.fillRect(0, 0, width, height);
	}
	private static float c(float v) { return Math.max(0, Math.min(1, v)); }
}
