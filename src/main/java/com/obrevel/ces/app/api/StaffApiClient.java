/*
 * Loads staff data from the server: basic info, a paged user search, private info, resume sections
 * and subordinates. Each method posts through the shared ApiClient and pull-parses the UTF-8 XML
 * reply, whose root must be data. It fills a model object section by section, skipping unknown
 * elements. An error element or a parse failure becomes ApiException, and other exceptions,
 * checked ones included, pass through rethrow unchanged. parseListInfo is the shared reader for
 * the tabular resume sections.
 */
package com.obrevel.ces.app.api;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.StaffBasicInfo;
import com.obrevel.ces.app.model.StaffPrivateInfo;
import com.obrevel.ces.app.model.StaffResumeInfo;
import com.obrevel.ces.app.model.StaffSubordinate;
import com.obrevel.ces.app.model.StaffUserResult;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.StringUtils;
import com.obrevel.common.XmlUtils;
import com.obrevel.conn.Connectionable;

import java.io.IOException;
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
 * 人员数据接口
 *
 */
class StaffApiClient {
	/**
	 * Builds posts from the context and runs them; every request in this class goes through it.
	 */
	ApiClient apiClient;

	StaffApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}
	
	private HttpPost createHttpPost(AcegContext context, String url) {
		return apiClient.createPost(context, url);
	}
	
	/**
	 * IOException from executeOrThrow is not handled here; it reaches the caller through the outer
	 * catch and rethrow.
	 */
	private HttpResponse executeRequest(HttpUriRequest httpRequest, Connectionable connectionable) throws IOException {
		return apiClient.executeOrThrow(httpRequest, connectionable);
	}
	
	/**
	 * 加载用户基本信息
	 *
	 */
	final StaffBasicInfo loadBasicInfo(AcegContext context, String userId, Connectionable connectionable) {
		try {
			// userId is appended to the query string as given, so it must already be valid inside
			// a URL; this request carries no form body.
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/staff/basicInfo.jsp?userid=" + userId);
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				// Unlike searchUsers, any data root yields a result; if data has no children,
				// every section of info is left unset.
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					StaffBasicInfo info = new StaffBasicInfo();
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("menu".equals(tag)) {
							// Each menu child's text is matched exactly; only privateInfo and
							// resumeInfo set a flag, other entries are read and dropped, so a flag
							// stays unset when its entry is absent.
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								String menu = parser.nextText();
								if ("privateInfo".equals(menu)) {
									info.hasPrivateInfo = true;
								} else if ("resumeInfo".equals(menu)) {
									info.hasResumeInfo = true;
								}
							}
						} else if ("user".equals(tag)) {
							final List<StaffBasicInfo.Prop> propList = new ArrayList<StaffBasicInfo.Prop>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								// One Prop for each child of user, built from its l and v
								// children; a missing l or v leaves that part of the Prop unset.
								StaffBasicInfo.Prop prop = new StaffBasicInfo.Prop();
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									String itemTag = parser.getName();
									if ("l".equals(itemTag)) {
										prop.label = parser.nextText();
									} else if ("v".equals(itemTag)) {
										// Both attributes are read before nextText, because
										// nextText moves the parser past the start tag of v; each
										// of the three parts goes through notNullValue.
										prop.id = StringUtils.notNullValue(parser.getAttributeValue(null, "id"));
										prop.type = StringUtils.notNullValue(parser.getAttributeValue(null, "t"));
										prop.value = StringUtils.notNullValue(parser.nextText());
									} else {
										XmlUtils.skipTagContent(parser);
									}
								}
								propList.add(prop);
							}
							info.props = propList;
						} else if ("roles".equals(tag)) {
							// Text of each child of roles, in document order; a second roles
							// element replaces the first list.
							final List<String> roleList = new ArrayList<String>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								roleList.add(parser.nextText());
							}
							info.roles = roleList;
						} else if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
					return info;
				}
			} catch (XmlPullParserException e) {
				// Malformed XML, or text where nextTag expects a tag, is reported as ApiException
				// carrying the parser's message.
				throw new ApiException(e.getMessage());
			} finally {
				if (is != null) {
					try {
						// A failure to close is swallowed so it cannot replace the returned info
						// or the exception already in flight.
						is.close();
					} catch (Exception e2) {
					}
				}
			}
			
			// Reached only when the first element of the reply is not data.
			throw new ApiException("获取用户数据失败");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * 分页查询用户
	 *
	 */
	final StaffUserResult searchUsers(AcegContext context, String type, String condition, int limit, final int start, Connectionable connectionable) {
		try {
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/staff/user_search.jsp");
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			// Form fields type, condition, limit and start, UTF-8 encoded, with limit and start
			// sent as decimal text.
			nvpList.add(new BasicNameValuePair("type", type));
			nvpList.add(new BasicNameValuePair("condition", condition));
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
					// total, limit and start must precede users, since users returns at once; for
					// <data><total>42</total><limit>20</limit><start>40</start><users>…</users></data>
					// the result carries 42, 20 and 40.
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("total".equals(tag)) {
							total = NumberUtils.parseInt(parser.nextText());
						} else if ("limit".equals(tag)) {
							resultLimit = NumberUtils.parseInt(parser.nextText());
						} else if ("start".equals(tag)) {
							resultStart = NumberUtils.parseInt(parser.nextText());
						} else if ("users".equals(tag)) {
							StaffUserResult result = new StaffUserResult();
							List<Map<String, String>> userList = new ArrayList<Map<String, String>>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								Map<String, String> user = new HashMap<String, String>();
								// Each user's child element names become keys; a repeated name
								// keeps its last text.
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									user.put(parser.getName(), parser.nextText());
								}
								userList.add(user);
							}
							result.users = userList;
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
			
			// Reached when the root is not data or data ends without any users element.
			throw new ApiException("获取用户数据失败");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * 加载用户隐私信息
	 *
	 */
	final StaffPrivateInfo loadPrivateInfo(AcegContext context, String userId, Connectionable connectionable) {
		try {
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/staff/private_info.jsp?userid=" + userId);
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					StaffPrivateInfo info = new StaffPrivateInfo();
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						// Collects label/value pairs in order; an entry without l is dropped,
						// while one without v is kept with a null value, since notNullValue runs
						// only when v is read.
						if ("person".equals(tag)) {
							final List<NameValuePair> propList = new ArrayList<NameValuePair>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								String label = null;
								String value = null;
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									String itemTag = parser.getName();
									if ("l".equals(itemTag)) {
										label = parser.nextText();
									} else if ("v".equals(itemTag)) {
										value = StringUtils.notNullValue(parser.nextText());
									} else {
										XmlUtils.skipTagContent(parser);
									}
								}
								if (label != null) {
									propList.add(new BasicNameValuePair(label, value));
								}
							}
							info.props = propList;
						} else if ("family".equals(tag)) {
							final List<Map<String, String>> familyList = new ArrayList<Map<String, String>>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								// Each family member is one map of child names to texts, with a
								// repeated name keeping its last text.
								final Map<String, String> propMap = new HashMap<String, String>();
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									propMap.put(parser.getName(), parser.nextText());
								}
								familyList.add(propMap);
							}
							info.familyInfo = familyList;
						} else if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
					return info;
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
			
			throw new ApiException("获取用户数据失败");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Expects the parser on the start tag of a section and consumes it through the matching end
	 * tag, so the caller's loop resumes at the next sibling. t supplies the column labels, and ds
	 * supplies rows whose cell texts keep document order regardless of tag names. For example,
	 * <ds><r><c>a</c><c>b</c></r></ds> yields [[a, b]]. A field is assigned only if its element
	 * appears.
	 */
	private StaffResumeInfo.ListInfo parseListInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		StaffResumeInfo.ListInfo list = new StaffResumeInfo.ListInfo();
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String tag = parser.getName();					
			if ("t".equals(tag)) {
				final List<String> titles = new ArrayList<String>();
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					titles.add(parser.nextText());
				}
				list.labels = titles;
			} else if ("ds".equals(tag)) {
				final List<List<String>> datas = new ArrayList<List<String>>();
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					List<String> data = new ArrayList<String>();
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						data.add(parser.nextText());
					}
					datas.add(data);
				}
				list.data = datas;
			} else {
				XmlUtils.skipTagContent(parser);
			}
		}
		
		return list;
	}
	
	/**
	 * 加载用户档案信息
	 *
	 */
	final StaffResumeInfo loadResumeInfo(AcegContext context, String userId, Connectionable connectionable) {
		try {
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/staff/resume_info.jsp?userid=" + userId);
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					StaffResumeInfo info = new StaffResumeInfo();
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("work".equals(tag)) {
							// Same label/value reading as the person section of loadPrivateInfo:
							// entries without l are dropped, and entries without v keep a null
							// value.
							final List<NameValuePair> workList = new ArrayList<NameValuePair>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								String label = null;
								String value = null;
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									String itemTag = parser.getName();
									if ("l".equals(itemTag)) {
										label = parser.nextText();
									} else if ("v".equals(itemTag)) {
										value = StringUtils.notNullValue(parser.nextText());
									} else {
										XmlUtils.skipTagContent(parser);
									}
								}
								if (label != null) {
									workList.add(new BasicNameValuePair(label, value));
								}
							}
							info.works = workList;
						} else if ("contract".equals(tag)) {
							// Several tag names differ from the fields they fill: statusHistory
							// fills workHistory, trainBeforeWork fills preserviceTraining,
							// certification fills credential and rewardBeforeWork fills
							// preserviceReward; a repeated section replaces the earlier one.
							info.contract = parseListInfo(parser);
						} else if ("statusHistory".equals(tag)) {
							info.workHistory = parseListInfo(parser);
						} else if ("languageAbility".equals(tag)) {
							info.languageAbility = parseListInfo(parser);
						} else if ("educationInfo".equals(tag)) {
							info.educationInfo = parseListInfo(parser);
						} else if ("workResume".equals(tag)) {
							info.workResume = parseListInfo(parser);
						} else if ("trainBeforeWork".equals(tag)) {
							info.preserviceTraining = parseListInfo(parser);
						} else if ("certification".equals(tag)) {
							info.credential = parseListInfo(parser);
						} else if ("rewardBeforeWork".equals(tag)) {
							info.preserviceReward = parseListInfo(parser);
						} else if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
					// Returned as soon as data closes, with any section that never appeared left
					// unset.
					return info;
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
			
			throw new ApiException("获取用户数据失败");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * 加载用户所属下级
	 */
	final StaffSubordinate loadSubordinate(AcegContext context, String userId, Connectionable connectionable) {
		try {
			HttpPost httpReq = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/staff/user_subordinate.jsp?userid=" + userId);
			HttpResponse response = executeRequest(httpReq, connectionable);
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is, "utf-8"));
				
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					StaffSubordinate info = new StaffSubordinate();
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if ("user".equals(tag)) {
							// The user element gives a map of its child names to texts; a second
							// user element replaces it.
							Map<String, String> userMap = new HashMap<String, String>();
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								userMap.put(parser.getName(), parser.nextText());
							}
							info.userInfo = userMap;
						} else if ("subordinate".equals(tag)) {
							final List<Map<String, String>> subordinateList = new ArrayList<Map<String, String>>();
							// Each child of subordinate is one subordinate, read into a map the
							// same way.
							while (parser.nextTag() != XmlPullParser.END_TAG) {
								Map<String, String> prop = new HashMap<String, String>();
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									prop.put(parser.getName(), parser.nextText());
								}
								subordinateList.add(prop);
							}
							info.subordinates = subordinateList;
						} else if ("error".equals(tag)) {
							throw new ApiException(parser.nextText());
						} else {
							XmlUtils.skipTagContent(parser);
						}
					}
					// Returned even if neither user nor subordinate appeared.
					return info;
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
			
			throw new ApiException("获取用户数据失败");
		} catch (Throwable t) {
			// Passes ApiException, IOException and anything else to the caller unchanged.
			throw rethrow(t);
		}
	}
	
	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException where this is called, so no throws clause is needed;
		// the erased cast rethrows the original throwable untouched, and the method never returns
		// normally.
		throw (T) thrown;
	}
}
