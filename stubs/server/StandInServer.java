/*
 * Stand-in for the app's servers, which cannot be had here: its back end (core.Core.HOST,
 * http://gallery-service.example/, the Requests.* protocol below) and its content servers
 * (url_path_<i>: frames, speedtest.file, tools/*.xml). One JDK HttpServer on port 80 of the
 * address the back end's name resolves to: stubs/hosts maps the app's host names to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts).
 *
 * Back end, in memory, JSON answers; a refusal is HTTP 4xx with {"code": n, "message": "..."}:
 *   POST api/register       mail, pass, name, device   -> {"sid","id","name"}
 *   POST api/signin         mail, pass                 -> {"sid","id","name"}
 *   GET  api/user           id                         -> {"id","name"}
 *   POST api/gcmkey         sid, pid, key              -> {"ok":true}
 *   POST api/vk/exists      vkid                       -> {"exists"}
 *   POST api/vk/login       vkid, name, photo          -> {"sid","id","name"}
 *   POST api/fb/exists      ids ([{"app","id"}...])    -> {"exists"}
 *   POST api/fb/login       fbid, name, email, ids     -> {"sid","id","name"}
 *   GET  api/pictures/top                              -> {"pictures":[picture...]}, most liked first
 *   POST api/pictures/upload?sid=&pid=  image bytes    -> picture
 *   GET  api/pictures/image/<id>                       -> the image bytes
 *   GET  api/purchases      sid, pid                   -> {"purchases":[{"good","sku"}...]}
 *   POST api/purchases/add  sid, pid, sku, token       -> {"purchases":[...]}
 * picture = {"id","url","authorId","author","likes","time"(unix seconds)}.
 * Codes: 1 field missing or invalid, 2 wrong e-mail or password, 3 e-mail taken, 4 no valid
 * session, 5 not found, 6 unknown good. The goods catalogue is the app's own: good i is the SKU
 * of its string goods_<i>_id (src/main/res/values).
 * Content: any other GET is the file at that path under stubs/content, 404 when missing.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	public static final int PORT = 80;
	static final String CONTENT_DIR = "stubs/content";
	static final String GOODS_DIR = "src/main/res/values";

	private static HttpServer server;
	private static ExecutorService executor;
	private static Backend backend;

	/** Starts the server with an empty back end; does nothing when it runs. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		final Backend backend = new Backend(readGoods(new File(GOODS_DIR)));
		StandInServer.backend = backend;
		HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getByName("gallery-service.example"), PORT), 50);
		srv.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					String path = ex.getRequestURI().getPath();
					if (path.startsWith("/api/"))
						backend.handle(ex, path.substring(5));
					else
						serveFile(ex, path);
				} catch (Refusal r) {
					sendJson(ex, r.status, json("code", r.code, "message", r.getMessage()));
				} catch (RuntimeException e) {
					sendJson(ex, 500, json("code", 500, "message", String.valueOf(e)));
				} finally {
					ex.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}
		});
		srv.setExecutor(executor);
		srv.start();
		server = srv;
	}

	/** The GCM key the back end holds for user pid, null when none. */
	public static String gcmKey(int pid) {
		synchronized (backend) {
			User u = backend.users.get(pid);
			return u == null ? null : u.gcmKey;
		}
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
		executor = null;
	}

	// ---- content ----

	private static void serveFile(HttpExchange ex, String path) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equals("GET"))
			throw new Refusal(405, 5, "no such service: " + method + " " + path);
		File root = new File(CONTENT_DIR).getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			byte[] msg = ("not found: " + path).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(404, msg.length);
			ex.getResponseBody().write(msg);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		ex.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), ex.getResponseBody());
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".xml"))
			return "text/xml; charset=utf-8";
		if (n.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	// The app's goods: string goods_<i>_id holds the SKU of good i.
	static Map<String, Integer> readGoods(File dir) {
		Map<String, Integer> goods = new HashMap<String, Integer>();
		File[] files = dir.listFiles();
		if (files == null)
			return goods;
		Pattern entry = Pattern.compile(
				"<string\\s+name=\"goods_(\\d+)_id\"[^>]*>([^<]*)</string>");
		for (File f : files) {
			if (!f.getName().endsWith(".xml"))
				continue;
			Matcher m = entry.matcher(new String(readAll(f), StandardCharsets.UTF_8));
			while (m.find())
				goods.put(m.group(2).trim(), Integer.valueOf(m.group(1)));
		}
		return goods;
	}

	private static byte[] readAll(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + f, e);
		}
	}

	// ---- back end ----

	static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final int code;

		Refusal(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static class User {
		int id;
		String name;
		byte[] salt;
		byte[] passHash;
		String vkId;
		Set<String> fbIds = new HashSet<String>();
		String gcmKey;
		Map<String, Integer> purchases = new LinkedHashMap<String, Integer>();
	}

	static class Picture {
		int id;
		int authorId;
		byte[] bytes;
		String mime;
		long time;
		Set<Integer> likers = new HashSet<Integer>();
	}

	static class Backend {
		private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
		private static final int MAX_UPLOAD = 20 * 1024 * 1024;

		private final Map<String, Integer> goods;
		private final Map<Integer, User> users = new HashMap<Integer, User>();
		private final Map<String, User> byEmail = new HashMap<String, User>();
		private final Map<String, Integer> sessions = new HashMap<String, Integer>();
		private final Map<Integer, Picture> pictures = new HashMap<Integer, Picture>();
		private final SecureRandom random = new SecureRandom();
		private int nextUser = 1;
		private int nextPicture = 1;

		Backend(Map<String, Integer> goods) {
			this.goods = goods;
		}

		void handle(HttpExchange ex, String path) throws IOException {
			String method = ex.getRequestMethod();
			byte[] body = readBody(ex);
			Map<String, String> p = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, "UTF-8"), p);
			String answer;
			synchronized (this) {
				answer = route(method, path, p, body, ex);
			}
			sendJson(ex, 200, answer);
		}

		private String route(String method, String path, Map<String, String> p, byte[] body,
				HttpExchange ex) throws IOException {
			boolean post = method.equals("POST");
			if (post && path.equals("register"))
				return register(p);
			if (post && path.equals("signin"))
				return signIn(p);
			if (!post && path.equals("user"))
				return userInfo(p);
			if (post && path.equals("gcmkey"))
				return gcmKey(p);
			if (post && path.equals("vk/exists"))
				return json("exists", findVk(need(p, "vkid")) != null);
			if (post && path.equals("vk/login"))
				return vkLogin(p);
			if (post && path.equals("fb/exists"))
				return json("exists", findFb(null, fbIds(need(p, "ids"))) != null);
			if (post && path.equals("fb/login"))
				return fbLogin(p);
			if (!post && path.equals("pictures/top"))
				return topPictures(host(ex));
			if (post && path.equals("pictures/upload"))
				return upload(p, body, host(ex));
			if (!post && path.startsWith("pictures/image/")) {
				Picture pic = picture(path.substring("pictures/image/".length()));
				ex.getResponseHeaders().set("Content-Type", pic.mime);
				ex.sendResponseHeaders(200, pic.bytes.length);
				ex.getResponseBody().write(pic.bytes);
				return null;
			}
			if (!post && path.equals("purchases"))
				return purchases(session(p));
			if (post && path.equals("purchases/add"))
				return addPurchase(p);
			throw new Refusal(404, 5, "no such service: " + method + " /api/" + path);
		}

		private String register(Map<String, String> p) {
			String mail = need(p, "mail").trim();
			String pass = need(p, "pass");
			String name = need(p, "name").trim();
			if (!EMAIL.matcher(mail).matches())
				throw new Refusal(400, 1, "invalid e-mail");
			if (pass.length() < 6)
				throw new Refusal(400, 1, "password under 6 characters");
			if (name.length() == 0)
				throw new Refusal(400, 1, "empty name");
			if (byEmail.containsKey(mail.toLowerCase()))
				throw new Refusal(409, 3, "e-mail already registered");
			User u = newUser(name);
			u.salt = new byte[16];
			random.nextBytes(u.salt);
			u.passHash = hash(u.salt, pass);
			byEmail.put(mail.toLowerCase(), u);
			return signedIn(u);
		}

		private String signIn(Map<String, String> p) {
			String mail = need(p, "mail").trim();
			String pass = need(p, "pass");
			User u = byEmail.get(mail.toLowerCase());
			if (u == null || !MessageDigest.isEqual(u.passHash, hash(u.salt, pass)))
				throw new Refusal(400, 2, "wrong e-mail or password");
			return signedIn(u);
		}

		private String userInfo(Map<String, String> p) {
			User u = users.get(number(p, "id"));
			if (u == null)
				throw new Refusal(404, 5, "no such user");
			return json("id", u.id, "name", u.name);
		}

		private String gcmKey(Map<String, String> p) {
			User u = session(p);
			u.gcmKey = need(p, "key");
			return json("ok", true);
		}

		private String vkLogin(Map<String, String> p) {
			String vkId = need(p, "vkid");
			User u = findVk(vkId);
			if (u == null) {
				u = newUser(need(p, "name").trim());
				u.vkId = vkId;
			}
			return signedIn(u);
		}

		private String fbLogin(Map<String, String> p) {
			String fbId = need(p, "fbid");
			String name = need(p, "name").trim();
			List<String> ids = fbIds(p.containsKey("ids") ? p.get("ids") : "[]");
			User u = findFb(fbId, ids);
			if (u == null)
				u = newUser(name);
			u.fbIds.add(fbId);
			u.fbIds.addAll(ids);
			return signedIn(u);
		}

		private String topPictures(String host) {
			List<Picture> list = new ArrayList<Picture>(pictures.values());
			Collections.sort(list, new Comparator<Picture>() {
				@Override
				public int compare(Picture a, Picture b) {
					if (a.likers.size() != b.likers.size())
						return b.likers.size() - a.likers.size();
					return b.id - a.id;
				}
			});
			List<Object> out = new ArrayList<Object>();
			for (Picture pic : list)
				out.add(pictureMap(pic, host));
			return json("pictures", out);
		}

		private String upload(Map<String, String> p, byte[] body, String host) {
			User u = session(p);
			String mime = imageType(body);
			if (mime == null)
				throw new Refusal(400, 1, "not a JPEG or PNG image");
			Picture pic = new Picture();
			pic.id = nextPicture++;
			pic.authorId = u.id;
			pic.bytes = body;
			pic.mime = mime;
			pic.time = System.currentTimeMillis() / 1000;
			pictures.put(pic.id, pic);
			return toJson(pictureMap(pic, host));
		}

		private String purchases(User u) {
			List<Object> out = new ArrayList<Object>();
			for (Map.Entry<String, Integer> e : u.purchases.entrySet())
				out.add(map("good", e.getValue(), "sku", e.getKey()));
			return json("purchases", out);
		}

		private String addPurchase(Map<String, String> p) {
			User u = session(p);
			String sku = need(p, "sku");
			need(p, "token");
			Integer good = goods.get(sku);
			if (good == null)
				throw new Refusal(400, 6, "unknown good: " + sku);
			u.purchases.put(sku, good);
			return purchases(u);
		}

		// ---- helpers ----

		private User newUser(String name) {
			if (name.length() == 0)
				throw new Refusal(400, 1, "empty name");
			User u = new User();
			u.id = nextUser++;
			u.name = name;
			users.put(u.id, u);
			return u;
		}

		private String signedIn(User u) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder sid = new StringBuilder();
			for (byte x : b)
				sid.append(String.format("%02x", x & 0xff));
			sessions.put(sid.toString(), u.id);
			return json("sid", sid.toString(), "id", u.id, "name", u.name);
		}

		private User session(Map<String, String> p) {
			String sid = p.get("sid");
			Integer pid = sid == null ? null : sessions.get(sid);
			if (pid == null || !String.valueOf(pid).equals(p.get("pid")))
				throw new Refusal(403, 4, "no valid session");
			return users.get(pid);
		}

		private User findVk(String vkId) {
			for (User u : users.values())
				if (vkId.equals(u.vkId))
					return u;
			return null;
		}

		private User findFb(String fbId, List<String> ids) {
			for (User u : users.values()) {
				if (fbId != null && u.fbIds.contains(fbId))
					return u;
				for (String id : ids)
					if (u.fbIds.contains(id))
						return u;
			}
			return null;
		}

		// The account ids of [{"app": ..., "id": ...}, ...].
		private List<String> fbIds(String text) {
			List<String> ids = new ArrayList<String>();
			Object parsed;
			try {
				parsed = new JsonReader(text).read();
			} catch (RuntimeException e) {
				throw new Refusal(400, 1, "ids: " + e.getMessage());
			}
			if (!(parsed instanceof List))
				throw new Refusal(400, 1, "ids: not an array");
			for (Object o : (List<?>) parsed) {
				Object id = o instanceof Map ? ((Map<?, ?>) o).get("id") : null;
				if (!(id instanceof String) || ((String) id).length() == 0)
					throw new Refusal(400, 1, "ids: entry without id");
				ids.add((String) id);
			}
			return ids;
		}

		private Picture picture(String id) {
			Picture pic;
			try {
				pic = pictures.get(Integer.valueOf(id));
			} catch (NumberFormatException e) {
				throw new Refusal(400, 1, "invalid picture id");
			}
			if (pic == null)
				throw new Refusal(404, 5, "no such picture");
			return pic;
		}

		private Map<String, Object> pictureMap(Picture pic, String host) {
			return map("id", pic.id, "url", "http://" + host + "/api/pictures/image/" + pic.id,
					"authorId", pic.authorId, "author", users.get(pic.authorId).name,
					"likes", pic.likers.size(), "time", pic.time);
		}

		private static String imageType(byte[] b) {
			if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8)
				return "image/jpeg";
			if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
				return "image/png";
			return null;
		}

		private static String need(Map<String, String> p, String key) {
			String v = p.get(key);
			if (v == null || v.length() == 0)
				throw new Refusal(400, 1, "missing " + key);
			return v;
		}

		private static int number(Map<String, String> p, String key) {
			try {
				return Integer.parseInt(need(p, key));
			} catch (NumberFormatException e) {
				throw new Refusal(400, 1, "invalid " + key);
			}
		}

		private static byte[] hash(byte[] salt, String pass) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(salt);
				return md.digest(pass.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		private static String host(HttpExchange ex) {
			String h = ex.getRequestHeaders().getFirst("Host");
			return h == null ? "127.0.0.1" : h;
		}

		private static byte[] readBody(HttpExchange ex) throws IOException {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				if (out.size() > MAX_UPLOAD)
					throw new Refusal(413, 1, "request too large");
			}
			return out.toByteArray();
		}

		private static void parseForm(String text, Map<String, String> p)
				throws UnsupportedEncodingException {
			if (text == null || text.length() == 0)
				return;
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0)
					continue;
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	// ---- JSON ----

	private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		if (json == null)
			return;
		byte[] b = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object... kv) {
		return toJson(map(kv));
	}

	static String toJson(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			sb.append(v.toString());
		}
	}

	/** Reads JSON text into Map, List, String, Double, Boolean or null. */
	static class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			Object v = value();
			space();
			if (i != s.length())
				throw error("text after the value");
			return v;
		}

		private Object value() {
			space();
			if (i >= s.length())
				throw error("unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				space();
				if (peek('}'))
					return m;
				do {
					space();
					if (i >= s.length() || s.charAt(i) != '"')
						throw error("key expected");
					String k = string();
					space();
					expect(':');
					m.put(k, value());
					space();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<Object>();
				space();
				if (peek(']'))
					return l;
				do {
					l.add(value());
					space();
				} while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			try {
				return Double.valueOf(s.substring(start, i));
			} catch (NumberFormatException e) {
				throw error("bad value");
			}
		}

		private String string() {
			i++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (i >= s.length())
					throw error("unterminated string");
				char c = s.charAt(i++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (i >= s.length())
					throw error("unterminated string");
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 4 > s.length())
						throw error("bad escape");
					try {
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("bad escape");
					}
					i += 4;
					break;
				default: sb.append(e);
				}
			}
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!peek(c))
				throw error("'" + c + "' expected");
		}

		private RuntimeException error(String what) {
			return new IllegalArgumentException(what + " at " + i);
		}
	}
}
