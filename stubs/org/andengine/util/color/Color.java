/* Stand-in for AndEngine's Color, written from the game's calls: RGBA in 0..1. */
package org.andengine.util.color;

public class Color {
	public static final Color BLACK = new Color(0, 0, 0), WHITE = new Color(1, 1, 1), RED = new Color(1, 0, 0),
			BLUE = new Color(0, 0, 1), YELLOW = new Color(1, 1, 0);
	public static final float WHITE_ABGR_PACKED_FLOAT = WHITE.getABGRPackedFloat();
	private final float red, green, blue, alpha;

	public Color(float r, float g, float b) { this(r, g, b, 1); }
	public Color(float r, float g, float b, float a) { red = r; green = g; blue = b; alpha = a; }
	public float getRed() { return red; }
	public float getGreen() { return green; }
	public float getBlue() { return blue; }
	public float getAlpha() { return alpha; }
	/** ABGR bytes in a float's bits; the lowest alpha bit is dropped so the float is never a NaN. */
	public float getABGRPackedFloat() {
		int abgr = b(alpha) << 24 | b(blue) << 16 | b(green) << 8 | b(red);
		return Float.intBitsToFloat(abgr & 0xFEFFFFFF);
	}
	private static int b(float v) { return Math.round(Math.max(0, Math.min(1, v)) * 255); }
}
