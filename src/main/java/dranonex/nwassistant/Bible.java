/*
 * Loads the table of contents for one Bible translation as soon as it is constructed, reading
 * either a bundled resource chosen by `App.rid` or a file from an external package. It keeps the
 * per-book records and names. The glossary, footnotes and empty-verse bitset are loaded lazily on
 * first request. Verse lookups by global index are handed to the matching `BibleBook`, using each
 * book's first index read from the table. `encode` and `decode` turn a translation number into a
 * string that can be stored and back again.
 */
package dranonex.nwassistant;

import java.lang.ref.SoftReference;

import dranonex.nwassistant.Utils.LoadFailException;
import dranonex.nwassistant.Utils.Reader;
import dranonex.nwassistant.Utils.vrange;
import dranonex.nwassistant.bits.OpenBitSet;

import static dranonex.nwassistant.Utils.encodeVersp;

public class Bible {
	static final int S_NAME = 0;
	private static final int S_SUP = 1;
	private static final int S_SUPERSCRIPTION = 2;
	static final int S_NWT_PSALM1 = 3;
	static final int S_NWT_PSALM2 = 4;
	static final int S_NWT_PSALM3 = 5;
	static final int S_NWT_PSALM4 = 6;
	static final int S_NWT_PSALM5 = 7;
	static final int S_ALL_COUNT = 8; // надо обновлять каждый раз после добавления новых строк !
	static final String PSRANGE1 = "\u041a\u041d\u0418\u0413\u0410 \u041f\u0415\u0420\u0412\u0410\u042f\n(\u041f\u0441\u0430\u043b\u043c\u044b 1\u201341)";
	static final String PSRANGE2 = "\u041a\u041d\u0418\u0413\u0410 \u0412\u0422\u041e\u0420\u0410\u042f\n(\u041f\u0441\u0430\u043b\u043c\u044b 42\u201372)";
	static final String PSRANGE3 = "\u041a\u041d\u0418\u0413\u0410 \u0422\u0420\u0415\u0422\u042c\u042f\n(\u041f\u0441\u0430\u043b\u043c\u044b 73\u201389)";
	static final String PSRANGE4 = "\u041a\u041d\u0418\u0413\u0410 \u0427\u0415\u0422\u0412\u0415\u0420\u0422\u0410\u042f\n(\u041f\u0441\u0430\u043b\u043c\u044b 90\u2013106)";
	static final String PSRANGE5 = "\u041a\u041d\u0418\u0413\u0410 \u041f\u042f\u0422\u0410\u042f\n(\u041f\u0441\u0430\u043b\u043c\u044b 107\u2013150)";
	/**
	 * Translation number; values below `App.TR_COUNT_LOCAL` use bundled resources named "z" + trn
	 * + suffix, higher ones read from `packageName`.
	 */
	public final int trn;
	/**
	 * Indexed by the S_* constants; while null, `sup` falls back to app string resources.
	 */
	public String[] strings = null;
	public String packageName = null;
	App.SpecialWord[] spwords = null;
	public String alphabet = null;
	public byte[] alphaindex = null;
	public char[] customdict = null;
	public String[] ligatures = null;
	static final int L_RUS = 0;
	static final int L_EN = 1;
	public int lng = L_RUS;
	static final int L_DICT_BASED = 0x64;
	public int trnlike = -1;
	public int alphanum = 32;
	public boolean confirm = true;

	private BibleBook[] books = null;
	public String bib_names[] = new String[66];
	public String bib_names_abbr[] = new String[66];
	public String bib_names_short[] = new String[66];
	String specialChars = "\u0085";
	private Footnote[] footnotes = null;
	private String[] glossary = null;
	/**
	 * Book-order id passed to `Utils.cvtBid`. The one-argument constructor picks `BOT_SYN` for
	 * `TR_SYN` and `BOT_NWT` for every other translation.
	 */
	public int bot;

	/**
	 * Soft reference, so the garbage collector may drop the bitset under memory pressure;
	 * `getEmptySet` then rebuilds it from the "ze" data.
	 */
	private SoftReference<OpenBitSet> emptyset;

	/**
	 * `packageName` stays null here, so `load_toc` reads the bundled "z<trn>i" resource.
	 */
	public Bible(int trn_) {
		trn = trn_;
		bot = trn_ == App.TR_SYN ? App.BOT_SYN : App.BOT_NWT;
		load_toc();
	}

	/**
	 * `packageName` and `customdict` are assigned before `load_toc`, because it picks its source
	 * by `packageName` and decodes names with `customdict`.
	 */
	public Bible(int trn_, int bot_, String pkgn, char[] custdict) {
		trn = trn_;
		bot = bot_;
		packageName = pkgn;
		customdict = custdict;
		load_toc();
	}

	/**
	 * Example: local translation 2 becomes "2"; an external one becomes "ext:" followed by its
	 * package name.
	 */
	public static String encode(int tr) {
		return tr < App.TR_COUNT_LOCAL ? "" + tr : "ext:" + App.bible(tr).packageName;
	}

	/**
	 * An "ext:" value is matched against each external slot's package name, then against its
	 * S_NAME string. Returns -1 when nothing matches or when a plain value is not a decimal
	 * number.
	 */
	public static int decode(String s) {
		if (s.startsWith("ext:")) {
			for (int i = App.TR_COUNT_LOCAL; i < App.TR_COUNT; ++i) {
				String s2 = s.substring(4);
				if (App.bible(i).packageName.equals(s2)) {
					return i;
				}
				if (App.bible(i).strings[S_NAME].equals(s2)) {
					return i;
				}
			}
			return -1;
		}

		try {
			return Integer.parseInt(s, 10);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public final String sup(boolean b) {
		return strings == null ? App.gets(b ? R.string.s_popup_sup : R.string.s_popup_superscription) : (b ? strings[S_SUP] : strings[S_SUPERSCRIPTION]);
	}

	/**
	 * Special words are indexed from character code 32, so code 35 maps to `spwords[3]`. Codes
	 * past the end of the array yield null.
	 */
	App.SpecialWord getSpecialWord(int code) {
		if (spwords == null) {
			return null;
		}
		int i = code - 32;
		return i < spwords.length ? spwords[i] : null;
	}

	Reader getNumIndex() {
		Reader zn;
		if (trn >= App.TR_COUNT_LOCAL) {
			zn = new Reader(packageName, "zn", false);
		} else {
			int i = App.rid("z" + trn + "n");
			zn = new Reader(i);
		}
		// Returns null rather than a reader with no data when the "zn" resource is missing.
		return zn.data == null ? null : zn;
	}

	OpenBitSet getEmptySet() {
		OpenBitSet es = emptyset != null ? emptyset.get() : null;
		if (es != null) {
			return es;
		}

		Reader ze;

		if (trn >= App.TR_COUNT_LOCAL) {
			ze = new Reader(packageName, "ze");
		} else {
			int i = App.rid("z" + trn + "e");
			ze = new Reader(i);
		}

		// Nothing is cached when the resource is absent, so the next call tries the read again.
		if (ze.data == null) {
			return null;
		}

		es = new OpenBitSet(ze.data);
		emptyset = new SoftReference<OpenBitSet>(es);

		return es;
	}

	/**
	 * Takes a 0-based index, unlike `findVerseIndex`, which takes a 1-based book id.
	 */
	public BibleBook getBook(int bookid) {
		return books[bookid];
	}

	Footnote getFootnote(int i) throws LoadFailException {
		if (footnotes == null) {
			loadFootnotes();
		}
		return footnotes[i];
	}

	final int findVerseIndex(int bookid, int chap_ind, int verse_ind) throws LoadFailException {
		return books[bookid - 1].findVerseIndex(this, chap_ind, verse_ind);
	}

	final int findVerse(int index) throws LoadFailException {
		// `TR_MAK` loads only 39 books, and the remaining entries stay null, so the scan starts at
		// index 38.
		int b = trn == App.TR_MAK ? 38 : 65;
		// Scans downward; the first book whose starting index is at most `index` holds the verse,
		// which relies on books being stored in ascending index order.
		for (; b >= 0; --b) {
			if (index >= books[b].index) {
				return books[b].findVerse(this, b + 1, index);
			}
		}
		throw new LoadFailException();
	}

	public final String getGlossaryItem(int code) throws LoadFailException {
		if (glossary == null) {
			loadGlossary();
		}
		return glossary[code];
	}

	private void load_toc() {
		books = new BibleBook[66];
		int numb = trn == App.TR_MAK ? 39 : 66;

		int i, j, dstart, datalen, firstIndex;
		Reader zi;

		if (packageName == null) {
			j = App.rid("z" + trn + "i");
			zi = new Reader(j);
		} else {
			zi = new Reader(packageName, "zi");
		}

		// For `TR_MAK`, names of books 40–66 are copied from the synodal bible, with each book id
		// converted between the two book orders by `cvtBid`.
		if (trn == App.TR_MAK) {
			Bible bsyn = App.bible(App.TR_SYN);
			for (i = 39; i < 66; ++i) {
				j = Utils.cvtBid(bot, bsyn.bot, i + 1) - 1;
				bib_names[i] = bsyn.bib_names[j];
				bib_names_abbr[i] = bsyn.bib_names_abbr[j];
				bib_names_short[i] = bsyn.bib_names_short[j];
			}
		}

		// Each record holds a word for the first global verse index, a byte for the chapter count,
		// three names and a 24-bit text length. `datastart` is the running sum of earlier lengths,
		// so lengths 100 and 250 give starts 0, 100 and 350 within the "z" resource.
		for (i = 0, dstart = 0; i < numb; ++i, dstart += datalen) {
			firstIndex = zi.readWord();
			j = zi.readByte();
			books[i] = new BibleBook(i + 1, j, firstIndex);

			bib_names[i] = zi.readString8(customdict);
			bib_names_abbr[i] = zi.readString8(customdict);
			bib_names_short[i] = zi.readString8(customdict);

			books[i].datastart = dstart;
			books[i].datalen = datalen = zi.readUInt24();
		}

		// For NWT, the names are published app-wide, and chapter verse counts for all 66 books are
		// read in order from dc4. This means `BibleBook` does not need to scan the text for them.
		if (trn == App.TR_NWT) {
			App.nwt_bib_names = bib_names;
			App.nwt_bib_names_abbr = bib_names_abbr;
			App.nwt_bib_names_short = bib_names_short;
			Reader dc4 = new Reader(R.raw.dc4);
			for (i = 0; i < 66; ++i) {
				books[i].loadNumVers(dc4);
			}
		}
	}

	private void loadGlossary() throws LoadFailException {
		int r;
		Reader zg;
		if (packageName == null) {
			r = App.rid("z" + trn + "g");
			zg = new Reader(r);
		} else {
			zg = new Reader(packageName, "zg");
		}

		if (zg.data == null) {
			throw new LoadFailException();
		}

		// A word holding the entry count comes first, followed by that many strings.
		glossary = new String[r = zg.readWord()];
		for (int i = 0; i < r; ++i) {
			glossary[i] = zg.readString8(customdict);
		}
	}

	private void loadFootnotes() throws LoadFailException {
		int i;
		Reader zfn;
		if (packageName == null) {
			i = App.rid("z" + trn + "fn");
			zfn = new Reader(i);
		} else {
			zfn = new Reader(packageName, "zfn");
		}

		if (zfn.data == null) {
			throw new LoadFailException();
		}

		// A word holding the footnote count comes first; each entry is then either text or the
		// index of an earlier footnote.
		i = zfn.readWord();
		footnotes = new Footnote[i];

		for (int j = 0; j < i; ++j) {
			String text = zfn.readString8(customdict);
			if (text == null) {
				// no text: reuses an earlier footnote by its index
				footnotes[j] = footnotes[zfn.readWord()];
			} else {
				footnotes[j] = new Footnote(text);
			}
		}
	}

	/**
	 * Both ids are 1-based. A chapter with 31 verses gives a range from verse 1 to verse 31 of
	 * that chapter.
	 */
	public final vrange makeRange(int book_id, int chapter_id) throws LoadFailException {
		int n = books[book_id - 1].getChapNumVerses(this, chapter_id - 1);
		vrange r = new vrange(encodeVersp(book_id, chapter_id, 1));
		r.verp_r = encodeVersp(book_id, chapter_id, n);
		return r;
	}
}
