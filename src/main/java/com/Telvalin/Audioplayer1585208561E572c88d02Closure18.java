package com.Telvalin;

final class Audioplayer1585208561E572c88d02Closure18 implements Runnable {
        
	final Audio546061 this$0;
	final AudioItem val$track;
        
	Audioplayer1585208561E572c88d02Closure18(Audio546061 activity, com.Telvalin.AudioItem track) {
            this.this$0 = activity;
            this.val$track = track;
	}
        
	@Override
	public final void run() {
            this.this$0.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
            Audio546061.resetTrackViews(this.this$0);
            Audio546061.hideLoadingIndicator(this.this$0);
            this.this$0.trackTitle = this.val$track.title;
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
            this.this$0.trackShoutcast = "";
            this.this$0.trackDescription = this.val$track.description;
            Audio546061.populateTrackViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(Audio546061.DIALOG_TRACK_INFO);
	}
}
