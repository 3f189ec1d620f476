package com.Telvalin;

import android.widget.Toast;

final class Audioplayer158520822403ea1a81a8Closure19 implements Runnable {
    Audioplayer158520822403ea1a81a8Closure19(Audio546061 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio546061 outer;
}
