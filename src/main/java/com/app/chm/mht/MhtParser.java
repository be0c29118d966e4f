/*
 * Unpacks a MIME HTML archive into local files and rewrites links in the main page so they point
 * at those files. parse reads the top-level headers with MimeHeader, then either walks each
 * multipart/related part or treats the whole body as one part. For each part, parsePart picks the
 * output file through rewriteUrl and decodes the body with copyBody. The first part's path becomes
 * htmlPath, and later web URLs are recorded in urlToLocalMap for fixUrls to substitute once every
 * part is written. boundary, htmlPath and fileBase are set while parsing and are never reset.
 */
package com.app.chm.mht;

import com.dordetix.Logger;
import com.util.IoUtils;
import com.util.Preconditions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MhtParser {
    Logger log = Logger.getLogger("MhtParser");
    /**
     * Maps each web URL, as it appears in Content-Location, to its name under the ".files"
     * directory; fixUrls runs only when this map is non-empty.
     */
    public Map<String, String> urlToLocalMap = new HashMap<>();
    private String mhtPath;
    private String outputDir;
    private String htmlPath;
    private String fileBase;
    /**
     * fixUrls finds these with a case-sensitive indexOf, so "HREF=" or "href =" are not matched.
     */
    private String[] urlAttributes = new String[]{"href=", "src="};
    /**
     * Holds "--" plus the boundary parameter; it stays null for a single-part file, which lets
     * copyBody read to end of file.
     */
    private String boundary;

    public MhtParser(String mhtPath, String outputDir) {
        this.mhtPath = mhtPath;
        this.outputDir = outputDir;
        // The trailing slash lets rewriteUrl append file names directly, so "out" becomes "out/".
        if (!this.outputDir.endsWith("/")) {
            this.outputDir = this.outputDir + "/";
        }

    }

    /**
     * Returns the path of the first part's file, or null if no part was written; the reader is
     * closed even when a part fails.
     */
    public String parse() throws IOException {
        this.log.info("Start parsing...");
        BufferedReader reader = new BufferedReader(new FileReader(this.mhtPath));
        try {
            Map<String, MimeHeader> headers = MimeHeader.parse(reader);
            MimeHeader contentType = headers.get("Content-Type");
            Preconditions.checkNotNull(contentType, "Missing Content-Type header");
            if ("multipart/related".equals(contentType.mainValue)) {
                // For boundary="b1" this gives "--b1", which also prefixes the closing "--b1--"
                // line.
                this.boundary = "--" + contentType.params.get("boundary");

                String line;
                // Skips any preamble, so parsePart starts at the first part's headers.
                do {
                    line = reader.readLine();
                } while (line != null && !line.startsWith(this.boundary));

                // Stops at the first part without Content-Transfer-Encoding, including the empty
                // header map read after the closing boundary or at end of file.
                while(this.parsePart(reader, null)) {
                }
            } else {
                // The top-level headers double as the part headers, and with boundary null the
                // body runs to end of file.
                this.parsePart(reader, headers);
            }
        } finally {
            reader.close();
        }

        this.log.verbose("Parsing finised!");
        if (!this.urlToLocalMap.isEmpty()) {
            this.log.debug("urlToLocalMap:" + this.urlToLocalMap);
            this.fixUrls();
            this.log.verbose("fixurl finised!");
        }

        return this.htmlPath;
    }

    /**
     * Reads the part's own headers when none are passed in, and returns false when nothing was
     * written, which ends the caller's loop.
     */
    private boolean parsePart(BufferedReader reader, Map<String, MimeHeader> headers) throws IOException {
        if (headers == null) {
            headers = MimeHeader.parse(reader);
        }

        MimeHeader encoding = headers.get("Content-Transfer-Encoding");
        if (encoding == null) {
            return false;
        } else {
            MimeHeader location = headers.get("Content-Location");
            Preconditions.checkNotNull(location);
            String path = this.rewriteUrl(location.mainValue);
            File file = new File(path);
            // Accepts exactly mhtPath + ".htm", or a path inside outputDir or the ".files"
            // directory; any other path throws before a file is opened.
            if (!path.equals(this.mhtPath + ".htm")
                    && !isInside(file, this.outputDir)
                    && !isInside(file, this.mhtPath + ".files")) {
                throw new IOException("Invalid Content-Location: " + location.mainValue);
            }
            // Creates nested directories such as outputDir/img for outputDir/img/a.png.
            file.getParentFile().mkdirs();
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            try {
                this.copyBody(reader, stream, encoding.mainValue);
            } finally {
                stream.close();
            }
            return true;
        }
    }

    /**
     * Both sides are made canonical, which resolves ".." segments, and a separator is appended:
     * with base "/out", "/out/a.png" passes but "/outside/x" fails.
     */
    private static boolean isInside(File file, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    public String rewriteUrl(String url) throws MalformedURLException {
        if (url.startsWith("file:///")) {
            if (this.htmlPath == null) {
                int slash = url.lastIndexOf("/");
                if (slash > 0) {
                    this.fileBase = url.substring(0, slash + 1);
                    url = this.outputDir + url.substring(slash + 1);
                } else {
                    this.fileBase = "";
                }

                this.htmlPath = url;
            } else {
                String prefix = commonPrefix(this.fileBase, url);
                url = this.outputDir + url.substring(prefix.length());
            }
        } else if (this.htmlPath == null) {
            // The first non-file URL always becomes the main page, whatever the URL holds.
            this.htmlPath = this.mhtPath + ".htm";
            url = this.htmlPath;
        } else {
            // new URL throws MalformedURLException for an unparseable value, and a repeated URL
            // overwrites its own entry.
            String localName = this.toLocalName(new URL(url));
            this.urlToLocalMap.put(url, localName);
            url = this.mhtPath + ".files/" + localName;
        }

        return url;
    }

    public String toLocalName(URL url) {
        StringBuilder builder = new StringBuilder(url.getHost());
        builder.append(url.getPath());
        if (url.getQuery() != null) {
            builder.append(url.getQuery().replace("?", "_").replace("*", "_").replace("/", "_").replace("\\", "_"));
        } else if (url.getPath().endsWith("/")) {
            builder.append("index.html");
        }

        return builder.toString();
    }

    /**
     * Consumes the boundary line that ends the part, so the next parsePart starts at headers. Each
     * base64 line goes to Base64Decoder on its own.
     */
    public void copyBody(BufferedReader reader, OutputStream stream, String encoding) throws IOException {
        while(true) {
            String line = reader.readLine();
            if (line == null || this.boundary != null && line.startsWith(this.boundary)) {
                return;
            }

            if ("base64".equals(encoding)) {
                Base64Decoder.decode(line, stream);
            } else if ("quoted-printable".equals(encoding)) {
                writeQuotedPrintable(line, stream);
            } else {
                // Other encodings are re-encoded as UTF-8, and each line ends with '\n' because
                // readLine drops the original line ending.
                stream.write(line.getBytes("UTF-8"));
                stream.write('\n');
            }
        }
    }

    /**
     * Decodes one line: "a=3Db" writes 'a', 0x3D, 'b', then '\n'.
     */
    public static void writeQuotedPrintable(String line, OutputStream stream) throws IOException {
        // skip an encoded UTF-8 byte order mark
        if (line.startsWith("=EF=BB=BF")) {
            line = line.substring("=EF=BB=BF".length());
        }

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '=') {
                // a trailing '=' is a soft line break
                if (i == line.length() - 1) {
                    return;
                }

                // Two characters must follow '=', so i + 2 stays inside the line.
                Preconditions.check(i < line.length() - 2, "Invalid QuotedPrintable: " + line + "; At index:" + i);
                // The first digit is the high nibble: "=4A" gives (4 << 4) + 10 = 74.
                stream.write((hexValue(line.charAt(i + 1)) << 4) + hexValue(line.charAt(i + 2)));
                i += 2;
            } else {
                // write(int) keeps only the low 8 bits of the char.
                stream.write(ch);
            }
        }

        stream.write('\n');
    }

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' to 10-15; any char at or above 'A' is taken as a letter.
     */
    private static int hexValue(char ch) {
        return ch >= 'A' ? ch - 'A' + 10 : ch - '0';
    }

    /**
     * Cuts the matching run back to its last '/': "a/bc/" and "a/bd/x" match "a/b", giving "a/".
     */
    public static String commonPrefix(String first, String second) {
        int length = Math.min(first.length(), second.length());
        int end = 0;

        for(int i = 0; i < length && first.charAt(i) == second.charAt(i); ++i) {
            if (first.charAt(i) == '/') {
                end = i + 1;
            }
        }

        return first.substring(0, end);
    }

    /**
     * Rebuilds the main page by copying text between attributes and swapping mapped URL values,
     * then writes it back over htmlPath.
     */
    private void fixUrls() throws IOException {
        String mhtName = new File(this.mhtPath).getName();
        String html = IoUtils.readText(this.htmlPath);
        StringBuilder builder = new StringBuilder();
        int position = 0;

        while(true) {
            String attribute = null;
            // html.length() acts as "not found", so the nearer of "href=" and "src=" wins.
            int attributeIndex = html.length();

            for (String candidate : this.urlAttributes) {
                int index = html.indexOf(candidate, position);
                if (index >= 0 && index < attributeIndex) {
                    attributeIndex = index;
                    attribute = candidate;
                }
            }

            if (attribute == null) {
                builder.append(html.substring(position, html.length()));
                IoUtils.writeFile(this.htmlPath, builder.toString());
                return;
            }

            int quoteIndex = attribute.length() + attributeIndex;
            // an unquoted value runs to the next space or '>'
            boolean quoted = html.charAt(quoteIndex) == '"' || html.charAt(quoteIndex) == '\'';
            // Copies up to and including an opening quote. For a quoted value, position stops on
            // the closing quote, so the next copy starts with it.
            builder.append(html.substring(position, quoteIndex + (quoted ? 1 : 0)));
            position = quoted ? html.indexOf(html.charAt(quoteIndex), quoteIndex + 1) : quoteIndex;
            while (!quoted && position < html.length() && " \t\r\n>".indexOf(html.charAt(position)) < 0) {
                position++;
            }
            // "&amp;" is unescaped so the lookup matches the raw Content-Location URL.
            String url = html.substring(quoteIndex + (quoted ? 1 : 0), position).replace("&amp;", "&");
            String localPath = this.urlToLocalMap.get(url);
            this.log.debug("url=" + url + ";localPath=" + localPath);
            // A mapped value becomes relative, such as "book.mht.files/h/a.png"; an unmapped one
            // is kept.
            builder.append(localPath != null ? mhtName + ".files/" + localPath : url);
        }
    }
}
