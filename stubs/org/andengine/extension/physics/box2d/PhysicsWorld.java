/* Stand-in for AndEngine's Box2D extension PhysicsWorld, written from the game's calls: a real libGDX
 * Box2D World (natives loaded once per class loader, with SharedLibraryLoader) that, as an update handler,
 * steps by the elapsed time and then runs its registered PhysicsConnectors (32 px per metre). */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import java.util.ArrayList;
import org.andengine.engine.handler.IUpdateHandler;

public class PhysicsWorld implements IUpdateHandler {
	public static final int VELOCITY_ITERATIONS_DEFAULT = 8;
	public static final int POSITION_ITERATIONS_DEFAULT = 8;

	static {
		loadNatives();
	}

	/** Loads the gdx and gdx-box2d natives; SharedLibraryLoader skips libraries it already loaded. */
	private static synchronized void loadNatives() {
		SharedLibraryLoader loader = new SharedLibraryLoader();
		loader.load("gdx");
		loader.load("gdx-box2d");
	}

	protected final World mWorld;
	protected final ArrayList<PhysicsConnector> mPhysicsConnectors = new ArrayList<>();
	protected int mVelocityIterations, mPositionIterations;

	public PhysicsWorld(Vector2 gravity, boolean allowSleep) {
		this(gravity, allowSleep, VELOCITY_ITERATIONS_DEFAULT, POSITION_ITERATIONS_DEFAULT);
	}

	public PhysicsWorld(Vector2 gravity, boolean allowSleep, int velocityIterations, int positionIterations) {
		mWorld = new World(gravity, allowSleep);
		mVelocityIterations = velocityIterations;
		mPositionIterations = positionIterations;
	}

	/** Steps the world by the elapsed time, then updates every connector (in registration order). */
	@Override
	public void onUpdate(float pSecondsElapsed) {
		mWorld.step(pSecondsElapsed, mVelocityIterations, mPositionIterations);
		for (PhysicsConnector c : mPhysicsConnectors.toArray(new PhysicsConnector[0])) c.onUpdate(pSecondsElapsed);
	}

	@Override
	public void reset() {
		for (PhysicsConnector c : mPhysicsConnectors) c.reset();
	}

	public void registerPhysicsConnector(PhysicsConnector connector) { mPhysicsConnectors.add(connector); }
	public boolean unregisterPhysicsConnector(PhysicsConnector connector) { return mPhysicsConnectors.remove(connector); }
	public void clearPhysicsConnectors() { mPhysicsConnectors.clear(); }

	public Body createBody(BodyDef def) { return mWorld.createBody(def); }

	/** Destroys the body and drops the connectors bound to it (a destroyed body must not be read again;
	 * their shapes stay where they are). Not allowed during a step (World.isLocked()). */
	public void destroyBody(Body body) {
		// Unlike this stub, AndEngine's PhysicsWorld.destroyBody only calls World.destroyBody and
		// leaves the connectors bound to that body registered.
		mPhysicsConnectors.removeIf(c -> c.getBody() == body);
		mWorld.destroyBody(body);
	}

	public void setContactListener(ContactListener listener) { mWorld.setContactListener(listener); }
	public Vector2 getGravity() { return mWorld.getGravity(); }
	public void setGravity(Vector2 gravity) { mWorld.setGravity(gravity); }

	public void dispose() {
		mPhysicsConnectors.clear();
		mWorld.dispose();
	}
}
