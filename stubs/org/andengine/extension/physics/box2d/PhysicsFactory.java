/* Stand-in for AndEngine's Box2D extension PhysicsFactory, written from the game's calls: fixture defs and
 * box / polygon bodies placed by their centre in pixels (converted at 32 px per metre). */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import org.andengine.entity.shape.IAreaShape;

public final class PhysicsFactory {
	private static final float RATIO = 32f; // pixels per metre

	private PhysicsFactory() { }

	public static FixtureDef createFixtureDef(float density, float elasticity, float friction) {
		return createFixtureDef(density, elasticity, friction, false);
	}

	public static FixtureDef createFixtureDef(float density, float elasticity, float friction, boolean sensor) {
		FixtureDef f = new FixtureDef();
		f.density = density;
		f.restitution = elasticity;
		f.friction = friction;
		f.isSensor = sensor;
		return f;
	}

	public static FixtureDef createFixtureDef(float density, float elasticity, float friction, boolean sensor,
			short categoryBits, short maskBits, short groupIndex) {
		FixtureDef f = createFixtureDef(density, elasticity, friction, sensor);
		f.filter.categoryBits = categoryBits;
		f.filter.maskBits = maskBits;
		f.filter.groupIndex = groupIndex;
		return f;
	}

	/** A box over the shape: centred on the shape's centre, same size, angle from its rotation. */
	public static Body createBoxBody(PhysicsWorld world, IAreaShape shape, BodyType type, FixtureDef fixtureDef) {
		// This takes the shape's own x and y and its unscaled width and height, so a scaled or
		// parented shape gets a body of unscaled size at its local position; AndEngine's version
		// uses the shape's scene centre and its scaled size.
		return createBoxBody(world, shape.getX() + shape.getWidth() / 2, shape.getY() + shape.getHeight() / 2,
				shape.getWidth(), shape.getHeight(), shape.getRotation(), type, fixtureDef);
	}

	/** A box centred at (centerX, centerY) pixels, w x h pixels. */
	public static Body createBoxBody(PhysicsWorld world, float centerX, float centerY, float width, float height,
			BodyType type, FixtureDef fixtureDef) {
		return createBoxBody(world, centerX, centerY, width, height, 0, type, fixtureDef);
	}

	public static Body createBoxBody(PhysicsWorld world, float centerX, float centerY, float width, float height,
			float rotationDegrees, BodyType type, FixtureDef fixtureDef) {
		PolygonShape box = new PolygonShape();
		box.setAsBox(width * 0.5f / RATIO, height * 0.5f / RATIO);
		return createBody(world, centerX, centerY, rotationDegrees, type, fixtureDef, box);
	}

	/** A convex polygon body at the shape's centre; vertices in metres about that centre. */
	public static Body createPolygonBody(PhysicsWorld world, IAreaShape shape, Vector2[] vertices, BodyType type,
			FixtureDef fixtureDef) {
		PolygonShape polygon = new PolygonShape();
		polygon.set(vertices);
		return createBody(world, shape.getX() + shape.getWidth() / 2, shape.getY() + shape.getHeight() / 2,
				shape.getRotation(), type, fixtureDef, polygon);
	}

	private static Body createBody(PhysicsWorld world, float centerX, float centerY, float rotationDegrees,
			BodyType type, FixtureDef fixtureDef, Shape shape) {
		BodyDef def = new BodyDef();
		def.type = type;
		def.position.set(centerX / RATIO, centerY / RATIO);
		def.angle = (float) Math.toRadians(rotationDegrees);
		Body body = world.createBody(def);
		fixtureDef.shape = shape;
		body.createFixture(fixtureDef);
		fixtureDef.shape = null;
		shape.dispose();
		return body;
	}
}
