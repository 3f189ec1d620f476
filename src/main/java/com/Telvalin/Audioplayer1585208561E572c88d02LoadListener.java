/*
 * Hands a Fetcher's status-page result for a track to the screen's showTrackInfo; on failure it
 * only keeps the page text.
 */
package com.Telvalin;

final class Audioplayer1585208561E572c88d02LoadListener implements Fetcher.Callback {
        
	final Audio546061 outer;
	final AudioItem track;
        
	Audioplayer1585208561E572c88d02LoadListener(Audio546061 activity, AudioItem track) {
            this.outer = activity;
            this.track = track;
	}
        
	@Override
	public final void onResult(FetchResult result) {
            this.outer.showTrackInfo(this.track, result);
	}
        
	@Override
	public final void onError(String message, int code) {
            // -1 (no page) and -3 (not a status page) are the Fetcher's failure codes; the kept
            // text is null when no page came.
            if ((code == -3) || (code == -1))
            this.outer.lastBadHtml = message;
	}
}
