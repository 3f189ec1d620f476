package com.Telvalin;

import android.widget.Toast;

final class Audioplayer1585208561E572c88d02Closure19 implements Runnable {
        
	final Audio546061 this$0;
        
	Audioplayer1585208561E572c88d02Closure19(Audio546061 activity) {
            this.this$0 = activity;
	}
        
	@Override
	public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
