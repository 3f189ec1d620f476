package com.Telvalin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app is built without ads here, so it shows none.
 */
final class AdManager
{
	static void show(Activity activity, LinearLayout container)
	{
		if(container != null)
			container.removeAllViews();
	}

	static void resume()
	{
	}
}
