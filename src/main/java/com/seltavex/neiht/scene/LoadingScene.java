/*
 * An empty scene used as a timer: runAfter runs a task once a delay has passed on this scene.
 */
package com.seltavex.neiht.scene;

import com.seltavex.neiht.MainActivity;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.util.modifier.IModifier;

public class LoadingScene extends KageScene {
	public LoadingScene(final MainActivity activity) {
		super(activity);
	}

	@Override
	protected void initComponents() {
	}

	public void loadResource() {
	}

	@Override
	public Scene createScene() {
		return scene;
	}

	/**
	 * The delay counts only while this scene is being updated, and run executes on the update
	 * thread inside the modifier's update. Each call adds its own modifier.
	 */
	public void runAfter(float second, final Runnable run) {
		scene.registerEntityModifier(new DelayModifier(second,
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						run.run();
					}
				}));

	}

}
