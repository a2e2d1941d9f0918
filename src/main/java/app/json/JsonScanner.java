package app.json;

/**
 * Strict lexer over one flat JSON text. Every malformed input throws
 * IllegalArgumentException("BOOTSTRAP_JSON_INVALID").
 */
public final class JsonScanner {
    public final String text;
    /**
     * Index of the next unread character in text.
     */
    public int position;

    public JsonScanner(String text) {
        this.text = text;
    }

    /**
     * Only space, tab, newline and carriage return count as whitespace here.
     */
    public void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            position++;
        }
    }

    /** Consumes c, or throws when the next character is anything else. */
    public void expect(char c) {
        if (!nextIs(c)) {
            throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
        }
        position++;
    }

    /** Looks at the next character without consuming it. */
    public boolean nextIs(char c) {
        return position < text.length() && text.charAt(position) == c;
    }

    /** Reads one quoted string, decoding the JSON escapes; raw control characters are refused. */
    public String readString() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c == '"') {
                return out.toString();
            }
            // JSON requires characters below 0x20 to be escaped, so a raw one ends the read with
            // an error.
            if (c < 0x20) {
                break;
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash as the last character leaves the string unterminated.
            if (position >= text.length()) {
                break;
            }
            char escape = text.charAt(position++);
            switch (escape) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (position + 4 > text.length()) {
                        throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
                    }
                    try {
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException error) {
                        throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID", error);
                    }
                    position += 4;
                    break;
                default:
                    throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
            }
        }
        // A missing closing quote, a raw control character or a trailing backslash all end here.
        throw new IllegalArgumentException("BOOTSTRAP_JSON_INVALID");
    }
}
