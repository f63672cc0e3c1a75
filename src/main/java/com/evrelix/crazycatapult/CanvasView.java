/*
 * Runs a side-scrolling catapult game on a SurfaceView. The outer view passes surface lifecycle,
 * focus and key events to an inner game thread, which owns all game state and draws every frame.
 * The thread's loop locks the canvas and, under the SurfaceHolder lock that setState, doStart and
 * setSurfaceSize also take, calls updateSystem for clocks and aiming, updatePhysics only in
 * RUNNING mode, and then doDraw. doDraw rebuilds the list of touchable buttons in screen pixels on
 * every frame, and doTouchEvent hit-tests that list, so a button can be pressed only after a frame
 * has drawn it. World objects (props and pickups, ammunition, balloon guards, dust effects,
 * floating scores) live in singly linked lists whose heads are thread fields, and new nodes are
 * normally pushed at the head. Status text reaches the UI thread only through Handler messages
 * that carry a text and a visibility.
 */
package com.evrelix.crazycatapult;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

/**
 * View that draws, takes keystrokes, etc. 
 */
class CanvasView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Handle to the application context, used to e.g. fetch Drawables.
	 */
	private Context mContext;


    /** Pointer to the text view to display score. */
    private TextView mStatusText;

    /** Handle to the surface manager object we interact with */
    private CanvasThread thread;

    /** The Java thread running thread's game loop while the surface exists */
    private Thread mLoop;
    
    // Constants
	public static final int STATE_LOSE = 1;
	/**
	 * Together with STATE_LOSE, these are the values the thread keeps in mMode. doDraw shows the
	 * title screen for READY and a popup over the play field for LOSE, WIN and UNLOCK.
	 * doTouchEvent picks its button handling by mode, and setState makes the status TextView
	 * visible for every mode except RUNNING.
	 */
	public static final int STATE_PAUSE = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_RUNNING = 4;
	public static final int STATE_WIN = 5;
	public static final int STATE_QUIT = 6;
	public static final int STATE_UNLOCK = 7;

	
	/**
	 * Results of interceptProp. Callers test them with a bitwise AND, so SIDE and TOP must stay
	 * distinct single bits and NONE must stay 0.
	 */
	public static final int COLLIDE_NONE = 0;
	public static final int COLLIDE_SIDE = 1;
	public static final int COLLIDE_TOP = 2;

	// GUI definitions	
	public static final int BUTTON_PLAY = 0;
	/**
	 * Button ids, BUTTON_PLAY included. doDraw stores them in GameButton.v and the switch
	 * statements of doTouchEvent match them. They must stay below BUTTON_BIT_AMMO so that no plain
	 * button carries the ammo bit.
	 */
	public static final int BUTTON_MALE = 1;
	public static final int BUTTON_FEMALE = 2;
	public static final int BUTTON_NEXT = 3;
	public static final int BUTTON_MENU = 4;
	public static final int BUTTON_REPLAY = 5;
	public static final int BUTTON_LEFT = 6;
	public static final int BUTTON_RIGHT = 7;
	public static final int BUTTON_AIM = 8;
	public static final int BUTTON_FIRE = 9;

	/**
	 * Marks a tray button as ammunition. doDraw sets its v to this bit plus the slot's ammoIndex,
	 * and doTouchEvent tests the bit and keeps only the low 8 bits. For example, the slot at index
	 * 3 becomes 0x10003 and decodes back to 3. Indices must therefore stay under 256, which
	 * AMMO_MAX of 8 ensures.
	 */
	public static final int BUTTON_BIT_AMMO = 	0x10000;
	
	// Sound FX definitions
	public static final int SOUND_NONE =         	0;
	/**
	 * Sound ids other than SOUND_NONE are the keys Audio_Init loads each raw resource under, and
	 * the first argument of every playSound call. SOUND_NONE is never loaded; it only fills
	 * mCatapultLoopID before a rolling sound has played.
	 */
	public static final int SOUND_POP =	         	1;
	public static final int SOUND_CATAPULT =     	2;
	public static final int SOUND_ROLLING =     	3;
	public static final int SOUND_PIGLAUNCH_1 =     4;
	public static final int SOUND_COWLAUNCH_1 =     5;
	public static final int SOUND_CHICKENLAUNCH_1 =	6;
	public static final int SOUND_TREASURE  =	 	7;
	public static final int SOUND_VICTORY   = 		8;
	public static final int SOUND_LOSE		= 		9;
	public static final int SOUND_RUMBLE	= 10;
	public static final int SOUND_POOF   	= 11;
	public static final int SOUND_THUNK   	= 12;
	public static final int SOUND_HITGROUND	= 13;
	public static final int SOUND_CRUMBLE_TREE 	= 14;
	public static final int SOUND_CRUMBLE_FENCE	= 15;
	public static final int SOUND_EGGDROP 	= 16;
	public static final int SOUND_CANDY  	= 17;
	

	
	/**
	 * Difficulty ids kept in mDifficulty and written to the saved state. The numbers are not
	 * ordered by hardness (HARD is 1, MEDIUM is 2), so compare them only for equality.
	 */
	public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_HARD = 1;
    public static final int DIFFICULTY_MEDIUM = 2;

    
    /**
     * Bundle keys. saveState writes and restoreState reads under the same names, so both must
     * change together.
     */
    private static final String KEY_DIFFICULTY =	"mDifficulty";
    private static final String KEY_HIGHSCORE =	"mBestScore";
    
    /**
     * Best score kept across games. doDraw raises it on the win popup when mScore exceeds it, and
     * saveState and restoreState carry it across activity restarts.
     */
    public long mBestScore = 0;
    public int mDifficulty = DIFFICULTY_MEDIUM;

    /**
     * Set by Audio_Init. The game thread calls playSound and stopSound on it directly, so
     * Audio_Init must run before a level is played.
     */
    SoundManager mSoundManager = null;

    /**
     * Title and text of the unlock popup. doTouchEvent fills both before entering STATE_UNLOCK at
     * levels 2 and 4. doDraw word-wraps mUnlockMessage in that mode, so both must be set whenever
     * STATE_UNLOCK is.
     */
    public String mUnlockTitle = null;
    public String mUnlockMessage = null;

    
	/**
	 * Loads the sound effects into the sound manager.
	 */
	public void Audio_Init(final Context context) {
		// The manager comes from a shared instance and is set up for at most 8 streams at once.
		// Each SOUND_ id is then bound to its raw resource, so the rest of the game can play
		// effects by id.
		int MAX_STREAMS = 8;		
		mSoundManager = SoundManager.getInstance();
		mSoundManager.initManager(context, MAX_STREAMS);
		mSoundManager.loadSound(SOUND_POP, R.raw.pop1);
		mSoundManager.loadSound(SOUND_CATAPULT, R.raw.catapult);
		mSoundManager.loadSound(SOUND_ROLLING, R.raw.rolling_short);
		mSoundManager.loadSound(SOUND_PIGLAUNCH_1, R.raw.pig_launch_high);
		mSoundManager.loadSound(SOUND_COWLAUNCH_1, R.raw.pick_cow);
		mSoundManager.loadSound(SOUND_CHICKENLAUNCH_1, R.raw.chicken_pick);
		mSoundManager.loadSound(SOUND_TREASURE, R.raw.item_pick_up);
		mSoundManager.loadSound(SOUND_VICTORY, R.raw.complete);
		mSoundManager.loadSound(SOUND_LOSE, R.raw.lose);
		mSoundManager.loadSound(SOUND_RUMBLE, R.raw.rumble);
		mSoundManager.loadSound(SOUND_POOF, R.raw.poof);
		mSoundManager.loadSound(SOUND_THUNK, R.raw.thunk);
		mSoundManager.loadSound(SOUND_HITGROUND, R.raw.hit);	
		mSoundManager.loadSound(SOUND_CRUMBLE_TREE, R.raw.crumble_tree);	
		mSoundManager.loadSound(SOUND_CRUMBLE_FENCE, R.raw.crumble_fence);	
		mSoundManager.loadSound(SOUND_EGGDROP, R.raw.chicken_drop);	
		mSoundManager.loadSound(SOUND_CANDY, R.raw.candy);	
		
	}
	   	
	/**
	 * Releases the sound manager.
	 */
	public void Audio_Destroy() {
		// The null check lets this run safely even when Audio_Init never ran.
		if (mSoundManager != null) {
			mSoundManager.cleanup();
		}
	}
	
    /**
     * @return the handle to the thread.
     */
    public CanvasThread getThread() {
        return thread;
    }

    /**
     * Standard View constructor. In order to render the view in the graphical editor, a constructor with
     * <code>(Context, AttributeSet)</code> is <b>required</b>.
     * 
     * @param context
     * @param attrs
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // register our interest in hearing about changes to our surface
        Log.w("CANVASVIEW CONSTRUCTOR","CanvasView Constructor");

        // Registering this view as the holder's callback makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive the game thread's lifetime.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // create thread only; it's started in surfaceCreated()
        Log.w("CANVASVIEW CONSTRUCTOR","call new CanvasThread");

        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // handleMessage runs there and may touch the TextView. It reads the viz and text keys that
        // setState packs. setTextView must be called before the first setState, or mStatusText is
        // still null when a message arrives.
        thread = new CanvasThread(holder, context, new Handler() {
            @Override
            public void handleMessage(Message m) {
                mStatusText.setVisibility(m.getData().getInt("viz"));
                mStatusText.setText(m.getData().getString("text"));
            }
        });

        // Without focus, onKeyDown and onKeyUp are not called at all. Both forward to the thread,
        // which handles no keys.
        setFocusable(true); // make sure we get key events
    }
    
    // Key listener override to pass key events to the thread.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The thread returns false, so every key falls through to the default handling.
        return thread.doKeyDown(keyCode, msg);
    }

    // Key listener override to pass key events to the thread.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return thread.doKeyUp(keyCode, msg);
    }

    /**
     * Standard window-focus override. Notice focus lost so we can pause on
     * focus lost. e.g. user switches to take a call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus pauses a running game. On regaining focus only PAUSE is resumed, so
        // the title, win, lose and unlock screens stay as they were. unpause also restarts the
        // clock, so the time spent without focus is not simulated.
        if (!hasWindowFocus) {
            Log.w("CANVASVIEW::onWindowFocusChanged", "LOST FOCUS call thread.pause");
            // If we are not in PAUSE mode, treat losing focus to an event we also want to PAUSE
            if (thread.mMode != STATE_PAUSE) {
            	thread.pause();
            }
        }
        else {
            Log.w("CANVASVIEW::onWindowFocusChanged", "HAVE FOCUS)");
            // If we are paused, resume
           if (thread.mMode==STATE_PAUSE) {
        	   thread.unpause();
           }
        }
    }
    
    
    /**
     * Installs a pointer to the text view used for messages.
     */
    public void setTextView(TextView textView) {
        mStatusText = textView;
    }

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // width and height are in pixels. setSurfaceSize stretches the title background to them
        // and rereads the density that converts reference units to pixels.
        Log.w("CANVASVIEW::surfaceChanged","call thread.setSurfaceSize("+String.valueOf(width)+","+String.valueOf(height)+")");

        // Canvas rendering thread:
        thread.setSurfaceSize(width, height);
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	
        // setRunning(true) must come before start, or run's while loop would find mRun false and
        // end at once.
        Log.w("CANVASVIEW::surfaceCreated","call thread.setRunning(true)");
        // Canvas rendering thread starts here:
        thread.setRunning(true);
        // A Java Thread can be started only once, so after surfaceDestroyed has ended the first
        // run, the same CanvasThread, with its game, runs again on a new Thread.
        mLoop = (thread.getState() == Thread.State.NEW) ? thread : new Thread(thread);
        mLoop.start();
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode.
        Log.w("CANVASVIEW::surfaceDestroyed","TERMINATE THREAD");

        // setRunning(false) lets run leave its loop after the current frame. join then blocks
        // until the loop thread ends, and an interrupted join is simply retried, so this callback
        // never returns while the loop may still draw.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                mLoop.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Animation/game thread.
     */
    class CanvasThread extends Thread {

    	// Game data
    	private int mCanvasHeight = 1;
    	/**
    	 * Surface size in pixels, set by setSurfaceSize. It stays 1 until the first
    	 * surfaceChanged.
    	 */
    	private int mCanvasWidth = 1;
    	/**
    	 * Wall-clock time of the previous frame. doStart and unpause set it 100 ms ahead. Until
    	 * that moment, updateSystem reports a zero-length frame and updatePhysics returns at once,
    	 * which gives a short grace period after starting or resuming.
    	 */
    	private long mLastTime;
    	public int mSex = SEX_MALE;
    	
    	// game environment
    	public double surfaceDensity = 1.0;

    	/** The drawable to use as the background of the animation canvas */
    	private Bitmap mBackgroundImage;
    	/**
    	 * Parallax layers drawn back to front by doDraw: the sky is fixed, hills and trees scroll
    	 * at fractions of the catapult's position, and the ground scrolls at full speed.
    	 */
    	private Bitmap mSkyImage;
    	private Bitmap mHillsImage, mTreesImage, mGroundImage;
    	/**
    	 * mButton_Fire holds one bitmap per BUTTONFIRE_ state and is indexed by mButtonFire_State.
    	 */
    	private Bitmap mButton_Left, mButton_Right, mButton_Aim, mButton_Fire[];

    	private Bitmap mSlider, mSlider_Down;
    	/**
    	 * Aim slider geometry in reference units. The track starts at mSlider_TopY, and the handle
    	 * sits mSlider_Y below it, from 0 to Max_Slider_Y (154).
    	 */
    	public int mSlider_TopY = 36;
    	/**
    	 * 0 while the aim handle is not being dragged. Otherwise it holds the latest touch y in
    	 * reference units, which updateSystem turns into a handle position.
    	 */
    	public int mLatch_Aim_Y = 0;
    	/**
    	 * Distance from the handle's top to the touch point when a drag began. It is subtracted
    	 * later so the handle does not jump under the finger.
    	 */
    	public int mLatch_Offset_Y = 0;
    	/**
    	 * 77 is half of 154, so the handle starts mid-track: (77 * 80) / 154 - 80 = 40 - 80 = -40
    	 * degrees of aim.
    	 */
    	private int 	mSlider_Y = 77;

    	/**
    	 * Set by a touch on the fire button and consumed by the next updatePhysics, which starts
    	 * the throw.
    	 */
    	private boolean mFireFlag = false;
    	/**
    	 * Gate for loading and firing. It is cleared when the arm is thrown and set again by
    	 * updatePhysics once the arm is back at rest.
    	 */
    	private boolean mCatapultReady = false;
    	/**
    	 * Cooldown in ms: 1500 after each throw, counted down by updateSystem. The arm's final
    	 * settling state waits for it to reach 0.
    	 */
    	private long mReadyTime = 0;
    	
    	private Drawable mGameWin;
        private Drawable button_Play, button_Replay, button_Next, button_Menu;
    	
    	/** Messages to the user */
    	private Drawable mTitle;

    	public long mSystemTime = 0;
    	public long mFrameMS = 0;
    	/**
    	 * Length of the last frame: mFrameMS in ms and mFrameTime in seconds. Both are 0 during
    	 * the grace period set through mLastTime.
    	 */
    	public double mFrameTime = 0;
    	
    	/**
    	 * One matrix reused for every rotated or scaled draw; each use resets it first.
    	 */
    	private Matrix mat = new Matrix();

        /**
         * Current STATE_ mode, written only through setState. mRun keeps run's loop going.
         */
        private int mMode = STATE_READY;
        private boolean mRun = false;

        private SurfaceHolder mSurfaceHolder;

        /**
         * Zero-based level. The HUD shows mPlayLevel + 1, and the level-dependent rules (balloon
         * count and size, ammo mix, crate types, score bonus) read it.
         */
        private int mPlayLevel = 0;
        private int mMaxLevels = 1;
        
        /**
         * Smallest x of an active prop seen in the current frame. The lose test treats a crate at
         * or before this x as still reachable.
         */
        public int nearPropX = maxWorldX;
        /**
         * Time in ms during which popup buttons ignore touches. It is set to 500 on entering WIN
         * or LOSE, so a touch still in progress cannot press Next, Replay or Menu at once.
         */
        private long mButtonDelay = 0;
        /**
         * Set to 200 ms when an arrow button is touched. While it runs, doTouchEvent does not
         * clear the move direction, so a held arrow keeps the catapult rolling between touch
         * events.
         */
        private long mTouchDelay = 0;
        private long mScore = 0;
        /**
         * Score when the current level began. Next saves mScore here and Replay restores it, so a
         * retried level starts from the same total.
         */
        private long mLastScore = 0;
        /**
         * Set on the win popup once mScore beats mBestScore. It is needed because on the next
         * frame the two are equal, and the high-score line would otherwise disappear.
         */
        private boolean mHighDisplayFlag = false;

        /**
         * Index into mButton_Fire: COOLDOWN after a throw, READY once the arm is back.
         */
        public int mButtonFire_State = 0;
        public static final int BUTTONFIRE_READY = 0;
    	public static final int BUTTONFIRE_DOWN = 1;
    	public static final int BUTTONFIRE_COOLDOWN = 2;
    	public static final int BUTTONFIRE_NUMOF = 3;

        /** Message handler used by thread to interact with TextView */
        private Handler mHandler;

        /**
         * Paint instance used for drawing on the canvas.
         */
        public Paint mTextPaint = null;
        public Paint mTextPaintSmall = null;
        public Paint mTextPaintTiny = null;
        public Paint mTextPaintLoad = null;
        
        /**
         * Heads of the floating-text and effect lists. New entries are pushed at the head, and
         * updatePhysics unlinks entries that became inactive.
         */
        public FloatText mFloatTextArray = null;
        public EfxItem efxList = null;
        
    	/**
    	 * Touchable buttons, rebuilt by doDraw every frame with rectangles in screen pixels, and
    	 * walked by doTouchEvent. It is set to null while a level is built, so no stale button can
    	 * be pressed.
    	 */
    	GameButton mButtonArray = null;
    	

        private Bitmap[] efxImage;
        
        public int worldScale_stepX = 30;
        public int worldScale_stepY = 30;

        /**
         * Camera offset subtracted from world coordinates when drawing. doDraw sets mapOffsetX per
         * layer (0.15, 0.3 and 1.0 times avatarX) and leaves it at avatarX for props, balloons,
         * effects and texts. mapOffsetY is always 0.
         */
        public int mapOffsetX = 0;
        public int mapOffsetY = 0;

        public int MAPDIM_W = 10;
        public int MAPDIM_H = 10;
        
		/**
		 * this does the conversions for various device densities and resolutions
		 * so the size of things can be specified using reference dimensions.
		 */
		public double screenPos(double x) {
			// Game coordinates are reference units. screenPos multiplies by the display density to
			// get pixels, and normalSize divides to go back. At density 2.0, screenPos(237) is 474
			// px and normalSize(474) is 237.
			return x * surfaceDensity;
		}
		public float screenPos(float x) {
			return (float) (x * surfaceDensity);
		}
		
		/**
		 * The int versions truncate: at density 1.5, screenPos(75) is 112, and normalSize(112)
		 * gives 74, not 75.
		 */
		public int screenPos(int x) {
			return (int) (x * surfaceDensity);
		}
		
		public double normalSize(double size) {
			return size / surfaceDensity;
		}
		
		public float normalSize(float size) {
			return (float) (size / surfaceDensity);
		}
		
		public int normalSize(int size) {
			return (int) (size / surfaceDensity);
		}

	// SPRITES	
    // Catapult
    public int ANIM_CATAPULT_MOVE_NUMOF = 12;   // sprite animation # frames
    /**
     * World geometry in reference units. groundY is the ground line; props and pickups rest with
     * their centre at groundY - h/2 + 8, so they sink 8 units into the ground.
     */
    public int groundY = 211;
    /**
     * The catapult base is always drawn at screen x catBaseX while the world scrolls under it by
     * avatarX, so its world x is avatarX + catBaseX. The base is drawn from y groundY + catBaseY =
     * 163.
     */
    public int catBaseX = 75;
    public int catBaseY = -48;
    public int catBaseW = 32;
    public int catBaseH = 32;
    public int catArmW = 57;
    public int catArmH = 57;
    public int catArrowW = 30;
    public int catArrowH = 30;
    public int catCapW = 7;
    public int catCapH = 7;
    public int mCatapultFrame = 0;
    public long mCatapultFrameAccum = 0;
    public static final int catapultAnimDefine = 24;       // default: 24fps for animation of catapult
    /**
     * Milliseconds per frame of the wheel animation: 1000 / 24 = 41 with integer division.
     */
    public int catapultAnimSpeed = (1000/catapultAnimDefine);     // default: (1000/24) for animation of catapult
    /**
     * rockDir is 0 at rest, -1 while tilting back and 1 while tilting forward. catapultAngle is
     * the base tilt in degrees; small negative tilts are stored as values just under 360.
     */
    public int rockDir = 0;
    public double catapultAngle = 0;

    /**
     * arrowAngle is the aim in screen degrees (y grows downward), from -80 (steeply up) to 0
     * (level). armState is 0 at rest, 1 while throwing, 2 to 4 while settling and 5 during
     * cooldown; armAngle is the arm's rotation.
     */
    public int arrowDir = -1;
    public double arrowAngle = 0;
    public int armState = 0;
    public double armAngle = 0;

    public Bitmap mCatapultArm;
    public Bitmap mCatapultArrow;
    public Bitmap mCatapultCap;
    public Bitmap[] mCatapultBase;

    // Ammunition
    public static final int AMMO_FREE = 0;
    /**
     * Ammo life cycle: FREE in the tray, LOADED on the resting arm, LATCHED once fire is pressed,
     * LAUNCHED in flight, DONE when spent. A DONE slot is what a picked-up crate refills. AMMO_MAX
     * caps how many slots a level gets.
     */
    public static final int AMMO_LOADED = 1;
    public static final int AMMO_LATCHED = 2;
    public static final int AMMO_LAUNCHED = 3;
    public static final int AMMO_HIT = 4;
    public static final int AMMO_DONE = 5;
    public static final int AMMO_MAX = 8;
    /**
     * Frames of the dust cloud animation.
     */
    public static final int ANIM_EFXDUST_NUMOF = 10;
    /**
     * maxWorldX is the right limit of catapult movement, and getting within 10 units of it wins
     * the level. worldSize_W is where the farmhouse stands and the x that flying ammo cannot pass.
     */
    public static final int maxWorldX = 4549;
    public static final int worldSize_W = 4800;
    
    public static final int EFXTYPE_DUST = 0;
    public static final int EFXTYPE_NUMOF = 1;
    
    public static final int EFX_INACTIVE = 0;
    public static final int EFX_ACTIVE = 1;

    //Ammo items
	public static final int ITEM_NONE 	=	0;
    /**
     * Item ids index itemImage, itemScore, invItem and itemIcon. Their order matters.
     * ITEM_PROP_BARN + RandomX(ITEM_PROP_NUMOF) gives barn to fence (10 to 15), never the
     * farmhouse. ITEM_CANDY_S + RandomX(ITEM_CANDY_NUMOF) gives 7 to 9.
     */
    public static final int ITEM_AMMO_PIG	=	1;
    public static final int ITEM_AMMO_COW	=	2;
    public static final int ITEM_AMMO_CHICKEN	=	3;
	public static final int ITEM_CRATE_PIG 	=	4;
	public static final int ITEM_CRATE_COW 	=	5;
	public static final int ITEM_CRATE_CHICKEN	=	6;
	public static final int ITEM_CANDY_S	=	7;
	public static final int ITEM_CANDY_M	=	8;
	public static final int ITEM_CANDY_L	=	9;
	public static final int ITEM_PROP_BARN	=	10;
	public static final int ITEM_PROP_SILO	=	11;
	public static final int ITEM_PROP_WINDMILL	=	12;
	public static final int ITEM_PROP_BUSH	=	13;
	public static final int ITEM_PROP_TREE	=	14;
	public static final int ITEM_PROP_FENCE	=	15;
	public static final int ITEM_PROP_FARMHOUSE	=	16;
	public static final int ITEM_EGGBOMB	=	17;
	/**
	 * Size of every per-type array; keep it one past the largest id.
	 */
	public static final int ITEM_NUMOF	=	18;
	
	public static final int ITEM_CANDY_NUMOF	=	3;
	public static final int ITEM_PROP_NUMOF	=	6;
	
	/**
	 * INACTIVE items stay in their list but are skipped. INVISIBLE items are still updated and
	 * collide, but doDraw draws only ACTIVE ones.
	 */
	public static final int ITEMSTATUS_INACTIVE = 0;
	public static final int ITEMSTATUS_ACTIVE = 1;
	public static final int ITEMSTATUS_INVISIBLE = 2;
		
	// Item hittypes
    public static final int HITTYPE_NONE = 0;
    /**
     * HITTYPE_NONE items are ignored by isHit, and CLICKTYPE_NONE items by isClicked.
     */
    public static final int HITTYPE_ITEM = 1;
	// Item clicktypes
    public static final int CLICKTYPE_NONE = 0;
    public static final int CLICKTYPE_ITEM = 1;
    
    /**
     * Points per item type, added with a level bonus by getAmmo, getItem and findItem.
     */
    int[] itemScore;
	public Bitmap[] itemImage;
	/**
	 * Size of the pig image in reference units times ammoScale (0.8). interceptBalloon uses
	 * ammoWidth as the collision size of every ammo type.
	 */
	double ammoWidth, ammoHeight;
	/**
	 * itemIcon[type][0] is the normal tray icon and [1] the highlighted one. Only the three ammo
	 * types have icons.
	 */
	public Bitmap[][] itemIcon;
    /**
     * Count of collected items per type, cleared by doStart.
     */
    public int[] invItem;
				
	/**
	 * A world object in the gameItemArray list: a prop, crate, candy or egg bomb. isHit and
	 * drawing treat x and y as its centre. Its methods reach the thread's lists, score and sounds
	 * directly.
	 */
	public class GameItem {
		public int status = ITEMSTATUS_ACTIVE;		// 0 = removed, 1 = active
		public int typeID; // item type
		public double x,y;
		public double w,h;
		/**
		 * guardCount is the number of this prop's balloons not yet popped. guardMax is the number
		 * placed, kept so resetLevel can restore it. interceptBalloon makes the prop inactive when
		 * guardCount drops to 0.
		 */
		public int guardCount;
		public int guardMax;
		
		// Dropping stuff
		public double gravity;
		public double gravAccum;
		public double momentum;
		public double dropAngle;
		public double spinAngle;
		
		public int hitType;
		public int clickType;
		/**
		 * nextItem links the list. hideItemID names an item that findItem reveals (0 for none).
		 * removeTimer, in ms, makes an item vanish when it runs out.
		 */
		public GameItem nextItem;
		public int hideItemID;
		public long removeTimer;
		
		public GameItem(final int id, final double pX, final double pY, final double width, final double height
							,final int hit, final int click
							,final GameItem next, final int hiddenID) {
			typeID = id;
			x = pX;
			y = pY;
		    w = width;
		    h = height;
			// A width or height of 0 means "take it from the item's image". So itemImage must be
			// loaded and the type must have an image; ITEM_NONE's image is null.
			if (w == 0 ) w = normalSize(itemImage[typeID].getWidth());
			if (h == 0 ) h = normalSize(itemImage[typeID].getHeight());
			
			guardCount = 0;
			guardMax = 0;
			gravity = 0;
			gravAccum = 0;
			momentum = 0;
			dropAngle = 0;
			spinAngle = 0;
			hitType = hit;
			clickType = click;
			nextItem = next;
			hideItemID = hiddenID;
			removeTimer = 0;			
			
		}
		
		/**
		 * Here x and y act as the top-left corner. The box is half-open, so a click at exactly x +
		 * w misses.
		 */
		public boolean isClicked(final double clickX, final double clickY) {
			boolean status = false;
			if (clickType != CLICKTYPE_NONE
				&& clickX >= x
				&& clickX < x + w
				&& clickY >= y
				&& clickY < y + h) {
				
				status = true;
			}
			
			return status;
		}
		
		/**
		 * The probe box reaches sizeW and sizeH to each side of (hitX, hitY); the item box is w by
		 * h around its centre. Example: a crate 40 wide at x 1100 spans 1080 to 1120. A probe at
		 * hitX 1075 with sizeW 32 reaches 1107, so it hits.
		 */
		public boolean isHit (final double hitX, final double hitY, final double sizeW, final double sizeH) {
			boolean status = false;
			
			if (hitType == HITTYPE_NONE) {
				status = false;
			}
			else {
				final double baseY = groundY - (h / 2) + 8;
				// An item above its resting height is still falling and is never hit, so the
				// catapult cannot collect a crate in mid-air.
				if (y < baseY) {
					status = false;
				}
				else if (hitX + sizeW >= (x - w / 2)
					&& hitX - sizeW < (x + w / 2)
					&& hitY + sizeH >= (y - h / 2)
					&& hitY - sizeH < (y + h / 2)) {
									
					status = true;
				}
			}
			
			return status;
		}
				
		/**
		 * Walks the ammo list for the first DONE slot, turns it into FREE ammo of the given type
		 * and spends this crate. With no DONE slot the crate stays active, so updatePhysics tries
		 * again on every frame the catapult touches it.
		 */
		public void getAmmo(final int itemTypeID) {
	    	AmmoItem testAmmo = mAmmoArray;
	    	while (testAmmo != null) {
		    	
	    		// look for inactive ammo slot
		    	if (testAmmo.state == AMMO_DONE) {
		    		status = ITEMSTATUS_INACTIVE;
		    		
		    		// new type and reset ammo item
		    		testAmmo.state = AMMO_FREE;
		    		testAmmo.itemTypeID = itemTypeID;
		    		testAmmo.ammoItem = new GameItem(itemTypeID,0,0,0,0,HITTYPE_ITEM,0,null,0);
		    		testAmmo.reset();
		    		mSoundManager.playSound(SOUND_TREASURE, 1.0f, 0.0f, 1.0f, 0, 1);
		    		// The score gets a bonus of one full item score per three levels. A cow crate
		    		// (25) at level 5 gives (5 / 3) * 25 + 25 = 50. typeID here is the crate's own
		    		// type.
		    		addScore((mPlayLevel / 3) * itemScore[typeID] + itemScore[typeID],true,x,y);
		    		break;
		    	}
		    	testAmmo = testAmmo.nextAmmo;
		    }
		}

		/**
		 * Collects candy: counts it in invItem, plays a sound, scores it with the same level bonus
		 * and deactivates the item.
		 */
		public void getItem() {
    		invItem[typeID]++;
    		mSoundManager.playSound(SOUND_CANDY, 0.75f, 0.0f, 1.0f, 0, 1);
    		addScore((mPlayLevel / 3) * itemScore[typeID] + itemScore[typeID],true,x,y);
    		status = ITEMSTATUS_INACTIVE;
		}

		/**
		 * Never lets a count go below 0.
		 */
		public void takeItem() {
			if (invItem[typeID] > 0) {
	    		invItem[typeID]--;
			}
		}

		/**
		 * Spends one held keyItemID and removes this item only if one is held; otherwise nothing
		 * changes.
		 */
		public void useItem(final int keyItemID) {
    		if (invItem[keyItemID] > 0) {
	    		invItem[keyItemID]--;
	    		status = ITEMSTATUS_INACTIVE;
    		}
		}
		
		/**
		 * Reveals the hidden item once. The new item is inserted right after this one in the list,
		 * counted as collected, shown for 2000 ms and scored. Clearing hideItemID and hitType
		 * prevents a second reveal.
		 */
		public void findItem() {
			if (hideItemID != 0) {
				nextItem = new GameItem(hideItemID,x,y,0,0,HITTYPE_NONE,CLICKTYPE_NONE,nextItem,0);
				invItem[hideItemID]++;
				nextItem.removeTimer = 2000;
			    addScore((mPlayLevel / 3) * itemScore[hideItemID] + itemScore[hideItemID], true, x, y);
			    hideItemID = 0;
				hitType = HITTYPE_NONE;
			}
		}
	
		/**
		 * Props and any other types return at once. Crates and eggs only fall. Candy first flies
		 * along dropAngle with decaying momentum while spinning, and then falls.
		 */
		public void update(long frameMS) {
			final double baseY = groundY - (h / 2) + 8;

			switch (typeID) {
			case ITEM_CRATE_PIG:
			case ITEM_CRATE_COW:
			case ITEM_CRATE_CHICKEN:
			case ITEM_EGGBOMB:
				break;
			//--------------------------------------------------------------------------------------
			case ITEM_CANDY_S:
			case ITEM_CANDY_M:
			case ITEM_CANDY_L:
				// dropAngle is measured from straight up (x += sin, y -= cos), so 180 is straight
				// down. The 161 to 199 degrees used for candy fling it slightly left or right as
				// it drops.
				if (y < baseY && momentum > 0) {
					spinAngle = throttleAngle(spinAngle, spinAngle + 10, mFrameTime);
	        		// dropping item
	        		final double radAngle = Math.toRadians(dropAngle);
	        		x = x + (momentum * Math.sin(radAngle) * mFrameTime);
	        		y = y - (momentum * Math.cos(radAngle) * mFrameTime);
	        		// Braking takes half the momentum per second: 120 over a 0.1 s frame loses 6,
	        		// leaving 114.
	        		final double brake = (momentum * 0.5); 
	        		momentum = momentum - (mFrameTime * brake);
	        		if (momentum < 0) {
	        			momentum = 0;
	        		}
				} 
				break;
			default:
				return;
			}

			// falling down to the ground
			if (y < baseY) {
				// gravAccum is the time spent falling. Its square is added to gravity every frame,
				// and gravity is added to y, so the fall speeds up the longer it lasts.
				gravAccum = gravAccum + mFrameTime;
				final double world_Gravity = 1.0;
				gravity = gravity + (gravAccum * world_Gravity * gravAccum);
				y = y + gravity;
				// On landing, sideways motion stops, a dust cloud appears, eggs burst, crates
				// thud, and the item snaps to its resting height.
				if (y > baseY) {
					momentum = 0;
	        		efxList = new EfxItem(EFXTYPE_DUST, x, y, ANIM_EFXDUST_NUMOF, ANIM_EFX_FPS, 0, 0, efxList);
	        		if (typeID == ITEM_EGGBOMB) {
	        			status = ITEMSTATUS_INACTIVE;
	        			mSoundManager.playSound(SOUND_POOF, 1.0f, 0.0f, 1.0f, 0, 1);
	        		}
	        		else if (typeID == ITEM_CRATE_PIG || typeID == ITEM_CRATE_CHICKEN || typeID == ITEM_CRATE_COW) {
	        			mSoundManager.playSound(SOUND_THUNK, 1.0f, 0.0f, 1.0f, 0, 1);
	        		}
	        		y = baseY;
	        		gravity = 0.2;
	        		gravAccum = 0;
				}
			}

			// Eggs also pop any balloon they touch, through interceptBalloon, and vanish doing so.
			if (typeID == ITEM_EGGBOMB && interceptBalloon(x, y, w, h)) {
				status = ITEMSTATUS_INACTIVE;
    			mSoundManager.playSound(SOUND_POOF, 1.0f, 0.0f, 1.0f, 0, 1);
			}
		}
		
	}
	
	public GameItem gameItemArray = null;
	/**
	 * Draw and size scale of ammunition relative to its image.
	 */
	float ammoScale = 0.8f;
	public AmmoItem mAmmoArray = null;

	/**
	 * One ammunition slot. ammoItem carries its world position and size, and itemTypeID says which
	 * animal it is. The slot is reused: reset puts it back to FREE, and a crate turns a DONE slot
	 * back into ammo.
	 */
	public class AmmoItem {
	    /**
	     * Offset of the ammo's seat from the arm's pivot: ARM_LENGTH along the arm and ARM_RISE
	     * across it.
	     */
	    public static final double ARM_LENGTH = 46;
	    public static final double ARM_RISE = 7;

	    public GameItem ammoItem;
	    public int itemTypeID;
	    public double spin;
	    public double spinForce;
	    public double momentum;
	    public double angle;
	    public double gravity;
	    public double gravAccum;
	    public double latchX, latchY;
	    int state;
	    AmmoItem nextAmmo;
	    public int ammoIndex;
	    public long dropTime;
	    public int dropFlag;

	    public AmmoItem(final int typeID, final AmmoItem next) {
	    	itemTypeID = typeID;
		    ammoItem = new GameItem(typeID,0,0,0,0,HITTYPE_ITEM,0,null,0);
	    	reset();
	    	nextAmmo = next;
	    }
	    
	    /**
	     * Keeps itemTypeID and ammoItem. ammoIndex is renumbered by doDraw on every frame.
	     */
	    public void reset() {
	    	state = AMMO_FREE;
	    	spin = 0;
	 	    spinForce = 0;
	 	    momentum = 0;
	 	    angle = 0;
		    gravity = 0;
		    gravAccum = 0;
	 	    latchX = 0;
	 	    latchY = 0;
	 	    ammoIndex = 0;
	 	    dropTime = 0;
	 	    dropFlag = 0;
	    }
	    
		/**
		 * Rotates the seat offset (46, 7) by the angle. At 0 it is (46, 7); callers subtract it
		 * from the load point (107, 195), so the ammo sits at (61, 188). At 90 it is (-7, 46).
		 */
		public void latchAmmo(final double angle) {
	 		final double radAngle = Math.toRadians(angle);
	 		final double armCos = Math.cos(radAngle);
	 		final double armSin = Math.sin(radAngle);
	 		latchX = ARM_LENGTH * armCos - (ARM_RISE * armSin);
	 		latchY = ARM_LENGTH * armSin + (ARM_RISE * armCos); 						      							      							      					               		
		}
		
	    /**
	     * Called each frame in flight with the position from before this frame's move. Touching a
	     * balloon ends the flight of every kind except the cow, which flies on. Otherwise props
	     * are tested with a box 80% of the ammo's size.
	     */
	    public void intercept(final double originX, final double originY) {
        	
        	// check items
        	if (interceptBalloon(ammoItem.x,ammoItem.y,ammoItem.w,ammoItem.h) == true) {
        		if (itemTypeID != ITEM_AMMO_COW) {
	            	state = AMMO_DONE;
        			momentum = 0;
        		}
        	}
        	else {			            		
            	
        		// check objects hit
    			final double ammoAngle = Math.toDegrees(Math.atan2(ammoItem.y - originY,ammoItem.x - originX));
    			
            	// On a hit, interceptProp has already moved ammoItem back to where it entered the
            	// prop, before the bounce below.
            	final int collideFlag = interceptProp(this,ammoItem.x,ammoItem.y,ammoItem.w * 0.8, ammoItem.h * 0.8,originX,originY);
            									
            	if ((collideFlag & COLLIDE_SIDE) != 0) { // side hit 
					// Chickens stop at any prop, with dust and a poof.
					if (itemTypeID == ITEM_AMMO_CHICKEN) {
						state = AMMO_DONE;
						momentum = 0;
		        		efxList = new EfxItem(EFXTYPE_DUST, ammoItem.x, ammoItem.y, ANIM_EFXDUST_NUMOF, ANIM_EFX_FPS, 0, 0, efxList);
		        		mSoundManager.playSound(SOUND_POOF, 1.0f, 0.0f, 1.0f, 0, 1);
					}
					if (momentum > 2) mSoundManager.playSound(SOUND_HITGROUND, 1.0f, 0.0f, 1.0f, 0, 1);
										
					// A side hit halves momentum and mirrors the direction left to right. 900 - a
					// is 180 - a modulo 360, so travel at 10 degrees (right, slightly down)
					// becomes 170 (left, slightly down). Then -4 to +3 degrees of jitter are
					// added.
					momentum = momentum * 0.5;
					double newAngle = (360 + ammoAngle + 360 + 180 - (2 * ammoAngle)) % 360;
					newAngle = newAngle + (RandomX(8) - 4);
					Log.w("COLLIDE_SIDE: ","angle: " + String.valueOf(angle) + " newAng: " + String.valueOf(newAngle) + " AMMOANGLE(x,y): " + String.valueOf(ammoAngle)); 
					angle = newAngle;
					spinForce = 80 + RandomX(80);
            	}
            	else if ((collideFlag & COLLIDE_TOP) != 0) {   // Top hit
					if (itemTypeID == ITEM_AMMO_CHICKEN) {
						state = AMMO_DONE;
						momentum = 0;
		        		efxList = new EfxItem(EFXTYPE_DUST, ammoItem.x, ammoItem.y, ANIM_EFXDUST_NUMOF, ANIM_EFX_FPS, 0, 0, efxList);
		        		mSoundManager.playSound(SOUND_POOF, 1.0f, 0.0f, 1.0f, 0, 1);
					}
					if (gravity > 2) mSoundManager.playSound(SOUND_HITGROUND, 1.0f, 0.0f, 1.0f, 0, 1);
										
            		// A top hit speeds the ammo up by 0 to 40% and restarts the fall from gravity
            		// 0.2, so it bounces off the roof.
            		final double accel = RandomX(5) / 10.0;
					momentum = momentum * (1.0 + accel);
					gravity = 0.2;
					gravAccum = 0;
					// 720 - a is -a modulo 360, which mirrors the direction up and down. Travel at
					// 30 degrees (down-right) becomes 330 (up-right), and then 5 to 29 degrees are
					// added.
					double newAngle = (360 + ammoAngle + 360 + 0 - (2 * ammoAngle)) % 360;
					newAngle = newAngle + (RandomX(25) + 5);
					Log.w("COLLIDE_TOP: ","angle: " + String.valueOf(angle) + " newAng: " + String.valueOf(newAngle) + " AMMOANGLE(x,y): " + String.valueOf(ammoAngle)); 
					angle = newAngle;
					
					// New spin force of 80 to 159 after each hit.
					spinForce = 80 + RandomX(80);
            	}
        	}                        																							             																		           						           					         											    								    							
	    }		        	   
	}                            
	
	/**
	 * FLOATING MESSAGES class
	 *    
	 */
	public class FloatText {		
		/**
		 * time is the ms left to show; speedX and speedY are in units per second.
		 */
		int state = FLOATTEXT_ACTIVE;
		String msg;
		double x,y;
		long time;
		double speedX,speedY;
		FloatText nextText;

		public FloatText(final String textMsg, final double mX, final double mY, final long timeVal, final double spdX, final double spdY, final FloatText next) {
			msg = textMsg;
			x = mX;
			y = mY;
			time = timeVal;
			speedX = spdX;
			speedY = spdY;
			nextText = next;
		}
		
		/**
		 * Counts time down. When it runs out the text turns inactive but still moves this one last
		 * time. Example: speedY -10 over a 100 ms frame lifts it by 1 unit.
		 */
		public void update(final long deltaMS) {
			
			if (time > deltaMS) time = time - deltaMS;
			else {
				time = 0;
				state = FLOATTEXT_INACTIVE;
			}

			x = x + ( (deltaMS * speedX) / 1000.0);
			y = y + ( (deltaMS * speedY) / 1000.0);

		}
	}

	/**
	 * SPRITE EFFECTS class
	 *    
	 */
	public class EfxItem {		
		int state = EFX_ACTIVE;
		int type;
		double x;
		double y;
		int sort;
		int frame;
		int numFrames;
		int frameAnimSpeed;
		int frameAccum;
		int loopFlag;
		EfxItem nextEfx;

		/**
		 * fps must be 1 to 1000, because frameAnimSpeed is 1000 / fps in whole ms and is a divisor
		 * in update. loop is how many times to play; 0 plays once, like 1.
		 */
		public EfxItem(final int efxType, final double eX, final double eY, final int maxFrames, final int fps, final int sortVal, final int loop, final EfxItem next) {
			type = efxType;
			x = eX;
			y = eY;
			sort = sortVal;
			frame = 0;
			numFrames = maxFrames;
			frameAnimSpeed = (1000/fps);
			frameAccum = 0;
			loopFlag = loop;
			nextEfx = next;
		}
		
		public void update(final long deltaMs) {
	 	    frameAccum = (int) (frameAccum + deltaMs);
		    
	 	    // Whole frames elapsed, keeping the remainder. At 41 ms a frame, 100 ms gives n = 2
	 	    // with 18 ms carried over.
	 	    final int n = frameAccum / frameAnimSpeed;
	 		frameAccum = (int) (frameAccum - (frameAnimSpeed * n));
	 	  
	 	    // accumulate offset as desired
	 		if (n > 0) {
	 			frame = frame + n;
	 			// Each pass over the end uses up one play. When none are left, the effect turns
	 			// inactive and stays on its last frame.
	 			if (frame >= numFrames) {
	 				if (loopFlag > 0) loopFlag--;
	 				if (loopFlag == 0) {
	 					state = EFX_INACTIVE;
						frame = numFrames - 1;
	 				}
	 			}
				frame = frame % numFrames;
	 		}	 			 
			
		}
		
	}
    
    /**
     * Drives the highlight that cycles over the free tray icons every 250 ms while the catapult
     * waits for ammo.
     */
    public long ammoStrobeTimer = 0;
    public int ammoStrobeIndex = 0;
    public boolean ammoStrobeFlag = false;
    
    /* Order of Guards */
    public static final int BALLOONTYPE_FOX_1	=	0;
    /**
     * Balloon types in order of value. loadGameLevel's chance table picks by index, and
     * balloonImage and balloonScore are indexed by these values.
     */
    public static final int BALLOONTYPE_FOX_2	=	1;
    public static final int BALLOONTYPE_FOX_3	=	2;
    public static final int BALLOONTYPE_FOX_4	=	3;
    public static final int BALLOONTYPE_FOX_5	=	4;
    public static final int BALLOONTYPE_NUMOF	=	5;
    
    public int[] balloonScore;
    public Bitmap[][] balloonImage = null;    
    public Bitmap[] balloonPop = null;
    /**
     * Frame counts of the idle and pop animations; Guard.updateAnimation wraps or stops at them.
     */
    public int ANIM_BALLOONIDLE_NUMOF = 20;
    public int ANIM_BALLOONPOP_NUMOF = 8;

    // Avatar (the catapult)
    public static final int avatarAnimDefine = 24;       // default: 24fps for animation of catapult
    public int avatarMoveNS = 0;	// Direction
    /**
     * Move direction from the arrow buttons: -1 left, 0 still, 1 right.
     */
    public int avatarMoveEW = 0;	// Direction
    /**
     * Scroll position of the world; the catapult's world x is avatarX + catBaseX. updateMovement
     * keeps it between worldPositionX and maxWorldX.
     */
    public double avatarX = 0;
    public double avatarY = 0;
    public int avatarAction = 0;
    /**
     * In units per second: a 50 ms frame moves the catapult 6 units.
     */
    public double avatarMoveSpeed = 120;	// Move speed of catapult
    public int avatarAnimSpeed = (1000/avatarAnimDefine);     // default: (1000/24) for animation of catapult
    public int avatarFrame = 0;
    public long avatarFrameAccum = 0;
    public int avatarDrawWidth = 1;
    public int avatarDrawHeight = 1;
    public double collideOffsetX = 0;
    public double collideOffsetY = 0;
    
    /**
     * Blink state of the load-ammo hint, flipped every 500 ms by updateSystem. doDraw resets the
     * timer to 2000 whenever the hint is not shown, which delays the first blink.
     */
    public boolean mLoadTextFlag = false;
    public long mLoadTextTimer = 2000;
    
    /** Rolling sound loop of the moving catapult */
    public boolean mCatapultLoopFlag = false;
    /**
     * Stream id that playSound returned for the rolling sound, kept so stopSound can end it. The
     * flag prevents a second loop from starting while one plays.
     */
    public int mCatapultLoopID = SOUND_NONE;
 
    public static final int SCREENBORDER_W = 75;
    public static final int SCREENBORDER_H = 125;

    /**
     * Copied into each guard by Guard.reset.
     */
    public double guardRadius = 1.0;
    private double enemyMoveSpeed = 60;

    /**
     * Cursor that loadGameLevel uses to lay the level out from right to left. It ends 400 units
     * left of the leftmost object, and then serves as the catapult's start and as the left limit
     * in updateMovement.
     */
    public double worldPositionX = 0;

	// Sex selections
	public static final int SEX_FEMALE = 1;
	public static final int SEX_MALE = 0;

    public static final int balloonAnimDefine = 9;       // default: 9fps for balloon animation
    /**
     * 111 ms per balloon frame (1000 / 9).
     */
    public int balloonAnimSpeed = (1000/balloonAnimDefine);
    
    /**
     * Head of the balloon list; loadGameLevel pushes each new guard at the head.
     */
    public Guard guardList;
    /**
     * Size of the first frame of the first type in reference units, used as the size of every
     * balloon.
     */
    public int balloonWidth;
    public int balloonHeight;

    // Enemies (Fox Faces)
    private class Guard {
        /**
         * A balloon guarding one prop (itemLink). Its state goes from ACTIVE to POP, with action
         * 1, while the pop frames play, and then to INACTIVE.
         */
        public int moveNS;	// Direction
        public int moveEW;	// Direction
        public double x,y;
        public double speed;
        public int frame;
        public long frameAccum;
        public double radius;

        // Special action
        public int goalX, goalY;
        public double spinAngle, spinVel;
        public double riseVel;
        public int action;
        public long actionTimer;
        public double scale;
        
        /**
         * The prop this balloon guards. When that prop's last balloon pops, interceptBalloon makes
         * the prop inactive.
         */
        GameItem itemLink;
        public int state;
        public int type;
        
        public Guard nextGuard;
        
        /**
         * Starts at (0, 0) with scale 1; loadGameLevel then sets the scale and places it.
         */
        public Guard(final int guardType, final Guard next) {
            type = guardType;
            reset();
            scale = 1.0f;
            x = 0;
            y = 0;
            itemLink = null;
            nextGuard = next;
        }


        /**
         * Resets the guard to its active idle state.
         */
        public void reset() {
            // Returns the guard to an active idle balloon. Type, scale, position and itemLink are
            // kept, which resetLevel relies on to restore balloons where they were.
            state = GUARD_STATE_ACTIVE;
            // A random start frame keeps balloons from bobbing in step.
            frame = RandomX(ANIM_BALLOONIDLE_NUMOF);
            frameAccum = 0;
           
            speed = enemyMoveSpeed;
            radius = guardRadius;
            spinAngle = 0;
            spinVel = 0;
            riseVel = 0;
            goalX = 0;
            goalY = 0;
            moveNS = 0;
            moveEW = 0;
            action = 0;
            actionTimer = 0;
        }
        
        public void updateAnimation(final long deltaMs) {
     	    frameAccum = frameAccum + deltaMs;
     	    // Advances by whole frames of balloonAnimSpeed and keeps the rest: 250 ms at 111 ms a
     	    // frame gives 2 frames with 28 ms left over.
     	    final int n = (int) (frameAccum / balloonAnimSpeed);
     		frameAccum = frameAccum - (balloonAnimSpeed * n);
     		// Popping plays the 8 pop frames once and stops on the last, marking the guard
     		// inactive. Idle frames wrap around at 20.
     		if (action == 1) {
     	 		if (n > 0) {
     	 			frame = frame + n;
     	 			if (frame >= ANIM_BALLOONPOP_NUMOF - 1) {
     	 				frame = ANIM_BALLOONPOP_NUMOF - 1;
     	 				state = GUARD_STATE_INACTIVE;
     	 			}
     	 		}     		 			
     	 		frame = frame % ANIM_BALLOONPOP_NUMOF;
     		}
     		else {
     			if (n > 0) frame = frame + n;
     			frame = frame % ANIM_BALLOONIDLE_NUMOF;    				
     		}

        }
        
    	
		public void update(final long deltaMs) {
			if (state != GUARD_STATE_INACTIVE) {
				if (action != 0) {
				}
		        updateAnimation(deltaMs);
			}
		}

		/**
		 * Sets x and a random height, usually 30 to 134 (RandomX(105) + 30). One time in five the
		 * balloon drops a further 0 to 104, and a y past 161 (groundY - 50) is reset to between
		 * 112 and 161.
		 */
		public void PlaceAtStartPosition(final double posX) {
	        x = posX;
			y = RandomX(groundY/2) + 30;
			if (RandomX(5) == 0) {
				y = y + RandomX(groundY/2);
				if (y > groundY-50) y = groundY-50-RandomX(50);
	        }        
		}

		
	}    

    public static final int START_LEVEL = 0;
    
        /**
         * Random int from 0 to r - 1; it is 0 when r is 0 or 1.
         */
        public int RandomX(final int r) {
            return (int)(Math.random() * r);
          }

    /** Paint to draw the lines on screen. */
    private Paint mLinePaint;
    private Paint mLinePaintBad;
    private RectF mScratchRect;
    
    /**
     * Moves an angle (in degrees) towards a new angle along the shorter way,
     * scaled by the elapsed time.
     */
    public double throttleAngle(final double angle, final double newAngle, final double elapsed) {
        // r sets the speed: each call moves 5 * elapsed of the remaining difference. Example: from
        // 350 to 10 the difference is -340, taken the short way as +20. At 0.05 s the step is 20 *
        // 0.25 = 5, giving 355. For frames longer than 200 ms the factor exceeds 1 and the result
        // passes the target.
        final double r = 5;

    	// Java's % keeps the sign, so -30 stays -30 and results may be negative.
    	final double baseAngle = angle % 360;
    	double angleDiff = (newAngle % 360) - baseAngle;
    			
    	if (angleDiff > 180) {
    		angleDiff = angleDiff - 360;
    	}
    	else if (angleDiff < -180) {
    		angleDiff = angleDiff + 360;
    	}
    	
    	// Callers often pass angle + k as the target, which makes this a fixed rate of 5k degrees
    	// per second; for example, armAngle + 110 gives 550 degrees per second.
    	angleDiff = angleDiff * elapsed * r;
    	return baseAngle + angleDiff;
    }
    
    /**
     * Initialize the surface.
     */
    public CanvasThread(SurfaceHolder surfaceHolder, Context context,
            Handler handler) {

    	// Runs once per view, so everything loaded here serves every level and every restart of
    	// the loop.
    	mButtonArray = null;
    	
        // get handles to some important objects
        mSurfaceHolder = surfaceHolder;
        mHandler = handler;
        
        mContext = context;
        // Density comes from the display metrics. The text sizes below are reference sizes
        // multiplied by it, so 25 becomes 50 px at density 2.
        surfaceDensity = context.getResources().getDisplayMetrics().density;
        
        Resources res = context.getResources();
        // cache handles to our key sprites & other drawables

        /*
         * Initialize paint objects for drawing shapes & lines.
         */
    	mTextPaint = new Paint();
    	mTextPaint.setColor(0xFFFFFFFF);
    	mTextPaint.setAntiAlias(true);
    	mTextPaint.setDither(true);
    	mTextPaint.setTextSize( (int) (25 * surfaceDensity));
    	mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	mTextPaint.setStrokeWidth(2f);
    	mTextPaint.setShadowLayer(2, 0, 0, 0xFFFFFFFF);

    	mTextPaintSmall = new Paint();
    	mTextPaintSmall.setColor(0xFFFFFFFF);
    	mTextPaintSmall.setAntiAlias(true);
    	mTextPaintSmall.setDither(true);
    	mTextPaintSmall.setTextSize( (int)(16 * surfaceDensity));
    	mTextPaintSmall.setStyle(Paint.Style.FILL_AND_STROKE);
    	mTextPaintSmall.setStrokeWidth(2f);
    	mTextPaintSmall.setShadowLayer(2, 0, 0, 0xFFFFFFFF);

    	
    	mTextPaintTiny = new Paint();
    	mTextPaintTiny.setColor(0xFF000000);
    	mTextPaintTiny.setAntiAlias(true);
    	mTextPaintTiny.setDither(true);
    	mTextPaintTiny.setTextSize( (int) (12 * surfaceDensity));
    	mTextPaintTiny.setStyle(Paint.Style.FILL);
    	mTextPaintTiny.setShadowLayer(1, 0, 0, 0xFF000000);

    	mTextPaintLoad = new Paint();
    	mTextPaintLoad.setColor(0xFFFF0000);
    	mTextPaintLoad.setAntiAlias(true);
    	mTextPaintLoad.setDither(true);
    	mTextPaintLoad.setTextSize( (int) (13 * surfaceDensity));
    	mTextPaintLoad.setStyle(Paint.Style.FILL_AND_STROKE);
    	mTextPaintLoad.setStrokeWidth(1f);
    	mTextPaintLoad.setShadowLayer(1, 0, 0, 0xFF800000);
    	   	
    	/*
         * Game state
         */
    	
    	mPlayLevel = START_LEVEL;
    	mMaxLevels = 1;
    	
        mScore = 0;
        mLastScore = 0;
        mHighDisplayFlag = false;
    	mapOffsetX = 0;
    	mapOffsetY = 0;
    	
        // load background(s)
        mBackgroundImage = BitmapFactory.decodeResource(res,
                R.drawable.background);
        
        mSkyImage = BitmapFactory.decodeResource(res,R.drawable.sky);
        
        mHillsImage = BitmapFactory.decodeResource(res,R.drawable.hills);
        mTreesImage = BitmapFactory.decodeResource(res,R.drawable.trees);
        mGroundImage = BitmapFactory.decodeResource(res,R.drawable.ground);

        // Interface
        mButton_Left = BitmapFactory.decodeResource(res, R.drawable.button_arrowleft);
        mButton_Right = BitmapFactory.decodeResource(res, R.drawable.button_arrowright);
        mButton_Aim = BitmapFactory.decodeResource(res, R.drawable.arrow);
        mButton_Fire = new Bitmap[BUTTONFIRE_NUMOF];
        mButton_Fire[BUTTONFIRE_READY] = BitmapFactory.decodeResource(res, R.drawable.button_fire);
        mButton_Fire[BUTTONFIRE_DOWN] = BitmapFactory.decodeResource(res, R.drawable.button_fire_down);
        mButton_Fire[BUTTONFIRE_COOLDOWN] = BitmapFactory.decodeResource(res, R.drawable.button_fire_deactive);
        
        // Slider
        mSlider = BitmapFactory.decodeResource(res, R.drawable.slider);
        mSlider_Down = BitmapFactory.decodeResource(res, R.drawable.slider_down);
        
        gameItemArray = null;
         
        mGameWin = context.getResources().getDrawable(R.drawable.popup_blank);
        button_Play = context.getResources().getDrawable(R.drawable.button_play);
        button_Replay = context.getResources().getDrawable(R.drawable.button_replay);
        button_Next = context.getResources().getDrawable(R.drawable.button_next);
        button_Menu = context.getResources().getDrawable(R.drawable.button_menu);
        mTitle = context.getResources().getDrawable(R.drawable.title);

        // Resource ids per balloon type and frame: BALLOONTYPE_NUMOF rows of
        // ANIM_BALLOONIDLE_NUMOF frames, decoded into balloonImage just below.
        int balloonID[][] = new int[BALLOONTYPE_NUMOF][];
        
        balloonID[BALLOONTYPE_FOX_1] = new int[ANIM_BALLOONIDLE_NUMOF];
        balloonID[BALLOONTYPE_FOX_1][0] = R.drawable.fox_balloon01_0001;
        balloonID[BALLOONTYPE_FOX_1][1] = R.drawable.fox_balloon01_0003;
        balloonID[BALLOONTYPE_FOX_1][2] = R.drawable.fox_balloon01_0005;
        balloonID[BALLOONTYPE_FOX_1][3] = R.drawable.fox_balloon01_0007;
        balloonID[BALLOONTYPE_FOX_1][4] = R.drawable.fox_balloon01_0009;
        balloonID[BALLOONTYPE_FOX_1][5] = R.drawable.fox_balloon01_0011;
        balloonID[BALLOONTYPE_FOX_1][6] = R.drawable.fox_balloon01_0013;
        balloonID[BALLOONTYPE_FOX_1][7] = R.drawable.fox_balloon01_0015;
        balloonID[BALLOONTYPE_FOX_1][8] = R.drawable.fox_balloon01_0017;
        balloonID[BALLOONTYPE_FOX_1][9] = R.drawable.fox_balloon01_0019;
        balloonID[BALLOONTYPE_FOX_1][10] = R.drawable.fox_balloon01_0021;
        balloonID[BALLOONTYPE_FOX_1][11] = R.drawable.fox_balloon01_0023;
        balloonID[BALLOONTYPE_FOX_1][12] = R.drawable.fox_balloon01_0025;
        balloonID[BALLOONTYPE_FOX_1][13] = R.drawable.fox_balloon01_0027;
        balloonID[BALLOONTYPE_FOX_1][14] = R.drawable.fox_balloon01_0029;
        balloonID[BALLOONTYPE_FOX_1][15] = R.drawable.fox_balloon01_0031;
        balloonID[BALLOONTYPE_FOX_1][16] = R.drawable.fox_balloon01_0033;
        balloonID[BALLOONTYPE_FOX_1][17] = R.drawable.fox_balloon01_0035;
        balloonID[BALLOONTYPE_FOX_1][18] = R.drawable.fox_balloon01_0037;
        balloonID[BALLOONTYPE_FOX_1][19] = R.drawable.fox_balloon01_0039;

        balloonID[BALLOONTYPE_FOX_2] = new int[ANIM_BALLOONIDLE_NUMOF];
        balloonID[BALLOONTYPE_FOX_2][0] = R.drawable.fox_balloon02_0001;
        balloonID[BALLOONTYPE_FOX_2][1] = R.drawable.fox_balloon02_0003;
        balloonID[BALLOONTYPE_FOX_2][2] = R.drawable.fox_balloon02_0005;
        balloonID[BALLOONTYPE_FOX_2][3] = R.drawable.fox_balloon02_0007;
        balloonID[BALLOONTYPE_FOX_2][4] = R.drawable.fox_balloon02_0009;
        balloonID[BALLOONTYPE_FOX_2][5] = R.drawable.fox_balloon02_0011;
        balloonID[BALLOONTYPE_FOX_2][6] = R.drawable.fox_balloon02_0013;
        balloonID[BALLOONTYPE_FOX_2][7] = R.drawable.fox_balloon02_0015;
        balloonID[BALLOONTYPE_FOX_2][8] = R.drawable.fox_balloon02_0017;
        balloonID[BALLOONTYPE_FOX_2][9] = R.drawable.fox_balloon02_0019;
        balloonID[BALLOONTYPE_FOX_2][10] = R.drawable.fox_balloon02_0021;
        balloonID[BALLOONTYPE_FOX_2][11] = R.drawable.fox_balloon02_0023;
        balloonID[BALLOONTYPE_FOX_2][12] = R.drawable.fox_balloon02_0025;
        balloonID[BALLOONTYPE_FOX_2][13] = R.drawable.fox_balloon02_0027;
        balloonID[BALLOONTYPE_FOX_2][14] = R.drawable.fox_balloon02_0029;
        balloonID[BALLOONTYPE_FOX_2][15] = R.drawable.fox_balloon02_0031;
        balloonID[BALLOONTYPE_FOX_2][16] = R.drawable.fox_balloon02_0033;
        balloonID[BALLOONTYPE_FOX_2][17] = R.drawable.fox_balloon02_0035;
        balloonID[BALLOONTYPE_FOX_2][18] = R.drawable.fox_balloon02_0037;
        balloonID[BALLOONTYPE_FOX_2][19] = R.drawable.fox_balloon02_0039;

        balloonID[BALLOONTYPE_FOX_3] = new int[ANIM_BALLOONIDLE_NUMOF];
        balloonID[BALLOONTYPE_FOX_3][0] = R.drawable.fox_balloon03_0001;
        balloonID[BALLOONTYPE_FOX_3][1] = R.drawable.fox_balloon03_0003;
        balloonID[BALLOONTYPE_FOX_3][2] = R.drawable.fox_balloon03_0005;
        balloonID[BALLOONTYPE_FOX_3][3] = R.drawable.fox_balloon03_0007;
        balloonID[BALLOONTYPE_FOX_3][4] = R.drawable.fox_balloon03_0009;
        balloonID[BALLOONTYPE_FOX_3][5] = R.drawable.fox_balloon03_0011;
        balloonID[BALLOONTYPE_FOX_3][6] = R.drawable.fox_balloon03_0013;
        balloonID[BALLOONTYPE_FOX_3][7] = R.drawable.fox_balloon03_0015;
        balloonID[BALLOONTYPE_FOX_3][8] = R.drawable.fox_balloon03_0017;
        balloonID[BALLOONTYPE_FOX_3][9] = R.drawable.fox_balloon03_0019;
        balloonID[BALLOONTYPE_FOX_3][10] = R.drawable.fox_balloon03_0021;
        balloonID[BALLOONTYPE_FOX_3][11] = R.drawable.fox_balloon03_0023;
        balloonID[BALLOONTYPE_FOX_3][12] = R.drawable.fox_balloon03_0025;
        balloonID[BALLOONTYPE_FOX_3][13] = R.drawable.fox_balloon03_0027;
        balloonID[BALLOONTYPE_FOX_3][14] = R.drawable.fox_balloon03_0029;
        balloonID[BALLOONTYPE_FOX_3][15] = R.drawable.fox_balloon03_0031;
        balloonID[BALLOONTYPE_FOX_3][16] = R.drawable.fox_balloon03_0033;
        balloonID[BALLOONTYPE_FOX_3][17] = R.drawable.fox_balloon03_0035;
        balloonID[BALLOONTYPE_FOX_3][18] = R.drawable.fox_balloon03_0037;
        balloonID[BALLOONTYPE_FOX_3][19] = R.drawable.fox_balloon03_0039;

        balloonID[BALLOONTYPE_FOX_4] = new int[ANIM_BALLOONIDLE_NUMOF];
        balloonID[BALLOONTYPE_FOX_4][0] = R.drawable.fox_balloon04_0001;
        balloonID[BALLOONTYPE_FOX_4][1] = R.drawable.fox_balloon04_0003;
        balloonID[BALLOONTYPE_FOX_4][2] = R.drawable.fox_balloon04_0005;
        balloonID[BALLOONTYPE_FOX_4][3] = R.drawable.fox_balloon04_0007;
        balloonID[BALLOONTYPE_FOX_4][4] = R.drawable.fox_balloon04_0009;
        balloonID[BALLOONTYPE_FOX_4][5] = R.drawable.fox_balloon04_0011;
        balloonID[BALLOONTYPE_FOX_4][6] = R.drawable.fox_balloon04_0013;
        balloonID[BALLOONTYPE_FOX_4][7] = R.drawable.fox_balloon04_0015;
        balloonID[BALLOONTYPE_FOX_4][8] = R.drawable.fox_balloon04_0017;
        balloonID[BALLOONTYPE_FOX_4][9] = R.drawable.fox_balloon04_0019;
        balloonID[BALLOONTYPE_FOX_4][10] = R.drawable.fox_balloon04_0021;
        balloonID[BALLOONTYPE_FOX_4][11] = R.drawable.fox_balloon04_0023;
        balloonID[BALLOONTYPE_FOX_4][12] = R.drawable.fox_balloon04_0025;
        balloonID[BALLOONTYPE_FOX_4][13] = R.drawable.fox_balloon04_0027;
        balloonID[BALLOONTYPE_FOX_4][14] = R.drawable.fox_balloon04_0029;
        balloonID[BALLOONTYPE_FOX_4][15] = R.drawable.fox_balloon04_0031;
        balloonID[BALLOONTYPE_FOX_4][16] = R.drawable.fox_balloon04_0033;
        balloonID[BALLOONTYPE_FOX_4][17] = R.drawable.fox_balloon04_0035;
        balloonID[BALLOONTYPE_FOX_4][18] = R.drawable.fox_balloon04_0037;
        balloonID[BALLOONTYPE_FOX_4][19] = R.drawable.fox_balloon04_0039;

        balloonID[BALLOONTYPE_FOX_5] = new int[ANIM_BALLOONIDLE_NUMOF];
        balloonID[BALLOONTYPE_FOX_5][0] = R.drawable.fox_balloon05_0001;
        balloonID[BALLOONTYPE_FOX_5][1] = R.drawable.fox_balloon05_0003;
        balloonID[BALLOONTYPE_FOX_5][2] = R.drawable.fox_balloon05_0005;
        balloonID[BALLOONTYPE_FOX_5][3] = R.drawable.fox_balloon05_0007;
        balloonID[BALLOONTYPE_FOX_5][4] = R.drawable.fox_balloon05_0009;
        balloonID[BALLOONTYPE_FOX_5][5] = R.drawable.fox_balloon05_0011;
        balloonID[BALLOONTYPE_FOX_5][6] = R.drawable.fox_balloon05_0013;
        balloonID[BALLOONTYPE_FOX_5][7] = R.drawable.fox_balloon05_0015;
        balloonID[BALLOONTYPE_FOX_5][8] = R.drawable.fox_balloon05_0017;
        balloonID[BALLOONTYPE_FOX_5][9] = R.drawable.fox_balloon05_0019;
        balloonID[BALLOONTYPE_FOX_5][10] = R.drawable.fox_balloon05_0021;
        balloonID[BALLOONTYPE_FOX_5][11] = R.drawable.fox_balloon05_0023;
        balloonID[BALLOONTYPE_FOX_5][12] = R.drawable.fox_balloon05_0025;
        balloonID[BALLOONTYPE_FOX_5][13] = R.drawable.fox_balloon05_0027;
        balloonID[BALLOONTYPE_FOX_5][14] = R.drawable.fox_balloon05_0029;
        balloonID[BALLOONTYPE_FOX_5][15] = R.drawable.fox_balloon05_0031;
        balloonID[BALLOONTYPE_FOX_5][16] = R.drawable.fox_balloon05_0033;
        balloonID[BALLOONTYPE_FOX_5][17] = R.drawable.fox_balloon05_0035;
        balloonID[BALLOONTYPE_FOX_5][18] = R.drawable.fox_balloon05_0037;
        balloonID[BALLOONTYPE_FOX_5][19] = R.drawable.fox_balloon05_0039;

        balloonImage = new Bitmap[BALLOONTYPE_NUMOF][];

    	for (int i=0; i<BALLOONTYPE_NUMOF; i++) {
        	balloonImage[i] = new Bitmap[ANIM_BALLOONIDLE_NUMOF];
        	for (int j=0; j<ANIM_BALLOONIDLE_NUMOF; j++) {
        		balloonImage[i][j] = BitmapFactory.decodeResource(res,balloonID[i][j]);        	
        	}
        }
    	
    	// Taken from the first frame of the first type and used for every balloon's collisions and
    	// drawing culls.
    	balloonWidth = normalSize(balloonImage[0][0].getWidth());
    	balloonHeight = normalSize(balloonImage[0][0].getHeight());

    	int popID[] = new int[ANIM_BALLOONPOP_NUMOF];
        popID[0] = R.drawable.pop0001;
        popID[1] = R.drawable.pop0002;
        popID[2] = R.drawable.pop0003;
        popID[3] = R.drawable.pop0004;
        popID[4] = R.drawable.pop0005;
        popID[5] = R.drawable.pop0006;
        popID[6] = R.drawable.pop0007;
        popID[7] = R.drawable.pop0008;
        // Load the balloon pop
        balloonPop = new Bitmap[ANIM_BALLOONPOP_NUMOF];

        for (int i=0; i<ANIM_BALLOONPOP_NUMOF; i++) {
        	balloonPop[i] = BitmapFactory.decodeResource(res, popID[i]);
        }
        
        // Points per popped balloon, before the level bonus added in interceptBalloon.
        balloonScore = new int[BALLOONTYPE_NUMOF];
        balloonScore[BALLOONTYPE_FOX_1] = 50;
        balloonScore[BALLOONTYPE_FOX_2] = 75;
        balloonScore[BALLOONTYPE_FOX_3] = 100;
        balloonScore[BALLOONTYPE_FOX_4] = 200;
        balloonScore[BALLOONTYPE_FOX_5] = 400;
        

        int catapultID[] = new int[ANIM_CATAPULT_MOVE_NUMOF];
        catapultID[0] = R.drawable.catepult0001;
        catapultID[1] = R.drawable.catepult0002;
        catapultID[2] = R.drawable.catepult0003;
        catapultID[3] = R.drawable.catepult0004;
        catapultID[4] = R.drawable.catepult0005;
        catapultID[5] = R.drawable.catepult0006;
        catapultID[6] = R.drawable.catepult0007;
        catapultID[7] = R.drawable.catepult0008;
        catapultID[8] = R.drawable.catepult0009;
        catapultID[9] = R.drawable.catepult0010;
        catapultID[10] = R.drawable.catepult0011;
        catapultID[11] = R.drawable.catepult0012;

		mCatapultBase = new Bitmap[ANIM_CATAPULT_MOVE_NUMOF];

		// Load the catapult movement frames
        for (int i=0; i<ANIM_CATAPULT_MOVE_NUMOF; i++) {
        	mCatapultBase[i] = BitmapFactory.decodeResource(res, catapultID[i]);
        }

		mCatapultArm = BitmapFactory.decodeResource(res, R.drawable.catepult_arm);
    	mCatapultArrow = BitmapFactory.decodeResource(res, R.drawable.catepult_arrow);
		mCatapultCap = BitmapFactory.decodeResource(res, R.drawable.catepult_cap);

		avatarFrame = 0;
    	avatarFrameAccum = 0;
    	avatarAction = 0;

        // Types not listed below score 0, which includes props, eggs and ammo.
        itemScore = new int[ITEM_NUMOF];
        for (int i=0; i<ITEM_NUMOF; i++) {
        	itemScore[i] = 0;
        }
        
        itemScore[ITEM_CRATE_PIG] = 15;
        itemScore[ITEM_CRATE_COW] = 25;
        itemScore[ITEM_CRATE_CHICKEN] = 35;
        itemScore[ITEM_CANDY_S] = 5;
        itemScore[ITEM_CANDY_M] = 15;
        itemScore[ITEM_CANDY_L] = 25;
        
        // Image resource per item type. ITEM_NONE has none and keeps a null image.
        int itemID[] = new int[ITEM_NUMOF];
        itemID[ITEM_NONE] = 0;
        itemID[ITEM_AMMO_PIG] = R.drawable.pig;
        itemID[ITEM_AMMO_COW] = R.drawable.cow;
        itemID[ITEM_AMMO_CHICKEN] = R.drawable.chicken;
        itemID[ITEM_CRATE_PIG] = R.drawable.crate_pig;
        itemID[ITEM_CRATE_COW] = R.drawable.crate_cow;
        itemID[ITEM_CRATE_CHICKEN] = R.drawable.crate_chicken;
        itemID[ITEM_CANDY_S] = R.drawable.candy1;
        itemID[ITEM_CANDY_M] = R.drawable.candy2;
        itemID[ITEM_CANDY_L] = R.drawable.candy3;
        itemID[ITEM_PROP_BARN] = R.drawable.barn;
        itemID[ITEM_PROP_SILO] = R.drawable.silo;
        itemID[ITEM_PROP_WINDMILL] = R.drawable.windmill0001;
        itemID[ITEM_PROP_BUSH] = R.drawable.bush;
        itemID[ITEM_PROP_TREE] = R.drawable.tree;
        itemID[ITEM_PROP_FENCE] = R.drawable.fence;
        itemID[ITEM_PROP_FARMHOUSE] = R.drawable.farmhouse;
        itemID[ITEM_EGGBOMB] = R.drawable.egg;

        itemImage = new Bitmap[ITEM_NUMOF];

    	for (int i=0; i<ITEM_NUMOF; i++) {
    		if (i==ITEM_NONE) {
    			itemImage[i] = null;
    		}
    		else {
	        	itemImage[i] = BitmapFactory.decodeResource(res,itemID[i]);
    		}
        }

		ammoWidth = normalSize(itemImage[ITEM_AMMO_PIG].getWidth()) * ammoScale;
    	ammoHeight = normalSize(itemImage[ITEM_AMMO_PIG].getHeight()) * ammoScale; 

    	// Only the three ammo types get icons; other entries stay null, so only ammo may sit in
    	// the tray that doDraw lays out.
    	int itemIconID[][] = new int[ITEM_NUMOF][2];

    	for (int i=0; i<ITEM_NUMOF; i++) {
	        itemIconID[i][0] = 0; 	// no-highlight
	        itemIconID[i][1] = 0; 	// highlight
    	}
    	
    	
        itemIconID[ITEM_AMMO_PIG][0] = R.drawable.icon_pig;	// no-highlight
        itemIconID[ITEM_AMMO_PIG][1] = R.drawable.icon_pig_highlight; 	// highlight

        itemIconID[ITEM_AMMO_CHICKEN][0] = R.drawable.icon_chicken;	// no-highlight
        itemIconID[ITEM_AMMO_CHICKEN][1] = R.drawable.icon_chicken_highlight; 	// highlight

        itemIconID[ITEM_AMMO_COW][0] = R.drawable.icon_cow;	// no-highlight
        itemIconID[ITEM_AMMO_COW][1] = R.drawable.icon_cow_highlight; 	// highlight
        itemIcon = new Bitmap[ITEM_NUMOF][];

    	for (int i=0; i<ITEM_NUMOF; i++) {
        	itemIcon[i] = new Bitmap[2];

    		for (int j=0; j<2; j++) {
    			if (itemIconID[i][j] ==0) {
    				itemIcon[i][j] = null;
    			}
	    		else {
		        	itemIcon[i][j] = BitmapFactory.decodeResource(res,itemIconID[i][j]);
	    		}
    		}    		    		
        }

        
    	int efxID[] = new int[ANIM_EFXDUST_NUMOF];
        efxID[0] = R.drawable.dustcloud0001;
        efxID[1] = R.drawable.dustcloud0002;
        efxID[2] = R.drawable.dustcloud0003;
        efxID[3] = R.drawable.dustcloud0004;
        efxID[4] = R.drawable.dustcloud0005;
        efxID[5] = R.drawable.dustcloud0006;
        efxID[6] = R.drawable.dustcloud0007;
        efxID[7] = R.drawable.dustcloud0008;
        efxID[8] = R.drawable.dustcloud0009;
        efxID[9] = R.drawable.dustcloud0010;

       	efxImage = new Bitmap[ ANIM_EFXDUST_NUMOF];
    	for (int i=0; i<ANIM_EFXDUST_NUMOF; i++) {
       		efxImage[i] = BitmapFactory.decodeResource(res, efxID[i]);
       	}

        avatarMoveNS = 0;
        avatarMoveEW = 0;
        invItem = new int[ITEM_NUMOF];
        for (int i=0; i<ITEM_NUMOF; i++) {
        	invItem[i] = 0;
        }

        mSlider_Y = 77;
        // Gives the -40 degrees that match the mid-track handle.
        arrowAngle = ((mSlider_Y * 80) / Max_Slider_Y) - 80;
        

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setARGB(255, 0, 255, 0);
        mLinePaintBad = new Paint();
        mLinePaintBad.setAntiAlias(true);
        mLinePaintBad.setARGB(255, 120, 180, 0);
        mScratchRect = new RectF(0, 0, 0, 0);
    }

    /**
     * Builds a new level: props, balloon guards and ammunition.
     */
    public void loadGameLevel(final int level) {
    	
    	// Drops the old level's lists; the buttons come back with the next doDraw. The layout
    	// itself is chosen by mPlayLevel.
    	mButtonArray = null;
    	gameItemArray = null;
    	mAmmoArray = null;
    	guardList = null;
    	System.gc();
    	
    	final double balloonW = normalSize(balloonImage[0][0].getWidth());
    	// Building starts at the right end, 4800, and works leftward.
    	worldPositionX = worldSize_W;
    	
    	
	  	// Cumulative chances in percent. A roll r from 0 to 99 picks the first type whose value is
	  	// at least r. At level 2 (50, 80, 100), r = 65 passes 50 and stops at 80, giving FOX_2.
	  	// Level 0 always gives FOX_1.
	  	int[] gChance = new int[BALLOONTYPE_NUMOF];

	  	for (int i=0; i<BALLOONTYPE_NUMOF; i++) {
	  		gChance[i] = 100;
	  	}
	  	
	  	gChance[BALLOONTYPE_FOX_1] = 30;
	  	gChance[BALLOONTYPE_FOX_2] = 55;
	  	gChance[BALLOONTYPE_FOX_3] = 75;
	  	gChance[BALLOONTYPE_FOX_4] = 90;
	  	gChance[BALLOONTYPE_FOX_5] = 100;

	  	// For levels 0 to 3, these tables bring in stronger balloon types one level at a time;
	  	// from level 4 on, the default table applies.
	  	switch (mPlayLevel) {
	  	case 0:
		  	gChance[BALLOONTYPE_FOX_1] = 100;
		  	gChance[BALLOONTYPE_FOX_2] = 0;
		  	gChance[BALLOONTYPE_FOX_3] = 0;
		  	gChance[BALLOONTYPE_FOX_4] = 0;
		  	gChance[BALLOONTYPE_FOX_5] = 0;
	  		break;
	  	case 1:
		  	gChance[BALLOONTYPE_FOX_1] = 65;
		  	gChance[BALLOONTYPE_FOX_2] = 100;
		  	gChance[BALLOONTYPE_FOX_3] = 0;
		  	gChance[BALLOONTYPE_FOX_4] = 0;
		  	gChance[BALLOONTYPE_FOX_5] = 0;
	  		break;
	  	case 2:
		  	gChance[BALLOONTYPE_FOX_1] = 50;
		  	gChance[BALLOONTYPE_FOX_2] = 80;
		  	gChance[BALLOONTYPE_FOX_3] = 100;
		  	gChance[BALLOONTYPE_FOX_4] = 0;
		  	gChance[BALLOONTYPE_FOX_5] = 0;
	  		break;
	  	case 3:
		  	gChance[BALLOONTYPE_FOX_1] = 40;
		  	gChance[BALLOONTYPE_FOX_2] = 70;
		  	gChance[BALLOONTYPE_FOX_3] = 90;
		  	gChance[BALLOONTYPE_FOX_4] = 100;
		  	gChance[BALLOONTYPE_FOX_5] = 0;
	  		break;
	  	default:
		  	gChance[BALLOONTYPE_FOX_1] = 30;
		  	gChance[BALLOONTYPE_FOX_2] = 55;
		  	gChance[BALLOONTYPE_FOX_3] = 75;
		  	gChance[BALLOONTYPE_FOX_4] = 90;
		  	gChance[BALLOONTYPE_FOX_5] = 100;
	  		break;
	  	}


	  	int propCount;
	  	// ADD FARMHOUSE at the end of the world
		
		int waveCount = mPlayLevel + 1;
    	// The farmhouse stands at the far right with no balloons. waveCount = mPlayLevel + 1
    	// guarded props follow to its left, or fewer if the cursor reaches x 400.
    	int propType = ITEM_PROP_FARMHOUSE;
    	gameItemArray = new GameItem(propType,worldPositionX,groundY,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);			
    	gameItemArray.x = worldPositionX;
    	gameItemArray.y = groundY - (gameItemArray.h / 2) + 8;
    	worldPositionX = worldPositionX - (RandomX(30) + 10);
    	
		while (waveCount > 0 && worldPositionX > 400) {
	    	// RandomX(6) gives barn to fence; the farmhouse is never picked here.
	    	propType = RandomX(ITEM_PROP_NUMOF) + ITEM_PROP_BARN;
	    	gameItemArray = new GameItem(propType,worldPositionX,groundY,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);			
			final GameItem itemLink = gameItemArray;
			
			// make guards
			propCount = RandomX((mPlayLevel / 2) + 3) + 1;

			// Balloons for this prop: RandomX(mPlayLevel / 2 + 3) + 1, so 1 to 4 at level 3. Level
			// 0 always has 2, past level 3 a lone balloon becomes two half the time, and there are
			// never more than 5.
			if (mPlayLevel == 0) propCount = 2; else
			if (mPlayLevel > 3 && propCount == 1) {
				if (RandomX(2) > 0) propCount++;
			}
			
			if (propCount > 5) propCount = 5;
			
			// Balloons shrink 5% every two levels: level 5 gives 1 - 2 * 0.05 = 0.9, and from
			// level 20 on the floor of 0.5 holds.
			double guardScale = 1.0 - ((mPlayLevel / 2) * 0.05);
			
			if (guardScale < 0.5) guardScale = 0.5;
			
			// Each balloon sits guardW plus 0 to stepSize - 1 units left of the previous one. With
			// 4 or 5 balloons the gaps shrink, and 5 balloons also cap the width at 40.
			int stepSize = 30;
			double guardW = balloonW * guardScale;
			if (guardW > 52) guardW = 52;
			
			if (propCount == 4) {
				stepSize = 10;
				if (guardW > 52) guardW = 52;
			}
			else if (propCount == 5) {
				stepSize = 5;
				if (guardW > 40) guardW = 40;
			}
			for (int i=0; i<propCount; i++) {
				// Rolls the type against gChance; the clamp keeps a roll above every threshold on
				// FOX_5.
				final int r = RandomX(100);
				int guardType = BALLOONTYPE_FOX_1;
					
				for (int j=0; j<BALLOONTYPE_NUMOF; j++) {
					if (r > gChance[j]) {
						guardType++;
					} else { break; }
				}

				if (guardType > BALLOONTYPE_FOX_5) {
					guardType = BALLOONTYPE_FOX_5;
				}

				// Each balloon is pushed onto guardList and tied to the prop. guardMax follows
				// guardCount, so the prop remembers how many balloons it started with.
				guardList = new Guard(guardType,guardList);
				guardList.scale = guardScale;
				worldPositionX = worldPositionX - (RandomX(stepSize) + guardW);
				guardList.PlaceAtStartPosition(worldPositionX);
				
				guardList.itemLink = itemLink;
				itemLink.guardCount++;
				itemLink.guardMax = itemLink.guardCount;
			}
			
			// The prop is then moved left of its balloons by its width plus 0 to 29, so the
			// catapult meets the prop before them. Its y is recomputed from the same item.
			double skipSize = itemLink.w + RandomX(30);
			worldPositionX = worldPositionX - skipSize;
			itemLink.x = worldPositionX;
			itemLink.y = groundY - (gameItemArray.h / 2) + 8;
			worldPositionX = worldPositionX - RandomX(30);
			waveCount--;
			
	    }
		// 400 units of open ground before the first prop; doStart places the catapult here.
		worldPositionX = worldPositionX - 400;

		// (mPlayLevel / 2) + 5 slots, at most 8, so level 4 gets 7.
		int numAmmo = (mPlayLevel / 2) + 5;
		if (numAmmo > AMMO_MAX) {
			numAmmo = AMMO_MAX;
		}
		
		int maxAmmoType = 0;
		
		if (mPlayLevel >= 4) {
			maxAmmoType = 2;
		}
		else if (mPlayLevel >= 2) {
			maxAmmoType = 1;
		}
    	
    	
		// Slots past index 3 become cows from level 2, and slots past index 5 become chickens from
		// level 4. Each slot is pushed at the head, so at level 4 the list reads chicken, cow,
		// cow, then four pigs, and the tray shows them in that order.
		for (int i=0; i<numAmmo; i++) {
	    	int ammoType  = ITEM_AMMO_PIG;
	    	if (maxAmmoType > 0 && i > 3) {
	    		ammoType = ITEM_AMMO_COW;   		
	    	}
	    	if (maxAmmoType > 1 && i > 5) {
	    		ammoType = ITEM_AMMO_CHICKEN;    		
	    	}
	    	mAmmoArray = new AmmoItem(ammoType,mAmmoArray);
	    }
    	
	}
    
    
    /**
     * Restores the props, ammunition and guards of the current level for a replay.
     */
    public void resetLevel() {
    	
    	// Keeps the old list to copy from, then empties the level lists. Balloons stay and are
    	// reset in place below.
    	GameItem testItem = gameItemArray;
    	mButtonArray = null;
    	
    	gameItemArray = null;
    	mAmmoArray = null;
    	System.gc();
    	    	
    	
		// Only props are copied, with their position and full balloon count; crates, candy and
		// eggs are dropped. Balloons pointing at an old prop are re-pointed to its copy, so
		// popping them still clears the right prop.
		while (testItem != null) {
	    	testItem.removeTimer = 0;
			switch (testItem.typeID) {
			case ITEM_PROP_BARN:
			case ITEM_PROP_SILO:
			case ITEM_PROP_WINDMILL:
			case ITEM_PROP_BUSH:
			case ITEM_PROP_TREE:
			case ITEM_PROP_FENCE:
			case ITEM_PROP_FARMHOUSE:
				gameItemArray = new GameItem(testItem.typeID,testItem.x,testItem.y,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);			
				gameItemArray.guardCount = testItem.guardMax;
				gameItemArray.guardMax = testItem.guardMax;
				Guard testGuard = guardList;
				while (testGuard != null) {
					if (testGuard.itemLink == testItem){
						testGuard.itemLink = gameItemArray;
					}
					testGuard = testGuard.nextGuard;
				}				
				break;
			default:
				break;
			}
			testItem = testItem.nextItem;
		}
	  	

		// A replay gets mPlayLevel + 4 pig slots, at most 8, whatever the original mix was.
		int numAmmo = mPlayLevel + 4;
		if (numAmmo > AMMO_MAX) {
			numAmmo = AMMO_MAX;
		}
    	
    	
		for (int i=0; i<numAmmo; i++) {
	    	final int ammoType  = ITEM_AMMO_PIG;
	    	mAmmoArray = new AmmoItem(ammoType,mAmmoArray);
	    }
		
		// Every balloon, popped or not, returns to its spot as an active idle balloon.
		Guard testGuard = guardList;
		while (testGuard != null) {
			testGuard.reset(); 
			testGuard = testGuard.nextGuard;
		}
    	
	}
        

    /**
     * Starts the game, either with a new level or by resetting the current one.
     */
    
    public void doStart(final boolean newMazeFlag) {
        // Holding the SurfaceHolder lock means the game thread never draws a half-built level.
        synchronized (mSurfaceHolder) {
        	
        	if (mDifficulty != DIFFICULTY_EASY) {
        	
        	}
        	
        	// true builds a new random layout; false replays the current one.
        	if (newMazeFlag) {
        		loadGameLevel(mPlayLevel);
        	}
        	else {
        		resetLevel();
        	}
        	
            PlaceAvatarAtStartPosition(worldPositionX);
        	avatarMoveNS = 0;
        	avatarMoveEW = 0;
        	
        	avatarAction = 0;
            // The inventory starts empty on every start.
            for (int i=0; i < ITEM_NUMOF; i++) {
            	invItem[i] = 0;
            }
        	
        	mapOffsetX = 0;
        	mapOffsetY = 0;
        	        	
            // Start the game in running state
            Log.w("DOSTART", "call setState(RUNNING)");
            // Starting the clock 100 ms ahead gives a short pause before physics runs.
            mLastTime = System.currentTimeMillis() + 100;
            setState(STATE_RUNNING);
        }
    }

    /**
     * Only the scroll position is set; the catapult is always drawn at the same screen x.
     */
    public void PlaceAvatarAtStartPosition(final double x) {
		avatarX = x;
		avatarY = 0;
    }

    /**
     * Sets the current difficulty.
     */
    public void setDifficulty(final int difficulty) {
        synchronized (mSurfaceHolder) {
            mDifficulty = difficulty;
        }
    }

    /**
     * Used to signal the thread whether it should be running or not.
     * Passing true allows the thread to run; passing false will shut it
     * down if it's already running. Calling start() after this was most
     * recently called with false will result in an immediate shutdown.
     * 
     * @param b true to run, false to shut down
     */
    public void setRunning(final boolean b) {
        mRun = b;
    }

    /**
     * One frame per pass: lock the canvas, update and draw under the SurfaceHolder lock, then
     * post. There is no fixed frame rate; timers and motion use the measured frame time.
     */
    @Override
    public void run() {
        while (mRun) {
            Canvas c = null;
            try {
                c = mSurfaceHolder.lockCanvas(null);
                synchronized (mSurfaceHolder) {
                    updateSystem();
                    // Only a running game moves. Other modes still redraw, and the rolling sound
                    // is stopped so it does not play over a pause or a popup.
                    if (mMode == STATE_RUNNING) {
                    	updatePhysics();
                    }
                    else if (mCatapultLoopFlag) {
                    	// stop the rolling sound while not running
                    	mSoundManager.stopSound(mCatapultLoopID);
                    	mCatapultLoopFlag = false;
                    }
                    doDraw(c);
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    // Posting in finally means the canvas is released even if an exception is
                    // thrown during update or draw.
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    /**
     * Sets the game mode. That is, whether we are running, paused, in the
     * failure state, in the victory state, etc.
     * 
     * @see #setState(int, CharSequence)
     * @param mode one of the STATE_* constants
     */
    public void setState(final int mode) {
        synchronized (mSurfaceHolder) {
            setState(mode, null);
        }
    }

    /**
     * Sets the game mode. That is, whether we are running, paused, in the
     * failure state, in the victory state, etc.
     * 
     * @param mode one of the STATE_* constants
     * @param message string to add to screen or null
     */
    public void setState(final int mode, CharSequence message) {
        /*
         * This method optionally can cause a text message to be displayed
         * to the user when the mode changes. Since the View that actually
         * renders that text is part of the main View hierarchy and not
         * owned by this thread, we can't touch the state of that View.
         * Instead we use a Message + Handler to relay commands to the main
         * thread, which updates the user-text View.
         */
        synchronized (mSurfaceHolder) {
            mMode = mode;

            if (mMode == STATE_RUNNING) {
                // Running: hide the status text
                
                final Message msg = mHandler.obtainMessage();
                final Bundle b = new Bundle();
                b.putString("text", "");
                b.putInt("viz", View.INVISIBLE);
                msg.setData(b);
                mHandler.sendMessage(msg);
                
                
            } else {
            	final Resources res = mContext.getResources();
            	
            	CharSequence str = "";
                // READY shows the intro text and QUIT shows the lose text; any other mode shows an
                // empty text. When a message is given, it is placed above the mode text.
                if (mMode == STATE_READY) {
                    str = res.getText(R.string.splash_intro_male);
                }
                else if (mMode == STATE_QUIT) {
                	str = res.getText(R.string.mode_lose);
                }
                
                if (message != null) {
                    str = message + "\n" + str;
                }

                final Message msg = mHandler.obtainMessage();
                final Bundle b = new Bundle();
                b.putString("text", str.toString());
                b.putInt("viz", View.VISIBLE);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Pauses the physics update & animation.
     */
    public void pause() {
        synchronized (mSurfaceHolder) {
            if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
        }
    }

    /**
     * Resumes from a pause.
     */
    public void unpause() {
        // Move the real time clock up to now
        	synchronized (mSurfaceHolder) {
        	if (mMode == STATE_PAUSE) {
        		// Restarting the clock 100 ms ahead keeps the paused time out of the next frame.
        		// Clearing the controls stops any roll or aim drag that was held when the pause
        		// began.
        		mLastTime = System.currentTimeMillis() + 100;
	            clearControls(true);
        		setState(STATE_RUNNING);
        	}
        }
    }

    /**
     * Restores game state from the indicated Bundle. Typically called
     * when the Activity is being restored after having been previously
     * destroyed.
     * 
     * @param savedState Bundle containing the game state
     */
    public synchronized void restoreState(final Bundle savedState) {
    	synchronized (mSurfaceHolder) {
            Log.w("RESTORE STATE", "Retrieve Savedata...");
            
            // Missing keys read as 0, which means DIFFICULTY_EASY and a best score of 0.
            mDifficulty = savedState.getInt(KEY_DIFFICULTY);
            mBestScore = savedState.getLong(KEY_HIGHSCORE);
        }
    }

    
    /**
     * Dump game state to the provided Bundle. Typically called when the
     * Activity is being suspended.
     * 
     * @return Bundle with this view's state
     */
    public Bundle saveState(Bundle map) {
        synchronized (mSurfaceHolder) {
            // A null map is returned as is, with nothing written.
            if (map != null) {
                Log.w("SAVE STATE", "Saving Savedata...");
                map.putInt(KEY_DIFFICULTY, mDifficulty);
                map.putLong(KEY_HIGHSCORE, mBestScore);
            }
        }
        return map;
    }
    
    /**
     * Handles a key-down event.
     * 
     * @param keyCode the key that was pressed
     * @param msg the original event object
     * @return false, keys are not handled
     */
    boolean doKeyDown(final int keyCode, final KeyEvent msg) {
        synchronized (mSurfaceHolder) {            
            return false;
        }
    }

    /**
     * Handles a key-up event.
     * 
     * @param keyCode the key that was released
     * @param msg the original event object
     * @return false, keys are not handled
     */
    boolean doKeyUp(final int keyCode, final KeyEvent msg) {

        final boolean handled = false;

        synchronized (mSurfaceHolder) {

        }

        return handled;
    }

    /**
     * Lifting the finger stops rolling and ends an aim drag.
     */
    public void doTouchUpEvent() {
        clearControls(true);
    }
    
    /**
     * tX and tY are screen pixels, compared with the pixel rectangles that doDraw stored in
     * mButtonArray. In each popup mode, touches wait for mButtonDelay to reach 0, and the first
     * button hit acts.
     */
    public void doTouchEvent(final float tX, final float tY, final int screenW, final int screenH) {
    	final double centerDX = (mCanvasWidth / 2) - tX;
    	final double centerDY = (mCanvasHeight / 2) - tY;
    	
        if (mMode == STATE_WIN) {
        	if (mButtonDelay == 0) {
        		GameButton testButton = mButtonArray;
        		while (testButton != null) {
        			if (testButton.isHit(tX, tY) == true) {
        				switch (testButton.v) {
    					case BUTTON_NEXT:
	        	        	clearControls(true);
	        	        	// Next carries the score into the next level and makes it the Replay
	        	        	// baseline.
	        	        	mLastScore = mScore;
	        	        	mHighDisplayFlag = false;
	        	            
	        	        	// Check for unlocking a new ammo type
	        	        	mPlayLevel++;
	        	        	// Reaching level 2 or 4 first shows the unlock popup; its Next button
	        	        	// then builds the level.
	        	        	if (mPlayLevel == 2) {
	        	        		mUnlockTitle = String.valueOf(getResources().getText(R.string.message_unlockcow));
	        	        		mUnlockMessage = String.valueOf(getResources().getText(R.string.message_inst_cow));
	        	        		setState(STATE_UNLOCK);
		        	        	return;
	        	        	}
	        	        	if (mPlayLevel == 4) {
	        	        		mUnlockTitle = String.valueOf(getResources().getText(R.string.message_unlockchicken));
	        	        		mUnlockMessage = String.valueOf(getResources().getText(R.string.message_inst_chicken));
	        	        		setState(STATE_UNLOCK);
		        	        	return;	        	        		
	        	        	}
	        	            doStart(true);      		        			
		        	        return;
    					case BUTTON_MENU:
    						setState(STATE_READY);
    						return;
    					default:
    						break;
    					}
        			}
        			testButton = testButton.nextButton;
        		}
        	}
        }
        else if (mMode == STATE_UNLOCK) {
        	if (mButtonDelay == 0) {
        		GameButton testButton = mButtonArray;
        		while (testButton != null) {
        			if (testButton.isHit(tX, tY) == true) {
        				switch (testButton.v) {
    					case BUTTON_NEXT:
        					doStart(true);
    						return;
    					case BUTTON_MENU:
    						setState(STATE_READY);
    						return;
    					default:
    						break;
        				}
        			}
        			testButton = testButton.nextButton;
        		}
        	}        	
        }
        else if (mMode == STATE_READY) {
        	if (mButtonDelay == 0) {
        		GameButton testButton = mButtonArray;
        		while (testButton != null) {
        			if (testButton.isHit(tX, tY) == true) {
        				switch (testButton.v) {
    					case BUTTON_PLAY:
			                // Play starts a new game from level 0 with no score.
			                mScore = 0;
			                mPlayLevel = 0;
			                mLastScore = 0;
			                mHighDisplayFlag = false;
			            	clearControls(true);
			                doStart(true);
    						return;
    					default:
    						break;
        				}
        			}
        			testButton = testButton.nextButton;
        		}
        	}
        }
        else if (mMode == STATE_LOSE) {
        	if (mButtonDelay == 0) {
        		GameButton testButton = mButtonArray;
        		while (testButton != null) {
        			if (testButton.isHit(tX, tY) == true) {
        				switch (testButton.v) {
    					case BUTTON_MENU:
    						setState(STATE_READY);
    						return;
    					case BUTTON_REPLAY:
	        	        	// Replay restores the score from the start of the level and rebuilds
	        	        	// the same layout with doStart(false).
	        	        	mScore = mLastScore;
	        	        	mHighDisplayFlag = false;
        	            	clearControls(true);
					        doStart(false);
	        	        	return;
    					default:
    						break;
    					}
        			}
        			testButton = testButton.nextButton;
        		}
        	}        	
        }
        else {	// STATE_RUNNING
        	// 0 = untouched, 1 = release the slider latch, 2 = slider is held
        	int clearLatch = 0;
			
	        // Reached for RUNNING and for any mode not handled above, such as PAUSE. While a drag
	        // is latched, a touch anywhere except on the arrows or the fire button moves the aim
	        // target, so the finger may slide off the handle.
	        if (mLatch_Aim_Y > 0) {	// slider movement latched
	        	mLatch_Aim_Y = (int) normalSize(tY);
	        }
	        // Check the array	        
	        GameButton testButton = mButtonArray;
	        // Buttons are checked in list order: tray icons first, then the aim handle, right
	        // arrow, fire and left arrow, which is the reverse of the order in which doDraw pushed
	        // them.
	        while (testButton != null) {
			
				if (testButton.isHit(tX, tY) == true) {

					// process ammo click
					if ((testButton.v & BUTTON_BIT_AMMO) != 0) {
						// The ammo index is in the low bits; see BUTTON_BIT_AMMO.
						int ammoIndex = testButton.v & 0xff;
						
						// make sure no ammo is loaded or latched
						AmmoItem testAmmo = null;
						// Loading needs a ready catapult and no ammo already LOADED or LATCHED.
						// The same walk finds the slot whose ammoIndex matches.
						boolean okToLoad = true;
						if (mCatapultReady == false) {
							okToLoad = false;
						}
						AmmoItem hitAmmo = mAmmoArray;
						while (hitAmmo != null) {
							
							if (hitAmmo.state == AMMO_LOADED || hitAmmo.state == AMMO_LATCHED) {
								okToLoad = false;
							}
							if (hitAmmo.ammoIndex == ammoIndex) {
								testAmmo = hitAmmo;
							}
							hitAmmo = hitAmmo.nextAmmo;
						}
						
						if (okToLoad && testAmmo != null) {
				    		testAmmo.state = AMMO_LOADED;			    		
							
				    		switch (testAmmo.itemTypeID) {
				    		case ITEM_AMMO_PIG:
				    			mSoundManager.playSound(SOUND_PIGLAUNCH_1, 1.0f, 0.0f, 1.0f, 0, 1);
				    			break;
				    		case ITEM_AMMO_COW:
				    			mSoundManager.playSound(SOUND_COWLAUNCH_1, 1.0f, 0.0f, 1.0f, 0, 1);
				    			break;
				    		case ITEM_AMMO_CHICKEN:
				    			mSoundManager.playSound(SOUND_CHICKENLAUNCH_1, 1.0f, 0.0f, 1.0f, 0, 1);
				    			break;	
				    		default:
				    			break;
				    		}

				    		// Seats the ammo on the resting arm; doDraw recomputes its screen
				    		// position from the latch offset.
				    		testAmmo.ammoItem.x = 0;
				    		testAmmo.ammoItem.y = 0;
			    			testAmmo.spin = 0;
	        		        testAmmo.spinForce = 0;
	        		        testAmmo.latchAmmo(0);	// align ammo above catapult arm
						}
					}
					else {
						switch (testButton.v) {

							case BUTTON_LEFT:
								avatarMoveEW = -1;
								// Keeps the direction alive through later touch events for 200 ms.
								// Touching an arrow also marks the aim drag for release.
								mTouchDelay = 200;
								if (clearLatch == 0) {
									clearLatch = 1;
								}
						    	break;
						    	
						    	
							case BUTTON_RIGHT:
								avatarMoveEW = 1;
								mTouchDelay = 200;
								if (clearLatch == 0) {
									clearLatch = 1;
								}
						    	break;	
						    	
						case BUTTON_AIM:
							// 2 marks the handle as held; the release below runs only for 1.
							clearLatch = 2;
				            // start slider movement if not already done
			                if (mLatch_Aim_Y == 0) {
	                    		mLatch_Aim_Y = (int) normalSize(tY);

			                    // Remembers where on the handle the finger landed. A touch at 150
			                    // with the handle's top at 36 + 77 = 113 gives an offset of 37.
			                    mLatch_Offset_Y = mLatch_Aim_Y - (mSlider_TopY + mSlider_Y);
			                }
							break;
							
						// Fire only sets mFireFlag; the throw itself starts in the next
						// updatePhysics.
						case BUTTON_FIRE:
							// If catapult is ready, launch
							if (mCatapultReady) {
								mCatapultReady = false;
								mFireFlag = true;
							}
							if (clearLatch == 0) {
								clearLatch = 1;
							}
							break;		
						default:
							break;
						}
					}
				}
				
				
				// handle settings
				if (clearLatch == 1) {
					// Ends the aim drag.
					mLatch_Aim_Y = 0;
					}
				
				// Once 200 ms have passed without an arrow touch, any touch stops the catapult.
				if (mTouchDelay == 0) {
					avatarMoveEW = 0;
					avatarMoveNS = 0;
				}
				testButton = testButton.nextButton;
	        }
        }
    }

    
    /**
     * Stops rolling and ends the aim drag; with false it does nothing.
     */
    private void clearControls(final boolean avatarFlag) {
        if (avatarFlag == true) {
        	avatarMoveNS = 0;
        	avatarMoveEW = 0;
        	mLatch_Aim_Y = 0;
        	}
    }
    
    /* Callback invoked when the surface dimensions change. */
    public void setSurfaceSize(final int width, final int height) {
        // synchronized to make sure these all change atomically
        synchronized (mSurfaceHolder) {
            mCanvasWidth = width;
            mCanvasHeight = height;

            // The title background is stretched to the surface's exact pixel size.
            mBackgroundImage = Bitmap.createScaledBitmap(
                    mBackgroundImage, width, height, true);
            
            // Density is reread, so screenPos and normalSize follow the current display metrics.
            surfaceDensity = mContext.getResources().getDisplayMetrics().density;
            Log.w("SETSURFACESIZE","WH: " + String.valueOf(width) + "," + String.valueOf(height) + " DENSITY: "+String.valueOf(surfaceDensity));
        }
    }
    
    /**
     * 24 fps makes 41 ms per dust frame.
     */
    public static final int ANIM_EFX_FPS = 24;
    
    
    /**
     * A touch target in screen pixels, rebuilt each frame by doDraw. v holds a BUTTON_ id, or
     * BUTTON_BIT_AMMO plus an ammo index, and buttons chain through nextButton.
     */
    public class GameButton {
    	int v;
    	int x;
    	int y;
    	int w;
    	int h;
    	int state;
    	GameButton nextButton;

    	public GameButton(final int bVal, final int bX, final int bY, final int bW, final int bH, final GameButton nextB) {
    		v = bVal;
    		x = bX;
    		y = bY;
    		w = bW;
    		h = bH;
    		state = 0;
    		nextButton = nextB;
    	}
    	
    	/**
    	 * Half-open rectangle test: a touch exactly at x + w or y + h misses.
    	 */
    	public boolean isHit(final double tX, final double tY) {
    		boolean status = false;
    		
    	    if (tX >= x
    	   	&& tX < x + w
    	   	&& tY >= y
    	   	&& tY < y + h) {
    	   		status = true;
    	   		}

    		return status;
    	} 		
    }
    
    /** Advances the timers and the aim arrow by the time elapsed since the last frame */
    private void updateSystem() {

    	double newAngle = 0;
    	
    	mSystemTime = System.currentTimeMillis();
        
        // Inside the grace period after a start or unpause the frame is empty, and nothing here
        // advances.
        if (mLastTime > mSystemTime) {
            mFrameMS = 0;
            mFrameTime = 0;
        } else {
            mFrameMS = mSystemTime - mLastTime;
            // Seconds, used for motion rates; mFrameMS is used for the timers.
            mFrameTime = mFrameMS / 1000.0;
            mLastTime = mSystemTime;
            // Each timer below is counted down by the frame length and clamped at 0, so a long
            // frame never drives it negative.
            if (mButtonDelay > mFrameMS) mButtonDelay = mButtonDelay - mFrameMS;
            else mButtonDelay = 0;
            
            if (mTouchDelay > mFrameMS) mTouchDelay = mTouchDelay - mFrameMS;
            else mTouchDelay = 0;

            if (mReadyTime > mFrameMS) mReadyTime = mReadyTime - mFrameMS;
            else mReadyTime = 0;
            
            // The load hint blinks: the flag flips every 500 ms.
            if (mLoadTextTimer > mFrameMS) mLoadTextTimer = mLoadTextTimer - mFrameMS;
            else {
            	mLoadTextTimer = 500;
	            if (mLoadTextFlag == true) {
                   	mLoadTextFlag = false;
	            }
	            else mLoadTextFlag = true;
	        }

            // Every 250 ms the highlight moves to the next free tray icon; doDraw wraps the index
            // back to 0.
            if (ammoStrobeTimer > mFrameMS) ammoStrobeTimer = ammoStrobeTimer - mFrameMS;
            else {
            	ammoStrobeIndex++;
            	ammoStrobeFlag = true;
    			ammoStrobeTimer = 250;
            }

            // While dragging, the handle follows the finger minus the grab offset, clamped to
            // 0..154. A touch at 200 with top 36 and offset 37 gives 127.
            if (mLatch_Aim_Y > 0) {
                mSlider_Y = mLatch_Aim_Y - mSlider_TopY - mLatch_Offset_Y;
                if (mSlider_Y < 0) mSlider_Y = 0;
                else if (mSlider_Y > Max_Slider_Y) mSlider_Y = Max_Slider_Y;
			}
            
            // Integer math maps the handle to a target angle: 0 gives -80, 77 gives -40 and 154
            // gives 0. The arrow then eases toward that angle rather than jumping.
            newAngle = (((mSlider_Y * 80) / Max_Slider_Y) - 80);
            arrowAngle = throttleAngle(arrowAngle, newAngle, mFrameTime);
        }
    }    

    /**
     * Length of the slider's travel in reference units, the full range of mSlider_Y.
     */
    private static final int Max_Slider_Y = 154;
          
    /** Moves the catapult, ammunition, items and guards and checks for winning or losing */
    private void updatePhysics() {
        final double world_Gravity = 1.0;
     	
     	// Nothing moves during the grace period after a start or unpause.
     	if (mLastTime > mSystemTime) {
     		return;
     	}

     	nearPropX = maxWorldX;
    	
     	// Firing...
        boolean launchFlag = false;
    	// Target offset for the throw: the arm swings toward armAngle + 110, which is 550 degrees
    	// per second through throttleAngle.
    	double hurlSpeed = 110.0;
     	
    	// If the catapult is ready and fire button pressed
    	if (mFireFlag == true) {
    		// Starts a throw. The fire flag is consumed, 1500 ms of cooldown begins, the button
    		// shows cooldown, and the first LOADED ammo is latched to the arm. Without loaded ammo
    		// the arm still swings empty.
    		mFireFlag = false;
    		mSoundManager.playSound(SOUND_CATAPULT, 1.0f, -0.8f, 1.0f, 0, 1);
    		mReadyTime = 1500;
    		mCatapultReady = false;
    		mButtonFire_State = BUTTONFIRE_COOLDOWN;
    		armState = 1;
    		// latch the loaded ammo onto the arm
    		for (AmmoItem testAmmo = mAmmoArray; testAmmo != null; testAmmo = testAmmo.nextAmmo) {
    			if (testAmmo.state == AMMO_LOADED) {
    				testAmmo.state = AMMO_LATCHED;
    				testAmmo.spin = 0;
    				break;
    			}
    		}
    	}
    	
    	// While the arm is at rest, a moving catapult rocks its base between -2 and +2 degrees at
    	// 20 degrees per second, and settles back to 0 when it stops. Negative tilt is stored as
    	// 358 to 360 between frames, so each branch first maps values above 180 back below 0.
    	if (armState == 0) {
        	// Rock the catapult while it moves
			if (avatarMoveEW != 0) {
				
				if (rockDir == 1) {
					catapultAngle = throttleAngle(catapultAngle, catapultAngle + 4, mFrameTime);
					if (catapultAngle > 180) catapultAngle = catapultAngle - 360;
					if (catapultAngle > 2) {
						catapultAngle = 2;
						rockDir = -1;
					}
					if (catapultAngle < 0) catapultAngle = 360 + catapultAngle;
				}
				else {
					catapultAngle = throttleAngle(catapultAngle, catapultAngle - 4, mFrameTime);
					if (catapultAngle > 180) catapultAngle = catapultAngle - 360;
					if (catapultAngle < -2) {
						catapultAngle = -2;
						rockDir = 1;
					}
					if (catapultAngle < 0) catapultAngle = 360 + catapultAngle;
				}
				
			}
			else { // if no movement reset to zero
				rockDir = 0;
				catapultAngle = throttleAngle(catapultAngle, 0, mFrameTime);
			}
    	}
        else if (armState == 1) {
        	// During the throw the base tips forward, up to 10 degrees, once the arm has started
        	// moving.
        	if (armAngle > 0) {
	        	catapultAngle = throttleAngle(catapultAngle, catapultAngle + hurlSpeed, mFrameTime);
	        	if (catapultAngle > 10) {
	        		catapultAngle = 10;
	        	}
        	}
        }
        else {
        	// After the throw the base settles back to level at 200 degrees per second.
        	if (catapultAngle > 0) {
        		catapultAngle = throttleAngle(catapultAngle, catapultAngle - 40, mFrameTime);
        		if (catapultAngle > 180) catapultAngle = catapultAngle - 360;
        		if (catapultAngle < 0) catapultAngle = 0;
	    	}
        }
        
        if (armState > 0) {
        	switch (armState) {

        	case 1:
        		armAngle = throttleAngle(armAngle, armAngle + hurlSpeed, mFrameTime);

 	        	// check for launch angle of arrow
 				double launchAngle = 70 + ((arrowAngle + 80) * 0.25);            		
	        	
 				// The release angle follows the aim: launchAngle = 70 + (arrowAngle + 80) * 0.25,
 				// so aim -80 releases at 70 degrees of arm and aim 0 at 90. launchFlag stays true
 				// on later frames of this state, but only LATCHED ammo reacts to it.
 				if (armAngle >= launchAngle) {
        			launchFlag = true;
        		}
	        	
	        	// END of Launch?
	        	if (armAngle > 110) {
   					// At 110 degrees the throw ends and the arm settles: down to 60, back up to
   					// 70, down to 60 again, and then it waits.
   					armAngle = 110;
					armState = 2;						
        		}
        		break;
        	case 2:            // drop back to 60
        		armAngle = throttleAngle(armAngle, armAngle - 70, mFrameTime);
        		if (armAngle < 60) {
        			armAngle = 60;
	        		armState = 3;						        
        		}
        		break;
        	case 3:            // bounce up to 70
        		armAngle = throttleAngle(armAngle, armAngle + 50, mFrameTime);
        		if (armAngle > 70) {
        			armAngle = 70;
	        		armState = 4;						        
        		}
        		break;
        	case 4:            // settle back to 60
        		armAngle = throttleAngle(armAngle, armAngle - 30, mFrameTime);
        		if (armAngle < 60) {
        			armAngle = 60;
	        		armState = 5;						        
        		}
        		break;
        	case 5:            // hold for rest of cooldown time and then reset
        		// The catapult is ready again only when the arm has settled and the 1500 ms
        		// cooldown has run out.
        		if (mReadyTime == 0) {
	       			mCatapultReady = true;
	        		mButtonFire_State = BUTTONFIRE_READY;
	        		armState = 0;
	        		armAngle = 0;
        		}
        		break;
        	default:
        		break;
        	}
        }
        else {// Sanity check to re-rotate arm forward...
        	// With the arm at rest, the catapult is always ready.
        	mCatapultReady = true;
    		armState = 0;
    		armAngle = 0;
        }
        
        for (AmmoItem testAmmo = mAmmoArray; testAmmo != null; testAmmo = testAmmo.nextAmmo) {
        	
        	// Spent slots take no part in the flight update.
        	if (testAmmo.state == AMMO_DONE) continue;
        	
        	switch (testAmmo.state) {
        		
            case AMMO_LOADED:                            			
        		// loading ammo
        		testAmmo.latchAmmo(0);	// align ammo above catapult arm
        		break;
            
            case AMMO_LATCHED:
        		// Latched ammo follows the arm and the base tilt each frame until the arm reaches
        		// the release angle.
        		testAmmo.latchAmmo(armAngle + catapultAngle);	// align ammo above catapult arm
        		
        		if (launchFlag == true) {
                	double ammoLoadX = catBaseX + catBaseW;
                	double ammoLoadY = groundY + catBaseY + catBaseH;
                	
        			// The seat position is in screen space; adding avatarX turns it into the world
        			// x that the flight uses.
        			testAmmo.ammoItem.x = ammoLoadX - testAmmo.latchX;
        			testAmmo.ammoItem.x = testAmmo.ammoItem.x + avatarX;
        			testAmmo.ammoItem.y = ammoLoadY - testAmmo.latchY;
        			testAmmo.state = AMMO_LAUNCHED;
        			testAmmo.spin = 0;
        			testAmmo.spinForce = 120.0;
        			// Launch values: momentum 600 units per second along the aim and a small
        			// starting gravity of 0.02. Chickens also get three eggs, the first after 400
        			// ms.
        			testAmmo.momentum = 600.0;
        			testAmmo.angle = arrowAngle;
        			testAmmo.gravity = 0.02;
        			testAmmo.gravAccum = 0;        			
        		
        			if (testAmmo.itemTypeID == ITEM_AMMO_CHICKEN) {
        				testAmmo.dropTime = 400;
        				testAmmo.dropFlag = 3;
        			}
        			
        		}
            	break;
            
            case AMMO_LAUNCHED:
                // dispatch projectile
            	
            	testAmmo.spin = throttleAngle(testAmmo.spin, testAmmo.spin + testAmmo.spinForce, mFrameTime);            	
        		// Spin force fades by a fifth per second and wobbles by -5 to +4 each frame.
        		testAmmo.spinForce = testAmmo.spinForce - ((testAmmo.spinForce * 0.2) * mFrameTime);
        		testAmmo.spinForce = testAmmo.spinForce + (RandomX(10) - 5);
        		                        		
        		testAmmo.gravAccum = testAmmo.gravAccum + mFrameTime;
        		// Falling: gravAccum is the flight time, and its square is added to gravity every
        		// frame. gravity is then added to y directly, so the drop grows each frame on top
        		// of the aimed path.
        		testAmmo.gravity = testAmmo.gravity + (testAmmo.gravAccum * world_Gravity * testAmmo.gravAccum);
        		// Using angle + 90 with sin for x and -cos for y moves along (cos angle, sin
        		// angle). So angle is a screen direction: -80 is steeply up and right, and 0 is
        		// level to the right.
        		final double fireAngle = testAmmo.angle + 90;
        		final double radAngle = Math.toRadians(fireAngle);        		
        		
        		// The position before this frame's move, which interceptProp needs to find where
        		// the ammo entered a prop.
        		final double originX = testAmmo.ammoItem.x; 
        		final double originY = testAmmo.ammoItem.y; 
        		
        		testAmmo.ammoItem.x = testAmmo.ammoItem.x + (testAmmo.momentum * Math.sin(radAngle) * mFrameTime);
        		testAmmo.ammoItem.y = testAmmo.ammoItem.y - (testAmmo.momentum * Math.cos(radAngle) * mFrameTime);
        		// Momentum loses half of itself per second. At 600 and a 20 ms frame, the ammo
        		// moves 12 units and keeps 594.
        		final double brake = (testAmmo.momentum * 0.5);
        		testAmmo.momentum = testAmmo.momentum - (mFrameTime * brake);
        		if (testAmmo.momentum < 0) {
        			testAmmo.momentum = 0;
        		}
        		                		
        		if (testAmmo.ammoItem.x > worldSize_W-1) {
        			testAmmo.ammoItem.x = worldSize_W-1;                			
        		}
        		
        		testAmmo.ammoItem.y = testAmmo.ammoItem.y + testAmmo.gravity;
        		// On touching the ground, y is held at groundY - 1, gravity restarts at 0.2 and
        		// momentum drops by 10%. Ammo rolling along the ground meets this on most frames,
        		// so it slows quickly; chickens end here with zero momentum.
        		if (testAmmo.ammoItem.y > groundY-1) {
        			if (testAmmo.itemTypeID == ITEM_AMMO_CHICKEN) {
		            	testAmmo.momentum = 0;
        			}
        			
					if (testAmmo.gravity > 2) mSoundManager.playSound(SOUND_HITGROUND, 1.0f, 0.0f, 1.0f, 0, 1);
        			testAmmo.ammoItem.y = groundY-1;
        			testAmmo.gravity = 0.2;
        			testAmmo.gravAccum = 0;
					testAmmo.momentum = testAmmo.momentum * 0.9;
					testAmmo.spinForce = 80 + RandomX(80);
        		}
        		else if (testAmmo.itemTypeID == ITEM_AMMO_CHICKEN && testAmmo.dropFlag > 0) {
        			// the chicken drops eggs while flying
        			if (testAmmo.dropTime > mFrameMS) testAmmo.dropTime = testAmmo.dropTime - mFrameMS;
            		else {
						// Each egg is a falling GameItem pushed onto the item list. After the
						// first at 400 ms, the rest follow every 150 ms until dropFlag, 3 at
						// launch, runs out.
						if (testAmmo.dropFlag == 3) mSoundManager.playSound(SOUND_CHICKENLAUNCH_1, 1.0f, 0.0f, 1.0f, 0, 1);
		        		mSoundManager.playSound(SOUND_EGGDROP, 1.0f, 0.0f, 1.0f, 0, 1);
        				testAmmo.dropTime = 150;
        				testAmmo.dropFlag--;
        				gameItemArray = new GameItem(ITEM_EGGBOMB,testAmmo.ammoItem.x,testAmmo.ammoItem.y,0,0,HITTYPE_NONE,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);			
            		}
        		}

        		// Check for end of flight
        		if (testAmmo.momentum < 0.01) {
        			// The flight ends when momentum falls below 0.01, with a dust cloud. Otherwise
        			// balloons and props are checked from the pre-move position.
        			testAmmo.momentum = 0;
	            	testAmmo.state = AMMO_DONE;
	        		efxList = new EfxItem(EFXTYPE_DUST, testAmmo.ammoItem.x, testAmmo.ammoItem.y, ANIM_EFXDUST_NUMOF, ANIM_EFX_FPS, 0, 0, efxList);
					mSoundManager.playSound(SOUND_POOF, 1.0f, 0.0f, 1.0f, 0, 1);
            	}
            	else {
            		testAmmo.intercept(originX, originY);
            	}
        		
        		// Spin never outruns momentum, so the ammo stops turning as it comes to rest.
        		if (testAmmo.spinForce > testAmmo.momentum) {
        			testAmmo.spinForce = testAmmo.momentum;
        		}
        		
            	break;

            default:
            	break;
            }

        }
        
        // CATAPULT MOVEMENT ANIMATION ///////////////////////////////
		if (avatarMoveEW != 0) {

			// Wheel animation at 41 ms per frame: it runs forward when moving right and backward
			// when moving left, wrapping around the 12 frames.
			mCatapultFrameAccum = mCatapultFrameAccum + mFrameMS;
			final int n = (int) (mCatapultFrameAccum / catapultAnimSpeed);
			mCatapultFrameAccum = mCatapultFrameAccum - (catapultAnimSpeed * n);
			if (n > 0) {
				if (avatarMoveEW > 0) {
					mCatapultFrame = mCatapultFrame + n;
				}
				else {
					mCatapultFrame = mCatapultFrame - n;
					if (mCatapultFrame < 0) {
						mCatapultFrame = mCatapultFrame + ANIM_CATAPULT_MOVE_NUMOF;
					}
				}
			}
			mCatapultFrame = mCatapultFrame % ANIM_CATAPULT_MOVE_NUMOF;
			
			// The rolling sound starts once when movement begins and stops when it ends.
			if (mCatapultLoopFlag == false) {
				mCatapultLoopFlag = true;
				mCatapultLoopID = mSoundManager.playSound(SOUND_ROLLING, 1.0f, -0.8f, 1.0f, -1, 1);
			}
		}
		else {
			if (mCatapultLoopFlag) {
		        mSoundManager.stopSound(mCatapultLoopID);
		        mCatapultLoopFlag = false;
			}
		}
        		
        		
		// Updates floating texts and unlinks inactive ones. lastText is the last node kept; while
		// no node has been kept yet, the head itself is advanced.
		FloatText testText = mFloatTextArray;
		FloatText lastText = null;
		while (testText != null) {
			if (testText.state == FLOATTEXT_ACTIVE) {
				testText.update(mFrameMS);
				lastText = testText;
				testText = testText.nextText;
			}
			else if (lastText != null) {
				lastText.nextText = testText.nextText;
				testText = lastText.nextText;
			}
			else {
				mFloatTextArray = testText.nextText;
				testText = mFloatTextArray;
			}							
		}

		/* Stepping  -------------------------------------------------------------------------- */

		EfxItem testEfx = efxList;
		// The same unlinking pass, applied to effects.
		EfxItem lastEfx = null;
		while (testEfx != null) {
			if (testEfx.state == EFX_ACTIVE) {
				testEfx.update(mFrameMS);
				lastEfx = testEfx;		
				testEfx = testEfx.nextEfx;
			}
			else if (lastEfx != null) {
				lastEfx.nextEfx = testEfx.nextEfx;		
				testEfx = lastEfx.nextEfx;
			}
			else {
				efxList = testEfx.nextEfx;		
				testEfx = efxList;
			}							
		}
				
		avatarFrameAccum = avatarFrameAccum + mFrameMS;
		final int n = (int) (avatarFrameAccum / avatarAnimSpeed);
		avatarFrameAccum = avatarFrameAccum - (avatarAnimSpeed * n);
		
		// Counts balloons still ACTIVE. Popping ones no longer count, which matters to the lose
		// test.
		Guard testGuard = guardList;
		int guardCount = 0;
		while (testGuard != null) {
			testGuard.update(mFrameMS);
			if (testGuard.state == GUARD_STATE_ACTIVE) guardCount++;
			testGuard = testGuard.nextGuard;				
		}
		
		// Player Movement
		if (mMode != STATE_WIN
	  		&& mMode != STATE_UNLOCK
	  		&& avatarAction == 0) {
			// The catapult moves only while no win or unlock popup is up.
			updateMovement(null, avatarX, avatarY, avatarMoveNS, avatarMoveEW, avatarMoveSpeed, mFrameTime);
		
	        // Size of the current wheel frame, used as the catapult's hit box.
	        final int catapultWidth = normalSize(mCatapultBase[mCatapultFrame].getWidth());
	        final int catapultHeight = normalSize(mCatapultBase[mCatapultFrame].getHeight());

			nearPropX = maxWorldX;             			
			
			GameItem testItem = gameItemArray;                        		
			
			// Popups when landed											
			while (testItem != null) {
				
				// Each live item is updated and then checked. An item with a removeTimer just
				// counts down; others are tested against the catapult's probe at (avatarX +
				// catBaseX, groundY).
				if (testItem.status == ITEMSTATUS_ACTIVE || testItem.status == ITEMSTATUS_INVISIBLE) {
					
					testItem.update(mFrameMS);
					switch (testItem.typeID) {
					case ITEM_PROP_BARN:
					case ITEM_PROP_SILO:
					case ITEM_PROP_WINDMILL:
					case ITEM_PROP_BUSH:
					case ITEM_PROP_TREE:
					case ITEM_PROP_FENCE:
					case ITEM_PROP_FARMHOUSE:
						// Tracks the nearest prop for the lose test.
						if (nearPropX > testItem.x) nearPropX = (int) testItem.x;
						break;
					default:
					}
						
					if (testItem.removeTimer > 0) {
						if (testItem.removeTimer > mFrameMS) testItem.removeTimer = testItem.removeTimer - mFrameMS;
						else {
							testItem.removeTimer = 0;
							testItem.status = ITEMSTATUS_INACTIVE;
						}
					}
					else if (testItem.isHit(avatarX + catBaseX,groundY, catapultWidth, catapultHeight) == true) {
	
						switch (testItem.typeID) {
						case ITEM_CRATE_PIG:
							testItem.getAmmo(ITEM_AMMO_PIG);
							break;
						case ITEM_CRATE_COW:
							testItem.getAmmo(ITEM_AMMO_COW);
							break;
						case ITEM_CRATE_CHICKEN:
							testItem.getAmmo(ITEM_AMMO_CHICKEN);
							break;

						case ITEM_CANDY_S:
						case ITEM_CANDY_M:
						case ITEM_CANDY_L:
							testItem.getItem();
							break;
							
						case ITEM_PROP_BARN:
						case ITEM_PROP_SILO:
						case ITEM_PROP_WINDMILL:
						case ITEM_PROP_BUSH:
						case ITEM_PROP_TREE:
						case ITEM_PROP_FENCE:
						case ITEM_PROP_FARMHOUSE:
							// props block the catapult
							if (avatarX > (testItem.x - (testItem.w / 2)) - catBaseX - catapultWidth) {
								// A prop still standing blocks the catapult: avatarX is pushed
								// back so the base ends at the prop's left edge. Example: a prop
								// at 2000, 100 wide, with catBaseX 75 and a base 32 wide, allows
								// at most 1950 - 75 - 32 = 1843.
								avatarX = (testItem.x - (testItem.w / 2)) - catBaseX - catapultWidth;
							}
							break;
						default:
							break;
						}			
					}
				}
				testItem = testItem.nextItem;
			}
			
			boolean victoryWin = false;
			// Getting within 10 units of maxWorldX wins.
			if (avatarX > maxWorldX-10) victoryWin = true;
			
			// The level is lost when balloons remain, every ammo slot is DONE, and no live crate
			// lies at or before the nearest live prop.
			boolean loseGame = true;
			if (guardCount <= 0) loseGame = false; 
			for (AmmoItem testAmmo = mAmmoArray; testAmmo != null; testAmmo = testAmmo.nextAmmo) {
				if (testAmmo.state != AMMO_DONE) loseGame = false;
    		}
			if (loseGame == true) {                			
				testItem = gameItemArray;                        		
				while (testItem != null) {
					if (testItem.status == ITEMSTATUS_ACTIVE || testItem.status == ITEMSTATUS_INVISIBLE) {
						
						switch (testItem.typeID) {
						case ITEM_CRATE_PIG:
						case ITEM_CRATE_COW:
						case ITEM_CRATE_CHICKEN:
							if (testItem.x <= nearPropX) {	// no lose while a crate can still be reached
		                    	loseGame = false;
		                	}
							break;
						default:
						}		
					}
					testItem = testItem.nextItem;
				}
			}
			
	        // Check state
			if (victoryWin) {
				// The win sound plays and the state changes only once; the return skips the lose
				// test.
				if (mMode != STATE_WIN) {
	                mSoundManager.playSound(SOUND_VICTORY, 1.0f, 0.0f, 1.0f, 0, 1);
					setState(STATE_WIN);
					// The popup's buttons are dead for 500 ms.
					mButtonDelay = 500;
				}
				return;
			}
			
	        if (loseGame && mMode != STATE_LOSE) {
    			mSoundManager.playSound(SOUND_LOSE, 1.0f, 0.0f, 1.0f, 0, 1);			
        		setState(STATE_LOSE);
				mButtonDelay = 500;
	        }
		}
    }  

    
    /**
     * Draws one frame. Every mode except READY draws the play field first, and LOSE, WIN and
     * UNLOCK then draw their popup over it. Besides drawing, it rebuilds mButtonArray and
     * renumbers ammoIndex, which doTouchEvent depends on.
     */
    private void doDraw(final Canvas canvas) {

    	int w;
    	int h;
    	int pX, pY;
    	    	
		if (mMode != STATE_READY) {

			double canvasWidth = normalSize(mCanvasWidth);
			double canvasHeight = normalSize(mCanvasHeight);
    		FloatText testText;
    		EfxItem testEfx;
    		
    		// Draw sky
    		mapOffsetY = 0;
			// The scrolling layers are tiled every 540 units.
			final int modW = 540;
    		mapOffsetX = 0;
    		
    		int drawX = 0;
    		int drawY = 0;
    		
    		canvas.drawBitmap(this.mSkyImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);

    		// draw hills with horizontal scrolling
    		mapOffsetX = (int) (avatarX * 0.15);
    		// drawX = 540 - offset % 540 lies in 1..540, and a second copy 540 to the left covers
    		// the gap at the left edge. At avatarX 1000 the hills offset is 150, so copies are
    		// drawn at 390 and -150.
    		drawX = (modW - (mapOffsetX % modW));
    		drawY = 121;
    		
    		canvas.drawBitmap(mHillsImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);
    		
    		if (drawX > 0) {
    			drawX = -modW + drawX;
    		    drawY = 121;
    		    canvas.drawBitmap(this.mHillsImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);
	    	}
    		
    		// draw trees with horizontal scrolling
    		mapOffsetX = (int) (avatarX * 0.3);
    		drawX = (modW - (mapOffsetX % modW));
    		drawY = 156;
    		canvas.drawBitmap(this.mTreesImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);

    		if (drawX > 0) {
    			drawX = -modW + drawX;
    		    drawY = 156;
    		    canvas.drawBitmap(this.mTreesImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);
	    	}
	    	
    		// the world scrolls with the catapult
    		mapOffsetX = (int) avatarX;
    		
    		// Draw props
    		GameItem drawItem = gameItemArray;
    		// Props are drawn before the ground, so the ground, drawn from groundY down, hides the
    		// 8 units they sink.
    		while (drawItem != null) {
    			if (drawItem.status == ITEMSTATUS_ACTIVE) {
	    			switch (drawItem.typeID) {
	    			case ITEM_PROP_BARN:
	    			case ITEM_PROP_SILO:
	    			case ITEM_PROP_WINDMILL:
		    		case ITEM_PROP_BUSH:
		    		case ITEM_PROP_TREE:
		    		case ITEM_PROP_FENCE:
		    		case ITEM_PROP_FARMHOUSE:
						drawX = (int) (drawItem.x - (drawItem.w / 2));
		    			drawY = (int) (drawItem.y - (drawItem.h / 2));
		   	    		canvas.drawBitmap(this.itemImage[drawItem.typeID], screenPos(drawX-mapOffsetX), screenPos(drawY-mapOffsetY), null);
		    			break;
		    		default:
		    			break;
	    			}
    			}
    			drawItem = drawItem.nextItem;
    		}
    		
    		// draw ground with horizontal scrolling
    		drawX = modW - (mapOffsetX % modW);
    		drawY = groundY;
    		canvas.drawBitmap(this.mGroundImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);

    		if (drawX > 0) {
    			drawX = -modW + drawX;
    		    drawY = groundY;
    		    canvas.drawBitmap(this.mGroundImage, screenPos(drawX), screenPos(drawY-mapOffsetY), null);
	    	}
    		    		
    		// Popping balloons get 10 extra units of width for culling.
    		int popWidth = normalSize(balloonPop[0].getWidth()) + 10;
    		
    		// Each balloon is drawn unless it is inactive or off either side of the view. A
    		// popping balloon uses the pop frames and their width.
    		Guard testGuard = guardList;
    		int guardCount = 0;
    		while (testGuard != null) {
    			boolean drawFlag = true;
    			if (testGuard.state == GUARD_STATE_ACTIVE) {
    				guardCount++;
    			}
    			if (testGuard.state == GUARD_STATE_INACTIVE) {
    				drawFlag = false;
    			}
    			else if (testGuard.x > (avatarX + mCanvasWidth)) {
    				drawFlag = false;
    			}
    			else if (testGuard.action == 1) {
    				if ((testGuard.x + popWidth) < avatarX) drawFlag = false;    						
    			}
    			else if ((testGuard.x + balloonWidth + 10) < avatarX) {
    				drawFlag = false;
    			}

    			if (drawFlag) {
    				
    				Bitmap bitMap;
    				if (testGuard.action == 1) {
    					bitMap = balloonPop[testGuard.frame];
    					// The bitmap is scaled about its top-left corner, so half the scaled size
    					// is taken off to centre it on the guard's position.
    					drawX = (int) testGuard.x - normalSize((int)(balloonPop[testGuard.frame].getWidth() * testGuard.scale / 2));
						drawY = (int) testGuard.y - normalSize((int)(balloonPop[testGuard.frame].getHeight() * testGuard.scale / 2));
    				}
    				else {
    					bitMap = balloonImage[testGuard.type][testGuard.frame];
    					drawX = (int) testGuard.x - normalSize((int)(balloonImage[testGuard.type][testGuard.frame].getWidth() * testGuard.scale / 2));
    					drawY = (int) testGuard.y - normalSize((int)(balloonImage[testGuard.type][testGuard.frame].getHeight() * testGuard.scale / 2));
    				}
    				mat.reset();
	    			mat.preScale((float)testGuard.scale,(float)testGuard.scale);
	    			
	    			mat.postTranslate(screenPos(drawX-mapOffsetX),screenPos(drawY-mapOffsetY));
	    			canvas.drawBitmap(bitMap, mat, null);
    			}
    			testGuard = testGuard.nextGuard;
    		}

    		drawItem = gameItemArray;
    		while (drawItem != null) {
    			if (drawItem.status == ITEMSTATUS_ACTIVE) {

    				switch (drawItem.typeID) {
    				case ITEM_CRATE_PIG:
    				case ITEM_CRATE_COW:
    				case ITEM_CRATE_CHICKEN:
    				case ITEM_EGGBOMB:
						drawX = (int) (drawItem.x - (drawItem.w / 2));
		    			drawY = (int) (drawItem.y - (drawItem.h / 2));
		   	    		canvas.drawBitmap(this.itemImage[drawItem.typeID], screenPos(drawX-mapOffsetX), screenPos(drawY-mapOffsetY), null);
	    				break;
    				case ITEM_CANDY_S:
    				case ITEM_CANDY_M:
    				case ITEM_CANDY_L:
    					drawX = (int) (drawItem.x - (drawItem.w / 2));
		    			drawY = (int) (drawItem.y - (drawItem.h / 2));
		    			w = itemImage[drawItem.typeID].getWidth();
		    			h = itemImage[drawItem.typeID].getHeight();
		                mat.reset();
		                // Candy rotates about its bitmap centre, given in pixels because the
		                // matrix applies to the bitmap before translation.
		                mat.preRotate((float)drawItem.spinAngle, w / 2, h / 2);
		                mat.postTranslate(screenPos(drawX-mapOffsetX), screenPos(drawY-mapOffsetY));
		                canvas.drawBitmap(itemImage[drawItem.typeID], mat, null);
    					break;
    				default:
    					break;
    				}
    			}
    			drawItem = drawItem.nextItem;
    		}
    		// The button list restarts every frame, and the order of pushes decides the order in
    		// which doTouchEvent tests the buttons.
    		mButtonArray = null;
    		
    		// Controls
    		w = normalSize(mButton_Left.getWidth());
    		drawX = 10;
    		drawY = 237;
            // Buttons store screen pixels: the position comes from screenPos and the size straight
            // from the bitmap.
            mButtonArray = new GameButton(BUTTON_LEFT,screenPos(drawX),screenPos(drawY),mButton_Left.getWidth(),mButton_Left.getHeight(),mButtonArray);
            canvas.drawBitmap(mButton_Left, screenPos(drawX), screenPos(drawY), null);

            drawX = w + 10 + 10;
    		drawY = 237;
            mButtonArray = new GameButton(BUTTON_FIRE,screenPos(drawX),screenPos(drawY),mButton_Fire[mButtonFire_State].getWidth(),mButton_Fire[mButtonFire_State].getHeight(),mButtonArray);
            canvas.drawBitmap(mButton_Fire[mButtonFire_State], screenPos(drawX), screenPos(drawY), null);
            
    		w = normalSize(mButton_Right.getWidth());
    		// The right arrow is anchored 10 units from the right edge.
    		drawX = normalSize(mCanvasWidth) - 10 - w;
    		drawY = 237;
            mButtonArray = new GameButton(BUTTON_RIGHT,screenPos(drawX),screenPos(drawY),mButton_Right.getWidth(),mButton_Right.getHeight(),mButtonArray);
            canvas.drawBitmap(mButton_Right, screenPos(drawX), screenPos(drawY), null);
		  	  		    			  		    		  		        
    		// Catapult arm
			drawX = catBaseX + catBaseW - catArmW;
    		// The arm and ammo share the load point (107, 195): catBaseW and catBaseH beyond the
    		// base's drawing origin.
    		drawY = (groundY + catBaseY) + catBaseH - catArmH;
			w = mCatapultArm.getWidth();
			h = mCatapultArm.getHeight();
        	double ammoLoadX = catBaseX + catBaseW;
        	double ammoLoadY = groundY + catBaseY + catBaseH;
            
            // Draw ammo
			AmmoItem drawAmmo = mAmmoArray;
			float ammoAngle = 0;
			while (drawAmmo != null) {
				
				// Tray (FREE) ammo is drawn in the HUD further down; here only LOADED, LATCHED and
				// LAUNCHED ammo is drawn.
				if (drawAmmo.state != AMMO_DONE) {
					
					final int ammoW = (int) (normalSize(itemImage[drawAmmo.itemTypeID].getWidth()) * ammoScale);
	    			final int ammoH = (int) (normalSize(itemImage[drawAmmo.itemTypeID].getHeight()) * ammoScale);
            		
					boolean drawFlag = false;
            		pX = 0;
            		pY = 0;
	            	switch (drawAmmo.state) {
	            	
	            	case AMMO_LOADED:
	            		// Loaded ammo bobs with the base tilt, normalized to -180..180. A stored
	            		// 358 moves it 2 units down, and +2 moves it 2 up.
	            		double bounceY = catapultAngle % 360.0;
	            		if (bounceY > 180) bounceY = bounceY - 360.0;
	            		bounceY = bounceY * 1.0;
	            		
	                	// LOADED and LATCHED ammo are placed in screen space at the seat, and the
	                	// result is written back into ammoItem. Flying ammo is in world space and
	                	// is shifted by avatarX.
	                	drawAmmo.ammoItem.x = ammoLoadX - drawAmmo.latchX;
	                	drawAmmo.ammoItem.y = ammoLoadY - drawAmmo.latchY - bounceY;
	            		pX = (int) drawAmmo.ammoItem.x - (ammoW / 2);
	            		pY = (int) drawAmmo.ammoItem.y - (ammoH / 2);
                		ammoAngle = 0;
	            		drawFlag = true;
	            		break;
	            		
	                case AMMO_LATCHED:
	                	
	                	drawAmmo.ammoItem.x = ammoLoadX - drawAmmo.latchX;
	                	drawAmmo.ammoItem.y = ammoLoadY - drawAmmo.latchY;
	            		pX = (int) drawAmmo.ammoItem.x - (ammoW / 2);
	            		pY = (int) drawAmmo.ammoItem.y - (ammoH / 2);
                		ammoAngle = (float) armAngle;
	            		drawFlag = true;
	            		break;                    
	                case AMMO_LAUNCHED:
	                    // dispatch projectile
	            		pX = (int) drawAmmo.ammoItem.x - (ammoW / 2) - (int) avatarX;
	            		pY = (int) drawAmmo.ammoItem.y - (ammoH / 2);
                		ammoAngle = (float) drawAmmo.spin;
	            		drawFlag = true;
	                	break;
	                default:
	                	break;
	                }
        		
	                if (drawFlag) {
	                    mat.reset();
                		// Rotates about the bitmap centre, scales to 0.8, then moves into place.
                		mat.preRotate(ammoAngle, itemImage[drawAmmo.itemTypeID].getWidth() / 2, itemImage[drawAmmo.itemTypeID].getHeight() / 2);
                		mat.postScale(ammoScale, ammoScale);
                		mat.postTranslate(screenPos(pX), screenPos(pY));
	                    canvas.drawBitmap(itemImage[drawAmmo.itemTypeID], mat, null);
	                }
				}
				drawAmmo = drawAmmo.nextAmmo;
			}
			
            // The arm is drawn after the ammo so it covers it, and it rotates by armAngle plus the
            // base tilt.
            mat.reset();
            mat.preRotate((float) (armAngle + catapultAngle), w / 2, h / 2);
            mat.postTranslate(screenPos(drawX), screenPos(drawY));
            canvas.drawBitmap(mCatapultArm, mat, null);
            
            // Catapult base
			drawX = catBaseX;
    		drawY = (groundY + catBaseY);
			w = mCatapultBase[mCatapultFrame].getWidth();
			h = mCatapultBase[mCatapultFrame].getHeight();
			
            mat.reset();
            mat.preRotate((float)catapultAngle, w / 2, h / 2);
            mat.postTranslate(screenPos(drawX), screenPos(drawY));
		    canvas.drawBitmap(mCatapultBase[mCatapultFrame], mat, null);	    
            
            // Arrow
			drawX = catBaseX + catBaseW - catArrowW;
    		drawY = (groundY + catBaseY) + catBaseH - catArrowH;
			w = mCatapultArrow.getWidth();
			h = mCatapultArrow.getHeight();

            mat.reset();
            // The aim arrow turns with the base as well.
            mat.preRotate((float) (arrowAngle + catapultAngle), w / 2, h / 2);
            mat.postTranslate(screenPos(drawX), screenPos(drawY));
            canvas.drawBitmap(mCatapultArrow, mat, null);
            
            // Catapult cap
			drawX = catBaseX + catBaseW - catCapW;
    		drawY = (groundY + catBaseY) + catBaseH - catCapH;            
			w = mCatapultCap.getWidth();
			h = mCatapultCap.getHeight();

            
            canvas.drawBitmap(mCatapultCap, screenPos(drawX), screenPos(drawY), null);
            
    		// Draw effects
    		testEfx = efxList;
            while (testEfx != null) {
            	if (testEfx.state == EFX_ACTIVE) {
            		drawX = (int) testEfx.x - (normalSize(efxImage[testEfx.frame].getWidth()/2));
            		drawY = (int) testEfx.y - (normalSize(efxImage[testEfx.frame].getHeight()/2));
            		canvas.drawBitmap(efxImage[testEfx.frame],screenPos(drawX-mapOffsetX),screenPos(drawY-mapOffsetY), null);
            	}
            	testEfx = testEfx.nextEfx;
            }
    		
    		// Draw floating text
			testText = mFloatTextArray;
    		while (testText != null) {
    			if (testText.state == FLOATTEXT_ACTIVE) {
    				w = (int) normalSize(mTextPaintSmall.measureText(testText.msg));
        			drawX = (int)testText.x;
    	    		drawY = (int)testText.y;
    	    		canvas.drawText(testText.msg, screenPos(drawX-mapOffsetX), screenPos(drawY-mapOffsetY), mTextPaintSmall);
    			}
        		testText = testText.nextText;
    		}
    		            					            
            // AimSlider
			drawX = 9;
    		drawY = mSlider_TopY;
            
            canvas.drawBitmap(mSlider, screenPos(drawX), screenPos(drawY), null);

            // AimSlider Handle
    		drawY = mSlider_TopY + mSlider_Y;
    		// The slider handle is a button; touching it starts an aim drag.
    		mButtonArray = new GameButton(BUTTON_AIM,screenPos(drawX),screenPos(drawY),mButton_Aim.getWidth(),mButton_Aim.getHeight(),mButtonArray);
            canvas.drawBitmap(mButton_Aim, screenPos(drawX), screenPos(drawY), null);
			

    		// Draw top text
  			mTextPaintSmall.setColor(0xFFB7FF7C);
   			mTextPaintSmall.setShadowLayer(2, 0, 0, 0xFF508040);
    		String mText = String.valueOf(getResources().getText(R.string.message_score));
    		w = (int) normalSize(mTextPaintSmall.measureText(mText));
    		
    		drawX = 10;
    		drawY = 18;
    		canvas.drawText(mText, screenPos(drawX), screenPos(drawY), mTextPaintSmall);
			mTextPaintSmall.setColor(0xFFFFFFFF);
   			mTextPaintSmall.setShadowLayer(2, 0, 0, 0xFFFFFFFF);
    		int pos = 8;
    		long score = mScore;
    		// Builds exactly 8 digits with leading zeros, so 1234 becomes 00001234. A score of
    		// 10^8 or more shows only its last 8 digits.
    		long mask = 10000000;
    		mText = "";
    		for (int i=0; i<pos; i++) {
    			mText += String.valueOf((score / mask) % 10);
    			score = score % mask;
    			mask = mask / 10;
    		}
    		drawX = w + 10 + 10;
    		drawY = 18;
    		w = (int) normalSize(mTextPaintSmall.measureText(mText));
        	// Tray icons start 15 units right of the score.
        	int ammoX = drawX + w + 15;
            canvas.drawText(mText, screenPos(drawX), screenPos(drawY), mTextPaintSmall);
        			
    		mText = String.valueOf(mPlayLevel+1);
    		w = (int) normalSize(mTextPaintSmall.measureText(mText));
    		// The level number is right-aligned, with its label placed 20 units to its left.
    		drawX = normalSize(mCanvasWidth) - 10 - w;
    		drawY = 18;
            canvas.drawText(mText, screenPos(drawX), screenPos(drawY), mTextPaintSmall);

   			mTextPaintSmall.setColor(0xFFB7FF7C);
   			mTextPaintSmall.setShadowLayer(2, 0, 0, 0xFF508040);
    		mText = String.valueOf(getResources().getText(R.string.message_level));
    		w = (int) normalSize(mTextPaintSmall.measureText(mText));
    		drawX = drawX - (w + 20);
    		drawY = 18;
    		canvas.drawText(mText, screenPos(drawX), screenPos(drawY), mTextPaintSmall);
			mTextPaintSmall.setColor(0xFFFFFFFF);
   			mTextPaintSmall.setShadowLayer(2, 0, 0, 0xFFFFFFFF);

    		drawAmmo = mAmmoArray;
    		int ammoCount = 0;
    		int ammoFree = 0;
    		boolean catapultLoaded = false;
    		
    		while (drawAmmo != null) {
				// Every slot, DONE ones included, is renumbered in list order each frame, and the
				// tray buttons carry these numbers. Crates recycle slots in place without
				// reordering the list, so the numbers stay valid from one draw to the touch that
				// follows.
				drawAmmo.ammoIndex = ammoCount;
            	switch (drawAmmo.state) {
            	case AMMO_FREE:
            		ammoFree++;
            		break;
            	case AMMO_LOADED:
            	case AMMO_LATCHED:                    
            	case AMMO_LAUNCHED:
            		catapultLoaded = true;
                	break;
                default:
                	break;
                }
            	ammoCount++;
            	drawAmmo = drawAmmo.nextAmmo;
    		}
    		
    		// Once a slot is loaded there are fewer free icons, so the highlight index restarts.
    		if (ammoStrobeIndex > ammoFree) {	// reset because ammo has been loaded
    			ammoStrobeIndex = 0;
    		}
    		
    		int freeCount = 0;
    		boolean loadStrobe = false;
    	
    		// The hint shows only while the game runs, the catapult is ready, nothing is loaded or
    		// flying, and balloons remain.
    		if (mMode == STATE_RUNNING && mCatapultReady == true
    			&& catapultLoaded == false && guardCount > 0) {
    			
    			loadStrobe = true;
    		}
    		
    		drawAmmo = mAmmoArray;
    		while (drawAmmo != null) {
            	switch (drawAmmo.state) {
            	case AMMO_FREE:
            		int highlight = 0;
            		if (loadStrobe == true && ammoStrobeFlag == true) {
            			if (freeCount == ammoStrobeIndex) {
            				highlight = 1;
            			}
            		}
            		freeCount++;
            		drawX = ammoX;
            		drawY = 3;
            		ammoX = ammoX + normalSize(itemIcon[drawAmmo.itemTypeID][highlight].getWidth()) + 4;
            		// The touch area is 1.5 times the icon's height.
            		mButtonArray = new GameButton(BUTTON_BIT_AMMO+drawAmmo.ammoIndex,screenPos(drawX),screenPos(drawY),itemIcon[drawAmmo.itemTypeID][highlight].getWidth(),(int) (itemIcon[drawAmmo.itemTypeID][highlight].getHeight() * 1.5),mButtonArray);
            		canvas.drawBitmap(itemIcon[drawAmmo.itemTypeID][highlight], screenPos(drawX), screenPos(drawY), null);
            		break;
                default:
                	break;
                }
            	drawAmmo = drawAmmo.nextAmmo;
    		}
    		
    		if (loadStrobe == true) {
		        
    			if (mLoadTextFlag == true) {
		    		mText = String.valueOf(getResources().getText(R.string.message_loadammo));
    				w = (int) normalSize(mTextPaintLoad.measureText(mText));
    				pX = normalSize(mCanvasWidth / 2) - (w / 2); 
    				pY = 52;
    	            canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaintLoad);
		    	}
	        }
    		else {
    			// While the hint is not shown, its timers restart: 2000 ms pass before the text
    			// blinks and the highlight moves.
    			mLoadTextFlag = false;
    			mLoadTextTimer = 2000;
    			ammoStrobeIndex = 0;
    			ammoStrobeFlag = false;
    			ammoStrobeTimer = 2000;
    		}	        
    		
	        if (mMode == STATE_LOSE) {
	            // Only the popup's buttons remain touchable.
	            mButtonArray = null;
	    		final Resources res = mContext.getResources();
	    		w = normalSize(mGameWin.getIntrinsicWidth());
	    		h = normalSize(mGameWin.getIntrinsicHeight());
	    		int popX = (normalSize(mCanvasWidth / 2)) - (w / 2);
	    		// Popups are centred and then raised by 26 units.
	    		int popY = (normalSize(mCanvasHeight / 2)) - (h / 2) - 18 - 8;
	    		mGameWin.setBounds(screenPos(popX),
	    				screenPos(popY),
	    				screenPos(popX) + mGameWin.getIntrinsicWidth(),
	    				screenPos(popY) + mGameWin.getIntrinsicHeight());
	    		mGameWin.draw(canvas);

	    		mText = String.valueOf(res.getText(R.string.message_failure));
	    		int tw = (int) normalSize(mTextPaint.measureText(mText));
	    		pX = (w / 2) + popX - (tw / 2);
	    		pY = popY + 36;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);
	    		mText = String.valueOf(res.getText(R.string.message_tryagain));
				tw = (int) normalSize(mTextPaint.measureText(mText));
				pX = (w / 2) + popX - (tw / 2);
	    		pY = popY + 114;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);
	    		
	    		// Replay or Next goes right of centre and Menu to the left.
	    		pX = (w / 2) + popX + 10;
				pY = popY + 130;
	            mButtonArray = new GameButton(BUTTON_REPLAY,screenPos(pX),screenPos(pY),button_Replay.getIntrinsicWidth(),button_Replay.getIntrinsicHeight(),mButtonArray);
	    		button_Replay.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Replay.getIntrinsicWidth(),
	    				screenPos(pY) + button_Replay.getIntrinsicHeight());
	    		button_Replay.draw(canvas);

		    	tw = normalSize(button_Menu.getIntrinsicWidth());
	    		pX = (w / 2) + popX - tw - 10;
				pY = popY + 130;
		        mButtonArray = new GameButton(BUTTON_MENU,screenPos(pX),screenPos(pY),button_Menu.getIntrinsicWidth(),button_Menu.getIntrinsicHeight(),mButtonArray);
	    		button_Menu.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Menu.getIntrinsicWidth(),
	    				screenPos(pY) + button_Menu.getIntrinsicHeight());
	    		button_Menu.draw(canvas);
	            return;
	        }
	        else if (mMode == STATE_WIN) {
	        	mButtonArray = null;
	        	
	    		final Resources res = mContext.getResources();
	    		w = normalSize(mGameWin.getIntrinsicWidth());
	    		h = normalSize(mGameWin.getIntrinsicHeight());
	    		int popX = (normalSize(mCanvasWidth / 2)) - (w / 2);
	    		int popY = (normalSize(mCanvasHeight / 2)) - (h / 2) - 18 - 8;
	    		mGameWin.setBounds(screenPos(popX),
	    				screenPos(popY),
	    				screenPos(popX) + mGameWin.getIntrinsicWidth(),
	    				screenPos(popY) + mGameWin.getIntrinsicHeight());
	    		mGameWin.draw(canvas);

	    		mText = String.valueOf(res.getText(R.string.message_complete));
	    		int tw = (int) normalSize(mTextPaint.measureText(mText));
	    		pX = (w / 2) + popX - (tw / 2);
	    		pY = popY + 36;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);

	    		mText = String.valueOf(mScore);
	    		tw = (int) normalSize(mTextPaint.measureText(mText));
				pX = popX + w - 16 - tw;
	    		pY = popY + 79;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);
	    		
	    		
	    		// A new best score is recorded here, when the win popup is drawn.
	    		if (mScore > mBestScore) {
	    			mBestScore = mScore;
	    			mHighDisplayFlag = true;
	    		}
	    		if (mHighDisplayFlag) {
			    	mText = String.valueOf(res.getText(R.string.message_highscore));
		    		tw = (int) normalSize(mTextPaint.measureText(mText));
		    		pX = (w / 2) + popX - (tw / 2);
		    		pY = popY + 114;
		            canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);	    	
	    		}	    			
	    		else {
			    	mText = String.valueOf(res.getText(R.string.message_bestscore));
		    		tw = (int) normalSize(mTextPaintSmall.measureText(mText));
		    		pX = popX + 20;
		    		pY = popY + 111;
		            canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaintSmall);	    	
			    	mText = String.valueOf(mBestScore);
		    		tw = (int) normalSize(mTextPaintSmall.measureText(mText));
		    		pX = popX + w - tw - 20;
		    		pY = popY + 111;
		            canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaintSmall);	    	
		    		
	    		}	    			
	    		
	    		pX = (w / 2) + popX + 10;
				pY = popY + 130;
	            mButtonArray = new GameButton(BUTTON_NEXT,screenPos(pX),screenPos(pY),button_Next.getIntrinsicWidth(),button_Next.getIntrinsicHeight(),mButtonArray);
	    		button_Next.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Next.getIntrinsicWidth(),
	    				screenPos(pY) + button_Next.getIntrinsicHeight());
	    		button_Next.draw(canvas);

		    	tw = normalSize(button_Menu.getIntrinsicWidth());
	    		pX = (w / 2) + popX - tw - 10;
				pY = popY + 130;
		        mButtonArray = new GameButton(BUTTON_MENU,screenPos(pX),screenPos(pY),button_Menu.getIntrinsicWidth(),button_Menu.getIntrinsicHeight(),mButtonArray);
	    		button_Menu.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Menu.getIntrinsicWidth(),
	    				screenPos(pY) + button_Menu.getIntrinsicHeight());
	    		button_Menu.draw(canvas);
	            return;
	        }
	        else if (mMode == STATE_UNLOCK) {
	        	mButtonArray = null;
	        	
	    		final Resources res = mContext.getResources();
	    		w = normalSize(mGameWin.getIntrinsicWidth());
	    		h = normalSize(mGameWin.getIntrinsicHeight());
	    		int popX = (normalSize(mCanvasWidth / 2)) - (w / 2);
	    		int popY = (normalSize(mCanvasHeight / 2)) - (h / 2) - 18 - 8;
	    		mGameWin.setBounds(screenPos(popX),
	    				screenPos(popY),
	    				screenPos(popX) + mGameWin.getIntrinsicWidth(),
	    				screenPos(popY) + mGameWin.getIntrinsicHeight());
	    		mGameWin.draw(canvas);


	    		mText = String.valueOf(res.getText(R.string.message_congratulations));
	    		int tw = (int) normalSize(mTextPaint.measureText(mText));
				pX = (w / 2) + popX - (tw / 2);
	    		pY = popY + 36;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);

	    		mText = mUnlockTitle;
	    		tw = (int) normalSize(mTextPaint.measureText(mText));
	    		pX = (w / 2) + popX - (tw / 2);
	    		pY = popY + 79;
	    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaint);

	    		// Lines are 12 units apart, starting 105 below the popup's top.
	    		char[] mCharArray = mUnlockMessage.toCharArray();
	    		int start = 0;
	    		int end = mUnlockMessage.length();
	    		char space = " ".charAt(0);
	    		
	    		pY = popY + 105;
	    		boolean doneFlag = false;
	    		
	    		// word-wrap the unlock message inside the popup
	    		while (!doneFlag) {
	    			
	    			// Each line skips the spaces it would otherwise start with.
	    			while (start < end && mCharArray[start] == space) { // proceed past 'space' chars //
	    				start = start + 1;
	    			}
	    			
	    			if (start < end) {
	    				// breakText gives how many characters fit in the popup width less 20
	    				// units. Unless the rest fits, the cut moves back to the last space so
	    				// words stay whole, and a run with no space is cut at the width.
	    				int n = mTextPaintTiny.breakText(mUnlockMessage, start, end, true, screenPos(w - 20), null);
	    				int i = n;
	    				while (start + n < end && i > 0 && mCharArray[start + i - 1] != space) {	// cut off word at 'space'
	    					i--;
	    				}
	    				if (i <= 0) i = n;
							
	    				mText = String.copyValueOf(mUnlockMessage.toCharArray(), start, i);
	    				start = start + i;
    		    		tw = (int) normalSize(mTextPaintTiny.measureText(mText));
    		    		pX = (w / 2) + popX - (tw / 2);
    		    		canvas.drawText(mText, screenPos(pX), screenPos(pY), mTextPaintTiny);
	    				pY = pY + 12;
	    			}
	    			
	    			if (start >= end) doneFlag = true;
	    			}		    		
	    		
	    		pX = (w / 2) + popX + 10;
				pY = popY + 130;
	            mButtonArray = new GameButton(BUTTON_NEXT,screenPos(pX),screenPos(pY),button_Next.getIntrinsicWidth(),button_Next.getIntrinsicHeight(),mButtonArray);
	    		button_Next.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Next.getIntrinsicWidth(),
	    				screenPos(pY) + button_Next.getIntrinsicHeight());
	    		button_Next.draw(canvas);

		    	tw = normalSize(button_Menu.getIntrinsicWidth());
	    		pX = (w / 2) + popX - tw - 10;
				pY = popY + 130;
		        mButtonArray = new GameButton(BUTTON_MENU,screenPos(pX),screenPos(pY),button_Menu.getIntrinsicWidth(),button_Menu.getIntrinsicHeight(),mButtonArray);
	    		button_Menu.setBounds(screenPos(pX),
	    				screenPos(pY),
	    				screenPos(pX) + button_Menu.getIntrinsicWidth(),
	    				screenPos(pY) + button_Menu.getIntrinsicHeight());
	    		button_Menu.draw(canvas);
	            return;
	        }
		}
		else {	// STATE_READY
    		mButtonArray = null;
    		
	        // The title screen: the background stretched by setSurfaceSize, the title and the Play
	        // button.
	        canvas.drawBitmap(this.mBackgroundImage, 0, 0, null);

    		pX = 0;
     		pY = 0;
    		mTitle.setBounds(screenPos(pX),
    				screenPos(pY),
    				screenPos(pX) + mTitle.getIntrinsicWidth(),
    				screenPos(pY) + mTitle.getIntrinsicHeight());
    		mTitle.draw(canvas);

    		pX = 206;
    		pY = 203;
            mButtonArray = new GameButton(BUTTON_PLAY,screenPos(pX),screenPos(pY),button_Play.getIntrinsicWidth(),button_Play.getIntrinsicHeight(),mButtonArray);
    		button_Play.setBounds(screenPos(pX),
    				screenPos(pY),
    				screenPos(pX) + button_Play.getIntrinsicWidth(),
    				screenPos(pY) + button_Play.getIntrinsicHeight());
    		button_Play.draw(canvas);
		}
    }
    
    /**
	 * Moves the catapult (testGuard == null) or a guard, clipped to the world.
	 */
    public void updateMovement(final Guard testGuard, final double saveX, final double saveY, final int moveNS, final int moveEW, final double moveSpeed, final double elapsed) {

    	// moveEW is -1, 0 or 1; at 120 units per second a 50 ms frame moves 6 units. x is clamped
    	// between worldPositionX and maxWorldX, while y is not clamped.
    	final double newX = saveX + (moveEW * ((float)elapsed * moveSpeed));
    	double updateX;

    	if (newX < worldPositionX) updateX = worldPositionX;
    	else if (newX > maxWorldX) updateX = maxWorldX;
    	else updateX = newX;
		
		double updateY = saveY + (moveNS * ((float)elapsed * moveSpeed));

		// A null guard means the catapult.
		if (testGuard == null) {
			avatarX = updateX;
			avatarY = updateY;
		}
		else {
			testGuard.x = updateX;
			testGuard.y = updateY;
		}
    }
    
    /**
	 * Checks the ammo against all active balloons, pops those hit and drops crates and candy.
	 */
	public boolean interceptBalloon(final double x, final double y, final double w, final double h) {
        
		// Tests every balloon, so one call may pop several; it returns whether any was hit.
		boolean collideFlag = false;
		Guard testGuard = guardList;
	    
        double r1,r2; 

        // BALLOON COLLISIONS
        while (testGuard != null) {
    		
    		if (testGuard.state == GUARD_STATE_ACTIVE) {

    			final double ballonX = testGuard.x - x;
    			final double balloonY = testGuard.y - y;
        		
    			// Circle test: a hit when the centres are no farther apart than half the ammo
    			// width plus half the scaled balloon width. Ammo 40 wide and a balloon 60 wide at
    			// scale 0.9 give 20 + 27 = 47.
    			r1 = ammoWidth / 2;
    			r2 = (balloonWidth * testGuard.scale / 2);
    			final double radii = Math.sqrt((ballonX * ballonX) + (balloonY * balloonY));
    			final double dist = radii - (r1 + r2);
    				
    			if (dist <= 0) {
    				collideFlag = true;
			          
			        // Cleanup: unlink from GameItem
    				if (testGuard.itemLink != null) {
			        	// The prop stops blocking and stops being drawn once its last balloon
			        	// pops.
			        	testGuard.itemLink.guardCount--;
				    	
				        if (testGuard.itemLink.guardCount <= 0) {
				        	testGuard.itemLink.status = ITEMSTATUS_INACTIVE;
				        }
			        }
			        
		            // POP and action 1 start the pop animation. Only ACTIVE balloons are tested,
		            // so a balloon cannot be popped twice.
		            testGuard.state = GUARD_STATE_POP;
		            testGuard.action = 1;
		            testGuard.frame = 0;
		            testGuard.frameAccum = 0;
		        	mSoundManager.playSound(SOUND_POP, 1.0f, 0.0f, 1.0f, 0, 1);			
		            // Level bonus: at level 6, a FOX_3 gives (6 / 3) * 100 + 100 = 300.
		            int i = (mPlayLevel / 3) * balloonScore[testGuard.type];
		        	addScore(balloonScore[testGuard.type]+i,true,testGuard.x,testGuard.y);
		            
		        	// Get number of free ammo slots //
		            if (testGuard.x < maxWorldX) {
		            	// A crate drops at the balloon. The chance of a second crate, w + 2 units
		            	// to the right, is 1 in (free slots + 4), with free slots counted up to 3:
		            	// 1 in 4 with none free, 1 in 7 with three or more.
		            	int ammoCount = 0;
		            	for (AmmoItem testAmmo = mAmmoArray; testAmmo != null; testAmmo = testAmmo.nextAmmo) {
		        			if (testAmmo.state == AMMO_FREE) {
		        				ammoCount++;
		    	    		}
		    	    	}
		            	
		            	if (ammoCount > 3) ammoCount = 3;
			        	
		            	int typeID = getAmmoCrate(1);
				        final GameItem newCrate = new GameItem(typeID,testGuard.x,testGuard.y,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);
			        	gameItemArray = newCrate;
			        	
			        	if (RandomX(ammoCount + 4) == 0) {
			        		typeID = getAmmoCrate(2);			        		
					        final GameItem newCrate2 = new GameItem(typeID,testGuard.x+w+2,testGuard.y,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);
				        	gameItemArray = newCrate2;
			        	}				        	
		            }
		            
		            // One to three candies fly out at momentum 120, aimed 161 to 175 or 185 to 199
		            // degrees from straight up, each with a random starting spin.
		            final int numCandy = RandomX(3) + 1;
		            for (int i2=0; i2 < numCandy; i2++) {
		            	final int typeID = (RandomX(ITEM_CANDY_NUMOF) + ITEM_CANDY_S);
				        final GameItem newCandy = new GameItem(typeID,testGuard.x,testGuard.y,0,0,HITTYPE_ITEM,CLICKTYPE_NONE,gameItemArray,ITEM_NONE);
				        gameItemArray = newCandy;
				        newCandy.momentum = 120.0f;
				        newCandy.spinAngle = RandomX(360);
				        if (RandomX(2) > 0) newCandy.dropAngle = 175 - RandomX(15);
				        else newCandy.dropAngle = 185 + RandomX(15);
		            }					
    			}    				                			
    		}
    		testGuard = testGuard.nextGuard;
    	}
        
        return collideFlag;		
	}
    
	/**
	 * Balloon states. interceptBalloon only hits ACTIVE balloons, and updateAnimation turns POP
	 * into INACTIVE at the last pop frame.
	 */
	public static final int GUARD_STATE_INACTIVE= 0;
	public static final int GUARD_STATE_ACTIVE= 1;
	public static final int GUARD_STATE_POP = 2;

    public static final int FLOATTEXT_INACTIVE = 0;
    public static final int FLOATTEXT_ACTIVE = 1;
	
    /**
     * Picks a crate type for a popped balloon. Below level 2 it is always a pig crate. From level
     * 2 it is a cow with a chance of levelVal in 3, and from level 4 one such cow in three becomes
     * a chicken. The first crate passes 1 and the bonus crate passes 2.
     */
    public int getAmmoCrate(final int levelVal) {
		
		int maxAmmoType  = 0;
    	if (mPlayLevel >= 4) {
    		maxAmmoType = 2;
    	}
    	else if (mPlayLevel >= 2) {
    		maxAmmoType = 1;
    	}
    	
    	int typeID = ITEM_CRATE_PIG;

		if (maxAmmoType > 0 && RandomX(3) < levelVal) {
			typeID = ITEM_CRATE_COW;
			if (maxAmmoType > 1 && RandomX(3) == 0)
				typeID = ITEM_CRATE_CHICKEN;    		
		}
		
		return typeID;
    }
    
    /**
     * Checks the ammo against the props; on a hit the ammo is moved to the entry point
     * and COLLIDE_SIDE or COLLIDE_TOP is returned.
     */
	public int interceptProp(final AmmoItem ammo, final double x, final double y, final double w, final double h, final double originX, final double originY) {
		final double fudgeX = 0;
		final double fudgeY = 0;
		GameItem testItem = gameItemArray;

		// NORMAL AMMO COLLISIONS
		while (testItem != null) {
			switch(testItem.typeID) {
			case ITEM_PROP_BARN:
			case ITEM_PROP_SILO:
			case ITEM_PROP_WINDMILL:
			case ITEM_PROP_BUSH:
			case ITEM_PROP_TREE:							
			case ITEM_PROP_FENCE:
			case ITEM_PROP_FARMHOUSE:
				// Props cleared of balloons are INACTIVE, so ammo passes through them.
				if (testItem.status == ITEMSTATUS_ACTIVE) {
					// the collision box is 85% of the prop image
					final double barnHalfW = (testItem.w / 2) * 0.85;
					final double barnHalfH = (testItem.h / 2) * 0.85;
					final double barnLeft = testItem.x - barnHalfW;
					final double barnRight = testItem.x + barnHalfW;
					final double barnTop = testItem.y - barnHalfH;
			    	if ((x + fudgeX - barnLeft) >= 0 && (x - fudgeX - barnRight) < 0
	    				&& y + fudgeY - barnTop >= 0) {
						// Inside means between the box's left and right edges and at or below its
						// top; there is no bottom test. dx and dy are this frame's movement.
						final double dx = (x - originX);
						final double dy = (y - originY);
						double ax = barnLeft;
						double ay;
			    		
			    		// entered through the left side?
			    		if (originX < ax && dx != 0) {
			    			// Follows the movement line back to the left edge. Example: from (900,
			    			// 150) to (920, 160), with the left edge at 910 and the top at 140,
			    			// the slope 0.5 gives y 155, below the top, so it is a side hit at
			    			// (910, 155).
			    			final double slope = dy / dx;
			    			ay = originY + ((ax - originX) * slope);
			    			if (ay >= barnTop) {
        						ammo.ammoItem.x = ax;
        						ammo.ammoItem.y = ay;
        						return COLLIDE_SIDE;
        					}
			    		}

			    		// entered through the top?
			    		ay = barnTop;
			    		// Otherwise, if the ammo came from above, the same line is followed to the
			    		// top edge, and a crossing between left and right is a top hit.
			    		if (originY < ay && dy != 0) {
			    			final double slope = dx / dy;
			    			ax = originX + ((ay - originY) * slope);
			    			if (ax >= barnLeft && ax < barnRight) {
        						ammo.ammoItem.x = ax;
        						ammo.ammoItem.y = ay;
        						return COLLIDE_TOP;
        					}
			    		}
			    	}			    	
				}
				break;
			default:
				break;
			}
	    	// A prop that was entered in a way neither test matches is passed over, and the next
	    	// one is tried.
	    	testItem = testItem.nextItem;
	    	}
		
        return COLLIDE_NONE;
	}

    /**
     * Adds to the running score and, when asked, pushes a "+n" text at (x, y) that rises 10 units
     * per second for 1 second.
     */
    public void addScore(final int scoreVal, final boolean textFlag, final double x, final double y) {
    	mScore += scoreVal;
		if (textFlag == true) {
			mFloatTextArray = new FloatText("+"+String.valueOf(scoreVal),x,y,1000,0,-10,mFloatTextArray);
		}
    }
	
    public boolean OkToMove(int tileX, int tileY) {
  	  
    	if (tileX >= 0 && tileX > MAPDIM_W-1) tileX = MAPDIM_W-1;
  	  
    	if (tileY >= 0 && tileY > MAPDIM_H-1) tileY = MAPDIM_H-1;
  	  
  	  return true;
    }

}
 		
}
