package com.Telvalin;

import android.os.Handler;

/**
 * Runs a task every half second while started, to blink a view.
 */
final class Blinker
{
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, 500);
		}
	};

	Blinker(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		stop();
		handler.postDelayed(tick, 500);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
