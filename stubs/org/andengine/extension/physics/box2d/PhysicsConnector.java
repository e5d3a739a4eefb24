/* Stand-in for AndEngine's Box2D extension PhysicsConnector, written from the game's calls: an update
 * handler that puts a shape over its body: top-left = body centre * 32 - (w/2, h/2), rotation = body
 * angle in degrees. Subclasses (the game's) read the protected fields. */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.shape.IAreaShape;

public class PhysicsConnector implements IUpdateHandler {
	protected final IAreaShape mShape;
	protected final Body mBody;
	protected final float mShapeHalfBaseWidth, mShapeHalfBaseHeight; // half the shape's size when connected
	protected boolean mUpdatePosition, mUpdateRotation;
	protected final float mPixelToMeterRatio;

	public PhysicsConnector(IAreaShape shape, Body body, boolean updatePosition, boolean updateRotation) {
		mShape = shape;
		mBody = body;
		mUpdatePosition = updatePosition;
		mUpdateRotation = updateRotation;
		mPixelToMeterRatio = 32f;
		mShapeHalfBaseWidth = shape.getWidth() * 0.5f;
		mShapeHalfBaseHeight = shape.getHeight() * 0.5f;
	}

	public IAreaShape getShape() { return mShape; }
	public Body getBody() { return mBody; }
	public void setUpdatePosition(boolean updatePosition) { mUpdatePosition = updatePosition; }

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (mUpdatePosition) {
			Vector2 p = mBody.getPosition();
			mShape.setPosition(p.x * mPixelToMeterRatio - mShapeHalfBaseWidth, p.y * mPixelToMeterRatio - mShapeHalfBaseHeight);
		}
		if (mUpdateRotation) mShape.setRotation((float) Math.toDegrees(mBody.getAngle()));
	}

	@Override
	public void reset() { }
}
