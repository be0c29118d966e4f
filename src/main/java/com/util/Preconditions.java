/*
 * Turns failed checks into a PreconditionException carrying the message; the overloads without a
 * message pass null.
 */
package com.util;

public class Preconditions
{

	public static void check(boolean b, String message)
	{
		if (!b)
			fail(message);
	}

	public static void check(boolean b)
	{
		check(b, null);
	}

	public static void checkNotNull(Object value)
	{
		checkNotNull(value, null);
	}

	public static void checkNotNull(Object value, String message)
	{
		check(value != null, message);
	}

	public static void fail(String message)
	{
		throw new PreconditionException(message);
	}
}
