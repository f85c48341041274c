// Replacement of the ksoap2 library (only what the app calls): a SOAP 1.1 call over HTTP POST.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;
	/** Set by the app; this replacement keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts envelope.bodyOut (a SoapObject) as a SOAP 1.1 request and sets envelope.bodyIn to a
	 * SoapObject for the reply's first body element, whose properties are the texts of that
	 * element's child elements. A SOAP Fault or a non-200 answer throws.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapObject out = (SoapObject) envelope.bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Body><n0:")
				.append(out.getName()).append(" xmlns:n0=\"").append(escape(out.getNamespace())).append("\">");
		for (int i = 0; i < out.getPropertyCount(); i++) {
			String n = out.getPropertyName(i);
			Object v = out.getProperty(i);
			// Each property is written as a bare element holding its text, with no type attribute,
			// whereas ksoap2 by default also writes an xsi type attribute for each value.
			sb.append('<').append(n).append('>').append(v == null ? "" : escape(v.toString()))
					.append("</").append(n).append('>');
		}
		sb.append("</n0:").append(out.getName()).append("></soap:Body></soap:Envelope>");
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(20000);
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
		c.setFixedLengthStreamingMode(body.length);
		try {
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
			int status = c.getResponseCode();
			InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] reply = is == null ? new byte[0] : is.readAllBytes();
			Element first = null;
			try {
				first = firstBodyElement(reply);
			} catch (Exception e) {
				if (status == 200) {
					throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
				}
			}
			if (first != null && "Fault".equals(first.getLocalName())) {
				throw new IOException("SOAP Fault: " + text(first, "faultstring"));
			}
			if (status != 200 || first == null) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			SoapObject in = new SoapObject(first.getNamespaceURI(), first.getLocalName());
			for (Node n = first.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					// Each child becomes a plain String holding its whole text, with nested
					// elements flattened into that text, whereas ksoap2 gives SoapPrimitive values
					// or nested SoapObject values.
					in.addProperty(n.getLocalName(), n.getTextContent());
				}
			}
			envelope.bodyIn = in;
		} finally {
			c.disconnect();
		}
	}

	private static Element firstBodyElement(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
		db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors throw, nothing is printed
		Document doc = db.parse(new ByteArrayInputStream(xml));
		Node body = doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
		for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element e, String localName) {
		Node n = e.getElementsByTagNameNS("*", localName).item(0);
		return n == null ? "" : n.getTextContent();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
