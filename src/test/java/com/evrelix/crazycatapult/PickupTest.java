/*
 * Marks slot 3 spent, drops a cow crate and a medium candy on the ground ahead of the catapult,
 * and holds RIGHT until both are picked up. The checks tie each pickup to its effect: the crate
 * refills the spent slot with a cow, the candy is counted in invItem, and both add to mScore.
 */
package com.evrelix.crazycatapult;

import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_DONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.AMMO_FREE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.CLICKTYPE_NONE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.HITTYPE_ITEM;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEMSTATUS_INACTIVE;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_AMMO_COW;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CANDY_M;
import static com.evrelix.crazycatapult.CanvasView.CanvasThread.ITEM_CRATE_COW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rolling onto a crate refills a spent slot, onto candy counts it. */
public class PickupTest extends GameTest {
	@Test
	public void rollingOntoCrateAndCandyPicksThemUp() {
		play();
		CanvasView.CanvasThread.AmmoItem spent = ammo().get(3);
		CanvasView.CanvasThread.GameItem[] dropped = new CanvasView.CanvasThread.GameItem[2];
		locked(() -> {
			spent.state = AMMO_DONE;
			// The crate lies 104 past avatarX + catBaseX and the candy 40 further on. Each y is
			// its groundY offset plus 8, which puts both in the rolling catapult's path.
			double x = thread.avatarX + thread.catBaseX + 64 + 40;
			thread.gameItemArray = dropped[0] = thread.new GameItem(ITEM_CRATE_COW, x, thread.groundY - 16 + 8, 0, 0,
					HITTYPE_ITEM, CLICKTYPE_NONE, thread.gameItemArray, 0);
			thread.gameItemArray = dropped[1] = thread.new GameItem(ITEM_CANDY_M, x + 40, thread.groundY - 10 + 8, 0, 0,
					HITTYPE_ITEM, CLICKTYPE_NONE, thread.gameItemArray, 0);
		});
		hold(CanvasView.BUTTON_RIGHT, "both picked up",
				() -> dropped[0].status == ITEMSTATUS_INACTIVE && dropped[1].status == ITEMSTATUS_INACTIVE);
		assertEquals(AMMO_FREE, spent.state);
		assertEquals(ITEM_AMMO_COW, spent.itemTypeID);
		assertEquals(1, thread.invItem[ITEM_CANDY_M]);
		// The crate adds 25 and the candy 15, for 40 in all.
		assertEquals(25L + 15L, (long) get("mScore"));
		assertTrue(played(R.raw.item_pick_up));
		assertTrue(played(R.raw.candy));
	}
}
