package com.Telvalin;

/**
 * Formats track times.
 */
final class TimeUtils
{
	/**
	 * @return m:ss, or h:mm:ss from an hour on, for a time in milliseconds.
	 */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if(hours > 0)
			return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
