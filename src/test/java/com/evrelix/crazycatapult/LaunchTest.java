/*
 * Launches without saved state and checks the title screen: status text, a landscape fullscreen
 * window, and the PLAY button's place and colour in the drawn frame.
 */
package com.evrelix.crazycatapult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Test;

/**
 * The README's start command: the game opens on its title menu. The frame is saved as
 * target/title.png.
 */
public class LaunchTest extends GameTest {
	@Test
	public void launchShowsTitleMenu() throws Exception {
		launch(null);
		String status = statusText();
		System.out.println("Status text: " + status);
		assertEquals(activity.getString(R.string.splash_intro_male), status);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		CanvasView.CanvasThread.GameButton play = button(CanvasView.BUTTON_PLAY);
		assertEquals(206, play.x);
		assertEquals(203, play.y);
		// PLAY is expected at 206,203. Two pixels inside it must be this green while two pixels
		// outside differ, which shows the button is really drawn there.
		waitFor("a frame with PLAY", () -> holder.frame().getPixel(play.x + 2, play.y + 2) == Color.rgb(0x30, 0xA0, 0x30));
		assertNotEquals(holder.frame().getPixel(play.x + 2, play.y + 2), holder.frame().getPixel(play.x - 2, play.y - 2));
		System.out.println("Frame saved: " + saveFrame("title.png").getAbsolutePath());
	}
}
