/*
 * A thread base class that runs the subclass's load and holds the connection resources that load
 * registers through the setters. Normal completion, close and interrupt all lead to close, which
 * sets the stop flag, aborts the request, and closes the connection, streams and response. Wrapped
 * streams poll isStop to tell such an abort from a network failure.
 */
package com.obrevel.conn;

import com.obrevel.common.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 数据加载线程，持有当前连接对象
 */
public abstract class LoadingThread extends Thread implements Connectionable {
	private URLConnection _connection;
	private InputStream _inputStream;
	private OutputStream _outputStream;
	private HttpUriRequest _request;
	private HttpResponse _response;

	/**
	 * Volatile, so a read on the loading thread sees a stop set from another thread.
	 */
	private volatile boolean _stop;// 停止标记

	protected abstract void load();

	@Override
	public synchronized void close() {
		this._stop = true;
		try {
			// Aborting cancels the request's execution. The request field is not cleared
			// afterwards, so a repeated close skips it through isAborted.
			if (_request != null && !_request.isAborted()) {
				_request.abort();
			}
		} catch (Exception e) {
		}
		Tools.close(_connection);
		Tools.close(_inputStream);
		Tools.close(_outputStream);
		Tools.close(_response);
		_connection = null;
		_inputStream = null;
		_outputStream = null;
		_response = null;
	}

	/**
	 * 当前连接是否已经被中止
	 * 
	 * @return
	 */
	@Override
	public boolean isStop() {
		return _stop;
	}

	/**
	 * 获取当前URLConnection连接
	 * 
	 * @return
	 */
	@Override
	public URLConnection getConnection() {
		return _connection;
	}

	/**
	 * 获取当前InputStream连接
	 * 
	 * @return
	 */
	@Override
	public InputStream getInputStream() {
		return _inputStream;
	}

	/**
	 * 获取当前OutputStream连接
	 * 
	 * @return
	 */
	@Override
	public OutputStream getOutputStream() {
		return _outputStream;
	}

	/**
	 * 获取当前HTTP响应对象
	 * 
	 * @return
	 */
	public HttpResponse getResponse() {
		return _response;
	}

	/**
	 * 中止当前程序响应
	 * 
	 * @see java.lang.Thread#interrupt()
	 */
	@Override
	public void interrupt() {
		interrupt(true);
	}

	public synchronized void interrupt(boolean isInterrupt) {
		this._stop = true;
		try {
			// Only a live thread is interrupted, but close runs either way.
			if (this.isAlive()) {
				super.interrupt();
			}
		} catch (Exception e) {
		}
		close();
	}

	@Override
	public void run() {
		try {
			load();
		} finally {
			close();
		}
	}

	/**
	 * 配置URLConnection连接
	 * 
	 * @param connection
	 */
	@Override
	public void setConnection(URLConnection connection) {
		this._connection = connection;
	}

	/**
	 * 配置InputStream连接
	 * 
	 * @param inputStream
	 */
	@Override
	public void setInputStream(InputStream inputStream) {
		this._inputStream = inputStream;
	}

	/**
	 * 配置OutputStream连接
	 * 
	 * @param outputStream
	 */
	@Override
	public void setOutputStream(OutputStream outputStream) {
		this._outputStream = outputStream;
	}

	/**
	 * 配置当前HTTP请求
	 * 
	 * @param request
	 */
	@Override
	public void setRequest(HttpUriRequest request) {
		this._request = request;
	}

	/**
	 * 配置当前响应对象
	 * 
	 * @param response
	 */
	@Override
	public void setResponse(HttpResponse response) {
		// Replacing a response first consumes the old entity's content, while setting the same
		// object again does nothing extra.
		if (_response != null && _response != response) {
			try {
				HttpEntity entity = _response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this._response = response;
	}

	/**
	 * @param stop
	 */
	public void setStop(boolean stop) {
		this._stop = stop;
	}

}
