package com.obrevel.ces.app.formula;

/**
 * Describes the input token stream.
 */
public class Token {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    public int beginColumn;
    public int beginLine;
    public int endColumn;
    public int endLine;

    /**
     * The string image of the token.
     */
    public String image;

    /**
     * Index into the token-image tables. Kind 0 marks end of input, and ParseException stops
     * listing tokens there.
     */
    public int kind;

    /**
     * The following token once the parser has looked ahead. ParseException walks this chain from
     * the last consumed token.
     */
    public Token next;

    public Token specialToken;

    /**
     * Constructs a Token.
     */
    public Token() {
    }

    /**
     * Constructs a Token.
     */
    public Token(final int kind) {
        this(kind, null);
    }

    /**
     * Constructs a Token.
     */
    public Token(final int kind, final String image) {
        this.kind = kind;
        this.image = image;
    }

    /**
     * Factory method.
     * 
     * @see #newToken(int, String)
     * @see #Token(int, String)
     */
    public static Token newToken(final int ofKind) {
        return newToken(ofKind, null);
    }

    /**
     * Factory method.
     * 
     * @see #newToken(int)
     * @see #Token(int, String)
     */
    public static Token newToken(final int ofKind, final String image) {
        return new Token(ofKind, image);
    }

    /**
     * Additional value attached to this token.
     *
     * @return This implementation returns {@code null}.
     */
    public Object getValue() {
        return null;
    }

    /**
     * Returns the image.
     *
     * @see #image
     */
    @Override
    public String toString() {
        // Null when the token was built without an image.
        return image;
    }
}
