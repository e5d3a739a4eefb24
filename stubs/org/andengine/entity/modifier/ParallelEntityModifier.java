/* Stand-in for AndEngine's ParallelEntityModifier, written from the game's calls: runs its modifiers together; done when all are. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * An empty list finishes on the first update here; AndEngine's constructor rejects an empty list.
 */
public class ParallelEntityModifier implements IEntityModifier {
	private final IEntityModifier[] parts;
	private final IEntityModifierListener listener;
	private boolean started, finished, autoUnregister = true;

	public ParallelEntityModifier(IEntityModifier... parts) { this(null, parts); }
	public ParallelEntityModifier(IEntityModifierListener listener, IEntityModifier... parts) { this.listener = listener; this.parts = parts; }

	public float getDuration() { float d = 0; for (IEntityModifier m : parts) d = Math.max(d, m.getDuration()); return d; }
	public boolean isFinished() { return finished; }
	public boolean isAutoUnregisterWhenFinished() { return autoUnregister; }
	public void setAutoUnregisterWhenFinished(boolean b) { autoUnregister = b; }
	public void reset() { started = finished = false; for (IEntityModifier m : parts) m.reset(); }

	public float onUpdate(float seconds, IEntity item) {
		if (finished) return 0;
		if (!started) { started = true; if (listener != null) listener.onModifierStarted(this, item); }
		float used = 0;
		boolean all = true;
		for (IEntityModifier m : parts) { used = Math.max(used, m.onUpdate(seconds, item)); all &= m.isFinished(); }
		if (all) {
			finished = true;
			if (listener != null) listener.onModifierFinished(this, item);
		}
		return used;
	}
}
