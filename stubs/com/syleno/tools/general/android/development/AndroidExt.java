// Stand-in for the AndroidExt ad-button library that this package's R.java belongs to. It shows the
// menu ad button (btn_m) over the activity and takes it away again; it opens no ads.
package com.syleno.tools.general.android.development;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class AndroidExt {
	private final Activity mActivity;
	private ImageButton mMenueAdBtn = null;

	public AndroidExt(Activity activity) {
		mActivity = activity;
	}

	/** Adds the button over the content view, placed by the given Gravity flags. */
	public void addMenueAdLayoutBtn(int gravity) {
		mMenueAdBtn = new ImageButton(mActivity);
		mMenueAdBtn.setImageResource(R.drawable.btn_m);
		mActivity.addContentView(mMenueAdBtn, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
	}

	public void destroyMenueAdLayoutBtn() {
		if (mMenueAdBtn != null && mMenueAdBtn.getParent() != null) {
			((ViewGroup) mMenueAdBtn.getParent()).removeView(mMenueAdBtn);
		}
		mMenueAdBtn = null;
	}
}
