/*
 * Plays the ending: a background, a text sprite that scrolls up, and a black rectangle over both
 * that fades out and later back in. loadResource must run before createScene, which reads menumap,
 * and createScene must run before run, which fades blackfg. run starts the finish track from its
 * beginning and fades the cover out over 6 seconds. Only after that fade does the timer start
 * moving the text. Once the text has left the top, the cover fades in again and the menu scene
 * replaces this one.
 */
package com.seltavex.neiht.scene;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.gamestate.exception.GameStateExeption;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class FinishScene extends KageScene implements GameConstants {
	Rectangle blackfg;
	TMXTiledMap menumap;
	Sprite finishtext;
	/**
	 * Set when the opening fade ends; the timer moves the text only while this is true.
	 */
	boolean runtext = false;

	public FinishScene(final MainActivity activity) {
		super(activity);
	}

	@Override
	protected void initComponents() {
	}

	public void loadResource() {
		((TMXTiledMap) activity.getKageResources().get("figures.tmx")).unloadAll();
		menumap = (TMXTiledMap) activity.getKageResources().get("menugame.tmx");
	}

	public void run() {
		activity.getMusic().turnMusic("finishmusic.ogg", true);
		blackfg.registerEntityModifier(new AlphaModifier(6 / 1, 1, 0,
				new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						runtext = true;
					}
				}));
	}

	@Override
	public Scene createScene() {
		Sprite bg = new Sprite(0, 0,
				PipoUtils.getTextureRegion(menumap, "finishbg"),
				activity.getVertexBufferObjectManager());
		scene.attachChild(bg);

		createText();

		// Attached last so it draws over bg and finishtext, hiding both until the fade in run
		// lowers its alpha from 1.
		blackfg = new Rectangle(0, 0, 800, 480,
				activity.getVertexBufferObjectManager());
		scene.attachChild(blackfg);
		blackfg.setColor(Color.BLACK);

		scene.sortChildren();
		// Ticks every 0.01 s and moves the text up 0.25 units per tick.
		scene.registerUpdateHandler(new TimerHandler(1 / 100f, true,
				new ITimerCallback() {

					// Makes sure the closing fade, and with it the menu switch, is registered only
					// once. Without it, every later tick would add another fade.
					boolean flag = false;

					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						if (runtext) {
							finishtext.setPosition(finishtext.getX(),
									finishtext.getY() - 0.25f);
							if (finishtext.getY() + finishtext.getHeight() < 0
									&& !flag) {
								flag = true;
								blackfg.registerEntityModifier(new AlphaModifier(
										6 / 1, 0, 1,
										new IEntityModifier.IEntityModifierListener() {

											@Override
											public void onModifierStarted(
													IModifier<IEntity> pModifier,
													IEntity pItem) {
											}

											@Override
											public void onModifierFinished(
													IModifier<IEntity> pModifier,
													IEntity pItem) {
												// The switch is queued for the update thread because
												// this callback fires in the middle of updating
												// blackfg's modifiers.
												activity.runOnUpdateThread(new Runnable() {
													@Override
													public void run() {
														try {
															MenuGame menuGame = new MenuGame(
																	activity);
															menuGame.loadResource();
															menuGame.createScene();
															activity.setMenuScene(menuGame);
															activity.setState(GameState.MENUVIEW);
														} catch (GameStateExeption e) {
															e.printStackTrace();
														}
													}
												});
											}
										}));
							}
						}
					}
				}));
		return scene;
	}

	private void createText() {
		TMXObject object = PipoUtils.getObjectGroup(menumap, "finishtext")
				.getTMXObjects().get(0);
		ITextureRegion region = PipoUtils.getTextureRegion(menumap, "finishtext");
		// The TMX object's y marks the text's bottom edge. With y 500 and a region 300 high, the
		// sprite's top starts at 200, and the text counts as gone once its top passes -300.
		finishtext = new Sprite(object.getX(), object.getY()
				- region.getHeight(), region,
				activity.getVertexBufferObjectManager());
		scene.attachChild(finishtext);
		finishtext.setVisible(true);
	}

}
