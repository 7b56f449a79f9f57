package com.obrevel.ces.app.formula;

/** Token kinds of FormulaParserTokenManager; the kinds follow its jjstrLiteralImages. */
public interface FormulaParserConstants {
    /** End of input. */
    int EOF = 0;
    /** A field reference: '$' and a field id with a nonzero first digit. */
    int VAR = 1;
    /** A number with an optional leading '-' and an optional decimal part. */
    int NUMBER = 2;
    /**
     * The values index tokenImage, so the array order must follow them.
     */
    int ASSIGN = 3;
    int PLUS = 4;
    int MINUS = 5;
    int MULTIPLY = 6;
    int DIVIDE = 7;
    int LPAREN = 8;
    int RPAREN = 9;

    /** The only lexical state. */
    int DEFAULT = 0;

    /** Token kinds as shown in parse error messages. */
    String[] tokenImage = {
            "<EOF>",
            "<VAR>",
            "<NUMBER>",
            "\"=\"",
            "\"+\"",
            "\"-\"",
            "\"*\"",
            "\"/\"",
            "\"(\"",
            "\")\"",
    };
}
