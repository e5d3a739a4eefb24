/* Stand-in for AndEngine's PathModifier, written from the game's calls: moves through the path's points at constant
 * speed (each leg's time is proportional to its length; equal times when the path has no length). */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class PathModifier extends EntityModifier {
	public static class Path {
		final float[] xs, ys;
		public Path(float[] xs, float[] ys) {
			if (xs.length != ys.length || xs.length < 2) throw new IllegalArgumentException("a path needs two or more points");
			this.xs = xs; this.ys = ys;
		}
	}
	private final Path path;
	private final float[] ends; // cumulative leg end, 0..1

	public PathModifier(float duration, Path path) { this(duration, path, null); }
	public PathModifier(float duration, Path path, IEntityModifierListener l) {
		super(duration, l, null);
		this.path = path;
		int legs = path.xs.length - 1;
		ends = new float[legs];
		float total = 0;
		for (int i = 0; i < legs; i++) ends[i] = total += (float) Math.hypot(path.xs[i + 1] - path.xs[i], path.ys[i + 1] - path.ys[i]);
		for (int i = 0; i < legs; i++) ends[i] = total > 0 ? ends[i] / total : (i + 1f) / legs;
	}
	@Override protected void onApply(IEntity item, float p) {
		int i = 0;
		while (i < ends.length - 1 && p > ends[i]) i++;
		float start = i == 0 ? 0 : ends[i - 1], span = ends[i] - start;
		float f = span <= 0 ? 1 : Math.min(1, (p - start) / span);
		item.setPosition(lerp(path.xs[i], path.xs[i + 1], f), lerp(path.ys[i], path.ys[i + 1], f));
	}
}
