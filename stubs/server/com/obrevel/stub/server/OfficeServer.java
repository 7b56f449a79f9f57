/*
 * Stand-in for the office server that the app talks to: plain Java on com.sun.net.httpserver. It keeps
 * its state in memory, seeded from data.txt beside this file, and answers each path in the format that
 * the app's parsers (ApiClient) read. Tests start it in-process (start()), stubs/run starts main().
 */
package com.obrevel.stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfficeServer {

	/** One path's answer, computed from the posted fields (query and urlencoded body) and the headers. */
	interface Route {
		String answer(Map<String, String> form, Headers headers) throws Exception;
	}

	/** Errors of category 1 (the "N@text" form of ApiException): the device must register first. */
	static final String UNBOUND = "1@本设备未注册，请先注册";
	static final String UNBOUND_ACCOUNT = "1@本设备未绑定该账号，请先注册";

	static final String[] DEPT = {"id", "name", "subcompanyid"};
	static final String[] USER = {"userid", "loginid", "lastname", "password", "sex", "deptid", "job",
			"managerid", "subcompanyid1", "projuser", "djuser", "mobilemanager", "send_sms_when_change"};

	static final Map<String, Map<String, String>> depts = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	static final String[] SUBCOMPANY = {"id", "name", "supsubcomid"};
	static final String[] FEETYPE = {"id", "name", "supid"};
	static final String[] CODE = {"dbtype", "fieldid", "id", "name", "desc"};
	static final Map<String, Map<String, String>> subcompanies = new LinkedHashMap<String, Map<String, String>>();
	static final Map<String, Map<String, String>> feetypes = new LinkedHashMap<String, Map<String, String>>();
	static final List<Map<String, String>> codes = new ArrayList<Map<String, String>>();
	/** X-UID (an opaque device key) -> the login ids bound to that device, in binding order. */
	static final Map<String, List<String>> devices = new HashMap<String, List<String>>();
	static final Map<String, Route> routes = new HashMap<String, Route>();

	private static HttpServer server;

	static {
		routes.put("/sofocus/checkVersion.jsp", (f, h) -> "<data/>");
		routes.put("/sofocus/retrieveUserName.jsp", (f, h) -> {
			List<String> ids = devices.get(h.getFirst("X-UID"));
			if (ids == null || ids.isEmpty())
				return error(UNBOUND);
			StringBuilder names = new StringBuilder();
			for (String id : ids)
				names.append(id).append('(').append(users.get(id).get("lastname")).append(")#");
			return "<data><success>" + esc(names.toString()) + "</success></data>";
		});
		routes.put("/sofocus/userLogin.jsp", (f, h) -> {
			String loginid = f.get("username") == null ? "" : f.get("username");
			if (loginid.endsWith(")") && loginid.indexOf('(') > 0)
				loginid = loginid.substring(0, loginid.indexOf('('));
			Map<String, String> u = checkPassword(loginid, f.get("password"));
			if (u == null)
				return error("用户名或密码错误");
			List<String> ids = devices.get(h.getFirst("X-UID"));
			if (ids == null || !ids.contains(loginid))
				return error(UNBOUND_ACCOUNT);
			Map<String, String> manager = users.get(loginidOf(u.get("managerid")));
			Map<String, String> dept = depts.get(u.get("deptid"));
			StringBuilder x = new StringBuilder("<data><user>");
			for (String k : new String[] {"userid", "loginid", "lastname", "sex", "projuser", "djuser",
					"mobilemanager", "subcompanyid1", "send_sms_when_change", "managerid", "job"})
				tag(x, k, u.get(k));
			tag(x, "manager", manager == null ? "" : manager.get("lastname"));
			tag(x, "department", dept == null ? "" : dept.get("name"));
			return x.append("</user></data>").toString();
		});
		routes.put("/sofocus/mobileUserVerification.jsp", (f, h) -> {
			String loginid = f.get("loginid");
			if (checkPassword(loginid, f.get("password")) == null)
				return error("用户名或密码错误");
			String uid = h.getFirst("X-UID");
			if (uid == null || uid.isEmpty())
				return error("无法识别本设备");
			bind(uid, loginid);
			return "<data><success>" + esc("验证成功，本设备已绑定账号" + loginid) + "</success></data>";
		});
		// Pickers (JSON): trees of branches (com_<id>) and their departments (dept_<branch>_<id>), people, fee types, code lists.
		// Person trees (a negative department type) answer "w" (no where) and the posted people as "s".
		Route deptTree = tree("depIds", 0, 16), branchTree = tree("comIds", 16, 0);
		Route singleTree = tree("", 32, -32), multiTree = tree("selPerson", 32, -32);
		routes.put("/sofocus/choice/hrm/data/departmentMultiJson.jsp", deptTree);
		routes.put("/sofocus/choice/hrm/data/departmentMultiJsonByDec.jsp", deptTree);
		routes.put("/sofocus/choice/hrm/data/branchMultiJson.jsp", branchTree);
		routes.put("/sofocus/choice/hrm/data/branchMultiJsonByDec.jsp", branchTree);
		routes.put("/sofocus/choice/hrm/data/resourceSingleJson.jsp", singleTree);
		routes.put("/sofocus/choice/hrm/data/resourceSingleJsonByDec.jsp", singleTree);
		routes.put("/sofocus/choice/hrm/data/resourceMultiJson.jsp", multiTree);
		routes.put("/sofocus/choice/hrm/data/resourceMultiJsonByDec.jsp", multiTree);
		Route people = (f, h) -> "{\"d\":" + people(f) + "}";
		routes.put("/sofocus/choice/hrm/resource/select.jsp", people);
		routes.put("/sofocus/choice/hrm/resource/selectByDec.jsp", people);
		routes.put("/sofocus/choice/hrm/resource/multiSelect.jsp", people);
		routes.put("/sofocus/choice/fee/budgetfeeType.jsp", (f, h) -> {
			String sup = "true".equals(f.get("init")) ? "0" : f.get("id").substring(f.get("id").indexOf('_') + 1);
			StringBuilder s = new StringBuilder();
			for (Map<String, String> t : feetypes.values())
				if (t.get("supid").equals(sup)) {
					boolean leaf = true;
					for (Map<String, String> c : feetypes.values())
						leaf &= !c.get("supid").equals(t.get("id"));
					s.append(",{\"i\":\"fee_").append(t.get("id")).append("\",\"v\":").append(json(t.get("name")))
							.append(leaf ? ",\"y\":32}" : ",\"y\":0,\"s\":[]}");
				}
			return "{\"s\":" + array(s) + "}";
		});
		routes.put("/sofocus/choice/common/commonBrowser.jsp", (f, h) -> {
			String[] type = (f.get("type") + "|").split("\\|");
			StringBuilder s = new StringBuilder();
			for (Map<String, String> c : codes)
				if (c.get("dbtype").equals(type[0]) && (c.get("fieldid").isEmpty() || c.get("fieldid").equals(type[1])))
					s.append(",{\"id\":").append(json(c.get("id"))).append(",\"name\":").append(json(c.get("name")))
							.append(",\"desc\":").append(json(c.get("desc"))).append('}');
			return array(s);
		});
	}

	/** Starts the server on a free loopback port with fresh seed data; returns its base URL. */
	public static String start() throws IOException {
		return start(0);
	}

	static synchronized String start(int port) throws IOException {
		stop();
		seed();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", OfficeServer::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Binds a device (its X-UID) to an account, as a successful mobileUserVerification does. */
	public static synchronized void bind(String uid, String loginid) {
		List<String> ids = devices.get(uid);
		if (ids == null)
			devices.put(uid, ids = new ArrayList<String>());
		if (!ids.contains(loginid))
			ids.add(loginid);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8018));
	}

	static void seed() throws IOException {
		depts.clear();
		users.clear();
		devices.clear();
		subcompanies.clear();
		feetypes.clear();
		codes.clear();
		BufferedReader r = new BufferedReader(new InputStreamReader(
				new FileInputStream("stubs/server/com/obrevel/stub/server/data.txt"), "UTF-8"));
		try {
			for (String line; (line = r.readLine()) != null; ) {
				String[] f = line.split("\\|", -1);
				if (f[0].equals("dept"))
					depts.put(f[1], record(DEPT, f));
				else if (f[0].equals("user"))
					users.put(f[2], record(USER, f));
				else if (f[0].equals("device"))
					bind(f[1], f[2]);
				else if (f[0].equals("subcompany"))
					subcompanies.put(f[1], record(SUBCOMPANY, f));
				else if (f[0].equals("feetype"))
					feetypes.put(f[1], record(FEETYPE, f));
				else if (f[0].equals("code"))
					codes.add(record(CODE, f));
			}
		} finally {
			r.close();
		}
	}

	static Map<String, String> record(String[] names, String[] f) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.length; i++)
			m.put(names[i], i + 1 < f.length ? f[i + 1] : "");
		return m;
	}

	static Map<String, String> checkPassword(String loginid, String md5) {
		Map<String, String> u = loginid == null ? null : users.get(loginid);
		return u != null && u.get("password").equalsIgnoreCase(md5) ? u : null;
	}

	static String loginidOf(String userid) {
		for (Map<String, String> u : users.values())
			if (u.get("userid").equals(userid))
				return u.get("loginid");
		return null;
	}

	static String error(String msg) {
		return "<data><error>" + esc(msg) + "</error></data>";
	}

	static void tag(StringBuilder x, String name, String value) {
		x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void handle(HttpExchange ex) throws IOException {
		Route route = routes.get(ex.getRequestURI().getPath());
		int status = 200;
		String body;
		try {
			if (route == null) {
				status = 404;
				body = "no such path";
			} else {
				Map<String, String> form = params(ex);
				synchronized (OfficeServer.class) {
					body = route.answer(form, ex.getRequestHeaders());
				}
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** The query string's and the urlencoded body's fields (the later one wins). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			buf.write(b, 0, n);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = type != null && type.startsWith("application/x-www-form-urlencoded") ? buf.toString("UTF-8") : "";
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq >= 0)
				form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** A JSON array of the items in s, each one led by a comma. */
	static String array(StringBuilder s) {
		return "[" + (s.length() > 0 ? s.substring(1) : "") + "]";
	}

	/** Whether branch sub is branch top or lies under it. */
	static boolean under(String sub, String top) {
		for (Map<String, String> c; sub != null && (c = subcompanies.get(sub)) != null; sub = c.get("supsubcomid"))
			if (sub.equals(top))
				return true;
		return false;
	}

	/**
	 * A picker tree route: the whole tree (its top branches; the branches that hold the ids posted
	 * under idsField come open, and "d" names those nodes; a person tree gives its posted people as
	 * "s"), or, asked for a branch (type=com), that branch's children. Branches have type comType;
	 * departments show when deptType > 0.
	 */
	static Route tree(String idsField, int comType, int deptType) {
		return (f, h) -> {
			if ("com".equals(f.get("type")))
				return "{\"t\":{\"s\":" + nodes(f.get("id"), comType, Math.abs(deptType), new ArrayList<String>()) + "}}";
			List<String> open = new ArrayList<String>();
			StringBuilder d = new StringBuilder();
			String ids = f.get(idsField);
			for (String id : ids == null || deptType < 0 ? new String[0] : ids.split(",")) {
				String sub = deptType > 0 ? (depts.containsKey(id) ? depts.get(id).get("subcompanyid") : null) : id;
				if (sub == null || !subcompanies.containsKey(sub))
					continue;
				d.append(',').append(deptType > 0 ? "dept_" + sub + "_" + id : "com_" + id);
				for (Map<String, String> c; (c = subcompanies.get(sub)) != null; sub = c.get("supsubcomid"))
					open.add(sub);
			}
			String tree = "{\"t\":{\"s\":" + nodes("0", comType, Math.abs(deptType), open) + "}";
			if (deptType < 0)
				return tree + ",\"w\":\"\",\"s\":" + (ids == null ? "[]" : people(f)) + "}";
			return tree + ",\"d\":" + json(d.length() > 0 ? d.substring(1) : "") + "}";
		};
	}

	/** The tree nodes under branch sup ("0": the top); a branch that holds more is open or loads on demand ("s":[]). */
	static String nodes(String sup, int comType, int deptType, List<String> open) {
		StringBuilder s = new StringBuilder();
		for (Map<String, String> c : subcompanies.values())
			if (c.get("supsubcomid").equals(sup)) {
				String kids = nodes(c.get("id"), comType, deptType, open);
				s.append(",{\"i\":\"com_").append(c.get("id")).append("\",\"v\":").append(json(c.get("name")))
						.append(",\"y\":").append(comType);
				if (!kids.equals("[]"))
					s.append(",\"s\":").append(open.contains(c.get("id")) ? kids : "[]");
				s.append('}');
			}
		for (Map<String, String> d : depts.values())
			if (deptType > 0 && d.get("subcompanyid").equals(sup))
				s.append(",{\"i\":\"dept_").append(sup).append('_').append(d.get("id")).append("\",\"v\":")
						.append(json(d.get("name"))).append(",\"y\":").append(deptType).append('}');
		return array(s);
	}

	/**
	 * The people rows [id, name, department, job, branch] that a person picker asks for: the posted
	 * resource ids or selPerson, a department, a branch with those under it, or everyone.
	 */
	static String people(Map<String, String> f) {
		String ids = f.containsKey("resourceids") ? f.get("resourceids") : f.get("selPerson");
		String dept = f.get("departmentid"), sub = f.get("subcompanyid");
		StringBuilder s = new StringBuilder();
		for (Map<String, String> u : users.values()) {
			boolean in = ids != null ? java.util.Arrays.asList(ids.split(",")).contains(u.get("userid"))
					: dept != null && !dept.isEmpty() ? dept.equals(u.get("deptid"))
					: sub == null || sub.isEmpty() || sub.equals("-1") || under(u.get("subcompanyid1"), sub);
			Map<String, String> d = depts.get(u.get("deptid")), c = subcompanies.get(u.get("subcompanyid1"));
			if (in)
				s.append(",[").append(json(u.get("userid"))).append(',').append(json(u.get("lastname"))).append(',')
						.append(json(d == null ? "" : d.get("name"))).append(',').append(json(u.get("job"))).append(',')
						.append(json(c == null ? "" : c.get("name"))).append(']');
		}
		return array(s);
	}

	static String json(String s) {
		StringBuilder x = new StringBuilder("\"");
		for (char c : s.toCharArray())
			x.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return x.append('"').toString();
	}
}
