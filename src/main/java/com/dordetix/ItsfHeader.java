package com.dordetix;

import java.util.Arrays;

/**
 * The ITSF header at the start of a book: where the directory and the content start, and the
 * book's language.
 */
public class ItsfHeader {
	public static final byte[] TAG = "ITSF".getBytes();

	public int version;
	public int languageId;
	public long dataOffset;
	public long dataLength;
	public long contentOffset;

	public ItsfHeader(DataReader in) {
		ChmUtil.assertTagEquals(TAG, in.readBytes(TAG.length));
		version = in.readInt();
		in.skip(12);
		languageId = in.readInt();
		in.skip(32 + 16);
		dataOffset = in.readLong();
		dataLength = in.readLong();
		contentOffset = version >= 3 ? in.readLong() : dataOffset + dataLength;
	}

	/**
	 * The Windows code page of the book's language, windows-1252 where it is not another.
	 */
	public String getEncoding() {
		switch (languageId) {
		case 0x0804:
		case 0x1004:
			return "GBK";
		case 0x0404:
		case 0x0c04:
		case 0x1404:
			return "Big5";
		case 0x0c1a:
			return "windows-1251";
		default:
			break;
		}
		int primary = languageId & 0x3ff;
		for (int i = 0; i < CODE_PAGES.length; i++) {
			if (Arrays.binarySearch(LANGUAGES[i], primary) >= 0) {
				return CODE_PAGES[i];
			}
		}
		return "windows-1252";
	}

	private static final String[] CODE_PAGES = { "Shift_JIS", "EUC-KR", "windows-1251", "windows-1250",
			"windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258",
			"TIS-620" };
	/** Primary language ids for each code page, sorted. */
	private static final int[][] LANGUAGES = { { 0x11 }, { 0x12 }, { 0x02, 0x19, 0x22, 0x23, 0x2f, 0x3f, 0x40, 0x44, 0x50 },
			{ 0x05, 0x0e, 0x15, 0x18, 0x1a, 0x1b, 0x1c, 0x24 }, { 0x08 }, { 0x1f, 0x2c, 0x43 }, { 0x0d },
			{ 0x01, 0x20, 0x29 }, { 0x25, 0x26, 0x27 }, { 0x2a }, { 0x1e } };
}
