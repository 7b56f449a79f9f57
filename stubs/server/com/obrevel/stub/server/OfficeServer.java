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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

	/*
	 * Workflows: each has its form fields (table 0 = main form, N = detail table N), its nodes in
	 * flow order with the handler and the actions of each, and requests that stand at one node
	 * (none when finished) with their field values, detail rows and sign log. Every list a user
	 * sees is computed from that state (listOf); move() is the one place that moves a request.
	 */
	static final String[] WORKFLOW = {"id", "group", "name", "creators"};
	static final String[] FIELD = {"workflowid", "id", "name", "label", "htmltype", "type", "mandatory", "table", "options"};
	static final String[] NODE = {"workflowid", "id", "name", "handler", "actions", "opinion"};
	static final String[] REQUEST = {"id", "workflowid", "title", "creator", "created", "level", "node"};
	static final String[] LOG = {"requestid", "nodeid", "loginid", "time", "action", "opinion"};
	static final Map<String, Map<String, String>> workflows = new LinkedHashMap<String, Map<String, String>>();
	static final List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> nodes = new ArrayList<Map<String, String>>();
	/** Agent entries: {workflowid, agent loginid, loginid of the user the agent creates for}. */
	static final List<String[]> agents = new ArrayList<String[]>();
	public static final Map<String, Map<String, String>> requests = new LinkedHashMap<String, Map<String, String>>();
	/** requestid -> fieldid -> value of its main form. */
	public static final Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
	/** requestid -> detail rows, each {table, the values of that table's fields in order}. */
	static final Map<String, List<String[]>> rows = new HashMap<String, List<String[]>>();
	public static final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
	/** "requestid|loginid" of the handlers who have opened a request since it reached their node. */
	static final Set<String> seen = new HashSet<String>();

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
		routes.put("/sofocus/synchronizeData.jsp", (f, h) -> {
			String action = f.get("action");
			if ("notice".equals(action))
				return "<data><list/></data>";
			String loginid = loginidOf(h.getFirst("USID"));
			if (loginid == null)
				return error("请先登录");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Map<String, String> req : requests.values())
				if (action != null && action.equals(listOf(req, loginid)))
					list.add(req);
			list.sort((a, b) -> lasttime(a).compareTo(lasttime(b)));
			StringBuilder x = new StringBuilder("<data><list>");
			for (Map<String, String> req : list) {
				Map<String, String> handler = users.get(handlerOf(req)), creator = users.get(req.get("creator"));
				x.append("<item>");
				tag(x, "requestid", req.get("id"));
				tag(x, "uid", handler == null ? "" : handler.get("userid"));
				tag(x, "uname", handler == null ? "" : handler.get("lastname"));
				tag(x, "cuid", creator.get("userid"));
				tag(x, "cuname", creator.get("lastname"));
				tag(x, "title", req.get("title"));
				tag(x, "lasttime", lasttime(req));
				tag(x, "level", req.get("level"));
				tag(x, "seen", seen.contains(req.get("id") + "|" + loginid) ? "1" : "0");
				x.append("</item>");
			}
			return x.append("</list></data>").toString();
		});
		routes.put("/sofocus/userRequestTypes.jsp", (f, h) -> {
			String loginid = loginidOf(h.getFirst("USID"));
			if (loginid == null)
				return error("请先登录");
			Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
			for (Map<String, String> wf : workflows.values()) {
				List<String> creators = Arrays.asList(wf.get("creators").split(","));
				StringBuilder g = new StringBuilder();
				if (wf.get("creators").isEmpty() || creators.contains(loginid))
					g.append("<workflow><id>").append(wf.get("id")).append("</id><name>").append(esc(wf.get("name"))).append("</name></workflow>");
				for (String[] a : agents)
					if (a[0].equals(wf.get("id")) && a[1].equals(loginid))
						g.append("<workflow><id>").append(wf.get("id")).append("</id><name>").append(esc(wf.get("name")))
								.append("</name><agent>").append(esc("(代" + users.get(a[2]).get("lastname") + ")")).append("</agent></workflow>");
				if (g.length() > 0) {
					if (!groups.containsKey(wf.get("group")))
						groups.put(wf.get("group"), new StringBuilder("<group><type>" + esc(wf.get("group")) + "</type>"));
					groups.get(wf.get("group")).append(g);
				}
			}
			StringBuilder x = new StringBuilder("<data>");
			for (StringBuilder g : groups.values())
				x.append(g).append("</group>");
			return x.append("</data>").toString();
		});
		routes.put("/sofocus/todoTaskDetail.jsp", (f, h) -> {
			String loginid = loginidOf(h.getFirst("USID"));
			Map<String, String> req = requests.get(f.get("requestid"));
			if (loginid == null || req == null)
				return error(loginid == null ? "请先登录" : "该流程不存在");
			if (loginid.equals(handlerOf(req)))
				seen.add(req.get("id") + "|" + loginid);
			return detail(workflows.get(req.get("workflowid")), req, loginid);
		});
		routes.put("/sofocus/newRequest.jsp", (f, h) -> {
			String loginid = loginidOf(h.getFirst("USID"));
			Map<String, String> wf = workflows.get(f.get("workflowid"));
			if (loginid == null || wf == null)
				return error(loginid == null ? "请先登录" : "该流程不存在");
			return detail(wf, null, loginid);
		});
		routes.put("/sofocus/workflowTipsinfo.jsp", (f, h) -> "");
		routes.put("/sofocus/workFlowHandler.jsp", (f, h) -> {
			String loginid = loginidOf(f.get("userid")), src = f.get("src");
			Map<String, String> req = requests.get(f.get("requestid"));
			if ("null".equals(f.get("requestid")) && workflows.containsKey(f.get("workflowid"))) {
				int last = 0;
				for (String id : requests.keySet())
					last = Math.max(last, Integer.parseInt(id));
				String id = String.valueOf(last + 1);
				req = record(REQUEST, new String[] {"request", id, f.get("workflowid"), f.get("requestname"), loginid,
						now(), f.get("requestlevel"), nodesOf(f.get("workflowid")).get(0).get("id")});
				requests.put(id, req);
			}
			if (req == null || loginid == null || !loginid.equals(handlerOf(req)))
				return error("该流程不在您的待办中");
			for (Map<String, String> fd : columns(req.get("workflowid"), "0"))
				if (f.containsKey("field" + fd.get("id")))
					valuesOf(req.get("id")).put(fd.get("id"), f.get("field" + fd.get("id")));
			for (int t = 1; f.containsKey("submitdtlid" + (t - 1)); t++) {
				List<String[]> kept = new ArrayList<String[]>();
				for (String[] r : rowsOf(req.get("id")))
					if (!r[0].equals(String.valueOf(t)))
						kept.add(r);
				for (String j : f.get("submitdtlid" + (t - 1)).split(",")) {
					if (j.isEmpty())
						continue;
					List<String> r = new ArrayList<String>();
					r.add(String.valueOf(t));
					for (Map<String, String> col : columns(req.get("workflowid"), String.valueOf(t)))
						r.add(f.containsKey("field" + col.get("id") + "_" + j) ? f.get("field" + col.get("id") + "_" + j) : "");
					kept.add(r.toArray(new String[r.size()]));
				}
				rows.put(req.get("id"), kept);
			}
			if ("submit".equals(src))
				move(req, loginid, src, f.get("remark"), nextNode(req));
			return "<data/>";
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
		workflows.clear();
		fields.clear();
		nodes.clear();
		agents.clear();
		requests.clear();
		values.clear();
		rows.clear();
		logs.clear();
		seen.clear();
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
				else if (f[0].equals("workflow"))
					workflows.put(f[1], record(WORKFLOW, f));
				else if (f[0].equals("agent"))
					agents.add(new String[] {f[1], f[2], f[3]});
				else if (f[0].equals("field"))
					fields.add(record(FIELD, f));
				else if (f[0].equals("formula"))
					workflows.get(f[1]).putAll(record(new String[] {"", "formula", "sums", "replace"}, f));
				else if (f[0].equals("node"))
					nodes.add(record(NODE, f));
				else if (f[0].equals("request"))
					requests.put(f[1], record(REQUEST, f));
				else if (f[0].equals("value"))
					valuesOf(f[1]).put(f[2], f[3]);
				else if (f[0].equals("row"))
					rowsOf(f[1]).add(Arrays.copyOfRange(f, 2, f.length));
				else if (f[0].equals("log"))
					logs.add(record(LOG, f));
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

	static Map<String, String> valuesOf(String requestid) {
		if (!values.containsKey(requestid))
			values.put(requestid, new LinkedHashMap<String, String>());
		return values.get(requestid);
	}

	static List<String[]> rowsOf(String requestid) {
		if (!rows.containsKey(requestid))
			rows.put(requestid, new ArrayList<String[]>());
		return rows.get(requestid);
	}

	/** The records of the list whose key holds the value, in order. */
	static List<Map<String, String>> where(List<Map<String, String>> records, String key, String value) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : records)
			if (r.get(key).equals(value))
				list.add(r);
		return list;
	}

	/** The nodes of a workflow in flow order. */
	static List<Map<String, String>> nodesOf(String workflowid) {
		return where(nodes, "workflowid", workflowid);
	}

	static Map<String, String> node(String nodeid) {
		for (Map<String, String> n : nodes)
			if (n.get("id").equals(nodeid))
				return n;
		return null;
	}

	/** The login id of the user who handles the request at its node (its creator where the node names none); null when finished. */
	static String handlerOf(Map<String, String> req) {
		Map<String, String> n = node(req.get("node"));
		if (n == null)
			return null;
		return n.get("handler").isEmpty() ? req.get("creator") : n.get("handler");
	}

	/** The sign log of a request, in time order. */
	static List<Map<String, String>> logOf(String requestid) {
		return where(logs, "requestid", requestid);
	}

	static String lasttime(Map<String, String> req) {
		List<Map<String, String>> log = logOf(req.get("id"));
		return log.isEmpty() ? req.get("created") : log.get(log.size() - 1).get("time");
	}

	/**
	 * The list the request stands in for the user: todoTask while it waits at the user's node,
	 * takenTask once the user has acted on it and it is not finished, completeTask when finished
	 * and the user took part (created it or acted on it); null otherwise.
	 */
	static String listOf(Map<String, String> req, String loginid) {
		boolean acted = false;
		for (Map<String, String> l : logOf(req.get("id")))
			acted |= l.get("loginid").equals(loginid);
		if (req.get("node").isEmpty())
			return acted || req.get("creator").equals(loginid) ? "completeTask" : null;
		if (loginid.equals(handlerOf(req)))
			return "todoTask";
		return acted ? "takenTask" : null;
	}

	/** The node after the request's node in its workflow; "" (finished) after the last one. */
	static String nextNode(Map<String, String> req) {
		List<Map<String, String>> list = nodesOf(req.get("workflowid"));
		for (int i = 0; i + 1 < list.size(); i++)
			if (list.get(i).get("id").equals(req.get("node")))
				return list.get(i + 1).get("id");
		return "";
	}

	/**
	 * Moves a request: the user's action (submit, reject, ...) and opinion go into the sign log at
	 * the node it leaves, then it stands at the node given ("" = finished), unseen by its handler.
	 */
	static void move(Map<String, String> req, String loginid, String action, String opinion, String nodeid) {
		logs.add(record(LOG, new String[] {"log", req.get("id"), req.get("node"), loginid,
				now(), action, opinion == null ? "" : opinion}));
		req.put("node", nodeid);
		seen.remove(req.get("id") + "|" + handlerOf(req));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** The fields of a workflow's main form (table "0") or of its detail table N, in order. */
	static List<Map<String, String>> columns(String workflowid, String table) {
		return where(where(fields, "workflowid", workflowid), "table", table);
	}

	/** The names that a picker field's ids stand for: users, departments, requests or codes. */
	static String showValue(Map<String, String> fd, String value) {
		if (!fd.get("htmltype").equals("3") || value == null || value.isEmpty())
			return null;
		StringBuilder names = new StringBuilder();
		for (String id : value.split(",")) {
			String type = fd.get("type"), name = id;
			if (type.equals("1") || type.equals("17"))
				name = users.get(loginidOf(id)).get("lastname");
			else if (type.equals("4"))
				name = depts.get(id).get("name");
			else if (type.equals("16"))
				name = requests.get(id).get("title");
			else if (type.equals("161"))
				for (String o : fd.get("options").split(","))
					if (o.startsWith(id + ":"))
						name = o.substring(id.length() + 1);
			names.append(names.length() == 0 ? "" : type.equals("16") ? "#`~`#" : " ").append(name);
		}
		return names.toString();
	}

	/** One field or detail cell: its value, the names it stands for and its options. */
	static void cell(StringBuilder x, Map<String, String> fd, String value) {
		tag(x, "v", value);
		String show = showValue(fd, value);
		if (show != null)
			tag(x, "sv", show);
		for (String o : fd.get("options").isEmpty() ? new String[0] : fd.get("options").split(","))
			x.append("<o v=\"").append(esc(o.substring(0, o.indexOf(':')))).append("\">").append(esc(o.substring(o.indexOf(':') + 1))).append("</o>");
	}

	static String attrs(Map<String, String> fd, boolean editable) {
		return " i=\"" + fd.get("id") + "\" n=\"" + fd.get("name") + "\" t=\"" + fd.get("type") + "\" ht=\"" + fd.get("htmltype")
				+ "\" dt=\"" + (fd.get("type").equals("3") ? "decimal(15,2)" : "varchar(4000)") + "\" ie=\"" + (editable ? "1" : "0")
				+ "\" im=\"" + fd.get("mandatory") + "\"";
	}

	/**
	 * The form of a request (req null: a new one) as the user sees it: editable with the node's
	 * actions and an opinion box while it waits at the user's node or is new, else read-only.
	 */
	static String detail(Map<String, String> wf, Map<String, String> req, String loginid) {
		String wfid = wf.get("id");
		Map<String, String> node = req == null ? nodesOf(wfid).get(0) : node(req.get("node"));
		boolean editable = req == null || loginid.equals(handlerOf(req));
		Map<String, String> vals = req == null ? new HashMap<String, String>() : valuesOf(req.get("id"));
		StringBuilder x = new StringBuilder("<data type=\"wf\"><menu>");
		for (String a : editable ? node.get("actions").split(",") : new String[0])
			x.append("<m n=\"").append(esc(a.substring(a.indexOf(':') + 1))).append("\">").append(a.substring(0, a.indexOf(':'))).append("</m>");
		x.append("</menu><fields>");
		for (Map<String, String> fd : columns(wfid, "0")) {
			x.append("<f").append(attrs(fd, editable)).append(" l=\"").append(esc(fd.get("label"))).append("\">");
			cell(x, fd, vals.get(fd.get("id")));
			x.append(fd.get("htmltype").equals("6") ? "<attachs/></f>" : "</f>");
		}
		int n = 0;
		for (Map<String, String> l : req == null ? new ArrayList<Map<String, String>>() : logOf(req.get("id")))
			x.append("<f i=\"log").append(++n).append("\" t=\"1\" ht=\"1\" ie=\"0\" l=\"").append(esc(node(l.get("nodeid")).get("name")))
					.append("\"><v>").append(esc(users.get(l.get("loginid")).get("lastname") + ": " + l.get("opinion") + " (" + l.get("time") + ")")).append("</v></f>");
		x.append(editable && req != null ? "<s n=\"签字意见\"/>" : "").append("</fields>");
		boolean isneed = false;
		StringBuilder labels = new StringBuilder(), details = new StringBuilder(), defs = new StringBuilder();
		for (int t = 1; !columns(wfid, String.valueOf(t)).isEmpty(); t++) {
			List<Map<String, String>> cols = columns(wfid, String.valueOf(t));
			List<String[]> list = new ArrayList<String[]>();
			for (String[] r : req == null ? new ArrayList<String[]>() : rowsOf(req.get("id")))
				if (r[0].equals(String.valueOf(t)))
					list.add(r);
			list.add(0, new String[cols.size() + 1]);
			labels.append("<r>");
			details.append("<dr>");
			for (int j = 0; j < list.size(); j++) {
				StringBuilder row = new StringBuilder("<w>");
				for (int c = 0; c < cols.size(); c++) {
					row.append("<c>");
					cell(row, cols.get(c), list.get(j)[c + 1]);
					row.append("</c>");
					if (j == 0) {
						labels.append("<l").append(attrs(cols.get(c), editable)).append('>').append(esc(cols.get(c).get("label"))).append("</l>");
						isneed |= cols.get(c).get("mandatory").equals("1");
					}
				}
				(j == 0 && req != null ? defs : details).append(row).append("</w>");
			}
			labels.append("</r>");
			details.append("</dr>");
		}
		if (labels.length() > 0)
			x.append("<labels showsum=\"").append(wf.containsKey("sums") ? "1" : "0").append("\">").append(labels).append("</labels><details>")
					.append(details).append("</details><detailsDef>").append(defs).append("</detailsDef><formula><r>").append(esc(wf.get("formula")))
					.append("</r><c>").append(wf.containsKey("sums") ? wf.get("sums") : "").append("</c><m>")
					.append(wf.containsKey("replace") ? wf.get("replace") : "").append("</m></formula>");
		x.append("<hiddens><h i=\"issignmustinput\">").append(editable && req != null ? node.get("opinion") : "0")
				.append("</h><h i=\"mainId\">0</h><h i=\"subId\">0</h><h i=\"secId\">0</h></hiddens><wf>");
		tag(x, "workflowid", wfid);
		tag(x, "formid", "-" + wfid);
		tag(x, "nodeid", node.get("id"));
		tag(x, "isbill", "1");
		tag(x, "billid", "-" + wfid);
		tag(x, "requestname", req == null ? "" : req.get("title"));
		tag(x, "requestlevel", req == null ? "0" : req.get("level"));
		tag(x, "dtladd", editable ? "1" : "0");
		tag(x, "dtldelete", editable ? "1" : "0");
		tag(x, "defaultrows", "0");
		tag(x, "isneed", isneed && editable ? "1" : "0");
		return x.append("</wf></data>").toString();
	}
}
