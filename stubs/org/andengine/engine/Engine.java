/* Stand-in for AndEngine's Engine, written from the game's calls: holds the camera and the scene and is stepped by
 * its host. onUpdate(s): queued runOnUpdateThread runnables (those queued meanwhile wait for the next step), engine
 * update handlers, the scene, then the camera (HUD, chase entity). onTouch(e): screen coordinates; HUD first, then the
 * scene in scene coordinates. shot(png): renders background, scene through the camera, HUD into a PNG. */
package org.andengine.engine;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;

public class Engine {
	private final EngineOptions options;
	private Scene scene;
	private final List<Runnable> queue = new ArrayList<>();
	private final List<IUpdateHandler> handlers = new ArrayList<>();

	public Engine(EngineOptions options) { this.options = options; }
	public EngineOptions getEngineOptions() { return options; }
	public Camera getCamera() { return options.getCamera(); }
	public Scene getScene() { return scene; }
	public void setScene(Scene scene) { this.scene = scene; }
	public void runOnUpdateThread(Runnable r) { synchronized (queue) { queue.add(r); } }
	public void registerUpdateHandler(IUpdateHandler h) { handlers.add(h); }

	/**
	 * Time moves only when the caller passes seconds here, unlike AndEngine's Engine, whose own
	 * update thread calls onUpdate with the nanoseconds elapsed.
	 */
	public void onUpdate(float seconds) {
		Runnable[] now;
		synchronized (queue) { now = queue.toArray(new Runnable[0]); queue.clear(); }
		for (Runnable r : now) r.run();
		for (IUpdateHandler h : handlers.toArray(new IUpdateHandler[0])) if (handlers.contains(h)) h.onUpdate(seconds);
		if (scene != null) scene.onUpdate(seconds);
		getCamera().onUpdate(seconds);
	}

	/** A touch at screen coordinates (0..camera width, 0..camera height). */
	public boolean onTouch(TouchEvent e) {
		Camera c = getCamera();
		HUD hud = c.getHUD();
		if (hud != null && hud.onSceneTouchEvent(e)) return true;
		return scene != null && scene.onSceneTouchEvent(e.at(e.getX() + c.getXMin(), e.getY() + c.getYMin()));
	}

	public void shot(File png) throws IOException {
		Camera c = getCamera();
		int w = Math.round(c.getWidth()), h = Math.round(c.getHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (scene != null) scene.render(g, c.getXMin(), c.getYMin(), w, h);
		if (c.getHUD() != null) c.getHUD().render(g, 0, 0, w, h);
		g.dispose();
		if (png.getAbsoluteFile().getParentFile() != null) png.getAbsoluteFile().getParentFile().mkdirs();
		if (!javax.imageio.ImageIO.write(img, "png", png)) throw new IOException("no PNG writer");
	}
}
