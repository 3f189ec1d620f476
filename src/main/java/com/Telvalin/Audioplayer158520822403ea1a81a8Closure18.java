package com.Telvalin;

final class Audioplayer158520822403ea1a81a8Closure18 implements Runnable {
    Audioplayer158520822403ea1a81a8Closure18(Audioplayer_1585208224_03ea1a81a8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;

    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1585208224_03ea1a81a8.access$4500(this.outer);
        Audioplayer_1585208224_03ea1a81a8.access$4700(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDetails = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1585208224_03ea1a81a8.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audioplayer_1585208224_03ea1a81a8 outer;

    final AudioItem item;
}
