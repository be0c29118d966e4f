package com.util;

/**
 * Thrown when scanning text fails.
 */
public class ScanException extends RuntimeException {
}
