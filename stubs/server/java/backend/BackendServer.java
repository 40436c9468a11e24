// Stands in for the app's backend server: the HTTP JSON server (POST /hidige/<command>), its XMPP push
// (Apache Vysper), the SMS gateway (GET /sms/sent, POST /sms/receive) and the update download.
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	static final String HOST = "127.0.0.1", NS = "androidpn:iq:notification";

	final Commands commands;
	final List<String[]> sent = new ArrayList<>();
	final ExecutorService pool = Executors.newCachedThreadPool();
	final XMPPServer xmpp = new XMPPServer(HOST);
	final HttpServer http;
	int pushes;

	private BackendServer(int httpPort, int xmppPort) throws Exception {
		commands = new Commands(this, httpPort, xmppPort);
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(xmppPort);
		xmpp.addEndpoint(endpoint);
		xmpp.setStorageProviderRegistry(new MemoryStorageProviderRegistry());
		xmpp.setTLSCertificateInfo(BackendServer.class.getResourceAsStream("xmpp.jks"), "hidige");
		xmpp.start();
		xmpp.addModule(new InBandRegistrationModule());
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		http.createContext("/hidige/", this::command);
		http.createContext("/sms/", this::gateway);
		http.createContext("/files/hidige_update.apk", x -> reply(x, "application/vnd.android.package-archive", apk()));
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start(int httpPort, int xmppPort) {
		try {
			return new BackendServer(httpPort, xmppPort);
		} catch (Exception e) {
			throw new IllegalStateException("backend server did not start", e);
		}
	}

	public void stop() {
		http.stop(0);
		xmpp.stop();
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
		start(httpPort, xmppPort);
		System.out.println("backend: http://" + HOST + ":" + httpPort + "/hidige/<command>, /sms/sent, /sms/receive, "
				+ "/files/hidige_update.apk; XMPP " + HOST + ":" + xmppPort + " (domain " + HOST + ")");
	}

	/** The answer is always 200: the JSON text wrapped once in quotes, raw UTF-8, without backslashes. */
	void command(HttpExchange x) throws IOException {
		String cmd = x.getRequestURI().getPath().replaceFirst("^/hidige/+", ""), out;
		String in = new String(x.getRequestBody().readAllBytes(), UTF_8);
		try {
			synchronized (commands) {
				out = commands.handle(cmd, in.isBlank() ? new JSONObject() : new JSONObject(in));
			}
		} catch (Exception e) {
			System.out.println("backend: " + cmd + " " + in + " failed: " + e);
			out = "null";
		}
		reply(x, "application/json;charset=UTF-8", ('"' + out.replace("\\/", "/") + '"').getBytes(UTF_8));
	}

	void gateway(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
		if (path.equals("/sms/receive")) {
			String out;
			try {
				JSONObject m = new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8));
				synchronized (commands) {
					out = commands.receiveSms(m.optString("from"), m.optString("body"));
				}
			} catch (Exception e) {
				out = "bad SMS: " + e;
			}
			reply(x, "text/plain;charset=UTF-8", String.valueOf(out).getBytes(UTF_8));
		} else if (path.equals("/sms/sent")) {
			String to = query != null && query.startsWith("to=") ? Commands.phone(query.substring(3)) : null;
			JSONArray a = new JSONArray();
			synchronized (sent) {
				for (String[] s : sent)
					if (to == null || to.equals(s[0]))
						a.put(new JSONObject(Map.of("to", s[0], "body", s[1])));
			}
			reply(x, "application/json;charset=UTF-8", a.toString().replace("\\/", "/").getBytes(UTF_8));
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
		}
	}

	static void reply(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/** The update download: a small zip made here. */
	static byte[] apk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("assets/version.txt"));
			z.write("hidige 2.0\n".getBytes(UTF_8));
		}
		return b.toByteArray();
	}

	/** What the server "texts": kept for GET /sms/sent and logged. */
	void sms(String to, String body) {
		synchronized (sent) {
			sent.add(new String[] { to, body });
		}
		System.out.println("backend: SMS to " + to + ": " + body);
	}

	/**
	 * An androidpn notification IQ to every bound resource of the customer; one not connected is skipped.
	 * It is written to the session itself, as androidpn's server does: Vysper's stanza relay hands an IQ
	 * from the server to a user only when the user's roster subscribes to the sender, and otherwise
	 * answers the user a service-unavailable error instead.
	 */
	void push(int customerId, String title, String message) {
		ServerRuntimeContext ctx = xmpp.getServerRuntimeContext();
		Entity bare = EntityImpl.parseUnchecked(customerId + "@" + HOST);
		for (String resource : ctx.getResourceRegistry().getBoundResources(bare, false)) {
			Entity to = new EntityImpl(bare, resource);
			String id = Integer.toHexString(++pushes);
			Stanza iq = StanzaBuilder.createIQStanza(ctx.getServerEnitity(), to, IQStanzaType.SET, "push" + id)
					.startInnerElement("notification", NS)
					.startInnerElement("id", NS).addText(id).endInnerElement()
					.startInnerElement("apiKey", NS).addText(commands.config.get("apiKey")).endInnerElement()
					.startInnerElement("title", NS).addText(title).endInnerElement()
					.startInnerElement("message", NS).addText(message).endInnerElement()
					.startInnerElement("uri", NS).endInnerElement()
					.endInnerElement().build();
			SessionContext session = ctx.getResourceRegistry().getSessionContext(resource);
			if (session != null) {
				session.getResponseWriter().write(iq);
				System.out.println("backend: push " + title + " to " + to + ": " + message);
			}
		}
	}
}
