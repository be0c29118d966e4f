package com.dordetix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The big page of the sample book: a few hundred KB of varied text, so that decoding it crosses
 * reset intervals and frames. Run this file (java SampleBook.java DIR) to write DIR/big.html
 * before compiling the book with chmcmd; the tests compare the book's copy with it.
 */
public class SampleBook {
	static final String[] WORDS = { "river", "stone", "lantern", "copper", "meadow", "falcon", "harbor", "violet",
			"thunder", "orchard", "glacier", "saffron", "compass", "willow", "ember", "quartz" };

	public static byte[] bigPage() {
		StringBuilder page = new StringBuilder("<html><head><title>Big</title></head><body>\n");
		long seed = 12345;
		for (int line = 0; line < 7000; line++) {
			page.append("<p>").append(line).append(':');
			for (int w = 0; w < 6; w++) {
				seed = (seed * 6364136223846793005L + 1442695040888963407L);
				page.append(' ').append(WORDS[(int) (seed >>> 60)]).append((seed >>> 40) % 97);
			}
			page.append("</p>\n");
		}
		return page.append("</body></html>\n").toString().getBytes();
	}

	public static void main(String[] args) throws IOException {
		FileOutputStream out = new FileOutputStream(args[0] + "/big.html");
		out.write(bigPage());
		out.close();
	}
}
