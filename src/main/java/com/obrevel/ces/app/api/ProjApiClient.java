/*
 * Fetches paged lists of party organisations and of projects from the server. Both public methods
 * build a UTF-8 form POST through the shared ApiClient and send it. They then pull-parse the UTF-8
 * XML reply, whose first element must be data. The three counters are collected as they appear,
 * and the method returns as soon as the projs element has been read. Server error elements and XML
 * parse failures become ApiException, while any other throwable, checked ones included, reaches
 * the caller unchanged through rethrow.
 */
package com.obrevel.ces.app.api;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.ProjResult;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.XmlUtils;
import com.obrevel.conn.Connectionable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 党组织API Client
 *
 */
class ProjApiClient {
	/**
	 * Builds posts from the context and executes them; every request of this class goes through
	 * it, and it is set once by the constructor.
	 */
	ApiClient apiClient;

	ProjApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}
	
	private HttpPost createHttpPost(AcegContext context, String url) {
		return apiClient.createPost(context, url);
	}
	
	/**
	 * Delegates to executeOrThrow; an IOException raised there is not caught in this class but
	 * passes to the caller through the outer catch and rethrow.
	 */
	private HttpResponse executeRequest(HttpUriRequest httpRequest, Connectionable connectionable) throws java.io.IOException {
		return apiClient.executeOrThrow(httpRequest, connectionable);
	}
	
	/**
	 * 获取党组织
	 *
	 */
	public ProjResult partyList(AcegContext context, String ssdw, String pbType, String djname, String djzt, int limit, final int start, Connectionable connectionable) {
		try {
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/proj/party_list.jsp");
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			nvpList.add(new BasicNameValuePair("ssdw", ssdw));
			// The caller's pbType is sent under the key djlb; all six fields are form-encoded as
			// UTF-8, with limit and start as decimal text.
			nvpList.add(new BasicNameValuePair("djlb", pbType));
			nvpList.add(new BasicNameValuePair("djname", djname));
			nvpList.add(new BasicNameValuePair("djzt", djzt));
			nvpList.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			nvpList.add(new BasicNameValuePair("start", Integer.toString(start)));			
			httpReq.setEntity(new UrlEncodedFormEntity(nvpList, "UTF-8"));
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				// Only a reply whose first element is data is parsed; anything else falls through
				// to the generic failure below.
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					int total = 0;
					int resultLimit = 0;
					int resultStart = 0;
					// total, limit and start must come before projs, because projs returns at
					// once: for <data><projs/><total>5</total></data> the result carries total 0.
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("total".equals(tag)) {
							total = NumberUtils.parseInt(parser.nextText());
						} else if ("limit".equals(tag)) {
							resultLimit = NumberUtils.parseInt(parser.nextText());
						} else if ("start".equals(tag)) {
							resultStart = NumberUtils.parseInt(parser.nextText());
						} else if ("projs".equals(tag)) {
							ProjResult result = new ProjResult();
							List<Map<String, String>> projList = new ArrayList<Map<String, String>>();
							// Each child of projs becomes one map from its child element names to
							// their texts; a repeated name keeps the last text.
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								Map<String, String> proj = new HashMap<String, String>();
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									proj.put(parser.getName(), parser.nextText());
								}
								projList.add(proj);
							}
							result.projs = projList;
							result.total = total;
							result.limit = resultLimit;
							result.start = resultStart;
							return result;
						} else if ("error".equals(tag)) {
							// A server-side error element stops parsing, and its text becomes the
							// exception message.
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
				}
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				// Runs on every exit, including the return inside the loop; a failure to close is
				// swallowed so it cannot replace the result or the first exception.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
			}
			
			// Reached when the root is not data or data ends without a projs element.
			throw new ApiException("获取党组织数据失败");
		} catch (Throwable t) {
			// ApiException, IOException and any other throwable propagate unchanged; the throw
			// keyword only tells the compiler the method ends here.
			throw rethrow(t);
		}
	}
	
	/**
	 * 获取项目
	 *
	 */
	public ProjResult projectList(AcegContext context, String ssdw, String pType, String pName, String pSta, int limit, final int start, Connectionable connectionable) {
		try {
			// Same request and parse sequence as partyList but against proj_list.jsp, with project
			// type, name and status sent as xmlb, pname and xmzt.
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/proj/proj_list.jsp");
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			nvpList.add(new BasicNameValuePair("ssdw", ssdw));
			nvpList.add(new BasicNameValuePair("xmlb", pType));
			nvpList.add(new BasicNameValuePair("pname", pName));
			nvpList.add(new BasicNameValuePair("xmzt", pSta));
			nvpList.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			nvpList.add(new BasicNameValuePair("start", Integer.toString(start)));			
			httpReq.setEntity(new UrlEncodedFormEntity(nvpList, "UTF-8"));
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					int total = 0;
					int resultLimit = 0;
					int resultStart = 0;
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("total".equals(tag)) {
							total = NumberUtils.parseInt(parser.nextText());
						} else if ("limit".equals(tag)) {
							resultLimit = NumberUtils.parseInt(parser.nextText());
						} else if ("start".equals(tag)) {
							resultStart = NumberUtils.parseInt(parser.nextText());
						} else if ("projs".equals(tag)) {
							ProjResult result = new ProjResult();
							List<Map<String, String>> projList = new ArrayList<Map<String, String>>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								Map<String, String> proj = new HashMap<String, String>();
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									proj.put(parser.getName(), parser.nextText());
								}
								projList.add(proj);
							}
							result.projs = projList;
							result.total = total;
							result.limit = resultLimit;
							result.start = resultStart;
							return result;
						} else if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
				}
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
			}
			
			throw new ApiException("获取项目数据失败");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is demanded; the
		// cast is erased, so the original throwable is thrown as is and the method never returns
		// normally.
		throw (T) thrown;
	}
}
