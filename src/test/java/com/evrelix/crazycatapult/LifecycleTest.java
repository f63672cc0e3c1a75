/*
 * Checks that a running game pauses and resumes with window focus and with the activity lifecycle.
 * It also checks that the best score and difficulty survive a relaunch, and that SoundManager
 * loads, plays and frees its sounds. Fields are changed under the surface lock and read back after
 * GameTest tears the activity down and launches it again.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.STATE_PAUSE;
import static com.evrelix.crazycatapult.CanvasView.STATE_RUNNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.Map;

/** Pause and resume, the kept best score, and sound. */
public class LifecycleTest extends GameTest {
	@Test
	public void focusAndLifecyclePauseAndResumeARunningGame() {
		play();
		view.dispatchWindowFocusChanged(false);
		assertEquals(STATE_PAUSE, mode());
		// After 300 ms paused, mLastTime must land at least 100 ms after the moment of resume.
		sleep(300);
		long resumed = System.currentTimeMillis();
		view.dispatchWindowFocusChanged(true);
		assertEquals(STATE_RUNNING, mode());
		// the clock restarts ahead of now, so the paused time never becomes a frame
		assertTrue((long) get("mLastTime") >= resumed + 100);

		controller.pause();
		assertEquals(STATE_PAUSE, mode());
		controller.resume();
		assertEquals(STATE_RUNNING, mode());

		// leaving the app destroys the surface and coming back creates it again: the same game
		// goes on drawing
		holder.destroy();
		// The count is taken after the old surface is gone, so more than two further frames can
		// only come from the new one.
		int frames = holder.frames();
		holder.create(480, 320);
		waitFor("frames on the new surface", () -> holder.frames() > frames + 2);
		assertEquals(STATE_RUNNING, mode());
	}

	@Test
	public void bestScoreIsKeptInPreferencesAndInstanceState() {
		launch(null);
		view.mBestScore = 4321;
		// relaunch passes no Bundle, so 4321 can only come back through storage.
		relaunch(null);
		assertEquals(4321, view.mBestScore);

		locked(() -> {
			view.mBestScore = 999;
			view.mDifficulty = CanvasView.DIFFICULTY_HARD;
		});
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		holder.destroy();
		controller.pause().stop().destroy();
		SharedPreferences prefs = activity.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		assertEquals(999, prefs.getLong("high_score", 0));
		// The stored score is overwritten with 1 before launching with the Bundle, so the 999
		// expected next must come from the saved instance state.
		prefs.edit().putLong("high_score", 1).commit();
		launch(state);
		assertEquals(999, view.mBestScore);
		assertEquals(CanvasView.DIFFICULTY_HARD, view.mDifficulty);
	}

	@Test
	public void soundsLoadPlayWithPanStopTheRollingLoopAndAreReleased() {
		play();
		activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		SoundManager manager = SoundManager.getInstance();
		assertEquals(17, ((Map<?, ?>) field(manager, "mSoundPoolMap")).size());

		hold(CanvasView.BUTTON_RIGHT, "the rolling loop", () -> thread.mCatapultLoopFlag);
		waitFor("the rolling loop stopped", () -> !thread.mCatapultLoopFlag);
		loadAndFire();
		waitFor("the catapult sound", () -> played(R.raw.catapult));
		synchronized (holder) {
			ShadowSoundPool pool = sounds();
			// A loop value of -1 means SoundPool repeats the rolling sound until it is stopped.
			assertEquals(-1, pool.getResourcePlaybacks(R.raw.rolling_short).get(0).loop);
			List<ShadowSoundPool.Playback> thrown = pool.getResourcePlaybacks(R.raw.catapult);
			// panned left, the stream's 7 steps handed on as a gain of 0..1
			float gain = 7f / activity.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			assertEquals(gain, thrown.get(0).leftVolume, 1e-6);
			assertEquals(gain * 0.2f, thrown.get(0).rightVolume, 1e-6);
		}

		holder.destroy();
		controller.pause().stop().destroy();
		// Teardown must clear the pool, drop the singleton so that getInstance builds a new one,
		// and end the game thread.
		assertNull(field(manager, "mSoundPool"));
		assertNotSame(manager, SoundManager.getInstance());
		assertFalse(thread.isAlive());
	}
}
