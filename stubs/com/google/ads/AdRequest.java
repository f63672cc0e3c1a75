// Stand-in for the legacy AdMob SDK (com.google.ads), which no registry serves: a request for one ad.
package com.google.ads;

public class AdRequest {
	/** Why no ad was received. */
	public enum ErrorCode {
		NO_FILL
	}
}
