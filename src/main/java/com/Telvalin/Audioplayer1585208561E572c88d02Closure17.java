package com.Telvalin;

final class Audioplayer1585208561E572c88d02Closure17 implements TrackInfoCallback {
        
	final Audioplayer_1585208561_e572c88d02 this$0;
	final AudioItem val$track;
        
	Audioplayer1585208561E572c88d02Closure17(Audioplayer_1585208561_e572c88d02 activity, com.Telvalin.AudioItem track) {
            this.this$0 = activity;
            this.val$track = track;
	}
        
	@Override
	public final void onTrackInfo(com.Telvalin.TrackInfo info) {
            this.this$0.removeDialog(3);
            com.Telvalin.Audioplayer_1585208561_e572c88d02.access$4500(this.this$0);
            this.this$0.infoTitle = this.val$track.title;
            if (info != null) {
              this.this$0.infoArtist = info.artist;
              this.this$0.infoAlbum = info.album;
              this.this$0.infoYear = info.year;
            } else    {
              this.this$0.infoArtist = "";
              this.this$0.infoAlbum = "";
              this.this$0.infoYear = "";
            }
            this.this$0.infoComment = "";
            this.this$0.infoUri = this.val$track.uri;
            com.Telvalin.Audioplayer_1585208561_e572c88d02.access$4300(this.this$0);
            this.this$0.showingTrackInfo = true;
            com.Telvalin.Audioplayer_1585208561_e572c88d02.access$4700(this.this$0);
            this.this$0.showDialog(2);
	}
}
