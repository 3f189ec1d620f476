package com.Telvalin;

final class Audioplayer158520822403ea1a81a8Closure17 implements TrackInfoCallback {
    Audioplayer158520822403ea1a81a8Closure17(Audioplayer_1585208224_03ea1a81a8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        Audioplayer_1585208224_03ea1a81a8.access$4500(this.outer);
        this.outer.infoTitle = this.item.title;
        if (result != null) {
            this.outer.infoArtist = result.artist;
            this.outer.infoAlbum = result.album;
            this.outer.infoComment = result.comment;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
        }
        this.outer.infoDetails = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1585208224_03ea1a81a8.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1585208224_03ea1a81a8.access$4700(this.outer);
        this.outer.showDialog(2);
    }

    final Audioplayer_1585208224_03ea1a81a8 outer;

    final AudioItem item;
}
