package com.app.chm.mht;

import java.io.OutputStream;

/**
 * Decodes base64 text, a line at a time.
 */
public class Base64Decoder {
	public static void decode(String line, OutputStream stream) {
		throw new UnsupportedOperationException("[archives]");
	}
}
