package uk.dralarix.creflodollar;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds while running is set. The owner starts it by posting
 * runnable on handler and setting running; it stops it by removing runnable and clearing
 * running.
 */
public class DelayedTask
{
	final Handler handler = new Handler();
	final long delay = 500L;
	volatile boolean running;
	final Runnable runnable;

	public DelayedTask(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public final void run()
			{
				task.run();
				if (running)
				{
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
