package com.evrelix.crazycatapult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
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

	@After
	public void stopThread() {
		if (thread != null && thread.isAlive()) {
			holder.destroy();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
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
				if (effect.getAsBoolean()) {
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
			synchronized (holder) {
				for (CanvasView.CanvasThread.GameButton b = thread.mButtonArray; b != null; b = b.nextButton) {
					if (b.v == v) {
						found[0] = b;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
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

	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		try {
			Field f = CanvasView.CanvasThread.class.getDeclaredField(name);
			f.setAccessible(true);
			synchronized (holder) {
				return (T) f.get(thread);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			Field f = CanvasView.CanvasThread.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(thread, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
