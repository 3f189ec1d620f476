package com.Telvalin;

final class Audioplayer1585208561E572c88d02Closure17 implements TrackInfoCallback {
        
	final Audio546061 this$0;
	final AudioItem val$track;
        
	Audioplayer1585208561E572c88d02Closure17(Audio546061 activity, com.Telvalin.AudioItem track) {
            this.this$0 = activity;
            this.val$track = track;
	}
        
	@Override
	public final void onTrackInfo(com.Telvalin.TrackInfo info) {
            this.this$0.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
            Audio546061.resetTrackViews(this.this$0);
            this.this$0.trackTitle = this.val$track.title;
            if (info != null) {
              this.this$0.trackArtist = info.artist;
              this.this$0.trackAlbum = info.album;
              this.this$0.trackYear = info.year;
            } else    {
              this.this$0.trackArtist = "";
              this.this$0.trackAlbum = "";
              this.this$0.trackYear = "";
            }
            this.this$0.trackShoutcast = "";
            this.this$0.trackDescription = this.val$track.description;
            Audio546061.populateTrackViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audio546061.hideLoadingIndicator(this.this$0);
            this.this$0.showDialog(Audio546061.DIALOG_TRACK_INFO);
	}
}
