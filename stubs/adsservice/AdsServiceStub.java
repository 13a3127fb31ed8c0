/*
 * Answers HTTP requests against in-memory ads and images: start binds the socket and runs an
 * accept loop that gives each connection its own daemon thread, and stop closes the socket and
 * waits up to five seconds for that loop to end. handle reads the head and a body of
 * Content-Length bytes, serves /images/ paths from the stored JPEG bytes, and for any other path
 * merges the query with any form body and dispatches on the method parameter to a handler that
 * returns JSON text. The ad list and image map are shared across connection threads and touched
 * under the instance lock. baseUrl and imageUrl give the bound port only once start has run.
 */
package adsservice;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ads web service that the app calls at AutoZoneSingleton.BASE_URL / IMAGE_URL
 * (methods search, create, update, email, feedback, upload) and for the ad images it links to.
 * Ads live in memory, seeded at construction (ad_id 1..36, added in that order, each with one or
 * two solid-colour JPEGs); email and feedback messages go to the outbox and System.out.
 * Serves 127.0.0.1 only, one request per connection, on a raw ServerSocket.
 */
public class AdsServiceStub {
	/** Form fields that create and update store. */
	private static final List<String> FORM_KEYS = Arrays.asList("marca", "model", "caroserie", "vin", "pret",
			"fabricatie", "rulaj", "combustibil", "motor", "cp", "transmisie", "co2", "norma", "culoare", "usi",
			"volan", "origine", "data_inmatriculare", "tara_inmatriculare", "nume", "prenume", "email", "telefon",
			"judet", "localitate", "adresa", "descriere", "confort", "siguranta", "dotari", "istoric", "altele");
	/** Keys of an ad in the search answer, in the order SearchActivity reads them. */
	private static final List<String> OUT_KEYS = Arrays.asList("ad_id", "user_id", "source", "pret", "marca",
			"model", "caroserie", "vin", "fabricatie", "rulaj", "combustibil", "motor", "cp", "kw", "transmisie",
			"co2", "norma", "culoare", "usi", "volan", "origine", "data_inmatriculare", "tara_inmatriculare",
			"telefon", "tara", "judet", "localitate", "adresa", "cod", "descriere", "confort", "siguranta",
			"dotari", "istoric", "altele", "images");
	private static final List<String> NUMBER_KEYS = Arrays.asList("ad_id", "pret", "fabricatie", "rulaj", "cp");
	private static final List<String> LIST_KEYS = Arrays.asList("confort", "siguranta", "dotari", "istoric", "altele");
	private static final List<String> RANGE_KEYS = Arrays.asList("pret", "fabricatie", "rulaj", "cp", "motor");
	private static final List<String> EQUAL_KEYS = Arrays.asList("marca", "model", "caroserie", "combustibil",
			"transmisie", "culoare", "usi", "volan", "judet");
	private static final List<String> ALL_OF_KEYS = Arrays.asList("confort", "siguranta", "dotari", "istoric");
	private static final Pattern IMAGE_NAME = Pattern.compile("(\\d+)_(\\d+)\\.jpg");

	/** One entry per email or feedback message. */
	public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());

	/** Ads in the order they were added; values are text, lists comma-joined. */
	private final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();
	/** ad_id -> JPEG bytes; image n of an ad is index n - 1. */
	private final Map<Integer, List<byte[]>> images = new HashMap<Integer, List<byte[]>>();
	private int port;
	private ServerSocket server;
	private Thread acceptThread;

	/** port 0 takes any free port; baseUrl and imageUrl hold the real one after start. */
	public AdsServiceStub(int port) {
		this.port = port;
		seed();
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return; // closed by stop()
					}
					if (server.isClosed()) {
						close(socket);
						return;
					}
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							handle(socket);
						}
					}, "ads-stub-connection");
					t.setDaemon(true);
					t.start();
				}
			}
		}, "ads-stub-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Returns once the port is closed; requests already being answered finish on their own. */
	public void stop() {
		if (server == null)
			return;
		try {
			server.close();
			// the socket is only really closed when the accept thread lets go of it
			acceptThread.join(5000);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port + "/autozoneapi/?print=0&method=";
	}

	public String imageUrl() {
		return "http://127.0.0.1:" + port + "/autozoneapi/index.php?method=upload&ad_id=";
	}

	/** A copy of the stored ad's fields plus "images" (its image URLs comma-joined), or null. */
	public synchronized Map<String, String> ad(int adId) {
		Map<String, String> ad = find(String.valueOf(adId));
		if (ad == null)
			return null;
		Map<String, String> copy = new LinkedHashMap<String, String>(ad);
		copy.put("images", String.join(",", imageUrls(adId)));
		return copy;
	}

	// ---- HTTP ----

	private void handle(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String head = readHead(in);
			if (head == null)
				return;
			String[] lines = head.split("\r?\n");
			String requestLine = lines[0];
			int space = requestLine.indexOf(' ');
			int version = requestLine.lastIndexOf(" HTTP/");
			String verb = requestLine.substring(0, space);
			String target = version > space ? requestLine.substring(space + 1, version) : requestLine.substring(space + 1);
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0)
					headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
			}
			// Apache's HttpClient may wait for this before it sends a body.
			if ("100-continue".equalsIgnoreCase(headers.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			byte[] body = readBody(in, length);

			String path = target;
			String query = "";
			int mark = target.indexOf('?');
			if (mark >= 0) {
				path = target.substring(0, mark);
				query = target.substring(mark + 1);
			}
			if (path.startsWith("/images/")) {
				byte[] jpeg = image(path.substring("/images/".length()));
				if (jpeg == null)
					reply(out, 404, "Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(out, 200, "OK", "image/jpeg", jpeg);
				return;
			}
			Map<String, String> params = parseQuery(query);
			// The upload body is the JPEG itself; other POST bodies are forms, read as queries are.
			if (verb.equals("POST") && !"upload".equals(params.get("method")))
				params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			String json = call(params, body);
			reply(out, 200, "OK", "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(socket);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Request line and headers, up to the blank line; null when the client sent nothing. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		int last = -1, beforeLast = -1, third = -1;
		while ((c = in.read()) != -1) {
			if (c == '\n' && (last == '\n' || (last == '\r' && beforeLast == '\n' && third == '\r')))
				break;
			head.write(c);
			third = beforeLast;
			beforeLast = last;
			last = c;
		}
		if (head.size() == 0)
			return null;
		return new String(head.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private static byte[] readBody(InputStream in, int length) throws IOException {
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n == -1)
				break;
			read += n;
		}
		return read == length ? body : Arrays.copyOf(body, read);
	}

	private static void reply(OutputStream out, int code, String reason, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** A query or form: '+' is a space and %XX is decoded, as web servers read them. */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.replace("+", "%20").split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				params.put(percentDecode(pair), "");
			else
				params.put(percentDecode(pair.substring(0, eq)), percentDecode(pair.substring(eq + 1)));
		}
		return params;
	}

	private static String percentDecode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---- methods ----

	private String call(Map<String, String> p, byte[] body) {
		String method = p.get("method");
		if ("search".equals(method))
			return search(p);
		if ("create".equals(method))
			return create(p);
		if ("update".equals(method))
			return update(p);
		if ("email".equals(method))
			return email(p);
		if ("feedback".equals(method))
			return feedback(p);
		if ("upload".equals(method))
			return upload(p, body);
		return status("unknown method");
	}

	private synchronized String search(Map<String, String> p) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> ad : ads)
			if (matches(ad, p))
				found.add(ad);

		final String order = p.containsKey("order") ? p.get("order") : "date";
		final boolean desc = "desc".equalsIgnoreCase(p.get("sort"));
		if (order.equals("date")) {
			// found is already in the order the ads were added
			if (desc)
				Collections.reverse(found);
		} else {
			Collections.sort(found, new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> a, Map<String, String> b) {
					int r = compareKey(a, b, order);
					if (desc)
						r = -r;
					return r != 0 ? r : Long.compare(num(a.get("ad_id")), num(b.get("ad_id")));
				}
			});
		}

		int total = found.size();
		int offset = Math.max(0, intParam(p, "offset", 0));
		int limit = Math.max(0, intParam(p, "limit", 20));
		StringBuilder json = new StringBuilder();
		json.append("{\"total\":").append(total).append(",\"more\":").append(offset + limit < total).append(",\"result\":[");
		for (int i = offset; i < total && i < offset + limit; i++) {
			if (i > offset)
				json.append(',');
			appendAd(json, found.get(i));
		}
		return json.append("]}").toString();
	}

	private static boolean matches(Map<String, String> ad, Map<String, String> p) {
		for (String key : RANGE_KEYS) {
			Long from = num(p.get(key + "1"));
			Long to = num(p.get(key + "2"));
			if (from == null && to == null)
				continue;
			Long value = num(ad.get(key));
			if (value == null || (from != null && value < from) || (to != null && value > to))
				return false;
		}
		for (String key : EQUAL_KEYS) {
			String wanted = p.get(key);
			if (wanted != null && !wanted.isEmpty() && !wanted.equalsIgnoreCase(ad.get(key)))
				return false;
		}
		for (String key : ALL_OF_KEYS) {
			String wanted = p.get(key);
			if (wanted == null || wanted.isEmpty())
				continue;
			List<String> held = split(ad.get(key));
			for (String item : split(wanted)) {
				boolean has = false;
				for (String h : held)
					has |= h.equalsIgnoreCase(item);
				if (!has)
					return false;
			}
		}
		return true;
	}

	private static int compareKey(Map<String, String> a, Map<String, String> b, String key) {
		if (NUMBER_KEYS.contains(key) || key.equals("motor")) {
			Long x = num(a.get(key)), y = num(b.get(key));
			return Long.compare(x == null ? Long.MIN_VALUE : x, y == null ? Long.MIN_VALUE : y);
		}
		String x = a.get(key), y = b.get(key);
		return String.CASE_INSENSITIVE_ORDER.compare(x == null ? "" : x, y == null ? "" : y);
	}

	private synchronized String create(Map<String, String> p) {
		if (blank(p.get("marca")))
			return status("missing marca");
		if (blank(p.get("model")))
			return status("missing model");
		if (num(p.get("pret")) == null)
			return status("invalid pret");
		int id = 0;
		for (Map<String, String> ad : ads)
			id = Math.max(id, num(ad.get("ad_id")).intValue());
		id++;
		Map<String, String> ad = new LinkedHashMap<String, String>();
		ad.put("ad_id", String.valueOf(id));
		apply(ad, p);
		ads.add(ad);
		images.put(id, new ArrayList<byte[]>());
		return "{\"status\":\"success\",\"ad_id\":" + id + "}";
	}

	private synchronized String update(Map<String, String> p) {
		Map<String, String> ad = find(p.get("ad_id"));
		if (ad == null)
			return status("not found");
		apply(ad, p);
		return status("success");
	}

	/** Stores the sent form fields; kw follows cp. */
	private static void apply(Map<String, String> ad, Map<String, String> p) {
		for (String key : FORM_KEYS)
			if (p.containsKey(key))
				ad.put(key, p.get(key));
		Long cp = num(ad.get("cp"));
		if (cp != null && p.containsKey("cp"))
			ad.put("kw", String.valueOf(Math.round(cp * 0.7355)));
	}

	private String email(Map<String, String> p) {
		synchronized (this) {
			if (find(p.get("ad_id")) == null)
				return status("not found");
		}
		if (blank(p.get("email")))
			return status("missing email");
		if (blank(p.get("message")))
			return status("missing message");
		send("email ad_id=" + p.get("ad_id").trim() + " from=" + p.get("email") + ": " + p.get("message"));
		return status("success");
	}

	private String feedback(Map<String, String> p) {
		if (blank(p.get("email")))
			return status("missing email");
		if (blank(p.get("message")))
			return status("missing message");
		send("feedback from=" + p.get("email") + ": " + p.get("message"));
		return status("success");
	}

	private void send(String entry) {
		outbox.add(entry);
		System.out.println(entry);
	}

	private synchronized String upload(Map<String, String> p, byte[] body) {
		Map<String, String> ad = find(p.get("ad_id"));
		if (ad == null)
			return status("not found");
		if (body.length == 0)
			return status("empty image");
		images.get(num(ad.get("ad_id")).intValue()).add(body);
		return status("success");
	}

	private synchronized byte[] image(String name) {
		Matcher m = IMAGE_NAME.matcher(name);
		if (!m.matches())
			return null;
		List<byte[]> list = images.get(Integer.parseInt(m.group(1)));
		int n = Integer.parseInt(m.group(2));
		return list == null || n < 1 || n > list.size() ? null : list.get(n - 1);
	}

	// ---- JSON and helpers ----

	private void appendAd(StringBuilder json, Map<String, String> ad) {
		json.append('{');
		for (int k = 0; k < OUT_KEYS.size(); k++) {
			String key = OUT_KEYS.get(k);
			String value = ad.get(key);
			if (k > 0)
				json.append(',');
			appendString(json, key);
			json.append(':');
			if (key.equals("images")) {
				appendArray(json, imageUrls(num(ad.get("ad_id")).intValue()));
			} else if (LIST_KEYS.contains(key)) {
				appendArray(json, split(value));
			} else if (NUMBER_KEYS.contains(key)) {
				Long n = num(value);
				json.append(n == null ? "null" : n.toString());
			} else if (key.equals("motor")) {
				appendString(json, value != null && value.trim().matches("\\d+") ? value.trim() : null);
			} else {
				appendString(json, value);
			}
		}
		json.append('}');
	}

	private static void appendArray(StringBuilder json, List<String> items) {
		json.append('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				json.append(',');
			appendString(json, items.get(i));
		}
		json.append(']');
	}

	/** Non-ASCII goes out as \\uXXXX, so the answer reads the same in any charset. */
	private static void appendString(StringBuilder json, String s) {
		if (s == null) {
			json.append("null");
			return;
		}
		json.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				json.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				json.append(String.format("\\u%04x", (int) c));
			else
				json.append(c);
		}
		json.append('"');
	}

	private static String status(String status) {
		StringBuilder json = new StringBuilder("{\"status\":");
		appendString(json, status);
		return json.append('}').toString();
	}

	private List<String> imageUrls(int adId) {
		List<String> urls = new ArrayList<String>();
		List<byte[]> list = images.get(adId);
		for (int n = 1; list != null && n <= list.size(); n++)
			urls.add("http://127.0.0.1:" + port + "/images/" + adId + "_" + n + ".jpg");
		return urls;
	}

	private Map<String, String> find(String adId) {
		Long id = num(adId);
		if (id == null)
			return null;
		for (Map<String, String> ad : ads)
			if (id.equals(num(ad.get("ad_id"))))
				return ad;
		return null;
	}

	private static Long num(String s) {
		if (s == null)
			return null;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int intParam(Map<String, String> p, String key, int fallback) {
		Long n = num(p.get(key));
		return n == null ? fallback : n.intValue();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static List<String> split(String list) {
		List<String> items = new ArrayList<String>();
		if (list != null)
			for (String item : list.split(","))
				if (!item.trim().isEmpty())
					items.add(item.trim());
		return items;
	}

	// ---- seed ----

	private static final String[][] MAKES = {
			{"Dacia", "Logan", "Sandero", "Duster"}, {"Volkswagen", "Golf", "Passat", "Polo"},
			{"BMW", "Seria 3", "Seria 5", "X5"}, {"Audi", "A4", "A6", "Q5"}, {"Ford", "Focus", "Fiesta", "Mondeo"},
			{"Renault", "Clio", "Megane", "Laguna"}, {"Skoda", "Octavia", "Fabia", "Superb"},
			{"Opel", "Astra", "Corsa", "Insignia"}};
	private static final String[] VIN_PREFIX = {"UU1", "WVW", "WBA", "WAU", "WF0", "VF1", "TMB", "W0L"};
	private static final String[] CAROSERIE = {"Berlina", "Break", "Hatchback", "SUV", "Coupe", "Cabrio", "Monovolum", "Pick-up"};
	private static final String[] CULOARE = {"Alb", "Negru", "Gri", "Argintiu", "Albastru", "Rosu", "Verde", "Galben", "Maro"};
	private static final String[][] PLACES = {
			{"Bucuresti", "Bucuresti"}, {"Cluj", "Cluj-Napoca"}, {"Timis", "Timisoara"}, {"Iasi", "Iasi"},
			{"Brasov", "Brasov"}, {"Constanta", "Constanta"}, {"Prahova", "Ploiesti"}, {"Ilfov", "Voluntari"},
			{"Arges", "Pitesti"}, {"Bihor", "Oradea"}, {"Sibiu", "Sibiu"}, {"Dolj", "Craiova"}};
	/** Engine size (cm3) and power (CP). */
	private static final int[][] ENGINES = {{999, 75}, {1197, 105}, {1390, 125}, {1598, 110}, {1968, 150}, {1995, 184}, {2993, 258}};
	private static final String[] ORIGINE = {"Romania", "Germania", "Franta", "Italia", "Austria"};
	private static final String[] NUME = {"Popescu", "Ionescu", "Popa", "Dumitru", "Stan", "Stoica", "Gheorghe", "Rusu", "Munteanu"};
	private static final String[] PRENUME = {"Andrei", "Maria", "Ion", "Elena", "Mihai", "Ana", "Vlad", "Ioana", "Cristian", "Alexandra"};
	private static final String[] CONFORT = {"Aer conditionat", "Climatronic", "Scaune incalzite", "Geamuri electrice",
			"Oglinzi electrice", "Pilot automat", "Senzori parcare", "Trapa"};
	private static final String[] SIGURANTA = {"ABS", "ESP", "Airbag sofer", "Airbag pasager", "Airbaguri laterale",
			"Alarma", "Imobilizator", "Inchidere centralizata"};
	private static final String[] DOTARI = {"Jante aliaj", "Navigatie", "Bluetooth", "Computer bord", "Faruri xenon",
			"Proiectoare ceata", "Carlig remorcare", "Volan piele"};
	private static final String[] ISTORIC = {"Carte service", "Fara accident", "Primul proprietar", "Garantie", "Inmatriculat RO"};

	/**
	 * 36 ads, ad_id 1..36. Every fourth (4, 8, ... 36) differs from the search form's defaults in one
	 * way (fuel, gearbox, wheel side, doors, rulaj or pret); the other 27 match the defaults.
	 */
	private void seed() {
		for (int k = 0; k < 36; k++) {
			int id = k + 1;
			String[] make = MAKES[k % 8];
			int[] engine = ENGINES[(k * 3) % ENGINES.length];
			String[] place = PLACES[(k * 5) % PLACES.length];
			int year = 2004 + (k * 7) % 20;
			Map<String, String> ad = new LinkedHashMap<String, String>();
			ad.put("ad_id", String.valueOf(id));
			ad.put("marca", make[0]);
			ad.put("model", make[1 + (k / 8) % 3]);
			ad.put("caroserie", CAROSERIE[(k * 5 + 1) % CAROSERIE.length]);
			if (id % 5 != 0)
				ad.put("vin", VIN_PREFIX[k % 8] + "ZZZ" + String.format("%011d", 40000000000L + id * 7654321L));
			ad.put("pret", String.valueOf(2000 + ((k * 7919) % 380) * 100));
			ad.put("fabricatie", String.valueOf(year));
			ad.put("rulaj", String.valueOf(5000 + ((k * 6151) % 180) * 1000));
			ad.put("combustibil", "benzina");
			ad.put("motor", String.valueOf(engine[0]));
			ad.put("cp", String.valueOf(engine[1]));
			ad.put("transmisie", "manuala");
			ad.put("norma", year >= 2015 ? "Euro 6" : year >= 2010 ? "Euro 5" : "Euro 4");
			ad.put("co2", (95 + engine[1] / 3) + " g/km");
			ad.put("culoare", CULOARE[(k * 7) % CULOARE.length]);
			ad.put("usi", "4/5");
			ad.put("volan", "pe stanga");
			ad.put("origine", ORIGINE[k % ORIGINE.length]);
			ad.put("data_inmatriculare", String.format("%02d.%02d.%d", 1 + (k * 11) % 28, 1 + (k * 5) % 12, year));
			ad.put("tara_inmatriculare", "Romania");
			ad.put("nume", NUME[k % NUME.length]);
			ad.put("prenume", PRENUME[(k * 3) % PRENUME.length]);
			ad.put("email", (PRENUME[(k * 3) % PRENUME.length] + "." + NUME[k % NUME.length]).toLowerCase() + "@example.ro");
			ad.put("telefon", String.format("07%02d %03d %03d", 20 + (k * 7) % 70, (k * 137) % 1000, (k * 911 + 123) % 1000));
			ad.put("tara", "Romania");
			ad.put("judet", place[0]);
			ad.put("localitate", place[1]);
			ad.put("adresa", "Str. Lalelelor nr. " + (3 + k));
			ad.put("cod", String.valueOf(100000 + k * 1234));
			ad.put("confort", pick(CONFORT, k));
			ad.put("siguranta", pick(SIGURANTA, k + 1));
			ad.put("dotari", pick(DOTARI, k + 2));
			ad.put("istoric", pick(ISTORIC, k + 3));
			ad.put("altele", id == 9 ? "Tuning" : id == 22 ? "Taxi" : "");
			ad.put("user_id", String.valueOf(100 + k % 7));
			ad.put("source", "autozone");

			// the ads that miss the search defaults
			switch (id) {
			case 4: ad.put("combustibil", "diesel"); break;
			case 8: ad.put("transmisie", "automata"); break;
			case 12: ad.put("volan", "pe dreapta"); break;
			case 16: ad.put("usi", "2/3"); break;
			case 20: ad.put("combustibil", "benzina + GPL"); break;
			case 24: ad.put("combustibil", "hibrid"); ad.put("transmisie", "automata"); break;
			case 28: ad.put("combustibil", "diesel"); ad.put("transmisie", "semi-automata"); ad.put("rulaj", "245000"); break;
			case 32: ad.put("combustibil", "electrica"); ad.put("transmisie", "automata"); ad.put("motor", "0"); break;
			case 36: ad.put("pret", "215000"); break;
			}
			ad.put("kw", String.valueOf(Math.round(Long.parseLong(ad.get("cp")) * 0.7355)));
			ad.put("descriere", ad.get("marca") + " " + ad.get("model") + " din " + year + ", culoare "
					+ ad.get("culoare").toLowerCase() + ", " + ad.get("combustibil") + ", " + ad.get("rulaj")
					+ " km. Intretinuta, revizie facuta, acte la zi. Pret negociabil.");
			ads.add(ad);

			List<byte[]> jpegs = new ArrayList<byte[]>();
			jpegs.add(jpeg(java.awt.Color.HSBtoRGB(k / 36f, 0.6f, 0.9f)));
			if (id % 2 == 1)
				jpegs.add(jpeg(java.awt.Color.HSBtoRGB(k / 36f, 0.6f, 0.5f)));
			images.put(id, jpegs);
		}
	}

	/** About a third of the values, chosen by k, never none. */
	private static String pick(String[] values, int k) {
		List<String> chosen = new ArrayList<String>();
		for (int j = 0; j < values.length; j++)
			if ((k * 7 + j * 5) % 3 == 0 || j == k % values.length)
				chosen.add(values[j]);
		return String.join(",", chosen);
	}

	/** A 320x240 JPEG of one colour. */
	private static byte[] jpeg(int rgb) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[320 * 240];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, 320, 240, pixels, 0, 320);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
