package com.obrevel.ces.app.formula;

/**
 * Parse error. This <code>Exception</code> also allows a set of expected follow on tokens to
 * be carried up through the exception stack.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a ParseException.
     */
    public ParseException() {
        super();
    }

    /**
     * Constructs a ParseException.
     */
    public ParseException(final String message) {
        super(message);
    }

    /**
     * Constructs an instance of this <code>Exception</code>.
     */
    public ParseException(final Token currentTok, final int[][] expectedTokens,
            final String[] tokenImages) {
        // The message is built from the arguments before the fields are set.
        super(initialise(currentTok, expectedTokens, tokenImages));
        currentToken = currentTok;
        expectedTokenSequences = expectedTokens;
        tokenImage = tokenImages;
    }

    /**
     * Set only by the three-argument constructor and null otherwise. Its next token is the one
     * that failed.
     */
    public Token currentToken;

    /**
     * Each entry in this array is an array of integers. Each array of integers represents a sequence of tokens (by their ordinal values) that is expected at this point of the parse.
     */
    public int[][] expectedTokenSequences;

    /**
     * The token images used to describe the expected tokens in the error message.
     */
    public String[] tokenImage;

    protected String eol = "\n";

    /**
     * Used to convert raw characters to their escaped version when these raw version cannot be used as part of an ASCII string literal.
     */
    private static String add_escapes(final String str) {
        // NUL characters are dropped. Other characters outside 0x20 to 0x7e become a four-digit
        // hex escape: "0000" is prefixed and the last four digits kept, so 0x7f gives "007f".
        StringBuffer retval = new StringBuffer();
        char ch;
        final int l = str.length();
        for (int i = 0; i < l; i++) {
            String s;
            switch (str.charAt(i)) {
            case 0:
                continue;
            case '\b':
                s = "\\b";
                break;
            case '\t':
                s = "\\t";
                break;
            case '\n':
                s = "\\n";
                break;
            case '\f':
                s = "\\f";
                break;
            case '\r':
                s = "\\r";
                break;
            case '"':
                s = "\\\"";
                break;
            case '\'':
                s = "\\\'";
                break;
            case '\\':
                s = "\\\\";
                break;
            default:
                if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                    String s1 = "0000" + Integer.toString(ch, 16);
                    s = "\\u" + s1.substring(s1.length() - 4, s1.length());
                    break;
                } else {
                    retval.append(ch);
                    continue;
                }
            }
            retval.append(s);
        }
        return retval.toString();
    }

    /**
     * Builds the parse error message from the current token and the expected token sequences.
     */
    private static String initialise(final Token currentToken, final int[][] expectedTokenSequences, final String[] tokenImage) {
        final String eol = "\n";
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;
        // Every expected sequence must be non-empty, because its last element is read. A sequence
        // ending in a nonzero kind is incomplete and gets "...".
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
            }
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
                expected.append("...");
            }
            expected.append(eol).append("    ");
        }
        String retval = "Encountered \"";
        // currentToken.next must be non-null. At most maxSize tokens are shown, and the listing
        // stops at the end-of-input kind 0.
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) {
                retval += " ";
            }
            if (tok.kind == 0) {
                retval += tokenImage[0];
                break;
            }
            retval += " " + tokenImage[tok.kind];
            retval += " \"";
            retval += add_escapes(tok.image);
            retval += " \"";
            tok = tok.next;
        }
        retval += "\" at line " + currentToken.next.beginLine + ", column "
                + currentToken.next.beginColumn;
        retval += "." + eol;
        // With no expected sequences, maxSize is 0, the encountered text is empty and the "one of"
        // wording is used.
        if (expectedTokenSequences.length == 1) {
            retval += "Was expecting:" + eol + "    ";
        } else {
            retval += "Was expecting one of:" + eol + "    ";
        }
        retval += expected.toString();
        return retval;
    }
}
