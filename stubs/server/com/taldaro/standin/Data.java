// Stand-in of the app's servers: the market, news and community data read from the one data file
// (standin-data.tsv), plus what users did since the start, all kept in memory.
package com.taldaro.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
	static final String FILE = "standin-data.tsv";
	static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/** One quoted security: an A-share, an index, a Hong Kong or a US stock. Absent figures are NaN. */
	static final class Quote {
		String code, market, name, abbr = "", day = "", group = "", aCode = "-", exchange = "";
		boolean china;
		double prev, open, now, high, low, vol = Double.NaN, value = Double.NaN, pe = Double.NaN,
				committee = Double.NaN, circ = Double.NaN, total = Double.NaN, flow, avg5 = 1;
		int upDays;
		List<String> concepts = new ArrayList<>();
		List<String[]> finance = new ArrayList<>();

		String fullId() { return market + code; }
		boolean suspended() { return low == 0; }
		double change() { return suspended() ? 0 : now - prev; }
		double rate() { return prev == 0 ? 0 : change() / prev * 100; }
		double amplitude() { return suspended() || prev == 0 ? 0 : (high - low) / prev * 100; }
		double turnover() { return circ > 0 && now > 0 ? vol / (circ / now) * 100 : Double.NaN; }
	}

	static final class News {
		String id, month, day, time, source, image, title;
		Set<String> kinds = new LinkedHashSet<>(), codes = new LinkedHashSet<>();
		List<String> pages = new ArrayList<>();
		int digs;

		String pubtime() { return month.substring(0, 4) + "-" + month.substring(4) + "-" + day + " " + time; }
		long millis() { return LocalDateTime.parse(pubtime(), MINUTE).atZone(ZONE).toInstant().toEpochMilli(); }
	}

	static final class User {
		int uid;
		String nickname, email, password;
		List<String> stocks = new ArrayList<>();
		Map<String, String[]> push = new HashMap<>();
		Set<String> dug = new LinkedHashSet<>();
	}

	static final class Topic {
		int tid;
		User user;
		long time;
		String content, from, article;
		Set<String> codes = new LinkedHashSet<>();
		Topic parent;

		Topic root() { return parent == null ? this : parent.root(); }
	}

	static final class Tag {
		String id, name, subTitle, memo;
	}

	final Map<String, Quote> stocks = new LinkedHashMap<>(); // by full id, e.g. SH600000
	final Map<String, Quote> indices = new LinkedHashMap<>(); // by code, e.g. 000001, HSI
	final List<Quote> hk = new ArrayList<>(), us = new ArrayList<>();
	final Map<String, List<Quote>> concepts = new LinkedHashMap<>();
	final Map<String, News> news = new LinkedHashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, User> auth = new HashMap<>();
	final List<Topic> topics = new ArrayList<>();
	final List<Tag> tags = new ArrayList<>();

	/** Reads stubs/server/standin-data.tsv (the tests and the start run in the project's folder). */
	static Data load() {
		try {
			return new Data(Files.readAllLines(new File("stubs/server/" + FILE).toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: cannot read its data file: " + e, e);
		}
	}

	private Data(List<String> lines) {
		Map<String, List<String[]>> sec = new HashMap<>();
		List<String[]> cur = null;
		for (String line : lines) {
			if (line.startsWith("[")) {
				sec.put(line.substring(1, line.indexOf(']')), cur = new ArrayList<>());
			} else if (!line.isBlank() && !line.startsWith("#") && cur != null) {
				cur.add(line.split("\t", -1));
			}
		}
		for (String[] r : sec.get("stock")) {
			Quote q = quote(r[0], r[1], r[2], r[4], r[5], r[6], r[7], r[8]);
			q.abbr = r[3];
			q.vol = d(r[9]) * 1e4;
			q.value = d(r[10]) * 1e4;
			q.pe = d(r[11]);
			q.committee = d(r[12]);
			q.circ = d(r[13]) * 1e8;
			q.total = d(r[14]) * 1e8;
			q.flow = d(r[15]);
			q.upDays = Integer.parseInt(r[16]);
			q.avg5 = d(r[17]);
			q.concepts = Arrays.asList(r[18].split("\\|"));
			q.day = r[19];
			stocks.put(q.fullId(), q);
			for (String c : q.concepts) {
				concepts.computeIfAbsent(c, k -> new ArrayList<>()).add(q);
			}
		}
		for (String[] r : sec.get("index")) {
			Quote q = quote(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
			q.vol = d(r[8]) * 1e8;
			q.value = d(r[9]) * 1e8;
			q.day = r[10];
			indices.put(q.code, q);
		}
		for (String[] r : sec.get("hk")) {
			Quote q = quote(r[0], "HK", r[1], r[3], "0", r[4], "0", "1");
			q.group = r[2];
			q.aCode = r[5];
			hk.add(q);
		}
		for (String[] r : sec.get("us")) {
			Quote q = quote(r[0], "US", r[1], r[4], "0", r[5], "0", "1");
			q.exchange = r[2];
			q.china = "1".equals(r[3]);
			us.add(q);
		}
		for (String[] r : sec.get("finance")) {
			Quote q = stock(r[0]);
			if (q != null) {
				q.finance.add(r);
			}
		}
		for (String[] r : sec.get("news")) {
			News n = new News();
			n.id = r[0];
			n.kinds.addAll(Arrays.asList(r[1].split(",")));
			n.month = r[2];
			n.day = r[3];
			n.time = r[4];
			n.source = r[5];
			if (!"-".equals(r[6])) {
				n.codes.addAll(Arrays.asList(r[6].split(",")));
			}
			n.image = "-".equals(r[7]) ? "" : r[7];
			n.digs = Integer.parseInt(r[8]);
			n.title = r[9];
			for (String page : r[10].split("\\|\\|")) {
				StringBuilder sb = new StringBuilder();
				for (String para : page.split("\\|")) {
					sb.append("<p>").append(para).append("</p>");
				}
				n.pages.add(sb.toString());
			}
			news.put(n.id, n);
		}
		for (String[] r : sec.get("user")) {
			User u = new User();
			u.uid = Integer.parseInt(r[0]);
			u.nickname = r[1];
			u.email = r[2];
			u.password = md5(r[3]);
			u.stocks.addAll(Arrays.asList(r[4].split(",")));
			users.put(u.uid, u);
		}
		for (String[] r : sec.get("tag")) {
			Tag t = new Tag();
			t.id = r[0];
			t.name = r[1];
			t.subTitle = r[2];
			t.memo = r[3];
			tags.add(t);
		}
		for (String[] r : sec.get("topic")) {
			Topic t = new Topic();
			t.tid = Integer.parseInt(r[0]);
			t.user = users.get(Integer.parseInt(r[1]));
			t.time = LocalDateTime.parse(r[2], MINUTE).atZone(ZONE).toEpochSecond();
			t.from = "web";
			String target = r[3];
			if (target.startsWith(">")) {
				reply(t, topic(Integer.parseInt(target.substring(1))));
			} else if (target.startsWith("@")) {
				t.article = target.substring(1);
			} else if (!"-".equals(target)) {
				t.codes.addAll(Arrays.asList(target.split(",")));
			}
			t.content = r[4];
			topics.add(t);
		}
	}

	private static Quote quote(String code, String market, String name, String prev, String open, String now,
			String high, String low) {
		Quote q = new Quote();
		q.code = code;
		q.market = market;
		q.name = name;
		q.prev = d(prev);
		q.open = d(open);
		q.now = d(now);
		q.high = d(high);
		q.low = d(low);
		return q;
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}

	/** A topic that replies to parent shares its article and its stocks (and so its tag). */
	static void reply(Topic t, Topic parent) {
		t.parent = parent;
		t.article = parent.article;
		t.codes.addAll(parent.codes);
	}

	Topic topic(int tid) {
		for (Topic t : topics) {
			if (t.tid == tid) {
				return t;
			}
		}
		return null;
	}

	/** An A-share by full id (SH600000) or by bare code (600000: 6 and 9 are Shanghai, the rest Shenzhen). */
	Quote stock(String id) {
		if (id == null) {
			return null;
		}
		id = id.trim().toUpperCase();
		Quote q = stocks.get(id);
		if (q == null && id.matches("\\d{6}")) {
			q = stocks.get((id.startsWith("6") || id.startsWith("9") ? "SH" : "SZ") + id);
		}
		return q;
	}

	/** The index a full id names (SH000001, SZ399001, SZ399006) or null. */
	Quote index(String fullId) {
		Quote q = fullId == null || fullId.length() < 3 ? null : indices.get(fullId.substring(2));
		return q != null && fullId.toUpperCase().startsWith(q.market) ? q : null;
	}

	/** The hash NetWork.Md5 of the app makes: 16 hex digits of the MD5 of the text. */
	static String md5(String s) {
		try {
			byte[] b = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.substring(8, 24);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
