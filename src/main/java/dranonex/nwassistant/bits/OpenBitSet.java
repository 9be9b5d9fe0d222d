package dranonex.nwassistant.bits;

// A growable bit set over longs (bit k = word k>>6, bit k&63), with the members the app calls.
public class OpenBitSet implements Cloneable {

	public interface LongCallback {
		/** Returns true to stop. */
		boolean onLong(long value);
	}

	public interface IndexCallback {
		/** Returns true to stop. */
		boolean onIndex(int index);
	}

	private long[] bits;
	private int wlen;

	public OpenBitSet() {
		this(64);
	}

	public OpenBitSet(long numBits) {
		bits = new long[(int) ((numBits + 63) >>> 6)];
		wlen = bits.length;
	}

	/** Byte j goes to word j>>3 at shift 8*(j&7), so bit k is bit k&7 of byte k>>3. */
	public OpenBitSet(byte[] data) {
		bits = new long[(data.length + 7) >>> 3];
		wlen = bits.length;
		for (int j = 0; j < data.length; j++)
			bits[j >>> 3] |= (data[j] & 0xFFL) << ((j & 7) << 3);
	}

	public OpenBitSet(long[] bits, int numWords) {
		this.bits = bits;
		wlen = numWords;
	}

	public boolean get(int index) {
		int i = index >> 6;
		return index >= 0 && i < wlen && (bits[i] & (1L << index)) != 0;
	}

	public boolean fastGet(int index) {
		return (bits[index >> 6] & (1L << index)) != 0;
	}

	public void set(int index) {
		int i = index >> 6;
		if (i >= wlen) {
			if (i >= bits.length)
				bits = java.util.Arrays.copyOf(bits, Math.max(i + 1, bits.length * 2));
			wlen = i + 1;
		}
		bits[i] |= 1L << index;
	}

	public void fastSet(int index) {
		bits[index >> 6] |= 1L << index;
	}

	public void clear(int index) {
		int i = index >> 6;
		if (i < wlen)
			bits[i] &= ~(1L << index);
	}

	/** Keeps only the bits also set in other; words other lacks become 0. */
	public void and(OpenBitSet other) {
		int n = Math.min(wlen, other.wlen);
		for (int i = 0; i < n; i++)
			bits[i] &= other.bits[i];
		for (int i = n; i < wlen; i++)
			bits[i] = 0;
	}

	@Override
	public OpenBitSet clone() {
		return new OpenBitSet(bits.clone(), wlen);
	}

	public long[] getBits() {
		return bits;
	}

	/** Passes the words up to the last non-zero one; an empty set passes none. */
	public void iterateLongs(LongCallback cb) {
		int n = wlen;
		while (n > 0 && bits[n - 1] == 0)
			n--;
		for (int i = 0; i < n; i++)
			if (cb.onLong(bits[i]))
				return;
	}

	/** Passes the index of every set bit in ascending order. */
	public void iterateNonZero(IndexCallback cb) {
		for (int i = 0; i < wlen; i++) {
			long w = bits[i];
			while (w != 0) {
				int t = Long.numberOfTrailingZeros(w);
				if (cb.onIndex((i << 6) + t))
					return;
				w &= w - 1;
			}
		}
	}
}
