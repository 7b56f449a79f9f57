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
import java.security.MessageDigest;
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
	/** X-UID (an opaque device key) -> the login ids bound to that device, in binding order. */
	static final Map<String, List<String>> devices = new HashMap<String, List<String>>();
	static final Map<String, Route> routes = new HashMap<String, Route>();
	/** X-UID -> the login id last signed in on that device (a switch of account checks its password). */
	static final Map<String, String> signedIn = new HashMap<String, String>();
	/** The lowest client version (X-VER) the server still serves. */
	public static String minVersion = "";

	private static HttpServer server;

	static {
		routes.put("/sofocus/checkVersion.jsp", (f, h) -> older(h.getFirst("X-VER"), minVersion)
				? error("当前版本" + h.getFirst("X-VER") + "已停用，请下载" + minVersion + "以上版本") : "<data/>");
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
			// A switch of account (userChange 1) sends the password of the account signed in on the device.
			String uid = h.getFirst("X-UID");
			Map<String, String> u = "1".equals(f.get("userChange"))
					? (checkPassword(signedIn.get(uid), f.get("password")) == null ? null : users.get(loginid))
					: checkPassword(loginid, f.get("password"));
			if (u == null)
				return error("用户名或密码错误");
			List<String> ids = devices.get(uid);
			if (ids == null || !ids.contains(loginid))
				return error(UNBOUND_ACCOUNT);
			signedIn.put(uid, loginid);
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
		routes.put("/sofocus/userModifyPasswd.jsp", (f, h) -> {
			Map<String, String> u = users.get(loginidOf(f.get("userid")));
			if (u == null || f.get("password") == null || f.get("password").isEmpty())
				return error("修改密码失败");
			u.put("password", md5(f.get("password")));
			return "<data><success>密码修改成功</success></data>";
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
		signedIn.clear();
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
				else if (f[0].equals("version"))
					minVersion = f[1];
				else if (f[0].equals("file")) {
					final String content = f[2];
					routes.put(f[1], (x, h) -> content);
				}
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

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8")))
			hex.append(String.format("%02X", b));
		return hex.toString();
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

	/** Whether the dotted version v is lower than min (a missing part counts as 0). */
	static boolean older(String v, String min) {
		String[] a = String.valueOf(v).split("\\."), b = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}
}
