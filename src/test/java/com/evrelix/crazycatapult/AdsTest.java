/*
 * Launches the game, then checks the banner ad view and the analytics calls through the activity's
 * lifecycle by reading what they wrote to the Robolectric log. The test runs launch, pause, resume
 * and teardown in that order, so each log check depends on the step before it.
 */
package com.evrelix.crazycatapult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The ad and analytics stand-ins are started, told and taken down with the activity. */
public class AdsTest extends GameTest {
	/**
	 * True if any entry under the tag has exactly this message, so an entry from any earlier step
	 * of the test also counts.
	 */
	private static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
	}

	@Test
	public void adsAndAnalyticsFollowTheActivity() {
		launch(null);
		LinearLayout bannerLayout = activity.findViewById(R.id.linearLayout1);
		assertEquals(1, bannerLayout.getChildCount());
		assertTrue(bannerLayout.getChildAt(0) instanceof AdView);
		assertTrue(logged("CrazyCatapult NewCN", "Admob onFailedToReceiveAd"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content view is expected to hold two children, the last an ImageButton. Teardown
		// must leave exactly one of them.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageButton);
		assertEquals(2, content.getChildCount());

		controller.pause();
		assertTrue(logged("MobclickAgent", "onPause"));
		controller.resume();
		assertTrue(logged("MobclickAgent", "onResume"));
		// Pause and resume must write nothing under the FlurryAgent tag.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());

		// The surface goes first and the activity second, the same order GameTest.relaunch uses.
		holder.destroy();
		controller.pause().stop().destroy();
		assertTrue(logged("AdView", "destroy"));
		assertEquals(1, content.getChildCount());
	}
}
