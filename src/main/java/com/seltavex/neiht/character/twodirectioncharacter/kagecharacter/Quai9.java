/*
 * Drives an enemy that sits until the player comes within 400 px horizontally. After that, a 0.01
 * s timer picks a state on each tick from where the player is: sit when the vertical gap is 150 px
 * or more, attack within 150 px, otherwise run the way it faces. While attacking, it launches a
 * pool of five bullets one by one, and each bullet flies a cubic Bézier arc driven by its own
 * timer. FlipHandler turns the enemy toward the player and kills the player on close contact, and
 * hits flash the sprite red.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class Quai9 extends Enemy {


	private static final int RUNNING=0;
	private static final int ATTACKING = 1;
	private static final int SITTING = 2;

	/**
	 * Six 50 ms frames for run tiles 0 to 5; tile 6 is the stopped pose and the last tile is the
	 * sitting pose set at start.
	 */
	private static final long[] runduration = {50, 50, 50, 50, 50,50};

	private static final float VELOCITY = 6;

	private AnimatedSprite animatedSprite;

	/**
	 * Fixed pool of five bullets created once; a bullet can be fired again only after its flight
	 * ends and it is hidden.
	 */
	private DanQuai9[] danQuai9s;

	private int state;

	float attackedDuration = 0;


	public Quai9(final TMXTiledMap characterMap, final float X,
			final float Y, final PhysicsWorld world,
			final BaseGameActivity activity, final Scene cScene,
			boolean isCameraUpdated, short categorybit, short maskbit,
			short groupindex) {
		super(characterMap, X, Y, world, activity, cScene, isCameraUpdated, categorybit, maskbit, groupindex);
	}
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		this.mainSprite.setVisible(true);
		this.animatedSprite = ((AnimatedSprite)this.mainSprite);
		// Freezing on the last tile shows the sitting pose until the first run animation starts.
		this.animatedSprite.stopAnimation(this.animatedSprite.getTileCount()-1);

		this.state = SITTING;
		this.health = 2;
		this.direction = -1;
		this.danQuai9s = new DanQuai9[5];
		ITextureRegion danregion = PipoUtils.getTextureRegion(this.characterMap, "danquai4");
		// Each bullet attaches itself to the enemy sprite's parent, so the sprite must already be
		// attached when this runs.
		for(int i=0; i<this.danQuai9s.length; i++){
			this.danQuai9s[i] = new DanQuai9(danregion);
		}
		this.mainSprite.registerUpdateHandler(new FlipHandler());
		this.mainSprite.registerUpdateHandler(new TimerHandler(0.01f,true,new Quai9CallBack()));
		this.mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,new ITimerCallback() {
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0) {
					if(flag)
						mainSprite.setColor(1, 0, 0);
					else
						mainSprite.setColor(1, 1, 1);
					flag = flag?false:true;
					attackedDuration-=0.1f;
				} else{
					flag = true;
					mainSprite.setColor(1, 1, 1);
				}
			}
		}));

	}
	@Override
	public void receiveSignal(int signalType) {

	}

	private final class DanQuai9{

		//Đường cong bézier
		float mX1, mY1; // điểm bắt đầu
		/**
		 * Inner control points: the arc heads toward them but does not pass through them, which
		 * makes it rise before it drops to point 4.
		 */
		float mX2, mY2;
		float mX3, mY3;
		float mX4, mY4; //điểm kết thúc

		//số điểm đạn đi qua
		private final static float MAXPOINT = 200;

		//độ sai lệch
		private static final float offset = 1/MAXPOINT;

		/**
		 * Counts points drawn so far; t tracks currentPoint/200, up to float drift.
		 */
		private int currentPoint = 0;
		private float t = 0, pX, pY;


		private Sprite danSprite;

		public DanQuai9(ITextureRegion danregion) {
			// Parked off-screen at (-100, -100) and hidden until fired.
			this.danSprite = new Sprite(-100, -100, danregion, activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(this.danSprite);
			this.danSprite.setVisible(false);
			this.danSprite.setScale(0.5f);
			this.danSprite.registerUpdateHandler(new DanQuai9Handler());
			this.danSprite.registerUpdateHandler(new TimerHandler(0.01f, true,new DanQuai9CallBack()));
		}

		public void fire(boolean isRandomed){
			// Firing a bullet that is still in flight does nothing.
			if(!this.danSprite.isVisible()){
				this.danSprite.setVisible(true);
				refreshPoint(isRandomed);
			}
		}

		public void refreshPoint(boolean isRandomed){
			if(isRandomed){
				// Short arc for even shots: points 20, 40, 60 and 100 px ahead in the facing
				// direction, inner points 250 px above the enemy, ending 240 px below the camera's
				// center.
				this.mX1 = mainSprite.getX()+(direction==-1?-1:1)*20; this.mY1 = mainSprite.getY()-20;
				this.mX2 = mainSprite.getX()+(direction==-1?-1:1)*40; this.mY2 = mainSprite.getY()-250;
				this.mX3 = mainSprite.getX()+(direction==-1?-1:1)*60; this.mY3 = mainSprite.getY()-250;
				this.mX4 = mainSprite.getX()+(direction==-1?-1:1)*100; this.mY4 = activity.getEngine().getCamera().getCenterY()+240;
			}else{
				// Long arc for odd shots: ends 300 px ahead, with inner points 300 px above the
				// enemy.
				this.mX1 = mainSprite.getX()+(direction==-1?-1:1)*20; this.mY1 = mainSprite.getY()-20;
				this.mX2 = mainSprite.getX()+(direction==-1?-1:1)*100; this.mY2 = mainSprite.getY()-300;
				this.mX3 = mainSprite.getX()+(direction==-1?-1:1)*250; this.mY3 = mainSprite.getY()-300;
				this.mX4 = mainSprite.getX()+(direction==-1?-1:1)*300; this.mY4 = activity.getEngine().getCamera().getCenterY()+240;
			}

		}

		public void move(){
			// Cubic Bézier weights are (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and t^3. At t = 0.5 they are
			// 0.125, 0.375, 0.375 and 0.125, so a short arc facing left from x = 500 gives x =
			// 0.125*480 + 0.375*460 + 0.375*440 + 0.125*400 = 447.5.
			if(this.currentPoint<MAXPOINT){
				float u = 1-this.t;
				float tt = this.t*this.t;
				float uu = u*u;
				float uuu = uu*u;
				float ttt = tt*this.t;

				float ut3 = 3*uu*this.t;
				float utt3 = 3*u*tt;
				this.pX = uuu*this.mX1+ut3*this.mX2+utt3*this.mX3+ttt*this.mX4;
				this.pY = uuu*this.mY1+ut3*this.mY2+utt3*this.mY3+ttt*this.mY4;

				this.danSprite.setPosition(this.pX, this.pY);
				this.t+=offset;
				this.currentPoint++;
			}else{
				// After 200 points the bullet is hidden and rewound, which makes it available to
				// fire() again.
				this.currentPoint = 0;
				this.t = 0; //reset lại thời gian.
				this.danSprite.setVisible(false);
				this.danSprite.setPosition(-100, -100); //vi tri qui uoc
			}
		}

		private final class DanQuai9Handler implements IUpdateHandler{
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(danSprite.isVisible()){
					// Only a visible bullet can hurt: box overlap and then centers within 20 px
					// cost the player 2.
					if(danSprite.collidesWith(maincharacter.getMainSprite())){
						if(PipoUtils.getDistance(danSprite.getX()+danSprite.getWidth()/2, danSprite.getY()+danSprite.getHeight()/2,
								maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2,
								maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2)<=20){
							maincharacter.die(2);
						}
					}
				}
			}

		}

		private final class DanQuai9CallBack implements ITimerCallback {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(danSprite.isVisible()){
					// One curve point per tick, so a full flight takes 200 ticks.
					move();
				}
			}
		}
	}

	private final class FlipHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if(PlayState.PLAY.isActive()){
				// Facing is reconsidered only when the centers are within 100 px horizontally, and
				// the 45 px margin stops it turning back and forth when the two are nearly
				// aligned.
				if(Math.abs((mainSprite.getX()+mainSprite.getWidth()/2)
						- maincharacter.getMainSprite().getX()-maincharacter.getMainSprite().getWidth()/2)<=100){
					if (maincharacter.getMainSprite().getX()-mainSprite.getX()>=45 && direction==-1){
						direction=1;
					}else if (mainSprite.getX()-maincharacter.getMainSprite().getX()>=45 && direction==1){
						direction=-1;
					}
					mainSprite.setFlippedHorizontal(!(direction==-1));
				}
				// Contact kill: box overlap plus centers within 40 px.
				if(mainSprite.collidesWith(maincharacter.getMainSprite())){
					if(PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2,
							maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2,
							maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2)<=40){
						maincharacter.die();
					}
				}
			}
		}
	}

	private final class Quai9CallBack implements ITimerCallback {

		/**
		 * count advances once per tick during an attack; fire indexes the next bullet to launch.
		 */
		int count = 0;
		int fire = 0;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {

			if(PlayState.PLAY.isActive()){
				if(!isActive){
					if(Math.abs(maincharacter.getMainSprite().getX()-mainSprite.getX())<=400){
						isActive = true;
					}
				}else{
					if(state==ATTACKING){
						this.count++;
						// An attack lasts (5 + 5) * 40 = 400 ticks: shots go out at ticks 40, 80,
						// 120, 160 and 200, then the enemy waits until it sits again. The state is
						// not re-evaluated until the attack ends.
						if(this.count>(danQuai9s.length+5)*40){
							this.count = 0;
							this.fire = 0;
							state = SITTING;
						}else if(this.count%40==0&&fire<danQuai9s.length){
							attack(fire);
							fire++;
						}
					}else{
						float disY = Math.abs((maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2)
								- (mainSprite.getY()+mainSprite.getHeight()/2));
						float distance = PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2,
								maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2,
								maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2);
						// The vertical test wins over distance. A player 100 px across and 160 px
						// up is about 189 px away and makes it sit; at 100 across and 50 up, about
						// 112 px, it attacks.
						if(disY>=150){
							state = SITTING;
							stop();
						}else if(distance<=150){
							state = ATTACKING;
						}else{
							state = RUNNING;
							if(direction==-1)
								moveleft();
							else
								moveright();

						}
					}
				}
			}

		}

	}
	public void attack(int fire) {
		this.animatedSprite.stopAnimation(6);
		this.body.setLinearVelocity(0, 0);
		// Even shot indices take the short arc and odd ones the long arc.
		this.danQuai9s[fire].fire(fire%2==0);
	}
	@Override
	public void stop() {
		this.animatedSprite.stopAnimation(6);
		this.body.setLinearVelocity(0, 0);
	}

	@Override
	public void moveleft() {
		if(!this.animatedSprite.isAnimationRunning()){
			this.animatedSprite.animate(runduration, 0, 5, true);
		}
		// Vertical speed is set to 0 on every call, overriding whatever gravity added since the
		// last tick.
		this.body.setLinearVelocity(-VELOCITY, 0);
	}

	@Override
	public void moveright() {
		if(!this.animatedSprite.isAnimationRunning()){
			this.animatedSprite.animate(runduration, 0, 5, true);
		}
		this.body.setLinearVelocity(VELOCITY, 0);
	}

	@Override
	public void die(int lost) {
		this.health -= lost;
		this.die();
	}

	@Override
	public void die() {
		// Every hit adds 0.2 s of flashing; the explosion sound plays only at 0 health or below.
		super.die();
		attackedDuration+=0.2f;
		if(this.health<=0){
			activity.getMusic().turnSound("explosion.ogg");
		}
	}


}
