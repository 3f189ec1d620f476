package com.Telvalin;

final class Audioplayer1585208561E572c88d02Closure16 implements com.Telvalin.Fetcher.Callback {
        
	final com.Telvalin.Audioplayer_1585208561_e572c88d02 this$0;
	final com.Telvalin.AudioItem val$track;
        
	Audioplayer1585208561E572c88d02Closure16(com.Telvalin.Audioplayer_1585208561_e572c88d02 activity, com.Telvalin.AudioItem track) {
            this.this$0 = activity;
            this.val$track = track;
	}
        
	@Override
	public final void onResult(FetchResult result) {
            com.Telvalin.Audioplayer_1585208561_e572c88d02.access$2900(this.this$0, this.val$track, result);
	}
        
	@Override
	public final void onStatus(String message, int code) {
            if ((code == -3) || (code == -1))
            this.this$0.errorMessage = message;
	}
}
