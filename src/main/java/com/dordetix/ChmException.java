/*
 * An unchecked exception for archive parsing and decoding failures, so callers need not declare
 * it.
 */
package com.dordetix;

public class ChmException extends RuntimeException {
	public ChmException(String message)
	{
		super(message);
	}
	public ChmException(Exception e)
	{
		super(e);
	}
	public ChmException(String message, Exception e) {
		super(message, e);
	}
}
