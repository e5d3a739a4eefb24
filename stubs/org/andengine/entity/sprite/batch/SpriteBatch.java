/* Stand-in for AndEngine's SpriteBatch, written from the game's calls: draw/drawWithoutChecks record quads of
 * regions of its texture (rotation and scale about each quad's centre, negative scale mirrors, colour and alpha per
 * quad); submit() makes the recorded set the one drawn from then on and starts a new recording. */
package org.andengine.entity.sprite.batch;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Keeps each drawn quad as an object in a list and replays the submitted list on a Java2D
 * Graphics2D, where AndEngine writes quads into a fixed-size vertex buffer and draws them through
 * OpenGL ES.
 */
public class SpriteBatch extends Entity {
	private static final class Quad {
		ITextureRegion region; float x, y, w, h, rotation, scaleX, scaleY, r, g, b, a;
	}
	private final ITexture texture;
	private final int capacity;
	private List<Quad> pending = new ArrayList<>(), submitted = new ArrayList<>();

	/**
	 * The VertexBufferObjectManager is ignored, and capacity is checked only by draw(), not by the
	 * drawWithoutChecks overloads; AndEngine sizes the batch's vertex buffer from capacity.
	 */
	public SpriteBatch(ITexture texture, int capacity, VertexBufferObjectManager vbom) { this.texture = texture; this.capacity = capacity; }

	public void draw(ITextureRegion region, float x, float y, float w, float h, float r, float g, float b, float a) {
		if (region.getTexture() != texture) throw new IllegalArgumentException("region is not on this batch's texture");
		if (pending.size() >= capacity) throw new IllegalStateException("SpriteBatch capacity " + capacity + " exceeded");
		drawWithoutChecks(region, x, y, w, h, 0, 1, 1, r, g, b, a);
	}
	public void drawWithoutChecks(ITextureRegion region, float x, float y, float w, float h, float r, float g, float b, float a) {
		drawWithoutChecks(region, x, y, w, h, 0, 1, 1, r, g, b, a);
	}
	public void drawWithoutChecks(ITextureRegion region, float x, float y, float w, float h, float rotation, float r, float g, float b, float a) {
		drawWithoutChecks(region, x, y, w, h, rotation, 1, 1, r, g, b, a);
	}
	public void drawWithoutChecks(ITextureRegion region, float x, float y, float w, float h, float scaleX, float scaleY, float r, float g, float b, float a) {
		drawWithoutChecks(region, x, y, w, h, 0, scaleX, scaleY, r, g, b, a);
	}
	/** packedABGR: a colour packed as by Color.getABGRPackedFloat(). */
	public void drawWithoutChecks(ITextureRegion region, float x, float y, float w, float h, float packedABGR) {
		int c = Float.floatToRawIntBits(packedABGR);
		drawWithoutChecks(region, x, y, w, h, (c & 0xff) / 255f, (c >> 8 & 0xff) / 255f, (c >> 16 & 0xff) / 255f, Math.min(1, (c >>> 24) / 254f));
	}
	public void drawWithoutChecks(ITextureRegion region, float x, float y, float w, float h, float rotation, float scaleX, float scaleY,
			float r, float g, float b, float a) {
		Quad q = new Quad();
		q.region = region; q.x = x; q.y = y; q.w = w; q.h = h; q.rotation = rotation; q.scaleX = scaleX; q.scaleY = scaleY;
		q.r = r; q.g = g; q.b = b; q.a = a;
		pending.add(q);
	}
	public void submit() { submitted = pending; pending = new ArrayList<>(); }

	@Override protected void draw(Graphics2D g) {
		Composite c = g.getComposite();
		for (Quad q : submitted) {
			if (q.a <= 0) continue;
			AffineTransform saved = g.getTransform();
			g.translate(q.x + q.w / 2, q.y + q.h / 2);
			g.rotate(Math.toRadians(q.rotation));
			g.scale(q.scaleX, q.scaleY);
			g.translate(-q.w / 2, -q.h / 2);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1, q.a * Math.max(0, Math.min(1, mAlpha)))));
			Sprite.drawRegion(g, q.region, 0, 0, q.w, q.h, false, q.r, q.g, q.b);
			g.setTransform(saved);
		}
		g.setComposite(c);
	}
}
