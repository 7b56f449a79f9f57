package com.obrevel.ces.app.formula;

/** Lexical error thrown by FormulaParserTokenManager. */
public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;

    /** A character that starts no token. */
    static final int LEXICAL_ERROR = 0;
    /** SwitchTo was given a state other than DEFAULT. */
    static final int INVALID_LEXICAL_STATE = 2;

    /** LEXICAL_ERROR or INVALID_LEXICAL_STATE. */
    int errorCode;

    /**
     * reason is kept as errorCode and should be LEXICAL_ERROR or INVALID_LEXICAL_STATE.
     */
    public TokenMgrError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, char curChar, int reason) {
        // At end of input "<EOF>" is shown instead of the character. Otherwise the character and
        // its code are shown: '#' appears as "#" (35).
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (EOFSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int) curChar + "), ")
                + "after : \"" + errorAfter + "\"", reason);
    }
}
