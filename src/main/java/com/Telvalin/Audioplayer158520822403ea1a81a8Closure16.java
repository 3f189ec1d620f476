package com.Telvalin;

final class Audioplayer158520822403ea1a81a8Closure16 implements Fetcher.Callback {
    Audioplayer158520822403ea1a81a8Closure16(Audioplayer_1585208224_03ea1a81a8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;

    }

    @Override
    public final void onResult(FetchResult result) {
        Audioplayer_1585208224_03ea1a81a8.access$2900(this.outer, this.item, result);
    }

    @Override
    public final void onError(String err, int resource) {
        if (resource == -3 || resource == -1) {
            this.outer.trackInfoError = err;
        }
    }

    final Audioplayer_1585208224_03ea1a81a8 outer;

    final AudioItem item;
}
