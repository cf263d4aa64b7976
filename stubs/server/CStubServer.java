/*
 * Serves HTTPS on the loopback address, one server per port, answering a sign-in and token API, a
 * dashboard API, and a file API under each application path plus "/rest", all from the users,
 * applications, sessions and shared files of a CStubData. start builds one SSL context from a key
 * pair that keytool writes to a temporary PKCS12 store, and all the servers share that context, a
 * cached thread pool and this object as handler. handle gathers the query, URL-encoded and
 * multipart text parameters into one map, routes by path prefix, and sends back either the
 * returned or the thrown Reply, while any other exception becomes a 500 carrying its text.
 * Endpoints that need a caller look up the Authorization header in the ticket or access-token
 * maps, which the ticket and token-grant requests fill through CStubData.newSession. A reply body
 * starting with {, [ or " is labelled JSON and any other body is labelled octet-stream. stop
 * closes every server that start opened and shuts down the pool.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN (not product code) for the outside servers the app talks to over HTTPS on one host and
 * port: the Lucas sign-in service (/lucas), its dashboard (/lucas-dashboard/rest) and the C3D cloud
 * file server (/{application path}/rest). It listens on this machine's loopback only, with a
 * self-signed certificate that keytool makes at start (for 127.0.0.1, localhost and the
 * host names of the manual drivers), and works on the users, applications, project folders and shares of a
 * CStubData.
 * <p>
 * Start: java -cp ... server.CStubServer &lt;stub.properties&gt; [port,port...] [appPath,appPath...]
 * (defaults 8443 and c3dserver).
 */
public class CStubServer implements HttpHandler {

	private static final Gson GSON = new Gson();
	private static final String[] HOST_NAMES = { "localhost", "lucas.server.example", "cloud.example", "lucas.example" };
	private static final int TOKEN_LIFE_SEC = 3600;

	private final CStubData data;
	private final List<String> appPaths;
	private final List<HttpsServer> servers = new ArrayList<HttpsServer>();
	private ExecutorService executor;

	public CStubServer(CStubData data, String... appPaths) {
		this.data = data;
		this.appPaths = appPaths.length == 0 ? Arrays.asList("c3dserver") : Arrays.asList(appPaths);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: CStubServer <stub.properties> [port,port...] [appPath,appPath...]");
			System.exit(2);
		}
		String[] ports = (args.length > 1 ? args[1] : "8443").split(",");
		int[] p = new int[ports.length];
		for (int i = 0; i < ports.length; i++) {
			p[i] = Integer.parseInt(ports[i].trim());
		}
		CStubServer server = new CStubServer(CStubData.load(new File(args[0])), args.length > 2 ? args[2].split(",") : new String[0]);
		server.start(p);
		System.out.println("Stand-in server on https://127.0.0.1:" + Arrays.toString(server.ports()) + " applications " + server.appPaths);
	}

	public CStubData data() {
		return data;
	}

	/** Listens on each port of 127.0.0.1 (0: any free port). */
	public void start(int... ports) throws Exception {
		SSLContext ssl = sslContext();
		executor = Executors.newCachedThreadPool();
		for (int port : ports) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", this);
			server.setExecutor(executor);
			server.start();
			servers.add(server);
		}
	}

	public int[] ports() {
		int[] ret = new int[servers.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = servers.get(i).getAddress().getPort();
		}
		return ret;
	}

	public void stop() {
		for (HttpsServer server : servers) {
			server.stop(0);
		}
		servers.clear();
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/** A new key pair and self-signed certificate from the JDK's keytool, in a temporary PKCS12 store. */
	private static SSLContext sslContext() throws Exception {
		File dir = Files.createTempDirectory("c3dstub").toFile();
		File store = new File(dir, "stub.p12");
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String h : HOST_NAMES) {
			san.append(",dns:").append(h);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", san.toString(), "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		try {
			ks.load(in, "stubpass".toCharArray());
		} finally {
			in.close();
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stubpass".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ------------------------------------------------------------------ routing

	private static class Reply extends RuntimeException {
		final int status;
		final byte[] body;

		Reply(int status, String body) {
			this(status, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, byte[] body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	private static class Request {
		HttpExchange ex;
		String method, path;
		Map<String, String> params = new HashMap<String, String>();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Request r = new Request();
			r.ex = ex;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getRawPath();
			parse(ex.getRequestURI().getRawQuery(), r.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(ex.getRequestBody(), body);
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(body.toString("UTF-8"), r.params);
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseParts(body.toString("UTF-8"), "--" + type.substring(type.indexOf("boundary=") + 9), r.params);
			}
			reply = route(r);
		} catch (Reply e) {
			reply = e;
		} catch (Exception e) {
			reply = new Reply(500, String.valueOf(e));
		}
		boolean json = reply.body.length > 0 && (reply.body[0] == '{' || reply.body[0] == '[' || reply.body[0] == '"');
		ex.getResponseHeaders().set("Content-Type", json ? "application/json;charset=UTF-8" : "application/octet-stream");
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply.body);
		os.close();
	}

	private Reply route(Request r) throws Exception {
		if (r.path.startsWith("/lucas/")) {
			return lucas(r, r.path.substring("/lucas".length()));
		}
		if (r.path.startsWith("/lucas-dashboard/rest/")) {
			return dashboard(r, r.path.substring("/lucas-dashboard/rest".length()));
		}
		for (String app : appPaths) {
			String prefix = "/" + app + "/rest";
			if (r.path.equals(prefix) || r.path.startsWith(prefix + "/")) {
				return cloud(r, r.path.substring(prefix.length()));
			}
		}
		return new Reply(404, "");
	}

	// ------------------------------------------------------------------ Lucas sign-in service

	private Reply lucas(Request r, String path) throws Exception {
		String[] seg = path.split("/");
		// /vN/tickets[/tgt]
		if (seg.length >= 3 && seg[2].equals("tickets")) {
			if (seg.length == 3 && r.method.equals("POST")) {
				CStubData.User u = data.userByLogin(r.params.get("username"), r.params.get("password"));
				if (u == null) {
					return new Reply(400, "Invalid credentials");
				}
				CStubData.App app = r.params.get("trustedKey") == null ? null : data.appByTrustedKey(r.params.get("trustedKey"));
				String tgt = data.newSession(data.tickets, "TGT-", u.id, null, app == null ? null : app.id);
				r.ex.getResponseHeaders().set("Location", "https://" + r.ex.getRequestHeaders().getFirst("Host") + "/lucas/" + seg[1] + "/tickets/" + tgt);
				return new Reply(201, "");
			}
			CStubData.Session s = seg.length == 4 ? data.tickets.get(seg[3]) : null;
			if (s == null) {
				return new Reply(404, "");
			}
			if (r.method.equals("DELETE")) {
				data.tickets.remove(seg[3]);
				return new Reply(200, "");
			}
			return new Reply(200, "ST-" + Long.toHexString(System.nanoTime()));
		}
		if (path.matches("/v\\d/isTGTExpired")) {
			return json(200, !data.tickets.containsKey(String.valueOf(r.params.get("tgt"))));
		}
		if (path.matches("/v\\d/extendTGTExpirationTime")) {
			return json(200, data.tickets.containsKey(String.valueOf(r.params.get("tgt"))) ? "ok" : "TGT expired");
		}
		if (path.matches("/v\\d/reloadRegisteredServices")) {
			return new Reply(200, "");
		}
		if (path.equals("/oauth2.0/accessToken")) {
			return accessToken(r);
		}
		if (path.equals("/oauth2.0/profile")) {
			String token = bearer(r);
			CStubData.Session s = token == null ? null : data.accessTokens.get(token);
			if (s == null) {
				return new Reply(401, "Invalid access token");
			}
			CStubData.User u = data.users.get(s.userId);
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("lucasUserId", u.id);
			attributes.put("mailLogin", u.login);
			attributes.put("applicationUserId", u.id);
			if (s.appId != null) {
				attributes.put("applicationId", s.appId);
			}
			attributes.put("authenticationType", "user");
			attributes.put("groups", Collections.emptyList());
			attributes.put("roles", Collections.emptyList());
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("client_id", s.clientId);
			m.put("exp", System.currentTimeMillis() / 1000 + TOKEN_LIFE_SEC);
			m.put("scopes", Collections.emptyList());
			m.put("attributes", attributes);
			return json(200, m);
		}
		if (path.equals("/oauth2.0/revoke")) {
			data.accessTokens.remove(String.valueOf(r.params.get("token")));
			data.refreshTokens.remove(String.valueOf(r.params.get("token")));
			return new Reply(200, "");
		}
		return new Reply(404, "");
	}

	/** OAuth 2.0 token grants; the answer is query-string text, as the client parses it. */
	private Reply accessToken(Request r) {
		String grant = r.params.get("grant_type");
		String clientId = r.params.get("client_id");
		CStubData.Session from = null;
		if ("password".equals(grant)) {
			CStubData.User u = data.userByLogin(r.params.get("username"), r.params.get("password"));
			if (u != null) {
				from = new CStubData.Session();
				from.userId = u.id;
			}
		} else if ("access_token".equals(grant)) {
			String token = bearer(r);
			from = token == null ? null : data.accessTokens.containsKey(token) ? data.accessTokens.get(token) : data.tickets.get(token);
		} else if ("refresh_token".equals(grant)) {
			from = data.refreshTokens.remove(String.valueOf(r.params.get("refresh_token")));
		}
		if (from == null || clientId == null) {
			return new Reply(400, "Invalid credentials");
		}
		CStubData.App app = data.appByTrustedKey(clientId);
		Long appId = app == null ? null : app.id;
		String at = data.newSession(data.accessTokens, "AT-", from.userId, clientId, appId);
		String rt = data.newSession(data.refreshTokens, "RT-", from.userId, clientId, appId);
		return new Reply(200, "access_token=" + at + "&expires_in=" + TOKEN_LIFE_SEC + "&refresh_token=" + rt);
	}

	// ------------------------------------------------------------------ Lucas dashboard

	private Reply dashboard(Request r, String path) throws Exception {
		if (path.matches("/v\\d/admin/ping")) {
			return json(200, "ok");
		}
		// a new user, signed in by nobody; an email already held is the form's error, 532
		if (path.matches("/v\\d/user/register") && r.method.equals("POST")) {
			CStubData.User u = data.register(r.params);
			if (u == null) {
				return new Reply(532, "Email already registered");
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("userId", u.id);
			m.put("accountStatus", "ACTIVE");
			return json(200, m);
		}
		CStubData.Session s = session(r);
		CStubData.User me = data.users.get(s.userId);
		String[] seg = path.split("/");
		if (path.matches("/v\\d/user/aUser")) {
			Long appId = s.appId;
			if (r.params.get("trustedKey") != null) {
				CStubData.App app = data.appByTrustedKey(r.params.get("trustedKey"));
				if (app == null) {
					return new Reply(459, "");
				}
				appId = app.id;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("aUserLoginEmail", me.login);
			m.put("aUser", user(me));
			m.put("aApplicationId", appId);
			m.put("aApplicationUserId", appId == null ? null : me.id);
			return json(200, m);
		}
		if (seg.length == 5 && seg[2].equals("user") && seg[3].equals("avatar")) {
			CStubData.User u = data.users.get(seg[4]);
			return new Reply(200, u != null && u.avatar != null && u.avatar.isFile() ? Files.readAllBytes(u.avatar.toPath()) : new byte[0]);
		}
		if (seg.length == 4 && seg[2].equals("user")) {
			CStubData.User u = data.users.get(seg[3]);
			return u == null ? new Reply(404, "") : json(200, user(u));
		}
		if (path.matches("/v\\d/application/search")) {
			List<Object> apps = new ArrayList<Object>();
			for (CStubData.App a : data.apps.values()) {
				apps.add(app(a));
			}
			return json(200, page(apps, r));
		}
		if (seg.length == 4 && seg[2].equals("application") && seg[3].matches("\\d+")) {
			CStubData.App a = data.apps.get(Long.valueOf(seg[3]));
			return a == null ? new Reply(404, "") : json(200, app(a));
		}
		if (path.matches("/v\\d/applicationGroup/search")) {
			List<Object> groups = new ArrayList<Object>();
			String appId = r.params.get("application.id");
			for (CStubData.App a : data.apps.values()) {
				if (appId == null || appId.equals(String.valueOf(a.id))) {
					for (Map.Entry<String, String> g : a.groups.entrySet()) {
						Map<String, Object> m = new LinkedHashMap<String, Object>();
						m.put("alias", g.getKey());
						m.put("group", Collections.singletonMap("name", g.getValue()));
						groups.add(m);
					}
				}
			}
			return json(200, page(groups, r));
		}
		return new Reply(404, "");
	}

	private static Map<String, Object> user(CStubData.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userId", u.id);
		m.put("firstName", u.firstName);
		m.put("lastName", u.lastName);
		m.put("mails", Collections.singletonList(u.login));
		return m;
	}

	private static Map<String, Object> app(CStubData.App a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", a.id);
		m.put("name", a.name);
		m.put("trustedKeys", Collections.singletonList(a.trustedKey));
		m.put("enabled", true);
		return m;
	}

	/** A search result page; a limit of 0 or none means every object from the offset on. */
	private static Map<String, Object> page(List<Object> all, Request r) {
		int offset = r.params.get("offset") == null ? 0 : Integer.parseInt(r.params.get("offset"));
		int limit = r.params.get("limit") == null ? 0 : Integer.parseInt(r.params.get("limit"));
		int end = limit > 0 ? Math.min(all.size(), offset + limit) : all.size();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("totalCount", all.size());
		m.put("objects", offset < end ? all.subList(offset, end) : Collections.emptyList());
		return m;
	}

	// ------------------------------------------------------------------ cloud file server

	private Reply cloud(Request r, String path) throws Exception {
		if (path.isEmpty() || path.equals("/")) {
			return new Reply(200, "");
		}
		CStubData.Session s = session(r);
		if (path.equals("/v1/projectContent/listAllSharedFiles")) {
			String max = r.params.get("max");
			return json(200, data.listSharedFiles(s.userId, max == null ? 0 : Integer.parseInt(max), r.params.get("filter")));
		}
		CStubData.SharedFile f = data.file(String.valueOf(r.params.get("fileId")));
		// an unknown file is the server's service error, 530
		if (f == null) {
			return new Reply(530, "");
		}
		String role = data.role(s.userId, f.project);
		if (path.equals("/v1/projectContent/getSharedFileById")) {
			return role == null ? new Reply(403, "") : json(200, data.describe(f, role));
		}
		if (path.equals("/v1/projectContent/downloadSharedFile")) {
			return role == null ? new Reply(403, "") : new Reply(200, Files.readAllBytes(f.file.toPath()));
		}
		if (path.equals("/v1/projectContent/commitTransaction") && r.method.equals("POST")) {
			return data.commit(s.userId, f, r.params.get("content"), r.params.get("description")) ? new Reply(200, "") : new Reply(403, "");
		}
		return new Reply(404, "");
	}

	// ------------------------------------------------------------------ helpers

	/** The caller's session from "Authorization: Lucas &lt;TGT&gt;" or "Bearer &lt;access token&gt;"; else 401. */
	private CStubData.Session session(Request r) {
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		CStubData.Session s = null;
		if (auth != null && auth.startsWith("Lucas ")) {
			s = data.tickets.get(auth.substring(6).trim());
		} else if (auth != null && auth.startsWith("Bearer ")) {
			s = data.accessTokens.get(auth.substring(7).trim());
		}
		if (s == null) {
			throw new Reply(401, "Unauthorized");
		}
		return s;
	}

	private static String bearer(Request r) {
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
	}

	private static Reply json(int status, Object value) {
		return new Reply(status, GSON.toJson(value));
	}

	private static void parse(String query, Map<String, String> into) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The text parts of a multipart/form-data body, each by its name. */
	private static void parseParts(String body, String boundary, Map<String, String> into) {
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && name.find() && name.start() < head) {
				into.put(name.group(1), part.substring(head + 4, part.length() - 2));
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
