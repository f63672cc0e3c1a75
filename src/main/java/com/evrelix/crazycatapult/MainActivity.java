package com.evrelix.crazycatapult;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.syleno.tools.general.android.development.AndroidExt;
import com.mobclick.android.MobclickAgent;

public class MainActivity extends Activity
{
	private CanvasView mCanvasView;
	private TextView mCanvasText;

	private View mFrameView; 
	public int viewW = 0;		// canvas view width
	public int viewH = 0;		// canvas view height
	public float mTouchX = 0;	// x position of touch event
	public float mTouchY = 0;	// y position of touch event
	public boolean notStarted = true;	// is game over screen shown
	
	/** Used for preferences. */
	private SharedPreferences mPrefs = null;

	
	private CanvasView.CanvasThread mCanvasThread = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.w("ONCREATE","Begin");
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Log.w("ONCREATE","SetContentView Begin");
		setContentView(R.layout.canvas_layout);
		
		m_androidExt = new AndroidExt(this);
		m_androidExt.addMenueAdLayoutBtn(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		Log.w("ONCREATE","SetContentView Done");
		

		if(active_FLURRY){
			FlurryAgent.onStartSession(this, FLURRY_APP_ID);
		}
		if(active_ADMOB){
			StartAdMob();
		}

		notStarted = true;			// start with game stopped
		
		Log.w("ONCREATE","SetFrameView Begin");
		mFrameView = findViewById(R.id.frameView1);
		Log.w("ONCREATE","SetFrameView Done");
		
		Log.w("ONCREATE","mCanvasView = findViewById Begin");
		// The touch listener and the state calls below use this view and its thread, so both
		// lookups must come first.
		mCanvasView = findViewById(R.id.mycanvas);
		Log.w("ONCREATE","mCanvasView = findViewById Done");
		
		mCanvasThread = mCanvasView.getThread();

		mCanvasText = findViewById(R.id.text);
		mCanvasView.setTextView(mCanvasText);
		
		  /// Restore best score
        mPrefs = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        mCanvasView.mBestScore = mPrefs.getLong("high_score", 0);
        Log.w("BESTSCORE", "Best Score = " + mCanvasView.mBestScore);
		
		// Set touch listener
		mCanvasView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event)
			{				
				// Sizes are re-read on every event because the layout may not have run when
				// onCreate finished.
				viewW = mCanvasView.getWidth( );  // find out what the canvas window is so we can get the touchevent ratio

				viewH = mCanvasView.getHeight( );
				
				switch ( event.getAction( ) )
				{
					// Down and move are handled alike, so dragging keeps feeding the current
					// position to the thread.
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// Set touch position for touch controller
						if(notStarted){
							notStarted = false;
						}
						
						mTouchX = event.getX( );    // get the relative position  to the viewable canvas window for the x
						mTouchY = event.getY( );

						mCanvasThread.doTouchEvent( mTouchX, mTouchY, viewW , viewH );  // this passes the x,y position/canvas window together so we can get a ratio
						
						break;
						
					// Cancel is treated as a lift so the thread is never left believing a finger
					// is still down.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mCanvasThread.doTouchUpEvent();
						break;
				}

				// Returning true consumes the down event, which is what makes the view receive the
				// move and up events that follow.
				return true;
			}
		});
		
		mCanvasView.Audio_Init(this);
		// Check the incoming message to see what we should do at create.
		if ( savedInstanceState == null ) {
			// This is a newly created view, so we are in the READY, start up
			// state.
			Log.w(getClass().getName(), "savedInstanceState is null - calling thread.setState(READY)");
			
			mCanvasThread.setState(CanvasView.STATE_READY);
		} else {
			// We are being restored, so load the last game state.
			Log.w(getClass().getName(), "savedInstanceState is valid - calling thread.restoreState()");
			mCanvasThread.restoreState( savedInstanceState );
		}
		
		viewW = mFrameView.getWidth( );    // get the frame layout to understand what size the canvas is supposed to be
		viewH = mFrameView.getHeight( );
		
		Log.w("ONCREATE","DONE mFrameView = "+String.valueOf(viewW)+","+String.valueOf(viewH)+")");

		
	}

	
	
	public void StartAdMob()
	{
		boolean adMobEnable = true;
		if(adMobEnable){
			String MY_AD_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
			adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
			adView.setAdListener(admobAdListener);
			adView.loadAd(new AdRequest());
			// The banner is attached only when this layout exists in the current content view.
			LinearLayout layout = findViewById(R.id.linearLayout1);
			if (adView != null && layout != null) {
				Log.w("BARNYARD","Starting admob...");
				layout.addView(adView);
				adView.bringToFront();  // keep the ad above the game view
			}
		}// end if(adMobEnable)	
	}
	
	protected void onPause()
	{
		super.onPause();
		//Pause the game along with the activity

		Log.w("ONPAUSE","checking mCanvasView");
		if ( mCanvasView != null ) {
			Log.w("ONPAUSE", "Saving game data!...");
			// Writing the best score here covers every way out of the activity, since pause always
			// runs before stop and destroy. commit writes synchronously before the game thread is
			// paused.
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putLong("high_score", mCanvasView.mBestScore);
			ed.commit();
			
			mCanvasView.getThread().pause( );
		}
		MobclickAgent.onPause(this);

	}
	
	public void onStart() {
		super.onStart();
	
	}
	
	public void onDestroy(){
		super.onDestroy();
		// The ad view exists only if StartAdMob ran, so it may still be null here.
		if(adView != null){
			adView.destroy();
		}
		if(mCanvasView != null){
			mCanvasView.Audio_Destroy();
		}
		
		m_androidExt.destroyMenueAdLayoutBtn();
	}
	    
	  public void onStop() {
	    super.onStop();
	    if(active_FLURRY){
	    	FlurryAgent.onEndSession(this);
	    }
	    // Finishing on every stop means leaving the screen ends the activity, so coming back runs
	    // onCreate again and only the saved best score carries over.
	    this.finish();
	  }
	
	@Override
	public void onResume()
	{
		super.onResume();
		if ( mCanvasView != null ) {
			mCanvasView.getThread().unpause( );
		}
		MobclickAgent.onResume(this);

	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The thread decides what goes into the bundle; onCreate hands the same bundle back to
		// restoreState.
		mCanvasThread.saveState(outState);
		Log.w(getClass().getName(), "onSaveInstanceState called");
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
	   super.onConfigurationChanged(newConfig);
   	   Log.w("onConfigurationChange", "CONFIGURATION CHANGE CALLED");
           if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	   {
	      Log.w("onConfigurationChange", "LANDSCAPE");
	   }
           else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	   {
	      Log.w("onConfigurationChange", "PORTRAIT");
	   }
	}
	

	private final static String TAG = "CrazyCatapult NewCN";
	/** The view that shows the ads. */
    private AdView adView;
    
    private String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";
    
    private boolean active_ADMOB = true;
    private boolean active_FLURRY = false;

	private AndroidExt m_androidExt = null;

	/**
	 * Each item id must stay unique; the numbering does not follow the menu order.
	 */
	private static final int MENU_EASY = Menu.FIRST;
	private static final int MENU_HARD = Menu.FIRST + 1;
	private static final int MENU_MEDIUM = Menu.FIRST + 2;
    private static final int MENU_PAUSE = Menu.FIRST + 3;
	private static final int MENU_RESUME = Menu.FIRST + 4;
	private static final int MENU_START = Menu.FIRST + 5;
	private static final int MENU_STOP = Menu.FIRST + 6;
	  
	  
	  private AdListener admobAdListener = new AdListener() {

		    public void onDismissScreen(Ad arg0) {
		    }

		    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		        Log.e(TAG, "Admob onFailedToReceiveAd");
		    }

		    public void onLeaveApplication(Ad arg0) {
		    }

		    public void onPresentScreen(Ad arg0) {
		    }

		    public void onReceiveAd(Ad arg0) {
		        Log.i(TAG, "Admob onReceiveAd");
		    }
		};



		    public SoundPool mSoundPool; 
		    /**
		     * Holds up to 10 sound ids.
		     */
		    public int[] mSoundID = new int[10]; 
		 public boolean mSoundLoaded = false;
	 
	}
