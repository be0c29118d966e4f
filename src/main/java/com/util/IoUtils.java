/*
 * Reads and writes whole text files as UTF-8 and copies byte streams into files. readText and
 * readFile go through readAll, and every writeFile overload reaches the one taking a File, text
 * and backup flag, with backup false by default.
 */
package com.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * File I/O related utilities.
 */
public class IoUtils
{
	/**
	 * Read all text from a file path.
	 * 
	 * @return the text.
	 */
	static public String readText(String path) throws IOException
	{
		return readFile(new File(path));
	}

	/**
	 * Read all text from a file.
	 * 
	 * @return the text.
	 */
	static public String readFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		Reader reader = new InputStreamReader(in, "UTF8");
		try
		{
			return readAll(reader);
		}
		finally
		{
			// Closing the reader also closes the file stream beneath it.
			reader.close();
		}
	}

	static public String readAll(Reader reader) throws IOException
	{
		char[] buffer = new char[4096];
		StringBuffer sb = new StringBuffer();
		for (;;)
		{
			// Reading stops at the first count that is not above zero, which covers -1 at the end
			// of the stream.
			int count = reader.read(buffer);
			if (count > 0)
				sb.append(buffer, 0, count);
			else
				break;
		}
		return sb.toString();
	}

	public static void writeFile(File file, String text, boolean backup) throws IOException
	{
		String path = file.getAbsolutePath();
		// With backup set, an existing file is moved to the same path plus .bak, replacing any
		// older backup.
		if (backup && file.exists())
		{
			File backupFile = new File(path+".bak");
			backupFile.delete();
			file.renameTo(backupFile);
		}

		FileOutputStream out;
		try
		{
			out = new FileOutputStream(path);
		}
		catch (IOException e)
		{
			//The directory may not exist. Create it and try again.
			File dir = new File(path.substring(0, path.lastIndexOf("/")));
			dir.mkdirs();
			out = new FileOutputStream(path);
		}
		
		// Encodes as UTF-8, as readFile decodes.
		Writer writer = new OutputStreamWriter(out, "UTF8");
		try
		{
			writer.write(text);
		}
		finally
		{
			writer.close();
		}
	}

	public static void writeFile(String path, String text, boolean backup) throws IOException
	{
		writeFile(new File(path), text, backup);
	}

	public static void writeFile(File file, String text) throws IOException
	{
		writeFile(file, text, false);
	}

	public static void writeFile(String path, String text) throws IOException
	{
		writeFile(path, text, false);
	}

	public static void copyToFile(InputStream input, File to) throws IOException
	{
		OutputStream out;
		// The file stream is closed after the buffered stream that wraps it; the input stream is
		// left open for the caller.
		FileOutputStream uncoded = new FileOutputStream(to);
		out = new BufferedOutputStream(uncoded);
		try
		{
			copy(input, out);
		}
		finally
		{
			out.close();
			uncoded.close();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Wraps in only when it is not already buffered, then moves up to 64 KB per read until a
		// read returns zero or less.
		if (! (in instanceof BufferedInputStream))
			in = new BufferedInputStream(in);
		byte[] buffer = new byte[64 * 1024];
		for(;;)
		{
			int count = in.read(buffer);
			if (count>0)
				out.write(buffer, 0, count);
			else
				break;
		}
	}

}
