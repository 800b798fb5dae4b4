// The app's own plain stand-in for the ad service: CreateAd shows no ad.
package com.mirazo.APNBackupRestore;

import android.app.Activity;
import android.view.ViewGroup;

public class AdsHelper {

	/**
	 * Leaves the activity and view group untouched, so callers may pass any values.
	 */
	public static void CreateAd(Activity activity, ViewGroup groupView) {
	}

}
