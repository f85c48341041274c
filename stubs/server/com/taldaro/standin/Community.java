// Stand-in of the app's servers: the community JSON API (/api.php, /stcn_api.php, /app_api.php,
// /portal_api.php), dispatched by mod and code; users, watch lists, topics and digs live in memory.
package com.taldaro.standin;

import static com.taldaro.standin.StandIn.num;

import com.taldaro.standin.Data.Quote;
import com.taldaro.standin.Data.Tag;
import com.taldaro.standin.Data.Topic;
import com.taldaro.standin.Data.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Community {
	/** The calls that need a logged-in user; any other call works with an empty or unknown authcode. */
	private static final Set<String> NEED_USER = Set.of("stock/info", "stock/stock_list", "stock/stock_add",
			"stock/stock_del", "stock/multi_stock_add", "stock/update_stock_seqs", "stock/get_push_settings",
			"stock/push_set", "topic/add", "topic/comment");
	private static final Pattern FULL_ID = Pattern.compile("(?i)\\b(SH|SZ)\\d{6}\\b");
	private static final Pattern SEQ = Pattern.compile("\"?([A-Za-z]{0,2}\\d{6})\"?\\s*:\\s*\"?(\\d+)");
	private static final int PAGE = 20, TAG_PAGE = 10;

	private final Data d;
	private final Map<String, String> p;
	private User user;

	private Community(Data d, Map<String, String> p) {
		this.d = d;
		this.p = p;
	}

	static Object call(Data d, Map<String, String> params) {
		Community c = new Community(d, params);
		synchronized (d) {
			return c.dispatch(c.p("mod") + "/" + c.p("code"));
		}
	}

	private String p(String name) {
		String v = p.get(name);
		return v == null ? "" : v.trim();
	}

	static Map<String, Object> ret(int ret, String msg, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ret", ret);
		m.put("msg", msg);
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return ret(0, "ok", data);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private Object dispatch(String call) {
		user = d.auth.get(p("authcode"));
		if (NEED_USER.contains(call) && user == null) {
			return ret(23, "请先登录", null);
		}
		switch (call) {
		case "login/login": return login();
		case "user/reg": return register();
		case "stock/hot_stock": return hotStocks();
		case "stock/info": return info();
		case "stock/stock_list": return ok(map("info", watchList()));
		case "stock/stock_add": return add();
		case "stock/stock_del": return delete();
		case "stock/multi_stock_add": return addMany();
		case "stock/update_stock_seqs": return order();
		case "stock/topic_list": return discussions();
		case "stock/get_push_settings": return pushSettings();
		case "stock/push_set": return pushSet();
		case "topic/add": return addTopic();
		case "topic/comment": return comment();
		case "topic/comment_list": return list(t -> !p("fromid").isEmpty() && p("fromid").equals(t.article), PAGE);
		case "topic/dig": return dig();
		case "topic/dig_counts": return digCount();
		case "topic/topic_info": return topicInfo();
		case "tag/hot_tag": return hotTags();
		case "public/tag": return list(t -> t.root().content.startsWith("#" + p("tag") + "#"), PAGE);
		default: return ret(1001, "未知接口 " + call, null);
		}
	}

	/** login: username is the nickname (or e-mail), password the NetWork.Md5 hash the app sends. */
	private Object login() {
		for (User u : d.users.values()) {
			if (u.nickname.equals(p("username")) || u.email.equalsIgnoreCase(p("username"))) {
				if (!u.password.equals(p("password"))) {
					return ret(2, "密码错误", null);
				}
				String code = UUID.randomUUID().toString().replace("-", "");
				d.auth.put(code, u);
				return ok(map("uid", u.uid, "nickname", u.nickname, "authcode", code));
			}
		}
		return ret(1, "用户不存在", null);
	}

	private Object register() {
		String nick = p("nickname"), email = p("email"), pw = p("password");
		if (nick.isEmpty() || email.isEmpty() || pw.isEmpty()) {
			return ret(3, "昵称、邮箱和密码都不能为空", null);
		}
		for (User u : d.users.values()) {
			if (u.nickname.equals(nick)) {
				return ret(4, "昵称已被使用", null);
			}
			if (u.email.equalsIgnoreCase(email)) {
				return ret(5, "邮箱已被注册", null);
			}
		}
		User u = new User();
		u.uid = d.users.keySet().stream().mapToInt(i -> i).max().orElse(0) + 1;
		u.nickname = nick;
		u.email = email;
		u.password = pw;
		d.users.put(u.uid, u);
		return ok(map("uid", u.uid, "nickname", nick));
	}

	private static Map<String, Object> stockJson(Quote q) {
		return map("secuCode", q.fullId(), "secuName", q.name);
	}

	/** The most followed A-shares, then the most traded. */
	private Object hotStocks() {
		Map<Quote, Long> followers = new LinkedHashMap<>();
		for (Quote q : d.stocks.values()) {
			followers.put(q, d.users.values().stream().filter(u -> u.stocks.contains(q.fullId())).count());
		}
		List<Object> out = followers.keySet().stream()
				.sorted((a, b) -> followers.get(b).equals(followers.get(a)) ? Double.compare(b.value, a.value)
						: Long.compare(followers.get(b), followers.get(a)))
				.limit(10).map(Community::stockJson).collect(Collectors.toList());
		return ok(out);
	}

	private List<Object> watchList() {
		List<Object> out = new ArrayList<>();
		for (String id : user.stocks) {
			Quote q = d.stock(id);
			if (q != null) {
				out.add(stockJson(q));
			}
		}
		return out;
	}

	private Object info() {
		Quote q = d.stock(p("secuCode"));
		if (q == null) {
			return ret(13001, "没有这只股票", null);
		}
		Map<String, Object> m = stockJson(q);
		m.put("is_follow", user.stocks.contains(q.fullId()) ? 1 : 0);
		return ok(m);
	}

	private Object add() {
		Quote q = d.stock(p("secuCode"));
		if (q == null) {
			return ret(13001, "没有这只股票", null);
		}
		if (user.stocks.contains(q.fullId())) {
			return ret(13003, "已在自选股中", null);
		}
		user.stocks.add(q.fullId());
		return ok(stockJson(q));
	}

	private Object delete() {
		Quote q = d.stock(p("secuCode"));
		if (q == null || !user.stocks.remove(q.fullId())) {
			return ret(13004, "不在自选股中", null);
		}
		user.push.remove(q.fullId());
		return ok(stockJson(q));
	}

	/** Adds the listed stocks (full ids or bare codes) that the list lacks, in the order given. */
	private Object addMany() {
		int added = 0;
		for (String code : p("secuCode").split(",")) {
			Quote q = d.stock(code);
			if (q != null && !user.stocks.contains(q.fullId())) {
				user.stocks.add(q.fullId());
				added++;
			}
		}
		return ok(map("added", added, "info", watchList()));
	}

	/** seqs: {"SH600000":1,...} or {SH600000:1,...}; the list is sorted by those numbers, unnamed stocks last. */
	private Object order() {
		Map<String, Integer> seq = new LinkedHashMap<>();
		Matcher m = SEQ.matcher(p("seqs"));
		while (m.find()) {
			Quote q = d.stock(m.group(1));
			if (q != null) {
				seq.put(q.fullId(), Integer.parseInt(m.group(2)));
			}
		}
		if (!p("seqs").startsWith("{")) {
			return ret(13005, "seqs 参数无效", null);
		}
		user.stocks.sort((a, b) -> Integer.compare(seq.getOrDefault(a, Integer.MAX_VALUE), seq.getOrDefault(b, Integer.MAX_VALUE)));
		return ok(map("info", watchList()));
	}

	/** The discussions of the listed stocks (full ids or bare codes), newest first, 20 after lastid. */
	private Object discussions() {
		Set<String> ids = new java.util.HashSet<>();
		for (String code : p("secuCode").split(",")) {
			Quote q = d.stock(code);
			ids.add(q != null ? q.fullId() : code.trim().toUpperCase());
		}
		return list(t -> t.codes.stream().anyMatch(ids::contains), PAGE);
	}

	private Object list(Predicate<Topic> keep, int size) {
		List<Topic> l = d.topics.stream().filter(keep).sorted((a, b) -> b.tid - a.tid).collect(Collectors.toList());
		int last = num(p("lastid"), Integer.MAX_VALUE);
		List<Object> info = new ArrayList<>();
		for (Topic t : l) {
			if (t.tid < last && info.size() < size) {
				info.add(topicJson(t));
			}
		}
		return ok(map("info", info, "count", String.valueOf(l.size())));
	}

	private static String from(Topic t) {
		switch (t.from.toLowerCase()) {
		case "iphone": return "来自iPhone客户端";
		case "android": return "来自Android客户端";
		case "stockadvices": return "来自爱股";
		default: return "来自网页";
		}
	}

	private static Map<String, Object> topicJson(Topic t) {
		String dateline = Data.MINUTE.format(Instant.ofEpochSecond(t.time).atZone(Data.ZONE));
		Map<String, Object> m = map("tid", String.valueOf(t.tid), "addtime", String.valueOf(t.time), "uid",
				String.valueOf(t.user.uid), "nickname", t.user.nickname, "dateline", dateline, "content", t.content,
				"from_string", from(t));
		if (t.parent != null) {
			Map<String, Object> s = topicJson(t.parent);
			s.remove("addtime");
			m.put("source", s);
		}
		return m;
	}

	private Topic newTopic(String content, String from) {
		Topic t = new Topic();
		t.tid = d.topics.stream().mapToInt(x -> x.tid).max().orElse(0) + 1;
		t.user = user;
		t.time = Math.max(Instant.now().getEpochSecond(), d.topics.stream().mapToLong(x -> x.time).max().orElse(0) + 1);
		t.content = content;
		t.from = from.isEmpty() ? "web" : from;
		return t;
	}

	/** topic/add: a new topic, or with totid a reply to that topic; the stocks it names (SH600000) or secuCode tie it to their discussions. */
	private Object addTopic() {
		if (p("content").isEmpty()) {
			return ret(2, "内容不能为空", null);
		}
		Topic parent = null;
		if (!p("totid").isEmpty()) {
			parent = d.topic(num(p("totid"), -1));
			if (parent == null) {
				return ret(3, "回复的帖子不存在", null);
			}
		}
		Topic t = newTopic(p("content"), p("from"));
		if (parent != null) {
			Data.reply(t, parent);
		} else {
			Matcher m = FULL_ID.matcher(t.content + " " + p("secuCode"));
			while (m.find()) {
				Quote q = d.stock(m.group().toUpperCase());
				t.codes.add(q != null ? q.fullId() : m.group().toUpperCase());
			}
		}
		d.topics.add(t);
		return ok(map("tid", String.valueOf(t.tid)));
	}

	/** topic/comment: a comment on the article fromid. */
	private Object comment() {
		if (p("content").isEmpty()) {
			return ret(2, "内容不能为空", null);
		}
		if (!d.news.containsKey(p("fromid"))) {
			return ret(3, "文章不存在", null);
		}
		Topic t = newTopic(p("content"), p("from"));
		t.article = p("fromid");
		d.topics.add(t);
		return ok(map("tid", String.valueOf(t.tid)));
	}

	/** A logged-in user digs an article once; an anonymous dig always counts. */
	private Object dig() {
		Data.News n = d.news.get(p("fromid"));
		if (n == null) {
			return ret(3, "文章不存在", null);
		}
		if (user == null || user.dug.add(n.id)) {
			n.digs++;
		}
		return digCount();
	}

	private Object digCount() {
		Data.News n = d.news.get(p("fromid"));
		return n == null ? ret(3, "文章不存在", null) : ok(map("digcounts", String.valueOf(n.digs)));
	}

	private Object topicInfo() {
		Topic t = d.topic(num(p("tid"), -1));
		if (t == null) {
			return ret(3, "帖子不存在", null);
		}
		Map<String, Object> m = topicJson(t);
		m.remove("source");
		return ok(m);
	}

	private Object pushSettings() {
		Quote q = d.stock(p("secuCode"));
		if (q == null) {
			return ret(13001, "没有这只股票", null);
		}
		String[] f = user.push.getOrDefault(q.fullId(), new String[] { "0", "0" });
		return ok(map("secuCode", q.fullId(), "ggFlag", f[0], "ybFlag", f[1]));
	}

	private Object pushSet() {
		Quote q = d.stock(p("secuCode"));
		String gg = p("ggFlag"), yb = p("ybFlag");
		if (q == null) {
			return ret(13001, "没有这只股票", null);
		}
		if (!gg.matches("[01]") || !yb.matches("[01]")) {
			return ret(13006, "ggFlag 和 ybFlag 只能是 0 或 1", null);
		}
		user.push.put(q.fullId(), new String[] { gg, yb });
		return pushSettings();
	}

	/** Hot tags, most topics first, 10 a page after lastid. */
	private Object hotTags() {
		Map<Tag, Long> count = new LinkedHashMap<>();
		for (Tag t : d.tags) {
			count.put(t, d.topics.stream().filter(x -> x.root().content.startsWith("#" + t.name + "#")).count());
		}
		List<Tag> sorted = new ArrayList<>(count.keySet());
		sorted.sort((a, b) -> Long.compare(count.get(b), count.get(a)));
		int from = 0;
		for (int i = 0; i < sorted.size(); i++) {
			if (sorted.get(i).id.equals(p("lastid"))) {
				from = i + 1;
			}
		}
		List<Object> info = new ArrayList<>();
		for (Tag t : sorted.subList(from, Math.min(sorted.size(), from + TAG_PAGE))) {
			info.add(map("id", t.id, "topic_count", String.valueOf(count.get(t)), "name", t.name, "subTitle",
					t.subTitle, "Memo", t.memo));
		}
		return ok(map("info", info));
	}
}
