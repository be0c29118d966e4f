/*
 * A reusable character buffer of fixed capacity whose used prefix is size characters long; it
 * serves as a CharSequence and offers appending, searching and ASCII lower-casing without building
 * Strings. Appends never grow the array, so writing past capacity throws
 * ArrayIndexOutOfBoundsException.
 */
package com.dordetix;

public class TextBuffer implements CharSequence {
	public char[] buffer;
	public int size;

	public TextBuffer(int maxLength) {
		buffer = new char[maxLength];
	}
	public TextBuffer() {
		this(1024);
	}
	public TextBuffer reset(){
		size = 0;
		return this;
	}
	/**
	 * The cast keeps only the low 16 bits of code.
	 */
	public void appendCode(int code) {
		buffer[size++] = (char) code;
	}
	public String toString() {
		return new String(buffer, 0, size);
	}
	/**
	 * Only ASCII A to Z are changed.
	 */
	public void toLowerCase() {
		for (int i = 0; i < size; i++) {
			if (buffer[i] >= 'A' && buffer[i] <= 'Z') {
				buffer[i] = (char) (buffer[i] + 'a' - 'A');
			}
		}
	}
	public boolean contentEquals(String name) {
		if (size != name.length())
			return false;
		for (int i = 0; i < size; i++) {
			if (buffer[i] != name.charAt(i))
				return false;
		}
		return true;
	}
	public void copyFrom(TextBuffer other) {
		System.arraycopy(other.buffer, 0, buffer, 0, other.size);
		size = other.size;
	}
	/**
	 * (res << 5) - res equals 31 * res, so this matches String.hashCode over the same characters:
	 * a buffer holding "ab" hashes to 31 * 97 + 98 = 3105.
	 */
	public int hashCode(){
		int res = 0;
		for (int i = 0; i < size; i++) {
			res = (res << 5) - res + buffer[i];
		}
		return res;
	}
	public TextBuffer append(String text) {
		return appendString(text);
	}
	public TextBuffer appendString(String text) {
		text.getChars(0, text.length(), buffer, size);
		size += text.length();
		return this;
	}
	public TextBuffer appendBuffer(TextBuffer other) {
		System.arraycopy(other.buffer, 0, buffer, size, other.size);
		size += other.size;
		return this;
	}
	public TextBuffer appendChar(char c) {
		buffer[size++] = c;
		return this;
	}

	public int indexOf(char c) {
		for (int i = 0; i < size; i++) {
			if (buffer[i] == c)
				return i;
		}
		return -1;
	}
	/**
	 * A plain scan that tries every start position; an empty str is found at 0.
	 */
	public int indexOfString(String str) {
		for (int i = 0; i <= size - str.length(); i++) {
			int j;
			for (j = 0; j < str.length(); j++) {
				if (buffer[i + j] != str.charAt(j)) {
					break;
				}
			}
			if (j == str.length()) {
				return i;
			}
		}
		return -1;
	}
	public boolean startsWith(String str) {
		if (str.length() > size)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != buffer[i])
				return false;
		}
		return true;
	}

	/**
	 * Shifts the remaining characters to the front; len must not exceed size.
	 */
	public void dropPrefix(int len) {
		size -= len;
		System.arraycopy(buffer, len, buffer, 0, size);
	}
	/**
	 * Returns this buffer unchanged when str is absent; otherwise it returns a new buffer of
	 * default capacity holding the replaced text.
	 */
	public TextBuffer replace(String str, String replacement) {
		return indexOfString(str) >= 0 ? new TextBuffer().appendString(
				toString().replace(str, replacement)) : this;
	}
	@Override
	public int length() {
		return size;
	}
	@Override
	public char charAt(int index) {
		return buffer[index];
	}
	@Override
	public CharSequence subSequence(int start, int end) {
		// Copies the range into a new String instead of sharing the array.
		return new String(buffer, start, end - start);
	}
}
