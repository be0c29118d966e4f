package com.dordetix;

/**
 * One record of #SYSTEM: a code, a length and that many bytes.
 */
public class Attribute {
	public int key;
	public byte[] data;

	public Attribute(DataReader reader) {
		key = reader.readShort();
		data = reader.readBytes(reader.readShort());
	}

	public String getString(String encoding) {
		return new StringDecoder(data).decode(encoding);
	}
}
