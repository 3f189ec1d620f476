package com.Telvalin;

import android.content.Context;

/**
 * Colours of the app's theme.
 */
final class ColorUtils
{
	static int getAccentColor(Context context)
	{
		return ThemeUtils.getColorAttr(context, R.attr.colorAccent);
	}

	/**
	 * @return The colour written as #RRGGBB.
	 */
	static String getColorName(Context context, int color)
	{
		return String.format("#%06X", color & 0xffffff);
	}
}
