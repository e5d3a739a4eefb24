/*
 * Stand-in host for the Android device: starts MainActivity under Robolectric through its real
 * lifecycle, then reads commands from standard input, one a line, and prints what happens.
 *   wait S              advance the game S seconds in 1/60 s steps
 *   touch X Y | move X Y | up     a finger on the 800x480 screen
 *   key NAME            a key press (KeyEvent name without KEYCODE_, e.g. BACK)
 *   dialog              print the dialog on screen;  click positive|negative|neutral
 *   shot FILE.png       write what the screen shows
 * -Dhost.save=MAP puts the game's save on that map before the start, as editing the app's
 * preferences on a device would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.seltavex.neiht.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
@Config(sdk = 35)
public class HostDriver {
	public static final float STEP = 1 / 60f;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(HostDriver.class);
		if (!result.wasSuccessful()) {
			result.getFailures().forEach(f -> System.out.println("[host] failed: " + f.getTrace()));
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private MainActivity activity;
	private float lastX, lastY;

	@Test
	public void session() throws Exception {
		String save = System.getProperty("host.save");
		if (save != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("Kage", 0).edit().putString("map", save).commit();
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("[host] started; screen " + activity.getState());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				run(line.split("\\s+"));
			} catch (Exception e) {
				System.out.println("[host] " + line + ": " + e);
			}
		}
	}

	private void run(String[] cmd) throws Exception {
		switch (cmd[0]) {
		case "wait":
			step(activity, Float.parseFloat(cmd[1]));
			break;
		case "touch":
		case "move":
			lastX = Float.parseFloat(cmd[1]);
			lastY = Float.parseFloat(cmd[2]);
			touch(activity, lastX, lastY, cmd[0].equals("touch") ? TouchEvent.ACTION_DOWN : TouchEvent.ACTION_MOVE);
			break;
		case "up":
			touch(activity, lastX, lastY, TouchEvent.ACTION_UP);
			break;
		case "key":
			key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + cmd[1]));
			break;
		case "dialog":
			System.out.println("[host] " + describeDialog());
			break;
		case "click":
			click(cmd[1]);
			break;
		case "shot":
			activity.getEngine().shot(new File(cmd[1]));
			System.out.println("[host] shot " + cmd[1]);
			break;
		default:
			System.out.println("[host] unknown command " + cmd[0]);
			return;
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("[host] started intent " + started.getAction() + " " + started.getData());
		}
		System.out.println("[host] " + String.join(" ", cmd) + " -> screen " + activity.getState()
				+ (activity.isFinishing() ? ", activity finished" : ""));
	}

	/** Advances the game: engine updates in 1/60 s steps, with the main looper's tasks between. */
	public static void step(MainActivity activity, float seconds) {
		for (int i = 0; i < Math.round(seconds / STEP); i++) {
			activity.getEngine().onUpdate(STEP);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void touch(MainActivity activity, float x, float y, int action) {
		activity.getEngine().onTouch(new TouchEvent(x, y, action));
	}

	/** Presses and releases a key on the activity. */
	public static void key(MainActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on screen, or null. */
	public static AlertDialog dialog() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static String describeDialog() {
		AlertDialog dialog = dialog();
		if (dialog == null) {
			return "no dialog";
		}
		StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getMessage());
		CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
		for (CharSequence item : items == null ? new CharSequence[0] : items) {
			text.append("\n[host]   item: ").append(item);
		}
		String[] names = { "positive", "negative", "neutral" };
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int i = 0; i < names.length; i++) {
			if (dialog.getButton(which[i]) != null && dialog.getButton(which[i]).getText().length() > 0) {
				text.append("\n[host]   ").append(names[i]).append(": ").append(dialog.getButton(which[i]).getText());
			}
		}
		return text.toString();
	}

	/** Clicks a dialog button by name (positive, negative, neutral) or a list item by its number. */
	private void click(String name) {
		AlertDialog dialog = dialog();
		if (dialog == null) {
			System.out.println("[host] no dialog");
			return;
		}
		if (name.matches("\\d+")) {
			shadowOf(dialog).clickOnItem(Integer.parseInt(name));
		} else {
			int which = name.equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: name.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			dialog.getButton(which).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
