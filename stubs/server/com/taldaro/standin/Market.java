// Stand-in of the app's servers: the SOAP methods of /ws/StockDetailService and /ws/priceCenterIndexData.
// Each returns the JSON text, in the shape the app's parser for it reads, computed from the data.
package com.taldaro.standin;

import static com.taldaro.standin.StandIn.f2;
import static com.taldaro.standin.StandIn.num;

import com.taldaro.standin.Data.News;
import com.taldaro.standin.Data.Quote;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

final class Market {
	private static final int TOP = 5; // rows per group on the ranking overview pages
	private static final String[] AMERICA = { "NYSE", "AMEX", "NASDAQ" };
	private static final String[] HONGKONG = { "蓝筹", "国企", "红筹", "创业板" };
	private static final String[] INDICES = { "000001", "399001", "399006", "HSI", "CEI", "CCI", "I:DJI", "I:COMP" };

	private final Data d;
	private final Map<String, String> in;

	private Market(Data d, Map<String, String> in) {
		this.d = d;
		this.in = in;
	}

	/** The reply of method for the parameters in0..in8; IllegalArgumentException for an unknown method. */
	static Object call(Data d, String method, Map<String, String> in) {
		Market m = new Market(d, in);
		synchronized (d) {
			switch (method) {
			case "quanqiushichangextend": return m.quotes();
			case "zhishuData": return m.indexRows();
			case "hszdfindex": return m.hsIndex();
			case "hszdfmore": return List.of(m.hsMore());
			case "hkzdfindex": return m.hkIndex();
			case "hkzdfmore": return Map.of("result", m.hk(HONGKONG[Math.max(0, Math.min(3, m.n("in0", 0)))], 0));
			case "uszdfindex": return List.of(m.us(q -> q.china, TOP), m.us(ex(0), TOP), m.us(ex(1), TOP), m.us(ex(2), TOP));
			case "uszdfmore": return Map.of("result", m.us(ex(Math.max(0, Math.min(2, m.n("in0", 0)))), 0));
			case "uscngngzdfmore": return List.of(page(m.us(q -> q.china, 0), m.n("in0", 10), m.n("in1", 1)));
			case "zjllzdfindex": return m.flowIndex();
			case "zjllzdfmore": return List.of(m.flowMore());
			case "ggcwzb": return m.finance();
			case "stockNews": return m.stockNews();
			case "stockBulletin": return m.bulletins();
			case "classicBulletin": return m.classic();
			default: throw new IllegalArgumentException("no such method: " + method);
			}
		}
	}

	private String p(String name) {
		String v = in.get(name);
		return v == null ? "" : v.trim();
	}

	private int n(String name, int def) {
		return num(p(name), def);
	}

	static <T> List<T> page(List<T> all, int size, int page) {
		if (size <= 0) {
			return all;
		}
		int from = Math.max(0, page - 1) * size;
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static Predicate<Quote> ex(int i) {
		return q -> AMERICA[i].equals(q.exchange);
	}

	private static List<Quote> sorted(List<Quote> list, Predicate<Quote> keep, ToDoubleFunction<Quote> key, boolean desc) {
		Comparator<Quote> c = Comparator.comparingDouble(key);
		return list.stream().filter(keep).sorted(desc ? c.reversed() : c).collect(Collectors.toList());
	}

	private static List<Object> row(Quote q, double value) {
		return List.of(q.code, q.name, f2(q.now), f2(value));
	}

	/** quanqiushichangextend: the columns of in4, in that order, for the codes of in3; in1 "009" asks for A-shares, "001"/"002" for a Shenzhen/Shanghai index; in6 names a sort column, in7 "1" sorts ascending. */
	private Object quotes() {
		String[] cols = p("in4").split(",");
		List<Quote> found = new ArrayList<>();
		for (String code : p("in3").split(",")) {
			Quote q = "009".equals(p("in1")) ? d.stock(code) : d.index(("002".equals(p("in1")) ? "SH" : "SZ") + code.trim());
			if (q != null) {
				found.add(q);
			}
		}
		String sort = p("in6");
		if (List.of(cols).contains(sort)) {
			Comparator<Quote> c = Comparator.comparingDouble(q -> num(column(q, sort)));
			found.sort("1".equals(p("in7")) ? c : c.reversed());
		}
		List<Object> rows = new ArrayList<>();
		for (Quote q : found) {
			List<Object> r = new ArrayList<>();
			for (String c : cols) {
				r.add(column(q, c.trim()));
			}
			rows.add(r);
		}
		return Map.of("result", rows);
	}

	private static String column(Quote q, String c) {
		switch (c) {
		case "secuCode": return q.code;
		case "secuAbbr": return q.name;
		case "secuFullCode": return q.fullId();
		case "nowPrice": return f2(q.now);
		case "changeRate": return f2(q.rate());
		case "change": return f2(q.change());
		case "prevClosePrice": return f2(q.prev);
		case "openPrice": return f2(q.open);
		case "highPrice": return f2(q.high);
		case "lowPrice": return f2(q.low);
		case "turnoverVolume": return big(q.vol);
		case "turnover": return f2(q.turnover());
		case "turnoverValue": return big(q.value);
		case "PERatio": return f2(q.pe);
		case "deviation": return f2(q.amplitude());
		case "circulateMarketValue": return big(q.circ);
		case "committee": return f2(q.committee);
		case "totalMarketValue": return big(q.total);
		case "tradingDay": return q.day;
		default: return "";
		}
	}

	private static String big(double v) {
		return Double.isNaN(v) ? "" : String.format("%.0f", v);
	}

	/** zhishuData: [code,name,prevClose,open,now,high,low,change,rate,time] for the codes of in0, or all eight indices. */
	private Object indexRows() {
		List<Object> rows = new ArrayList<>();
		for (String code : p("in0").isEmpty() ? INDICES : p("in0").split(",")) {
			Quote q = d.indices.get(code.trim());
			if (q != null) {
				rows.add(List.of(q.code, q.name, f2(q.prev), f2(q.open), f2(q.now), f2(q.high), f2(q.low),
						f2(q.change()), f2(q.rate()), q.day));
			}
		}
		return rows;
	}

	private List<Quote> active() {
		return d.stocks.values().stream().filter(q -> !q.suspended()).collect(Collectors.toList());
	}

	/** The A-share ranking of one kind: 1 rise, 2 fall, 3 turnover, 4 amplitude, 5 days up in a row, 6 volume surge. */
	private List<Object> ranking(int kind, List<Quote> among, int limit) {
		List<Quote> l;
		ToDoubleFunction<Quote> shown = Quote::rate;
		switch (kind) {
		case 2: l = sorted(among, q -> true, Quote::rate, false); break;
		case 3: l = sorted(among, q -> true, shown = Quote::turnover, true); break;
		case 4: l = sorted(among, q -> true, shown = Quote::amplitude, true); break;
		case 5: l = sorted(among, q -> q.upDays > 1, q -> q.upDays * 1000 + q.rate(), true); break;
		case 6: l = sorted(among, q -> true, q -> q.vol / 1e4 / q.avg5, true); break;
		default: l = sorted(among, q -> true, Quote::rate, true);
		}
		List<Object> rows = new ArrayList<>();
		for (Quote q : limit > 0 && l.size() > limit ? l.subList(0, limit) : l) {
			rows.add(row(q, shown.applyAsDouble(q)));
		}
		return rows;
	}

	/** Concept sectors by the mean rate of their trading members: [name, rate, mean price]. */
	private List<double[]> conceptFigures(List<String> names) {
		List<double[]> out = new ArrayList<>();
		for (String name : d.concepts.keySet()) {
			List<Quote> m = d.concepts.get(name).stream().filter(q -> !q.suspended()).collect(Collectors.toList());
			if (!m.isEmpty()) {
				names.add(name);
				out.add(new double[] { out.size(), m.stream().mapToDouble(Quote::rate).average().orElse(0),
						m.stream().mapToDouble(q -> q.now).average().orElse(0) });
			}
		}
		out.sort((a, b) -> Double.compare(b[1], a[1]));
		return out;
	}

	private Object hsIndex() {
		List<Object> groups = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<Object> concept = new ArrayList<>();
		for (double[] c : conceptFigures(names)) {
			if (concept.size() < TOP) {
				concept.add(List.of(names.get((int) c[0]), f2(c[1]), f2(c[2])));
			}
		}
		groups.add(concept);
		for (int kind = 1; kind <= 6; kind++) {
			groups.add(ranking(kind, active(), TOP));
		}
		return groups;
	}

	/** hszdfmore: in0 the kind (0 concepts, 1..6 rankings), in1 a concept name to filter by, in2 size, in3 page. */
	private List<Object> hsMore() {
		int kind = n("in0", 0);
		String concept = p("in1");
		List<Object> rows;
		if (!concept.isEmpty()) {
			List<Quote> members = d.concepts.getOrDefault(concept, List.of()).stream().filter(q -> !q.suspended())
					.collect(Collectors.toList());
			rows = ranking(kind == 0 ? 1 : kind, members, 0);
		} else if (kind == 0) {
			rows = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (double[] c : conceptFigures(names)) {
				rows.add(List.of("", names.get((int) c[0]), f2(c[2]), f2(c[1])));
			}
		} else {
			rows = ranking(kind, active(), 0);
		}
		return page(rows, n("in2", 0), n("in3", 1));
	}

	/** Hong Kong stocks of one group by rate, [code,name,now,rate]. */
	private List<Object> hk(String group, int limit) {
		List<Object> rows = new ArrayList<>();
		for (Quote q : sorted(d.hk, q -> group.equals(q.group), Quote::rate, true)) {
			if (limit == 0 || rows.size() < limit) {
				rows.add(row(q, q.rate()));
			}
		}
		return rows;
	}

	/** hkzdfindex: [A+H pairs, 蓝筹, 国企, 红筹, 创业板]. */
	private Object hkIndex() {
		List<Object> groups = new ArrayList<>();
		List<Object> pairs = new ArrayList<>();
		for (Quote h : d.hk) {
			Quote a = d.stock(h.aCode);
			if (a != null) {
				pairs.add(List.of(a.code, a.name, f2(a.now), f2(a.rate()), h.code, h.name, f2(h.now), f2(h.rate())));
			}
		}
		groups.add(pairs);
		for (String g : HONGKONG) {
			groups.add(hk(g, TOP));
		}
		return groups;
	}

	private List<Object> us(Predicate<Quote> keep, int limit) {
		List<Object> rows = new ArrayList<>();
		for (Quote q : sorted(d.us, keep, Quote::rate, true)) {
			if (limit == 0 || rows.size() < limit) {
				rows.add(row(q, q.rate()));
			}
		}
		return rows;
	}

	/** Net money flow, 万元 in the data, shown as 万 or 亿. */
	private static String flow(double wan) {
		return Math.abs(wan) >= 10000 ? f2(wan / 10000) + "亿" : String.format("%.0f万", wan);
	}

	/** The market-wide flows: Shanghai, Shenzhen main board, ChiNext, both markets: {flow, mean rate}. */
	private List<Object> marketFlows(boolean more) {
		String[] names = { "沪市", "深市", "创业板", "两市合计" };
		List<Predicate<Quote>> parts = List.of(q -> "SH".equals(q.market),
				q -> "SZ".equals(q.market) && !q.code.startsWith("3"), q -> q.code.startsWith("3"), q -> true);
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			List<Quote> m = active().stream().filter(parts.get(i)).collect(Collectors.toList());
			String f = flow(m.stream().mapToDouble(q -> q.flow).sum());
			String r = f2(m.stream().mapToDouble(Quote::rate).average().orElse(0));
			rows.add(more ? List.of(names[i], f, r) : List.of(names[i], r, f));
		}
		return rows;
	}

	/** Stocks by flow: 1 inflow, 2 outflow, 3 inflow against circulating value, 4 outflow against it. */
	private List<Object> flows(int kind, int limit) {
		boolean in = kind == 1 || kind == 3;
		ToDoubleFunction<Quote> key = kind <= 2 ? q -> q.flow : q -> q.flow * 1e4 / q.circ;
		List<Object> rows = new ArrayList<>();
		for (Quote q : sorted(active(), q -> in ? q.flow > 0 : q.flow < 0, key, in)) {
			if (limit == 0 || rows.size() < limit) {
				rows.add(List.of(q.code, q.name, flow(q.flow), f2(q.rate())));
			}
		}
		return rows;
	}

	private Object flowIndex() {
		List<Object> groups = new ArrayList<>();
		groups.add(marketFlows(false));
		for (int kind = 1; kind <= 4; kind++) {
			groups.add(flows(kind, TOP));
		}
		return groups;
	}

	/** zjllzdfmore: in0 the kind (0 markets, 1..4 stocks), in2 size, in3 page. */
	private List<Object> flowMore() {
		int kind = n("in0", 0);
		return page(kind == 0 ? marketFlows(true) : flows(kind, 0), n("in2", 0), n("in3", 1));
	}

	/** ggcwzb: [[row...]] with row = [code, name, report date, 11 figures], newest report first. */
	private Object finance() {
		Quote q = d.stock(p("in0"));
		List<Object> rows = new ArrayList<>();
		for (String[] r : q == null ? List.<String[]>of() : q.finance) {
			List<Object> row = new ArrayList<>(List.of(q.code, q.name, r[1]));
			row.addAll(List.of(r).subList(2, r.length));
			rows.add(row);
		}
		return List.of(rows);
	}

	/** The 20-column news row that PullSTCNService.stockBulletin and classicBulletin read. */
	private List<Object> newsRow(News n, String type) {
		String first = n.codes.isEmpty() ? "" : n.codes.iterator().next();
		Quote q = d.stock(first);
		String text = n.pages.get(0).replaceAll("<[^>]+>", "");
		long replies = d.topics.stream().filter(t -> n.id.equals(t.article)).count();
		return List.of(n.id, n.title, n.pubtime(), String.join(",", n.codes), String.valueOf(n.millis()), "1",
				n.month, n.day, "", "", "", n.source, StandIn.articleUrl(n), q == null ? "" : q.name, type,
				String.valueOf(replies), String.valueOf(n.pages.size()), n.image,
				text.length() > 60 ? text.substring(0, 60) : text, "CMSTOP");
	}

	private List<News> newest(Predicate<News> keep) {
		Comparator<News> c = Comparator.comparing(News::pubtime).thenComparing(n -> n.id);
		return d.news.values().stream().filter(keep).sorted(c.reversed()).collect(Collectors.toList());
	}

	private List<Object> rows(List<News> list, String type) {
		List<Object> rows = new ArrayList<>();
		for (News n : list) {
			rows.add(newsRow(n, type));
		}
		return rows;
	}

	/** stockNews: in0 0 news / 1 announcements / 2 reports, in1 comma-separated codes, in3 size, in4 page. */
	private Object stockNews() {
		String kind = new String[] { "n", "a", "r" }[Math.max(0, Math.min(2, n("in0", 0)))];
		List<String> codes = new ArrayList<>();
		for (String c : p("in1").split(",")) {
			Quote q = d.stock(c);
			codes.add(q == null ? c.trim() : q.code);
		}
		List<News> l = newest(n -> n.kinds.contains(kind) && n.codes.stream().anyMatch(codes::contains));
		return rows(page(l, n("in3", 20), n("in4", 1)), p("in0"));
	}

	/** stockBulletin: in0 the news tab 4/5/6, in1 size, in2 page. */
	private Object bulletins() {
		String kind = p("in0");
		return rows(page(newest(n -> n.kinds.contains(kind)), n("in1", 20), n("in2", 1)), kind);
	}

	/** classicBulletin: [[headline rows], [list rows]], in0 size and in1 page of the list. */
	private Object classic() {
		return List.of(rows(newest(n -> n.kinds.contains("h")), "h"),
				rows(page(newest(n -> n.kinds.contains("c")), n("in0", 20), n("in1", 1)), "c"));
	}
}
