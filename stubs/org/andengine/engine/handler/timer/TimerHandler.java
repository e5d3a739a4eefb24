/* Stand-in for AndEngine's TimerHandler, written from the game's calls: calls back once its period has elapsed;
 * when repeating it calls back once per whole period passed (several times in one step for short periods). */
package org.andengine.engine.handler.timer;

import org.andengine.engine.handler.IUpdateHandler;

public class TimerHandler implements IUpdateHandler {
	private float seconds, elapsed;
	private final boolean repeat;
	private boolean triggered;
	private final ITimerCallback callback;

	public TimerHandler(float seconds, ITimerCallback callback) { this(seconds, false, callback); }
	public TimerHandler(float seconds, boolean repeat, ITimerCallback callback) {
		this.seconds = seconds; this.repeat = repeat; this.callback = callback;
	}
	public float getTimerSeconds() { return seconds; }
	public void setTimerSeconds(float s) { seconds = s; }

	@Override public void onUpdate(float s) {
		if (repeat) {
			elapsed += s;
			if (seconds <= 0) { elapsed = 0; callback.onTimePassed(this); return; }
			while (elapsed >= seconds) {
				elapsed -= seconds;
				callback.onTimePassed(this);
				if (elapsed == 0) break; // reset() inside the callback
			}
		} else if (!triggered) {
			elapsed += s;
			if (elapsed >= seconds) { triggered = true; callback.onTimePassed(this); }
		}
	}
	@Override public void reset() { triggered = false; elapsed = 0; }
}
