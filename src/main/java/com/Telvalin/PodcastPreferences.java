/*
 * Reads the "player_type" preference as a PlayerType, defaulting to STREAM; a stored name matching
 * no constant makes valueOf throw.
 */
package com.Telvalin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playing preferences.
 */
final class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
