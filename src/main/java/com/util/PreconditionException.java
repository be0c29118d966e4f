package com.util;

/**
 * Thrown by Preconditions when a check fails.
 */
public class PreconditionException extends RuntimeException {
	public PreconditionException(String message) {
		super(message);
	}
}
