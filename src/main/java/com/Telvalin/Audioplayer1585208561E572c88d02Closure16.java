package com.Telvalin;

final class Audioplayer1585208561E572c88d02Closure16 implements com.Telvalin.Fetcher.Callback {
        
	final com.Telvalin.Audio546061 this$0;
	final com.Telvalin.AudioItem val$track;
        
	Audioplayer1585208561E572c88d02Closure16(com.Telvalin.Audio546061 activity, com.Telvalin.AudioItem track) {
            this.this$0 = activity;
            this.val$track = track;
	}
        
	@Override
	public final void onResult(FetchResult result) {
            this.this$0.showTrackInfo(this.val$track, result);
	}
        
	@Override
	public final void onError(String message, int code) {
            if ((code == -3) || (code == -1))
            this.this$0.lastBadHtml = message;
	}
}
