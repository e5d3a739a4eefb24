/* Stand-in for AndEngine's IEntity, written from the game's calls: the scene-graph node interface. */
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;

/**
 * Drawing and scene transforms use java.awt here; AndEngine's entities draw with OpenGL ES
 * instead.
 */
public interface IEntity {
	void onUpdate(float seconds);
	float getX();
	float getY();
	void setPosition(float x, float y);
	void setPosition(IEntity other);
	float getRotation();
	void setRotation(float degrees);
	boolean isVisible();
	void setVisible(boolean visible);
	float getAlpha();
	void setAlpha(float alpha);
	int getZIndex();
	void setZIndex(int z);
	IEntity getParent();
	void setParent(IEntity parent);
	void attachChild(IEntity child);
	boolean detachChild(IEntity child);
	boolean detachSelf();
	void sortChildren();
	void registerUpdateHandler(IUpdateHandler handler);
	void clearUpdateHandlers();
	void registerEntityModifier(IEntityModifier modifier);
	void clearEntityModifiers();
	java.awt.geom.AffineTransform getSceneTransform();
	void render(java.awt.Graphics2D g);
}
