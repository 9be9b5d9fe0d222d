/*
 * Delivers integer event bits to subscribed handlers, each with a mask; evt calls every live
 * handler whose mask shares a bit with the event and passes it the full event value. Handlers are
 * held weakly, so a subscriber must be strongly referenced elsewhere to keep receiving events, and
 * collected entries stay in the list.
 */
package dranonex.nwassistant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GlobalEventHub
{
	public interface GlobalEventHandler
	{
		void onEvent(int evt);
		}

	/**
	 * All bits set, so as a mask it matches any event.
	 */
	public static final int GE_ALL = -1;
	public static final int GE_RITE_MENU_SHOW    = 1<<0;
	public static final int GE_RITE_MENU_HIDE    = 1<<1;
	public static final int GE_BIBLE_MENU_SHOW   = 1<<2;
	public static final int GE_BIBLE_MENU_HIDE   = 1<<3;
	public static final int GE_LITE_PANEL_SHOW   = 1<<4;
	public static final int GE_LITE_PANEL_HIDE   = 1<<5;
	public static final int GE_NUMBERPAD_SHOW    = 1<<6;
	public static final int GE_NUMBERPAD_HIDE    = 1<<7;
	public static final int GE_FONT_PANEL_SHOW   = 1<<8;
	public static final int GE_FONT_PANEL_HIDE   = 1<<9;

	/**
	 * These combined masks cover only the lite and font panels.
	 */
	public static final int GE_ANY_PANEL_SHOW = GE_LITE_PANEL_SHOW | GE_FONT_PANEL_SHOW;
	public static final int GE_ANY_PANEL_HIDE = GE_LITE_PANEL_HIDE | GE_FONT_PANEL_HIDE;

	private static class Subscribed
	{
		Subscribed(GlobalEventHandler h, int m)
		{
			handler = new WeakReference<GlobalEventHandler>(h);
			mask = m;
			}
		WeakReference<GlobalEventHandler> handler;
		int mask;
		}

	final private ArrayList<Subscribed> subscribers = new ArrayList<Subscribed>();

	/**
	 * Reuses the first dead slot only when no live entry holds the handler. For a live match the masks
	 * are OR-ed, never narrowed.
	 */
	public final void subscribe(GlobalEventHandler handler, int mask)
	{
		Subscribed free = null;
		for(Subscribed s:subscribers)
		{
			GlobalEventHandler hr = s.handler.get();
			if(hr == null)
			{
				if(free == null)
					free = s;
				continue;
				}
			if(hr == handler)
			{
				//only changing mask
				s.mask |= mask;
				return;
				}
			}
		if(free != null)
		{
			//reuse
			free.mask = mask;
			free.handler = new WeakReference<GlobalEventHandler>(handler);
			return;
			}
		//add new
		subscribers.add(new Subscribed(handler, mask));
		}

	/**
	 * The list is walked with a for-each iterator, so a handler that makes subscribe append a new
	 * entry during delivery causes a ConcurrentModificationException.
	 */
	public final void evt(int event)
	{
		for(Subscribed s:subscribers)
		{
			if((s.mask & event) == 0)
				continue;
			GlobalEventHandler hr = s.handler.get();
			if(hr == null)
				continue;
			hr.onEvent(event);
			}
		}

	}
