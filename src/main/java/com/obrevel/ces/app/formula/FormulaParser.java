package com.obrevel.ces.app.formula;

import java.io.Reader;
import java.util.Vector;

/**
 * Parses one formula over the tokens of FormulaParserTokenManager:
 * <pre>
 * formula    := VAR "=" expression EOF
 * expression := term (("+" | "-") term | negative-NUMBER-led term)*
 * term       := factor (("*" | "/") factor)*
 * factor     := VAR | NUMBER | "(" expression ")"
 * </pre>
 * The expression is collected in postfix order.
 */
public class FormulaParser implements FormulaParserConstants {
    /**
     * Lexer for the look-ahead tokens; jj_ntk reads from it only when a token is needed.
     */
    public FormulaParserTokenManager token_source;
    /** The last token consumed; its next field holds the look-ahead token once read. */
    public Token token;

    public FormulaParser(Reader stream) {
        token_source = new FormulaParserTokenManager(new SimpleCharStream(stream, 1, 1));
        // A blank start token; the first look-ahead is read into its next field on first use.
        token = new Token();
    }

    /**
     * Any token after the expression other than EOF raises a ParseException, so trailing input is
     * rejected.
     */
    public final Formula formula() throws ParseException {
        Token dest = jj_consume_token(VAR);
        jj_consume_token(ASSIGN);
        Vector<Token> code = new Vector<Token>();
        expression(code);
        jj_consume_token(EOF);
        // The image is "$" and the field id.
        return new Formula(dest.image.substring(1), code);
    }

    final void expression(Vector<Token> code) throws ParseException {
        term(code);
        // "-2" lexes as one NUMBER, so "$1-2" is read as "$1 + -2".
        while (jj_ntk() == PLUS || jj_ntk() == MINUS
                || jj_ntk() == NUMBER && token.next.image.startsWith("-")) {
            // For a negative NUMBER nothing is consumed here: a new "+" token is made and term
            // reads the number with its sign. Example: "$1-2" gives $1 -2 +.
            Token op = jj_ntk() == NUMBER ? Token.newToken(PLUS, "+") : jj_consume_token(jj_ntk());
            term(code);
            // The operator goes after both operands, and the loop runs left to right, so
            // "$1-$2-$3" gives $1 $2 - $3 -, that is ($1-$2)-$3.
            code.add(op);
        }
    }

    final void term(Vector<Token> code) throws ParseException {
        // Each operand of expression is a whole term, so "*" and "/" bind tighter: "$1+$2*3" gives
        // $1 $2 3 * +.
        factor(code);
        while (jj_ntk() == MULTIPLY || jj_ntk() == DIVIDE) {
            Token op = jj_consume_token(jj_ntk());
            factor(code);
            code.add(op);
        }
    }

    final void factor(Vector<Token> code) throws ParseException {
        switch (jj_ntk()) {
        case VAR:
        case NUMBER:
            code.add(jj_consume_token(jj_ntk()));
            break;
        case LPAREN:
            // Parentheses add no tokens to the code; the grouping survives only in the postfix
            // order.
            jj_consume_token(LPAREN);
            expression(code);
            jj_consume_token(RPAREN);
            break;
        default:
            // A factor can only start with one of these three kinds.
            throw generateParseException(VAR, NUMBER, LPAREN);
        }
    }

    /** The kind of the look-ahead token, read on first use. */
    private int jj_ntk() {
        if (token.next == null) {
            token.next = token_source.getNextToken();
        }
        return token.next.kind;
    }

    private Token jj_consume_token(int kind) throws ParseException {
        if (jj_ntk() != kind) {
            throw generateParseException(kind);
        }
        // Advances only after the kind matched, so on error token is still the last good token and
        // its next is the offending one.
        token = token.next;
        return token;
    }

    /** Reports the look-ahead token, which must already be read, against the expected kinds. */
    public ParseException generateParseException(int... expected) {
        // Each expected kind is reported as a sequence of one token.
        int[][] sequences = new int[expected.length][];
        for (int i = 0; i < expected.length; i++) {
            sequences[i] = new int[] { expected[i] };
        }
        return new ParseException(token, sequences, tokenImage);
    }
}
