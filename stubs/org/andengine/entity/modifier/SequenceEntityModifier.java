/* Stand-in for AndEngine's SequenceEntityModifier, written from the game's calls: runs its modifiers one after the
 * other, passing on the time left over when one finishes within a step. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * An empty list finishes on the first update with no time used; AndEngine's constructor throws
 * instead.
 */
public class SequenceEntityModifier implements IEntityModifier {
	private final IEntityModifier[] parts;
	private final IEntityModifierListener listener;
	private int current;
	private boolean started, finished, autoUnregister = true;

	public SequenceEntityModifier(IEntityModifier... parts) { this(null, parts); }
	public SequenceEntityModifier(IEntityModifierListener listener, IEntityModifier... parts) { this.listener = listener; this.parts = parts; }

	public float getDuration() { float d = 0; for (IEntityModifier m : parts) d += m.getDuration(); return d; }
	public boolean isFinished() { return finished; }
	public boolean isAutoUnregisterWhenFinished() { return autoUnregister; }
	public void setAutoUnregisterWhenFinished(boolean b) { autoUnregister = b; }
	public void reset() { current = 0; started = finished = false; for (IEntityModifier m : parts) m.reset(); }

	public float onUpdate(float seconds, IEntity item) {
		if (finished) return 0;
		if (!started) { started = true; if (listener != null) listener.onModifierStarted(this, item); }
		float left = seconds;
		while (current < parts.length) {
			left -= parts[current].onUpdate(left, item);
			if (!parts[current].isFinished()) break;
			current++;
		}
		if (current >= parts.length) {
			finished = true;
			if (listener != null) listener.onModifierFinished(this, item);
		}
		return seconds - left;
	}
}
