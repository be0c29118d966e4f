package com.dordetix;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the topics of a .hhc sitemap: nested UL lists whose LI items hold an OBJECT of type
 * text/sitemap with Name and Local params.
 */
public class HhcReader {
	private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	/**
	 * A topic: its depth in the lists (1 at the top), its title and its link, null where it has
	 * none.
	 */
	public static class Topic {
		public int level;
		public String name;
		public String local;
	}

	private final Reader reader;
	private final int bufferSize;
	private Matcher tags;
	private int level;

	public HhcReader(Reader reader, int bufferSize) {
		this.reader = reader;
		this.bufferSize = bufferSize;
	}

	/**
	 * The next topic, or null at the end.
	 */
	public Topic readTopic() throws IOException {
		if (tags == null) {
			StringBuilder text = new StringBuilder();
			char[] buf = new char[bufferSize];
			for (int n; (n = reader.read(buf)) > 0;) {
				text.append(buf, 0, n);
			}
			tags = TAG.matcher(text);
		}
		Topic topic = null;
		while (tags.find()) {
			String name = tags.group(2).toLowerCase();
			boolean closing = tags.group(1).length() > 0;
			if (name.equals("ul")) {
				level += closing ? -1 : 1;
			} else if (name.equals("object") && !closing && attribute(tags.group(3), "type").equalsIgnoreCase("text/sitemap")) {
				topic = new Topic();
				topic.level = level;
			} else if (name.equals("param") && topic != null) {
				String param = attribute(tags.group(3), "name");
				if (param.equalsIgnoreCase("Name")) {
					topic.name = attribute(tags.group(3), "value");
				} else if (param.equalsIgnoreCase("Local")) {
					topic.local = attribute(tags.group(3), "value");
				}
			} else if (name.equals("object") && closing && topic != null) {
				return topic;
			}
		}
		return null;
	}

	private static String attribute(String attributes, String name) {
		Matcher m = ATTRIBUTE.matcher(attributes);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(name)) {
				String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			}
		}
		return "";
	}

	public void close() throws IOException {
		reader.close();
	}
}
