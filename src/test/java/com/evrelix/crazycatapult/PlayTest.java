/*
 * Plays level 1 with the touches a player uses and checks the field, the rolling catapult, the aim
 * handle, loading and firing. Game state is read under the surface lock. Where drawing matters,
 * single pixels of the last frame are compared with fixed colours at fixed spots of the screen.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_DONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_FREE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_LOADED;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_PIG;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_PROP_FARMHOUSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.List;

/** Play, move, aim, load and fire on level 1. */
public class PlayTest extends GameTest {
	/**
	 * Each call reads the latest frame again.
	 */
	private boolean framePixel(int x, int y, int color) {
		return holder.frame().getPixel(x, y) == color;
	}

	@Test
	public void playBuildsLevelOneAndDrawsTheField() throws Exception {
		play();
		waitFor("the status text hidden", () -> activity.findViewById(R.id.text).getVisibility() == View.INVISIBLE);

		// The single farmhouse sits at x = worldSize_W and is not the prop the two balloons guard.
		List<CanvasView.CanvasThread.GameItem> farmhouse = items(ITEM_PROP_FARMHOUSE);
		assertEquals(1, farmhouse.size());
		assertEquals(CanvasView.CanvasThread.worldSize_W, farmhouse.get(0).x, 0);
		List<Object> guards = guards();
		assertEquals(2, guards.size());
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		assertNotEquals(ITEM_PROP_FARMHOUSE, prop.typeID);
		assertEquals(2, prop.guardCount);
		assertTrue(prop.x > thread.avatarX);
		List<CanvasView.CanvasThread.AmmoItem> slots = ammo();
		assertEquals(5, slots.size());
		for (CanvasView.CanvasThread.AmmoItem slot : slots) {
			assertEquals(ITEM_AMMO_PIG, slot.itemTypeID);
			assertEquals(AMMO_FREE, slot.state);
		}

		// Each of the five icon buttons must show in a frame before the pixels are checked.
		for (int i = 0; i < 5; i++) {
			button(CanvasView.BUTTON_BIT_AMMO + i);
		}
		// 82,239 is read again in the fire test, where it must turn grey during the cooldown.
		waitFor("the field drawn", () -> framePixel(12, 239, Color.rgb(0x30, 0x60, 0xC0))
				&& framePixel(82, 239, Color.rgb(0xD0, 0x30, 0x20))
				&& framePixel(412, 239, Color.rgb(0x30, 0x60, 0xC0))
				&& framePixel(12, 40, Color.rgb(0xC0, 0xC0, 0xC0))
				&& framePixel(460, 300, Color.rgb(0x7A, 0x52, 0x30)));
		saveFrame("level1.png");
	}

	@Test
	public void holdingLeftOrRightRollsTheCatapultUpToTheProp() {
		play();
		double start = thread.avatarX;
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		// the catapult's right edge stops at the prop's left edge
		double stop = prop.x - prop.w / 2 - thread.catBaseX - 64;
		int[] frames = new int[] {thread.mCatapultFrame, 0};
		boolean[] rocked = new boolean[1];
		// Every poll also records whether the catapult ever tilted and whether its animation frame
		// ever changed during the hold.
		hold(CanvasView.BUTTON_RIGHT, "the catapult stopped at the prop", () -> {
			rocked[0] |= thread.catapultAngle != 0;
			frames[1] |= thread.mCatapultFrame != frames[0] ? 1 : 0;
			return thread.mCatapultLoopFlag && thread.avatarX == stop;
		});
		assertTrue(rocked[0]);
		assertEquals(1, frames[1]);
		assertTrue(played(R.raw.rolling_short));
		waitFor("the rolling sound stopped", () -> !thread.mCatapultLoopFlag);
		assertEquals(stop, thread.avatarX, 0);

		// Holding LEFT must return to the starting x, which equals worldPositionX.
		hold(CanvasView.BUTTON_LEFT, "the catapult back at the level start", () -> thread.avatarX == start);
		assertEquals(thread.worldPositionX, thread.avatarX, 0);
	}

	@Test
	public void draggingTheAimHandleTurnsTheArrow() {
		play();
		CanvasView.CanvasThread.GameButton handle = button(CanvasView.BUTTON_AIM);
		float x = handle.x + 15;
		float y = handle.y + 15;
		// Dragging up 100 px in 10 px steps drives arrowAngle to -80. Dragging on to 100 px below
		// the start must still leave it at 0, never above 0.1.
		touchDown(handle, () -> thread.mLatch_Aim_Y > 0);
		for (int dy = 0; dy <= 100; dy += 10) {
			touch(MotionEvent.ACTION_MOVE, x, y - dy);
		}
		waitFor("the arrow at -80", () -> thread.arrowAngle < -79.9);
		for (int dy = 0; dy <= 200; dy += 10) {
			touch(MotionEvent.ACTION_MOVE, x, y - 100 + dy);
		}
		waitFor("the arrow at 0", () -> thread.arrowAngle > -0.1);
		assertTrue(thread.arrowAngle <= 0.1);
		touch(MotionEvent.ACTION_UP, x, y + 100);
		assertEquals(0, thread.mLatch_Aim_Y);
	}

	@Test
	public void tappingAFreeIconLoadsItAndASecondIsRefused() {
		play();
		// Loading icon 2 fills the slot whose ammoIndex is 2. Ten taps on icon 3 must then leave
		// only one slot loaded.
		press(CanvasView.BUTTON_BIT_AMMO + 2, "slot 2 loaded", () -> slot(AMMO_LOADED) != null);
		assertEquals(2, slot(AMMO_LOADED).ammoIndex);
		assertTrue(played(R.raw.pig_launch_high));

		CanvasView.CanvasThread.GameButton other = button(CanvasView.BUTTON_BIT_AMMO + 3);
		for (int i = 0; i < 10; i++) {
			tap(other.x + 5, other.y + 5);
			sleep(20);
		}
		long loaded = ammo().stream().filter(a -> a.state == AMMO_LOADED).count();
		assertEquals(1, loaded);
	}

	@Test
	public void fireThrowsTheLoadedAnimalUntilItRestsInDust() {
		play();
		// no balloon or prop in the way of this throw
		locked(() -> {
			for (Object guard : guards()) {
				setField(guard, "x", -1000.0);
			}
			guardedProp().status = CanvasView.CanvasThread.ITEMSTATUS_INACTIVE;
		});
		CanvasView.CanvasThread.AmmoItem pig = loadAndFire();
		assertEquals(CanvasView.CanvasThread.BUTTONFIRE_COOLDOWN, thread.mButtonFire_State);
		waitFor("the cooldown drawn", () -> framePixel(82, 239, Color.rgb(0x80, 0x80, 0x80)));
		double launchX = pig.ammoItem.x;
		waitFor("the pig spinning away", () -> pig.spin != 0 && pig.ammoItem.x > launchX + 50);
		CanvasView.CanvasThread.EfxItem[] dust = new CanvasView.CanvasThread.EfxItem[1];
		waitFor("the pig at rest", () -> {
			// the dust cloud plays for 10 frames
			dust[0] = thread.efxList;
			return pig.state == AMMO_DONE;
		});
		// At rest the pig sits one pixel above groundY with no momentum. The last efxList head
		// seen before then is an effect at the pig's x.
		assertEquals(thread.groundY - 1, pig.ammoItem.y, 0.001);
		assertEquals(0, pig.momentum, 0);
		assertNotNull(dust[0]);
		assertEquals(pig.ammoItem.x, dust[0].x, 0);
		assertTrue(played(R.raw.poof));
		waitFor("the fire button ready", () -> thread.mButtonFire_State == CanvasView.CanvasThread.BUTTONFIRE_READY);
		// The pig must come to rest right of where it was launched.
		assertFalse(pig.ammoItem.x <= launchX);
	}
}
