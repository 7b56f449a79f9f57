/*
 * Posts form-encoded requests for mobile-user operations to two JSP endpoints under
 * AcegConfig.baseUrl and turns their XML replies into results. Each request method builds the POST
 * through ApiClient.createPost and sends it with ApiClient.executeOrThrow, passing the caller's
 * Connectionable along. It then pull-parses the UTF-8 body and expects a root <data> element. An
 * <error> child becomes an ApiException carrying its text, and any failure, checked or not, is
 * rethrown through sneakyThrow without being declared. The response stream is closed in a finally
 * block however parsing ends.
 */
package com.obrevel.ces.app.api;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.MobileUserResult;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MobileUserApiClient {
    ApiClient apiClient;

    MobileUserApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    private HttpPost createHttpPost(AcegContext context, String url) {
        return apiClient.createPost(context, url);
    }

    private HttpResponse executeRequest(HttpUriRequest request, Connectionable connectionable) throws java.io.IOException {
        return apiClient.executeOrThrow(request, connectionable);
    }

    /**
     * Sends type, status and condition, with limit and start as decimal strings, and returns the
     * server's total, limit and start together with one map per user.
     */
    final MobileUserResult fetchUserList(AcegContext context, String type, String status, String condition,
                                                 int limit, int start, Connectionable hook) {
        try {
            HttpPost httpPost = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/mobileuser/user_list.jsp");
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type", type));
            nameValuePairs.add(new BasicNameValuePair("status", status));
            nameValuePairs.add(new BasicNameValuePair("condition", condition));
            nameValuePairs.add(new BasicNameValuePair("limit", Integer.toString(limit)));
            nameValuePairs.add(new BasicNameValuePair("start", Integer.toString(start)));

            UrlEncodedFormEntity data = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            httpPost.setEntity(data);

            HttpResponse response = executeRequest(httpPost, hook);

            InputStream in = null;
            try {
                in = response.getEntity().getContent();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new InputStreamReader(in, "utf-8"));
                // The first tag must be a <data> start tag; otherwise control falls through to the
                // fixed-message ApiException below.
                if (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getName().equals("data")) {

                    List<Map<String, String>> userList = null;
                    // These stay 0 unless their tags come before <users>, because the method
                    // returns as soon as <users> is read; e.g.
                    // <data><users/><total>5</total></data> yields total 0 and an empty list.
                    int total = 0, resultLimit = 0, resultStart = 0;
                    while (xpp.nextTag() != XmlPullParser.END_TAG) {
                        String tag = xpp.getName();
                        if("total".equals(tag)) {
                            total = NumberUtils.parseInt(xpp.nextText());
                        } else if("limit".equals(tag)) {
                            resultLimit = NumberUtils.parseInt(xpp.nextText());
                        } else if("start".equals(tag)) {
                            resultStart = NumberUtils.parseInt(xpp.nextText());
                        } else if("users".equals(tag)) {
                            //for-users-list
                            userList = new ArrayList<Map<String, String>>();
                            // Each child of <users> is one user, and each child of that becomes a
                            // tag-name-to-text entry, so a repeated name keeps only its last
                            // value, and a field containing elements makes nextText throw
                            // XmlPullParserException.
                            while (xpp.nextTag() != XmlPullParser.END_TAG) {
                                Map<String, String> user = new HashMap<String, String>();
                                //for-user-data
                                while (xpp.nextTag() != XmlPullParser.END_TAG) {
                                    user.put(xpp.getName(), xpp.nextText());
                                }
                                userList.add(user);
                            }
                            MobileUserResult result = new MobileUserResult();
                            result.users = userList;
                            result.total = total;
                            result.limit = resultLimit;
                            result.start = resultStart;
                            return result;
                        } else if ("error".equals(tag)){
                            throw new ApiException(xpp.nextText());
                        } else {
                            // Unrecognised children are handed to XmlUtils.skipTagContent before
                            // the loop reads the next tag.
                            XmlUtils.skipTagContent(xpp);
                        }
                    }
                }
                // Reached when the root is not <data>, or when <data> closes without a <users> or
                // <error> child.
                throw new ApiException("获取用户数据失败");
            } catch (XmlPullParserException e) {
                throw new ApiException(e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        // Close failures are swallowed so they cannot replace the result or the
                        // exception already in flight.
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable, including the IOException that executeRequest declares and the
            // ApiExceptions above, is rethrown unchanged, which is why the method declares no
            // checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Posts flg, muid, status and loginid to the status endpoint and returns the text of a
     * <success> element.
     */
    final String updateUserStatus(AcegContext context, String flg, String muid, String status, String loginid,
                                      Connectionable hook) {
        try {
            HttpPost httpPost = createHttpPost(context, AcegConfig.baseUrl + "/sofocus/mobileuser/user_status.jsp");
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("flg", flg));
            nameValuePairs.add(new BasicNameValuePair("muid", muid));
            nameValuePairs.add(new BasicNameValuePair("status", status));
            nameValuePairs.add(new BasicNameValuePair("loginid", loginid));

            UrlEncodedFormEntity data = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            httpPost.setEntity(data);

            HttpResponse response = executeRequest(httpPost, hook);

            InputStream in = null;
            try {
                in = response.getEntity().getContent();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new InputStreamReader(in, "utf-8"));
                if (xpp.nextTag() == XmlPullParser.START_TAG && xpp.getName().equals("data")) {
                    // only the first child element of <data> is inspected
                    if (xpp.nextTag() != XmlPullParser.END_TAG) {
                        String tag = xpp.getName();
                        if ("error".equals(tag)){
                            throw new ApiException(xpp.nextText());
                        } else if ("success".equals(tag)) {
                            // The success text is returned as-is; an empty <success/> gives an
                            // empty string.
                            return xpp.nextText();
                        }
                    }
                }
                // Reached for a non-<data> root, an empty <data/>, or a first child that is
                // neither <error> nor <success>, even if a later child is <success>.
                throw new ApiException("操作失败");
            } catch (XmlPullParserException e) {
                throw new ApiException(e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException and the cast is erased at runtime,
        // so the original throwable propagates unchanged; the return type only lets callers write
        // throw sneakyThrow(t) to end a code path.
        throw (T) thrown;
    }
}
