/* Stand-in base for AndEngine's duration entity modifiers, written from the game's calls: runs for a duration,
 * tells its listener when it starts (first step) and finishes, and applies progress p (0..1, eased) via onApply. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public abstract class EntityModifier implements IEntityModifier {
	protected final float duration;
	private final IEntityModifierListener listener;
	private final IEaseFunction ease;
	private float elapsed;
	private boolean started, finished, autoUnregister = true;

	protected EntityModifier(float duration, IEntityModifierListener listener, IEaseFunction ease) {
		this.duration = duration; this.listener = listener; this.ease = ease == null ? EaseLinear.getInstance() : ease;
	}
	public float getDuration() { return duration; }
	public boolean isFinished() { return finished; }
	public boolean isAutoUnregisterWhenFinished() { return autoUnregister; }
	public void setAutoUnregisterWhenFinished(boolean b) { autoUnregister = b; }
	public void reset() { elapsed = 0; started = finished = false; }

	public float onUpdate(float seconds, IEntity item) {
		if (finished) return 0;
		if (!started) {
			started = true;
			onApply(item, 0);
			if (listener != null) listener.onModifierStarted(this, item);
		}
		float used = Math.min(seconds, duration - elapsed);
		elapsed += used;
		onApply(item, ease.getPercentage(elapsed, duration));
		if (elapsed >= duration) {
			finished = true;
			if (listener != null) listener.onModifierFinished(this, item);
		}
		return used;
	}
	protected abstract void onApply(IEntity item, float p);
	protected static float lerp(float a, float b, float p) { return a + (b - a) * p; }
}
