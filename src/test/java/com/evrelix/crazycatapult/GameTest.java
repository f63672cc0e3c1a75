package com.evrelix.crazycatapult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as a player does: MainActivity launched by Robolectric on a 480x320 landscape
 * mdpi screen, the surface created so that the game thread runs, and touches sent to CanvasView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
	static final long TIMEOUT_MS = 30000;

	ActivityController<MainActivity> controller;
	MainActivity activity;
	CanvasView view;
	CanvasView.CanvasThread thread;
	ShadowGameSurface.GameHolder holder;

	/** Launches MainActivity and creates its surface, which starts the game thread. */
	void launch(Bundle savedInstanceState) {
		controller = Robolectric.buildActivity(MainActivity.class);
		if (savedInstanceState == null) {
			controller.setup();
		} else {
			controller.setup(savedInstanceState);
		}
		activity = controller.get();
		view = activity.findViewById(R.id.mycanvas);
		thread = view.getThread();
		holder = ((ShadowGameSurface) Shadow.extract(view)).holder();
		holder.create(480, 320);
		waitFor("the first frames", () -> holder.frames() > 2);
	}

	/** Launches the game and presses PLAY. */
	void play() {
		launch(null);
		press(CanvasView.BUTTON_PLAY, "level 1 running", () -> mode() == CanvasView.STATE_RUNNING);
	}

	/** Stops this activity, as leaving it does, and launches a new one. */
	void relaunch(Bundle savedInstanceState) {
		holder.destroy();
		controller.pause().stop().destroy();
		launch(savedInstanceState);
	}

	@After
	public void stopThread() {
		// the game loop runs on thread at first and on a new Thread once the surface is created again
		if (thread != null && GameTest.<Thread>field(view, "mLoop").isAlive()) {
			holder.destroy();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the condition holds, read between two frames so that no frame is half done. */
	boolean between(BooleanSupplier condition) {
		synchronized (holder) {
			return condition.getAsBoolean();
		}
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (between(condition)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the point again and again, as a player would, until the effect shows. */
	void tapUntil(String what, float x, float y, BooleanSupplier effect) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			tap(x, y);
			for (int i = 0; i < 5; i++) {
				sleep(10);
				idle();
				if (between(effect)) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out tapping for " + what);
			}
		}
	}

	/** The button with value v in the last drawn frame, waiting for a frame that has it. */
	CanvasView.CanvasThread.GameButton button(int v) {
		CanvasView.CanvasThread.GameButton[] found = new CanvasView.CanvasThread.GameButton[1];
		waitFor("button " + v, () -> {
			for (CanvasView.CanvasThread.GameButton b = thread.mButtonArray; b != null; b = b.nextButton) {
				if (b.v == v) {
					found[0] = b;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Puts a finger down on button v, moving it a little until the touch is taken. */
	void touchDown(CanvasView.CanvasThread.GameButton b, BooleanSupplier taken) {
		float x = b.x + b.w / 2f;
		float y = b.y + b.h / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor("the touch taken", () -> {
			if (!taken.getAsBoolean()) {
				// it landed while the frame rebuilt its buttons
				touch(MotionEvent.ACTION_MOVE, x, y);
			}
			return taken.getAsBoolean();
		});
	}

	/** Holds a finger on button v until the condition holds, then lifts it. */
	void hold(int v, String what, BooleanSupplier condition) {
		CanvasView.CanvasThread.GameButton b = button(v);
		touchDown(b, () -> thread.avatarMoveEW != 0);
		waitFor(what, condition);
		touch(MotionEvent.ACTION_UP, b.x, b.y);
	}

	/** Taps the middle of button v until the effect shows. */
	void press(int v, String what, BooleanSupplier effect) {
		CanvasView.CanvasThread.GameButton b = button(v);
		tapUntil(what, b.x + b.w / 2f, b.y + b.h / 2f, effect);
	}

	String statusText() {
		idle();
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	/** A field of the thread, or of any object of the game, private ones too. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object of, String name) {
		try {
			Field f = of.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setField(Object of, String name, Object value) {
		try {
			Field f = of.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(of, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	<T> T get(String name) {
		synchronized (holder) {
			return field(thread, name);
		}
	}

	/** Runs the change under the surface lock, between two frames of the game thread. */
	void locked(Runnable change) {
		synchronized (holder) {
			change.run();
		}
	}

	List<CanvasView.CanvasThread.AmmoItem> ammo() {
		List<CanvasView.CanvasThread.AmmoItem> list = new ArrayList<>();
		synchronized (holder) {
			for (CanvasView.CanvasThread.AmmoItem a = thread.mAmmoArray; a != null; a = a.nextAmmo) {
				list.add(a);
			}
		}
		return list;
	}

	/** The items of the given type, first to last. */
	List<CanvasView.CanvasThread.GameItem> items(int typeID) {
		List<CanvasView.CanvasThread.GameItem> list = new ArrayList<>();
		synchronized (holder) {
			for (CanvasView.CanvasThread.GameItem i = thread.gameItemArray; i != null; i = i.nextItem) {
				if (i.typeID == typeID) {
					list.add(i);
				}
			}
		}
		return list;
	}

	/** The prop that the balloons of level 1 guard. */
	CanvasView.CanvasThread.GameItem guardedProp() {
		return field(guards().get(0), "itemLink");
	}

	/** The slot in the given state, or null. */
	CanvasView.CanvasThread.AmmoItem slot(int state) {
		for (CanvasView.CanvasThread.AmmoItem a : ammo()) {
			if (a.state == state) {
				return a;
			}
		}
		return null;
	}

	/** Taps the first free ammo icon until a slot is loaded, then fires until it flies. */
	CanvasView.CanvasThread.AmmoItem loadAndFire() {
		press(CanvasView.BUTTON_BIT_AMMO, "a loaded slot", () -> slot(CanvasView.CanvasThread.AMMO_LOADED) != null);
		CanvasView.CanvasThread.AmmoItem loaded = slot(CanvasView.CanvasThread.AMMO_LOADED);
		press(CanvasView.BUTTON_FIRE, "the throw", () -> loaded.state == CanvasView.CanvasThread.AMMO_LAUNCHED);
		return loaded;
	}

	/** The sound pool that SoundManager plays through. */
	ShadowSoundPool sounds() {
		return shadowOf((SoundPool) field(SoundManager.getInstance(), "mSoundPool"));
	}

	boolean played(int rawID) {
		synchronized (holder) {
			return sounds().wasResourcePlayed(rawID);
		}
	}

	/** The balloon guards, first to last. */
	List<Object> guards() {
		List<Object> list = new ArrayList<>();
		synchronized (holder) {
			for (Object g = thread.guardList; g != null; g = field(g, "nextGuard")) {
				list.add(g);
			}
		}
		return list;
	}

	int mode() {
		return this.<Integer>get("mMode");
	}

	/** Saves the last drawn frame under target/. */
	File saveFrame(String name) throws Exception {
		Bitmap frame = holder.frame();
		assertNotNull(frame);
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
