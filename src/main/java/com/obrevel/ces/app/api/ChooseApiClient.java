/*
 * Thin client for tree and list selector endpoints: each public method builds a POST to a page
 * under AcegConfig.baseUrl, sends it through the shared ApiClient, and parses the UTF-8 body as
 * JSON. The tree methods come in pairs (a full tree seeded with preselected ids, and a subtree for
 * one node id) that route into a shared private loader. Each loader first maps a numeric type code
 * to an endpoint and throws ApiException for any other code, then adds node parameters, then the
 * form body. JSON parse failures surface as ApiException, while I/O errors escape through
 * @SneakyThrows without being declared.
 */
package com.obrevel.ces.app.api;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Tools;
import com.obrevel.conn.Connectionable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseApiClient {

	/**
	 * Eagerly created singleton, handed out by getChooseApiClient; the private constructor keeps
	 * it the only instance.
	 */
	protected static ChooseApiClient instance = new ChooseApiClient();

	/**
	 * Resolved once at class initialisation and shared by every request this class sends.
	 */
	private static ApiClient apiClient = ApiClient.getApiClient();

	private ChooseApiClient() {
		super();
	}

	@SneakyThrows
	private JSONObject _branchTreeLoader(AcegContext ctx, String type, String ids, String nodeId, Connectionable status) {

		String uri = null;
		// The type check runs before any network work, so an unknown code fails fast with
		// ApiException and sends nothing.
		if ("164".equals(type)||"194".equals(type)) {
			uri = "/sofocus/choice/hrm/data/branchMultiJson.jsp";
		} else if ("169".equals(type)||"170".equals(type)) {
			uri = "/sofocus/choice/hrm/data/branchMultiJsonByDec.jsp";
		} else {
			throw new ApiException("type must be 164 or 194 or 169 or 170");
		}
		uri = AcegConfig.baseUrl + uri;
		// Only company nodes add a query string here; a node id with any other prefix, or null for
		// the full tree, requests the bare page.
		if (nodeId != null && nodeId.startsWith("com_")) {
			String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
			// The second piece of splitting the node id on '_' becomes the id parameter, and the
			// full node id is echoed back as nodeid.
			uri = uri + "?type=com" + "&id=" + parts[1] + "&nodeid=" + nodeId;
		}
		HttpPost post = createHttpPost(ctx, uri);
		// A null or empty id list sends the POST with no body at all, not an empty comIds field.
		if (StringUtils.isNotEmpty(ids)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("comIds", ids));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			// The whole body is buffered, decoded as UTF-8 and parsed; the server must reply with
			// a JSON object, or JSONException becomes ApiException.
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
		} catch (JSONException e) {
			throw new ApiException(e.getMessage());
		} finally {
			// Close failures are swallowed so that they cannot hide the parsed result or the
			// original exception.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	@SneakyThrows
	private JSONObject _budgetfeeTypeTreeLoader(AcegContext ctx, String params, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/fee/budgetfeeType.jsp";
		// params is appended to the URL unencoded, so the caller must pass an already valid query
		// string.
		HttpPost post = createHttpPost(ctx, uri + "?" + params);
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	@SneakyThrows
	private JSONObject _departmentTreeLoader(AcegContext ctx, String type, String depIds, String nodeId, Connectionable status) {
		String uri = null;
		if ("4".equals(type)||"57".equals(type)) {
			uri = "/sofocus/choice/hrm/data/departmentMultiJson.jsp";
		} else if ("167".equals(type)||"168".equals(type)) {
			uri = "/sofocus/choice/hrm/data/departmentMultiJsonByDec.jsp";
		} else {
			throw new ApiException("type must be 4 or 57 or 167 or 168");
		}
		uri = AcegConfig.baseUrl + uri;
		// Department nodes carry two ids: "dept_" (5 characters) is stripped first, and the two
		// pieces of the rest become subid and id, so "dept_3_45" yields subid 3 and id 45.
		if (nodeId != null) {
			if (nodeId.startsWith("com_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
				uri = uri + "?type=com" + "&id=" + parts[1] + "&nodeid=" + nodeId;
			} else if (nodeId.startsWith("dept_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId.substring(5), '_');
				uri = uri + "?type=dept" + "&subid=" + parts[0] + "&id=" + parts[1] + "&nodeid=" + nodeId;
			}
		}
		HttpPost post = createHttpPost(ctx, uri);
		if (StringUtils.isNotEmpty(depIds)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("depIds", depIds));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	@SneakyThrows
	private JSONObject _multiResourceTreeLoader(AcegContext ctx, String type, String selPerson, String nodeId, Connectionable status) {
		// Same node handling as the department loader, but with a selPerson form field and a
		// narrower set of type codes.
		String uri = null;
		if ("17".equals(type)) {
			uri = "/sofocus/choice/hrm/data/resourceMultiJson.jsp";
		} else if ("166".equals(type)) {
			uri = "/sofocus/choice/hrm/data/resourceMultiJsonByDec.jsp";
		} else {
			throw new ApiException("type must be 17 or 166");
		}
		uri = AcegConfig.baseUrl + uri;
		if (nodeId != null) {
			if (nodeId.startsWith("com_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
				uri = uri + "?type=com" + "&id=" + parts[1] + "&nodeid=" + nodeId;
			} else if (nodeId.startsWith("dept_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId.substring(5), '_');
				uri = uri + "?type=dept" + "&subid=" + parts[0] + "&id=" + parts[1] + "&nodeid=" + nodeId;
			}
		}
		HttpPost post = createHttpPost(ctx, uri);
		if (StringUtils.isNotEmpty(selPerson)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("selPerson", selPerson));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	@SneakyThrows
	private JSONObject _singleResourceTreeLoader(AcegContext ctx, String type, String fieldId, String nodeId, Connectionable status) {
		String uri = null;
		if ("1".equals(type)) {
			uri = "/sofocus/choice/hrm/data/resourceSingleJson.jsp";
		} else if ("165".equals(type)) {
			uri = "/sofocus/choice/hrm/data/resourceSingleJsonByDec.jsp";
		} else {
			throw new ApiException("type must be 1 or 165");
		}
		uri = AcegConfig.baseUrl + uri;
		// Same node to query mapping as the department and multi resource loaders.
		if (nodeId != null) {
			if (nodeId.startsWith("com_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
				uri = uri + "?type=com" + "&id=" + parts[1] + "&nodeid=" + nodeId;
			} else if (nodeId.startsWith("dept_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId.substring(5), '_');
				uri = uri + "?type=dept" + "&subid=" + parts[0] + "&id=" + parts[1] + "&nodeid=" + nodeId;
			}
		}
		HttpPost post = createHttpPost(ctx, uri);
		if (StringUtils.isNotEmpty(fieldId)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The first five characters of fieldId are dropped: "field12" sends fieldid=12.
			// isdetail is 1 when fieldId contains '_' anywhere, including in those dropped
			// characters.
			params.add(new BasicNameValuePair("fieldid", fieldId.substring(5)));
			if (fieldId.indexOf('_') == -1)
				params.add(new BasicNameValuePair("isdetail", "0"));
			else
				params.add(new BasicNameValuePair("isdetail", "1"));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	/**
	 * Request construction and execution are delegated to the shared ApiClient; these wrappers are
	 * the only places this class touches it.
	 */
	private HttpPost createHttpPost(AcegContext ctx, String uri) {
		return apiClient.createPost(ctx, uri);
	}

	private HttpResponse executeRequest(HttpUriRequest request, Connectionable status) throws java.io.IOException {
		return apiClient.executeOrThrow(request, status);
	}

	public static ChooseApiClient getChooseApiClient() {
		return instance;
	}

	/**
	 * Subtree and full tree calls share one loader: the subtree passes no ids, and the full tree
	 * passes no node id.
	 */
	public JSONObject branchSubTree(AcegContext ctx, String type, String nodeId, Connectionable status) {
		return _branchTreeLoader(ctx, type, null, nodeId, status);
	}

	public JSONObject branchTree(AcegContext ctx, String type, String ids, Connectionable status) {
		return _branchTreeLoader(ctx, type, ids, null, status);
	}

	public JSONObject budgetfeeTypeSubTree(AcegContext ctx, String params, Connectionable status) {
		return _budgetfeeTypeTreeLoader(ctx, params, status);
	}

	/**
	 * The root of the fee type tree is fetched with fixed level 0 parameters; deeper levels go
	 * through budgetfeeTypeSubTree with caller-built params.
	 */
	public JSONObject budgetfeeTypeTree(AcegContext ctx, Connectionable status) {
		String params = "init=true&type=L0&level=0&feetype=0";
		return _budgetfeeTypeTreeLoader(ctx, params, status);
	}

	@SneakyThrows
	public JSONArray commonBrowser(AcegContext ctx, String name, String type1, String type2, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/common/commonBrowser.jsp";
		HttpPost post = createHttpPost(ctx, uri);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		// Both parts are joined as "type1|type2"; string concatenation turns a null part into the
		// text "null".
		params.add(new BasicNameValuePair("type", type1 + "|" + type2));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONArray(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	public JSONObject departmentSubTree(AcegContext ctx, String type, String nodeId, Connectionable status) {
		return _departmentTreeLoader(ctx, type, null, nodeId, status);
	}

	public JSONObject departmentTree(AcegContext ctx, String type, String depIds, Connectionable status) {
		return _departmentTreeLoader(ctx, type, depIds, null, status);
	}

	@SneakyThrows
	public JSONObject docSecretLevelBrowser(AcegContext ctx, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/docs/docSecretLevelBrowser.jsp";
		HttpPost post = createHttpPost(ctx, uri);
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	@SneakyThrows
	public JSONObject fnaLedger(AcegContext ctx, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/fna/fnaLedger.jsp";
		HttpPost post = createHttpPost(ctx, uri);
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	public JSONObject multiResourceSubTree(AcegContext ctx, String type, String nodeId, Connectionable status) {
		return _multiResourceTreeLoader(ctx, type, null, nodeId, status);
	}

	public JSONObject multiResourceTree(AcegContext ctx, String type, String selPerson, Connectionable status) {
		return _multiResourceTreeLoader(ctx, type, selPerson, null, status);
	}

	@SneakyThrows
	public JSONObject multiResourceUsers(AcegContext ctx, String nodeId, boolean containSub, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/hrm/resource/multiSelect.jsp";
		String params = "";
		// An "@" prefix means a literal id list: "@5,6" sends resourceids=5,6 and ignores
		// containSub.
		if (nodeId.startsWith("@")) {
			params = "resourceids=" + nodeId.substring(1);
		} else {
			if (containSub) {
				// With containSub set, fixed -1 ids replace the node's own ids, so the node is not
				// sent at all.
				params = "companyid=&departmentid=&subcompanyid=-1&nodeid=-1";
			} else {
				if (nodeId.startsWith("com_")) {
					String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
					params = "companyid=&departmentid=&subcompanyid=" + parts[1] + "&nodeid=" + nodeId;
				} else if (nodeId.startsWith("dept_")) {
					String[] parts = StringUtils.splitLengthTwoArray(nodeId.substring(5), '_');
					params = "companyid=&subcompanyid=&departmentid=" + parts[1] + "&nodeid=" + nodeId;
				}
			}
		}
		// Parameters travel in the query string unencoded, while the POST itself has no body.
		HttpPost post = createHttpPost(ctx, uri + "?" + params);
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	@SneakyThrows
	public JSONObject requestList(AcegContext ctx, String request_name, String creater, String create_date, String req_type, int pageNum, Connectionable status) {
		String uri = AcegConfig.baseUrl + "/sofocus/choice/request/requestBrowser.jsp";
		HttpPost post = createHttpPost(ctx, uri);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestname", request_name));
		params.add(new BasicNameValuePair("creater", creater));
		params.add(new BasicNameValuePair("createdate", create_date));
		params.add(new BasicNameValuePair("ftype", req_type));
		// The page number is sent as a decimal string, such as "2" for pageNum 2.
		params.add(new BasicNameValuePair("pagenum", Integer.toString(pageNum))); // 页数
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = executeRequest(post, status);
		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return new JSONObject(new String(Tools.streamToBytes(in), "utf-8"));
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
	}

	public JSONObject singleResourceSubTree(AcegContext ctx, String type, String nodeId, Connectionable status) {
		return _singleResourceTreeLoader(ctx, type, null, nodeId, status);
	}

	public JSONObject singleResourceTree(AcegContext ctx, String type, String fieldId, Connectionable status) {
		return _singleResourceTreeLoader(ctx, type, fieldId, null, status);
	}

	@SneakyThrows
	public JSONObject singleResourceUsers(AcegContext ctx, String type, String nodeId, String sqlWhere, boolean containSub, Connectionable status) {
		String uri = null;
		if ("1".equals(type)) {
			uri = "/sofocus/choice/hrm/resource/select.jsp";
		} else if ("165".equals(type)) {
			uri = "/sofocus/choice/hrm/resource/selectByDec.jsp";
		} else {
			throw new ApiException("type must be 1 or 165");
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("nodeid", nodeId);
		params.put("seclevelto", "");
		params.put("needsystem", "");
		// A null filter is sent as an empty sqlwhere value so the form field is always present.
		params.put("sqlwhere", (sqlWhere == null ? "" : sqlWhere));
		if (containSub) {
			params.put("companyid", "0");
			params.put("subcompanyid", "");
			params.put("departmentid", "");
		} else {
			// A node with neither prefix adds no companyid, subcompanyid or departmentid entries
			// at all.
			if (nodeId.startsWith("com_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId, '_');
				params.put("companyid", "");
				params.put("subcompanyid", parts[1]);
				params.put("departmentid", "");
			} else if (nodeId.startsWith("dept_")) {
				String[] parts = StringUtils.splitLengthTwoArray(nodeId.substring(5), '_');
				params.put("companyid", "");
				params.put("subcompanyid", "");
				params.put("departmentid", parts[1]);
			}
		}
		uri = AcegConfig.baseUrl+uri;
		HttpPost post = createHttpPost(ctx, uri);
		// Pairs come from a HashMap, so the field order in the form body is not fixed.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(params.size());
		for (Map.Entry<String, String> param : params.entrySet()) {
			nvps.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		HttpResponse response = executeRequest(post, status);
		try {
			// EntityUtils reads the entity in full and releases it; any failure here, I/O as well
			// as JSON, is rethrown as ApiException.
			String body = EntityUtils.toString(response.getEntity(), "utf-8");
			return new JSONObject(body);
		} catch (Exception e) {
			throw new ApiException(e.getMessage());
		}
	}
}
