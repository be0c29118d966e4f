/*
 * Reads a block of RFC 822 style header lines and splits each header into a main value and
 * semicolon-separated parameters. parse consumes lines up to the first blank line or end of
 * stream, joins folded continuation lines, and passes each finished header to parseLine, which
 * fills the name-to-MimeHeader map.
 */
package com.app.chm.mht;

import com.util.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MimeHeader {
    public String mainValue;
    public Map<String, String> params = new HashMap<>();

    /**
     * Leaves the reader just past the blank line, ready for the body; a blank line or end of
     * stream at the start yields an empty map.
     */
    public static Map<String, MimeHeader> parse(BufferedReader reader) throws IOException {
        HashMap<String, MimeHeader> headers = new HashMap<>();
        StringBuilder lineBuilder = new StringBuilder();

        String line;
        while((line = reader.readLine()) != null && !line.trim().isEmpty()) {
            // lines starting with whitespace continue the previous header
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                if (lineBuilder.length() > 0) {
                    parseLine(headers, lineBuilder);
                    lineBuilder.setLength(0);
                }

                lineBuilder.append(line);
            } else {
                // The trimmed continuation is appended with no separator.
                lineBuilder.append(line.trim());
            }
        }

        // Flushes the last header, which has no following header line to trigger it.
        if (lineBuilder.length() > 0) {
            parseLine(headers, lineBuilder);
        }

        return headers;
    }

    /**
     * "Content-Type: multipart/related; boundary=\"b1\"" gives mainValue "multipart/related" and
     * params {boundary=b1}. Names are case-sensitive keys, and a repeated name replaces the
     * earlier header.
     */
    private static void parseLine(Map<String, MimeHeader> headers, StringBuilder line) {
        int colon = line.indexOf(":");
        Preconditions.check(colon > 0, "Invalid head line, missing ':': " + line);
        String name = line.substring(0, colon);
        String value = line.substring(colon + 1).trim();
        MimeHeader header = new MimeHeader();
        headers.put(name, header);
        StringTokenizer tokenizer = new StringTokenizer(value, ";");

        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (header.mainValue == null) {
                header.mainValue = token;
            } else {
                int equals = token.indexOf('=');
                String paramValue;
                String paramName;
                // A token without '=' is stored untrimmed, with an empty value.
                if (equals < 0) {
                    paramName = token;
                    paramValue = "";
                } else {
                    paramName = token.substring(0, equals).trim();
                    paramValue = token.substring(equals + 1).trim();
                    // Quotes are removed by dropping the first and last characters.
                    if (paramValue.length() > 0 && paramValue.charAt(0) == '"') {
                        paramValue = paramValue.substring(1, paramValue.length() - 1);
                    }
                }

                header.params.put(paramName, paramValue);
            }
        }

    }
}
