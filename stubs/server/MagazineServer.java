package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SmartGlass's magazine server, JDK only, on this machine's loopback address.
 * It issues user keys, answers the error words, registers user details, checks logins against
 * accounts.properties, counts downloads and serves the catalogue, PDFs, covers and the more-info
 * page from its data folder (catalogue.txt: id|identifier|name|date|price|pdf|cover|landscape).
 *
 * Run: java stubs/server/MagazineServer.java [port, 8080] [data folder, stubs/server/data]
 */
public class MagazineServer {

	private final Path dataDir;
	private final HttpServer http;
	private final Set<String> userKeys = ConcurrentHashMap.newKeySet();
	private final Map<String, String> accountKeys = new ConcurrentHashMap<>();
	private final Map<String, Integer> downloadCounts = new ConcurrentHashMap<>();
	/** Registered user details by user key. */
	public final Map<String, String> registrations = new ConcurrentHashMap<>();
	/** The GCM registration id of the latest products request. */
	public volatile String lastRegId;

	public MagazineServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		MagazineServer server = new MagazineServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("Magazine server on http://localhost:" + server.port() + "/");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public int downloadCount(String pdfFile) {
		return downloadCounts.getOrDefault(pdfFile, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			if (path.equals("/products")) {
				lastRegId = params.get("regId");
				reply(exchange, 200, products(params.getOrDefault("guid", "")), "application/json");
			} else if (path.equals("/register")) {
				String guid = params.getOrDefault("guid", "");
				if (!userKeys.contains(guid)) {
					reply(exchange, 200, "invalid_user_key", "text/plain");
				} else {
					registrations.put(guid, params.get("firstName") + " " + params.get("lastName") + " <" + params.get("email") + ">");
					reply(exchange, 200, "updated", "text/plain");
				}
			} else if (path.equals("/login")) {
				reply(exchange, 200, login(params.getOrDefault("user", ""), params.getOrDefault("password", "")), "text/plain");
			} else if (path.equals("/downloadCount")) {
				String pdf = params.getOrDefault("pdf", "");
				reply(exchange, 200, "" + downloadCounts.merge(pdf.substring(pdf.lastIndexOf('/') + 1), 1, Integer::sum), "text/plain");
			} else if (path.equals("/moreinfo")) {
				reply(exchange, 200, "<html><body><h1>SmartGlass</h1><p>Magazines to read on your phone and tablet."
						+ "</p></body></html>", "text/html");
			} else if (path.matches("/(pdfs|covers)/[\\w.-]+") && Files.isRegularFile(dataDir.resolve(path.substring(path.lastIndexOf('/') + 1)))) {
				byte[] body = Files.readAllBytes(dataDir.resolve(path.substring(path.lastIndexOf('/') + 1)));
				exchange.getResponseHeaders().set("Content-Type", path.startsWith("/pdfs/") ? "application/pdf" : "image/png");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				reply(exchange, 404, "Not found", "text/plain");
			}
		} finally {
			exchange.close();
		}
	}

	private String products(String guid) throws IOException {
		if (guid.isEmpty()) {
			return "user_key_can_not_be_empty";
		}
		if (guid.equals("NEW")) {
			guid = UUID.randomUUID().toString();
			userKeys.add(guid);
		} else if (!userKeys.contains(guid)) {
			return "invalid_user_key";
		}
		StringBuilder magazines = new StringBuilder();
		for (String line : Files.readAllLines(dataDir.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			magazines.append(magazines.length() == 0 ? "" : ",").append(String.format(
					"{\"id\":%s,\"identifier\":%s,\"name\":%s,\"date\":%s,\"price\":%s,\"pdf\":%s,\"cover\":%s,\"landscape\":%s}",
					json(f[0]), json(f[1]), json(f[2]), json(f[3]), json(f[4]), json("/pdfs/" + f[5]),
					json("/covers/" + f[6]), Boolean.parseBoolean(f[7])));
		}
		if (magazines.length() == 0) {
			return "no_records";
		}
		return "{\"guid\":" + json(guid) + ",\"magazines\":[" + magazines + "]}";
	}

	private String login(String user, String password) throws IOException {
		Properties accounts = new Properties();
		try (Reader reader = Files.newBufferedReader(dataDir.resolve("accounts.properties"))) {
			accounts.load(reader);
		}
		if (user.isEmpty() || !password.equals(accounts.getProperty(user))) {
			return "invalid_login";
		}
		String key = accountKeys.computeIfAbsent(user, u -> UUID.randomUUID().toString());
		userKeys.add(key);
		return key;
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String text, String type) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
	}
}
