// Stands in for the app's webservice, a server that is not here: an in-process HTTP server at
// utiles.Config.cfg_url that speaks its protocol (POST webservice.php: "2" + Base64(AES/ECB of the
// JSON params) in, Base64(AES/ECB of a JSON object) out; POST reports.php for ACRA; GET admin/...
// files). Content comes from data.json beside this class; every answer is computed from the request.
package webservice;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WebService {
	private static final Charset U = Charset.forName("UTF-8"), L = Charset.forName("ISO-8859-1");
	private static final String[] F13 = {"nombre", "descripcion", "telefono", "facebook", "web", "twitter", "youtube", "latitud", "longitud", "hora_desde", "hora_hasta", "dia"},
			F2 = {"titulo", "resena", "rating", "youtube"};
	private static WebService running;

	private final HttpServer server;
	private final ExecutorService pool;
	private final Thread stopper;
	private final String path;
	private final SecretKeySpec key;
	private final JsonObject data;
	private final List<String> cats = new ArrayList<>();
	private final List<JsonObject> pages = new ArrayList<>(); // index = page id - 1
	private final List<Map<String, String>> messages = new ArrayList<>(), reports = new ArrayList<>();
	private final Map<String, String> tokens = new LinkedHashMap<>(); // originaltoken -> token
	private final Map<String, Set<String>> subs = new HashMap<>(); // originaltoken -> "id,template"
	private final Map<String, Map<String, String>> last = new HashMap<>(); // command -> params
	private final List<String> commands = new ArrayList<>();
	private boolean stopped;

	/** Starts the server on cfg_url's port and path, or returns the one already running. */
	public static synchronized WebService start() {
		if (running != null) return running;
		try { return running = new WebService(); } catch (Exception e) { throw new IllegalStateException("webservice stand-in did not start", e); }
	}

	private WebService() throws Exception {
		utiles.Config cfg = new utiles.Config();
		URI uri = URI.create(cfg.cfg_url);
		path = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
		key = new SecretKeySpec(cfg.cfg_key.getBytes(U), "AES");
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		try (Reader r = new InputStreamReader(WebService.class.getResourceAsStream("data.json"), U)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		load();
		// A copy of this class in another class loader (another Robolectric sandbox) may hold the port.
		String name = "webservice-stopper-" + port;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name)) { t.interrupt(); t.join(5000); }
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "webservice"); t.setDaemon(true); return t; });
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 50);
		server.createContext(path, ex -> {
			try { handle(ex); } catch (Exception e) { send(ex, 500, "text/plain", e.toString().getBytes(U)); } finally { ex.close(); }
		});
		server.setExecutor(pool);
		CountDownLatch up = new CountDownLatch(1);
		stopper = new Thread(() -> {
			server.start();
			up.countDown();
			try { synchronized (this) { wait(); } } catch (InterruptedException e) { stop(); }
		}, name);
		stopper.setDaemon(true); // the server's dispatcher thread inherits it
		stopper.start();
		up.await();
	}

	/** Stops the server and frees the port; start() then makes a new one. */
	public void stop() {
		synchronized (WebService.class) {
			if (stopped) return;
			stopped = true;
			server.stop(0);
			pool.shutdownNow();
			if (running == this) running = null;
			if (Thread.currentThread() != stopper) stopper.interrupt();
		}
	}

	public String url() { return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path; }
	/** Contact messages (command 7) as {email, mensaje}. */
	public synchronized List<Map<String, String>> messages() { return new ArrayList<>(messages); }
	/** ACRA form posts to reports.php, field -> value. */
	public synchronized List<Map<String, String>> reports() { return new ArrayList<>(reports); }
	/** Tokens from command 12: originaltoken -> latest token. */
	public synchronized Map<String, String> tokens() { return new LinkedHashMap<>(tokens); }
	/** What command 11 saved for a token: "id,template" entries. */
	public synchronized Set<String> subscriptions(String originaltoken) { return new LinkedHashSet<>(subs.getOrDefault(originaltoken, Set.of())); }
	/** The last decrypted params of a command (values as strings), or null. */
	public synchronized Map<String, String> lastParams(int command) { return last.containsKey("" + command) ? new TreeMap<>(last.get("" + command)) : null; }
	/** Command numbers received, in order. */
	public synchronized List<String> commands() { return new ArrayList<>(commands); }

	// ---- content ----
	private void load() {
		JsonArray cs = data.getAsJsonArray("cats");
		JsonObject ex = data.getAsJsonObject("pages");
		JsonArray ctr = data.getAsJsonArray("center");
		for (int c = 0; c < cs.size(); c++) {
			JsonObject cat = cs.get(c).getAsJsonObject();
			cats.add(cat.get("name").getAsString());
			JsonArray names = cat.getAsJsonArray("pages");
			for (int o = 0; o < names.size(); o++) {
				int id = pages.size() + 1;
				String name = names.get(o).getAsString();
				JsonObject e = ex.getAsJsonObject("" + id);
				int t = (e != null && e.has("t") ? e : cat).get("t").getAsInt();
				JsonArray items = new JsonArray(), rows = e != null && e.has("items") ? e.getAsJsonArray("items") : null;
				for (int n = 0; n < (rows != null ? rows.size() : 2); n++) {
					int iid = id * 100 + n + 1;
					String[] v = new String[t == 2 ? 4 : 12];
					if (rows != null) {
						for (int i = 0; i < v.length; i++) v[i] = rows.get(n).getAsJsonArray().get(i).getAsString();
					} else { // made from the page's name
						String g = cat.getAsJsonArray("gen").get(n).getAsString(), nm = name + " " + g, slug = norm(nm).replaceAll("[^a-z0-9]", "");
						boolean geo = iid % 4 != 0, a = n == 0;
						v = t == 2 ? new String[]{nm, "Reseña de " + nm + ": lo que hay que saber de " + name.toLowerCase() + ".", "" + (3 + iid % 5 * 0.5), a ? "" : "yt-" + slug}
							: new String[]{nm, name + " en la ciudad, sede " + g + ".", a ? "04" + (2300000 + iid) : "", a ? slug : "", a ? "" : "www." + slug + ".example",
								a ? "" : slug, iid % 3 == 0 ? "yt-" + slug : "", geo ? String.format(Locale.ROOT, "%.6f", ctr.get(0).getAsDouble() + (iid * 37 % 41 - 20) * 0.0011) : "",
								geo ? String.format(Locale.ROOT, "%.6f", ctr.get(1).getAsDouble() + (iid * 53 % 43 - 21) * 0.0011) : "", a ? "08:00" : "10:00", a ? "18:00" : "22:00", "" + (iid % 7 + 1)};
					}
					JsonObject it = obj("id", "" + iid);
					for (int i = 0; i < v.length; i++) it.addProperty((t == 2 ? F2 : F13)[i], v[i]);
					items.add(it);
				}
				JsonObject pg = obj("id", "" + id, "id_cat", "" + (c + 1), "orden", "" + (o + 1), "nombre", name, "template", "" + t);
				pg.add("items", items);
				pages.add(pg);
			}
		}
	}

	static String norm(String s) {
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	private static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	private static void put(JsonObject list, JsonElement e) { list.add("" + list.size(), e); }

	/** A row of a page's item or of the page itself: kv, then id_cat and orden (1-based). */
	private static JsonObject at(JsonObject page, String... kv) {
		JsonObject o = obj(kv);
		o.addProperty("id_cat", s(page, "id_cat"));
		o.addProperty("orden", s(page, "orden"));
		return o;
	}

	private static String s(JsonObject o, String k) { return o.get(k).getAsString(); }

	private static String title(JsonObject item) { return s(item, item.has("nombre") ? "nombre" : "titulo"); }

	private static List<JsonObject> items(JsonObject page) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : page.getAsJsonArray("items")) l.add(e.getAsJsonObject());
		return l;
	}

	// ---- protocol ----
	private JsonObject answer(Map<String, String> p) {
		JsonObject r = obj("code", "1"), refused = obj("code", "2");
		String cmd = p.getOrDefault("command", "");
		switch (cmd) {
			case "1": case "2": {
				int sec = cmd.equals("1") ? 0 : num(p.get("seccion"));
				if (sec < 0 || sec > cats.size() || cmd.equals("2") && sec == 0) return refused;
				JsonArray ids = data.getAsJsonObject("banners").getAsJsonArray(sec == 0 ? "main" : "" + sec);
				JsonObject b = new JsonObject();
				for (JsonElement id : ids) put(b, obj("id", id.getAsString()));
				r.add("banners", b);
				return r;
			}
			case "3": {
				int c = cats.indexOf(p.getOrDefault("categoria", "")), o = num(p.get("orden"));
				for (JsonObject pg : pages)
					if (c >= 0 && s(pg, "id_cat").equals("" + (c + 1)) && s(pg, "orden").equals("" + (o + 1))) return page(pg, p.get("iditem"));
				return refused;
			}
			case "13": {
				int id = num(p.get("id"));
				return id >= 1 && id <= pages.size() ? page(pages.get(id - 1), p.get("iditem")) : refused;
			}
			case "4": case "9": { // magazines {id, html, bucle, titulo}, promos {id, url}
				JsonObject l = new JsonObject();
				for (JsonElement e : data.getAsJsonArray(cmd.equals("4") ? "revistas" : "promos")) put(l, e);
				r.add(cmd.equals("4") ? "revistas" : "promos", l);
				return r;
			}
			case "5": {
				String q = norm(p.get("criterio"));
				if (q.isEmpty()) return refused;
				JsonObject pg = new JsonObject();
				JsonObject[] t = {new JsonObject(), new JsonObject(), new JsonObject(), new JsonObject()};
				for (JsonObject page : pages) {
					if (norm(s(page, "nombre")).contains(q))
						put(pg, at(page, "nombre", s(page, "nombre"), "tipo", "0", "id", s(page, "id")));
					for (JsonObject it : items(page))
						if (norm(title(it)).contains(q))
							put(t[num(s(page, "template")) - 1], at(page, "nombre", title(it), "tipo", s(page, "template"), "id", s(it, "id")));
				}
				r.add("paginas", pg);
				for (int i = 0; i < 4; i++) r.add("t" + (i + 1), t[i]);
				return r;
			}
			case "6": {
				double lat, lon;
				try { lat = Double.parseDouble(p.get("latitud")); lon = Double.parseDouble(p.get("longitud")); }
				catch (RuntimeException e) { return refused; }
				List<JsonObject> pts = new ArrayList<>();
				for (JsonObject page : pages)
					for (JsonObject it : items(page))
						if (it.has("latitud") && !s(it, "latitud").isEmpty())
							pts.add(at(page, "nombre", title(it), "latitud", s(it, "latitud"), "longitud", s(it, "longitud"), "ico", s(page, "id"),
									"tipo", s(page, "template"), "id", s(it, "id")));
				double k = Math.cos(Math.toRadians(lat));
				pts.sort(Comparator.comparingDouble(o -> Math.pow(Double.parseDouble(s(o, "latitud")) - lat, 2) + Math.pow((Double.parseDouble(s(o, "longitud")) - lon) * k, 2)));
				JsonObject l = new JsonObject();
				for (JsonObject o : pts.subList(0, Math.min(10, pts.size()))) put(l, o);
				r.add("puntos", l);
				return r;
			}
			case "7": {
				String e = p.getOrDefault("email", "").trim(), m = p.getOrDefault("mensaje", "").trim();
				if (e.isEmpty() || m.isEmpty()) return refused;
				messages.add(Map.of("email", e, "mensaje", m));
				return r;
			}
			case "8": {
				LocalDate today = LocalDate.now();
				JsonObject l = new JsonObject();
				for (JsonElement e : data.getAsJsonArray("eventos")) {
					JsonArray v = e.getAsJsonArray();
					JsonObject page = pages.get(v.get(0).getAsInt() - 1);
					JsonObject it = page.getAsJsonArray("items").get(v.get(1).getAsInt()).getAsJsonObject();
					int day = Math.max(1, Math.min(today.lengthOfMonth(), today.getDayOfMonth() + v.get(2).getAsInt()));
					put(l, at(page, "id", s(it, "id"), "titulo", v.get(4).getAsString(), "fechahora", today.withDayOfMonth(day) + " " + v.get(3).getAsString()));
				}
				r.add("eventos", l);
				return r;
			}
			case "10": {
				String tok = p.getOrDefault("originaltoken", "");
				if (tok.isEmpty()) return refused;
				Set<String> saved = subs.getOrDefault(tok, Set.of());
				// Keys are zero-padded: the app walks them in String order, and a page's rows must stay together.
				JsonObject notif = new JsonObject(), parents = new JsonObject();
				for (int c = 0; c < cats.size(); c++) {
					JsonObject rows = new JsonObject();
					for (JsonObject page : pages)
						if (s(page, "id_cat").equals("" + (c + 1)))
							for (JsonObject it : items(page)) {
								String check = saved.contains(s(it, "id") + "," + s(page, "template")) ? "1" : "0";
								rows.add(String.format("%03d", rows.size()), at(page, "id_pagina", s(page, "id"), "id", s(it, "id"), "nombre", title(it),
										"template", s(page, "template"), "check", check));
							}
					notif.add(String.format("%02d", c + 1), rows);
				}
				for (String e : saved) if (e.endsWith(",1000")) parents.addProperty("" + parents.size(), e.substring(0, e.indexOf(',')));
				r.add("notif", notif);
				r.add("parents", parents);
				return r;
			}
			case "11": {
				String tok = p.getOrDefault("originaltoken", "");
				if (tok.isEmpty()) return refused;
				Set<String> saved = new LinkedHashSet<>();
				for (Map.Entry<String, String> e : p.entrySet())
					if (e.getKey().startsWith("c-") && e.getValue().matches("\\s*\\d+\\s*,\\s*\\d+\\s*")) saved.add(e.getValue().replaceAll("\\s", ""));
				subs.put(tok, saved);
				return r;
			}
			case "12": {
				String t = p.getOrDefault("token", "");
				if (t.isEmpty()) return refused;
				String o = p.getOrDefault("originaltoken", "");
				tokens.put(o.isEmpty() ? t : o, t);
				return r;
			}
			default:
				return refused;
		}
	}

	private JsonObject page(JsonObject pg, String iditem) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject it : items(pg)) { if (s(it, "id").equals(iditem)) l.add(0, it); else l.add(it); }
		JsonObject r = obj("code", "1", "template", s(pg, "template")), items = new JsonObject();
		l.forEach(it -> put(items, it));
		r.add("items", items);
		return r;
	}

	private static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
	}

	// ---- HTTP ----
	private void handle(HttpExchange ex) throws Exception {
		String rest = ex.getRequestURI().getPath().substring(path.length());
		byte[] body = ex.getRequestBody().readAllBytes();
		boolean post = ex.getRequestMethod().equals("POST");
		if (post && rest.equals("webservice.php")) {
			String s = new String(body, U).trim();
			s = s.isEmpty() ? s : s.substring(1); // the device number
			JsonObject req = JsonParser.parseString(s.startsWith("{") ? s : new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(s)), U)).getAsJsonObject();
			Map<String, String> p = new TreeMap<>();
			for (Map.Entry<String, JsonElement> e : req.entrySet())
				p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			String out;
			synchronized (this) {
				commands.add(p.getOrDefault("command", ""));
				last.put(p.getOrDefault("command", ""), p);
				out = answer(p).toString();
			}
			send(ex, 200, "text/plain", Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, out.getBytes(U))));
		} else if (post && rest.equals("reports.php")) {
			Map<String, String> f = new LinkedHashMap<>();
			for (String kv : new String(body, U).split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), U), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), U));
			}
			synchronized (this) { reports.add(f); }
			send(ex, 200, "text/plain", "OK".getBytes(U));
		} else if (!post && rest.startsWith("admin/uploads/") && rest.matches(".*\\.(jpe?g|png)")) {
			send(ex, 200, "image/png", placeholder());
		} else if (!post && rest.startsWith("admin/uploads/videos/") && rest.endsWith(".mp4")) {
			send(ex, 200, "video/mp4", "\0\0\0\u0014ftypisom\0\0\u0002\0mp41".getBytes(L));
		} else {
			for (JsonElement e : data.getAsJsonArray("revistas")) {
				JsonObject m = e.getAsJsonObject();
				if (!post && rest.equals("admin/" + s(m, "html"))) {
					send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset='utf-8'></head><body><h1>" + s(m, "titulo")
							+ "</h1><img alt='full' src='../uploads/revistas/" + s(m, "id") + ".jpg'><p>Edición " + s(m, "id") + ".</p></body></html>").getBytes(U));
					return;
				}
			}
			send(ex, 404, "text/plain", "not found".getBytes(U));
		}
	}

	private byte[] aes(int mode, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, key);
		return c.doFinal(in);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	/** The picture served for every uploaded image: a solid green 120x90 PNG beside this class. */
	private static byte[] placeholder() throws IOException {
		try (InputStream in = WebService.class.getResourceAsStream("placeholder.png")) { return in.readAllBytes(); }
	}
}
