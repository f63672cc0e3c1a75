/*
 * Stands in for a SurfaceView's host under Robolectric, where getHolder returns a GameHolder whose
 * canvas draws into a Bitmap. A test calls create to make that bitmap and fire the view's
 * callbacks. A drawing thread then locks the canvas, waiting for the next 16 ms slot, and posts
 * it, which copies the bitmap into the kept frame and bumps a counter. frame() and frames() read
 * these under the holder's monitor.
 */
package com.evrelix.crazycatapult;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws into a Bitmap, handed out at a
 * display's pace, keeping the last posted frame and calling the view's SurfaceHolder.Callback.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	private final GameHolder holder = new GameHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public GameHolder holder() {
		return holder;
	}

	public static class GameHolder implements SurfaceHolder {
		/** About one refresh of a 60 Hz display. */
		private static final long FRAME_MS = 16;

		/**
		 * Copy-on-write lets callbacks be added or removed while create or destroy is iterating,
		 * and from any thread.
		 */
		private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		private Bitmap surface;
		private Bitmap frame;
		private long nextFrame = 0;
		private int frames = 0;

		/** Creates the surface, as the window does once the view is attached. */
		public void create(int width, int height) {
			surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Every callback hears surfaceCreated before any hears surfaceChanged with the new
			// size.
			for (Callback callback : callbacks) {
				callback.surfaceCreated(this);
			}
			for (Callback callback : callbacks) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		public void destroy() {
			for (Callback callback : callbacks) {
				callback.surfaceDestroyed(this);
			}
		}

		/** A copy of the last frame posted. */
		public synchronized Bitmap frame() {
			return frame;
		}

		public synchronized int frames() {
			return frames;
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Sleeping until nextFrame spaces successive locks at least FRAME_MS apart; the first
			// call, with nextFrame 0, returns at once.
			long wait = nextFrame - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the caller can still see it.
					Thread.currentThread().interrupt();
				}
			}
			nextFrame = System.currentTimeMillis() + FRAME_MS;
			// Before create there is no surface, and callers get null.
			return surface == null ? null : new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Copying outside the lock keeps readers from waiting on the pixel copy; the posted
			// bitmap is immutable.
			Bitmap copy = surface.copy(Bitmap.Config.ARGB_8888, false);
			synchronized (this) {
				frame = copy;
				frames++;
			}
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Rect getSurfaceFrame() {
			// Before create, the frame is an empty Rect.
			return surface == null ? new Rect() : new Rect(0, 0, surface.getWidth(), surface.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
