/*
 * Fires an animal on level 1, moves guard balloons by reflection onto or away from its path, and
 * checks how each kind reacts. The pig stops after popping, the cow flies on, the chicken's eggs
 * do the popping, and a prop placed in the way throws the pig back. Positions are read only after
 * loadAndFire sees the slot launched, so ammoItem already holds the flight position.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_DONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_LAUNCHED;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.GUARD_STATE_ACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_ACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_INACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_CHICKEN;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_COW;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CANDY_L;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CANDY_M;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CANDY_S;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CRATE_PIG;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_EGGBOMB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Balloon hits by pig, cow and chicken eggs, and bounces off a prop. */
public class HitsTest extends GameTest {
	private static int state(Object guard) {
		return field(guard, "state");
	}

	/** Puts the balloon where the flying animal is, so its next step touches it. */
	private void guardAt(Object guard, double x, double y) {
		// Both coordinates change under one lock, so no frame sees the balloon half moved.
		locked(() -> {
			setField(guard, "x", x);
			setField(guard, "y", y);
		});
	}

	@Test
	public void pigPopsBothBalloonsFreesThePropAndStops() {
		play();
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		CanvasView.CanvasThread.AmmoItem pig = loadAndFire();
		List<Object> guards = guards();
		// Both balloons sit on the pig's position, so one step touches both. Each pop is expected
		// to score 50, 100 in all.
		locked(() -> {
			for (Object guard : guards) {
				setField(guard, "x", pig.ammoItem.x);
				setField(guard, "y", pig.ammoItem.y);
			}
		});
		String[] floating = new String[1];
		// Each poll keeps the latest head of mFloatTextArray, so the +50 can still be checked
		// after the wait ends.
		waitFor("both balloons popped", () -> {
			// the "+N" text floats for a second
			floating[0] = thread.mFloatTextArray == null ? null : thread.mFloatTextArray.msg;
			return state(guards.get(0)) != GUARD_STATE_ACTIVE && state(guards.get(1)) != GUARD_STATE_ACTIVE;
		});
		assertEquals(AMMO_DONE, pig.state);
		assertEquals(0, pig.momentum, 0);
		assertEquals(ITEMSTATUS_INACTIVE, prop.status);
		assertEquals(100L, (long) get("mScore"));
		assertEquals("+50", floating[0]);
		// Freeing the prop is expected to drop at least two pig crates and at least two candies of
		// any size.
		assertTrue(items(ITEM_CRATE_PIG).size() >= 2);
		int candy = items(ITEM_CANDY_S).size() + items(ITEM_CANDY_M).size() + items(ITEM_CANDY_L).size();
		assertTrue(candy >= 2);
		assertTrue(played(R.raw.pop1));
	}

	@Test
	public void cowPopsABalloonAndFliesOn() {
		play();
		// Only slot 0 becomes a cow, the slot that loadAndFire is expected to load.
		locked(() -> ammo().get(0).itemTypeID = ITEM_AMMO_COW);
		CanvasView.CanvasThread.AmmoItem cow = loadAndFire();
		assertTrue(played(R.raw.pick_cow));
		Object guard = guards().get(0);
		guardAt(guard, cow.ammoItem.x, cow.ammoItem.y);
		waitFor("the balloon popped", () -> state(guard) != GUARD_STATE_ACTIVE);
		// After its pop the cow must still be launched with momentum left, and travel more than 30
		// past the pop point.
		double popX = cow.ammoItem.x;
		assertEquals(AMMO_LAUNCHED, cow.state);
		assertTrue(cow.momentum > 0);
		waitFor("the cow flying on", () -> cow.ammoItem.x > popX + 30);
	}

	@Test
	public void chickenDropsThreeEggsThatPopBalloons() {
		play();
		locked(() -> ammo().get(0).itemTypeID = ITEM_AMMO_CHICKEN);
		CanvasView.CanvasThread.AmmoItem chicken = loadAndFire();
		waitFor("the first egg", () -> items(ITEM_EGGBOMB).size() == 1);
		CanvasView.CanvasThread.GameItem egg = items(ITEM_EGGBOMB).get(0);
		Object guard = guards().get(0);
		// below the egg, out of the climbing chicken's way; the other balloon out of reach
		guardAt(guard, egg.x, egg.y + 45);
		// At x = -1000 the second balloon is far off the field and out of the egg's path.
		guardAt(guards().get(1), -1000, 100);
		waitFor("the balloon popped", () -> state(guard) != GUARD_STATE_ACTIVE);
		assertEquals(AMMO_LAUNCHED, chicken.state);
		assertEquals(ITEMSTATUS_INACTIVE, egg.status);
		// The chicken keeps dropping until three eggs exist, the first one included.
		waitFor("three eggs", () -> items(ITEM_EGGBOMB).size() == 3);
		assertTrue(played(R.raw.chicken_drop));
	}

	@Test
	public void animalBouncesBackOffThePropSide() {
		play();
		CanvasView.CanvasThread.GameItem prop = guardedProp();
		CanvasView.CanvasThread.AmmoItem pig = loadAndFire();
		double[] left = new double[1];
		locked(() -> {
			for (Object guard : guards()) {
				setField(guard, "x", -1000.0);
			}
			// a wide prop just ahead of the pig, its box around the pig's height
			prop.w = 200;
			prop.h = 200;
			// With prop.x = pig.x + 87, left[0] = pig.x + 2. The wait then needs the pig below
			// pig.x - 18, which it can reach only by reversing off the prop.
			prop.x = pig.ammoItem.x + 85 + 2;
			prop.y = pig.ammoItem.y;
			left[0] = prop.x - 85;
		});
		waitFor("the pig thrown back", () -> pig.ammoItem.x < left[0] - 20);
		assertEquals(ITEMSTATUS_ACTIVE, prop.status);
		assertEquals(AMMO_LAUNCHED, pig.state);
	}
}
