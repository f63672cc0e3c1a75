// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry serves: a banner view that
// serves no ads. loadAd tells the listener that no ad was received.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mListener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}

	public void destroy() {
		Log.i("AdView", "destroy");
		mListener = null;
	}
}
