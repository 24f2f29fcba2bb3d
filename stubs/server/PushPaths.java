// Stand-in for the push server (the legacy /xpush/ paths of the gateway and the push-server protocol
// under the push URL), for tests and runs by hand; it keeps its own state and needs nothing beyond the JDK.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The push paths of the server stand-in. Devices are told apart by the "esn" header (the first
 * field of a UDP poll). Messages (push-server protocol) and documents (legacy protocol) are queued
 * for one device or, with a null esn, for every device (a document: every device subscribed to its
 * channel); one counter numbers both, as the client keeps one "maxdocid" for both.
 * <ul>
 * <li>/xpush/pushparams: version, push URL (this server, as the client addressed it) and whether the device subscribes.</li>
 * <li>/xpush/poll: "newdoc" when a document waits; /xpush/doclist: documents above the "maxdocid" header;
 * /xpush/getdoc?id=: the document's zip (metainfo.xml).</li>
 * <li>/xpush/getchannels: zip of list.xml and the logos, with the device's subscribed flags; /xpush/subscribe and
 * /xpush/unsubscribe: change the device's subscriptions.</li>
 * <li>/poll, /services/register, /services/getList, /services/getDoc/&lt;id&gt;, /services/notifypushstatus:
 * the push-server protocol; UDP poll on the HTTP port + 10000.</li>
 * <li>By hand: /xpush/admin/version?v=, /xpush/admin/channel?id=&amp;name=&amp;param=key:name,
 * /xpush/admin/message?esn=&amp;appid=&amp;title=&amp;page=&amp;zip=&lt;file&gt;,
 * /xpush/admin/doc?esn=&amp;channel=&amp;title=&amp;appid=&amp;url=&amp;method=&amp;p.&lt;name&gt;=&lt;value&gt;.</li>
 * </ul>
 */
public class PushPaths implements HttpHandler {

	private static final Map<GatewayServer, PushPaths> INSTANCES = new IdentityHashMap<GatewayServer, PushPaths>();

	/** One queued message (push server) or document (legacy). */
	public static class Item {
		public long id;
		public String esn;
		public String appid;
		public String title;
		public String page;
		public String channel;
		public byte[] zip;
		public final Set<String> deliveredTo = new HashSet<String>();
	}

	private static class Channel {
		String id;
		String name;
		byte[] logo;
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
	}

	private String version = "4.0";
	private long lastId;
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	/** esn → channel id → [appid, then key/value pairs of the chosen parameters]. */
	private final Map<String, Map<String, List<String>>> subscriptions = new LinkedHashMap<String, Map<String, List<String>>>();
	private final Map<String, String> registered = new LinkedHashMap<String, String>();
	private final List<Item> messages = new ArrayList<Item>();
	private final List<Item> docs = new ArrayList<Item>();
	private DatagramSocket udp;

	/** Adds the push paths to the gateway (once) and opens the UDP poll port when the HTTP port is known. */
	public static synchronized PushPaths register(GatewayServer gateway) {
		PushPaths p = INSTANCES.get(gateway);
		if (p == null) {
			p = new PushPaths();
			INSTANCES.put(gateway, p);
			gateway.addHandler("/xpush", p);
			gateway.addHandler("/poll", p);
			gateway.addHandler("/services", p);
		}
		if (p.udp == null && gateway.getPort() > 0) {
			p.startUdp(gateway.getPort() + 10000);
		}
		return p;
	}

	public static synchronized PushPaths of(GatewayServer gateway) {
		return INSTANCES.get(gateway);
	}

	/** Closes the UDP port and forgets the gateway. */
	public static synchronized void stop(GatewayServer gateway) {
		PushPaths p = INSTANCES.remove(gateway);
		if (p != null && p.udp != null) {
			p.udp.close();
		}
	}

	// ---- state for tests and runs by hand ----

	public synchronized void setVersion(String v) {
		version = v;
	}

	/** params: "key:name" pairs, each one parameter map {key, name}; logo null = a coloured square. */
	public synchronized void addChannel(String id, String name, byte[] logo, String... params) throws IOException {
		Channel c = new Channel();
		c.id = id;
		c.name = name;
		c.logo = logo != null ? logo : logo(id);
		for (String p : params) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			int i = p.indexOf(':');
			m.put("key", i < 0 ? p : p.substring(0, i));
			m.put("name", i < 0 ? "" : p.substring(i + 1));
			c.params.add(m);
		}
		channels.put(id, c);
	}

	/** Queues a push message for a device (null = every device); attachment = zip of its pages or null. */
	public synchronized long queueMessage(String esn, String appid, String title, String page, byte[] attachment) {
		Item m = new Item();
		m.id = ++lastId;
		m.esn = esn;
		m.appid = appid;
		m.title = title;
		m.page = page;
		m.zip = attachment;
		messages.add(m);
		return m.id;
	}

	/** Queues a legacy document holding a form of the app (metainfo.xml), to be opened as a page. */
	public synchronized long queueDoc(String esn, String channel, String title, String appid, String url,
			String method, Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><metainfo><doc type=\"form_gaea\"/>");
		sb.append("<url>").append(esc(url)).append("</url><method>").append(esc(method)).append("</method>");
		sb.append("<appid>").append(esc(appid)).append("</appid><charset>UTF-8</charset>");
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append("<param name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</param>");
		}
		sb.append("</metainfo>");
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("metainfo.xml", sb.toString().getBytes(StandardCharsets.UTF_8));
		Item d = new Item();
		d.id = ++lastId;
		d.esn = esn;
		d.channel = channel;
		d.title = title;
		d.appid = appid;
		d.zip = zip(files);
		docs.add(d);
		return d.id;
	}

	public synchronized Set<String> subscribedChannels(String esn) {
		Map<String, List<String>> subs = subscriptions.get(esn);
		return subs == null ? new HashSet<String>() : new HashSet<String>(subs.keySet());
	}

	/** The chosen parameters of a subscription as key/value pairs, null when not subscribed. */
	public synchronized List<String> subscribedParams(String esn, String channel) {
		Map<String, List<String>> subs = subscriptions.get(esn);
		List<String> s = subs == null ? null : subs.get(channel);
		return s == null ? null : new ArrayList<String>(s.subList(1, s.size()));
	}

	public synchronized String registeredType(String esn) {
		return registered.get(esn);
	}

	/** Ids of the messages the device has reported arrived. */
	public synchronized List<Long> delivered(String esn) {
		List<Long> ids = new ArrayList<Long>();
		for (Item m : messages) {
			if (m.deliveredTo.contains(esn)) {
				ids.add(m.id);
			}
		}
		return ids;
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String esn = ex.getRequestHeaders().getFirst("esn");
			esn = esn == null ? "" : esn;
			long maxdocid = parseLong(ex.getRequestHeaders().getFirst("maxdocid"));
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String body = new String(GatewayHandler.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			synchronized (this) {
				if (path.startsWith("/xpush/admin/")) {
					admin(ex, path.substring("/xpush/admin/".length()), query);
				} else if (path.equals("/xpush/pushparams")) {
					String host = ex.getRequestHeaders().getFirst("Host");
					xml(ex, "<pushparams><version>" + esc(version) + "</version><pnsurl>http://" + esc(host)
							+ "</pnsurl><subscribed>" + (version.matches("[4-9].*") && !subscribedChannels(esn).isEmpty()) + "</subscribed></pushparams>");
				} else if (path.equals("/xpush/poll")) {
					xml(ex, "<poll><result>" + (pending(docs, esn, maxdocid).isEmpty() ? "none" : "newdoc") + "</result></poll>");
				} else if (path.equals("/xpush/doclist")) {
					StringBuilder sb = new StringBuilder("<doclist hasmore=\"false\">");
					for (Item d : pending(docs, esn, maxdocid)) {
						sb.append("<doc channel=\"").append(esc(d.channel)).append("\"><id>").append(d.id).append("</id><title>")
								.append(esc(d.title)).append("</title><updated>").append(d.id).append("</updated></doc>");
					}
					xml(ex, sb.append("</doclist>").toString());
				} else if (path.equals("/xpush/getdoc")) {
					Item d = find(docs, parseLong(query.get("id")));
					if (d == null) {
						send(ex, 404, "text/plain", ("no document " + query.get("id")).getBytes(StandardCharsets.UTF_8));
					} else {
						d.deliveredTo.add(esn);
						send(ex, 200, "application/zip", d.zip);
					}
				} else if (path.equals("/xpush/getchannels")) {
					ex.getResponseHeaders().add("push-type", "POLL");
					send(ex, 200, "application/zip", channelPackage(esn));
				} else if (path.equals("/xpush/subscribe")) {
					subscribe(ex, esn, body);
				} else if (path.equals("/xpush/unsubscribe")) {
					Map<String, List<String>> subs = subscriptions.get(esn);
					for (String id : texts(body, "channel")) {
						if (subs != null) {
							subs.remove(id);
						}
					}
					result(ex, 0, "unsubscribed");
				} else if (path.equals("/poll")) {
					xml(ex, pollReply(esn, maxdocid));
				} else if (path.equals("/services/register")) {
					String type = first(texts(body, "pushtype"));
					if ("UDP".equals(type) || "POLL".equals(type)) {
						registered.put(esn, type);
						xml(ex, "<result><resultcode>0</resultcode><defaulttype>" + type + "</defaulttype><msg>registered</msg></result>");
					} else {
						xml(ex, "<result><resultcode>1</resultcode><defaulttype>POLL</defaulttype><msg>"
								+ esc(type) + " not served</msg></result>");
					}
				} else if (path.equals("/services/getList")) {
					StringBuilder sb = new StringBuilder("<pushlistrsp><resultcode></resultcode><msg></msg><pushlist hasmore=\"false\">");
					for (Item m : pending(messages, esn, maxdocid)) {
						sb.append("<push><pushid>").append(m.id).append("</pushid><hasattach>").append(m.zip != null)
								.append("</hasattach><msgcontent><![CDATA[<m><title>").append(esc(m.title)).append("</title><appid>")
								.append(esc(m.appid)).append("</appid><page>").append(esc(m.page)).append("</page></m>]]></msgcontent></push>");
					}
					xml(ex, sb.append("</pushlist></pushlistrsp>").toString());
				} else if (path.startsWith("/services/getDoc/")) {
					Item m = find(messages, parseLong(path.substring("/services/getDoc/".length())));
					if (m == null || m.zip == null) {
						send(ex, 404, "text/plain", ("no attachment " + path).getBytes(StandardCharsets.UTF_8));
					} else {
						send(ex, 200, "application/zip", m.zip);
					}
				} else if (path.equals("/services/notifypushstatus")) {
					Item m = find(messages, parseLong(first(texts(body, "id"))));
					if (m != null) {
						m.deliveredTo.add(esn);
					}
					result(ex, m != null ? 0 : 1, m != null ? "noted" : "no message");
				} else {
					send(ex, 404, "text/plain", ("no push path " + path).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void admin(HttpExchange ex, String what, Map<String, String> q) throws IOException {
		long id = 0;
		if (what.equals("version")) {
			setVersion(q.get("v") == null ? "" : q.get("v"));
		} else if (what.equals("channel")) {
			addChannel(q.get("id"), q.get("name"), null, q.get("param") == null ? new String[0] : q.get("param").split(","));
		} else if (what.equals("message")) {
			byte[] zip = q.get("zip") == null ? null : Files.readAllBytes(new File(q.get("zip")).toPath());
			id = queueMessage(q.get("esn"), q.get("appid"), q.get("title"), q.get("page"), zip);
		} else if (what.equals("doc")) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (e.getKey().startsWith("p.")) {
					params.put(e.getKey().substring(2), e.getValue());
				}
			}
			id = queueDoc(q.get("esn"), q.get("channel"), q.get("title"), q.get("appid"), q.get("url"),
					q.get("method") == null ? "post" : q.get("method"), params);
		} else {
			send(ex, 404, "text/plain", ("no admin path " + what).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "text/plain", (what + " " + id).getBytes(StandardCharsets.UTF_8));
	}

	private void subscribe(HttpExchange ex, String esn, String body) throws Exception {
		List<String> ids = texts(body, "channel");
		for (String id : ids) {
			if (!channels.containsKey(id)) {
				result(ex, 1, "no channel " + id);
				return;
			}
		}
		List<String> chosen = new ArrayList<String>();
		chosen.add(ex.getRequestHeaders().getFirst("appid"));
		NodeList params = parse(body).getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			Element p = (Element) params.item(i);
			chosen.add(p.getAttribute("key"));
			chosen.add(p.getAttribute("value"));
		}
		Map<String, List<String>> subs = subscriptions.get(esn);
		if (subs == null) {
			subs = new LinkedHashMap<String, List<String>>();
			subscriptions.put(esn, subs);
		}
		for (String id : ids) {
			subs.put(id, chosen);
		}
		result(ex, 0, "subscribed " + ids.size());
	}

	private String pollReply(String esn, long maxdocid) {
		boolean waiting = !pending(messages, esn, maxdocid).isEmpty();
		return "<poll><resultcode>" + (waiting ? 0 : 1) + "</resultcode><msg>" + (waiting ? "newmsg" : "none") + "</msg></poll>";
	}

	private List<Item> pending(List<Item> items, String esn, long maxdocid) {
		List<Item> list = new ArrayList<Item>();
		for (Item i : items) {
			boolean forDevice = i.esn != null ? i.esn.equals(esn)
					: i.channel == null || subscribedChannels(esn).contains(i.channel);
			if (forDevice && !i.deliveredTo.contains(esn) && i.id > maxdocid) {
				list.add(i);
			}
		}
		return list;
	}

	private byte[] channelPackage(String esn) throws IOException {
		Set<String> subscribed = subscribedChannels(esn);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><channels>");
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		for (Channel c : channels.values()) {
			sb.append("<channel id=\"").append(esc(c.id)).append("\" name=\"").append(esc(c.name)).append("\" logo=\"")
					.append(esc(c.id)).append(".png\" subscribe=\"").append(subscribed.contains(c.id)).append("\">");
			for (Map<String, String> p : c.params) {
				sb.append("<param");
				for (Map.Entry<String, String> e : p.entrySet()) {
					sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
				}
				sb.append("/>");
			}
			sb.append("</channel>");
			files.put(c.id + ".png", c.logo);
		}
		files.put("list.xml", sb.append("</channels>").toString().getBytes(StandardCharsets.UTF_8));
		return zip(files);
	}

	// ---- UDP poll: "esn#imsi#client##maxdocid" → the same answer as /poll ----

	private void startUdp(int port) {
		try {
			udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			System.err.println("push stand-in: no UDP port " + port + ": " + e);
			return;
		}
		final DatagramSocket socket = udp;
		Thread t = new Thread("push-udp-" + port) {
			public void run() {
				byte[] buf = new byte[2000];
				while (!socket.isClosed()) {
					try {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						socket.receive(in);
						String[] f = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("#", -1);
						String reply;
						synchronized (PushPaths.this) {
							reply = pollReply(f[0], f.length > 4 ? parseLong(f[4]) : 0);
						}
						byte[] out = reply.getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					} catch (IOException e) {
						// closed, or one bad datagram
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ---- helpers ----

	private static Item find(List<Item> items, long id) {
		for (Item i : items) {
			if (i.id == id) {
				return i;
			}
		}
		return null;
	}

	private static void result(HttpExchange ex, int code, String msg) throws IOException {
		xml(ex, "<result><resultcode>" + code + "</resultcode><msg>" + esc(msg) + "</msg></result>");
	}

	private static void xml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	private static List<String> texts(String xml, String tag) throws Exception {
		List<String> list = new ArrayList<String>();
		NodeList nodes = parse(xml).getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i).getTextContent().trim());
		}
		return list;
	}

	private static String first(List<String> list) {
		return list.isEmpty() ? "" : list.get(0);
	}

	private static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			zos.putNextEntry(new ZipEntry(e.getKey()));
			zos.write(e.getValue());
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}

	private static byte[] logo(String id) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 | (id.hashCode() & 0xBFBFBF);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s == null ? "" : GatewayHandler.xml(s);
	}
}
