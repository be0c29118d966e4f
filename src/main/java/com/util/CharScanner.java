/*
 * Reads characters from a slice of a char array between startIndex and endIndex, keeping the
 * position and the zero-based line and column used by Mark. read is the one method that advances
 * the position, and every skip and seek goes through it, so line and column stay in step. Bounds
 * checks use endIndex, not the array length.
 */
package com.util;

public class CharScanner
{
	private final char[] buffer;
	private final int startIndex;
	private final int endIndex;
	private int position;
	private int line;
	private int column;
	private String whitespace = " \n\r\t";

	public CharScanner(char[] buffer, int startIndex, int endIndex, int line, int column)
	{
		this.startIndex = startIndex;
		this.position = this.startIndex;
		this.endIndex = endIndex;
		this.buffer = buffer;
		this.line = line;
		this.column = column;
		if (this.endIndex>buffer.length)
			throw new IllegalArgumentException("The endIndex is exceed buffer size:endIndex=" + endIndex+";bufferSize="+this.buffer.length);
	}

	public CharScanner(char[] buffer)
	{		
		this(buffer, 0, buffer.length, 0, 0);
	}

	public int getPosition()
	{
		return position;
	}

	public Mark mark()
	{
		return new Mark(position, line, column);
	}

	public boolean isAtEnd()
	{
		return position>=endIndex;
	}

	public char read()
	{
		if (isAtEnd())
			throw new EndOfInputException();
		char c = buffer[position++];
		column++;
		if (c=='\n')
		{
			line++;
			column = 0;
		}
		return c;
	}

	public char peek()
	{
		if (isAtEnd())
			throw new EndOfInputException();
		return buffer[position];
	}

	public char peekAt(int i)
	{
		// Looks i chars ahead without throwing, and gives the zero char past the end.
		return (position+i < endIndex) ? buffer[position+i] : 0;
	}

	public boolean skip(int count)
	{
		for (int i=0; i<count; i++)
		{
			if (isAtEnd())
				return false;
			read();
		}
		return true;
	}

	public boolean skipTo(int i)
	{
		// A target behind the position gives a negative count, so nothing moves and true is
		// returned.
		return skip(i-position);
	}

	public boolean skipWhitespace()
	{
		return skipChars(whitespace, true);
	}

	public boolean skipUntil(String chars)
	{
		return skipChars(chars, false);
	}

	public boolean skipChars(String chars, boolean include)
	{
		while (!isAtEnd())
		{
			// The XOR flips the test: with include true it stops at the first char not in chars,
			// with include false at the first char in chars; false means the end came first.
			if ((chars.indexOf(peek()) >= 0) ^ include)
				return true;
			read();
		}
		return false;
	}

	public boolean seekString(String text, boolean include)
	{
		// Stops trying once fewer than text.length chars remain; on a miss the scanner ends at
		// endIndex.
		while (position<=endIndex-text.length())
		{
			if (startsWith(text))
			{
				if (include)
					skip(text.length());
				return true;
			}
			read();
		}
		skipTo(endIndex);
		return false;
	}

	public boolean startsWith(String text)
	{
		for (int i = 0; i<text.length(); i++)
		{
			int j = position+i;
			if (j<endIndex && buffer[j]==text.charAt(i))
				continue;
			return false;
		}
		return true;
	}

	public String readText(int length)
	{
		int start = position;
		skip(length);
		return new String(buffer, start, position-start);
	}

	public String readUntil(String chars)
	{
		int startPos = position;
		skipUntil(chars);
		int count = position - startPos;
		return new String(buffer, startPos, count);
	}

	public String toString()
	{
		int start = Math.max(position - 100, startIndex);
		return new String(buffer, start, position-start)+'\u261b'+new String(buffer, position, endIndex-position);
	}

	/**
	 * A position in the text, printed in parse errors.
	 */
	public static class Mark
	{
		public final int position;
		public final int line;
		public final int column;

		public Mark(int position, int line, int column)
		{
			this.position = position;
			this.line = line;
			this.column = column;
		}

		public String toString()
		{
			return "line " + (line + 1) + ", column " + (column + 1) + " (position " + position + ")";
		}
	}

}
