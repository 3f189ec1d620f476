package com.Telvalin;

import android.widget.Toast;

final class Audioplayer1585208561E572c88d02Closure19 implements Runnable {
        
	final Audio546061 this$0;
        
	Audioplayer1585208561E572c88d02Closure19(Audio546061 activity) {
            this.this$0 = activity;
	}
        
	@Override
	public final void run() {
            this.this$0.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
