/*
 * compress walks the script once, one character at a time, copying into out. Line breaks and other
 * white space only set the pending flags, and comments are skipped. Before the next real
 * character, the flags decide whether to write LINE_END, one space or nothing. Quoted and template
 * literals are copied whole by copyLiteral and regular expressions by copyRegex, so their contents
 * stay as they were. regexMayStart looks at the output so far to decide whether a '/' divides or
 * starts a regular expression.
 */
package com.minonix.iportal.service.js;

/**
 * Shrinks a script to one line for a "javascript:" URL: comments and needless white space go,
 * string, template and regular-expression literals are kept as they are. A WebView drops line
 * breaks from such a URL, so each line break becomes U+2028, which JavaScript still reads as a
 * line end (automatic semicolons keep working).
 */
public class JsCompress {

    private static final char LINE_END = '\u2028';

    public String compress(String js) {
        StringBuilder out = new StringBuilder(js.length());
        // pendingLine wins over pendingSpace; both are cleared once a real character is written.
        boolean pendingSpace = false;
        boolean pendingLine = false;
        int i = 0;
        int n = js.length();
        while (i < n) {
            char c = js.charAt(i);
            char next = i + 1 < n ? js.charAt(i + 1) : 0;
            // Tested before isWhitespace, because '\n' and '\r' are white space too.
            if (c == '\n' || c == '\r') {
                pendingLine = true;
                i++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                pendingSpace = true;
                i++;
                continue;
            }
            // Skips up to the line break but not past it, so the break still sets pendingLine on
            // the next turn.
            if (c == '/' && next == '/') {
                while (i < n && js.charAt(i) != '\n' && js.charAt(i) != '\r') {
                    i++;
                }
                continue;
            }
            if (c == '/' && next == '*') {
                int end = js.indexOf("*/", i + 2);
                String comment = end < 0 ? js.substring(i) : js.substring(i, end + 2);
                if (comment.indexOf('\n') >= 0 || comment.indexOf('\r') >= 0) {
                    pendingLine = true;
                } else {
                    pendingSpace = true;
                }
                i = end < 0 ? n : end + 2;
                continue;
            }
            // Nothing is written before the first real character, and trailing white space is
            // never followed by one, so both are dropped. A space is kept only between two word
            // characters ("var x" stays) or between two '+' or two '-'. For example, "a + +b"
            // gives "a+ +b" rather than "a++b".
            if (out.length() > 0) {
                char last = out.charAt(out.length() - 1);
                if (pendingLine) {
                    out.append(LINE_END);
                } else if (pendingSpace && (isWordChar(last) && isWordChar(c)
                        || (last == c && (c == '+' || c == '-')))) {
                    out.append(' ');
                }
            }
            pendingSpace = false;
            pendingLine = false;
            // Literals are copied as they are, including any white space or line breaks inside a
            // template.
            if (c == '"' || c == '\'' || c == '`') {
                i = copyLiteral(js, i, c, out);
            } else if (c == '/' && regexMayStart(out)) {
                i = copyRegex(js, i, out);
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        // Characters above 127 count as word characters, so non-ASCII names keep their separating
        // space. LINE_END is excluded so that it never joins a word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || (c > 127 && c != LINE_END);
    }

    /**
     * A "/" starts a regular expression where a value is expected: at the start, after an
     * operator or opening bracket, or after a keyword such as return.
     */
    private static boolean regexMayStart(StringBuilder out) {
        int end = out.length() - 1;
        // A line end at the tail is stepped over, so a '/' that starts a line is judged by what
        // came before the break.
        if (end >= 0 && out.charAt(end) == LINE_END) {
            end--;
        }
        if (end < 0) {
            return true;
        }
        char last = out.charAt(end);
        if ("(,=:[!&|?{};+-*%<>~^".indexOf(last) >= 0) {
            return true;
        }
        // Steps back over word characters to find the last word. An output ending in "return"
        // makes '/' start a regular expression. After ")" or "a" the word is empty or not a
        // keyword, so '/' is division, as in (a)/2.
        int start = end;
        while (start >= 0 && isWordChar(out.charAt(start))) {
            start--;
        }
        String word = out.substring(start + 1, end + 1);
        return word.equals("return") || word.equals("typeof") || word.equals("case")
                || word.equals("in") || word.equals("of") || word.equals("delete")
                || word.equals("void") || word.equals("throw") || word.equals("new");
    }

    /**
     * Copies from the opening quote up to the matching closing one and returns the index just past
     * it. A backslash copies the next character unchecked, so \" does not end the literal. An
     * unterminated literal is copied to the end of the script.
     */
    private static int copyLiteral(String js, int i, char quote, StringBuilder out) {
        int n = js.length();
        out.append(js.charAt(i++));
        while (i < n) {
            char c = js.charAt(i++);
            out.append(c);
            if (c == '\\' && i < n) {
                out.append(js.charAt(i++));
            } else if (c == quote) {
                break;
            }
        }
        return i;
    }

    /**
     * Tracks [...] classes, so a '/' inside a class does not end the expression. Flags after the
     * closing '/', such as g, are word characters that the main loop copies.
     */
    private static int copyRegex(String js, int i, StringBuilder out) {
        int n = js.length();
        boolean inClass = false;
        out.append(js.charAt(i++));
        while (i < n) {
            char c = js.charAt(i++);
            out.append(c);
            if (c == '\\' && i < n) {
                out.append(js.charAt(i++));
            } else if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            } else if (c == '/' && !inClass) {
                break;
            } else if (c == '\n') {
                break;
            }
        }
        return i;
    }
}
