package com.Telvalin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
final class ThemeUtils
{
	/**
	 * @return The resource id an attribute of the context's theme points at, 0 if none.
	 */
	static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * @return A theme made of the context's theme with a style laid over it.
	 */
	static Resources.Theme getTheme(Context context, int styleResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/**
	 * @return The theme's primary text colour.
	 */
	static int getThemeColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/**
	 * @return The colour half way between a colour and the theme's secondary text colour.
	 */
	static int blendColor(Resources.Theme theme, int color)
	{
		int other = getColor(theme, android.R.attr.textColorSecondary);
		int blend = 0;
		for(int shift = 0; shift < 32; shift += 8)
			blend |= ((((color >>> shift) & 0xff) + ((other >>> shift) & 0xff)) / 2) << shift;
		return blend;
	}

	static int getColorAttr(Context context, int attr)
	{
		return getColor(context.getTheme(), attr);
	}

	private static int getColor(Resources.Theme theme, int attr)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0xdfffffff);
		a.recycle();
		return color;
	}
}
