/* Stand-in for AndEngine's IShape, written from the game's calls: an entity that can collide and be touched. */
package org.andengine.entity.shape;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;

public interface IShape extends IEntity, ITouchArea {
	boolean collidesWith(IShape other);
}
