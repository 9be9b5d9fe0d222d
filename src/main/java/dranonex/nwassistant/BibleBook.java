/*
 * Holds one book's metadata: its first global verse index, its chapter count and its slice of the
 * translation's "z" text resource. It parses that slice into chapters on demand. Loading happens
 * either synchronously through `sureLoaded` or on a `Loader` thread started by
 * `executeBackgroundLoading`. `sureLoaded` waits for a running loader before it reads anything
 * itself. A parsed chapter list is kept behind a soft reference and may also be published to
 * `App.lastusedchaps` under `lastusedchaps_sync`, which holds it strongly until replaced.
 * Per-chapter verse counts are either fed in from a reader or obtained by walking the text without
 * keeping it.
 */
package dranonex.nwassistant;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import dranonex.nwassistant.Utils.LoadFailException;
import dranonex.nwassistant.Utils.Reader;

import static dranonex.nwassistant.App.lastusedchaps;
import static dranonex.nwassistant.App.lastusedchaps_book;
import static dranonex.nwassistant.App.lastusedchaps_sync;
import static dranonex.nwassistant.App.lastusedchaps_tr;
import static dranonex.nwassistant.Utils.encodeVersp;

public class BibleBook {
	public final int id;
	public int datalen;
	public int datastart;
	/**
	 * Global index of the book's first slot; each chapter takes one slot more than its verse
	 * count.
	 */
	public int index;
	public int numchaps;
	private int numverses[] = null;
	private SoftReference<ArrayList<BibleChapter>> chapscache = null;

	public BibleBook(int bid, int chapcnt, int ind) {
		id = bid;
		index = ind;
		numchaps = chapcnt;
	}

	// ------------------------------------------------------------------

	class Loader extends Thread {
		volatile boolean done = false;
		Bible bible;
		BibleBook book;
		Runnable onfail;

		Loader(Bible bi, BibleBook b, Runnable onfail) {
			super();
			bible = bi;
			book = b;
			this.onfail = onfail;
			start();
		}

		@Override
		public void run() {
			try {
				book.load(bible);
			} catch (Exception e) {
				synchronized (this) {
					done = true;
				}
				if (MainActivity.inst != null) {
					MainActivity.inst.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onfail.run();
							book.loaded();
						}
					});
				} else {
					book.loaded();
				}
				return;
			}
			synchronized (this) {
				done = true;
			}
			// Clearing the field is posted to the UI thread when an activity exists, so `loader`
			// may still be set briefly after `done` becomes true.
			if (MainActivity.inst != null) {
				MainActivity.inst.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						book.loaded();
					}
				});
			} else {
				book.loaded();
			}
		}

	}

	private Loader loader = null;

	private void loaded() {
		loader = null;
	}

	/**
	 * Returns early when a load is running, when the soft cache is alive, or when `lastusedchaps`
	 * already holds this book of this translation. Otherwise it releases the previously published
	 * list and starts a loader.
	 */
	public void executeBackgroundLoading(Bible bible, Runnable onfail) {
		if (loader != null) {
			return;
		}
		if (chapscache != null) {
			ArrayList<BibleChapter> list = chapscache.get();
			if (null != list) {
				return;
			}
		}
		synchronized (lastusedchaps_sync) {
			if (lastusedchaps != null && lastusedchaps_tr == bible.trn && lastusedchaps_book == id) {
				return;
			} else {
				lastusedchaps = null;
			}
		}

		loader = new Loader(bible, this, onfail);
	}

	// ------------------------------------------------------------------

	final int findVerseIndex(Bible bible, int chap_id, int verse_id) throws LoadFailException {
		if (numverses == null) {
			loadNumVers(bible);
		}

		// Example: index 1000, chapter 3, verse 5, with verse counts 10 and 12 for chapters 1 and
		// 2: 1005, then plus 13 gives 1018, then plus 11 gives 1029.
		verse_id += index;
		for (--chap_id; chap_id > 0; --chap_id) {
			verse_id += 1 + numverses[chap_id - 1];
		}

		return verse_id;
	}

	/**
	 * Inverse of `findVerseIndex`. For index 1000 and global index 1029, `i` starts at 29, drops
	 * by 11 to 18, then by 13 to 5, giving chapter 3, verse 5. Throws when `ind` lies past the
	 * last chapter.
	 */
	final int findVerse(Bible bible, int book_id, int ind) throws LoadFailException {
		if (numverses == null) {
			// This call is made only to fill `numverses`.
			getChapNumVerses(bible, 0);
		}

		int i = ind - index;

		for (int j = 0, n; j < numchaps; ++j) {
			n = 1 + numverses[j];
			if (i < n)
				return encodeVersp(book_id, j + 1, i);
			i -= n;
		}

		throw new LoadFailException();
	}

	public BibleChapter getChap(Bible bible, int ch) throws LoadFailException {
		// `ch` is 0-based; values past the end are clamped to the last chapter.
		if (ch >= numchaps) {
			ch = numchaps - 1;
		}
		return sureLoaded(bible).get(ch);
	}

	/**
	 * Reads one byte per chapter from the reader's current position. `load_toc` calls this for the
	 * books in order on a single dc4 reader, so each book consumes its own entries.
	 */
	public final void loadNumVers(Reader r) {
		numverses = new int[numchaps];
		for (int i = 0; i < numchaps; ++i) {
			numverses[i] = r.readByte();
		}
	}

	public int getChapNumVerses(Bible bible, int chap_index) throws LoadFailException {
		if (numverses != null) {
			return numverses[chap_index];
		}
		loadNumVers(bible);
		return numverses[chap_index];
	}

	/**
	 * Tries, in order, the soft cache, the shared last-used list, waiting for a running loader,
	 * the cache again, and finally a synchronous `load`. If the loader failed, the load is retried
	 * here and can throw.
	 */
	public ArrayList<BibleChapter> sureLoaded(Bible bible) throws LoadFailException {
		ArrayList<BibleChapter> list = chapscache != null ? chapscache.get() : null;
		if (list != null) {
			return list;
		}

		synchronized (lastusedchaps_sync) {
			if (lastusedchaps != null && lastusedchaps_tr == bible.trn && lastusedchaps_book == id) {
				return lastusedchaps;
			}
		}

		// The field is copied into a local because `loaded()` may null it from the UI thread while
		// this method waits.
		Loader l = loader;
		if (l != null)
			for (;;) {
				synchronized (l) {
					if (l.done) {
						loader = null;
						break;
					}
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

		list = chapscache != null ? chapscache.get() : null;
		if (null != list) {
			return list;
		}

		return load(bible);
	}

	private ArrayList<BibleChapter> load(Bible bible) throws LoadFailException {
		Reader z;
		int i;
		if (bible.packageName == null) {
			i = App.rid("z" + bible.trn);
			z = new Reader(i, datastart, datalen);
		} else {
			z = new Reader(bible.packageName, "z", datastart, datalen);
		}

		if (z.data == null) {
			throw new LoadFailException();
		}

		ArrayList<BibleChapter> list = new ArrayList<BibleChapter>();

		int n, fl, chapterno;
		StringBuilder sb;
		byte blob[];
		boolean f_first;

		for (chapterno = 0; chapterno < numchaps;) {
			// Each chapter starts with a verse-count byte, and each verse starts with a flag byte.
			n = z.readByte();
			BibleChapter c = new BibleChapter(++chapterno, n);
			list.add(c);
			for (i = 0, f_first = true; i < n; ++i) {
				fl = z.readByte();
				if ((fl & 32) != 0) // pseudo no text verse
					c.verses[i] = new BibleVerse(encodeVersp(id, chapterno, i + 1));
				else {
					// Flag 4 selects a newline instead of a space as the separator. Flag 8 adds a
					// word shifted into bits 8 and up. Flag 16 adds a blob whose length is given
					// in a byte.
					sb = z.readString8((fl & 4) != 0 ? '\n' : ' ', bible.customdict);
					if ((fl & 8) != 0) {
						fl |= (z.readWord() << 8);
					}
					blob = null;
					if ((fl & 16) != 0) {
						blob = z.readBlob(z.readByte());
					}
					fl &= ~24;

					// Bit 0x40000000 marks the chapter's first text verse and any verse that
					// follows one with flag 4.
					fl = fl | (f_first ? 0x40000000 : 0);
					f_first = (fl & 4) != 0;
					c.verses[i] = new BibleVerse(encodeVersp(id, chapterno, i + 1), sb, fl, blob);
				}
			}
		}

		// имеем chaps загруженными. Сохраним в кэш
		chapscache = new SoftReference<ArrayList<BibleChapter>>(list);
		// The list is published only when nothing is published yet or when this is the selected
		// book, so a background load of another book does not displace the current one.
		synchronized (lastusedchaps_sync) {
			if (lastusedchaps == null || App.selectedBook == id) {
				lastusedchaps = list;
				lastusedchaps_tr = bible.trn;
				lastusedchaps_book = id;
			}
		}

		return list;
	}

	/**
	 * Walks the same format as `load` but keeps only the counts, skipping strings and blobs. Both
	 * methods must change together if the format changes.
	 */
	private void loadNumVers(Bible bible) throws LoadFailException {
		Reader z;
		int i;
		if (bible.packageName == null) {
			i = App.rid("z" + bible.trn);
			z = new Reader(i, datastart, datalen);
		} else {
			z = new Reader(bible.packageName, "z", datastart, datalen);
		}

		if (z.data == null) {
			throw new LoadFailException();
		}

		int n, fl;

		numverses = new int[numchaps];

		for (int chapterno = 0; chapterno < numchaps; ++chapterno) {
			n = z.readByte();
			numverses[chapterno] = n;
			for (i = 0; i < n; ++i) {
				fl = z.readByte();
				if ((fl & 32) != 0) {
					// pseudo no text verse
				} else {
					z.skipString8();
					if ((fl & 8) != 0) {
						// The word is read only to advance the reader.
						fl |= (z.readWord() << 8);
					}
					if ((fl & 16) != 0) {
						z.skipBlob(z.readByte());
					}
				}
			}
		}
	}
}
