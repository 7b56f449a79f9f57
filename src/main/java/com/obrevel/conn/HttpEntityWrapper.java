/*
 * Decorates an HttpEntity so that its content stream is a ConnectionableInputStream bound to a
 * connection, while every other call goes straight to the wrapped entity.
 */
package com.obrevel.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 包装HttpEntity，内容流在连接中止时抛出InterruptedIOException
 */
public class HttpEntityWrapper implements HttpEntity {
    private Connectionable connectionable;
    private InputStream content;
    private boolean contentOpened;
    protected HttpEntity wrappedEntity;

    /**
     * A null connection is accepted, and the content wrapper then never reports a stop.
     */
    public HttpEntityWrapper(HttpEntity httpEntity, Connectionable con) {
        if (httpEntity == null) {
            throw new IllegalArgumentException("wrapped entity must not be null");
        }
        this.wrappedEntity = httpEntity;
        this.connectionable = con;
    }

    @Override
    public void consumeContent() throws IOException {
        this.wrappedEntity.consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException {
        // The stream is wrapped only once and cached. Later calls from any thread get the same
        // wrapper, or null again if the wrapped entity had no content.
        synchronized(this) {
            if (this.contentOpened) {
                return this.content;
            } else {
                this.contentOpened = true;
                InputStream wrappedContent = this.wrappedEntity.getContent();
                this.content = (wrappedContent == null ? null : new ConnectionableInputStream(this.connectionable, wrappedContent));
                return this.content;
            }
        }
    }

    @Override
    public Header getContentEncoding() {
        return this.wrappedEntity.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        return this.wrappedEntity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return this.wrappedEntity.getContentType();
    }

    @Override
    public boolean isChunked() {
        return this.wrappedEntity.isChunked();
    }

    @Override
    public boolean isRepeatable() {
        return this.wrappedEntity.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return this.wrappedEntity.isStreaming();
    }

    /**
     * Also delegates directly, bypassing the wrapped content stream and its stop check.
     */
    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        this.wrappedEntity.writeTo(outStream);
    }
}
