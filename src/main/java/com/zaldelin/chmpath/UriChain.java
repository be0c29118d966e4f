package com.zaldelin.chmpath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A path through nested archives, as the provider's URLs write it: the archive file, then "::"
 * and the path inside it. A chain of one part is a plain file.
 */
public class UriChain {
	public static final String PREFIX = "content://com.zaldelin.android.chmfile";
	public static final String SEPARATOR = "::";

	public final List<URI> uris = new ArrayList<URI>();

	/**
	 * Reads an absolute provider URL, or a link relative to the parent chain's last part.
	 */
	public UriChain(String url, UriChain parent) throws URISyntaxException {
		if (url.startsWith(PREFIX)) {
			url = url.substring(PREFIX.length());
		} else if (parent != null) {
			uris.addAll(parent.uris);
			URI last = uris.remove(uris.size() - 1);
			uris.add(last.resolve(toUri(url)));
			return;
		}
		for (String part : url.split(SEPARATOR)) {
			uris.add(toUri(part));
		}
	}

	private static URI toUri(String part) throws URISyntaxException {
		return new URI(part.replace(" ", "%20"));
	}

	/**
	 * The archive and the path inside it; the file alone when the path is empty.
	 */
	public static String join(String archive, String path) {
		return path == null || path.length() == 0 ? archive : archive + SEPARATOR + path;
	}

	public boolean isSingle() {
		return uris.size() == 1;
	}

	public URI getFirst() {
		return uris.get(0);
	}

	public URI getLast() {
		return uris.get(uris.size() - 1);
	}

	@Override
	public String toString() {
		StringBuilder url = new StringBuilder(PREFIX);
		for (int i = 0; i < uris.size(); i++) {
			url.append(i > 0 ? SEPARATOR : "").append(uris.get(i));
		}
		return url.toString();
	}
}
