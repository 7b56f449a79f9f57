/*
 * Singleton Android client for the server's JSP endpoints. Each public request method builds an
 * HttpPost through createPost, sends form fields, query-string values or multipart parts through
 * executeOrThrow with the caller's Connectionable, and turns the reply into maps, lists, model
 * objects, JSON or plain strings. Most replies are XML read with a pull parser that expects a root
 * data element, turns an error child into an ApiException carrying its text, and skips tags it
 * does not know. Several login-style replies also pass the data element to tryStartService, which
 * updates centerPhone and starts an external service. Staff, mobile-user and project calls are
 * forwarded to helper clients that hold this instance, and mode task details pull a form image
 * through a lazily created ModeDB cache.
 */
package com.obrevel.ces.app.api;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.AcegConstants;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.AbstractTaskDetail;
import com.obrevel.ces.app.model.AddressListResult;
import com.obrevel.ces.app.model.DocumentDetail;
import com.obrevel.ces.app.model.MobileUserResult;
import com.obrevel.ces.app.model.ModeImage;
import com.obrevel.ces.app.model.ModeTaskDetail;
import com.obrevel.ces.app.model.NewRequests;
import com.obrevel.ces.app.model.ProjResult;
import com.obrevel.ces.app.model.Reports;
import com.obrevel.ces.app.model.StaffBasicInfo;
import com.obrevel.ces.app.model.StaffPrivateInfo;
import com.obrevel.ces.app.model.StaffResumeInfo;
import com.obrevel.ces.app.model.StaffSubordinate;
import com.obrevel.ces.app.model.StaffUserResult;
import com.obrevel.ces.app.model.TaskDetail;
import com.obrevel.ces.app.model.WorkflowChart;
import com.obrevel.ces.app.model.WorkflowStatus;
import com.obrevel.common.Base64;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Tools;
import com.obrevel.common.XmlUtils;
import com.obrevel.conn.Connectionable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApiClient extends BaseApiClient {
	/**
	 * Content provider URI that login queries for the latest location row; its authority is the
	 * same string as the package that tryStartService sets on its intent.
	 */
	public static final String CONTENT_LOCATION_URI = "content://com.obrevel.ces.deamon/location";
	
	/**
	 * Created eagerly when the class is initialised and returned by getApiClient; with the private
	 * constructor, no other instance can be made from outside the class.
	 */
	protected static ApiClient instance = new ApiClient();
	
	/**
	 * Delegate for the staff* methods. It receives this object while the singleton's field
	 * initialisers are still running, so any field declared below it is still unset if the
	 * delegate's constructor reads it.
	 */
	protected StaffApiClient staffApi = new StaffApiClient(this);
	
	/**
	 * Delegate for changeMobileUserStatus and mobileUserList; it is built with this client in the
	 * same way as staffApi.
	 */
	protected MobileUserApiClient mobileUserApi = new MobileUserApiClient(this);
	
	/**
	 * Delegate for partyList and projectList; it is built with this client in the same way as
	 * staffApi.
	 */
	protected ProjApiClient projApi = new ProjApiClient(this);
	
	private String centerPhone;// 这个字段记录登录或者检查版本时服务器发回来的center_phone
	/**
	 * Image cache used only by getTaskDetail. It stays null until the first mode task detail
	 * arrives and is then created once, under the instance lock.
	 */
	private ModeDB modeDB;
	
	/**
	 * Private so that the eager instance stays the only ApiClient; callers obtain it through
	 * getApiClient.
	 */
	private ApiClient() {};

	/**
	 * Shared list fetch behind getTasks and getNotices. It posts action and params to
	 * synchronizeData.jsp and returns a list with one map per item element. Each map holds child
	 * tag names mapped to their text.
	 */
	private List _getTaskOrNoticeList(final AcegContext context, String action,
			Map params, Connectionable conn)
	{
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/synchronizeData.jsp";
			HttpPost post = createPost(context, url);
					
			// action always comes first in the body, and each params entry is appended after it.
			// Keys and values must be Strings, or the casts throw ClassCastException, which the
			// outer catch rethrows unchanged.
			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("action", action));
			if (params != null) {
				for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					postData.add(new BasicNameValuePair((String)entry.getKey(),
							(String)entry.getValue()));
				}
			}
			// The form body is encoded as UTF-8 here, while the reply below is also decoded as
			// UTF-8.
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				// A root element other than data fails at once, and the parser position is
				// appended to the message to help locate the problem.
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("expectd an data document at"
							+ parser.getPositionDescription());
				}
				
				// got data, only the first child element is examined
				List list;
				// Only the first child of data decides the outcome. error throws its text and list
				// yields the result. Any other tag is skipped, and the method then falls through
				// to the empty-message ApiException. An empty data element also reaches that
				// exception.
				int nextTag = parser.nextTag();
				if (nextTag != XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if ("error".equals(tag)) {
						throw new ApiException(parser.nextText());
					} else if ("list".equals(tag)) {
						list = new ArrayList();
						// Reads list children until the list closes. Only item elements become
						// maps; any other child is skipped whole by XmlUtils.skipTagContent.
						for (;;) {
							nextTag = parser.nextTag();
							if (nextTag == XmlPullParser.END_TAG) {
								// got end tag: 
								break;
							}
							
							if ("item".equals(parser.getName())) {
								Map map = new HashMap();
								// Each child of item becomes one entry, keyed by its tag name. A
								// repeated tag overwrites the earlier value, and nextText requires
								// the child to hold only text. Example: an item with children id 7
								// and title A gives the map {id=7, title=A}.
								for (;;) {
									nextTag = parser.nextTag();
									if (nextTag == XmlPullParser.END_TAG) {
										// got end tag: 
										break;
									}
									
									// nextText leaves the parser on the child's end tag, so the
									// next nextTag moves on to the following sibling or to the
									// closing item tag.
									map.put(parser.getName(), parser.nextText());
								}
								
								list.add(map);
							} else {
								XmlUtils.skipTagContent(parser);
							}
						}
						
						return list;
					} else {
						XmlUtils.skipTagContent(parser);// skip unknown tag
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				// Malformed XML becomes an ApiException that carries the parser's message.
				throw new ApiException(e.getMessage());
			} finally {
				// Closing is best effort. An exception from close is swallowed, so it never
				// replaces the returned value or the exception already in flight.
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			// The catch also takes the ApiExceptions thrown above and rethrows each one as it is,
			// so callers see ApiException rather than a wrapper.
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * Returns the eagerly built instance. Class initialisation already makes its creation
	 * thread-safe, so no lazy check is needed.
	 */
	public static ApiClient getApiClient() {
		return instance;
	}

	/**
	 * Asks the server for the mode form image of modeid and nodeid, sending the cached lastModify
	 * so the server can answer 304. The reply is data holding img children, each with image
	 * (Base64), lastModify and respcode.
	 */
	private ModeImage getModeImage(AcegContext context, String modeid,
			String nodeid, Object lastModify, Connectionable conn)
	{
		try {
			HttpResponse resp;
			{
				// Values are concatenated into the query string without URL encoding, so ids must
				// already be URL-safe. A null lastModify goes through notNullValue first.
				final String url = AcegConfig.baseUrl + "/sofocus/getModeImage.jsp" 
					+ "?modeid=" + modeid 
					+ "&nodeid=" + nodeid
					+ "&lastModify=" + StringUtils.notNullValue(lastModify) ;
				HttpPost post = createPost(context, url);
				
				resp = executeOrThrow(post, conn);
			}
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// Unlike the first-child checks elsewhere, this loop keeps scanning data
					// children until an img meets the acceptance rule below.
					for (;;) {
						// trys tag
						int nextTag = parser.nextTag();
						if (nextTag == XmlPullParser.END_TAG) {
							// got end tag: 
							break;
						}
						
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("img".equals(tag)) {
							ModeImage modeImg = new ModeImage();
							for (;;) {
								nextTag = parser.nextTag();
								if (nextTag == XmlPullParser.END_TAG) {
									// got end tag: 
									break;
								}
								
								tag = parser.getName();
								if (("image").equals(tag)) {
									// Decoded with flags 0. If one img holds several image
									// children, the last one wins.
									byte[] img = Base64.decode(
											parser.nextText(),
											0);
									modeImg.bytes = img;
								} else if ("lastModify".equals(tag)) {
									modeImg.lastModify = parser.nextText();
								} else if ("respcode".equals(tag)) {
									modeImg.respcode = NumberUtils
											.parseInt(parser.nextText());
								} else {
									XmlUtils.skipTagContent(parser);
								}
							}
							
							// && binds tighter than ||, so an img is accepted when respcode is 304
							// regardless of its bytes, or when respcode is 200 and bytes are
							// present. Example: respcode 200 without an image child is passed
							// over, and scanning moves to the next img. If no img qualifies, the
							// method ends in ApiException("").
							if (modeImg.respcode == 304
									|| modeImg.respcode == 200
									&& modeImg.bytes != null) {
								return modeImg;
							}
						} else {
							XmlUtils.skipTagContent(parser);// skip unknown tag
						}
					}
				}
				
				// Reached when the root is not data, or when data closes without an accepted img.
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * back=true sends flag=drawback and false sends flag=retract; doDrawBack and doRetract call it
	 * with those values. It returns true unless the first child of data is error. A root other
	 * than data also returns true.
	 */
	private boolean retractOrDrawBack(AcegContext context, boolean back, String requestId, Connectionable conn)
	{
		try {
			// With no user info in the context, this map is empty, so userid is null and the URL
			// carries the text null.
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/wfFunctionManageLink.jsp"
				+ "?requestid=" + requestId
				+ "&userid=" + userInfo.get("userid")
				+ "&flag=" + (back ? "drawback" : "retract");

			HttpPost post = createPost(context, url);
					
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				// No specific success tag is required: only an error as the first child of data
				// counts as failure.
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// only the first child element is checked
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						}
					}
				}
				
				return true;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * Posts the caller's list plus src and isreject to workflowTipsinfo.jsp. Unlike the XML
	 * endpoints, any non-empty body is treated as an error message and thrown. An empty body means
	 * success.
	 */
	private boolean submitLog(AcegContext context, String src, String requestId,
			List postData, boolean reject, Connectionable conn)
	{
		try {
			// userid
			Map userInfo = getUserInfo(context);
			
			final String url = AcegConfig.baseUrl + "/sofocus/workflowTipsinfo.jsp" 
				+ "?requestid=" + requestId
				+ "&userid=" + userInfo.get("userid");
			
			HttpPost post = createPost(context, url);

			// These pairs are added to the caller's list in place. The extra list given to
			// doSubmit or doReject must therefore be mutable, and it grows by two pairs on each
			// call.
			postData.add(new BasicNameValuePair("src", src));// reject || submit
			postData.add(new BasicNameValuePair("isreject", reject ? "1" : "0"));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				// The whole body is read into memory and decoded as UTF-8 before the emptiness
				// check.
				String content = new String(Tools.streamToBytes(in), "utf-8");
				// Whitespace counts as content only as far as StringUtils.isNotEmpty treats it so;
				// whatever it accepts becomes the exception message verbatim.
				if (StringUtils.isNotEmpty(content)) {
					throw new ApiException(content);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
			
			return true;
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	
	/**
	 * Must run while the parser is still on the data start tag, because it reads that element's
	 * attributes. Every caller invokes it before the first nextTag on data. It starts the service
	 * on every call, even when the attributes are absent.
	 */
	private void tryStartService(AcegContext context, XmlPullParser parser) {
		// 读取服务器返回的属性
		String center_phone = parser.getAttributeValue(null, "");
		String pn_url = parser.getAttributeValue(null, "pn_url");
		String pn_port = parser.getAttributeValue(null, "pn_port");
		
		// The intent is aimed at one package through setPackage and started with
		// context.startService. The three attribute values travel as string extras.
		Intent intent = new Intent(AcegConstants.START_CES_DEAMON);
		intent.setPackage("com.obrevel.ces.deamon");
		// centerPhone changes only when a non-empty value arrives, so an earlier value survives
		// replies that lack it. The intent extra below still carries whatever was read, which may
		// be null.
		if (StringUtils.isNotEmpty(center_phone)) {
			centerPhone = center_phone;
		}
		intent.putExtra("center_phone", center_phone);
		intent.putExtra("pn_url", pn_url);
		intent.putExtra("pn_port", pn_port);
		// The service starts before the caller checks for an error child, so it is started even on
		// replies that then throw.
		context.startService(intent);
	}
	
	/**
	 * Shared by doDelete, doReject, doSave_n and doSubmit. src selects the operation in the query
	 * string, and postData is sent unchanged as the form body. The method returns true unless the
	 * first child of data is error.
	 */
	private boolean workFlowHandler(AcegContext context, String src,
			String requestId, List postData, Connectionable conn)
	{
		try {
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/workFlowHandler.jsp"
				+ "?requestid=" + requestId
				+ "&userid=" + userInfo.get("userid")
				+ "&src=" + src;
			HttpPost post = createPost(context, url);

			// postData is used as given; unlike submitLog, nothing is added to the caller's list
			// here.
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// only the first child element is checked
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						}
					}
				}
				
				return true;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * Never returns null. A context without user info yields the immutable empty map, so
	 * get("userid") gives null and string concatenation writes null into URLs. Callers must not
	 * put entries into the result. The method is final, so subclasses cannot change this rule.
	 */
	@Override
	protected final Map getUserInfo(AcegContext context) {

		Map userinfo = context.getUserInfo();
		// Collections.EMPTY_MAP is shared, so returning it avoids allocating a new map on each
		// call.
		if (userinfo == null) {
			return Collections.EMPTY_MAP;
		}
		
		return userinfo;
	}
	
	/**
	 * Pages through address entries. type, condition, limit and start are sent as form fields, and
	 * the reply's total, limit and start tags are copied into the result along with the list.
	 */
	public AddressListResult addressList(AcegContext context, String type,
			String condition, int limit, int start, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/addresslist/hrmresource_list.jsp";
			HttpPost post = createPost(context, url);
					
			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("type", type));
			postData.add(new BasicNameValuePair("condition", condition));
			postData.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			postData.add(new BasicNameValuePair("start", Integer.toString(start)));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					List list;
					// These values count only if their tags come before list, because the method
					// returns as soon as list closes. Example: total 42, limit 20, start 0
					// followed by list gives a result of 42/20/0, but a total placed after list is
					// never read. Missing tags leave 0.
					int total = 0;
					int resultLimit = 0;
					int resultStart = 0;
					for (;;) {
						// trys tag
						int nextTag = parser.nextTag();
						if (nextTag == XmlPullParser.END_TAG) {
							// got end tag: 
							break;
						}
						
						String tag = parser.getName();
						
						if ("total".equals(tag)) {
							// got total tag
							total = NumberUtils.parseInt(parser.nextText());
						} else if ("limit".equals(tag)) {
							// got limit tag
							resultLimit = NumberUtils.parseInt(parser.nextText());
						} else if ("start".equals(tag)) {
							// got start tag
							resultStart = NumberUtils.parseInt(parser.nextText());
						} else if ("list".equals(tag)) {
							AddressListResult result = new AddressListResult();
							list = new ArrayList();
							// Every child of list is treated as an entry, whatever its tag name,
							// unlike _getTaskOrNoticeList, which keeps only item elements.
							for (;;) {
								nextTag = parser.nextTag();
								if (nextTag == XmlPullParser.END_TAG) {
									// got end tag: 
									break;
								}
								
								// Each grandchild becomes a name-to-text pair; a repeated name
								// overwrites the earlier value.
								Map map = new HashMap();
								for (;;) {
									nextTag = parser.nextTag();
									if (nextTag == XmlPullParser.END_TAG) {
										// got end tag: 
										break;
									}
									
									map.put(parser.getName(), parser.nextText());
								}
								
								list.add(map);
							}
							
							result.list = list;
							result.total = total;
							result.limit = resultLimit;
							result.start = resultStart;
							
							return result;
						} else if ("error".equals(tag)) {
							// An error tag throws only if it appears before list; after list has
							// been read, the method has already returned.
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);// skip unknown tag
						}
					}
				}
				
				// Reached when the root is not data, or when data closes without any list.
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Forwards to mobileUserApi.updateUserStatus with the same arguments and returns its string.
	 */
	public String changeMobileUserStatus(AcegContext context, String flg,
			String muid, String status, String loginid, Connectionable conn) {
		return mobileUserApi.updateUserStatus(context, flg, muid, status, loginid, conn);
	}

	/**
	 * Sends the version header and reports problems only by throwing. If the first child of data
	 * is not error, or data is empty, the call returns normally. A root other than data throws
	 * with the parser position.
	 */
	public void checkVersion(AcegContext context, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/checkVersion.jsp";

			HttpPost post = createPost(context, url);
			// The version header is added here, in login and in retrieveUserName, and by none of
			// the other requests in this class.
			addVersionHeader(context, post);
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("expectd an data document at"
							+ parser.getPositionDescription());
				}
				
				// got data
				tryStartService(context, parser);
				// Only the first child is looked at; anything other than error is skipped and the
				// call ends there.
				int nextTag = parser.nextTag();
				if (nextTag != XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if ("error".equals(tag)) {
						throw new ApiException(parser.nextText());
					} else {
						XmlUtils.skipTagContent(parser);
					}
				}
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * replyId is sent as the form field docid. The method returns the text of a success child in
	 * first position; any other shape throws the empty-message ApiException.
	 */
	public String deleteReply(AcegContext context, String replyId, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/delReply.jsp";
			HttpPost post = createPost(context, url);
					
			List postData = new ArrayList();
			// Sent form-encoded in the body, not in the query string, so no manual escaping is
			// needed.
			postData.add(new BasicNameValuePair("docid", replyId));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Runs the delete operation through workFlowHandler; postData must hold whatever form fields
	 * the server expects.
	 */
	public boolean doDelete(AcegContext context, String requestId, List postData
			, Connectionable conn) {
		return workFlowHandler(context, "delete", requestId, postData, conn);
	}


	/**
	 * Runs the drawback flag through retractOrDrawBack.
	 */
	public boolean doDrawBack(AcegContext context, String requestId, Connectionable conn) {
		return retractOrDrawBack(context, true, requestId, conn);
	}

	/**
	 * Makes two requests in order. The log entry from extra is posted first, then the workflow
	 * reject. If the log post throws, the reject is never sent.
	 */
	public boolean doReject(AcegContext context, String requestId, List extra, List postData,
			Connectionable conn) {
		// The boolean from submitLog is ignored because it only ever returns true or throws.
		submitLog(context, "reject", requestId, extra, true, conn);
		return workFlowHandler(context, "reject", requestId, postData, conn);
	}

	/**
	 * Posts postData to requestRemarkOperation.jsp with src=save and isremark=1 fixed in the
	 * query. It returns true unless the first child of data is error.
	 */
	public boolean doRemark_n(AcegContext context, String requestId, List postData
			, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			// requestId and userid are concatenated without URL encoding.
			final String url = AcegConfig.baseUrl + "/sofocus/requestRemarkOperation.jsp"
				+ "?requestid=" + requestId
				+ "&userid=" + userInfo.get("userid")
				+ "&src=save&isremark=1";
			HttpPost post = createPost(context, url);

			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// only the first child element is checked
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						}
					}
				}
				
				return true;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Runs the retract flag through retractOrDrawBack.
	 */
	public boolean doRetract(AcegContext context, String requestId, Connectionable conn) {
		return retractOrDrawBack(context, false, requestId, conn);
	}

	/**
	 * Saves a review remark against a workflow log entry. The method returns true unless the first
	 * child of data is error.
	 */
	public boolean doReview(AcegContext context, String requestId,
			String workflowRequestLogId, String remarkType, String reviewRemark, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/remarkOperate.jsp?"
				+ "userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			// remarkType travels under the field name field5. totaldetail=0 and operate=save are
			// fixed values added below.
			postData.add(new BasicNameValuePair("field5", remarkType));
			postData.add(new BasicNameValuePair("remark", reviewRemark));
			postData.add(new BasicNameValuePair("requestid", requestId));
			postData.add(new BasicNameValuePair("workflowRequestLogId",
					workflowRequestLogId));
			postData.add(new BasicNameValuePair("totaldetail", "0"));
			postData.add(new BasicNameValuePair("operate", "save"));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// only the first child element is checked
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						}
					}
				}
				
				return true;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Runs the save operation through workFlowHandler.
	 */
	public boolean doSave_n(AcegContext context, String requestId, List postData
			, Connectionable conn) {
		return workFlowHandler(context, "save", requestId, postData, conn);
	}

	/**
	 * Mirrors doReject: the log entry from extra is posted with isreject 0, then the submit runs.
	 * A failure of the first request stops the second.
	 */
	public boolean doSubmit(AcegContext context, String requestId, List extra, List postData
			, Connectionable conn) {
		submitLog(context, "submit", requestId, extra, false, conn);
		return workFlowHandler(context, "submit", requestId, postData, conn);
	}

	/**
	 * query is appended verbatim after the question mark, so it must already be an encoded query
	 * string; only fieldvalue is form-encoded. The whole body comes back as UTF-8 text with no XML
	 * or error checks, so a server error page is returned as an ordinary string.
	 */
	public String fieldRelationRule(AcegContext context, String query, String fieldValue,
			Connectionable conn) {
		try {
			// This endpoint sits outside the /sofocus path that the other requests here use.
			final String url = AcegConfig.baseUrl
					+ "/workflow/request/WorkflowChangeShowAttrAjax.jsp?" + query;
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("fieldvalue", fieldValue));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				// Copies the body in 512-byte chunks until read returns -1; an empty body yields
				// an empty string.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int count;
				byte[] buf = new byte[512];
				while((count = in.read(buf)) != -1) {
					out.write(buf, 0, count);
				}
				
				return new String(out.toByteArray(), "utf-8");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Loads the flowchart of a request or workflow. Parsing of the whole reply, including any
	 * error handling, is left to WorkflowChart.createFromXml.
	 */
	public WorkflowChart flowchart(AcegContext context, String requestId,
			String workflowId, Connectionable conn) {
		try {
			// Null ids are passed through notNullValue before they reach the URL, unlike
			// flowchartH5Url, which concatenates them as given.
			requestId = StringUtils.notNullValue(requestId);
			workflowId = StringUtils.notNullValue(workflowId);
			
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/flowchart.jsp?requestid="
				+ requestId + "&workflowid=" + workflowId
				+ "&userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				// 创建实例化对象，用来解析XML文件
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// 读取的输入流，编码utf-8
				parser.setInput(new InputStreamReader(in, "utf-8"));
				
				// XmlPullParserException from the factory goes to the catch below; other failures
				// leave through rethrowUnchecked.
				return WorkflowChart.createFromXml(parser);
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Builds a URL only, with no request and no null handling, so a null id appears in it as the
	 * text null.
	 */
	public String flowchartH5Url(AcegContext context, String requestId,
			String workflowId) {
		return AcegConfig.baseUrl + "/sofocus/flowchart/workflowPicture.jsp?requestid="
			+ requestId + "&workflowid=" + workflowId;
	}

	/**
	 * Returns the last non-empty value that tryStartService has seen, or null if none has arrived
	 * yet.
	 */
	public String getCenterPhone() {
		return centerPhone;
	}

	/**
	 * Works like getNoticeDetail but adds isrequest=1 and requestid, so the document is fetched in
	 * the context of a workflow request.
	 */
	public DocumentDetail getDocumentDetail(AcegContext context, String docid,
			String requestId, Connectionable conn) {
		try {
			HttpResponse resp;
			{
				// userid
				Map userInfo = getUserInfo(context);

				final String url = AcegConfig.baseUrl + "/sofocus/noticeDetail.jsp"
					+ "?docid=" + docid 
					+ "&userid=" + userInfo.get("userid")
					+ "&isrequest=1&requestid=" + requestId;
				HttpPost post = createPost(context, url);
				
				resp = executeOrThrow(post, conn);
			}
			
			InputStream in = null;
			try {
				// The header is read before the body. If it is absent, the date logic is skipped
				// and useServerDate stays true.
				Header lastModify = resp.getLastHeader(new String(new byte[] {}));
				Date serverDate = null;
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				// handles Date
				boolean useServerDate = true;// 是否使用服务器时间
	            // A header value that DateUtils cannot parse is ignored. serverDate then stays
	            // null, and useServerDate stays true.
	            if (lastModify != null) {
		            try {
		                serverDate = DateUtils.parseDate(lastModify.getValue());
		            } catch (IllegalArgumentException ignore) {
		                ;
		            } catch (Exception ignore) {
		            	;
		            }
		            
	                // useServerDate turns false only when the header date in milliseconds is later
	                // than the limit returned by parseExpireDate. Example: a date of 2000 ms
	                // against a limit of 1000 gives false, while equal values keep it true.
	                if (serverDate != null) {
	                	long endDate = parseExpireDate(resp.getLastHeader(new String(new byte[] {})));
	                			
	                	Calendar cal = Calendar.getInstance();
	                	cal.setTime(serverDate);
	                	long timeDiff = cal.getTimeInMillis();
	                	if (timeDiff > endDate) {
	                		useServerDate = false;
	                	}
	                }
	            }
	            
				// ModelFactory builds the DocumentDetail from the rest of the XML, guided by the
				// flag.
				return ModelFactory.parseDocumentDetail(parser, useServerDate);
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * 构造加密下载地址
	 */
	public String getFullAttachmentUrl(final AcegContext context, String query)
			throws ApiException {
		// Builds a download URL without contacting the server. The URL is the query, then the hex
		// of a fresh DES key, then the hex of the device id encrypted with that key under
		// DES/ECB/PKCS5Padding, then &USID= and the user id. The hex runs follow query directly,
		// with no separator.
		final String url = AcegConfig.baseUrl + "/sofocus/download/android_fileDownload.jsp?"
				+ query;

		String deviceId = DeviceUid.getDeviceId(context);

		StringBuffer secureQuery = new StringBuffer(256);

		try {
			KeyGenerator kgen = KeyGenerator.getInstance("DES");
			kgen.init(new SecureRandom());
			// A new key is generated on each call, so the hex part differs every time, even for
			// the same query and device.
			Key deskey = kgen.generateKey();
			secureQuery.append(Tools.bytesToHexString(deskey.getEncoded()));

			Cipher encipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			encipher.init(Cipher.ENCRYPT_MODE, deskey);
			secureQuery.append(Tools.bytesToHexString(encipher.doFinal(deviceId
					.getBytes("utf-8"))));
		} catch (Exception e) {
			// Any cryptographic or encoding failure becomes an ApiException with the cause's
			// message. This method declares ApiException instead of using rethrowUnchecked.
			throw new ApiException(e.getMessage());
		}

		// Without user info, the suffix reads &USID=null.
		Map userInfo = getUserInfo(context);

		secureQuery.append("&USID=").append(userInfo.get("userid"));

		return url + secureQuery;
	}

	/**
	 * Sends the five fields to DataInputFromDetail.jsp and expects a JSON array as the body. Any
	 * body that does not parse as an array raises ApiException with the JSONException message.
	 */
	public JSONArray getMarkCode(AcegContext context, String flowId, String isBill,
			String field, String value, String showValue, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/choice/common/DataInputFromDetail.jsp?"
				+ "userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("wflid", flowId));
			postData.add(new BasicNameValuePair("isbill", isBill));
			postData.add(new BasicNameValuePair("field", field));
			postData.add(new BasicNameValuePair("value", value));
			postData.add(new BasicNameValuePair("showValue", showValue));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			
			JSONArray markCodeJson = null;
			
			try {
				in = resp.getEntity().getContent();
				
				// The body is decoded as UTF-8 in full before parsing; an empty body fails in the
				// JSONArray constructor.
				markCodeJson = new JSONArray(new String(Tools.streamToBytes(in), "utf-8"));
				
				
			} catch (JSONException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
			
			return markCodeJson;
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Returns a list of Reports groups, one per reports child of data. Each group gets its type
	 * text and one Report for every report child, holding id, name and url. An error child at the
	 * top level throws, and unknown tags at every level are skipped.
	 */
	public List getNewReportTypes(AcegContext context, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userReportTypes.jsp";
			
			HttpPost post = createPost(context, url);
					
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("expectd an data document at"
							+ parser.getPositionDescription());
				}
				
				// got data
				List types = new ArrayList();
				for (;;) {
					// trys tag
					int nextTag = parser.nextTag();
					if (nextTag == XmlPullParser.END_TAG) {
						// got end tag: </data>
						break;
					}
					
					String tag = parser.getName();
					if ("reports".equals(tag)) {
						// The group is added before its children are read, so list order follows
						// the document order of the reports elements.
						Reports reports = new Reports();
						types.add(reports);
						
						for (;;) {
							// trys report type tag
							nextTag = parser.nextTag();
							if (nextTag == XmlPullParser.END_TAG) {
								// got end tag
								break;
							}
							
							String childTag = parser.getName();
							if ("report".equals(childTag)) {
								Reports.Report report = new Reports.Report();
								
								for (;;) {
									// trys report tag
									nextTag = parser.nextTag();
									if (nextTag == XmlPullParser.END_TAG) {
										// got end tag
										break;
									}
									
									String item = parser.getName();
									if ("id".equals(item)) {
										report.id = parser.nextText();
									} else if ("name".equals(item)) {
										report.name = parser.nextText();
									} else if ("url".equals(item)) {
										report.url = parser.nextText();
									} else {
										XmlUtils.skipTagContent(parser);
									}
								}
								
								// A report is added only after its end tag; missing id, name or
								// url tags leave those fields unset.
								reports.reports.add(report);
							} else if ("type".equals(childTag)) {
								reports.type = parser.nextText();
							} else {
								XmlUtils.skipTagContent(parser);
							}
						}
					} else if ("error".equals(tag)) {
						throw new ApiException(parser.nextText());
					} else {
						// skip unknown tag
						XmlUtils.skipTagContent(parser);
					}
				}
				
				// An empty data element yields an empty list rather than an exception.
				return types;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Returns one NewRequests per group child of data. Each one holds its type and a Request for
	 * every workflow child, with id, name and the agent details.
	 */
	public List getNewRequestTypes(AcegContext context, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userRequestTypes.jsp";
			
			HttpPost post = createPost(context, url);
					
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("expectd an data document at"
							+ parser.getPositionDescription());
				}
				
				// got data
				List types = new ArrayList();
				for (;;) {
					// trys tag
					int nextTag = parser.nextTag();
					if (nextTag == XmlPullParser.END_TAG) {
						// got end tag: </data>
						break;
					}
					
					String tag = parser.getName();
					if ("group".equals(tag)) {
						// Groups are added in document order, before their contents are parsed.
						NewRequests requests = new NewRequests();
						types.add(requests);
						
						for (;;) {
							// trys request type tag
							nextTag = parser.nextTag();
							if (nextTag == XmlPullParser.END_TAG) {
								// got end tag
								break;
							}
							
							String childTag = parser.getName();
							if ("workflow".equals(childTag)) {
								NewRequests.Request req = new NewRequests.Request();
								
								for (;;) {
									// trys request tag
									nextTag = parser.nextTag();
									if (nextTag == XmlPullParser.END_TAG) {
										// got end tag
										break;
									}
									
									String item = parser.getName();
									if ("id".equals(item)) {
										req.id = parser.nextText();
									} else if ("name".equals(item)) {
										req.name = parser.nextText();
									} else if ("agent".equals(item)) {
										req.agent = true;
										req.agentName = parser.nextText();
									} else {
										XmlUtils.skipTagContent(parser);
									}
								}
								
								requests.requests.add(req);
							} else if ("type".equals(childTag)) {
								requests.type = parser.nextText();
							} else {
								XmlUtils.skipTagContent(parser);
							}
						}
					} else if ("error".equals(tag)) {
						throw new ApiException(parser.nextText());
					} else {
						// skip unknown tag
						XmlUtils.skipTagContent(parser);
					}
				}
				
				// As with report types, an empty data element gives an empty list.
				return types;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Requests the form for a new request of workflowId, sending agent as 1 or 0.
	 */
	public TaskDetail getNewTaskDetail(AcegContext context, String workflowId,
			boolean agent, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/newRequest.jsp"
				+ "?workflowid=" + workflowId
				+ "&agent=" + (agent ? "1" : "0");
			HttpPost post = createPost(context, url);
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				
				// The flag passed to parseTaskDetail is fixed at true here, while the detail
				// methods derive it from the response headers. The result is cast to TaskDetail.
				return (TaskDetail)ModelFactory.parseTaskDetail(parser, true);
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * Fetches one notice for the current user. useServerDate is chosen from the response headers
	 * in the same way as in getDocumentDetail.
	 */
	public DocumentDetail getNoticeDetail(AcegContext context, String docid
			, Connectionable conn) {
		try {
			HttpResponse resp;
			{
				// userid
				Map userInfo = getUserInfo(context);

				final String url = AcegConfig.baseUrl + "/sofocus/noticeDetail.jsp"
					+ "?docid=" + docid 
					+ "&userid=" + userInfo.get("userid");
				HttpPost post = createPost(context, url);
				
				resp = executeOrThrow(post, conn);
			}
			
			InputStream in = null;
			try {
				// The same header lookup and date comparison as getDocumentDetail; both must stay
				// in step if the rule changes.
				Header lastModify = resp.getLastHeader(new String(new byte[] {}));
				Date serverDate = null;
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				// handles Date
				boolean useServerDate = true;// 是否使用服务器时间
	            if (lastModify != null) {
		            try {
		                serverDate = DateUtils.parseDate(lastModify.getValue());
		            } catch (IllegalArgumentException ignore) {
		                ;
		            } catch (Exception ignore) {
		            	;
		            }
		            
	                if (serverDate != null) {
	                	long endDate = parseExpireDate(resp.getLastHeader(new String(new byte[] {})));
	                			
	                	Calendar cal = Calendar.getInstance();
	                	cal.setTime(serverDate);
	                	long timeDiff = cal.getTimeInMillis();
	                	if (timeDiff > endDate) {
	                		useServerDate = false;
	                	}
	                }
	            }
	            
				return ModelFactory.parseDocumentDetail(parser, useServerDate);
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * A null params gets a new HashMap. A map passed in is modified, so it must be mutable. The
	 * request goes out with action notice.
	 */
	public List getNotices(AcegContext context, int type, Map params,
			Connectionable conn) {
		if (params == null) {
			params = new HashMap();
		}
		
		// Overwrites any type entry the caller put in the map, using the decimal form of type.
		params.put("type", String.valueOf(type));
		
		return _getTaskOrNoticeList(context, "notice", params, conn);
	}
	
	/**
	 * Fetches a to-do task detail. For mode tasks, it also resolves the form image through modeDB
	 * and getModeImage before returning.
	 */
	public AbstractTaskDetail getTaskDetail(AcegContext context, String requestId
			, String params, Connectionable conn) {
		try {
			HttpResponse resp;
			{
				// userid
				Map userInfo = getUserInfo(context);

				String url = AcegConfig.baseUrl + "/sofocus/todoTaskDetail.jsp"
					+ "?requestid=" + requestId
					+ "&userid=" + userInfo.get("userid");
				// A non-empty params string is appended raw after an ampersand and must already be
				// URL-encoded; null and empty strings are both ignored.
				if (params != null && params.length() != 0) {
					url += "&" + params;
				}
				HttpPost post = createPost(context, url);
				
				resp = executeOrThrow(post, conn);
			}
			
			InputStream in = null;
			try {
				Header lastModify = resp.getLastHeader(new String(new byte[] {}));
				Date serverDate = null;
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				// handles Date
				boolean useServerDate = true;// 是否使用服务器时间
	            if (lastModify != null) {
		            try {
		                serverDate = DateUtils.parseDate(lastModify.getValue());
		            } catch (IllegalArgumentException ignore) {
		                ;
		            } catch (Exception ignore) {
		            	;
		            }
		            
	                if (serverDate != null) {
	                	long endDate = parseExpireDate(resp.getLastHeader(new String(new byte[] {})));
	                			
	                	Calendar cal = Calendar.getInstance();
	                	cal.setTime(serverDate);
	                	long timeDiff = cal.getTimeInMillis();
	                	if (timeDiff > endDate) {
	                		useServerDate = false;
	                	}
	                }
	            }
	            
				AbstractTaskDetail detail = ModelFactory.parseTaskDetail(parser, useServerDate);
				if (detail instanceof ModeTaskDetail) {
					// Only the lazy creation is synchronised; the cache reads and writes below run
					// without the lock.
					synchronized (this) {
						if (modeDB == null) {
							modeDB = new ModeDB(context);
						}
					}
					
					// 建模信息的workflowid、modeid和nodeid
					ModeTaskDetail modeDetail = (ModeTaskDetail)detail;
					// workflowInfo must hold workflowid, modeid and nodeid as Strings; the cache
					// key uses all three.
					Map workflowInfo = modeDetail.workflowInfo;
					String workflowId = (String)workflowInfo.get("workflowid");
					
					String modeid = (String)workflowInfo.get("modeid");
					String nodeid = (String)workflowInfo.get("nodeid");
					
					// 向服务器索取最新的图片缓存, 先询问modeDB图片
					Object[] cached = modeDB.getModeImage(workflowId, modeid, nodeid);
					
					// 向服务器索取最新的图片
					ModeImage modeImg = getModeImage(context, modeid, nodeid,
								cached[0], conn);
					
					// The cached entry is read as [0], the lastModify sent to the server, and [1],
					// the image bytes. Tools.pickNotNull chooses between the fresh bytes and the
					// cached bytes, which matters on 304, when the server usually sends no image.
					byte[] imageBytes = (byte[]) Tools.pickNotNull(modeImg.bytes, cached[1]);

					// Only a 200 refreshes the cache with the new bytes and lastModify; a 304
					// leaves the stored row as it is.
					if (modeImg.respcode == 200) {
						// 更新缓存
						modeDB.insertModeImage(workflowId, modeid, nodeid,
								imageBytes, modeImg.lastModify);
					}

					// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which
					// leaves modeImage null.
					modeDetail.modeImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				}
				
				return detail;
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * type is sent as the action itself, unlike getNotices, which sends action notice and puts
	 * type into the params.
	 */
	public List getTasks(AcegContext context, String type, Map params,
			Connectionable conn) {
		return _getTaskOrNoticeList(context, type, params, conn);
	}
	
	/**
	 * Posts the user name, flag, hashed password and last known location. It returns the children
	 * of the user element as a map. tryStartService runs on the data element first, and only the
	 * first child decides the result.
	 */
	public Map login(AcegContext context, String username, String password,
			Connectionable conn, String flag)
	{
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userLogin.jsp";
			HttpPost post = createPost(context, url);
			addVersionHeader(context, post);
			
			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("username", username));
			postData.add(new BasicNameValuePair("userChange", flag));
			
			try {
				// The password is sent as the MD5 hex of its bytes in the platform default
				// charset. If hashing throws, including on a null password, the stack trace is
				// printed and the field is left out.
				postData.add(new BasicNameValuePair("password", Tools.md5Hex(password.getBytes())));
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			
			Cursor locationCursor = null;
			// Only the first row of the location provider is used. If the provider is absent or
			// empty, or if the query throws, login goes ahead without location fields. A cursor
			// that was opened is closed in the finally block.
			try {
				Uri locationUri = Uri.parse(CONTENT_LOCATION_URI);
				locationCursor = context.getContentResolver().query(locationUri, null,
						null, null, null);
				if (locationCursor != null 
	           			&& locationCursor.moveToNext()) {
		           	// All eight columns are read before any is added. A missing column, where
		           	// getColumnIndex returns -1 and getString throws, therefore drops the whole
		           	// location block rather than part of it.
		           	String provider = locationCursor.getString(locationCursor.getColumnIndex("provider"));
	           		String time = locationCursor.getString(locationCursor.getColumnIndex("time"));
	           		String latitude = locationCursor.getString(locationCursor.getColumnIndex("latitude"));
	           		String longitude = locationCursor.getString(locationCursor.getColumnIndex("longitude"));
	           		String hasSpeed = locationCursor.getString(locationCursor.getColumnIndex("hasSpeed"));
	           		String speed = locationCursor.getString(locationCursor.getColumnIndex("speed"));
	           		String accuracy = locationCursor.getString(locationCursor.getColumnIndex("accuracy"));
	           		String address = locationCursor.getString(locationCursor.getColumnIndex("address"));
	           		
	           		postData.add(new BasicNameValuePair("provider", provider));
	           		postData.add(new BasicNameValuePair("time", time));
	           		postData.add(new BasicNameValuePair("latitude", latitude));
	           		postData.add(new BasicNameValuePair("longitude", longitude));
	           		postData.add(new BasicNameValuePair("hasSpeed", hasSpeed));
	           		postData.add(new BasicNameValuePair("speed", speed));
	           		postData.add(new BasicNameValuePair("accuracy", accuracy));
	           		postData.add(new BasicNameValuePair("address", address));
	           	}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			} finally {
				if (locationCursor != null)
					locationCursor.close();
			}
			
			// The location pairs come after the credentials in the body, so their order is fixed.
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("expectd an data document at"
							+ parser.getPositionDescription());
				}
				
				// got data, only the first child element is examined
				tryStartService(context, parser);
				// After tryStartService, the first child decides: error throws, user returns the
				// map, and anything else is skipped before the empty-message exception.
				int nextTag = parser.nextTag();
				if (nextTag != XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if ("error".equals(tag)) {
						throw new ApiException(parser.nextText());
					} else if ("user".equals(tag)) {
						// Each child of user becomes one entry; 32 is only the initial capacity.
						Map map = new HashMap(32);
						for (;;) {
							nextTag = parser.nextTag();
							if (nextTag == XmlPullParser.END_TAG) {
								// got end tag: 
								break;
							}
							
							map.put(parser.getName(), parser.nextText());
						}
						
						// The password argument as given, not the hash sent above, is stored under
						// password. It replaces any password tag from the server.
						map.put("password", password);
						
						return map;
					} else {
						XmlUtils.skipTagContent(parser);// skip unknown tag
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}
	
	/**
	 * Returns the raw JSON object of the mark log for document mark. order, limit and start are
	 * sent as strings, and any JSON parse failure becomes an ApiException.
	 */
	public JSONObject markLogList(AcegContext context, String mark,
			boolean asc, String order, int limit, int start, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/markLog.jsp"
				+ "?userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("docid", mark));
			// An ascending request sends an empty dir, and a descending one sends DESC.
			postData.add(new BasicNameValuePair("dir", asc ? "" : "DESC"));
			postData.add(new BasicNameValuePair("sort", order));
			postData.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			postData.add(new BasicNameValuePair("start", Integer.toString(start)));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				try {
					// Read the server response and attempt to parse it as JSON
					String responseStr = new String(Tools.streamToBytes(in), "utf-8");
					// Create a JSON object hierarchy from the results
					return new JSONObject(responseStr);
				} catch (JSONException e) {
		        	throw new ApiException(e.getMessage());
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Forwards the paging and filter arguments unchanged to mobileUserApi.fetchUserList.
	 */
	public MobileUserResult mobileUserList(AcegContext context, String type,
			String status, String condition, int limit, int start, Connectionable conn) {
		return mobileUserApi.fetchUserList(context, type, status, condition, limit, start, conn);
	}

	/**
	 * Registers this device for a mobile user. It sends mobile, loginid, the MD5 hex of password
	 * and device details from Build, then returns the text of a leading success child.
	 */
	public String mobileUserVerification(AcegContext context, String loginid
			, String password, String mobile, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/mobileUserVerification.jsp";
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("mobile", mobile));
			postData.add(new BasicNameValuePair("loginid", loginid));
			try {
				// As in login, a hashing failure leaves out the password field, but here without
				// printing anything.
				postData.add(new BasicNameValuePair("password", Tools.md5Hex(password.getBytes())));
			} catch (Exception e) {
			}
			
			// The device fields come from android.os.Build and getBasebandVersion. If one of them
			// throws, the fields after it are skipped, those already added stay, and the request
			// still goes out.
			try {
				postData.add(new BasicNameValuePair("model", android.os.Build.MODEL));
				postData.add(new BasicNameValuePair("cpu", android.os.Build.CPU_ABI));
				postData.add(new BasicNameValuePair("device", android.os.Build.DEVICE));
				postData.add(new BasicNameValuePair("manufacturer", android.os.Build.MANUFACTURER));
				postData.add(new BasicNameValuePair("display", android.os.Build.DISPLAY));
				postData.add(new BasicNameValuePair("release", android.os.Build.VERSION.RELEASE));
				postData.add(new BasicNameValuePair("gsmband", getBasebandVersion()));
			} catch (Exception ignore) {
				;
			}
			
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					tryStartService(context, parser);
					// Only the first child is checked after tryStartService; success returns its
					// text.
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)){
							return parser.nextText();
						}
					}
				}
				
				// The same fallback message as retrieveUserName, used when data is missing or has
				// no leading success or error.
				throw new ApiException("没有获得用户名");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Same request shape and JSON handling as markLogList, sent to noticeLog.jsp.
	 */
	public JSONObject noticeLogList(AcegContext context, String mark, boolean asc,
			String order, int limit, int start, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/noticeLog.jsp"
				+ "?userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("docid", mark));
			postData.add(new BasicNameValuePair("dir", asc ? "" : "DESC"));
			postData.add(new BasicNameValuePair("sort", order));
			postData.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			postData.add(new BasicNameValuePair("start", Integer.toString(start)));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				try {
					// Read the server response and attempt to parse it as JSON
					String responseStr = new String(Tools.streamToBytes(in), "utf-8");
					// Create a JSON object hierarchy from the results
					return new JSONObject(responseStr);
				} catch (JSONException e) {
		        	throw new ApiException(e.getMessage());
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Forwards all filter and paging arguments unchanged to projApi.partyList.
	 */
	public ProjResult partyList(AcegContext context, String ssdw,
			String pbType, String djname, String djzt, int limit,
			int start, Connectionable conn) {
		return projApi.partyList(context, ssdw, pbType, djname, djzt, limit, start, conn);
	}

	/**
	 * Forwards all filter and paging arguments unchanged to projApi.projectList.
	 */
	public ProjResult projectList(AcegContext context, String ssdw,
			String pType, String pName, String pSta, int limit, int start,
			Connectionable conn) {
		return projApi.projectList(context, ssdw, pType, pName, pSta, limit, start, conn);
	}

	/**
	 * Same request shape and JSON handling as markLogList, sent to replyLog.jsp.
	 */
	public JSONObject replyLogList(AcegContext context, String mark, boolean asc,
			String order, int limit, int start, Connectionable conn) {
		try {
			// userid
			Map userInfo = getUserInfo(context);

			final String url = AcegConfig.baseUrl + "/sofocus/replyLog.jsp"
				+ "?userid=" + userInfo.get("userid");
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("docid", mark));
			postData.add(new BasicNameValuePair("dir", asc ? "" : "DESC"));
			postData.add(new BasicNameValuePair("sort", order));
			postData.add(new BasicNameValuePair("limit", Integer.toString(limit)));
			postData.add(new BasicNameValuePair("start", Integer.toString(start)));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			
			HttpResponse resp = executeOrThrow(post, conn);
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				try {
					// Read the server response and attempt to parse it as JSON
					String responseStr = new String(Tools.streamToBytes(in), "utf-8");
					// Create a JSON object hierarchy from the results
					return new JSONObject(responseStr);
				} catch (JSONException e) {
		        	throw new ApiException(e.getMessage());
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Asks the server for the user name tied to this client, sending the version header. It
	 * returns the text of a leading success child and throws when data holds no such child.
	 */
	public String retrieveUserName(AcegContext context, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/retrieveUserName.jsp";
			HttpPost post = createPost(context, url);
			addVersionHeader(context, post);
			
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// Called only when the root is data; a different root skips the service start
					// and ends in the fallback exception.
					tryStartService(context, parser);
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)){
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("没有获得用户名");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/*
	 * 公开显示信息
	 */
	public StaffBasicInfo staffBasicInfo(AcegContext context, String userId,
			Connectionable conn) {
		return staffApi.loadBasicInfo(context, userId, conn);
	}

	/*
	 * 私有信息
	 */
	public StaffPrivateInfo staffPrivateInfo(AcegContext context, String userId,
			Connectionable conn) {
		return staffApi.loadPrivateInfo(context, userId, conn);
	}

	/*
	 * 简历信息
	 */
	public StaffResumeInfo staffResumeInfo(AcegContext context, String userId,
			Connectionable conn) {
		return staffApi.loadResumeInfo(context, userId, conn);
	}

	/*
	 * 下属列表
	 */
	public StaffSubordinate staffSubordinate(AcegContext context, String userId,
			Connectionable conn) {
		return staffApi.loadSubordinate(context, userId, conn);
	}

	/**
	 * Forwards the search and paging arguments unchanged to staffApi.searchUsers.
	 */
	public StaffUserResult staffUserList(AcegContext context, String condition,
			String query, int limit, int start, Connectionable conn) {
		return staffApi.searchUsers(context, condition, query, limit, start, conn);
	}

	/**
	 * Loads one level of the address tree for nodeid and returns each child of data as a map of
	 * its child tags to their text.
	 */
	public List treeAddressList(AcegContext context, String nodeid, String param,
			boolean isRoot, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/addresslist/address_list.jsp";
			
			HttpPost post = createPost(context, url);
					
			List postData = new ArrayList();
			
			// param 
			postData.add(new BasicNameValuePair("nodeid", nodeid));
			// A null param becomes an empty sqlwhere, and parentIsRoot is 1 for the root and empty
			// otherwise.
			postData.add(new BasicNameValuePair("sqlwhere", param == null ? "" : param));
			postData.add(new BasicNameValuePair("parentIsRoot", isRoot ? "1" : ""));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() != XmlPullParser.START_TAG
						|| !parser.getName().equals("data")) {
					throw new ApiException("");
				}
				
				// got data
				List nodes = new ArrayList();
				// Every child of data is taken as a node, whatever its name; this method never
				// looks for an error tag.
				for (;;) {
					// trys tag
					int nextTag = parser.nextTag();
					if (nextTag == XmlPullParser.END_TAG) {
						// got end tag: 
						break;
					}
					
					// Each grandchild becomes one entry of the node's map; a repeated name keeps
					// the last value.
					Map node = new HashMap();
					for (;;) {
						// trys tag
						nextTag = parser.nextTag();
						if (nextTag == XmlPullParser.END_TAG) {
							// got end tag: 
							break;
						}
						
						String tag = parser.getName();
						node.put(tag, parser.nextText());
					}
					
					nodes.add(node);
				}
				
				return nodes;
			} catch (Exception e) {
				// This catch takes every Exception, including the ApiException thrown for a wrong
				// root, and wraps it in a new ApiException with the same message.
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Uploads file as the multipart part Filedata, together with its file name, the user id and
	 * the three ids; name travels under the part name workflowid. It returns the text of a leading
	 * success child.
	 */
	public String uploadFile(AcegContext context, File file, String name,
			String mainid, String subid, String secid, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/uploadWfDoc.jsp";
			HttpPost post = createPost(context, url);
			
			InputStream in = null;
				
			// Uses the browser-compatible multipart mode with UTF-8 as the charset for the part
			// headers.
			MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
					null, Charset.forName(HTTP.UTF_8));

			// 服务器端
			multi.addPart("Filedata", new FileBody(file));

			multi.addPart("Filename",
					StringBody.create(file
							.getName(), "text/plain", Charset
							.forName(HTTP.UTF_8)));

			// 参数
			String userid = (String) getUserInfo(context).get("userid");
			// These text parts pass a null charset to StringBody.create, while Filename sets UTF-8
			// explicitly.
			multi.addPart("userid", StringBody
					.create(userid, "text/plain", null));
			multi.addPart("workflowid",
					StringBody.create(name, "text/plain",
							null));
			multi.addPart("mainId",
					StringBody.create(mainid, "text/plain",
							null));
			multi.addPart("subId",
					StringBody.create(subid, "text/plain",
							null));
			multi.addPart("secId",
					StringBody.create(secid, "text/plain",
							null));

			post.setEntity(multi);
			HttpResponse resp = executeOrThrow(post, conn);
			
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * The same multipart upload as uploadFile, carrying only Filedata, Filename and userid.
	 */
	public String uploadUserPhoto(AcegContext context, File file,
			Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/uploadUserPhoto.jsp";
			HttpPost post = createPost(context, url);
			
			InputStream in = null;
				
			MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
					null, Charset.forName(HTTP.UTF_8));

			// 服务器端
			multi.addPart("Filedata", new FileBody(file));

			multi.addPart("Filename",
					StringBody.create(file
							.getName(), "text/plain", Charset
							.forName(HTTP.UTF_8)));

			// 参数
			String userid = (String) getUserInfo(context).get("userid");
			// The user id comes from the context, so without user info the part receives a null
			// value.
			multi.addPart("userid", StringBody
					.create(userid, "text/plain", null));

			post.setEntity(multi);
			HttpResponse resp = executeOrThrow(post, conn);
			
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Posts a reply by userid to document docid and returns the text of a leading success child.
	 * tryStartService runs on data before the result is read.
	 */
	public String userDoReply(AcegContext context, String userid, String docid,
			String title, String content, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userDocReply.jsp";
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("userid", userid));
			postData.add(new BasicNameValuePair("docid", docid));
			postData.add(new BasicNameValuePair("title", title));
			// The reply body is sent under the field name reply.
			postData.add(new BasicNameValuePair("reply", content));
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					tryStartService(context, parser);
					// Only the first child after tryStartService decides the result, as in the
					// other reply and mark calls.
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Posts a mark for document docid and returns the text of a leading success child; the free
	 * text is sent under mreson.
	 */
	public String userDocMark(AcegContext context, String userid, String docid,
			String mark, String content, Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userDocMark.jsp";
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("userid", userid));
			postData.add(new BasicNameValuePair("docid", docid));
			postData.add(new BasicNameValuePair("mark", mark));
			postData.add(new BasicNameValuePair("mreson", content));
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					tryStartService(context, parser);
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Sends each contact field under its own name and returns the text of a leading success child.
	 * tryStartService runs on data first.
	 */
	public String userModifyInfo(AcegContext context, String userid,
			String workroomStr, String telephoneStr, String mobileStr,
			String mobilecallStr, String nSStr, String emailStr,
			Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userModifyInfo.jsp";
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("userid", userid));
			postData.add(new BasicNameValuePair("workroomStr", workroomStr));
			postData.add(new BasicNameValuePair("telephoneStr", telephoneStr));
			postData.add(new BasicNameValuePair("mobileStr", mobileStr));
			postData.add(new BasicNameValuePair("mobilecallStr", mobilecallStr));
			postData.add(new BasicNameValuePair("nSStr", nSStr));
			postData.add(new BasicNameValuePair("emailStr", emailStr));
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					tryStartService(context, parser);
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Sends userid and password and returns the text of a leading success child.
	 */
	public String userModifyPasswd(AcegContext context, String userid, String password,
			Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/userModifyPasswd.jsp";
			HttpPost post = createPost(context, url);

			List postData = new ArrayList();
			
			postData.add(new BasicNameValuePair("userid", userid));
			// The password is sent exactly as passed in, unlike login and mobileUserVerification,
			// which send an MD5 hex.
			postData.add(new BasicNameValuePair("password", password));
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			HttpResponse resp = executeOrThrow(post, conn);
			
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				if (parser.nextTag() == XmlPullParser.START_TAG
						&& parser.getName().equals("data")) {
					// got data
					tryStartService(context, parser);
					int nextTag = parser.nextTag();
					if (nextTag != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else if ("success".equals(tag)) {
							return parser.nextText();
						}
					}
				}
				
				throw new ApiException("");
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Fetches the status of a workflow request. All parsing, including error handling, is left to
	 * ModelFactory.parseWorkflowStatus.
	 */
	public WorkflowStatus workflowStatus(AcegContext context, String requestId,
			String desRequestid, String workflowId, String nodeid,
			Connectionable conn) {
		try {
			final String url = AcegConfig.baseUrl + "/sofocus/workFlowStatus.jsp";
			HttpPost post = createPost(context, url);
			
			List postData = new ArrayList();
			postData.add(new BasicNameValuePair("requestid", requestId));
			postData.add(new BasicNameValuePair("desrequestid", desRequestid));
			postData.add(new BasicNameValuePair("workflowid", workflowId));
			// nodeid is sent under the form field formid, and userid is taken from the context
			// rather than from a parameter.
			postData.add(new BasicNameValuePair("formid", nodeid));
			postData.add(new BasicNameValuePair("userid", (String)getUserInfo(context).get("userid")));
			post.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			HttpResponse resp = executeOrThrow(post, conn);
				
			InputStream in = null;
			try {
				in = resp.getEntity().getContent();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new InputStreamReader(in, "utf-8"));
				
				return ModelFactory.parseWorkflowStatus(parser);
			} catch (XmlPullParserException e) {
				throw new ApiException(e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Throwable undeclared) {
			throw ApiClient.<RuntimeException>rethrowUnchecked(undeclared);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Every call site supplies RuntimeException as T, so the compiler treats this throw as
		// unchecked, while erasure makes the cast a no-op at run time. The original Throwable,
		// checked or not, propagates untouched. The RuntimeException return type is never
		// produced; it exists so callers can write throw and the compiler sees the path end.
		throw (T) thrown;
	}
}
