/*
 * Stand-in of the app's backend HTTP server (the real one cannot be had), built with the tests.
 * Tests and the start run it in-process on a free loopback port and point WSHttpRequest.BaseUrl at
 * url() and IconPath at iconPath(). It answers every request the app builds, on the same paths,
 * with the {"Result","Infomation","Data"} envelope, over the seed data in /backend/seed.json, which
 * it keeps and changes in memory. Images under /uploads/ are solid-colour placeholder PNGs unless
 * uploaded; /video/<vid> stands for the video host (videos() holds or refuses its videos). SMS codes
 * and crash reports are printed and kept (smsCode, crashReports), and confirmPaid stands for the
 * payment provider's notification to the server (payNextOrder: at the next order's creation).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

	static final int PAGE = 10;
	static final String USER = "ID,UserLabelName,Account,Name,Password,Email,PhoneNumber,VIPLevel,UserMoney,QQ,QQWeibo,SinaWeibo,CreateTime,ModifyTime,LastLogonTime,PicFileName,RoleID,Birthday,Gender,CompanyName,WorkingTime,OnJobTime,JobType,VipExpired,JobExpect,ByzsFile,JszgzFile,LogonSign,Address,LoginType,StudyLevelID,NickName,Invitor,InvitorID,CityID,TargetCatID,ExpressCount,TotalRegistDays";
	static final String TEMPLATE = "<html><head><meta charset=\"utf-8\"></head><body>{BODY}</body></html>";
	// Requests the app sends only after log-in; without a known token they are refused.
	static final List<String> LOGIN = Arrays.asList("api/Users/GetUserInfo", "api/Users/UpdateUserTargetInfo",
			"api/Users/UpdateUserBaseInfo", "api/Users/ChangePassword", "api/Users/api/UploadMyIcon",
			"api/Users/LoadMyLookHistory", "StartPaper", "PostAnswers", "LoadMyPapers", "AddFavoritePapers",
			"LoadFavoritePapers", "LoadMyWrongQuestions", "GetOneQuestionContent", "GetExamResult", "JoinLiveChat",
			"Order/CreateOrder", "api/Users/LoadMyVipList", "api/Users/LoadMyNotice");

	/** One user: profile fields (GetUserInfo keys plus Password, OpenKey) and what the user did. */
	static class U {
		JSONObject f;
		List<String[]> vips = new ArrayList<String[]>(); // category id, name, end date
		LinkedList<String> history = new LinkedList<String>();
		LinkedHashSet<String> favs = new LinkedHashSet<String>(), wrong = new LinkedHashSet<String>(), lives = new LinkedHashSet<String>();
		LinkedList<A> exams = new LinkedList<A>();
		String id() { return f.optString("ID"); }
	}

	/** One paper attempt, from StartPaper to PostAnswers. */
	static class A {
		String id, pid, uid;
		long start, minutes;
		int correct;
		String[] answers;
	}

	private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final Random rnd = new Random();
	private HttpServer http;
	private JSONObject sys;
	private JSONArray cities, cats, purchase;
	private final List<JSONObject> courses = new ArrayList<JSONObject>(), papers = new ArrayList<JSONObject>(),
			wikis = new ArrayList<JSONObject>(), lives = new ArrayList<JSONObject>(), notices = new ArrayList<JSONObject>();
	// Seed rows by kind letter + id: c course, n lesson, p paper, q question, w wiki, l live, i purchase item.
	private final Map<String, JSONObject> obj = new HashMap<String, JSONObject>();
	private final Map<String, String> parentOf = new HashMap<String, String>(), tokens = new HashMap<String, String>(), sms = new HashMap<String, String>();
	private final Map<String, U> users = new LinkedHashMap<String, U>();
	private final Map<String, A> exams = new HashMap<String, A>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
	private Map<String, String> q;
	private Map<String, byte[]> uploads;
	private int nextUid, nextExam = 77001, seq = 1, pageSize = PAGE;
	private String lastOrder;
	private boolean payNext;
	/** API path -> the status and body (null: none) its next request answers instead of the seed's reply. */
	private final Map<String, Object[]> failNext = new HashMap<String, Object[]>();
	/** API path -> the raw query string of its last request (null: none), as the server's log keeps it. */
	private final Map<String, String> queries = new HashMap<String, String>();
	/** How the video host answers: "release" (whole videos), "hold" (half until release) or "refuse". */
	private String videos = "release";
	private final java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();

	public static BackendServer start() throws IOException {
		BackendServer s = new BackendServer();
		try {
			s.load(new String(read(BackendServer.class.getResourceAsStream("/backend/seed.json")), "UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		// A held video does not count as busy: it waits for the test or the start's step.
		s.http.createContext("/video/", s::video);
		s.http.createContext("/", x -> {
			s.open.incrementAndGet();
			try {
				s.handle(x);
			} finally {
				s.open.decrementAndGet();
			}
		});
		s.http.start();
		return s;
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public String iconPath() { return url() + "/uploads/"; }

	public String videoUrl() { return url() + "/video/"; }

	/** The last code (or new password) sent by SMS to that phone. */
	public synchronized String smsCode(String phone) { return sms.get(phone); }

	public void stop() {
		videos("release");
		http.stop(0);
	}

	/** True while a request is being answered or waits for its turn. */
	public boolean busy() { return open.get() > 0; }

	/** Rows in a page of a list reply (PAGE unless a test lowers it to page through few seed rows). */
	public synchronized void setPageSize(int rows) { pageSize = rows; }

	/** Crash reports received by api/CrashCatch, one map of form fields each. */
	public synchronized List<Map<String, String>> crashReports() { return new ArrayList<Map<String, String>>(crashes); }

	/** The next order created is paid at once, as the provider's notice would reach the server before the app hears of it. */
	public synchronized void payNextOrder() { payNext = true; }

	/** The next request to that API path (e.g. "LoadLive") answers status with body (null: none), as a failing server or a reply with given data would. */
	public synchronized void failNext(String path, int status, String body) { failNext.put(path, new Object[]{status, body}); }

	/** The raw query string of the last request to that API path, as the server's log would show it. */
	public synchronized String lastQuery(String path) { return queries.get(path); }

	/** order_no of the last order created by Order/CreateOrder (also in its charge). */
	public synchronized String lastOrderNo() { return lastOrder; }

	/** SystemInfo values; 0 turns the app's update check off. */
	public synchronized void setVersion(int minVersion, int version) {
		try {
			sys.put("MinVersion", minVersion).put("Version", version);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stands for the payment provider's notice that the order is paid: grants its VIPs or live. */
	public synchronized boolean confirmPaid(String orderNo) {
		try {
			JSONObject o = orders.get(orderNo);
			if (o == null || o.getBoolean("paid")) return false;
			o.put("paid", true);
			U u = users.get(o.getString("uid"));
			for (String id : o.getString("PurchaseID").split(",")) {
				if (o.getString("Type").equals("2")) {
					JSONObject l = obj.get("l" + id);
					if (u.lives.add(id)) l.put("SubCount", l.getInt("SubCount") + 1);
					continue;
				}
				JSONObject it = obj.get("i" + id);
				for (String cat : it.getString("cats").split(",")) {
					String from = now();
					for (Iterator<String[]> v = u.vips.iterator(); v.hasNext(); ) {
						String[] x = v.next();
						if (!x[0].equals(cat)) continue;
						if (x[2].compareTo(from) > 0) from = x[2];
						v.remove();
					}
					long end = df.parse(from).getTime() + it.getInt("TimeExpire") * 86400000L;
					u.vips.add(new String[]{cat, it.getString("Name"), df.format(new Date(end))});
				}
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void load(String text) throws Exception {
		JSONObject s = new JSONObject(text);
		sys = s.getJSONObject("system");
		cities = s.getJSONArray("cities");
		cats = s.getJSONArray("categories");
		purchase = s.getJSONArray("purchase");
		index(cats, "0");
		rows(s, "courses", courses, "c", "ID");
		rows(s, "papers", papers, "p", "PID");
		rows(s, "wikis", wikis, "w", "WID");
		rows(s, "lives", lives, "l", "ID");
		rows(s, "notices", notices, null, null);
		for (JSONObject c : courses) for (JSONObject l : list(c.getJSONArray("lessons"))) obj.put("n" + l.getString("CContentID"), l.put("course", c.getString("ID")));
		for (JSONObject p : papers) for (JSONObject x : list(p.getJSONArray("questions"))) obj.put("q" + x.getString("QCID"), x.put("paper", p.getString("PID")));
		for (JSONObject c : list(purchase)) for (JSONObject sec : list(c.getJSONArray("sections"))) for (JSONObject it : list(sec.getJSONArray("list"))) {
			obj.put("i" + it.getString("ID"), it);
			if (it.has("subs")) for (JSONObject sub : list(it.getJSONArray("subs"))) obj.put("i" + sub.getString("ID"), sub.put("group", it.getString("ID")));
		}
		for (JSONObject f : list(s.getJSONArray("users"))) {
			U u = new U();
			u.f = f;
			for (JSONObject v : list(f.getJSONArray("vips"))) u.vips.add(new String[]{v.getString("cat"), v.getString("name"), v.getString("end")});
			f.remove("vips");
			JSONArray ls = f.optJSONArray("lives");
			if (ls != null) for (int i = 0; i < ls.length(); i++) u.lives.add(ls.getString(i));
			f.remove("lives");
			users.put(u.id(), u);
			nextUid = Math.max(nextUid, Integer.parseInt(u.id()) + 1);
		}
	}

	private void rows(JSONObject s, String key, List<JSONObject> to, String kind, String id) throws Exception {
		to.addAll(list(s.getJSONArray(key)));
		if (kind != null) for (JSONObject o : to) obj.put(kind + o.getString(id), o);
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private void index(JSONArray a, String parent) throws Exception {
		for (JSONObject c : list(a)) {
			parentOf.put(c.getString("ID"), parent);
			if (c.has("sub")) index(c.getJSONArray("sub"), c.getString("ID"));
		}
	}

	/** Whether category cat lies in the subtree of root ("" or "0" is every category). */
	private boolean inCat(String cat, String root) {
		if (root.equals("") || root.equals("0")) return true;
		for (String c = cat; c != null; c = parentOf.get(c)) if (c.equals(root)) return true;
		return false;
	}

	/** City "0" on a row means every city; "" or "0" asked means any city. */
	private static boolean inCity(String city, String want) {
		return want.equals("") || want.equals("0") || city.equals("0") || city.equals(want);
	}

	private String now() { return df.format(new Date()); }

	private String p(String k) {
		String v = q.get(k);
		return v == null ? "" : v;
	}

	private static JSONObject pick(JSONObject src, String keys) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : keys.split(",")) r.put(k, src.has(k) ? src.get(k) : "");
		return r;
	}

	private static JSONObject ok(Object data, String info) throws Exception {
		return new JSONObject().put("Result", "true").put("Infomation", info).put("Data", data);
	}

	private static JSONObject no(String info) throws Exception {
		return new JSONObject().put("Result", "false").put("Infomation", info).put("Data", JSONObject.NULL);
	}

	private JSONObject page(List<?> rows) throws Exception {
		int pg = 1, n = rows.size();
		try {
			pg = Math.max(1, Integer.parseInt(p("page")));
		} catch (NumberFormatException e) {
		}
		JSONArray a = new JSONArray();
		for (int i = (pg - 1) * pageSize; i < Math.min(n, pg * pageSize); i++) a.put(rows.get(i));
		return new JSONObject().put("DataList", a).put("CurrentPage", pg).put("PageCount", (n + pageSize - 1) / pageSize).put("TotalCount", n);
	}

	/** Categories of the user's unexpired VIPs. */
	private Set<String> vip(U u) {
		Set<String> s = new LinkedHashSet<String>();
		if (u != null) for (String[] v : u.vips) if (v[2].compareTo(now()) > 0) s.add(v[0]);
		return s;
	}

	/** IsVip "0" free, "1" members (log-in), "2" VIP of the category. */
	private boolean allowed(String level, String cat, U u) {
		return level.equals("0") || u != null && (level.equals("1") || vip(u).contains(cat));
	}

	private U byAccount(String a) {
		for (U u : users.values()) if (!a.equals("") && (a.equals(u.f.optString("Account")) || a.equals(u.f.optString("PhoneNumber")))) return u;
		return null;
	}

	private U newUser(String... kv) throws Exception {
		U u = new U();
		u.f = new JSONObject().put("ID", "" + nextUid++).put("CreateTime", now()).put("RoleID", "1");
		for (int i = 0; i < kv.length; i += 2) u.f.put(kv[i], kv[i + 1]);
		users.put(u.id(), u);
		return u;
	}

	private JSONObject logon(U u) throws Exception {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u.id());
		u.f.put("LastLogonTime", now());
		JSONObject info = pick(u.f, "ID,CityID,TargetCatID").put("RCToken", "rc-token-" + u.id()).put("MyVipList", join(vip(u)));
		return new JSONObject().put("token", t).put("userInfo", info);
	}

	private static String join(Collection<String> c) {
		StringBuilder b = new StringBuilder();
		for (String s : c) b.append(b.length() > 0 ? "," : "").append(s);
		return b.toString();
	}

	private void sendSms(String phone, String text) {
		sms.put(phone, text);
		System.out.println("SMS to " + phone + ": " + text);
	}

	private JSONArray tree(JSONArray a, boolean cat, String parent) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject c : list(a)) {
			String id = c.getString("ID");
			JSONObject it = pick(c, "ID,Name");
			if (cat) it.put("ParentID", Integer.parseInt(parent)).put("CourseCnt", count(courses, "Category_ID", id))
					.put("WikiCnt", count(wikis, "CategoryID", id)).put("PaperCnt", count(papers, "Category_ID", id));
			r.put(new JSONObject().put("Item", it).put("SubItems", c.has("sub") ? tree(c.getJSONArray("sub"), cat, id) : new JSONArray()));
		}
		return r;
	}

	private int count(List<JSONObject> l, String k, String root) {
		int n = 0;
		for (JSONObject o : l) if (inCat(o.optString(k), root)) n++;
		return n;
	}

	private JSONObject course(JSONObject c) throws Exception {
		int vip = 0, t = 0;
		JSONArray ls = c.getJSONArray("lessons");
		for (JSONObject l : list(ls)) {
			vip = Math.max(vip, l.getInt("IsVip"));
			t += l.getInt("ContentTime");
		}
		String id = c.getString("ID");
		return pick(c, "ID,Name,DiffName,ViewCnt,TypeName,Category_ID").put("CoverFile", "course/" + id + ".jpg")
				.put("CoverFile_Mobile", "course/" + id + "_m.jpg").put("IsVip", "" + vip).put("VideoCnt", "" + ls.length()).put("TimeCnt", "" + t);
	}

	private JSONObject paper(JSONObject p) throws Exception {
		int s = 0;
		for (JSONObject x : list(p.getJSONArray("questions"))) s += x.getInt("Score");
		return pick(p, "PID,Title,DiffName,PaperTypeName,ViewCount").put("TotalScore", "" + s);
	}

	private JSONObject live(JSONObject l, U u, boolean play) throws Exception {
		String id = l.getString("ID");
		JSONObject r = pick(l, "ID,Title,Intor,LiveDate,LiveEndTime,Money,SubCount,State,CourseID,CreateTime,RC_TeacherID,RC_Group,IsVip")
				.put("LiveUrl", "").put("CoverFile", "live/" + id + ".jpg").put("UID", u != null && u.lives.contains(id) ? u.id() : "");
		return play ? r.put("Vid", l.getString("Vid")).put("VideoUID", l.getString("VideoUID")) : r;
	}

	private JSONObject item(JSONObject it, String group) throws Exception {
		JSONObject r = pick(it, "ID,Name,DisplayName,Money,DesText,TimeExpire,TimeType").put("GroupID", group)
				.put("AgreeInfoID", "").put("AgreeNeed", "0").put("PurchaseType", "1").put("PlatformType", "android");
		if (!it.has("subs")) return r.put("SubPurchaseItem", "");
		JSONArray sub = new JSONArray();
		for (JSONObject s : list(it.getJSONArray("subs"))) sub.put(item(s, it.getString("ID")));
		return r.put("SubPurchaseItem", sub);
	}

	private static String html(JSONObject x) throws Exception {
		StringBuilder b = new StringBuilder("<p>" + x.getString("stem") + "</p>");
		JSONArray o = x.getJSONArray("options");
		for (int i = 0; i < o.length(); i++) b.append("<p>").append((char) ('A' + i)).append(". ").append(o.getString(i)).append("</p>");
		return b.toString();
	}

	/** Answers compare without blanks and case; choice letters in any order. */
	private static String norm(String s) {
		s = s.replace(" ", "").toUpperCase();
		if (s.contains("(*)")) return s;
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	private static String rate(A a) {
		return String.format(Locale.US, "%.4f", (double) a.correct / a.answers.length);
	}

	private void seen(U u, JSONObject c) throws Exception {
		if (u == null) return;
		u.history.remove(c.getString("ID"));
		u.history.addFirst(c.getString("ID"));
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring(1);
			if (path.startsWith("uploads/")) {
				file(x, path.substring(8));
				return;
			}
			params(x);
			queries.put(path, x.getRequestURI().getRawQuery());
			Object[] f = failNext.remove(path);
			if (f != null) {
				send(x, (Integer) f[0], "application/json; charset=utf-8", f[1] == null ? null : ((String) f[1]).getBytes("UTF-8"));
				return;
			}
			String tok = x.getRequestHeaders().getFirst("auth_token");
			U u = tok == null ? null : users.get(tokens.get(tok));
			JSONObject r = u == null && LOGIN.contains(path) ? no("请先登录") : api(path, u);
			if (r == null) send(x, 404, null, null);
			else send(x, 200, "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, null, null);
		}
	}

	/** "hold": each video sends its first half and the rest on "release"; "refuse": every video is an error until "release". */
	public synchronized void videos(String mode) {
		videos = mode;
		notifyAll();
	}

	/** The video host: /video/<vid> is a small text file standing for the lesson's video. */
	private void video(HttpExchange x) throws IOException {
		String vid = x.getRequestURI().getPath().substring(7);
		byte[] b = null;
		String mode;
		synchronized (this) {
			mode = videos;
			for (JSONObject l : obj.values()) if (vid.equals(l.optString("vid")) || vid.equals(l.optString("Vid"))) {
				StringBuilder t = new StringBuilder();
				while (t.length() < 4096) t.append("video ").append(vid).append('\n');
				b = t.toString().getBytes("UTF-8");
			}
		}
		if (b == null || mode.equals("refuse")) {
			send(x, b == null ? 404 : 503, null, null);
			return;
		}
		x.getResponseHeaders().set("Content-Type", "video/mp4");
		x.sendResponseHeaders(200, b.length);
		java.io.OutputStream out = x.getResponseBody();
		int half = mode.equals("hold") ? b.length / 2 : b.length;
		out.write(b, 0, half);
		out.flush();
		synchronized (this) {
			while (videos.equals("hold")) {
				try {
					wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		try {
			out.write(b, half, b.length - half);
			out.close();
		} catch (IOException e) {
			// the app stopped reading (a paused download)
		}
		x.close();
	}

	private JSONObject api(String path, U u) throws Exception {
		JSONObject d = new JSONObject();
		List<JSONObject> l = new ArrayList<JSONObject>();
		switch (path) {
		case "api/Users/Login": {
			U v = byAccount(p("account"));
			if (v == null || !v.f.optString("Password").equals(p("password"))) return no("用户名或密码错误");
			v.f.put("DeviceToken", p("deviceToken"));
			return ok(logon(v), "登录成功");
		}
		case "api/Users/VenderLogin": {
			String type = p("loginType"), id = p("openId");
			// WeChat sends openid{unionid; the unionid, when there is one, names the user.
			if (type.equals("WX") && id.indexOf('{') >= 0 && !id.endsWith("{")) id = id.substring(id.indexOf('{') + 1);
			U v = null;
			for (U w : users.values()) if (type.equals(w.f.optString("LoginType")) && id.equals(w.f.optString("OpenKey"))) v = w;
			if (v == null) v = newUser("LoginType", type, "OpenKey", id, "NickName", p("Name"));
			v.f.put("Name", p("Name")).put("Gender", p("gender")).put("PicFileName", p("picUrl"));
			return ok(logon(v), "登录成功");
		}
		case "api/Users/VerifySmsCode":
			if (p("phoneNumber").equals("")) return no("请输入手机号");
			sendSms(p("phoneNumber"), String.format("%06d", rnd.nextInt(1000000)));
			return ok("", "验证码已发送");
		case "api/Users/Register": {
			String ph = p("phoneNumber");
			if (sms.get(ph) == null || !sms.get(ph).equals(p("verifyCode"))) return no("验证码错误");
			if (byAccount(ph) != null) return no("该手机号已注册");
			sms.remove(ph);
			return ok(logon(newUser("Account", ph, "PhoneNumber", ph, "Password", p("password"), "Name", ph, "Gender", "2")), "注册成功");
		}
		case "api/Users/ForgetPassword": {
			U v = byAccount(p("phoneNumber"));
			if (v == null) return no("该手机号未注册");
			v.f.put("Password", String.format("%06d", rnd.nextInt(1000000)));
			sendSms(p("phoneNumber"), v.f.getString("Password"));
			return ok("", "新密码已发送到您的手机");
		}
		case "api/Users/GetUserInfo": {
			for (String k : USER.split(",")) d.put(k, u.f.optString(k));
			Set<String> vs = vip(u);
			String end = "", pic = u.f.optString("PicFileName");
			for (String[] v : u.vips) if (vs.contains(v[0]) && v[2].compareTo(end) > 0) end = v[2];
			long days = (System.currentTimeMillis() - df.parse(u.f.getString("CreateTime")).getTime()) / 86400000L + 1;
			d.put("Password", "").put("VIPLevel", vs.isEmpty() ? "0" : "1").put("VipExpired", end).put("TotalRegistDays", "" + days)
					.put("PicFileName", pic.equals("") || pic.startsWith("http") ? pic : iconPath() + pic);
			return ok(d, "");
		}
		case "api/Users/UpdateUserTargetInfo":
			u.f.put("CityID", p("cityId")).put("TargetCatID", p("catId"));
			return ok("", "保存成功");
		case "api/Users/UpdateUserBaseInfo":
			for (String m : "Name:Name,NickName:NickName,Gender:Gender,EMail:Email,Address:Address,JobName:JobType".split(","))
				u.f.put(m.split(":")[1], p(m.split(":")[0]));
			u.f.put("ModifyTime", now());
			return ok("", "保存成功");
		case "api/Users/ChangePassword":
			if (!u.f.optString("Password").equals(p("oldPass"))) return no("原密码错误");
			u.f.put("Password", p("newPass"));
			return ok("", "密码修改成功");
		case "api/Users/api/UploadMyIcon": {
			byte[] b = uploads.get("profile_picture");
			if (b == null) return no("没有收到图片");
			String f = "avatar/" + u.id() + "_" + seq++ + ".jpg";
			files.put(f, b);
			u.f.put("PicFileName", f);
			return ok(iconPath() + f, "头像上传成功");
		}
		case "api/Resource/CityTree":
			return ok(tree(cities, false, "0"), "");
		case "api/Resource/CategoryTree": {
			String pid = p("parentId");
			JSONArray roots = pid.equals("") || pid.equals("0") ? cats : subs(cats, pid);
			if (roots == null) return no("分类不存在");
			return ok(d.put("CategoryTree", tree(roots, true, pid.equals("") ? "0" : pid)).put("MyVipList", join(vip(u))), "");
		}
		case "api/Course/LoadCourse":
			for (JSONObject c : courses) if (inCat(c.getString("Category_ID"), p("catId")) && inCity(c.getString("CityID"), p("cityId"))) l.add(course(c));
			return ok(page(l), "");
		case "api/Users/LoadMyLookHistory":
			for (String id : u.history) l.add(course(obj.get("c" + id)));
			return ok(page(l), "");
		case "api/Course/CourseDetail": {
			JSONObject c = obj.get("c" + p("courseId"));
			if (c == null) return no("课程不存在");
			c.put("ViewCnt", c.getInt("ViewCnt") + 1);
			seen(u, c);
			JSONArray cl = new JSONArray();
			for (JSONObject n : list(c.getJSONArray("lessons")))
				cl.put(pick(n, "CContentID,Title,IsVip,ContentTime,Intor").put("Price", "0").put("CoverFile", "content/" + n.getString("CContentID") + ".jpg"));
			return ok(d.put("CourseInfo", course(c)).put("ContentList", cl), "");
		}
		case "api/Course/PlayCourseVideo": {
			JSONObject n = obj.get("n" + p("contentId"));
			if (n == null) return no("课时不存在");
			JSONObject c = obj.get("c" + n.getString("course"));
			if (!allowed(n.getString("IsVip"), c.getString("Category_ID"), u)) return no("没有权限播放");
			seen(u, c);
			return ok(d.put("vid", n.getString("vid")), "");
		}
		case "LoadPapers":
			for (JSONObject c : papers) if (inCat(c.getString("Category_ID"), p("catId")) && inCity(c.getString("CityID"), p("cityId"))) l.add(paper(c));
			return ok(page(l), "");
		case "PaperDetail": {
			JSONObject c = obj.get("p" + p("pid"));
			if (c == null) return no("试卷不存在");
			String pid = c.getString("PID");
			return ok(d.put("PaperInfo", pick(c, "PID,Title").put("HasFav", u != null && u.favs.contains(pid))
					.put("PackageState", "1").put("PaperFile", "papers/" + pid + ".zip")), "");
		}
		case "StartPaper": {
			if (obj.get("p" + p("pid")) == null) return no("试卷不存在");
			A a = new A();
			a.id = "" + nextExam++;
			a.pid = p("pid");
			a.uid = u.id();
			a.start = System.currentTimeMillis();
			exams.put(a.id, a);
			return ok(a.id, "");
		}
		case "PostAnswers": {
			A a = exams.get(p("ExamID"));
			if (a == null || !a.uid.equals(u.id()) || !a.pid.equals(p("PID"))) return no("考试不存在");
			JSONObject c = obj.get("p" + a.pid);
			List<JSONObject> qs = list(c.getJSONArray("questions"));
			Map<String, String> given = new HashMap<String, String>();
			for (String s : p("AnswerData").split(";")) given.put(s.split("\\|", 2)[0], s.contains("|") ? s.split("\\|", 2)[1] : "");
			JSONArray al = new JSONArray();
			a.answers = new String[qs.size()];
			a.correct = 0;
			for (int i = 0; i < qs.size(); i++) {
				String id = qs.get(i).getString("QCID"), key = qs.get(i).getString("answer"), g = given.get(id);
				a.answers[i] = g == null || g.equals("null") ? "" : g;
				boolean right = norm(a.answers[i]).equals(norm(key));
				if (right) a.correct++;
				if (right) u.wrong.remove(id);
				else u.wrong.add(id);
				// Answer is the correct answer: the wrong-answer review gets only this list.
				al.put(new JSONObject().put("QContentID", id).put("Answer", key).put("IsCorrect", right ? "1" : "0"));
			}
			a.minutes = (System.currentTimeMillis() - a.start) / 60000;
			u.exams.remove(a);
			u.exams.addFirst(a);
			c.put("ViewCount", c.getInt("ViewCount") + 1);
			return ok(d.put("CorrectRate", rate(a)).put("AnswerList", al), "");
		}
		case "LoadMyPapers":
			for (A a : u.exams)
				l.add(new JSONObject().put("ExID", a.id).put("PID", a.pid).put("Title", obj.get("p" + a.pid).getString("Title")).put("CorrectRate", rate(a))
						.put("TotalTime", "" + a.minutes).put("CorrectCount", "" + a.correct).put("QuestionCount", "" + a.answers.length));
			return ok(page(l).getJSONArray("DataList"), "");
		case "AddFavoritePapers":
			if (obj.get("p" + p("PaperID")) == null) return no("试卷不存在");
			if (p("isRemove").equals("0")) u.favs.add(p("PaperID"));
			else u.favs.remove(p("PaperID"));
			return ok("", p("isRemove").equals("0") ? "收藏成功" : "取消收藏成功");
		case "LoadFavoritePapers":
			for (String id : u.favs) l.add(0, paper(obj.get("p" + id)));
			return ok(page(l), "");
		case "LoadMyWrongQuestions":
			return ok(page(new ArrayList<String>(u.wrong)), "");
		case "GetOneQuestionContent": {
			JSONObject c = obj.get("q" + p("QCID"));
			return c == null ? no("题目不存在") : ok(html(c), "");
		}
		case "GetExamResult": {
			A a = exams.get(p("exid"));
			if (a == null || !a.uid.equals(u.id()) || !a.pid.equals(p("pid")) || a.answers == null) return no("没有答题记录");
			JSONArray al = new JSONArray();
			List<JSONObject> qs = list(obj.get("p" + a.pid).getJSONArray("questions"));
			for (int i = 0; i < qs.size(); i++) al.put(new JSONObject().put("Answer", a.answers[i]).put("QuestionAnswer", qs.get(i).getString("answer")));
			return ok(d.put("AnswerList", al), "");
		}
		case "LoadRelateWiki": {
			// type "2" asks for a paper's wiki entries, any other for a course's.
			JSONObject c = obj.get((p("type").equals("2") ? "p" : "c") + p("id"));
			if (c == null) return no("内容不存在");
			JSONArray r = new JSONArray();
			for (JSONObject w : wikis) if (w.getString("CategoryID").equals(c.getString("Category_ID"))) r.put(pick(w, "WID,Title,IsVip,Intor,ViewCnt,CategoryID"));
			return ok(r, "");
		}
		case "WikiContent": {
			JSONObject w = obj.get("w" + p("wid"));
			if (w == null) return no("讲义不存在");
			if (!allowed(w.getString("IsVip"), w.getString("CategoryID"), u)) return no("没有权限查看");
			w.put("ViewCnt", w.getInt("ViewCnt") + 1);
			JSONArray cs = new JSONArray(), pages = w.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) cs.put(new JSONObject().put("ID", w.getString("WID") + "_" + (i + 1)).put("PageNumber", "" + (i + 1)).put("Body", pages.getString(i)));
			return ok(d.put("template", TEMPLATE).put("MenuList", menu(w, w.getJSONArray("menu"), "0", new int[1])).put("contents", cs), "");
		}
		case "LoadLive":
			for (JSONObject v : lives) l.add(live(v, u, false));
			return ok(page(l), "");
		case "api/Users/LoadMyLive":
			if (u != null) for (JSONObject v : lives) if (u.lives.contains(v.getString("ID"))) l.add(live(v, u, false));
			return ok(page(l), "");
		case "GetLiveDetail": {
			JSONObject v = obj.get("l" + p("liveID"));
			if (v == null) return no("直播不存在");
			return ok(pick(v, "ID,DesBody,TeacherDes").put("LiveID", v.getString("ID")), "");
		}
		case "SubscribeLive": {
			JSONObject v = obj.get("l" + p("liveID"));
			if (v == null) return no("直播不存在");
			if (u == null) return no("请先登录");
			String id = v.getString("ID");
			if (v.getString("State").equals("4")) return no("直播已取消");
			if (!u.lives.contains(id) && v.getDouble("Money") > 0) return ok(d.put("ret", 0).put("liveObj", new JSONArray()), "请先购买");
			String info = u.lives.contains(id) ? "已预约" : "预约成功";
			if (u.lives.add(id)) v.put("SubCount", v.getInt("SubCount") + 1);
			return ok(d.put("ret", 1).put("liveObj", new JSONArray().put(live(v, u, true))), info);
		}
		case "JoinLiveChat":
			if (obj.get("l" + p("liveID")) == null) return no("直播不存在");
			return ok(d.put("RCToken", "rc-token-" + u.id()), "");
		case "Order/LoadPurchaseList": {
			JSONArray names = new JSONArray(), all = new JSONArray();
			for (JSONObject c : list(purchase)) {
				JSONArray secs = new JSONArray();
				for (JSONObject s : list(c.getJSONArray("sections"))) {
					JSONArray items = new JSONArray();
					for (JSONObject it : list(s.getJSONArray("list"))) items.put(item(it, ""));
					secs.put(new JSONObject().put("section", s.getString("section")).put("list", items));
				}
				names.put(c.getString("category"));
				all.put(secs);
			}
			return ok(d.put("category", names).put("purchase", all), "");
		}
		case "Order/CreateOrder": {
			String type = p("Type"), ids = p("PurchaseID"), body = "";
			double money = 0;
			if (type.equals("2")) {
				JSONObject v = obj.get("l" + ids);
				if (v == null || v.getDouble("Money") <= 0) return no("直播不存在");
				money = v.getDouble("Money");
				body = v.getString("Title");
			} else if (type.equals("1")) {
				for (String id : ids.split(",")) {
					JSONObject it = obj.get("i" + id);
					if (it == null || it.has("subs") || !it.optString("group").equals(p("GroupID"))) return no("商品不存在");
					money += it.getDouble("Money");
					body += (body.equals("") ? "" : ",") + it.getString("Name");
				}
			} else return no("订单类型错误");
			String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + seq++;
			orders.put(no, new JSONObject().put("uid", u.id()).put("Type", type).put("PurchaseID", ids).put("paid", false));
			lastOrder = no;
			if (payNext) {
				payNext = false;
				confirmPaid(no);
			}
			String ch = p("PayChannel");
			JSONObject charge = new JSONObject().put("id", "ch_" + no).put("object", "charge").put("channel", ch).put("order_no", no)
					.put("amount", Math.round(money * 100)).put("app", new JSONObject().put("id", "app_backend")).put("currency", "cny")
					.put("subject", type.equals("1") ? "VIP" : "直播").put("body", body)
					.put("credential", new JSONObject().put("object", "credential").put(ch, new JSONObject().put("orderInfo", no)))
					.put("livemode", false).put("paid", false);
			return ok(charge.toString(), "");
		}
		case "api/Users/LoadMyVipList": {
			JSONArray r = new JSONArray();
			Set<String> vs = vip(u);
			for (String[] v : u.vips) if (vs.contains(v[0])) r.put(new JSONObject().put("Name", v[1]).put("EndDate", v[2]).put("PurchaseVal", v[0]));
			return ok(r, "");
		}
		case "api/Users/LoadMyNotice":
			for (JSONObject n : notices) if (n.getString("UID").equals("") || n.getString("UID").equals(u.id())) l.add(pick(n, "NoticeTitle,NoticeBody,CreateBy,CreateTime"));
			Collections.sort(l, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) { return b.optString("CreateTime").compareTo(a.optString("CreateTime")); }
			});
			return ok(page(l), "");
		case "api/Users/Search": {
			String s = p("search"), t = p("type");
			if (t.equals("1")) { for (JSONObject c : courses) if (c.getString("Name").contains(s)) l.add(course(c)); }
			else if (t.equals("2")) { for (JSONObject c : papers) if (c.getString("Title").contains(s)) l.add(paper(c)); }
			else if (t.equals("3")) { for (JSONObject w : wikis) if (w.getString("Title").contains(s) || w.getString("Intor").contains(s)) l.add(pick(w, "WID,Title,IsVip,Intor,ViewCnt,CategoryID")); }
			else return no("类型错误");
			return ok(page(l), "");
		}
		case "api/System/SystemInfo":
			return ok(pick(sys, "MinVersion,Version").put("ApkUrl", iconPath() + sys.getString("ApkUrl")), "");
		case "api/CrashCatch":
			crashes.add(new HashMap<String, String>(q));
			System.out.println("crash report: " + q);
			return ok("", "");
		default:
			return null;
		}
	}

	/** The children of category id, searched from a. */
	private JSONArray subs(JSONArray a, String id) throws Exception {
		JSONArray r = null;
		for (JSONObject c : list(a)) {
			JSONArray s = c.has("sub") ? c.getJSONArray("sub") : new JSONArray();
			if (r == null) r = c.getString("ID").equals(id) ? s : subs(s, id);
		}
		return r;
	}

	private JSONArray menu(JSONObject w, JSONArray a, String parent, int[] n) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject m : list(a)) {
			String id = "" + ++n[0];
			JSONObject it = pick(w, "IsVip,CreateTime").put("WCID", id).put("Wiki_ID", w.getString("WID")).put("ParentID", parent)
					.put("Title", m.getString("Title")).put("Body", "").put("ContentType", m.has("page") ? "1" : "0")
					.put("PageNumber", m.has("page") ? "" + m.getInt("page") : "");
			r.put(new JSONObject().put("item", it).put("subItems", m.has("sub") ? menu(w, m.getJSONArray("sub"), id, n) : new JSONArray()));
		}
		return r;
	}

	/** Query string and form body (or multipart parts: files into uploads, fields into q). */
	private void params(HttpExchange x) throws Exception {
		q = new HashMap<String, String>();
		uploads = new HashMap<String, byte[]>();
		form(x.getRequestURI().getRawQuery());
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		byte[] body = read(x.getRequestBody());
		if (ct == null || body.length == 0) return;
		if (!ct.startsWith("multipart/")) {
			form(new String(body, "UTF-8"));
			return;
		}
		String b = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String s = new String(body, "ISO-8859-1");
		for (String part : s.split(java.util.regex.Pattern.quote(b))) {
			int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (h < 0 || n < 0 || n > h) continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (part.substring(0, h).contains("filename=")) uploads.put(name, v.getBytes("ISO-8859-1"));
			else q.put(name, new String(v.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	private void form(String s) throws Exception {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.equals("")) continue;
			String[] a = kv.split("=", 2);
			q.put(dec(a[0]), a.length > 1 ? dec(a[1]) : "");
		}
	}

	private static String dec(String s) throws Exception {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
		in.close();
		return o.toByteArray();
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b == null ? -1 : b.length);
		if (b != null) x.getResponseBody().write(b);
		x.close();
	}

	/** Uploaded files, paper packages, the update file, else a placeholder image. */
	private void file(HttpExchange x, String path) throws Exception {
		byte[] b = files.get(path);
		if (b != null) {
			send(x, 200, "image/jpeg", b);
			return;
		}
		JSONObject c = path.matches("papers/\\d+\\.zip") ? obj.get("p" + path.substring(7, path.length() - 4)) : null;
		if (c != null) {
			send(x, 200, "application/zip", zip(c));
			return;
		}
		if (path.endsWith(".apk")) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(o);
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("" + sys.getInt("Version")).getBytes("UTF-8"));
			z.close();
			send(x, 200, "application/vnd.android.package-archive", o.toByteArray());
			return;
		}
		send(x, 200, "image/png", png(path));
	}

	/** The paper package: questions.json, one QuestionListInfo-shaped object per question in order. */
	private byte[] zip(JSONObject p) throws Exception {
		JSONArray r = new JSONArray();
		List<JSONObject> qs = list(p.getJSONArray("questions"));
		String type = null;
		int pg = 0;
		for (int i = 0; i < qs.size(); i++) {
			JSONObject c = qs.get(i);
			if (!c.getString("Name").equals(type)) pg++;
			type = c.getString("Name");
			r.put(pick(c, "QCID,Name,Score,ContentType").put("PPageID", "" + pg).put("PageNumber", "" + (i + 1)).put("PID", p.getString("PID"))
					.put("QNumber", "" + (i + 1)).put("IsZhuguan", "0").put("html", html(c)));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(o);
		z.putNextEntry(new ZipEntry("questions.json"));
		z.write(r.toString().getBytes("UTF-8"));
		z.close();
		return o.toByteArray();
	}

	/** A 48x48 PNG of one colour, told apart by the image's folder. */
	private static byte[] png(String path) throws IOException {
		String[] kinds = {"course/", "content/", "live/", "avatar/"};
		int[] colours = {0x3F7FBF, 0x4CAF50, 0xFF9800, 0x9C27B0};
		int rgb = 0x9E9E9E, w = 48;
		for (int i = 0; i < kinds.length; i++) if (path.startsWith(kinds[i])) rgb = colours[i];
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), o = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
		for (int i = 0; i < w * (w * 3 + 1); i++) {
			int k = i % (w * 3 + 1);
			raw.write(k == 0 ? 0 : rgb >> (8 * (2 - (k - 1) % 3)) & 255);
		}
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		CRC32 c = new CRC32();
		byte[] t = type.getBytes("ISO-8859-1");
		c.update(t);
		c.update(data);
		o.write(ByteBuffer.allocate(4).putInt(data.length).array());
		o.write(t);
		o.write(data);
		o.write(ByteBuffer.allocate(4).putInt((int) c.getValue()).array());
	}
}
