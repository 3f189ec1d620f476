/*
 * Forwards a fetched result for the held item to the activity's showTrackInfo; on error it only
 * stores the error text in the activity's lastBadHtml.
 */
package com.Telvalin;

final class Audioplayer158520822403ea1a81a8LoadListener implements Fetcher.Callback {
    Audioplayer158520822403ea1a81a8LoadListener(Audio546061 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;

    }

    @Override
    public final void onResult(FetchResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String err, int resource) {
        // Errors with any other code are dropped, and no dialog or message is shown from here.
        if (resource == -3 || resource == -1) {
            this.outer.lastBadHtml = err;
        }
    }

    final Audio546061 outer;

    final AudioItem item;
}
