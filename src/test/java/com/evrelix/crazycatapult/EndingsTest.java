/*
 * Drives level endings by editing game state under the surface lock and then pressing the popup
 * buttons, checking mode, scores, level index and sounds after each press. winLevel switches off
 * every guard and its prop and puts the catapult near the world's right end. It then holds RIGHT
 * until mMode reaches STATE_WIN and waits until the popup is drawn. The popup checks read pixels
 * at fixed offsets from POP_X and POP_Y, so they rely on the screen size GameTest configures.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_DONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_FREE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.GUARD_STATE_ACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.GUARD_STATE_INACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_ACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_INACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_COW;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_PIG;
import static com.evrelix.crazycatapult.CanvasView.STATE_LOSE;
import static com.evrelix.crazycatapult.CanvasView.STATE_READY;
import static com.evrelix.crazycatapult.CanvasView.STATE_RUNNING;
import static com.evrelix.crazycatapult.CanvasView.STATE_UNLOCK;
import static com.evrelix.crazycatapult.CanvasView.STATE_WIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

/** The win, unlock and lose popups and their buttons. */
public class EndingsTest extends GameTest {
	/** Left and top of the popup on the 480x320 screen. */
	private static final int POP_X = 110;
	private static final int POP_Y = 44;

	/** Pops every balloon of the level and rolls the catapult to the farmhouse. */
	private void winLevel() {
		// A single locked block keeps the game thread from drawing a frame in which only some
		// guards are cleared.
		locked(() -> {
			for (Object guard : guards()) {
				setField(guard, "state", GUARD_STATE_INACTIVE);
				CanvasView.CanvasThread.GameItem prop = field(guard, "itemLink");
				prop.status = ITEMSTATUS_INACTIVE;
			}
			// This is 30 short of maxWorldX. Holding RIGHT must cover the rest, and the win test
			// then expects avatarX past maxWorldX - 10.
			thread.avatarX = CanvasView.CanvasThread.maxWorldX - 30;
		});
		hold(CanvasView.BUTTON_RIGHT, "the win popup", () -> mode() == STATE_WIN);
		waitFor("the popup drawn", () -> holder.frame().getPixel(POP_X + 4, POP_Y + 4) == Color.rgb(0x4F, 0x7F, 0x9F));
	}

	/**
	 * Scans rows top through bottom, inclusive, from x = POP_X + 4 up to POP_X + 255. It returns
	 * true at the first pixel whose red, green and blue are all below 0x40, so it tells whether a
	 * band of the popup holds dark text.
	 */
	private static boolean darkIn(Bitmap frame, int top, int bottom) {
		for (int y = top; y <= bottom; y++) {
			for (int x = POP_X + 4; x < POP_X + 256; x++) {
				int c = frame.getPixel(x, y);
				if (Color.red(c) < 0x40 && Color.green(c) < 0x40 && Color.blue(c) < 0x40) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void reachingTheFarmhouseWinsThenNextAndMenu() throws Exception {
		play();
		locked(() -> {
			// A score of 500 against a best of 100 means the win must raise mBestScore to 500 and
			// set mHighDisplayFlag.
			setField(thread, "mScore", 500L);
			view.mBestScore = 100;
		});
		winLevel();
		assertTrue(thread.avatarX > CanvasView.CanvasThread.maxWorldX - 10);
		assertEquals(500, view.mBestScore);
		assertTrue(get("mHighDisplayFlag"));
		assertTrue(played(R.raw.complete));
		saveFrame("win.png");

		// NEXT moves mPlayLevel from 0 to 1, keeps the 500 as mLastScore and puts the catapult
		// back well left of the end.
		press(CanvasView.BUTTON_NEXT, "level 2 running", () -> mode() == STATE_RUNNING);
		assertEquals(1, (int) get("mPlayLevel"));
		assertEquals(500L, (long) get("mLastScore"));
		assertTrue(thread.avatarX < CanvasView.CanvasThread.maxWorldX - 100);

		winLevel();
		assertFalse(get("mHighDisplayFlag"));
		press(CanvasView.BUTTON_MENU, "the title menu", () -> mode() == STATE_READY);
		assertEquals(activity.getString(R.string.splash_intro_male), statusText());
	}

	@Test
	public void nextIntoLevelsThreeAndFiveShowsTheUnlockPopup() throws Exception {
		play();
		// Index 1 is level 2, so winning it and pressing NEXT leads toward index 2, which shows
		// the cow unlock popup first.
		locked(() -> setField(thread, "mPlayLevel", 1));
		winLevel();
		press(CanvasView.BUTTON_NEXT, "the cow unlock popup", () -> mode() == STATE_UNLOCK);
		assertEquals(activity.getString(R.string.message_unlockcow), view.mUnlockTitle);
		assertEquals(activity.getString(R.string.message_inst_cow), view.mUnlockMessage);
		// Rows 95 to 105 and 107 to 117 below the popup top must hold dark text, and rows 119 to
		// 128 must not, so the unlock text fills two bands.
		waitFor("the unlock popup drawn", () -> darkIn(holder.frame(), POP_Y + 95, POP_Y + 105));
		saveFrame("unlock.png");
		Bitmap frame = holder.frame();
		assertTrue(darkIn(frame, POP_Y + 107, POP_Y + 117));
		assertFalse(darkIn(frame, POP_Y + 119, POP_Y + 128));

		press(CanvasView.BUTTON_NEXT, "level 3 running", () -> mode() == STATE_RUNNING);
		assertEquals(2, (int) get("mPlayLevel"));
		assertEquals(2, ammo().stream().filter(a -> a.itemTypeID == ITEM_AMMO_COW).count());

		// Index 3 is level 4. Winning it and pressing NEXT leads to the chicken popup.
		locked(() -> setField(thread, "mPlayLevel", 3));
		winLevel();
		press(CanvasView.BUTTON_NEXT, "the chicken unlock popup", () -> mode() == STATE_UNLOCK);
		assertEquals(activity.getString(R.string.message_unlockchicken), view.mUnlockTitle);
		press(CanvasView.BUTTON_MENU, "the title menu", () -> mode() == STATE_READY);
	}

	@Test
	public void spendingEverySlotLosesThenReplayAndMenu() throws Exception {
		play();
		locked(() -> {
			// REPLAY must put mScore back to the 300 in mLastScore, dropping the 450 earned in the
			// level.
			setField(thread, "mLastScore", 300L);
			setField(thread, "mScore", 450L);
			for (CanvasView.CanvasThread.AmmoItem slot : ammo()) {
				slot.state = AMMO_DONE;
			}
			setField(guards().get(0), "state", GUARD_STATE_INACTIVE);
		});
		waitFor("the lose popup", () -> mode() == STATE_LOSE);
		assertTrue(played(R.raw.lose));
		waitFor("the popup drawn", () -> holder.frame().getPixel(POP_X + 4, POP_Y + 4) == Color.rgb(0x4F, 0x7F, 0x9F));
		saveFrame("lose.png");

		// REPLAY rebuilds the level: four free pig slots, the prop active with guardCount 2, and
		// every guard active again, including the one cleared above.
		press(CanvasView.BUTTON_REPLAY, "the level replayed", () -> mode() == STATE_RUNNING);
		assertEquals(300L, (long) get("mScore"));
		assertEquals(4, ammo().size());
		for (CanvasView.CanvasThread.AmmoItem slot : ammo()) {
			assertEquals(ITEM_AMMO_PIG, slot.itemTypeID);
			assertEquals(AMMO_FREE, slot.state);
		}
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		assertEquals(ITEMSTATUS_ACTIVE, prop.status);
		assertEquals(2, prop.guardCount);
		for (Object guard : guards()) {
			assertEquals(GUARD_STATE_ACTIVE, (int) field(guard, "state"));
		}

		// Spending the replayed level's slots must lose again, and MENU then returns to
		// STATE_READY.
		locked(() -> {
			for (CanvasView.CanvasThread.AmmoItem slot : ammo()) {
				slot.state = AMMO_DONE;
			}
		});
		waitFor("the lose popup again", () -> mode() == STATE_LOSE);
		press(CanvasView.BUTTON_MENU, "the title menu", () -> mode() == STATE_READY);
	}
}
