/*
 * Splits a character stream into formula tokens for the parser. getNextToken starts a token on the
 * SimpleCharStream. jjMoveStringLiteralDfa0_0 matches single-character operators directly and
 * hands every other character to the NFA in jjMoveNfa_0, which reads ahead and keeps the longest
 * accepted match in matchedKind and matchPosition. Characters read past that match are pushed back
 * with backup, and jjFillToken builds the Token from the stream's begin and end positions. The
 * match fields, round stamps and state set are scratch state held per instance, so one manager
 * serves one stream at a time.
 */
package com.obrevel.ces.app.formula;

import java.io.IOException;

/** Token Manager. */
public class FormulaParserTokenManager implements FormulaParserConstants {
    static final int[] emptyInts = new int[0];

    public static final String[] lexStateNames = {
            "DEFAULT",
    };
    /**
     * Indexed by token kind: a non-null entry is used as the token image as is, while kinds 1 and
     * 2 are null and take their text from the stream; kind 0 is the end-of-input token with an
     * empty image.
     */
    public static final String[] jjstrLiteralImages = {
            "",
            null,
            null,
            "=",
            "+",
            "-",
            "*",
            "/",
            "(",
            ")",
    };

    /**
     * Holds, for each NFA state, the round in which it was last queued; comparing this against
     * round stops a state from being added twice for the same character.
     */
    private final int[] jjrounds = new int[7];
    /**
     * Two halves of seven slots each: states for the current character sit in one half while
     * states for the next character are written into the other, and jjMoveNfa_0 swaps the halves
     * at each step.
     */
    private final int[] jjstateSet = new int[14];
    protected char currentChar;
    protected SimpleCharStream inputStream;
    int lexState = 0;
    int defaultLexState = 0;

    public FormulaParserTokenManager(SimpleCharStream stream) {
        this.inputStream = stream;
    }

    public FormulaParserTokenManager(SimpleCharStream stream, int lexState) {
        this(stream);
        SwitchTo(lexState);
    }

    /**
     * Best token kind found so far for the token being scanned, with matchPosition the zero-based
     * offset of its last character; 0x7fffffff means no match yet.
     */
    int matchedKind;

    int matchPosition;
    int newStateCount;
    int round;

    /**
     * Sets every stamp to a value round cannot equal after the reset, so stale stamps cannot block
     * a state from being queued when the counter would otherwise overflow.
     */
    private void ReInitRounds() {
        round = -Integer.MAX_VALUE;
        for (int i = 7; i-- > 0;) {
            jjrounds[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Takes the image from jjstrLiteralImages when the kind has a fixed one, otherwise from the
     * stream, so it must run after surplus characters are backed up.
     */
    private Token jjFillToken() {
        String im = FormulaParserTokenManager.jjstrLiteralImages[matchedKind];
        String curTokenImage = im == null ? inputStream.GetImage() : im;
        int beginLine = inputStream.getBeginLine();
        int beginColumn = inputStream.getBeginColumn();
        int endLine = inputStream.getEndLine();
        int endColumn = inputStream.getEndColumn();
        Token t = Token.newToken(matchedKind, curTokenImage);

        t.beginLine = beginLine;
        t.endLine = endLine;
        t.beginColumn = beginColumn;
        t.endColumn = endColumn;

        return t;
    }

    private void jjCheckNAdd(int state) {
        if (jjrounds[state] != round) {
            jjstateSet[newStateCount++] = state;
            jjrounds[state] = round;
        }
    }

    private void jjCheckNAddTwoStates(int state1, int state2) {
        jjCheckNAdd(state1);
        jjCheckNAdd(state2);
    }

    /**
     * Runs the NFA from startState with curPos characters already consumed, reading one character
     * per step until no state remains or input ends, and returns the position just past the last
     * character read. At each step the lowest accepted kind wins, and any acceptance overwrites
     * matchedKind and matchPosition, so the longest match is kept.
     */
    private int jjMoveNfa_0(int startState, int curPos) {
        int startsAt = 0;
        newStateCount = 7;
        int i = 1;
        jjstateSet[0] = startState;
        int kind = 0x7fffffff;
        for (;;) {
            if (++round == 0x7fffffff) {
                ReInitRounds();
            }
            // Only characters below 64 can move a state; for others nothing is queued, the new
            // half stays empty and the loop returns.
            if (currentChar < 64) {
                // Sets the bit for currentChar, so each mask test below checks membership in a
                // character set with a single AND.
                long l = 1L << currentChar;
                do {
                    switch (jjstateSet[--i]) {
                    case 0:
                        if ((0x3ff000000000000L & l) != 0L) {
                            if (kind > 2) {
                                kind = 2;
                            }
                            jjCheckNAddTwoStates(4, 5);
                        } else if (currentChar == '-') {
                            jjCheckNAdd(4);
                        } else if (currentChar == '$') {
                            jjstateSet[newStateCount++] = 1;
                        }
                        break;
                    case 1:
                        if ((0x3fe000000000000L & l) != 0L) {
                            if (kind > 1) {
                                kind = 1;
                            }
                            jjCheckNAdd(2);
                        }
                        break;
                    case 2:
                        if ((0x3ff000000000000L & l) != 0L) {
                            if (kind > 1) {
                                kind = 1;
                            }
                            jjCheckNAdd(2);
                        }
                        break;
                    case 3:
                        if (currentChar == '-') {
                            jjCheckNAdd(4);
                        }
                        break;
                    case 4:
                        if ((0x3ff000000000000L & l) != 0L) {
                            if (kind > 2) {
                                kind = 2;
                            }
                            jjCheckNAddTwoStates(4, 5);
                        }
                        break;
                    case 5:
                        if (currentChar == '.') {
                            jjCheckNAdd(6);
                        }
                        break;
                    case 6:
                        if ((0x3ff000000000000L & l) != 0L) {
                            if (kind > 2) {
                                kind = 2;
                            }
                            jjCheckNAdd(6);
                        }
                        break;
                    default:
                    }
                } while (i != startsAt);
            }
            // Records acceptance at this position and resets kind so the next character is judged
            // on its own.
            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchPosition = curPos;
                kind = 0x7fffffff;
            }
            ++curPos;
            // Swaps halves: i becomes the end of the states just added, newStateCount restarts at
            // the old startsAt, and startsAt moves to the other half. If i equals the new
            // startsAt, nothing was added and scanning stops. Example: with startsAt 0 and states
            // added at slots 7 and 8, i becomes 9, newStateCount 0 and startsAt 7, so slots 8 and
            // 7 are processed next.
            if ((i = newStateCount) == (startsAt = 7 - (newStateCount = startsAt))) {
                return curPos;
            }
            // End of input ends the scan, and whatever match was recorded stands.
            try {
                currentChar = inputStream.readChar();
            } catch (IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Single-character operators other than '-' are accepted at position 0 without reading
     * further; any other character starts the NFA at state 0.
     */
    private int jjMoveStringLiteralDfa0_0() {
        switch (currentChar) {
        case '(':
            return jjStopAtPos(0, 8);
        case ')':
            return jjStopAtPos(0, 9);
        case '*':
            return jjStopAtPos(0, 6);
        case '+':
            return jjStopAtPos(0, 4);
        case '-':
            // '-' is recorded as kind 5, but the NFA continues from state 4, so a longer match
            // found there replaces it; otherwise the backup in getNextToken falls back to the lone
            // '-'.
            return jjStartNfaWithStates_0(0, 5, 4);
        case '/':
            return jjStopAtPos(0, 7);
        case '=':
            return jjStopAtPos(0, 3);
        default:
            return jjMoveNfa_0(0, 0);
        }
    }

    private int jjStartNfaWithStates_0(int pos, int kind, int state) {
        matchedKind = kind;
        matchPosition = pos;
        try {
            currentChar = inputStream.readChar();
        } catch (IOException e) {
            return pos + 1;
        }
        return jjMoveNfa_0(state, pos + 1);
    }

    private int jjStopAtPos(int pos, int kind) {
        matchedKind = kind;
        matchPosition = pos;
        return pos + 1;
    }

    /** Reinitialise. */
    public void ReInit(SimpleCharStream stream) {
        // Clears the scan state and round stamps so a reused manager starts as new on the given
        // stream.
        matchPosition = newStateCount = 0;
        lexState = defaultLexState;
        inputStream = stream;
        ReInitRounds();
    }

    /** Reinitialise. */
    public void ReInit(SimpleCharStream stream, int lexState) {
        ReInit(stream);
        SwitchTo(lexState);
    }

    /** Switch to specified lex state. */
    public void SwitchTo(int lexState) {
        // Only lexical state 0 exists, so any other value is rejected and the current state is
        // kept.
        if (lexState >= 1 || lexState < 0) {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState +
                    ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
        } else {
            this.lexState = lexState;
        }
    }

    /** Get the next Token. */
    public Token getNextToken() {
        int curPos;

        try {
            // An IOException here means no characters remain, and the end-of-input token of kind 0
            // is returned.
            currentChar = inputStream.BeginToken();
        } catch (IOException e) {
            matchedKind = 0;
            return jjFillToken();
        }

        matchedKind = 0x7fffffff;
        matchPosition = 0;
        curPos = jjMoveStringLiteralDfa0_0();
        if (matchedKind != 0x7fffffff) {
            // Pushes back the characters read beyond the match. For example, curPos 4 with
            // matchPosition 1 backs up 2, so the next token begins right after the second
            // character.
            if (matchPosition + 1 < curPos) {
                inputStream.backup(curPos - matchPosition - 1);
            }
            return jjFillToken();
        }
        int error_line = inputStream.getEndLine();
        int error_column = inputStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        // Probes one character ahead to learn whether the input has ended, which decides how the
        // error position is reported.
        try {
            inputStream.readChar();
            inputStream.backup(1);
        } catch (IOException e1) {
            EOFSeen = true;
            error_after = curPos <= 1 ? "" : inputStream.GetImage();
            // At end of input, the error position moves one past the last character, or to the
            // start of the next line after a line break.
            if (currentChar == '\n' || currentChar == '\r') {
                ++error_line;
                error_column = 0;
            } else {
                ++error_column;
            }
        }
        if (!EOFSeen) {
            inputStream.backup(1);
            error_after = curPos <= 1 ? "" : inputStream.GetImage();
        }
        throw new TokenMgrError(EOFSeen, lexState, error_line, error_column, error_after,
                currentChar, TokenMgrError.LEXICAL_ERROR);
    }
}
