/*
 * Decodes system data: a leading version int, then key-tagged attributes until the reader is
 * exhausted, keeping the strings for keys 0, 1, 2, 3 and 6 and skipping all other keys.
 */
package com.dordetix;

public class SystemInfo {
    private String encoding;

    public int version;
    public String contentsFile;
    public String indexFile;
    public String defaultPage;
    public String title;
    public String compiledFile;

    public SystemInfo(byte[] data, String encoding) {
        this(new ByteArrayReader(data), encoding);
    }

    public SystemInfo(DataReader reader, String encoding) {
        this.encoding = encoding;
        version = reader.readInt();

        // A later attribute with the same key overwrites the earlier value, and fields with no
        // attribute stay null.
        while (reader.hasRemaining()) {
            Attribute attr = new Attribute(reader);

            switch(attr.key) {
                case 0:
                    contentsFile = attr.getString(this.encoding); break;
                case 1:
                    indexFile = attr.getString(this.encoding); break;
                case 2:
                    defaultPage = attr.getString(this.encoding); break;
                case 3:
                    title = attr.getString(this.encoding); break;
                case 6:
                    compiledFile = attr.getString(this.encoding); break;
                default:
                    break;
            }
        }
    }
}
