package com.alsutton.xmlparser;

import java.io.IOException;
import java.io.Reader;

import unnamed.BookWriter;

/**
 * Small replacement for the third-party XML parser the FB2 converter calls (not served by any
 * registry). It reads the document one char at a time with read() and hands tag names and text to
 * the BookWriter: attributes are skipped, a self-closing tag gives a start and an end, the five
 * predefined entities and numeric references are decoded, CDATA is text, and declarations,
 * comments and processing instructions are skipped.
 */
public class b {
	private final BookWriter writer;
	private boolean inRoot; // text before the first tag is not content

	public b(BookWriter writer) {
		this.writer = writer;
	}

	public void a(Reader in) throws IOException {
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '&') {
				text.append(entity(in));
			} else if (c != '<') {
				text.append((char) c);
			} else {
				if ((c = in.read()) == '!') {
					markup(in, text);
					continue;
				}
				flush(text);
				if (c == '?') {
					skipTo(in, "?>");
				} else if (c == '/') {
					writer.endTag(name(in, -1).trim());
				} else {
					tag(in, c);
				}
			}
		}
		flush(text);
	}

	private void flush(StringBuffer text) {
		if (text.length() > 0 && inRoot) {
			writer.appendText(text.toString());
		}
		text.setLength(0);
	}

	// reads up to '>' and gives the text before the first blank, '/' or '>'
	private static String name(Reader in, int c) throws IOException {
		StringBuffer sb = new StringBuffer();
		if (c == -1) c = in.read();
		for (; c != -1 && c != '>' && c != '/' && c > ' '; c = in.read()) sb.append((char) c);
		if (c != '>' && c != -1) sb.append((char) c);
		return sb.toString();
	}

	private void tag(Reader in, int c) throws IOException {
		String s = name(in, c);
		char last = s.length() > 0 ? s.charAt(s.length() - 1) : '>';
		String tagName = last == '/' || last <= ' ' ? s.substring(0, s.length() - 1) : s;
		boolean empty = last == '/';
		if (last != '/' && s.length() > tagName.length()) {
			// attributes: skipped up to the closing '>', quoted values may hold '>' or '/'
			int quote = 0, prev = 0;
			while ((c = in.read()) != -1 && (quote != 0 || c != '>')) {
				if (quote == 0 && (c == '"' || c == '\'')) quote = c;
				else if (c == quote) quote = 0;
				prev = c;
			}
			empty = prev == '/';
		} else if (last == '/') {
			in.read(); // the '>'
		}
		inRoot = true;
		writer.startTag(tagName);
		if (empty) writer.endTag(tagName);
	}

	// after "<!": a comment, a CDATA section (text) or a declaration such as DOCTYPE
	private void markup(Reader in, StringBuffer text) throws IOException {
		int c = in.read();
		if (c == '-') {
			in.read();
			skipTo(in, "-->");
		} else if (c == '[') {
			skipTo(in, "CDATA[");
			StringBuffer sb = new StringBuffer();
			while ((c = in.read()) != -1) {
				sb.append((char) c);
				int n = sb.length();
				if (n >= 3 && sb.charAt(n - 1) == '>' && sb.charAt(n - 2) == ']' && sb.charAt(n - 3) == ']') {
					sb.setLength(n - 3);
					break;
				}
			}
			text.append(sb.toString());
		} else {
			flush(text);
			int depth = 0;
			for (; c != -1 && (c != '>' || depth > 0); c = in.read()) {
				if (c == '[') depth++;
				else if (c == ']') depth--;
			}
		}
	}

	private static void skipTo(Reader in, String end) throws IOException {
		int matched = 0, c;
		while (matched < end.length() && (c = in.read()) != -1) {
			matched = c == end.charAt(matched) ? matched + 1 : (c == end.charAt(0) ? 1 : 0);
		}
	}

	private static String entity(Reader in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != ';' && sb.length() < 10) sb.append((char) c);
		String e = sb.toString();
		try {
			if (e.startsWith("#x") || e.startsWith("#X")) return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
			if (e.startsWith("#")) return String.valueOf((char) Integer.parseInt(e.substring(1)));
		} catch (NumberFormatException ex) {
		}
		String[] names = {"amp", "lt", "gt", "quot", "apos"};
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(e)) return "&<>\"'".substring(i, i + 1);
		}
		return "&" + e + (c == ';' ? ";" : "");
	}
}
