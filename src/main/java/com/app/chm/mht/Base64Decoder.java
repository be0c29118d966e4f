package com.app.chm.mht;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Decodes base64 text, a line at a time.
 */
public class Base64Decoder {
	public static void decode(String line, OutputStream stream) throws IOException {
		stream.write(Base64.getMimeDecoder().decode(line));
	}
}
