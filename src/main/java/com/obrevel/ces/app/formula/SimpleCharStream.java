/*
 * Buffers characters from a Reader and records the line and column of each buffered character, so
 * the token manager can read ahead, back up, and ask where a token starts and ends. The buffer is
 * circular: BeginToken marks tokenBegin, readChar appends or replays characters at bufpos, and
 * backup moves bufpos back while counting the characters to replay in pendingBackup. When the
 * buffer fills, readChar wraps to the start or grows the buffer by 2048 so the current token's
 * characters are not overwritten. bufLine and bufColumn run parallel to buffer and are written
 * only when a character is first read.
 */
package com.obrevel.ces.app.formula;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class SimpleCharStream {
    /**
     * Current capacity of buffer, bufLine and bufColumn; ExpandBuff grows it by 2048.
     */
    int bufferSize;
    /**
     * Limit up to which the next read may fill; after wrapping it is held at tokenBegin so refills
     * stop before the token's first character.
     */
    int available;
    /**
     * Index of the current token's first character, or -1 while BeginToken reads it.
     */
    int tokenBegin;
    /**
     * Index of the last character returned, or -1 before the first read.
     */
    public int bufpos = -1;
    protected int column = 0;
    protected int line = 1;
    protected boolean prevCharIsCR = false;
    protected boolean prevCharIsLF = false;
    protected Reader inputReader;
    protected char[] buffer;
    /**
     * End of the filled region; readChar reads more input once bufpos reaches it.
     */
    protected int bufLen;
    protected int[] bufLine;
    protected int[] bufColumn;
    protected int tabSize = 8;
    /**
     * Characters backed up and not yet read again; readChar serves these from the buffer without
     * touching the reader or the line and column counters.
     */
    protected int pendingBackup = 0;
    public static final boolean staticFlag = false;

    public SimpleCharStream(InputStream stream) {
        this(stream, 1, 1, 4096);
    }

    public SimpleCharStream(InputStream stream, int startLine, int startColumn) {
        this(stream, startLine, startColumn, 4096);
    }

    /**
     * Returns the next character, replaying backed-up characters first and otherwise reading more
     * input once bufpos passes bufLen. It throws IOException at end of input and leaves bufpos on
     * the last character returned.
     */
    public char readChar() throws IOException {
        char ch;

        if (pendingBackup > 0) {
            pendingBackup--;
            // Replayed characters follow circular order, wrapping from the end of the buffer to
            // index 0.
            if (++bufpos == bufferSize) {
                bufpos = 0;
            }
            return buffer[bufpos];
        }
        if (++bufpos >= bufLen) {
            // The filled region is used up, so this picks where the next read may write. With
            // bufferSize 4096, a full buffer with tokenBegin 3000 wraps to index 0 and allows
            // writes up to index 3000; with tokenBegin 100 there is too little room before the
            // token, so the buffer grows instead.
            if (bufLen == available) {
                if (available == bufferSize) {
                    if (tokenBegin > 2048) {
                        bufLen = 0;
                        bufpos = 0;
                        available = tokenBegin;
                    } else if (tokenBegin < 0) {
                        bufLen = 0;
                        bufpos = 0;
                    } else {
                        ExpandBuff(false);
                    }
                } else if (available > tokenBegin) {
                    available = bufferSize;
                } else if (tokenBegin - available < 2048) {
                    ExpandBuff(true);
                } else {
                    available = tokenBegin;
                }
            }

            try {
                int i;
                // read returns -1 at end of input; the reader is then closed and end of input is
                // reported as IOException, like any read failure.
                if ((i = inputReader.read(buffer, bufLen, available - bufLen)) == -1) {
                    inputReader.close();
                    throw new IOException();
                } else {
                    bufLen += i;
                }
            } catch (IOException e) {
                // Undoes the increment so bufpos stays on the last character returned, and
                // backup(0) maps -1 to the buffer's last index. If BeginToken was reading,
                // tokenBegin takes that position so the begin-line and begin-column lookups stay
                // in range.
                --bufpos;
                backup(0);
                if (tokenBegin == -1) {
                    tokenBegin = bufpos;
                }
                throw e;
            }
        }

        ch = buffer[bufpos];

        // Only freshly read characters update the counters; replayed ones keep the values stored
        // when they were first read.
        UpdateLineColumn(ch);

        return ch;
    }

    /** Refills the buffer, growing or wrapping it around when needed. */
    private void FillBuff() throws IOException {
        if (bufLen == available) {
            if (available == bufferSize) {
                if (tokenBegin > 2048) {
                    bufLen = 0;
                    bufpos = 0;
                    available = tokenBegin;
                } else if (tokenBegin < 0) {
                    bufLen = 0;
                    bufpos = 0;
                } else {
                    ExpandBuff(false);
                }
            } else if (available > tokenBegin) {
                available = bufferSize;
            } else if (tokenBegin - available < 2048) {
                ExpandBuff(true);
            } else {
                available = tokenBegin;
            }
        }

        try {
            int i;
            if ((i = inputReader.read(buffer, bufLen, available - bufLen)) == -1) {
                inputReader.close();
                throw new IOException();
            } else {
                bufLen += i;
            }
        } catch (IOException e) {
            --bufpos;
            backup(0);
            if (tokenBegin == -1) {
                tokenBegin = bufpos;
            }
            throw e;
        }
    }

    /** Get token end column number. */
    public int getEndColumn() {
        // Reads the position of the last character returned, which is the token's end once any
        // surplus characters have been backed up.
        return bufColumn[bufpos];
    }

    /** Get token end line number. */
    public int getEndLine() {
        return bufLine[bufpos];
    }

    /** Get the column of the current character. */
    public int getColumn() {
        return bufColumn[bufpos];
    }

    /** Get the line of the current character. */
    public int getLine() {
        return bufLine[bufpos];
    }

    /** Get token beginning column number. */
    public int getBeginColumn() {
        return bufColumn[tokenBegin];
    }

    /** Get token beginning line number. */
    public int getBeginLine() {
        return bufLine[tokenBegin];
    }

    /** Backup a number of characters. */
    public void backup(int amount) {
        // Moving back past index 0 wraps to the end of the buffer; only characters still held in
        // the buffer can be replayed this way.
        pendingBackup += amount;
        if ((bufpos -= amount) < 0) {
            bufpos += bufferSize;
        }
    }

    /** Begin. */
    public char BeginToken() throws IOException {
        // A tokenBegin of -1 during this read lets the refill logic wrap without keeping old data,
        // and lets an end-of-input failure set tokenBegin.
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = bufpos;
        return c;
    }

    /**
     * A line break takes effect on the character after it, so the break itself is recorded at the
     * end of its own line, and a CR followed by an LF counts as one break.
     */
    private void UpdateLineColumn(char c) {
        column++;

        if (prevCharIsLF) {
            prevCharIsLF = false;
            column = 1;
            line++;
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                column = 1;
                line++;
            }
        }

        switch (c) {
        case '\r':
            prevCharIsCR = true;
            break;
        case '\n':
            prevCharIsLF = true;
            break;
        case '\t':
            // Moves to the next multiple of tabSize. With tabSize 8 and the previous character at
            // column 3, column becomes 4, then 3, then 3 + 5 = 8.
            column--;
            column += tabSize - column % tabSize;
            break;
        default:
            break;
        }

        bufLine[bufpos] = line;
        bufColumn[bufpos] = column;
    }

    /**
     * Renumbers the current token's characters, including those backed up, so the token starts at
     * newLine and newCol. Characters on the token's first line keep their column spacing from
     * newCol, each later line change in the buffer increments the line number, and line and column
     * then continue from the last character renumbered.
     */
    public void adjustBeginLineColumn(int newLine, int newCol) {
        int start = tokenBegin;
        int len;

        // len counts from tokenBegin through bufpos plus any pending backups, and allows for a
        // token that wraps past the buffer end.
        if (bufpos >= tokenBegin) {
            len = bufpos - tokenBegin + pendingBackup + 1;
        } else {
            len = bufferSize - tokenBegin + bufpos + 1 + pendingBackup;
        }

        int i = 0;
        int j = 0;
        int nextColDiff;
        int columnDiff = 0;

        while (i < len &&
                bufLine[j = start % bufferSize] == bufLine[++start % bufferSize]) {
            bufLine[j] = newLine;
            nextColDiff = columnDiff + bufColumn[start % bufferSize] - bufColumn[j];
            bufColumn[j] = newCol + columnDiff;
            columnDiff = nextColDiff;
            i++;
        }

        if (i < len) {
            bufLine[j] = newLine++;
            bufColumn[j] = newCol + columnDiff;

            while (i++ < len) {
                if (bufLine[j = start % bufferSize] != bufLine[++start % bufferSize]) {
                bufLine[j] = newLine++;
                } else {
                bufLine[j] = newLine;
                }
            }
        }

        line = bufLine[j];
        column = bufColumn[j];
    }

    public SimpleCharStream(InputStream dstream, int startLine, int startColumn, int bufferSize) {
        // The InputStreamReader uses the platform default charset.
        this(new InputStreamReader(dstream), startLine, startColumn, bufferSize);
    }

    public SimpleCharStream(InputStream dstream, String encoding) throws UnsupportedEncodingException {
        this(dstream, encoding, 1, 1, 4096);
    }

    public SimpleCharStream(InputStream dstream, String encoding, int startLine, int startColumn) throws UnsupportedEncodingException {
        this(dstream, encoding, startLine, startColumn, 4096);
    }

    public SimpleCharStream(InputStream dstream, String encoding, int startLine, int startColumn, int bufferSize) throws UnsupportedEncodingException {
        // A null encoding falls back to the platform default charset.
        this(encoding == null ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startLine, startColumn, bufferSize);
    }

    /**
     * Constructor.
     **/
    public SimpleCharStream(Reader isr) {
        this(isr, 1, 1, 4096);
    }

    /**
     * Constructor.
     **/
    public SimpleCharStream(Reader isr, int startLine, int colNumber) {
        this(isr, startLine, colNumber, 4096);
    }

    /**
     * Constructor.
     **/
    public SimpleCharStream(Reader isr, int startLine, int colNumber, int bufferSize) {
        inputReader = isr;
        line = startLine;
        // One less than the start column, because readChar increments column before recording it.
        column = colNumber - 1;

        this.bufferSize = bufferSize;
        available = this.bufferSize;
        buffer = new char[this.bufferSize];
        bufLine = new int[this.bufferSize];
        bufColumn = new int[this.bufferSize];
    }

    /**
     * Allocates arrays 2048 larger and copies from tokenBegin so the token starts at index 0. With
     * wrapAround, the tail from tokenBegin to the end is copied first, then the head up to bufpos.
     * bufpos and bufLen shift to match: for example, bufferSize 4096, tokenBegin 4000 and bufpos
     * 50 give bufpos 146.
     */
    private void ExpandBuff(boolean wrapAround) {
        char[] newbuffer = new char[bufferSize + 2048];
        int[] newbufline = new int[bufferSize + 2048];
        int[] newbufcolumn = new int[bufferSize + 2048];

        try {
            if (wrapAround) {

                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufferSize - tokenBegin);
                System.arraycopy(buffer, 0, newbuffer, bufferSize - tokenBegin, bufpos);
                buffer = newbuffer;

                System.arraycopy(bufLine, tokenBegin, newbufline, 0, bufferSize - tokenBegin);
                System.arraycopy(bufLine, 0, newbufline, bufferSize - tokenBegin, bufpos);
                bufLine = newbufline;

                System.arraycopy(bufColumn, tokenBegin, newbufcolumn, 0, bufferSize - tokenBegin);
                System.arraycopy(bufColumn, 0, newbufcolumn, bufferSize - tokenBegin, bufpos);
                bufColumn = newbufcolumn;

                bufLen = (bufpos += bufferSize - tokenBegin);
            } else {

                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufferSize - tokenBegin);
                buffer = newbuffer;

                System.arraycopy(bufLine, tokenBegin, newbufline, 0, bufferSize - tokenBegin);
                bufLine = newbufline;

                System.arraycopy(bufColumn, tokenBegin, newbufcolumn, 0, bufferSize - tokenBegin);
                bufColumn = newbufcolumn;

                bufLen = (bufpos -= tokenBegin);
            }
        } catch (Throwable t) {
            // Any failure during copying is rethrown as an Error that carries only the original
            // message.
            throw new Error(t.getMessage());
        }

        bufferSize += 2048;
        available = bufferSize;
        tokenBegin = 0;
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream) {
        ReInit(dstream, 1, 1, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream, int startLine, int startColumn) {
        ReInit(dstream, startLine, startColumn, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream, int startLine, int startColumn, int bufferSize) {
        ReInit(new InputStreamReader(dstream), startLine, startColumn, bufferSize);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream, String encoding) throws UnsupportedEncodingException {
        ReInit(dstream, encoding, 1, 1, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream, String encoding, int startLine, int startColumn) throws UnsupportedEncodingException {
        ReInit(dstream, encoding, startLine, startColumn, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(InputStream dstream, String encoding, int startLine, int startColumn, int bufferSize) throws UnsupportedEncodingException {
        ReInit(encoding == null ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startLine, startColumn, bufferSize);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(Reader return_to_reader) {
        ReInit(return_to_reader, 1, 1, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(Reader return_to_reader, int startLine, int startColumn) {
        ReInit(return_to_reader, startLine, startColumn, 4096);
    }

    /**
     * Reinitialise.
     */
    public void ReInit(Reader return_to_reader, int startLine, int startColumn, int bufferSize) {
        inputReader = return_to_reader;
        line = startLine;
        column = startColumn - 1;

        // Arrays are reused when the size matches, and their old contents are overwritten as new
        // input is read.
        if (buffer == null || bufferSize != buffer.length) {
            this.bufferSize = bufferSize;
            available = this.bufferSize;
            buffer = new char[this.bufferSize];
            bufLine = new int[this.bufferSize];
            bufColumn = new int[this.bufferSize];
        }
        prevCharIsLF = prevCharIsCR = false;
        tokenBegin = bufLen = 0;
        pendingBackup = bufLen = 0;
        bufpos = -1;
    }

    /** Get token literal value. */
    public String GetImage() {
        // A token that wraps is joined from the part up to the buffer end and the part starting at
        // index 0.
        if (bufpos >= tokenBegin) {
        return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
        } else {
        return new String(buffer, tokenBegin, bufferSize - tokenBegin) +
                new String(buffer, 0, bufpos + 1);
        }
    }

    /** Get the suffix. */
    public char[] GetSuffix(int len) {
        // Returns the last len characters ending at bufpos, taking the front part from the end of
        // the buffer when they wrap. For example, bufpos 1 and len 4 copies two characters from
        // the buffer's end, then indexes 0 and 1.
        char[] ret = new char[len];

        if (bufpos + 1 >= len) {
            System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
        } else {
            System.arraycopy(buffer, bufferSize - (len - bufpos - 1), ret, 0, len -
                bufpos - 1);
            System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
        }

        return ret;
    }

    /** Done. */
    public void Done() {
        // Releases the arrays, so the stream cannot be read again until a ReInit allocates new
        // ones.
        buffer = null;
        bufLine = null;
        bufColumn = null;
    }
}
