package com.dordetix;

import com.dordetix.HhcReader.Topic;
import com.dordetix.lib.IndexTemplate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a book: the topics of its .hhc, written once as the page hhc_index.html (the
 * raw template, then the topics as nested lists of links, topic N with the anchor N) and as an
 * index file of one topic a line, from which the topics are read back when the book is opened
 * again.
 */
public class HhcIndex {
	private final List<Topic> topics = new ArrayList<Topic>();

	public HhcIndex(String hhcPath, String idxPath) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(idxPath), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] fields = line.split("\t", 3);
				Topic topic = new Topic();
				topic.level = Integer.parseInt(fields[0]);
				topic.local = fields[1].length() > 0 ? fields[1] : null;
				topic.name = fields[2];
				topics.add(topic);
			}
		} finally {
			in.close();
		}
	}

	public HhcIndex(HhcReader reader, String hhcPath, String idxPath) throws IOException {
		for (Topic topic; (topic = reader.readTopic()) != null;) {
			topics.add(topic);
		}
		Writer page = new OutputStreamWriter(new FileOutputStream(hhcPath), "UTF-8");
		Writer index = new OutputStreamWriter(new FileOutputStream(idxPath), "UTF-8");
		page.write(IndexTemplate.text);
		int level = 0;
		for (int i = 0; i < topics.size(); i++) {
			Topic topic = topics.get(i);
			for (; level < topic.level; level++) {
				page.write("<ul>\n");
			}
			for (; level > topic.level; level--) {
				page.write("</ul>\n");
			}
			String name = escape(topic.name == null ? "" : topic.name);
			page.write("<li><a name=\"" + (i + 1) + "\"" + (topic.local == null ? "" : " href=\"" + escape(topic.local) + "\"")
					+ ">" + name + "</a>\n");
			index.write(topic.level + "\t" + (topic.local == null ? "" : topic.local) + "\t"
					+ (topic.name == null ? "" : topic.name).replaceAll("\\s", " ") + "\n");
		}
		for (; level > 0; level--) {
			page.write("</ul>\n");
		}
		page.write("</body></html>\n");
		page.close();
		index.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * The topic for a page: the first whose link, less its anchor and leading slash, names it.
	 */
	private int indexOf(String path) {
		String page = pagePath(path);
		for (int i = 0; i < topics.size(); i++) {
			if (topics.get(i).local != null && pagePath(topics.get(i).local).equalsIgnoreCase(page)) {
				return i;
			}
		}
		return -1;
	}

	private static String pagePath(String url) {
		int hash = url.indexOf('#');
		url = hash >= 0 ? url.substring(0, hash) : url;
		return url.startsWith("/") ? url.substring(1) : url;
	}

	/**
	 * The anchor of the topic for a page in hhc_index.html, 0 where no topic links to it.
	 */
	public int getIndexCount(String path) {
		return indexOf(path) + 1;
	}

	public String findTopic(String path) {
		int i = indexOf(path);
		return i < 0 ? null : topics.get(i).name;
	}

	public String findUrl(String url) {
		int i = indexOf(url);
		return i < 0 ? null : topics.get(i).local;
	}

	/**
	 * The link of the next topic, in the order of the contents, that shows another page; the first
	 * topic's for a page that no topic links to; null after the last.
	 */
	public String nextUrl(String path) {
		return step(path, 1);
	}

	public String previousUrl(String path) {
		return indexOf(path) < 0 ? null : step(path, -1);
	}

	private String step(String path, int direction) {
		String page = pagePath(path);
		for (int i = indexOf(path) + direction; i >= 0 && i < topics.size(); i += direction) {
			String local = topics.get(i).local;
			if (local != null && !pagePath(local).equalsIgnoreCase(page)) {
				return local;
			}
		}
		return null;
	}
}
