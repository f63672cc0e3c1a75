// Stand-in for the Mobclick analytics agent, which no registry serves. It sends nothing; it logs
// what the activity tells it.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "onPause");
	}

	public static void onResume(Context context) {
		Log.i("MobclickAgent", "onResume");
	}
}
