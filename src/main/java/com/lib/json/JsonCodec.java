package com.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

import com.util.CharScanner;
import com.util.StringUtils;

public class JsonCodec {

	public static final JsonCodec INSTANCE = new JsonCodec();

	/**
	 * Escape letters and decoded characters line up by position: the letter at index i of
	 * escapeChars decodes to the character at index i of unescapeChars, e.g. 'n' at 6 gives a
	 * newline at 6.
	 */
	private String escapeChars = "\"'\\/bfnrt";
	private String unescapeChars = "\"'\\/\b\f\n\r\t";

	/**
	 * writes the given value as json text.
	 * 
	 * @param writer
	 * @param value
	 * @param options
	 */
	public boolean write(Writer writer, JsonValue value, WriteOptions options) {
		WriteContext context = new WriteContext(options);
		// A null indent tells writeValue to emit no line breaks or padding; otherwise the root
		// starts at an empty indent.
		String indent = context.compact ? null : "";
		try {
			return writeValue(writer, value, context, indent);
		} catch (IOException e) {
			// Writer I/O failures surface as the unchecked JsonException.
			throw new JsonException(e);
		}
	}

	/**
	 * Returns true when the value was written as an object or array, and false for null and
	 * scalars; a null value is written as the literal null.
	 */
	private boolean writeValue(Writer writer, JsonValue value,
			WriteContext context, String indent) throws IOException {
		if (value == null) {
			writer.write("null");
			return false;
		}
		// Children are padded one indent unit deeper than this value, and the closing bracket goes
		// back to this value's own indent.
		String childIndent = context.compact ? null : indent + context.indentUnit;
		if (value instanceof JsonObject) {
			JsonObject obj = (JsonObject) value;
			writer.write('{');
			for (int i = 0; i < obj.size(); i++) {
				if (!context.compact) {
					writer.write('\n');
					writer.write(childIndent);
				}
				// Takes the i-th key by position in the map's insertion order, so members are
				// written in the order they were put.
				String key = obj.keySet().toArray(new String[0])[i];
				// Keys that StringUtils.isIdentifier accepts are written bare unless quoteNames is
				// set; every other key is quoted and escaped.
				if (StringUtils.isIdentifier(key) && !context.options.quoteNames) {
					writer.write(key);
				} else {
					writer.write('"');
					writer.write(StringUtils.escape(key, true));
					writer.write('"');
				}
				writer.write(":");
				writeValue(writer, obj.get(key), context, childIndent);
				// A comma follows every member but the last, so no trailing comma is written.
				if (i < obj.size() - 1) {
					writer.write(",");
				}
			}
			// Empty containers print as {} or [] with no line break, even when the output is not
			// compact.
			if (!context.compact && obj.size() > 0) {
				writer.write('\n');
				writer.write(indent);
			}
			writer.write('}');
			return true;
		}
		if (value instanceof JsonArray) {
			JsonArray arr = (JsonArray) value;
			writer.write('[');
			for (int i = 0; i < arr.size(); i++) {
				JsonValue item = arr.get(i);
				if (!context.compact) {
					writer.write('\n');
					writer.write(childIndent);
				}
				writeValue(writer, item, context, childIndent);
				if (i < arr.size() - 1) {
					writer.write(",");
				}
			}
			if (!context.compact && arr.size() > 0) {
				writer.write('\n');
				writer.write(indent);
			}
			writer.write(']');
			return true;
		}
		if (value instanceof JsonString) {
			writer.write('"');
			writer.write(StringUtils.escape(((JsonString) value).value, true));
			writer.write('"');
		} else if (value instanceof JsonBoolean) {
			writer.write(((JsonBoolean) value).value + "");
		}
		// Numbers print through the Number's own text, e.g. a Double 2.0 prints 2.0 and an Integer
		// 2 prints 2.
		if (value instanceof JsonNumber) {
			writer.write(((JsonNumber) value).value + "");
		}
		return false;
	}

	/**
	 * Returns the next significant character without consuming it. It loops so that whitespace
	 * after a comment is skipped too, returns a lone / as is, and throws EOFException when the
	 * input runs out first.
	 */
	private char nextChar(CharScanner s) throws IOException {
		while (true) {
			if (!s.isAtEnd()) {

				s.skipWhitespace();

				char ch = s.peek();
				switch (ch) {
				case '/':
					switch (s.peekAt(1)) {
					case '*':
						s.skip(2);
						s.seekString("*/", true);
						continue;
					case '/':
						s.skipUntil("\n");
						s.skip(1);
						continue;
					}
					break;
				}

				return ch;
			} else {
				throw new EOFException("JSONStr=" + s.toString());
			}
		}
	}

	/**
	 * parses a json value; comments are skipped.
	 * 
	 * @param jsonSource
	 * @return the parsed value
	 */
	public JsonValue parse(String jsonSource) {
		// Any failure, such as an EOFException from truncated input or a ParseException, is
		// rethrown as JsonException.
		try {
			CharScanner scanner = new CharScanner(jsonSource.toCharArray());
			return parseValue(scanner);
		} catch (Exception e) {
			throw new JsonException(e);
		}
	}

	public JsonValue parseValue(CharScanner s) throws IOException,
			ParseException {
		JsonValue result;
		// ch is only peeked; the object, array and string parsers consume it themselves.
		char ch = nextChar(s);
		switch (ch) {
		case '{':
			result = parseObject(s);
			break;
		case '[':
			result = parseArray(s);
			break;
		case '"':
			result = new JsonString(parseString(s));

			break;
		default:
			// A bare token ends at a space, comma, closing bracket or line break; e.g. in
			// {a:12,b:x} the value after a: is read as 12.
			String value = s.readUntil(" ,}]\n\r\t");

			if ("null".equals(value)) {
				// A JSON null becomes a Java null rather than a node.
				result = null;
			} else if ("true".equals(value)) {
				result = new JsonBoolean(true);
			} else if ("false".equals(value)) {
				result = new JsonBoolean(false);
			} else {
				// Only tokens that start with a minus or a digit are tried as numbers; if parsing
				// fails, as for 12abc, the token is kept as a string.
				if (ch == '-' || (ch >= '0' && ch <= '9')) {
					try {
						result = new JsonNumber(parseNumber(value));
						break;
					} catch (Exception e) {
						// not a number, kept as string
					}
				}
				result = new JsonString(value);
			}
		}
		return result;
	}

	private JsonObject parseObject(CharScanner s) throws IOException,
			ParseException {
		JsonObject t = new JsonObject();
		char ch;
		// Consume the { that parseValue only peeked.
		s.read();
		while (true) {
			ch = nextChar(s);
			if (ch == '}') {
				s.read();
				break;
			} else if (ch == ',') {
				// Consume the separating comma and peek at the first character of the next key.
				s.read();
				ch = nextChar(s);
			}
			String key;
			if (ch == '"') {
				// key.
				key = parseString(s);
				ch = nextChar(s);
				if (ch != ':')
					throw new ParseException("No ':' after key@" + s.mark(),
							s.getPosition());
				s.read();

			} else {
				// An unquoted key runs up to the colon and is trimmed, e.g. { name : 1 } gives the
				// key name; the colon is then consumed.
				key = s.readUntil(":").trim();
				s.read();
			}
			JsonValue value = parseValue(s);

			// A repeated key replaces the earlier value but keeps the key's first position.
			t.put(key, value);
		}
		return t;
	}

	private JsonArray parseArray(CharScanner s) throws IOException,
			ParseException {
		JsonArray t = new JsonArray();
		s.read();
		while (true) {
			char ch = nextChar(s);
			if (ch == ']') {
				s.read();
				break;
			} else if (ch == ',') {
				s.read();
				nextChar(s);
			}

			JsonValue value = parseValue(s);

			// Null elements stay as null entries, so [1,null] has size 2.
			t.add(value);
		}
		return t;
	}

	private String parseString(CharScanner s) throws IOException,
			ParseException {
		StringBuilder ret = new StringBuilder();
		// Consume the opening quote; the loop then reads up to the first unescaped quote.
		s.read();
		while (true) {
			char ch = s.read();
			if (ch == '"') {
				break;
			}
			if (ch == '\\') {
				char esc = s.read();
				if (esc == 'u') {
					ret.append((char) Integer.parseInt(s.readText(4), 16));
				} else {
					int i = escapeChars.indexOf(esc);
					if (i >= 0) {
						ret.append(this.unescapeChars.charAt(i));
					} else {
						// Any other escaped letter, such as \x, fails and reports the scanner
						// position.
						throw new ParseException(
								"Unknown escape sequence:\\" + esc + "@"
										+ s.mark(), s.getPosition());
					}
				}
			} else {
				ret.append(ch);
			}
		}
		return ret.toString();
	}

	/**
	 * Picks the type from the text. A token with a dot becomes a Double, falling back to
	 * BigDecimal. Any other token becomes an Integer when it fits, as 42 does, a Long such as
	 * 3000000000, or a BigInteger beyond long range.
	 */
	private Number parseNumber(String value) throws IOException {
		Number result;
		if (value.indexOf('.') >= 0) {
			// using double
			try {
				result = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				// using BigDecimal
				result = new BigDecimal(value);
			}
		} else {
			try {
				long l = Long.parseLong(value);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					result = (int) l;
				} else {
					result = l;
				}
			} catch (NumberFormatException e) {
				result = new BigInteger(value);
			}
		}
		return result;
	}

}
