// Stand-in for the customer-service XMPP server, which cannot be had: serves only what the client calls. Not the real server.
// Plain-socket XMPP (SASL PLAIN, bind, session, roster, XEP-0013 offline store), the workgroup/robot IQs,
// and an HTTP file server. Requests are recorded one line each; see records().
package kfstub;

import static javax.xml.stream.XMLStreamConstants.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.stream.*;

public class KFStubServer {
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", OFFLINE = "http://jabber.org/protocol/offline";
	private static final String WG = "http://jabber.org/protocol/workgroup", ROBOT = "http://jabber.org/protocol/robot";
	private final int wantPort;
	private final Map<String, String> robot = new LinkedHashMap<>();
	private final Map<String, List<String[]>> store = new HashMap<>(); // visitor -> {from, subject, body, msgid}
	private final Set<String> seen = new HashSet<>();
	private final List<String> records = new ArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicLong counter = new AtomicLong();
	private final XMLInputFactory xif = XMLInputFactory.newInstance();
	private ServerSocket server;
	private HttpServer http;

	public KFStubServer(int port) {
		wantPort = port;
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(KFStubServer.class.getResourceAsStream("robot.txt"), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null; ) {
				int eq = l.indexOf('=');
				if (!l.startsWith("#") && eq > 0)
					robot.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
			}
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("cannot read robot.txt", e);
		}
	}

	public void start() throws IOException {
		server = new ServerSocket(wantPort, 50, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/files/", ex -> {
			byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
			String type = data == null ? null : URLConnection.guessContentTypeFromName(ex.getRequestURI().getPath());
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null)
				try (OutputStream o = ex.getResponseBody()) {
					o.write(data);
				}
			ex.close();
		});
		http.setExecutor(r -> daemon(r));
		Thread t = daemon(http::start); // threads made by a daemon thread are daemon threads too
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		daemon(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					sockets.add(s);
					daemon(new Conn(s));
				} catch (IOException e) {
					// closed
				}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// ignore
		}
		if (http != null)
			http.stop(0);
		for (Socket s : sockets)
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
	}

	public void offer(String visitor, String workgroup, String agentname, String msgid, String body) {
		keep(visitor, new String[] { workgroup, agentname, body, msgid });
	}

	public int offlineCount(String visitor) {
		synchronized (store) {
			return store.getOrDefault(visitor, List.of()).size();
		}
	}

	public List<String> records() {
		synchronized (records) {
			return new ArrayList<>(records);
		}
	}

	public String putFile(String name, byte[] data) {
		files.put(name, data.clone());
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + name;
	}

	public static void main(String[] args) throws Exception {
		KFStubServer s = new KFStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
		s.start();
		System.out.println("kfstub: listening on 127.0.0.1:" + s.getPort() + " (http port " + s.http.getAddress().getPort() + ")");
		Thread.currentThread().join();
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "kfstub");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void record(String line) {
		synchronized (records) {
			records.add(line);
		}
		System.out.println("kfstub: " + line);
	}

	private void keep(String visitor, String[] m) {
		synchronized (store) {
			store.computeIfAbsent(visitor, k -> new ArrayList<>()).add(m);
		}
	}

	private String menu() {
		StringBuilder b = new StringBuilder("robot_message:").append(robot.get("greeting"));
		robot.forEach((k, v) -> {
			if (k.startsWith("q."))
				b.append('\n').append(k.substring(2)).append(':').append(v);
		});
		return b.toString();
	}

	private static String local(String jid) {
		int at = jid == null ? -1 : jid.indexOf('@');
		return jid == null ? "" : at < 0 ? jid : jid.substring(0, at);
	}

	/** Escapes for XML text and attribute values, line breaks as character references. */
	private static String x(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			switch (c) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '"' -> b.append("&quot;");
			case '\'' -> b.append("&apos;");
			case '\n', '\r', '\t' -> b.append("&#").append((int) c).append(';');
			default -> b.append(c);
			}
		return b.toString();
	}

	/** One parsed element: local name, namespace, attributes, children, text. */
	private static final class El {
		String name, ns;
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<El> kids = new ArrayList<>();
		final StringBuilder text = new StringBuilder();

		El child(String n) {
			for (El k : kids)
				if (k.name.equals(n))
					return k;
			return null;
		}

		String text(String n) {
			El k = child(n);
			return k == null ? null : k.text.toString();
		}

		/** Reads the element the reader is positioned on (START_ELEMENT) up to its END_ELEMENT. */
		static El read(XMLStreamReader r) throws XMLStreamException {
			El e = new El();
			e.name = r.getLocalName();
			e.ns = r.getNamespaceURI();
			for (int i = 0; i < r.getAttributeCount(); i++)
				e.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
			for (int t; (t = r.next()) != END_ELEMENT; )
				if (t == START_ELEMENT)
					e.kids.add(read(r));
				else if (t == CHARACTERS || t == CDATA || t == SPACE)
					e.text.append(r.getText());
			return e;
		}
	}

	/** One client connection. */
	private final class Conn implements Runnable {
		final Socket s;
		Writer out;
		String visitor, domain = "localhost", jid;

		Conn(Socket s) {
			this.s = s;
		}

		void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		public void run() {
			try (s) {
				InputStream in = s.getInputStream();
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				while (true) { // once per stream (header); a new stream after SASL success
					XMLStreamReader r = xif.createXMLStreamReader(in, "UTF-8");
					while (r.next() != START_ELEMENT)
						;
					if (r.getAttributeValue(null, "to") != null)
						domain = r.getAttributeValue(null, "to");
					send("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + x(domain)
							+ "\" id=\"kfstub" + counter.incrementAndGet() + "\" version=\"1.0\"><stream:features>"
							+ (visitor == null ? "<mechanisms xmlns=\"" + SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>"
									: "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>")
							+ "</stream:features>");
					if (!stanzas(r))
						return;
				}
			} catch (IOException | XMLStreamException | RuntimeException e) {
				// connection gone
			} finally {
				sockets.remove(s);
			}
		}

		/** Handles stanzas; true when the stream is to be restarted, false when it ended. */
		boolean stanzas(XMLStreamReader r) throws IOException, XMLStreamException {
			for (int t; (t = r.next()) != END_ELEMENT && t != END_DOCUMENT; ) {
				if (t != START_ELEMENT)
					continue; // whitespace keep-alives
				El e = El.read(r);
				if (e.name.equals("auth") && SASL.equals(e.ns)) {
					String[] parts;
					try {
						parts = new String(Base64.getMimeDecoder().decode(e.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
					} catch (IllegalArgumentException ex) {
						parts = new String[0];
					}
					// Any password is accepted here and only an empty authentication identity
					// fails, whereas a real XMPP server checks the credentials before it sends
					// success.
					if (parts.length != 3 || parts[1].isEmpty()) {
						send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>");
						continue;
					}
					visitor = parts[1];
					boolean first;
					synchronized (seen) {
						first = seen.add(visitor);
					}
					if (first)
						offer(visitor, robot.get("workgroup"), "zaltetro_robot_name", "robotmsg" + counter.incrementAndGet(), menu());
					send("<success xmlns=\"" + SASL + "\"/>");
					return true;
				} else if (e.name.equals("iq"))
					iq(e);
				else if (e.name.equals("message"))
					message(e);
			}
			return false;
		}

		void iq(El e) throws IOException {
			String id = x(e.attrs.get("id")), type = e.attrs.get("type"), to = e.attrs.get("to"), wg = local(to);
			El q = e.kids.isEmpty() ? null : e.kids.get(0);
			String n = q == null ? "" : q.name, empty = "<iq type=\"result\" id=\"" + id + "\"/>";
			if (!"get".equals(type) && !"set".equals(type))
				return;
			if (n.equals("bind")) {
				String res = q.text("resource");
				jid = visitor + "@" + domain + "/" + (res == null || res.isBlank() ? "kfstub" : res.trim());
				send("<iq type=\"result\" id=\"" + id + "\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + x(jid) + "</jid></bind></iq>");
			} else if (n.equals("query") && "jabber:iq:roster".equals(q.ns) && "get".equals(type))
				send("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:roster\"/></iq>");
			else if (n.equals("offline") && OFFLINE.equals(q.ns)) {
				if (q.child("fetch") != null) {
					List<String[]> list;
					synchronized (store) {
						list = new ArrayList<>(store.getOrDefault(visitor, List.of()));
					}
					for (String[] m : list)
						send("<message from=\"" + x(m[0].contains("@") ? m[0] : m[0] + "@" + domain) + "\" to=\"" + x(jid)
								+ "\" type=\"chat\" id=\"kfpkt" + counter.incrementAndGet() + "\">"
								+ (m[1] == null ? "" : "<subject>" + x(m[1]) + "</subject>") + "<body>" + x(m[2]) + "</body>"
								+ "<offline xmlns=\"" + OFFLINE + "\"><item node=\"kfnode" + counter.incrementAndGet() + "\"/></offline>"
								+ "<extinfo xmlns=\"http://jabber.org/protocol/extinfo\"><msgid>" + x(m[3]) + "</msgid></extinfo></message>");
					record("offline fetch visitor=" + visitor + " count=" + list.size());
				}
				if (q.child("purge") != null) {
					synchronized (store) {
						store.remove(visitor);
					}
					record("offline purge visitor=" + visitor);
				}
				send(empty);
			} else if (q != null && (WG.equals(q.ns) || ROBOT.equals(q.ns))) {
				StringBuilder line = new StringBuilder(n).append(" visitor=").append(visitor).append(" workgroup=").append(wg);
				q.attrs.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
				record(line.toString());
				String answer = n.equals("robotjoinchat") ? menu()
						: n.equals("robotqueryanswer") ? robot.getOrDefault("a." + q.attrs.get("questionid"), robot.get("unknown")) : null;
				send(answer == null ? empty
						: "<iq type=\"result\" id=\"" + id + "\" to=\"" + x(jid) + "\" from=\"" + x(to) + "\"><robotanswer xmlns=\"" + ROBOT
								+ "\" workgroupname=\"" + x(wg) + "\" answertext=\"" + x(answer) + "\"/></iq>");
			} else
				send(empty);
		}

		void message(El e) {
			String to = e.attrs.get("to"), target = local(to);
			record("message visitor=" + visitor + " workgroup=" + target + " id=" + e.attrs.get("id") + " body=" + e.text("body")
					+ " type=" + e.text("type") + " version=" + e.text("version") + " agent=" + e.text("agent") + " timestamp=" + e.text("timestamp"));
			boolean toVisitor;
			synchronized (seen) {
				toVisitor = seen.contains(target);
			}
			// Messages to a known visitor only go into the offline store and are never pushed
			// live, unlike an XMPP server, which routes a message straight to a connected
			// recipient.
			if (to != null && (toVisitor || offlineCount(target) > 0))
				keep(target, new String[] { jid != null ? jid : visitor + "@" + domain, e.text("subject"), e.text("body"), e.attrs.get("id") });
		}
	}
}
