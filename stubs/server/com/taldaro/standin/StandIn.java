// Stand-in of the app's servers: one HTTP server on 127.0.0.1:80 for every host name the app calls
// (stubs/hosts maps them all to 127.0.0.1). It routes SOAP, the community API and the static files.
package com.taldaro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class StandIn {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Pattern API = Pattern.compile("/(api|stcn_api|app_api|portal_api)\\.php");
	private static final Pattern ARTICLE = Pattern.compile("/common/finalpage/(cms|yb)/(\\d{6})/(\\d{2})/(\\w+)\\.xml");
	private static final Pattern PDF = Pattern.compile("(?i)/finalpage/(\\d{6})/(\\d{2})/(\\w+)\\.pdf");
	private static final Pattern TREND = Pattern.compile("/common27/marketgif/(sh|sz)/C_4_(SH|SZ)_(\\w+)\\.gif");
	private static final Pattern IMAGE = Pattern.compile("(?i).+\\.(jpe?g|png|gif)");
	private static final String RUNNING = "standin.running";

	private static HttpServer server;
	private static ExecutorService pool;
	private static volatile Data data;

	private StandIn() {
	}

	/**
	 * Starts the server once per JVM (a second call, also from a copy of this class in another class loader such as
	 * Robolectric's sandbox, does nothing); fails clearly when another process holds the port.
	 */
	public static synchronized void start() {
		if (server != null || System.getProperty(RUNNING) != null) {
			return;
		}
		data = Data.load();
		int port = 80;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 64);
		} catch (BindException e) {
			throw new IllegalStateException("stand-in: 127.0.0.1:" + port + " is already taken (another stand-in "
					+ "or server is running there); stop it, or run in a network namespace of your own", e);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: cannot listen on 127.0.0.1:" + port + ": " + e, e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", StandIn::handle);
		server.start();
		System.setProperty(RUNNING, "127.0.0.1:" + port);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
			System.clearProperty(RUNNING);
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			Matcher m;
			if (path.startsWith("/ws/")) {
				soap(x, path, body);
			} else if (API.matcher(path).matches()) {
				Map<String, String> params = new LinkedHashMap<>();
				form(x.getRequestURI().getRawQuery(), params);
				form(new String(body, StandardCharsets.ISO_8859_1), params);
				send(x, 200, "application/json; charset=utf-8", json(Community.call(data, params)));
			} else if (path.equals("/common/aigushequ/aigustocks.js")) {
				send(x, 200, "application/javascript; charset=utf-8", stockList());
			} else if ((m = ARTICLE.matcher(path)).matches()) {
				Data.News n = news(m.group(2), m.group(3), m.group(4));
				send(x, n == null ? 404 : 200, "text/xml; charset=utf-8", n == null ? "no such article" : article(n));
			} else if ((m = PDF.matcher(path)).matches()) {
				Data.News n = news(m.group(1), m.group(2), m.group(3));
				boolean ok = n != null && n.kinds.contains("a");
				send(x, ok ? 200 : 404, "application/pdf", ok ? pdf(n) : "no such announcement".getBytes());
			} else if ((m = TREND.matcher(path)).matches()) {
				String id = m.group(2) + m.group(3);
				Data.Quote q = data.stock(id) != null ? data.stock(id) : data.index(id);
				boolean ok = q != null && m.group(1).equalsIgnoreCase(m.group(2));
				send(x, ok ? 200 : 404, "image/png", ok ? trend(q) : "no such stock".getBytes());
			} else if (IMAGE.matcher(path).matches()) {
				send(x, 200, "image/png", image(path));
			} else {
				send(x, 404, "text/plain; charset=utf-8", "not found: " + path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(x, 500, "text/plain; charset=utf-8", "stand-in error: " + e);
		} finally {
			x.close();
		}
	}

	private static void send(HttpExchange x, int status, String type, String text) throws IOException {
		send(x, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			x.getResponseBody().write(body);
		}
	}

	// ---- SOAP: the method is the first element of soap:Body, its parameters are its child elements ----

	private static void soap(HttpExchange x, String path, byte[] body) throws IOException {
		String ns = "", method = "";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors throw, nothing is printed
			Document doc = db.parse(new ByteArrayInputStream(body));
			Node call = first(doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0));
			if (call == null) {
				throw new IllegalArgumentException("no method in soap:Body");
			}
			ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			method = call.getLocalName();
			boolean priceCenter = path.equals("/ws/priceCenterIndexData");
			if (!priceCenter && !path.equals("/ws/StockDetailService")
					|| priceCenter != method.equals("quanqiushichangextend")) {
				throw new IllegalArgumentException("no method " + method + " at " + path);
			}
			Map<String, String> in = new LinkedHashMap<>();
			for (Node n = first(call); n != null; n = next(n)) {
				in.put(n.getLocalName(), n.getTextContent());
			}
			String reply = json(Market.call(data, method, in));
			send(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\""
					+ SOAP_ENV + "\"><soap:Body><ns1:" + method + "Response xmlns:ns1=\"" + xml(ns) + "\"><ns1:out>"
					+ xml(reply) + "</ns1:out></ns1:" + method + "Response></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			send(x, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\""
					+ SOAP_ENV + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ xml(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		}
	}

	private static Node first(Node parent) {
		Node n = parent == null ? null : parent.getFirstChild();
		return n == null || n.getNodeType() == Node.ELEMENT_NODE ? n : next(n);
	}

	private static Node next(Node n) {
		do {
			n = n.getNextSibling();
		} while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
		return n;
	}

	// ---- the community API's parameters: the query string and a url-encoded form body, UTF-8 ----

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq != 0 && !pair.isEmpty()) {
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	/** Percent-decodes leniently (a stray % stays); the bytes are read as UTF-8, else as ISO-8859-1. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s, i + 1)) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x100) {
				out.write(c);
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		byte[] b = out.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static boolean hex(String s, int i) {
		return Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
	}

	// ---- small helpers ----

	/** Two decimals, or "" for a figure the data lacks. */
	static String f2(double v) {
		return Double.isNaN(v) ? "" : String.format("%.2f", v);
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(o, sb);
		return sb.toString();
	}

	private static void json(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') {
					sb.append(',');
				}
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			for (Object e : (Collection<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') {
					sb.append(',');
				}
				json(e, sb);
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(o); // numbers, booleans, null
		}
	}

	// ---- files ----

	/** aigustocks=[{"F1":"SH600000","F2":"600000","F3":name,"F4":abbreviation},...] */
	private static String stockList() {
		List<Object> l = new java.util.ArrayList<>();
		for (Data.Quote q : data.stocks.values()) {
			l.add(Community.map("F1", q.fullId(), "F2", q.code, "F3", q.name, "F4", q.abbr));
		}
		return "aigustocks=" + json(l);
	}

	private static Data.News news(String month, String day, String id) {
		Data.News n = data.news.get(id);
		return n != null && n.month.equals(month) && n.day.equals(day) ? n : null;
	}

	/** Where an item can be read: its PDF for an announcement, else its article XML (yb for a report). */
	static String articleUrl(Data.News n) {
		String at = n.month + "/" + n.day + "/" + n.id;
		if (n.kinds.contains("a")) {
			return "http://files.news-portal.example/finalpage/" + at + ".PDF";
		}
		return "http://www.news-portal.example/common/finalpage/" + (n.kinds.contains("r") ? "yb/" : "cms/") + at + ".xml";
	}

	/** The article XML that PullSTCNService.readContent reads; the pages are separated by <!--page-->. */
	private static String article(Data.News n) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<article><textid>" + n.id + "</textid><title>" + xml(n.title)
				+ "</title><date>" + n.pubtime() + "</date><source>" + xml(n.source) + "</source><pagecount>"
				+ n.pages.size() + "</pagecount><content>" + xml(String.join("<!--page-->", n.pages))
				+ "</content></article>\n";
	}

	/** A one-page PDF naming the announcement (the title, in Chinese, is in the document info). */
	private static byte[] pdf(Data.News n) {
		String text = "Announcement " + n.id + "   " + n.pubtime() + "   " + String.join(",", n.codes);
		StringBuilder title = new StringBuilder("FEFF");
		for (char c : n.title.toCharArray()) {
			title.append(String.format("%04X", (int) c));
		}
		String stream = "BT /F1 14 Tf 60 780 Td (" + text + ") Tj 0 -24 Td (Stand-in copy of the original announcement; its title is in the document info.) Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Title <" + title + "> /Producer (stand-in) >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int at = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
				.append(at).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A plain image whose colour follows its name. */
	private static byte[] image(String path) {
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.35f, 0.85f));
		g.fillRect(0, 0, 320, 180);
		g.dispose();
		return png(img);
	}

	/** A 500x270 trend picture: a line through prevClose, open, high, low and now, red when up, green when down. */
	private static byte[] trend(Data.Quote q) {
		BufferedImage img = new BufferedImage(500, 270, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 500, 270);
		g.setColor(Color.LIGHT_GRAY);
		g.drawLine(0, 150, 500, 150);
		if (!q.suspended()) {
			double[] p = { q.prev, q.open, q.rate() >= 0 ? q.low : q.high, q.rate() >= 0 ? q.high : q.low, q.now };
			double span = Math.max(q.high - q.low, Math.abs(q.prev) * 0.01);
			g.setColor(q.rate() >= 0 ? Color.RED : new Color(0, 150, 0));
			g.setStroke(new BasicStroke(2));
			for (int i = 1; i < p.length; i++) {
				g.drawLine((i - 1) * 120 + 10, y(p[i - 1], q.prev, span), i * 120 + 10, y(p[i], q.prev, span));
			}
		}
		g.dispose();
		return png(img);
	}

	private static int y(double v, double mid, double span) {
		return (int) Math.round(150 - (v - mid) / span * 100);
	}
}
