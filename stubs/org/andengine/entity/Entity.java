/* Stand-in for AndEngine's Entity, written from the game's calls: a scene-graph node with position (top-left, y down),
 * rotation/scale about centres, colour and alpha, visibility, z-index, update handlers and entity modifiers.
 * Children are drawn in list order (sortChildren() orders them stably by z-index); children with a negative
 * z-index are drawn before their parent's own content. */
package org.andengine.entity;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.color.Color;

public class Entity implements IEntity {
	protected float mX, mY, mInitialX, mInitialY;
	protected float mRotation, mScaleX = 1, mScaleY = 1;
	protected float mRotationCenterX = Float.NaN, mRotationCenterY = Float.NaN, mScaleCenterX = Float.NaN, mScaleCenterY = Float.NaN;
	protected float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	protected boolean mVisible = true, mIgnoreUpdate;
	protected int mZIndex;
	protected IEntity mParent;
	protected final List<IEntity> mChildren = new ArrayList<>();
	private final List<IUpdateHandler> handlers = new ArrayList<>();
	private final List<IEntityModifier> modifiers = new ArrayList<>();

	public Entity() { this(0, 0); }
	public Entity(float x, float y) { mX = mInitialX = x; mY = mInitialY = y; }

	public float getX() { return mX; }
	public float getY() { return mY; }
	public float getInitialX() { return mInitialX; }
	public void setX(float x) { mX = x; }
	public void setY(float y) { mY = y; }
	public void setPosition(float x, float y) { mX = x; mY = y; }
	public void setPosition(IEntity other) { setPosition(other.getX(), other.getY()); }
	public float getRotation() { return mRotation; }
	public void setRotation(float degrees) { mRotation = degrees; }
	public void setRotationCenter(float x, float y) { mRotationCenterX = x; mRotationCenterY = y; }
	public float getScaleX() { return mScaleX; }
	public void setScale(float s) { mScaleX = mScaleY = s; }
	public void setScaleX(float s) { mScaleX = s; }
	public void setScaleY(float s) { mScaleY = s; }
	public void setScaleCenter(float x, float y) { mScaleCenterX = x; mScaleCenterY = y; }
	public boolean isVisible() { return mVisible; }
	public void setVisible(boolean visible) { mVisible = visible; }
	public void setIgnoreUpdate(boolean ignore) { mIgnoreUpdate = ignore; }
	public float getAlpha() { return mAlpha; }
	public void setAlpha(float alpha) { mAlpha = alpha; }
	public float getGreen() { return mGreen; }
	public void setColor(float r, float g, float b) { mRed = r; mGreen = g; mBlue = b; }
	public void setColor(Color c) { setColor(c.getRed(), c.getGreen(), c.getBlue()); mAlpha = c.getAlpha(); }
	public int getZIndex() { return mZIndex; }
	public void setZIndex(int z) { mZIndex = z; }
	public IEntity getParent() { return mParent; }
	public void setParent(IEntity parent) { mParent = parent; }

	/** Default rotation/scale centre: the middle of the entity's size (0,0 for a plain entity). */
	protected float getCenterWidth() { return 0; }
	protected float getCenterHeight() { return 0; }

	public void attachChild(IEntity child) {
		if (child.getParent() != null) throw new IllegalStateException("entity already has a parent");
		mChildren.add(child);
		child.setParent(this);
	}
	public boolean detachChild(IEntity child) {
		if (!mChildren.remove(child)) return false;
		child.setParent(null);
		return true;
	}
	public boolean detachSelf() { return mParent != null && mParent.detachChild(this); }
	public void detachChildren() { for (IEntity c : new ArrayList<>(mChildren)) detachChild(c); }
	public int getChildCount() { return mChildren.size(); }
	public IEntity getChildByIndex(int i) { return mChildren.get(i); }
	public void sortChildren() { mChildren.sort(Comparator.comparingInt(IEntity::getZIndex)); } // List.sort is stable

	public void registerUpdateHandler(IUpdateHandler h) { handlers.add(h); }
	public boolean unregisterUpdateHandler(IUpdateHandler h) { return handlers.remove(h); }
	public void clearUpdateHandlers() { handlers.clear(); }
	public void registerEntityModifier(IEntityModifier m) { modifiers.add(m); }
	public boolean unregisterEntityModifier(IEntityModifier m) { return modifiers.remove(m); }
	public void clearEntityModifiers() { modifiers.clear(); }

	public void onUpdate(float seconds) { if (!mIgnoreUpdate) onManagedUpdate(seconds); }

	/** Handlers, then modifiers (finished ones with auto-unregister are removed), then own work (subclasses), then children. */
	protected void onManagedUpdate(float seconds) {
		// Update handlers run before entity modifiers here. AndEngine's Entity steps its entity
		// modifiers first, so in this stub a handler sees positions from before this step's
		// modifiers have moved the entity.
		for (IUpdateHandler h : handlers.toArray(new IUpdateHandler[0])) if (handlers.contains(h)) h.onUpdate(seconds);
		for (IEntityModifier m : modifiers.toArray(new IEntityModifier[0])) {
			if (!modifiers.contains(m)) continue;
			m.onUpdate(seconds, this);
			if (m.isFinished() && m.isAutoUnregisterWhenFinished()) modifiers.remove(m);
		}
		onOwnUpdate(seconds);
		for (IEntity c : mChildren.toArray(new IEntity[0])) if (c.getParent() == this) c.onUpdate(seconds);
	}
	protected void onOwnUpdate(float seconds) { }

	/** Local (0..w,0..h) to parent coordinates. */
	public AffineTransform getLocalTransform() {
		AffineTransform t = AffineTransform.getTranslateInstance(mX, mY);
		if (mRotation != 0) {
			t.rotate(Math.toRadians(mRotation), Float.isNaN(mRotationCenterX) ? getCenterWidth() / 2 : mRotationCenterX,
					Float.isNaN(mRotationCenterY) ? getCenterHeight() / 2 : mRotationCenterY);
		}
		if (mScaleX != 1 || mScaleY != 1) {
			float cx = Float.isNaN(mScaleCenterX) ? getCenterWidth() / 2 : mScaleCenterX;
			float cy = Float.isNaN(mScaleCenterY) ? getCenterHeight() / 2 : mScaleCenterY;
			t.translate(cx, cy);
			t.scale(mScaleX, mScaleY);
			t.translate(-cx, -cy);
		}
		return t;
	}
	/** Local to scene (root) coordinates. */
	public AffineTransform getSceneTransform() {
		AffineTransform t = mParent == null ? new AffineTransform() : mParent.getSceneTransform();
		t.concatenate(getLocalTransform());
		return t;
	}
	public float[] convertLocalToSceneCoordinates(float x, float y) {
		float[] p = { x, y };
		getSceneTransform().transform(p, 0, p, 0, 1);
		return p;
	}
	public float[] convertSceneToLocalCoordinates(float x, float y) {
		double[] p = { x, y };
		try { getSceneTransform().inverseTransform(p, 0, p, 0, 1); } catch (java.awt.geom.NoninvertibleTransformException e) { p[0] = p[1] = Double.NaN; }
		return new float[] { (float) p[0], (float) p[1] };
	}

	/** Draws this entity and its children; invisible entities and their children are skipped. */
	public void render(Graphics2D g) {
		if (!mVisible) return;
		AffineTransform saved = g.getTransform();
		g.transform(getLocalTransform());
		IEntity[] kids = mChildren.toArray(new IEntity[0]);
		int i = 0;
		for (; i < kids.length && kids[i].getZIndex() < 0; i++) kids[i].render(g);
		Composite c = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, mAlpha))));
		draw(g);
		g.setComposite(c);
		for (; i < kids.length; i++) kids[i].render(g);
		g.setTransform(saved);
	}
	/** Own content in local coordinates; the entity itself has none. */
	protected void draw(Graphics2D g) { }
}
