package com.obrevel.ces.app.formula;

import static com.obrevel.ces.app.formula.FormulaParserConstants.*;

import java.io.StringReader;
import java.util.Vector;

import com.obrevel.ces.app.model.ViewContainer;

/**
 * One parsed formula "$dest = expression". Each $N names field N; its value is read from the
 * container as "field" + N (mode forms) or "field" + N + "_" + row (detail rows).
 */
public class Formula {
    private final String destFieldId;
    /** The expression in postfix order: VAR, NUMBER and operator tokens. */
    private final Vector<Token> code;

    Formula(String destFieldId, Vector<Token> code) {
        this.destFieldId = destFieldId;
        this.code = code;
    }

    /** Lexical errors are reported as ParseException too, so callers can skip a bad formula. */
    public static Formula parse(String text) throws ParseException {
        try {
            return new FormulaParser(new StringReader(text)).formula();
        } catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
    }

    public String getDestDetailFieldId() {
        return destFieldId;
    }

    public double calc(ViewContainer container, int row) {
        return eval(container, "_" + row);
    }

    public double calcMode(ViewContainer container) {
        return eval(container, "");
    }

    private double eval(ViewContainer container, String suffix) {
        // Every token pushes at most one value, so the token count is enough room for the stack.
        double[] stack = new double[code.size()];
        int top = 0;
        for (Token t : code) {
            if (t.kind == VAR) {
                // For example, "$12" becomes "field12_3" for row 3, and "field12" in mode forms.
                stack[top++] = value(container.getValue("field" + t.image.substring(1) + suffix));
            } else if (t.kind == NUMBER) {
                stack[top++] = Double.parseDouble(t.image);
            } else {
                // Operands come off in reverse, so b is the right-hand side: "$1 - $2" gives
                // field1 minus field2.
                double b = stack[--top];
                double a = stack[--top];
                // Every other operator kind divides. Dividing by 0 gives Infinity or NaN, not an
                // exception.
                stack[top++] = t.kind == PLUS ? a + b : t.kind == MINUS ? a - b
                        : t.kind == MULTIPLY ? a * b : a / b;
            }
        }
        // A valid postfix expression leaves exactly one value, at the bottom of the stack.
        return stack[0];
    }

    /** An empty, missing or partly typed value (such as "-") counts as 0. */
    private static double value(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
