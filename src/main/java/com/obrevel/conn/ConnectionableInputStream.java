/*
 * Wraps an input stream so that failures after the owning connection was stopped surface as
 * InterruptedIOException, letting readers tell a deliberate abort from a network error. Each
 * overridden method delegates to the inner stream and routes any exception through one converter.
 */
package com.obrevel.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 包装输入流，连接被主动中止时抛出InterruptedIOException
 */
public class ConnectionableInputStream extends InputStream {
    private Connectionable connectionable;
    private InputStream is;

    /**
     * The connection may be null, and then no stop check is made.
     */
    public ConnectionableInputStream(Connectionable connectionable, InputStream is) {
        this.connectionable = connectionable;
        this.is = is;
    }

    /**
     * Always throws. An InterruptedIOException passes through unchanged, and a stopped connection
     * turns any other failure into a fresh InterruptedIOException without the original message.
     * Otherwise a non-IO exception, such as a runtime one, is rewrapped as an IOException with its
     * message, and an IOException is rethrown as it is.
     */
    private void throwIfIOInterrupted(Exception e) throws IOException {
        if (!(e instanceof InterruptedIOException)) {
            if (connectionable != null && connectionable.isStop()) {
                throw new InterruptedIOException();
            }
            if (!(e instanceof IOException)) {
                throw new IOException(e.getMessage());
            }
        }
        throw (IOException) e;
    }

    @Override
    public int available() throws IOException {
        try {
            return is.available();
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
        // Never reached, because the converter always throws; Java requires the method to end in a
        // return or a throw.
        throw new java.lang.RuntimeException();
    }

    @Override
    public void close() throws IOException {
        try {
            is.close();
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
    }

    @Override
    public int read() throws IOException {
        try {
            return is.read();
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
        throw new java.lang.RuntimeException();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return is.read(buffer);
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
        throw new java.lang.RuntimeException();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return is.read(buffer, byteOffset, byteCount);
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
        throw new java.lang.RuntimeException();
    }

    @Override
    public void reset() throws IOException {
        try {
            is.reset();
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return is.skip(byteCount);
        } catch (Exception ex) {
            throwIfIOInterrupted(ex);
        }
        throw new java.lang.RuntimeException();
    }
}
