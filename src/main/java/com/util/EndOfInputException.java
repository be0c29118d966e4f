/*
 * Thrown by CharScanner when read or peek runs past the end.
 */
package com.util;

public class EndOfInputException extends ScanException {

}
