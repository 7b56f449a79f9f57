/*
 * Abstracts one in-flight HTTP load: the URL connection, streams, request and response it holds, a
 * close that releases them, and a stop flag. Stream wrappers poll that flag to tell a deliberate
 * abort from an ordinary I/O failure.
 */
package com.obrevel.conn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP连接抽象对象
 */
public interface Connectionable {
    void close();

    URLConnection getConnection();

    InputStream getInputStream();

    OutputStream getOutputStream();

    boolean isStop();

    void setConnection(URLConnection connection);

    void setInputStream(InputStream inputStream);

    void setOutputStream(OutputStream outputStream);

    void setRequest(HttpUriRequest request);

    void setResponse(HttpResponse response);
}
