/*
 * Drives the title menu: a blinking touch prompt over a background, then, after the first touch,
 * buttons for new game, continue, options, more games and a sound toggle. The shared menuState
 * field gates every button callback, so only buttons matching the current state show and react,
 * and moving to OPTION or PLAY hides the rest. Options mounts a HUD holding the sound toggle and
 * dims the scene through blackbg, and unsethud undoes that. Starting or continuing sets PLAY and
 * fades blackfg to black. postplay then swaps to a loading scene and builds the game scene for the
 * saved map on the update thread.
 */
package com.seltavex.neiht.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gnoud.control.PipoButton;
import com.gnoud.control.PipoButton.IButtonAction;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.R;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.gamestate.exception.GameStateExeption;
import com.seltavex.neiht.music.KageMusic;

import java.util.Hashtable;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class MenuGame extends KageScene implements GameConstants {
	/**
	 * States of the menu, read by each button callback to decide whether it shows and responds.
	 */
	public enum MenuState {
		TOUCHSCREEN, VIEWMENU, OPTION, PLAY, DELAY,
	}

	/**
	 * Menu map set in loadResource; it supplies the texture regions, the placement objects and the
	 * "area" group that sizes each button.
	 */
	TMXTiledMap menumap;
	private Sprite logo;
	private Sprite touchscreen;
	/**
	 * Starts at TOUCHSCREEN so the prompt blinks until the first touch; PLAY is set before the
	 * fade so no menu button reacts again.
	 */
	private MenuState menuState = MenuState.TOUCHSCREEN;

	/**
	 * Created in createSoundButton and set as the camera HUD only while the options view is open.
	 */
	HUD hud;

	/**
	 * Rows shown in the more-games dialog; the tapped row index also selects from gameCodes, so
	 * both arrays must keep the same length and order.
	 */
	String[] games = { "Contra 4 - Game Kinh Điển",
			"7 Viên ngọc rồng - Nhập Vai Đối Kháng",
			"Super Mario - Giải Cứu Công Chúa",
			"Nông Trại Vui Vẻ - Pi và Po" };
	String[] gameCodes = { "contra", "dragonball", "mario", "happyfarm" };

	public MenuGame(MainActivity activity) {
		super(activity);
		// Binding on down and move keeps a touch routed to the area it started in, even when the
		// finger slides off that area.
		scene.setTouchAreaBindingOnActionMoveEnabled(true);
		scene.setTouchAreaBindingOnActionDownEnabled(true);
	}

	public MenuState getMenuState() {
		return menuState;
	}

	@Override
	protected void initComponents() {

	}

	@Override
	public void loadResource() {
		((TMXTiledMap) activity.getKageResources().get("figures.tmx"))
				.unloadAll();
		menumap = (TMXTiledMap) activity.getKageResources().get("menugame.tmx");
	}

	@Override
	public Scene createScene() {
		scene.setBackground(new SpriteBackground(new Sprite(0, 0,
				PipoUtils.getTextureRegion(menumap, "menubackground"),
				activity.getVertexBufferObjectManager())));
		// Full-screen 800 by 480 dimming layer, transparent at first; the options button fades it
		// to 0.75 alpha and unsethud fades it back to 0. It is attached before the logo and
		// prompt, so it draws beneath them.
		blackbg = new Rectangle(0, 0, 800, 480,
				activity.getVertexBufferObjectManager());
		scene.attachChild(blackbg);
		blackbg.setColor(Color.BLACK);
		blackbg.setAlpha(0);

		createLogo();
		createTouch();

		// Fade-to-black cover used by play; zIndex 10 together with the sortChildren call below
		// puts it above every child attached so far.
		blackfg = new Rectangle(0, 0, 800, 480,
				activity.getVertexBufferObjectManager());
		scene.attachChild(blackfg);
		blackfg.setColor(Color.BLACK);
		blackfg.setAlpha(0);
		blackfg.setZIndex(10);

		scene.sortChildren();
		activity.getMusic().turnMusic("finishmusic.ogg", false);
		return scene;
	}

	private void createTouch() {
		TMXObject touchscreenobject = PipoUtils.getObjectGroup(menumap,
				"touchscreen").getTMXObjects().get(0);
		ITextureRegion touchscreenregion = PipoUtils.getTextureRegion(menumap,
				"touchscreen");
		// The TMX object's y marks the sprite's bottom edge, so the region height is subtracted:
		// an object at y 300 with a 40-pixel-high region puts the sprite's top at 260.
		touchscreen = new Sprite(touchscreenobject.getX(),
				touchscreenobject.getY() - touchscreenregion.getHeight(),
				touchscreenregion, activity.getVertexBufferObjectManager());
		scene.attachChild(touchscreen);
		// Runs every 0.01 s and steps alpha by 0.01, so one fade from 1 down to 0 takes 100 ticks
		// and the way back another 100; once the state leaves TOUCHSCREEN it only hides the
		// prompt.
		touchscreen.registerUpdateHandler(new TimerHandler(0.01f, true,
				new ITimerCallback() {
					boolean fadingOut = true;

					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						if (menuState == MenuState.TOUCHSCREEN) {
							float alpha = touchscreen.getAlpha();
							if (fadingOut) {
								alpha -= 0.01f;
								if (alpha <= 0.0f) {
									alpha = 0.0f;
									fadingOut = false;
								}
							} else {
								alpha += 0.01f;
								if (alpha >= 1.0f) {
									alpha = 1.0f;
									fadingOut = true;
								}
							}
							touchscreen.setAlpha(alpha);
						} else {
							touchscreen.setVisible(false);
						}
					}
				}));
		// Invisible full-screen touch area: the first down or move event anywhere on screen opens
		// the menu.
		Rectangle toucharea = new Rectangle(0, 0, 800, 480,
				activity.getVertexBufferObjectManager()) {

			boolean flag = true;

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				switch (pSceneTouchEvent.getAction()) {
				case TouchEvent.ACTION_DOWN:
				case TouchEvent.ACTION_MOVE:
					// The flag and the unregister call together keep the menu buttons from being
					// built twice, even if events already queued for this area still arrive.
					if (flag) {
						flag = false;
						scene.unregisterTouchArea(this);
						menuState = MenuState.VIEWMENU;
						logo.setVisible(false);
						touchscreen.setVisible(false);

						// The sound button is built in the same call because it creates hud, which
						// the options button sets on the camera when clicked.
						createNewGameButton();
						createContinueButton();
						createOptionsButton();
						createMoregamesButton();
						createSoundButton();
					}

					break;
				default:
					break;
				}
				// Returns true for every action, so the touch is consumed here.
				return true;
			}
		};
		toucharea.setVisible(false);
		scene.registerTouchArea(toucharea);

	}

	private void createLogo() {
		// Positions the logo from the "logo" object using the same bottom-edge rule as the prompt.
		TMXObject logoobject = PipoUtils.getObjectGroup(menumap, "logo")
				.getTMXObjects().get(0);
		ITextureRegion logoregion = PipoUtils.getTextureRegion(menumap,
				"kagelogo");
		logo = new Sprite(logoobject.getX(), logoobject.getY()
				- logoregion.getHeight(), logoregion,
				activity.getVertexBufferObjectManager());
		scene.attachChild(logo);
	}

	private void createSoundButton() {
		// The sound toggle lives in its own HUD rather than in the scene, so it appears above the
		// dimmed menu only while options has the HUD mounted.
		hud = new HUD();
		hud.setTouchAreaBindingOnActionDownEnabled(true);
		hud.setTouchAreaBindingOnActionMoveEnabled(true);

		TMXObject soundobject = PipoUtils.getObjectGroup(menumap, "sound")
				.getTMXObjects().get(0);

		TMXObject soundarea = PipoUtils.getObject(
				PipoUtils.getObjectGroup(menumap, "area"), "sound");
		ITextureRegion soundregion = PipoUtils.getTextureRegion(menumap,
				"sound");
		Sprite soundsprite = new Sprite(soundobject.getX(),
				soundobject.getY() - soundregion.getHeight(), soundregion,
				activity.getVertexBufferObjectManager());
		ITextureRegion onregion = PipoUtils.getTextureRegion(menumap, "on");
		ITextureRegion offregion = PipoUtils.getTextureRegion(menumap, "off");
		// The on and off labels share one spot, 20 pixels right of the sound label's right edge;
		// the callback shows only one at a time.
		Sprite onsprite = new Sprite(soundsprite.getX()
				+ soundsprite.getWidth() + 20, soundsprite.getY(), onregion,
				activity.getVertexBufferObjectManager());
		Sprite offsprite = new Sprite(soundsprite.getX()
				+ soundsprite.getWidth() + 20, soundsprite.getY(), offregion,
				activity.getVertexBufferObjectManager());
		Rectangle rectangle = new Rectangle(soundarea.getX(), soundarea.getY(),
				soundarea.getWidth(), soundarea.getHeight(),
				activity.getVertexBufferObjectManager());
		hud.attachChild(soundsprite);
		hud.attachChild(onsprite);
		hud.attachChild(offsprite);
		onsprite.setVisible(false);
		offsprite.setVisible(false);
		// All three stay hidden until the callback runs in OPTION.
		soundsprite.setVisible(false);

		PipoButton button = new PipoButton(soundarea.getX(), soundarea.getY(),
				soundarea.getWidth(), soundarea.getHeight(), 0.05f, activity,
				new IButtonAction() {
					boolean pressed = false;

					@Override
					public void action(Hashtable<String, Rectangle> hasrec,
							Hashtable<String, Sprite> hassprite,
							float pseconds, float touchX, float touchY) {
						if (menuState == MenuState.OPTION) {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(true);
							}
							// A call with both coordinates at zero counts as no finger down and
							// only clears the latch. The toggle therefore fires on press, once per
							// touch, unlike the menu buttons, which fire on release.
							if (touchX == 0 && touchY == 0) {
								if (pressed) {
									pressed = false;
								}
							} else if (!pressed) {
								pressed = true;
								// The state flips between on and off. The slash sound
								// plays only when switching on.
								activity.getMusic().setState(
										activity.getMusic().getState() == KageMusic.MUSICON ? KageMusic.MUSICOFF
												: KageMusic.MUSICON);
								if (activity.getMusic().getState() == KageMusic.MUSICON) {
									activity.getMusic().turnSound(
											"swordslash.ogg");
								}
							}
							// Runs on every call in OPTION, so the on/off label always matches the
							// music state, including the first time options opens.
							if (activity.getMusic().getState() == KageMusic.MUSICON) {
								hassprite.get("off").setVisible(false);
								hassprite.get("on").setVisible(true);
							} else {
								hassprite.get("off").setVisible(true);
								hassprite.get("on").setVisible(false);
							}
						} else {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(false);
							}
						}
					}
				});
		button.attachTo(hud);
		button.addSprite("sound", soundsprite);
		button.addSprite("on", onsprite);
		button.addSprite("off", offsprite);
		button.addRectanle("sound", rectangle);

		ITextureRegion logoregion = PipoUtils.getTextureRegion(menumap,
				"kagelogo");
		// A second logo, centred horizontally on the 800-pixel screen: a 300-pixel-wide region
		// gives x = 400 - 150 = 250.
		Sprite logo = new Sprite(400 - logoregion.getWidth() / 2, 20,
				logoregion, activity.getVertexBufferObjectManager());
		hud.attachChild(logo);

	}

	/**
	 * Builds the more-games button from its placement object and its area entry; it fires on
	 * release, as the continue and new-game buttons do.
	 */
	private void createMoregamesButton() {

		TMXObject moregamesobject = PipoUtils.getObjectGroup(menumap,
				"moregames").getTMXObjects().get(0);

		TMXObject moregamesarea = PipoUtils.getObject(
				PipoUtils.getObjectGroup(menumap, "area"), "moregames");

		ITextureRegion moregamesregion = PipoUtils.getTextureRegion(menumap,
				"moregamesen");

		Sprite moregamessprite = new Sprite(moregamesobject.getX(),
				moregamesobject.getY() - moregamesregion.getHeight(),
				moregamesregion, activity.getVertexBufferObjectManager());

		Rectangle moregamesrectangle = new Rectangle(moregamesarea.getX(),
				moregamesarea.getY(), moregamesarea.getWidth(),
				moregamesarea.getHeight(),
				activity.getVertexBufferObjectManager());

		scene.attachChild(moregamessprite);

		PipoButton button = new PipoButton(moregamesarea.getX(),
				moregamesarea.getY(), moregamesarea.getWidth(),
				moregamesarea.getHeight(), 0.05f, activity,
				new IButtonAction() {
					boolean pressed = false;

					@Override
					public void action(Hashtable<String, Rectangle> hasrec,
							Hashtable<String, Sprite> hassprite,
							float pseconds, float touchX, float touchY) {
						if (menuState == MenuState.VIEWMENU) {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(true);
							}
							// A zero-zero call after a press counts as the release and opens the
							// games dialog once; the press itself only arms the latch.
							if (touchX == 0 && touchY == 0) {
								if (pressed) {
									createDialogMoreGame();
									pressed = false;

								}
							} else if (!pressed) {
								pressed = true;
							}

						} else {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(false);
							}
						}
					}
				});
		button.attachTo(scene);
		button.addSprite("moregamesen", moregamessprite);
		button.addRectanle("moregamesarea", moregamesrectangle);

	}

	Rectangle blackbg;
	Rectangle blackfg;

	/**
	 * Reverses the options button: removes the HUD, returns to VIEWMENU so the menu buttons show
	 * again, and fades the dim layer from 0.75 back to 0 over 0.7 s.
	 */
	public void unsethud() {
		activity.getCamera().setHUD(null);
		menuState = MenuState.VIEWMENU;
		blackbg.registerEntityModifier(new AlphaModifier(0.7f, 0.75f, 0));
	}

	private void createOptionsButton() {

		TMXObject optionsobject = PipoUtils.getObjectGroup(menumap, "options")
				.getTMXObjects().get(0);

		TMXObject optionsarea = PipoUtils.getObject(
				PipoUtils.getObjectGroup(menumap, "area"), "options");

		ITextureRegion optionsregion = PipoUtils.getTextureRegion(menumap,
				"optionsen");

		Sprite optionssprite = new Sprite(optionsobject.getX(),
				optionsobject.getY() - optionsregion.getHeight(),
				optionsregion, activity.getVertexBufferObjectManager());

		Rectangle optionsrectangle = new Rectangle(optionsarea.getX(),
				optionsarea.getY(), optionsarea.getWidth(),
				optionsarea.getHeight(), activity.getVertexBufferObjectManager());

		scene.attachChild(optionssprite);

		PipoButton button = new PipoButton(optionsarea.getX(),
				optionsarea.getY(), optionsarea.getWidth(),
				optionsarea.getHeight(), 0.05f, activity,
				new IButtonAction() {
					boolean pressed = false;

					@Override
					public void action(Hashtable<String, Rectangle> hasrec,
							Hashtable<String, Sprite> hassprite,
							float pseconds, float touchX, float touchY) {
						if (menuState == MenuState.VIEWMENU) {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(true);
							}
							if (touchX == 0 && touchY == 0) {
								if (pressed) {
									pressed = false;
									// In OPTION the four menu buttons hide, since each shows only
									// in VIEWMENU, and the HUD with the sound toggle takes over.
									menuState = MenuState.OPTION;
									activity.getCamera().setHUD(hud);
									// Dims the menu from alpha 0 to 0.75 over 0.7 s.
									blackbg.registerEntityModifier(new AlphaModifier(
											0.7f, 0, 0.75f));
								}
							} else if (!pressed) {
								pressed = true;
							}

						} else {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(false);
							}
						}
					}
				});
		button.attachTo(scene);
		button.addSprite("optionsen", optionssprite);
		button.addRectanle("optionsarea", optionsrectangle);

	}

	private void createContinueButton() {

		TMXObject continueobject = PipoUtils.getObjectGroup(menumap, "continue")
				.getTMXObjects().get(0);

		TMXObject continuearea = PipoUtils.getObject(
				PipoUtils.getObjectGroup(menumap, "area"), "continue");

		ITextureRegion continueregion = PipoUtils.getTextureRegion(menumap,
				"continueen");

		Sprite continuesprite = new Sprite(continueobject.getX(),
				continueobject.getY() - continueregion.getHeight(),
				continueregion, activity.getVertexBufferObjectManager());

		Rectangle continuerectangle = new Rectangle(continuearea.getX(),
				continuearea.getY(), continuearea.getWidth(),
				continuearea.getHeight(),
				activity.getVertexBufferObjectManager());

		scene.attachChild(continuesprite);

		PipoButton button = new PipoButton(continuearea.getX(),
				continuearea.getY(), continuearea.getWidth(),
				continuearea.getHeight(), 0.05f, activity,
				new IButtonAction() {
					boolean pressed = false;

					@Override
					public void action(Hashtable<String, Rectangle> hasrec,
							Hashtable<String, Sprite> hassprite,
							float pseconds, float touchX, float touchY) {
						if (menuState == MenuState.VIEWMENU) {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(true);
							}
							if (touchX == 0 && touchY == 0) {
								if (pressed) {
									pressed = false;
									continueGame();
								}
							} else if (!pressed) {
								pressed = true;
							}

						} else {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(false);
							}
						}
					}
				});
		button.attachTo(scene);
		button.addSprite("continueen", continuesprite);
		button.addRectanle("continuearea", continuerectangle);

	}

	public void postplay() {
		// Builds the loading scene on the calling thread and shows it before the heavier game
		// scene is built.
		final LoadingScene loadingScene = new LoadingScene(activity);
		loadingScene.loadResource();
		loadingScene.createScene();
		activity.setLoadingScene(loadingScene);

		try {
			activity.setState(GameState.LOADINGVIEW);
		} catch (GameStateExeption e) {
			// A refused state change is only printed; the update-thread work below still runs.
			e.printStackTrace();
		}

		// The game scene is built on the update thread for the map stored in SavedGame, then
		// handed to the activity.
		activity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				GameScene gameScene = new GameScene(activity,
						SavedGame.getInstance(activity).getMap());
				gameScene.loadResource();
				gameScene.createScene();
				activity.setGameScene(gameScene);
				// The switch to GAMEVIEW is scheduled 0.05 s later through the loading scene,
				// after the game scene has been set on the activity.
				loadingScene.runAfter(0.05f, new Runnable() {
					@Override
					public void run() {
						try {
							activity.setState(GameState.GAMEVIEW);
						} catch (GameStateExeption e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

	}

	public void play() {

		// Fades the black cover from alpha 0 to 1 over one second; postplay runs only when the
		// fade finishes.
		blackfg.registerEntityModifier(new AlphaModifier(1, 0, 1,
				new IEntityModifierListener() {

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						postplay();
					}
				}));

	}

	public void continueGame() {
		// PLAY is set first, so no menu button reacts while the fade runs.
		menuState = MenuState.PLAY;
		// Loads the stored weapon data instead of refreshing it, so play resumes whatever map
		// SavedGame holds.
		KageWeapon.load(activity);
		play();
	}

	public void startgame() {
		menuState = MenuState.PLAY;
		// A new game writes full life and health, refreshes the weapons and sets the map to the
		// first stage before play; postplay then reads that map back.
		SavedGame.getInstance(activity).saveLife(Kage.MAXLIFE);
		SavedGame.getInstance(activity).saveHealth(Kage.MAXHEALTH);
		KageWeapon.refresh(activity);
		SavedGame.getInstance(activity).saveMap(stages[0]);
		play();
	}

	public void checkstartgame() {
		// A save still on the first stage loses nothing, so the game starts at once; the
		// comparison ignores case.
		if (SavedGame.getInstance(activity).getMap().equalsIgnoreCase(
				stages[0])) {
			startgame();
		} else {
			// Any other saved map asks first. The dialog must be built on the UI thread, and it
			// cannot be cancelled, so Yes or No must be chosen.
			activity.runOnUiThread(new Runnable() {

				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(
							"Saved data will be lost, do you want to start new game ?")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// startgame goes back to the update thread because it
											// registers an entity modifier and writes game data.
											activity.runOnUpdateThread(new Runnable() {
												@Override
												public void run() {
													startgame();
												}
											});
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

		}
	}

	/**
	 * Its callback goes through checkstartgame, which either starts at once or asks for
	 * confirmation.
	 */
	public void createNewGameButton() {

		TMXObject newgameobject = PipoUtils.getObjectGroup(menumap, "newgame")
				.getTMXObjects().get(0);

		TMXObject newgamearea = PipoUtils.getObject(
				PipoUtils.getObjectGroup(menumap, "area"), "newgame");

		ITextureRegion newgameregion = PipoUtils.getTextureRegion(menumap,
				"newgameen");

		Sprite newgamesprite = new Sprite(newgameobject.getX(),
				newgameobject.getY() - newgameregion.getHeight(),
				newgameregion, activity.getVertexBufferObjectManager());

		Rectangle newgamerectangle = new Rectangle(newgamearea.getX(),
				newgamearea.getY(), newgamearea.getWidth(),
				newgamearea.getHeight(),
				activity.getVertexBufferObjectManager());

		scene.attachChild(newgamesprite);

		PipoButton newgamebutton = new PipoButton(newgamearea.getX(),
				newgamearea.getY(), newgamearea.getWidth(),
				newgamearea.getHeight(), 0.05f, activity,
				new IButtonAction() {
					boolean pressed = false;

					@Override
					public void action(Hashtable<String, Rectangle> hasrec,
							Hashtable<String, Sprite> hassprite,
							float pseconds, float touchX, float touchY) {
						if (menuState == MenuState.VIEWMENU) {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(true);
							}
							if (touchX == 0 && touchY == 0) {
								if (pressed) {
									pressed = false;
									checkstartgame();
								}
							} else if (!pressed) {
								pressed = true;
							}

						} else {
							for (Sprite sprite : hassprite.values()) {
								sprite.setVisible(false);
							}
						}
					}
				});
		newgamebutton.attachTo(scene);
		newgamebutton.addSprite("newgameen", newgamesprite);
		newgamebutton.addRectanle("newgamearea", newgamerectangle);
	}

	/**
	 * Lists the games; choosing one opens its store page, market_url followed by its code.
	 */
	public void createDialogMoreGame() {
		// Called from a button callback, so the dialog is built and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setItems(games, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row and indexes gameCodes directly; with the four
						// entries in each array, row 2 picks "mario".
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(activity.getString(R.string.market_url)
										+ gameCodes[which])));
					}
				});
				builder.create().show();
			}
		});
	}
}
