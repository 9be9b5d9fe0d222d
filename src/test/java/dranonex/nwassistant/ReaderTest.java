/*
 * Checks the byte reader: readString8 turns table-coded bytes and escape codes into text, and
 * words and 24-bit values are read low byte first.
 */
package dranonex.nwassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Casts each int to a byte, so values above 127 can be written as unsigned literals; for
	 * example 0xFF is stored as -1.
	 */
	private static Utils.Reader reader(int... b) {
		byte[] d = new byte[b.length];
		for (int i = 0; i < b.length; i++) d[i] = (byte) b[i];
		return new Utils.Reader(d);
	}

	@Test
	public void string8DecodesTableAndEscapes() {
		new Utils.Reader(R.raw.sd); // the char table is filled by this constructor
		// "Бог" + space + verse link (book 43, chapter 1, verse 1) + "$" (^2) + paragraph "\"
		Utils.Reader r = reader(0x81, 0xAE, 0xA3, ' ', 126, 43, 1, 1, '$', 92, 0, 0);
		assertEquals("Бог ^#" + (char) 43 + (char) 0x101 + "^2^p", r.readString8(null));
		assertNull(r.readString8(null));
		// Both reads together consume all 12 bytes, so the first string stops at its terminator
		// and the second call reads up to the end.
		assertEquals(12, r.pos);
	}

	@Test
	public void wordsAndBytesAreLittleEndian() {
		// Worked through: 34 12 reads as 0x1234, 56 34 12 as 0x123456, and FF as 255, so readByte
		// returns an unsigned value.
		Utils.Reader r = reader(0x34, 0x12, 0x56, 0x34, 0x12, 0xFF);
		assertEquals(0x1234, r.readWord());
		assertEquals(0x123456, r.readUInt24());
		assertEquals(255, r.readByte());
	}
}
