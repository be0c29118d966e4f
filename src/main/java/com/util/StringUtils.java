/*
 * Small string helpers for lowering a first letter, padding to a width, escaping text as in Java
 * literals, and testing ASCII identifiers.
 */
package com.util;

import java.text.SimpleDateFormat;

public class StringUtils
{
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	public static String decapitalize(String s)
	{
		if (s.length()==0)
			return s;
		return Character.toLowerCase(s.charAt(0))+s.substring(1);
	}

	public static String pad(String s, int size, char pad, boolean rightAlign)
	{
		// A string already at least size long gets no padding; pad of 7 to 3 with 0,
		// right-aligned, gives 007.
		int padCount = size - s.length();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<padCount; i++)
			sb.append(pad);
		return (rightAlign)?sb.append(s).toString():s+sb.toString();
	}

	public static String escape(String text, boolean unicodeFormat)
	{
		if (text==null)
			return text;
		// The buffer is made only at the first char that needs escaping, copying the text before
		// it; with none, the same string comes back.
		StringBuffer sb = null;
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			String escapeFrom = "\'\"\\\b\f\n\r\t"; 
			int pos = escapeFrom.indexOf(c);
			if (pos>=0)
			{
				if (sb==null)
				{
					sb = new StringBuffer();
					sb.append(text, 0, i);
				}
				sb.append('\\');
				// Both strings share positions, so a tab at index 7 becomes backslash t.
				sb.append("\'\"\\bfnrt".charAt(pos));
			}
			else if (c<32)
			{
				if (sb==null)
				{
					sb = new StringBuffer();
					sb.append(text, 0, i);
				}
				if (!unicodeFormat)
				{
					sb.append("\\0");
					sb.append(pad(Integer.toOctalString(c), 2, '0', true));
				}
				else
				{
					sb.append("\\u");
					sb.append(pad(Integer.toHexString(c), 4, '0', true));
				}
			}
			else if (sb!=null)
				sb.append(c);
		}
		
		return (sb==null) ? text : sb.toString();
	}

	public static boolean isIdentifierStart(char c)
	{
		return (c>='a' && c<='z') || (c>='A' && c<='Z') || (c=='_') || (c=='$');
	}
	
	public static boolean isIdentifierPart(char c)
	{
		return isIdentifierStart(c) || (c>='0' && c<='9');
	}

	public static boolean isIdentifier(String text)
	{
		if (text==null || text.length()<1 || !isIdentifierStart(text.charAt(0)))
			return false;
		for (int i=1; i<text.length(); i++)
			if (!isIdentifierPart(text.charAt(i)))
				return false;
		return true;
	}

	
}
