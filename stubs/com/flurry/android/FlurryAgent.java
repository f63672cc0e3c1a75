// Stand-in for Flurry's analytics agent: the served com.flurry.android:analytics has no
// onStartSession(Context, String). It records nothing and sends nothing; it logs the session.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "onEndSession");
	}
}
