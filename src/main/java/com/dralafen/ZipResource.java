/*
 * Opens a zip archive once, indexes every entry by name and by position, and extracts entries on
 * demand into the cache directory. The constructor fills entryNames, entryIndexes and entryTree
 * together in one pass over the entries, and indexOf, nextEntry and previousEntry navigate by that
 * order. resolve maps a viewer path to a local file, extracting the entry first when that file
 * does not exist yet.
 */
package com.dralafen;

import com.dordetix.ChmException;
import com.dordetix.ChmUtil;
import com.dordetix.BaseCache;
import com.dordetix.SearchQuery;
import com.dordetix.SearchResult;
import com.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Exposes a zip file as a BaseCache. entryNames keeps the zip's enumeration order, and entryIndexes
 * maps each name to its position in that list.
 */
public class ZipResource extends BaseCache
{
	public final String path;
	public final ZipFile zip;
	public String name;
	public String htmlPath;
	public final TrieNode<String,ZipEntry> entryTree;
	public final Map<String,Integer> entryIndexes = new HashMap<String, Integer>();
	public final List<String> entryNames = new ArrayList<String>();

	public ZipResource(String path, String cacheRoot)
	{
		super(cacheRoot);
		try
		{
			this.path = path;
			zip = new ZipFile(path);
			Enumeration<? extends ZipEntry> zipEntries = zip.entries();
			entryTree = new TrieNode<String, ZipEntry>("");
			while (zipEntries.hasMoreElements())
			{
				ZipEntry entry = zipEntries.nextElement();
				// The first entry ending in .html, in zip order, becomes the default page.
				if (htmlPath==null && entry.getName().endsWith(".html"))
					htmlPath = entry.getName();
				// The index is taken before the add, so it equals the entry's list position: the
				// third entry gets 2.
				entryIndexes.put(entry.getName(), entryNames.size());
				entryNames.add(entry.getName());
				insertEntry(entryTree, entry);
			}
		}
		catch (IOException e)
		{ throw new ChmException(e); }
	}

	private void insertEntry(TrieNode<String, ZipEntry> entryTree, ZipEntry entry)
	{
		// A name such as a/b.html splits into a and b.html, giving the path root, a, b.html.
		TrieNode<String,ZipEntry> node = entryTree.getChildPath(entry.getName().split("/"), 0, true);
		node.value = entry;
	}

	@Override
	public String resolve(String entryName) throws IOException
	{
		// The viewer's paths start at the archive's root, "/"; entry names don't.
		entryName = entryName.substring(entryName.startsWith("/") ? 1 : 0);
		// A .. segment, split on either slash, makes the lookup fail as not found before any local
		// path is built.
		if (hasParentSegment(entryName))
			throw new FileNotFoundException(entryName);
		String path = toLocalPath(entryName);
		File f = new File(path);
		if (!f.exists())
			extractEntry(entryName, path);
		return path;
	}

	private static boolean hasParentSegment(String entryName)
	{
		if (entryName == null)
			return false;
		for (String segment : entryName.split("[/\\\\]"))
		{
			if (segment.equals(".."))
				return true;
		}
		return false;
	}

	private void extractEntry(String entryName, String target) throws IOException
	{
		String dirName = ChmUtil.ensureParentDir(target);
		ZipEntry en =zip.getEntry(entryName);
		if (en==null)
			throw new FileNotFoundException(entryName);
		// Copying into a temp file in the target's directory and renaming it afterwards means the
		// target path, which resolve checks with exists, appears only once the copy has finished.
		File tmp = File.createTempFile("decompress", ".tmp", new File(dirName));
		IoUtils.copyToFile(zip.getInputStream(en), tmp);
		tmp.renameTo(new File(target));
	}

	@Override
	public String getDefaultPage()
	{
		return htmlPath;
	}

	@Override
	public String getHomePage()
	{
		return name;
	}

	@Override
	public boolean isSeekable() throws IOException
	{
		return true;
	}

	@Override
	public int indexOf(String resourcePath) throws IOException
	{
		return entryIndexes.get(resourcePath.substring(resourcePath.startsWith("/") ? 1 : 0));
	}

	@Override
	public String nextEntry(String resourcePath) throws IOException
	{
		// For the last entry i equals the size and null is returned; previousEntry likewise
		// returns null for the first.
		int i = indexOf(resourcePath)+1;
		return (i>=entryNames.size()) ? null : entryNames.get(i);
	}

	@Override
	public String previousEntry(String resourcePath) throws IOException
	{
		int i = indexOf(resourcePath)-1;
		return (i<0) ? null : entryNames.get(i);
	}

	@Override
	public List<SearchResult> search(SearchQuery query) throws Exception
	{
		return Collections.emptyList();
	}
}
