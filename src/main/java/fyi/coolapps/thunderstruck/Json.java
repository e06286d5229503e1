/*
 * Parses one JSON text by recursive descent over a shared cursor i into the string s. parse calls
 * value, which looks at the next character and hands off to object, array, string, the literal
 * checks or number, and each of these advances i past what it read. Objects become LinkedHashMaps
 * so keys keep their order, and a repeated key keeps its last value because put overwrites.
 * Malformed input stops with an IllegalArgumentException from error, which gives the cursor
 * offset, and parse also refuses text left over after the value.
 */
package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal JSON reader for the answers of Polar and the update site: objects become
 * insertion-ordered maps, arrays lists, numbers Long or Double. Anything that is not one JSON
 * value throws an IllegalArgumentException.
 */
final class Json {
    private final String s;
    /**
     * Offset of the next unread character; every helper reads and advances it, so one Json
     * instance serves one parse only.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object value = j.value();
        // Skipping whitespace first lets trailing spaces or newlines pass, as in " {} ", while "{}
        // x" stops at x and throws.
        j.space();
        // Text after the value means the whole is not JSON.
        if (j.i < text.length()) {
            throw j.error("trailing text");
        }
        return value;
    }

    private Object value() {
        space();
        if (i >= s.length()) {
            throw error("no value");
        }
        char c = s.charAt(i);
        if (c == '{') {
            return object();
        }
        if (c == '[') {
            return array();
        }
        if (c == '"') {
            return string();
        }
        // true and null are both four letters, so one branch covers both and the first character
        // picks the result.
        if (s.startsWith("true", i) || s.startsWith("null", i)) {
            i += 4;
            return c == 't' ? Boolean.TRUE : null;
        }
        if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        }
        // Anything else falls to number, which rejects it, including a broken literal such as nul.
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> o = new LinkedHashMap<>();
        i++;
        space();
        if (peek('}')) {
            return o;
        }
        do {
            space();
            // Reached again after each comma, so {"a":1,} stops here because } is not a quote.
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error("a key must be a string");
            }
            String key = string();
            space();
            expect(':');
            o.put(key, value());
            space();
        } while (peek(','));
        expect('}');
        return o;
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<>();
        i++;
        space();
        if (peek(']')) {
            return a;
        }
        // After a comma a value is required, so [1,] fails in number with "not a value".
        do {
            a.add(value());
            space();
        } while (peek(','));
        expect(']');
        return a;
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) {
                throw error("unterminated string");
            }
            char c = s.charAt(i++);
            if (c == '"') {
                return b.toString();
            }
            // Raw characters below 0x20, such as a literal newline, are refused because JSON
            // requires them to be escaped.
            if (c < 0x20) {
                throw error("control character in a string");
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) {
                throw error("unterminated string");
            }
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': b.append(e); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) {
                        throw error("short \\u escape");
                    }
                    try {
                        // Each escape yields one UTF-16 char; a character outside the basic plane
                        // arrives as two escapes, which are appended one after the other.
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    i += 4;
                    break;
                default:
                    throw error("bad escape");
            }
        }
    }

    private Number number() {
        int start = i;
        // Takes the longest run of number characters and leaves the checking to the pattern below:
        // for 01 the run is both digits, which the pattern refuses, and a stray letter gives an
        // empty run, which fails too.
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String n = s.substring(start, i);
        // The pattern is JSON's own: no leading +, no leading zeros, digits around the point.
        if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
            throw error("not a value");
        }
        // Plain integers shorter than 19 characters always fit in a long, whose maximum has 19
        // digits. So 123 becomes Long 123, while -2.5e1 becomes Double -25.0, and longer integers
        // also become Double.
        return n.matches("-?\\d+") && n.length() < 19 ? (Number) Long.parseLong(n) : (Number) Double.parseDouble(n);
    }

    private void space() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
    }

    private boolean peek(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) {
            throw error("expected " + c);
        }
    }

    /**
     * The offset is the cursor at the failure, counted in chars from the start of the text.
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }
}
