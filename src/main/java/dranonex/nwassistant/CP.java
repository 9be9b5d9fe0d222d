/*
 * Runs code on the main thread through one Handler on the main looper, cached weakly and recreated
 * when collected; tryn retries a check every 50 ms until it returns true.
 */
package dranonex.nwassistant;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class CP
{
	static WeakReference<Handler> h;
	private static Handler geth()
	{
		Handler handler = (h != null) ? h.get():null;
		if(handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
			h = new WeakReference<Handler>(handler);
			}
		return handler;
	}
	public static void post(Runnable r)
	{
		geth().post(r);
		}
	public static void post(long delay, Runnable r)
	{
		geth().postDelayed(r, delay);
		}
	public static void unpost(Runnable r)
	{
		geth().removeCallbacks(r);
		}
	public static void tryn(final I.BoolReturn br)
	{
		tryn(10, br);
		}
	/**
	 * Calls act at once, then up to cnt+1 delayed times: with cnt 10 the counter runs 10 down to
	 * -1 over 11 delayed runs, 12 tries in all.
	 */
	public static void tryn(final int cnt, final I.BoolReturn act)
	{
		if(act.invoke())
			return;
		post(50, new Runnable()
		{
			int count = cnt;
			@Override
			public void run()
			{
				if(act.invoke())
					return;
				if((--count) < 0)
					return;
				post(50, this);
				}
			});
		}
	}
