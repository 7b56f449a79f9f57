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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	/*
	 * Workflows: each has its form fields (table 0 = main form, N = detail table N), its nodes in
	 * flow order with the handler and the actions of each, and requests that stand at one node
	 * (none when finished) with their field values, detail rows and sign log. Every list a user
	 * sees is computed from that state (listOf); move() is the one place that moves a request.
	 */
	static final String[] WORKFLOW = {"id", "group", "name", "creators"};
	static final String[] FIELD = {"workflowid", "id", "name", "label", "htmltype", "type", "mandatory", "table", "options", "dbtype"};
	static final String[] NODE = {"workflowid", "id", "name", "handler", "actions", "opinion"};
	static final String[] REQUEST = {"id", "workflowid", "title", "creator", "created", "level", "node"};
	static final String[] LOG = {"requestid", "nodeid", "loginid", "time", "action", "opinion"};
	static final Map<String, Map<String, String>> workflows = new LinkedHashMap<String, Map<String, String>>();
	public static final List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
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
	/** "requestid|loginid" of the users a request was forwarded to who have not acted on it since. */
	public static final Set<String> forwards = new HashSet<String>();
	/** The rows of the project and party maps: the unit path, category, state and point first, then what the pop-up shows. */
	static final String[] PROJ = {"dw", "lb", "zt", "lat", "lng", "ssdw", "xmmc", "xmlb", "zbrq", "zbjg", "jhkgrq",
			"sgst", "jsdw", "sjdw", "jldw", "zjlgcs", "xmb", "xmjl", "lxdh", "gcwz", "htjey", "jgsj", "yjjswcsj",
			"yzyfjey", "yjjsjey", "jsfzr"};
	static final String[] PARTY = {"dw", "lb", "zt", "lat", "lng", "ssdw", "dzzmc", "zzlx", "jb", "dzzszd", "sj",
			"fsj", "clsj", "dyrs"};
	static final List<Map<String, String>> projs = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> parties = new ArrayList<Map<String, String>>();

	static final String[] REPORT = {"id", "type", "name", "url"};
	static final String[] MAIL = {"id", "to", "from", "subject", "date"};
	static final Map<String, Map<String, String>> reports = new LinkedHashMap<String, Map<String, String>>();
	static final List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
	/** Web session cookie (JSESSIONID) -> the login id that signed in on /login/VerifyLogin.jsp. */
	static final Map<String, String> sessions = new HashMap<String, String>();
	/** The Set-Cookie of the answer being made (set by a route, sent and cleared by handle). */
	private static String cookie;

	static final String[] NOTICE = {"docid", "type", "title", "seccategory", "seccategoryname", "cuid", "ext",
			"vtime", "replyable", "markable", "content"};
	static final String[] DOCATT = {"docid", "fid", "name", "ext", "size", "mime"};
	static final String[] DOCMARK = {"docid", "userid", "mark", "remark", "markdate"};
	static final String[] DOCREPLY = {"id", "docid", "userid", "title", "reply", "replydate"};
	/** synchronizeData.jsp answers by its posted action: each list kind registers its own. */
	static final Map<String, Route> syncs = new HashMap<String, Route>();
	static final Map<String, Map<String, String>> notices = new LinkedHashMap<String, Map<String, String>>();
	static final List<Map<String, String>> docatts = new ArrayList<Map<String, String>>();
	/** Who read (noticeLog), rated (markLog) and replied to (replyLog) each document, in order. */
	static final List<Map<String, String>> reads = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> marks = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
	static int replySeq;
	/** The address of the client whose request is being answered. */
	static String client;
	static final String[] STAFF = {"loginid", "workroom", "telephone", "mobile", "mobilecall", "nS", "email", "roles"};
	static final String[] MOBILEUSER = {"muid", "loginid", "mobile", "imsi_a", "status"};
	/** Staff attributes by login id; private and resume rows ([loginid, kind, cells...]); mobile-device users by muid. */
	public static final Map<String, Map<String, String>> staff = new HashMap<String, Map<String, String>>();
	static final List<String[]> staffRows = new ArrayList<String[]>();
	public static final Map<String, Map<String, String>> mobileUsers = new LinkedHashMap<String, Map<String, String>>();
	/** userid -> the uploaded photo's bytes (as ISO-8859-1 text). */
	public static final Map<String, String> photos = new HashMap<String, String>();
	/** X-UID -> the login id that signed in with its password on that device (a switch of account checks that password). */
	static final Map<String, String> signedIn = new HashMap<String, String>();
	/** The lowest client version (X-VER) the server still serves. */
	public static String minVersion = "";
	/** Files by id (form uploads and documents' attachments): name, ext, size, mime and the bytes as ISO-8859-1 text. */
	public static final Map<String, Map<String, String>> files = new LinkedHashMap<String, Map<String, String>>();
	/** The answer being made is a file's bytes (set by a route, cleared by handle). */
	private static boolean binary;

	/** Mode workflows (their form is an image with the fields over it) by workflow id; field places; rules; data inputs; option lists. */
	static final String[] MODEFORM = {"workflowid", "modeid", "width", "height", "modified"};
	static final String[] MODEPROP = {"workflowid", "id", "x", "y", "w", "h"};
	static final String[] RULE = {"workflowid", "fieldid", "value", "fields", "mode"};
	static final String[] DATAINPUT = {"workflowid", "fieldid", "target", "attr"};
	static final String[] OPTION = {"list", "code", "name"};
	public static final Map<String, Map<String, String>> modeforms = new HashMap<String, Map<String, String>>();
	static final List<Map<String, String>> modeprops = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> datainputs = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> options = new ArrayList<Map<String, String>>();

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
			if (!"1".equals(f.get("userChange")))
				signedIn.put(uid, loginid);
			Map<String, String> manager = userById(u.get("managerid"));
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
		routes.put("/sofocus/userReportTypes.jsp", (f, h) -> {
			Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
			for (Map<String, String> r : reports.values()) {
				StringBuilder g = groups.get(r.get("type"));
				if (g == null)
					groups.put(r.get("type"), g = new StringBuilder());
				g.append("<report>");
				for (String k : new String[] {"id", "name", "url"})
					tag(g, k, r.get(k));
				g.append("</report>");
			}
			StringBuilder x = new StringBuilder("<data>");
			for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
				x.append("<reports>");
				tag(x, "type", g.getKey());
				x.append(g.getValue()).append("</reports>");
			}
			return x.append("</data>").toString();
		});
		routes.put("/login/VerifyLogin.jsp", (f, h) -> {
			String loginid = f.get("loginid");
			if (checkPassword(loginid, md5(f.get("userpassword"))) == null)
				return loginPage();
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, loginid);
			cookie = "JSESSIONID=" + sid + "; Path=/";
			return page("登录成功", esc(users.get(loginid).get("lastname")));
		});
		routes.put("/report/ReportView.jsp", (f, h) -> {
			Map<String, String> u = sessionUser(h), r = reports.get(f.get("reportId"));
			if (u == null)
				return loginPage();
			if (r == null)
				return page("报表", "没有这个报表");
			return page(esc(r.get("name")), esc(r.get("type")) + "<p>用户：" + esc(u.get("lastname")) + "</p>");
		});
		routes.put("/email/MailInbox.jsp", (f, h) -> {
			Map<String, String> u = sessionUser(h);
			if (u == null)
				return loginPage();
			StringBuilder x = new StringBuilder("<ul>");
			for (Map<String, String> m : mails)
				if (m.get("to").equals(u.get("loginid")))
					x.append("<li>").append(esc(m.get("date") + " " + users.get(m.get("from")).get("lastname")
							+ "：" + m.get("subject"))).append("</li>");
			return page(esc(u.get("lastname")) + "的收件箱", x.append("</ul>").toString());
		});
		routes.put("/sofocus/proj/proj_list.jsp", (f, h) -> mapRows(projs, f.get("ssdw"), f.get("xmlb"),
				"xmmc", f.get("pname"), f.get("xmzt"), f));
		routes.put("/sofocus/proj/party_list.jsp", (f, h) -> mapRows(parties, f.get("ssdw"), f.get("djlb"),
				"dzzmc", f.get("djname"), f.get("djzt"), f));
		routes.put("/sofocus/synchronizeData.jsp", (f, h) -> {
			Route r = syncs.get(f.get("action"));
			return r == null ? error("未知的数据类型") : r.answer(f, h);
		});
		syncs.put("notice", (f, h) -> {
			Map<String, String> u = userById(h.getFirst("USID"));
			if (u == null)
				return error("请先登录");
			StringBuilder x = new StringBuilder("<data><list>");
			for (Map<String, String> n : notices.values()) {
				if (!n.get("type").equals(f.get("type")))
					continue;
				x.append("<item>");
				for (String k : new String[] {"docid", "cuid", "title", "seccategory", "seccategoryname", "vtime", "ext"})
					tag(x, k, n.get(k));
				tag(x, "cuname", userById(n.get("cuid")).get("lastname"));
				tag(x, "uid", u.get("userid"));
				tag(x, "uname", u.get("lastname"));
				tag(x, "seen", find(reads, n.get("docid"), u.get("userid")).isEmpty() ? "0" : "1");
				x.append("</item>");
			}
			return x.append("</list></data>").toString();
		});
		routes.put("/sofocus/noticeDetail.jsp", (f, h) -> {
			Map<String, String> n = notices.get(f.get("docid")), u = userById(f.get("userid"));
			if (n == null || u == null)
				return error("文档不存在");
			reads.add(row("docid", n.get("docid"), "userid", u.get("userid"), "operatedate", now(),
					"operatetype", "查看", "clientaddress", client));
			StringBuilder x = new StringBuilder("<data><doc>");
			tag(x, "readCount", String.valueOf(find(reads, n.get("docid"), null).size()));
			tag(x, "replyable", n.get("replyable"));
			tag(x, "markable", n.get("markable"));
			tag(x, "doctitle", n.get("title"));
			tag(x, "content", n.get("content"));
			x.append("<attachs>");
			for (Map<String, String> a : find(docatts, n.get("docid"), null))
				attach(x, a);
			return x.append("</attachs></doc></data>").toString();
		});
		routes.put("/sofocus/userDocMark.jsp", (f, h) -> {
			Map<String, String> n = notices.get(f.get("docid")), u = userById(f.get("userid"));
			if (n == null || u == null || !"1".equals(n.get("markable")))
				return error("该文档不允许评分");
			if (f.get("mark") == null || !f.get("mark").matches("[1-5]"))
				return error("必须选择好分数才能提交！");
			marks.add(row("docid", n.get("docid"), "userid", u.get("userid"), "mark", f.get("mark"), "remark",
					f.get("mreson"), "markdate", now()));
			return "<data><success>评分成功</success></data>";
		});
		routes.put("/sofocus/markLog.jsp", (f, h) -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> m : find(marks, f.get("docid"), null))
				rows.add(row("docid", m.get("docid"), "markdate", m.get("markdate"), "username", userById(m.get("userid")).get("lastname"),
						"mark", m.get("mark"), "docname", notices.get(m.get("docid")).get("title"), "remark", m.get("remark")));
			return log(rows, f);
		});
		routes.put("/sofocus/userDocReply.jsp", (f, h) -> {
			Map<String, String> n = notices.get(f.get("docid")), u = userById(f.get("userid"));
			if (n == null || u == null || !"1".equals(n.get("replyable")))
				return error("该文档不允许回复");
			replies.add(row("id", String.valueOf(++replySeq), "docid", n.get("docid"), "userid", u.get("userid"),
					"title", f.get("title"), "reply", f.get("reply"), "replydate", now()));
			return "<data><success>回复成功</success></data>";
		});
		routes.put("/sofocus/replyLog.jsp", (f, h) -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> r : find(replies, f.get("docid"), null))
				rows.add(row("id", r.get("id"), "username", userById(r.get("userid")).get("lastname"), "replydate",
						r.get("replydate"), "title", r.get("title"), "reply", r.get("reply")));
			return log(rows, f);
		});
		routes.put("/sofocus/delReply.jsp", (f, h) -> {
			for (Map<String, String> r : replies)
				if (r.get("id").equals(f.get("docid"))) {
					if (!r.get("userid").equals(h.getFirst("USID")))
						return error("只能删除自己的回复");
					replies.remove(r);
					return "<data><success>删除成功</success></data>";
				}
			return error("回复不存在");
		});
		routes.put("/sofocus/noticeLog.jsp", (f, h) -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> r : find(reads, f.get("docid"), null))
				rows.add(row("operatedate", r.get("operatedate"), "operateuserid", userById(r.get("userid")).get("lastname"),
						"operatetype", r.get("operatetype"), "docid", notices.get(r.get("docid")).get("title"),
						"clientaddress", r.get("clientaddress")));
			return log(rows, f);
		});
		routes.put("/sofocus/staff/user_search.jsp", (f, h) -> {
			List<Map<String, String>> found = search(f);
			StringBuilder x = page(found, f, "users");
			for (Map<String, String> u : slice(found, f))
				person(x.append("<u>"), u).append("</u>");
			return x.append("</users></data>").toString();
		});
		routes.put("/sofocus/staff/basicInfo.jsp", (f, h) -> {
			Map<String, String> u = userById(f.get("userid"));
			if (u == null)
				return error("没有该人员");
			StringBuilder x = new StringBuilder("<data><menu>");
			if (!rows(u, "private").isEmpty() || !rows(u, "family").isEmpty())
				x.append("<m>privateInfo</m>");
			if (!rows(u, "work").isEmpty() || !rows(u, "resume").isEmpty())
				x.append("<m>resumeInfo</m>");
			x.append("</menu><user>");
			Map<String, String> p = props(u);
			String[][] shown = {{"lastname", "姓名"}, {"loginid", "账号"}, {"department", "部门"}, {"job", "职位"},
					{"manager", "直接上级"}, {"workroom", "办公室"}, {"telephone", "办公电话"}, {"mobile", "手机"},
					{"mobilecall", "其他电话"}, {"nS", "短号"}, {"email", "电子邮件"}};
			for (String[] k : shown)
				x.append("<p><l>").append(k[1]).append("</l><v id=\"").append(k[0]).append("\" t=\"text\">")
						.append(esc(p.get(k[0]))).append("</v></p>");
			x.append("</user><roles>");
			for (String role : p.get("roles").split(","))
				if (!role.isEmpty())
					tag(x, "r", role);
			return x.append("</roles></data>").toString();
		});
		routes.put("/sofocus/staff/private_info.jsp", (f, h) -> {
			Map<String, String> u = userById(f.get("userid"));
			StringBuilder x = labelled(new StringBuilder("<data><person>"), u, "private");
			x.append("</person><family>");
			for (String[] r : rows(u, "family"))
				cells(x.append("<m>"), r, "member", "title", "company", "jobtitle", "address").append("</m>");
			return x.append("</family></data>").toString();
		});
		routes.put("/sofocus/staff/resume_info.jsp", (f, h) -> {
			Map<String, String> u = userById(f.get("userid"));
			StringBuilder x = labelled(new StringBuilder("<data><work>"), u, "work");
			x.append("</work>");
			for (String[] t : rows(null, "resumecols")) {
				x.append('<').append(t[1]).append("><t>");
				for (int i = 2; i < t.length; i++)
					tag(x, "l", t[i]);
				x.append("</t><ds>");
				for (String[] r : rows(u, "resume"))
					if (r[2].equals(t[1])) {
						x.append("<d>");
						for (int i = 3; i < r.length; i++)
							tag(x, "c", r[i]);
						x.append("</d>");
					}
				x.append("</ds></").append(t[1]).append('>');
			}
			return x.append("</data>").toString();
		});
		routes.put("/sofocus/staff/user_subordinate.jsp", (f, h) -> {
			Map<String, String> u = userById(f.get("userid"));
			StringBuilder x = person(new StringBuilder("<data><user>"), u).append("</user><subordinate>");
			for (Map<String, String> s : users.values())
				if (s.get("managerid").equals(u.get("userid")))
					person(x.append("<u>"), s).append("</u>");
			return x.append("</subordinate></data>").toString();
		});
		routes.put("/sofocus/userModifyInfo.jsp", (f, h) -> {
			Map<String, String> p = staff.get(loginidOf(f.get("userid")));
			if (p == null || !f.get("userid").equals(h.getFirst("USID")))
				return error("只能修改本人的信息");
			for (String k : new String[] {"workroom", "telephone", "mobile", "mobilecall", "nS", "email"})
				p.put(k, f.get(k + "Str"));
			return "<data><success>1</success></data>";
		});
		routes.put("/sofocus/addresslist/hrmresource_list.jsp", (f, h) -> {
			List<Map<String, String>> found = search(f);
			StringBuilder x = page(found, f, "list");
			for (Map<String, String> u : slice(found, f)) {
				Map<String, String> p = props(u);
				x.append("<p>");
				for (String k : new String[] {"sex", "lastname", "loginid", "job", "department", "telephone", "mobile"})
					tag(x, k, p.get(k));
				x.append("</p>");
			}
			return x.append("</list></data>").toString();
		});
		routes.put("/sofocus/addresslist/address_list.jsp", (f, h) -> {
			StringBuilder x = new StringBuilder("<data>");
			if ("1".equals(f.get("parentIsRoot"))) {
				for (Map<String, String> d : depts.values())
					x.append("<n><id>").append(esc(d.get("id"))).append("</id><name>").append(esc(d.get("name")))
							.append("</name><type>dept</type></n>");
			} else {
				for (Map<String, String> u : users.values())
					if (u.get("deptid").equals(f.get("nodeid"))) {
						Map<String, String> p = props(u);
						x.append("<n><type>user</type>");
						for (String k : new String[] {"userid", "telephone", "mobile"})
							tag(x, k, p.get(k));
						tag(x, "name", p.get("lastname"));
						x.append("</n>");
					}
			}
			return x.append("</data>").toString();
		});
		routes.put("/sofocus/mobileuser/user_list.jsp", (f, h) -> {
			String me = loginidOf(h.getFirst("USID"));
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> m : mobileUsers.values()) {
				Map<String, String> u = users.get(m.get("loginid"));
				String status = f.get("status") == null ? "" : f.get("status");
				if ((status.isEmpty() || status.equals(m.get("status"))) && matches(f, u.get("lastname"), m.get("loginid"), m.get("mobile"))) {
					Map<String, String> row = new LinkedHashMap<String, String>(m);
					row.put("lastname", u.get("lastname"));
					row.put("sex", u.get("sex"));
					row.put("self", m.get("loginid").equals(me) ? "1" : "0");
					found.add(row);
				}
			}
			StringBuilder x = page(found, f, "users");
			for (Map<String, String> row : slice(found, f)) {
				x.append("<u>");
				for (Map.Entry<String, String> e : row.entrySet())
					tag(x, e.getKey(), e.getValue());
				x.append("</u>");
			}
			return x.append("</users></data>").toString();
		});
		routes.put("/sofocus/mobileuser/user_status.jsp", (f, h) -> {
			Map<String, String> m = mobileUsers.get(f.get("muid"));
			if (m == null || m.get("loginid").equals(loginidOf(h.getFirst("USID"))))
				return error("您没有权限操作这条记录!");
			if ("del".equals(f.get("flg"))) {
				mobileUsers.remove(f.get("muid"));
				return "<data><success></success></data>";
			}
			m.put("status", "1".equals(m.get("status")) ? "0" : "1");
			return "<data><success>" + m.get("status") + "</success></data>";
		});
		routes.put("/sofocus/uploadUserPhoto.jsp", (f, h) -> {
			if (f.get("Filedata") == null || loginidOf(f.get("userid")) == null)
				return error("上传照片失败");
			photos.put(f.get("userid"), f.get("Filedata"));
			return "<data><success>1</success></data>";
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
			for (Map<String, String> c : codeList(type[0], type[1]))
				s.append(",{\"id\":").append(json(c.get("id"))).append(",\"name\":").append(json(c.get("name")))
						.append(",\"desc\":").append(json(c.get("desc"))).append('}');
			return array(s);
		});
		Route tasks = (f, h) -> {
			String action = f.get("action");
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
		};
		syncs.put("todoTask", tasks);
		syncs.put("takenTask", tasks);
		syncs.put("completeTask", tasks);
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
			if (loginid.equals(handlerOf(req)) || forwards.contains(req.get("id") + "|" + loginid))
				seen.add(req.get("id") + "|" + loginid);
			// A related request (isrequest=1) is read-only for everyone: answered as to a user with no part in it.
			return detail(workflows.get(req.get("workflowid")), req, "1".equals(f.get("isrequest")) ? "" : loginid);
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
				String id = nextId(requests.keySet());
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
			else if ("reject".equals(src))
				move(req, loginid, src, f.get("remark"), prevNode(req));
			else if ("delete".equals(src))
				move(req, loginid, src, f.get("remark"), null);
			return "<data/>";
		});
		routes.put("/sofocus/userModifyPasswd.jsp", (f, h) -> {
			Map<String, String> u = userById(f.get("userid"));
			if (u == null || f.get("password") == null || f.get("password").isEmpty())
				return error("修改密码失败");
			u.put("password", md5(f.get("password")));
			return "<data><success>密码修改成功</success></data>";
		});
		routes.put("/sofocus/requestRemarkOperation.jsp", (f, h) -> {
			String loginid = loginidOf(f.get("userid"));
			Map<String, String> req = requests.get(f.get("requestid"));
			if (req == null || !forwards.contains(req.get("id") + "|" + loginid))
				return error("该流程不在您的待办中");
			move(req, loginid, "remark", f.get("remark"), req.get("node"));
			return "<data/>";
		});
		routes.put("/sofocus/wfFunctionManageLink.jsp", (f, h) -> {
			String loginid = loginidOf(f.get("userid")), flag = String.valueOf(f.get("flag"));
			Map<String, String> req = requests.get(f.get("requestid"));
			String to = takeBack(req, loginid, flag);
			if (to == null)
				return error(flag.equals("drawback") ? "您不能将该流程强制归档" : "该流程已不能收回");
			move(req, loginid, flag, "", to);
			return "<data/>";
		});
		routes.put("/sofocus/remarkOperate.jsp", (f, h) -> {
			String loginid = loginidOf(f.get("userid"));
			Map<String, String> req = requests.get(f.get("requestid"));
			if (req == null || loginid == null || !loginid.equals(handlerOf(req)))
				return error("该流程不在您的待办中");
			List<String> to = new ArrayList<String>();
			for (String id : f.get("field5").split(","))
				to.add(loginidOf(id));
			move(req, loginid, "forward", f.get("remark"), req.get("node"), to.toArray(new String[to.size()]));
			return "<data/>";
		});
		// The request pickers: the requests whose title holds requestname, made by creater (a userid) on createdate, 10 a page.
		routes.put("/sofocus/choice/request/requestBrowser.jsp", (f, h) -> {
			String creater = f.getOrDefault("creater", "");
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> req : requests.values())
				if (req.get("title").contains(f.getOrDefault("requestname", "")) && req.get("created").startsWith(f.getOrDefault("createdate", ""))
						&& (creater.isEmpty() || creater.equals(users.get(req.get("creator")).get("userid"))))
					found.add(req);
			int start = Math.min((Integer.parseInt(f.get("pagenum")) - 1) * 10, found.size()), end = Math.min(start + 10, found.size());
			StringBuilder s = new StringBuilder();
			for (Map<String, String> req : found.subList(start, end))
				s.append(",{\"id\":").append(json(req.get("id"))).append(",\"name\":").append(json(req.get("title")))
						.append(",\"creater\":").append(json(users.get(req.get("creator")).get("lastname")))
						.append(",\"createdate\":").append(json(req.get("created").substring(0, 10))).append('}');
			return "{\"data\":" + array(s) + ",\"hasNext\":" + (end < found.size() ? 1 : 0) + "}";
		});
		// The workflow chart of a request: its workflow's nodes top to bottom, passed (0: signed at, not current), current (1) or
		// pending (2), with who signed there or who handles them, joined by lines (passed once the line's end is reached).
		routes.put("/sofocus/flowchart.jsp", (f, h) -> {
			Map<String, String> req = requests.get(f.get("requestid"));
			if (loginidOf(f.get("userid")) == null || req == null)
				return error(req == null ? "该流程不存在" : "请先登录");
			List<Map<String, String>> list = nodesOf(req.get("workflowid"));
			StringBuilder x = new StringBuilder("<data width=\"164\" height=\"" + (130 * list.size() - 16) + "\">");
			int last = 0;
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> n = list.get(i);
				StringBuilder who = new StringBuilder();
				for (Map<String, String> l : where(logOf(req.get("id")), "nodeid", n.get("id")))
					who.append(who.length() > 0 ? "," : "").append(users.get(l.get("loginid")).get("lastname"));
				int color = n.get("id").equals(req.get("node")) ? 1 : who.length() > 0 ? 0 : 2;
				if (color != 0)
					who = new StringBuilder(users.get(n.get("handler").isEmpty() ? req.get("creator") : n.get("handler")).get("lastname"));
				x.append("<node id=\"").append(n.get("id")).append("\" name=\"").append(esc(n.get("name"))).append("\" operators=\"")
						.append(esc(who.toString())).append("\" x=\"70\" y=\"").append(40 + 130 * i).append("\" color=\"").append(color).append("\" type=\"1\"/>");
				if (i > 0)
					x.append("<line src=\"").append(list.get(i - 1).get("id")).append("\" dest=\"").append(n.get("id"))
							.append("\" srcDir=\"4\" destDir=\"12\" passed=\"").append(last == 0 && color != 2 ? 1 : 0).append("\"/>");
				last = color;
			}
			return x.append("</data>").toString();
		});
		// Attachments: an upload is stored under a new file id; the download path serves the bytes of a form's or a document's file.
		routes.put("/sofocus/uploadWfDoc.jsp", (f, h) -> {
			if (f.get("Filedata") == null || loginidOf(f.get("userid")) == null || !workflows.containsKey(f.get("workflowid")))
				return error("上传附件失败");
			String fid = nextId(files.keySet()), name = new String(f.get("Filename").getBytes("ISO-8859-1"), "UTF-8");
			String mime = java.net.URLConnection.guessContentTypeFromName(name);
			file(fid, name, mime == null ? "application/octet-stream" : mime, f.get("Filedata"));
			return "<data><success>" + fid + "</success></data>";
		});
		routes.put("/sofocus/download/android_fileDownload.jsp", (f, h) -> {
			Map<String, String> file = files.get(f.get("fileid"));
			if (file == null || userById(f.get("USID")) == null)
				throw new IOException("下载被拒绝");
			binary = true;
			return file.get("content");
		});
		routes.put("/sofocus/getModeImage.jsp", (f, h) -> {
			for (Map<String, String> m : modeforms.values())
				if (m.get("modeid").equals(f.get("modeid"))) {
					boolean same = m.get("modified").equals(f.get("lastModify"));
					StringBuilder x = new StringBuilder("<data><img>");
					if (!same)
						tag(x, "image", modeImage(m));
					tag(x, "lastModify", m.get("modified"));
					tag(x, "respcode", same ? "304" : "200");
					return x.append("</img></data>").toString();
				}
			return error("没有该模板");
		});
		routes.put("/workflow/request/WorkflowChangeShowAttrAjax.jsp", (f, h) -> {
			StringBuilder all = new StringBuilder();
			for (Map<String, String> r : where(where(rules, "workflowid", f.get("workflowid")), "fieldid", f.get("fieldid"))) {
				if (r.get("value").equals(f.get("fieldvalue")))
					return r.get("fields") + "$" + r.get("mode");
				all.append(',').append(r.get("fields"));
			}
			return all.substring(1) + "$-1";
		});
		routes.put("/sofocus/choice/common/DataInputFromDetail.jsp", (f, h) -> {
			StringBuilder s = new StringBuilder();
			for (Map<String, String> d : where(datainputs, "workflowid", f.get("wflid")))
				if (("field" + d.get("fieldid")).equals(f.get("field"))) {
					StringBuilder v = new StringBuilder();
					for (String id : f.get("value").split(","))
						if (userById(id) != null)
							v.append(v.length() > 0 ? " " : "").append(props(userById(id)).get(d.get("attr")));
					s.append(",{\"name\":").append(json("field" + d.get("target"))).append(",\"value\":").append(json(v.toString())).append('}');
				}
			return array(s);
		});
		routes.put("/sofocus/choice/fna/fnaLedger.jsp", (f, h) -> options("fna"));
		routes.put("/sofocus/choice/docs/docSecretLevelBrowser.jsp", (f, h) -> options("secret"));
		routes.put("/sofocus/workFlowStatus.jsp", (f, h) -> {
			Map<String, String> req = requests.get(f.get("requestid"));
			if (req == null)
				return error("该流程不存在");
			List<Map<String, String>> log = logOf(req.get("id"));
			StringBuilder status = new StringBuilder("<data><status>"), flow = new StringBuilder("<node>");
			String received = req.get("created");
			for (int i = 0; i < log.size(); i++) {
				Map<String, String> l = log.get(i), u = props(users.get(l.get("loginid")));
				String next = i + 1 < log.size() ? log.get(i + 1).get("nodeid") : req.get("node");
				status.append("<r>");
				tag(status, "n", node(l.get("nodeid")).get("name"));
				tag(status, "u", u.get("lastname"));
				status.append("<s t=\"0\">已").append(esc(actionName(l))).append("</s>");
				tag(status, "rt", received);
				tag(status, "ot", l.get("time"));
				tag(status, "lt", elapsed(received, l.get("time")));
				status.append("</r>");
				flow.append("<r>");
				tag(flow, "n", node(l.get("nodeid")).get("name"));
				tag(flow, "rmk", l.get("opinion"));
				tag(flow, "d", u.get("department"));
				tag(flow, "u", u.get("lastname"));
				tag(flow, "dt", l.get("time"));
				tag(flow, "t", actionName(l));
				Map<String, String> to = node(next);
				tag(flow, "ru", to == null ? "" : users.get(to.get("handler").isEmpty() ? req.get("creator") : to.get("handler")).get("lastname"));
				flow.append("</r>");
				received = l.get("time");
			}
			if (!req.get("node").isEmpty()) {
				boolean read = seen.contains(req.get("id") + "|" + handlerOf(req));
				status.append("<r>");
				tag(status, "n", node(req.get("node")).get("name"));
				tag(status, "u", users.get(handlerOf(req)).get("lastname"));
				status.append("<s t=\"").append(read ? "2\">已查看" : "3\">未查看").append("</s>");
				tag(status, "rt", received);
				tag(status, "ot", "");
				tag(status, "lt", "");
				status.append("</r>");
			}
			return status.append("</status>").append(flow).append("</node></data>").toString();
		});
		routes.put("/sofocus/flowchart/workflowPicture.jsp", (f, h) -> {
			Map<String, String> u = sessionUser(h), req = requests.get(f.get("requestid"));
			if (u == null)
				return loginPage();
			if (req == null)
				return page("流程图", "该流程不存在");
			StringBuilder x = new StringBuilder("<ol>");
			for (Map<String, String> n : nodesOf(req.get("workflowid")))
				x.append(n.get("id").equals(req.get("node")) ? "<li><b>" + esc(n.get("name")) + "（当前）</b></li>"
						: "<li>" + esc(n.get("name")) + "</li>");
			return page(esc(req.get("title")), x.append("</ol>").toString());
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
		reports.clear();
		mails.clear();
		sessions.clear();
		projs.clear();
		parties.clear();
		notices.clear();
		docatts.clear();
		reads.clear();
		marks.clear();
		replies.clear();
		replySeq = 0;
		staff.clear();
		staffRows.clear();
		mobileUsers.clear();
		photos.clear();
		subcompanies.clear();
		feetypes.clear();
		codes.clear();
		workflows.clear();
		fields.clear();
		nodes.clear();
		agents.clear();
		requests.clear();
		values.clear();
		rows.clear();
		logs.clear();
		seen.clear();
		signedIn.clear();
		forwards.clear();
		files.clear();
		modeforms.clear();
		modeprops.clear();
		rules.clear();
		datainputs.clear();
		options.clear();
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
				else if (f[0].equals("report"))
					reports.put(f[1], record(REPORT, f));
				else if (f[0].equals("mail"))
					mails.add(record(MAIL, f));
				else if (f[0].equals("proj"))
					projs.add(record(PROJ, f));
				else if (f[0].equals("party"))
					parties.add(record(PARTY, f));
				else if (f[0].equals("notice"))
					notices.put(f[1], record(NOTICE, f));
				else if (f[0].equals("docatt"))
					docatts.add(record(DOCATT, f));
				else if (f[0].equals("docmark"))
					marks.add(record(DOCMARK, f));
				else if (f[0].equals("docreply")) {
					replies.add(record(DOCREPLY, f));
					replySeq = Math.max(replySeq, Integer.parseInt(f[1]));
				}
				else if (f[0].equals("staff"))
					staff.put(f[1], record(STAFF, f));
				else if (f[0].matches("private|family|work|resume|resumecols"))
					staffRows.add(f);
				else if (f[0].equals("mobileuser"))
					mobileUsers.put(f[1], record(MOBILEUSER, f));
				else if (f[0].equals("subcompany"))
					subcompanies.put(f[1], record(SUBCOMPANY, f));
				else if (f[0].equals("feetype"))
					feetypes.put(f[1], record(FEETYPE, f));
				else if (f[0].equals("code"))
					codes.add(record(CODE, f));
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
				else if (f[0].equals("version"))
					minVersion = f[1];
				else if (f[0].equals("file")) {
					final String content = f[2];
					routes.put(f[1], (x, h) -> content);
				}
				else if (f[0].equals("forward"))
					forwards.add(f[1] + "|" + f[2]);
				else if (f[0].equals("filedata"))
					file(f[1], f[2], f[3], new String(f[4].getBytes("UTF-8"), "ISO-8859-1"));
				else if (f[0].equals("modeform"))
					modeforms.put(f[1], record(MODEFORM, f));
				else if (f[0].equals("modeprop"))
					modeprops.add(record(MODEPROP, f));
				else if (f[0].equals("rule"))
					rules.add(record(RULE, f));
				else if (f[0].equals("datainput"))
					datainputs.add(record(DATAINPUT, f));
				else if (f[0].equals("option"))
					options.add(record(OPTION, f));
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

	/** The user of the web session named by the request's JSESSIONID cookie, or null. */
	static Map<String, String> sessionUser(Headers h) {
		String cookies = h.getFirst("Cookie");
		for (String c : cookies == null ? new String[0] : cookies.split(";\\s*"))
			if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11)))
				return users.get(sessions.get(c.substring(11)));
		return null;
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
	}

	static String loginPage() {
		return page("登录", "<form action=\"/login/VerifyLogin.jsp\" method=\"post\">用户名<input name=\"loginid\">"
				+ "密码<input name=\"userpassword\" type=\"password\"><input type=\"submit\"></form>");
	}

	/** A user with the department, the manager's name and the staff attributes (blank when none). */
	static Map<String, String> props(Map<String, String> u) {
		Map<String, String> p = new HashMap<String, String>(u);
		Map<String, String> manager = userById(u.get("managerid"));
		Map<String, String> dept = depts.get(u.get("deptid"));
		p.put("manager", manager == null ? "" : manager.get("lastname"));
		p.put("department", dept == null ? "" : dept.get("name"));
		Map<String, String> s = staff.get(u.get("loginid"));
		for (int i = 1; i < STAFF.length; i++)
			p.put(STAFF[i], s == null ? "" : s.get(STAFF[i]));
		return p;
	}

	static StringBuilder person(StringBuilder x, Map<String, String> u) {
		Map<String, String> p = props(u);
		for (String k : new String[] {"userid", "lastname", "sex", "manager", "managerid", "department", "job"})
			tag(x, k, p.get(k));
		return x;
	}

	/** The private and resume rows of a user (or, for null, of every user) of a kind. */
	static List<String[]> rows(Map<String, String> u, String kind) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] r : staffRows)
			if (r[0].equals(kind) && (u == null || r[1].equals(u.get("loginid"))))
				found.add(r);
		return found;
	}

	/** A user's rows of a kind as labelled values (<l> and <v>). */
	static StringBuilder labelled(StringBuilder x, Map<String, String> u, String kind) {
		for (String[] r : rows(u, kind))
			x.append("<p><l>").append(esc(r[2])).append("</l><v>").append(esc(r[3])).append("</v></p>");
		return x;
	}

	/** The cells of a row from its third field on, under the given names. */
	static StringBuilder cells(StringBuilder x, String[] r, String... names) {
		for (int i = 2; i < r.length; i++)
			tag(x, names[i - 2], r[i]);
		return x;
	}

	/** Whether the posted condition is in the name, login id or mobile that the posted type picks. */
	static boolean matches(Map<String, String> f, String name, String loginid, String mobile) {
		String c = f.get("condition") == null ? "" : f.get("condition");
		String v = "loginid".equals(f.get("type")) ? loginid : "mobile".equals(f.get("type")) ? mobile : name;
		return v != null && v.contains(c);
	}

	static List<Map<String, String>> search(Map<String, String> f) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> u : users.values())
			if (matches(f, u.get("lastname"), u.get("loginid"), props(u).get("mobile")))
				found.add(u);
		return found;
	}

	/** Puts each part of a multipart/form-data body (a file's bytes as ISO-8859-1 text) under its name. */
	static void multipart(byte[] body, String type, Map<String, String> form) throws IOException {
		String boundary = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1");
		for (String part : new String(body, "ISO-8859-1").split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && name.find())
				form.put(name.group(1), part.substring(head + 4, part.length() - 2));
		}
	}

	/** The paged list's head (total, limit, start) and the list's opening tag. */
	static StringBuilder page(List<?> found, Map<String, String> f, String list) {
		return new StringBuilder("<data><total>" + found.size() + "</total><limit>" + f.get("limit") + "</limit><start>"
				+ f.get("start") + "</start><" + list + ">");
	}

	static <T> List<T> slice(List<T> found, Map<String, String> f) {
		int start = Math.min(Integer.parseInt(f.get("start")), found.size());
		return found.subList(start, Math.min(start + Integer.parseInt(f.get("limit")), found.size()));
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
					client = ex.getRemoteAddress().getAddress().getHostAddress();
					body = route.answer(form, ex.getRequestHeaders());
					if (cookie != null)
						ex.getResponseHeaders().set("Set-Cookie", cookie);
					cookie = null;
				}
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(binary ? "ISO-8859-1" : "UTF-8");
		binary = false;
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("<html") ? "text/html" : "text/xml") + "; charset=UTF-8");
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
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(buf.toByteArray(), type, form);
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq >= 0)
				form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/**
	 * A map's rows that lie in the unit (any unit on the row's path), the category ("0": all) and the
	 * state and whose name holds the given text, paged by the posted limit and start.
	 */
	static String mapRows(List<Map<String, String>> rows, String unit, String lb, String nameKey, String name,
			String zt, Map<String, String> f) {
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows)
			if (Arrays.asList(r.get("dw").split("/")).contains(unit) && ("0".equals(lb) || r.get("lb").equals(lb))
					&& r.get(nameKey).contains(name == null ? "" : name) && r.get("zt").equals(zt))
				hits.add(r);
		StringBuilder x = new StringBuilder("<data>");
		tag(x, "total", String.valueOf(hits.size()));
		x.append("<projs>");
		for (Map<String, String> r : slice(hits, f)) {
			x.append("<p>");
			for (Map.Entry<String, String> e : r.entrySet())
				tag(x, e.getKey(), e.getValue());
			x.append("</p>");
		}
		return x.append("</projs></data>").toString();
	}

	/** The id after the highest of the numeric ids. */
	static String nextId(Set<String> ids) {
		int last = 0;
		for (String id : ids)
			last = Math.max(last, Integer.parseInt(id));
		return String.valueOf(last + 1);
	}

	static Map<String, String> userById(String userid) {
		String loginid = loginidOf(userid);
		return loginid == null ? null : users.get(loginid);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	/** The rows of a document (and of a user, unless userid is null). */
	static List<Map<String, String>> find(List<Map<String, String>> rows, String docid, String userid) {
		List<Map<String, String>> found = where(rows, "docid", docid);
		return userid == null ? found : where(found, "userid", userid);
	}

	/** A log page as the log screens read it: sorted by the posted sort and dir, limit rows from start. */
	static String log(List<Map<String, String>> rows, Map<String, String> f) {
		final String sort = f.get("sort");
		rows = new ArrayList<Map<String, String>>(rows);
		rows.sort((a, b) -> String.valueOf(a.get(sort)).compareTo(String.valueOf(b.get(sort))));
		if ("DESC".equals(f.get("dir")))
			java.util.Collections.reverse(rows);
		StringBuilder s = new StringBuilder();
		for (Map<String, String> r : slice(rows, f)) {
			s.append(",{");
			int k = 0;
			for (Map.Entry<String, String> e : r.entrySet())
				s.append(k++ > 0 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			s.append('}');
		}
		return "{\"totalCount\":" + rows.size() + ",\"data\":" + array(s) + "}";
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
	 * The list the request stands in for the user: todoTask while it waits at the user's node or
	 * was forwarded to the user, takenTask once the user has acted on it and it is not finished,
	 * completeTask when finished and the user took part (created it or acted on it); null otherwise.
	 */
	static String listOf(Map<String, String> req, String loginid) {
		if (forwards.contains(req.get("id") + "|" + loginid))
			return "todoTask";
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
	 * the node it leaves, which ends any forward to the user; then it stands at the node given
	 * ("" = finished, null = deleted), unseen by its new handler, and forwarded to the receivers.
	 */
	static void move(Map<String, String> req, String loginid, String action, String opinion, String nodeid, String... receivers) {
		logs.add(record(LOG, new String[] {"log", req.get("id"), req.get("node"), loginid,
				now(), action, opinion == null ? "" : opinion}));
		forwards.remove(req.get("id") + "|" + loginid);
		if (nodeid == null)
			requests.remove(req.get("id"));
		else if (!nodeid.equals(req.put("node", nodeid)))
			seen.remove(req.get("id") + "|" + handlerOf(req));
		for (String r : receivers) {
			forwards.add(req.get("id") + "|" + r);
			seen.remove(req.get("id") + "|" + r);
		}
	}

	/** The fields of a workflow's main form (table "0") or of its detail table N, in order. */
	static List<Map<String, String>> columns(String workflowid, String table) {
		return where(where(fields, "workflowid", workflowid), "table", table);
	}

	/** The codes of the code list named dbtype, for the field or for all. */
	static List<Map<String, String>> codeList(String dbtype, String fieldid) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : where(codes, "dbtype", dbtype))
			if (c.get("fieldid").isEmpty() || c.get("fieldid").equals(fieldid))
				list.add(c);
		return list;
	}

	/** The names that a picker field's ids stand for: users, departments, budget subjects, branches, requests or codes. */
	static String showValue(Map<String, String> fd, String value) {
		if (!fd.get("htmltype").equals("3") || value == null || value.isEmpty())
			return null;
		StringBuilder names = new StringBuilder();
		for (String id : value.split(",")) {
			String type = fd.get("type"), name = id;
			if (type.matches("1|17|165|166"))
				name = nameOf(userById(id), "lastname", id);
			else if (type.matches("4|57|167|168"))
				name = nameOf(depts.get(id), "name", id);
			else if (type.equals("22"))
				name = nameOf(feetypes.get(id), "name", id);
			else if (type.matches("164|194|169|170"))
				name = nameOf(subcompanies.get(id), "name", id);
			else if (type.matches("16|152|171"))
				name = nameOf(requests.get(id), "title", id);
			else if (type.equals("14") || type.equals("54")) {
				for (Map<String, String> o : where(options, "list", type.equals("14") ? "fna" : "secret"))
					if (o.get("code").equals(id))
						name = o.get("name");
			}
			else if (type.matches("161|162|177|178"))
				// The list its picker asks for: 161 and 162 name it by the field's dbtype, 177 and 178 by the type.
				for (Map<String, String> c : codeList(type.matches("177|178") ? type : fd.get("dbtype"), fd.get("id")))
					if (c.get("id").equals(id))
						name = c.get("name");
			names.append(names.length() == 0 ? "" : type.matches("16|152|171") ? "#`~`#" : " ").append(name);
		}
		return names.toString();
	}

	/** A record's name, or the id itself where the state no longer holds the record (a deleted request, say). */
	static String nameOf(Map<String, String> record, String key, String id) {
		return record == null ? id : record.get(key);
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
				+ "\" dt=\"" + (!fd.get("dbtype").isEmpty() ? fd.get("dbtype") : fd.get("type").equals("3") ? "decimal(15,2)" : "varchar(4000)") + "\" ie=\"" + (editable ? "1" : "0")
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
		boolean forwarded = req != null && forwards.contains(req.get("id") + "|" + loginid);
		String actions = editable ? node.get("actions") : forwarded ? "doRemark_n:批注"
				: (takeBack(req, loginid, "retract") != null ? "doRetract:收回," : "") + (takeBack(req, loginid, "drawback") != null ? "doDrawBack:强制归档" : "");
		Map<String, String> vals = req == null ? new HashMap<String, String>() : valuesOf(req.get("id"));
		Map<String, String> mode = modeforms.get(wfid);
		StringBuilder x = new StringBuilder("<data type=\"" + (mode == null ? "wf" : "mode") + "\"><menu>");
		for (String a : actions.isEmpty() ? new String[0] : actions.split(","))
			x.append("<m n=\"").append(esc(a.substring(a.indexOf(':') + 1))).append("\">").append(a.substring(0, a.indexOf(':'))).append("</m>");
		x.append("</menu><fields>");
		for (Map<String, String> fd : columns(wfid, "0")) {
			x.append("<f").append(attrs(fd, editable)).append(" l=\"").append(esc(fd.get("label"))).append("\">");
			cell(x, fd, vals.get(fd.get("id")));
			if (!where(rules, "fieldid", fd.get("id")).isEmpty())
				tag(x, "r", "workflowid=" + wfid + "&fieldid=" + fd.get("id"));
			if (fd.get("htmltype").equals("6")) {
				x.append("<attachs>");
				for (String id : String.valueOf(vals.get(fd.get("id"))).split(","))
					if (files.containsKey(id))
						attach(x, files.get(id));
				x.append("</attachs>");
			}
			x.append("</f>");
		}
		int n = 0;
		for (Map<String, String> l : req == null ? new ArrayList<Map<String, String>>() : logOf(req.get("id")))
			x.append("<f i=\"log").append(++n).append("\" t=\"1\" ht=\"1\" ie=\"0\" l=\"").append(esc(node(l.get("nodeid")).get("name")))
					.append("\"><v>").append(esc(users.get(l.get("loginid")).get("lastname") + ": " + l.get("opinion") + " (" + l.get("time") + ")")).append("</v></f>");
		x.append((editable || forwarded) && req != null && mode == null ? "<s n=\"签字意见\"/>" : "").append("</fields>");
		if (mode != null) {
			x.append("<mode><props><main>");
			for (Map<String, String> p : where(modeprops, "workflowid", wfid))
				x.append("<prop id=\"").append(p.get("id")).append("\" x=\"").append(p.get("x")).append("\" y=\"").append(p.get("y"))
						.append("\" w=\"").append(p.get("w")).append("\" h=\"").append(p.get("h")).append("\"/>");
			x.append("</main></props></mode>");
		}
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
		x.append("<hiddens><h i=\"issignmustinput\">").append(forwarded ? "1" : editable && req != null ? node.get("opinion") : "0")
				.append("</h><h i=\"mainId\">0</h><h i=\"subId\">0</h><h i=\"secId\">0</h></hiddens><wf>");
		tag(x, "workflowid", wfid);
		tag(x, "formid", "-" + wfid);
		tag(x, "nodeid", node == null ? "" : node.get("id"));
		tag(x, "isbill", "1");
		tag(x, "billid", "-" + wfid);
		tag(x, "requestname", req == null ? "" : req.get("title"));
		tag(x, "requestlevel", req == null ? "0" : req.get("level"));
		tag(x, "dtladd", editable ? "1" : "0");
		tag(x, "dtldelete", editable ? "1" : "0");
		tag(x, "defaultrows", "0");
		tag(x, "isneed", isneed && editable ? "1" : "0");
		if (mode != null)
			tag(x, "modeid", mode.get("modeid"));
		return x.append("</wf></data>").toString();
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

	/** The node before the request's node in its workflow; the first node stays. */
	static String prevNode(Map<String, String> req) {
		List<Map<String, String>> list = nodesOf(req.get("workflowid"));
		for (int i = 1; i < list.size(); i++)
			if (list.get(i).get("id").equals(req.get("node")))
				return list.get(i - 1).get("id");
		return req.get("node");
	}

	/**
	 * Where a draw back (flag "drawback": the creator finishes it, "") or a retract (the node the
	 * user sent it on from, while nobody has acted since) takes the request; null where the user may not.
	 */
	static String takeBack(Map<String, String> req, String loginid, String flag) {
		if (req == null || loginid == null || req.get("node").isEmpty() || loginid.equals(handlerOf(req)))
			return null;
		if (flag.equals("drawback"))
			return req.get("creator").equals(loginid) ? "" : null;
		List<Map<String, String>> log = logOf(req.get("id"));
		Map<String, String> last = log.isEmpty() ? null : log.get(log.size() - 1);
		return last != null && last.get("loginid").equals(loginid) && last.get("action").equals("submit") ? last.get("nodeid") : null;
	}

	/** Stores a file under its id; content holds its bytes as ISO-8859-1 text. */
	static void file(String fid, String name, String mime, String content) {
		files.put(fid, row("fid", fid, "name", name, "ext", name.substring(name.lastIndexOf('.') + 1), "size",
				String.valueOf(content.length()), "mime", mime, "content", content));
	}

	/** One attachment element as the app's parser reads it; its url is the download path's query. */
	static void attach(StringBuilder x, Map<String, String> a) {
		x.append("<a fid=\"").append(a.get("fid")).append("\" id=\"").append(a.get("fid")).append("\" ext=\"")
				.append(a.get("ext")).append("\" size=\"").append(a.get("size")).append("\" mime=\"")
				.append(a.get("mime")).append("\" url=\"fileid=").append(a.get("fid")).append("&amp;\">")
				.append(esc(a.get("name"))).append("</a>");
	}

	/** A mode form's image as base64 PNG: a plain light page of its size. */
	static String modeImage(Map<String, String> m) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(Integer.parseInt(m.get("width")),
				Integer.parseInt(m.get("height")), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(0xFFF8E1));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/** An option list as the option dialogs read it: {"d":[[code, name], ...]}. */
	static String options(String list) {
		StringBuilder s = new StringBuilder();
		for (Map<String, String> o : where(options, "list", list))
			s.append(",[").append(json(o.get("code"))).append(',').append(json(o.get("name"))).append(']');
		return "{\"d\":" + array(s) + "}";
	}

	/** The label of a sign-log entry's action among its node's actions (doSubmit or doAffirmance for submit, doSave_n for save), else the action. */
	static String actionName(Map<String, String> l) {
		for (String a : node(l.get("nodeid")).get("actions").split(","))
			if (a.toLowerCase().matches("do" + (l.get("action").equals("submit") ? "(submit|affirmance)" : l.get("action")) + "(_n)?:.*"))
				return a.substring(a.indexOf(':') + 1);
		return l.get("action");
	}

	/** The time from one "yyyy-MM-dd HH:mm" time to another, as hours and minutes. */
	static String elapsed(String from, String to) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long m = (f.parse(to).getTime() - f.parse(from).getTime()) / 60000;
		return (m >= 60 ? m / 60 + "小时" : "") + m % 60 + "分钟";
	}
}
