package com.Telvalin;

/**
 * How the player plays a track: streamed as it downloads, or from the downloaded file.
 */
enum PlayerType
{
	STREAM,
	DOWNLOAD
}
