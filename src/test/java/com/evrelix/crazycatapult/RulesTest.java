/*
 * Exercises the game's rules by calling methods on the running game's thread object directly. The
 * rules covered are steering angles, where a flying ammo item meets a prop, when the lose state is
 * reached, how crates refill ammo, what each level lays out, and how the score is drawn. Most
 * tests change game state inside locked(...). The lose test also counts frames posted to the
 * surface holder, so the game runs for a while before the state is checked.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_DONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_FREE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_LAUNCHED;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.CLICKTYPE_NONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.HITTYPE_ITEM;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_ACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_INACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_CHICKEN;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_COW;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_PIG;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CRATE_CHICKEN;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CRATE_PIG;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_PROP_BARN;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_PROP_FARMHOUSE;
import static com.evrelix.crazycatapult.CanvasView.COLLIDE_NONE;
import static com.evrelix.crazycatapult.CanvasView.COLLIDE_SIDE;
import static com.evrelix.crazycatapult.CanvasView.COLLIDE_TOP;
import static com.evrelix.crazycatapult.CanvasView.STATE_LOSE;
import static com.evrelix.crazycatapult.CanvasView.STATE_RUNNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The rules that play rests on, called on the game's own thread object. */
public class RulesTest extends GameTest {
	@Test
	public void throttleAngleTurnsTheShortWay() {
		launch(null);
		// From 350 toward 10 the angle steps up to 352, crossing 360 instead of turning back
		// through 340 degrees; the reverse call steps down to 8 across the same wrap.
		assertEquals(352, thread.throttleAngle(350, 10, 0.02), 1e-9);
		assertEquals(8, thread.throttleAngle(10, 350, 0.02), 1e-9);
	}

	@Test
	public void interceptPropFindsSideAndTopEntries() {
		launch(null);
		locked(() -> {
			// a 100x90 barn centred at (500, 100): its box spans x 457.5 to 542.5 below y 61.75
			CanvasView.CanvasThread.GameItem barn = thread.new GameItem(ITEM_PROP_BARN, 500, 100, 0, 0,
					HITTYPE_ITEM, CLICKTYPE_NONE, null, 0);
			thread.gameItemArray = barn;
			CanvasView.CanvasThread.AmmoItem pig = thread.new AmmoItem(ITEM_AMMO_PIG, null);

			// Moving from (440, 100) to (460, 105) crosses the left edge 457.5 after 17.5 of the
			// 20 units in x, a fraction of 0.875, so y becomes 100 + 0.875 * 5 = 104.375 and the
			// pig is placed at that entry point.
			assertEquals(COLLIDE_SIDE, thread.interceptProp(pig, 460, 105, 20, 20, 440, 100));
			assertEquals(457.5, pig.ammoItem.x, 1e-9);
			assertEquals(104.375, pig.ammoItem.y, 1e-9);

			// Falling from (500, 50) to (505, 70) reaches the top 61.75 after 11.75 of 20 units, a
			// fraction of 0.5875, giving x = 500 + 0.5875 * 5 = 502.9375.
			assertEquals(COLLIDE_TOP, thread.interceptProp(pig, 505, 70, 20, 20, 500, 50));
			assertEquals(502.9375, pig.ammoItem.x, 1e-9);
			assertEquals(61.75, pig.ammoItem.y, 1e-9);

			assertEquals(COLLIDE_NONE, thread.interceptProp(pig, 540, 100, 20, 20, 600, 100));
			// An inactive prop is skipped, so the same move that hit the side now reports no
			// collision.
			barn.status = ITEMSTATUS_INACTIVE;
			assertEquals(COLLIDE_NONE, thread.interceptProp(pig, 460, 105, 20, 20, 440, 100));
		});
	}

	@Test
	public void loseWaitsForACrateBeforeTheNearestProp() {
		play();
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		CanvasView.CanvasThread.GameItem[] crate = new CanvasView.CanvasThread.GameItem[1];
		locked(() -> {
			// Every slot is marked done so that no ammo remains to fire.
			for (CanvasView.CanvasThread.AmmoItem slot : ammo()) {
				slot.state = AMMO_DONE;
			}
			// The crate sits on the ground 50 units before the prop and is put at the front of the
			// item list.
			thread.gameItemArray = crate[0] = thread.new GameItem(ITEM_CRATE_PIG, prop.x - 50, thread.groundY - 8, 0, 0,
					HITTYPE_ITEM, CLICKTYPE_NONE, thread.gameItemArray, 0);
		});
		int frames = holder.frames();
		// Ten frames with a crate in front of the prop must pass without the game leaving
		// STATE_RUNNING.
		waitFor("ten frames", () -> holder.frames() > frames + 10);
		assertEquals(STATE_RUNNING, mode());

		// Moving the crate 50 units past the prop leaves no crate before it, and the lose popup
		// must follow.
		locked(() -> crate[0].x = prop.x + 50);
		waitFor("the lose popup", () -> mode() == STATE_LOSE);
	}

	@Test
	public void crateRefillsOnlyASpentSlot() {
		launch(null);
		locked(() -> {
			thread.loadGameLevel(0);
			List<CanvasView.CanvasThread.AmmoItem> slots = ammo();
			CanvasView.CanvasThread.GameItem crate = thread.new GameItem(ITEM_CRATE_CHICKEN, 100, 100, 0, 0,
					HITTYPE_ITEM, CLICKTYPE_NONE, null, 0);
			// A launched slot is not spent, so this first pickup must change nothing: the crate
			// stays active, the score stays 0 and every slot keeps its pig.
			slots.get(1).state = AMMO_LAUNCHED;
			crate.getAmmo(ITEM_AMMO_CHICKEN);
			assertEquals(ITEMSTATUS_ACTIVE, crate.status);
			assertEquals(0L, (long) field(thread, "mScore"));
			for (CanvasView.CanvasThread.AmmoItem slot : slots) {
				assertEquals(ITEM_AMMO_PIG, slot.itemTypeID);
			}

			slots.get(3).state = AMMO_DONE;
			// Now slot 3 is done, so the crate is used up, that slot is reset to free holding a
			// chicken, slot 1 stays launched, and 35 points are added.
			crate.getAmmo(ITEM_AMMO_CHICKEN);
			assertEquals(ITEMSTATUS_INACTIVE, crate.status);
			assertEquals(AMMO_FREE, slots.get(3).state);
			assertEquals(ITEM_AMMO_CHICKEN, slots.get(3).itemTypeID);
			assertEquals(AMMO_LAUNCHED, slots.get(1).state);
			assertEquals(35L, (long) field(thread, "mScore"));
		});
	}

	/** Builds the level and returns {props, guards}, checking that each guard guards a prop. */
	private int[] buildLevel(int level) {
		setField(thread, "mPlayLevel", level);
		thread.loadGameLevel(level);
		int props = 0;
		int guarded = 0;
		for (CanvasView.CanvasThread.GameItem item = thread.gameItemArray; item != null; item = item.nextItem) {
			// Every item other than a farmhouse counts as a prop and must hold between one and
			// five guards, with its count still at its maximum.
			if (item.typeID != ITEM_PROP_FARMHOUSE) {
				props++;
				guarded += item.guardCount;
				assertTrue(item.guardCount >= 1 && item.guardCount <= 5);
				assertEquals(item.guardMax, item.guardCount);
			}
		}
		// The guards counted on props must match the guards in play one for one.
		assertEquals(guarded, guards().size());
		return new int[] {props, guarded};
	}

	private List<Integer> ammoTypes() {
		List<Integer> types = new ArrayList<>();
		for (CanvasView.CanvasThread.AmmoItem slot : ammo()) {
			types.add(slot.itemTypeID);
		}
		return types;
	}

	@Test
	public void levelLayoutSetsGuardsAndAmmo() {
		launch(null);
		locked(() -> {
			// Index 0 is level 1: one prop with two guards, and five slots all of ammo type 1.
			int[] level1 = buildLevel(0);
			assertEquals(1, level1[0]);
			assertEquals(2, level1[1]);
			assertEquals(List.of(1, 1, 1, 1, 1), ammoTypes());

			// Index 4 holds five props and seven slots, in the order chicken, two cows, then four
			// pigs.
			int[] level5 = buildLevel(4);
			assertEquals(5, level5[0]);
			assertEquals(List.of(ITEM_AMMO_CHICKEN, ITEM_AMMO_COW, ITEM_AMMO_COW, ITEM_AMMO_PIG, ITEM_AMMO_PIG,
					ITEM_AMMO_PIG, ITEM_AMMO_PIG), ammoTypes());

			// Index 12 fills all AMMO_MAX slots and shrinks every guard to a scale of 0.7.
			buildLevel(12);
			assertEquals(CanvasView.CanvasThread.AMMO_MAX, ammoTypes().size());
			for (Object guard : guards()) {
				assertEquals(0.7, (double) field(guard, "scale"), 1e-9);
			}
		});
	}

	@Test
	public void scoreIsDrawnAsEightDigits() throws Exception {
		play();
		List<String> texts = new ArrayList<>();
		// The canvas records each string it is asked to draw instead of painting it, so the score
		// text can be checked.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		Method doDraw = CanvasView.CanvasThread.class.getDeclaredMethod("doDraw", Canvas.class);
		doDraw.setAccessible(true);
		// Setting the score and drawing it while holding the holder's lock keeps both steps
		// together with respect to any other code that locks the holder.
		synchronized (holder) {
			setField(thread, "mScore", 1234L);
			doDraw.invoke(thread, canvas);
		}
		// 1234 is padded with leading zeros to eight digits, giving 00001234.
		assertTrue(texts.toString(), texts.contains("00001234"));
	}
}
