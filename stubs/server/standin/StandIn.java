/*
 * Stand-in server for the services these machines lack, all on one port of 127.0.0.1 (JDK only):
 * - the promo web service (ApiHelper.kWSBurnett, /app/acciones_premios.php): registration, login,
 *   contest mode and participation, keeping its users in memory, and the prize page it links to;
 * - the signal classifier (ApiHelper.NUMENTA_BASE_URL_STRING, /clasificador): no served package
 *   recognises signals, so it checks that the photo is an image and answers the category index set
 *   for the photo's Tipo at start ("tipoN=index"; 0, the negatives, where none is set);
 * - Facebook's Graph API (Facebook.GRAPH_HTTP_BASE_URL, /graph/): friends from friends.json beside
 *   this file, placeholder pictures, wall posts kept in memory;
 * - Twitter's OAuth 1.0a sign-in (/oauth/...) as a plain stand-in that authorises at once, and the
 *   status update (/statuses/update.json), which needs a request signed with an access token it gave.
 *   The app reaches these at https://twitter.com, so a run resolves that name to 127.0.0.1 and serves
 *   them on port 443 with TLS ("keystore=file": a PKCS12 key store, password "standin").
 * Contest rule: every n-th participation wins ("ganaCada=n", 3 where none is set); "modo=m" is the
 * contest mode (1 where none is set).
 * Run: java stubs/server/standin/StandIn.java [port] [key=value ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final Properties settings = new Properties();
	private final Map<String, String[]> users = new HashMap<>(); // e-mail -> password, id
	private int participations;
	private final Map<String, String> verifiers = new HashMap<>(); // request token -> verifier
	private final Map<String, String> accessTokens = new HashMap<>(); // token -> secret
	private int counter;
	/** Wall posts made through the Graph stand-in, each its form fields. */
	public final List<Map<String, String>> feed = Collections.synchronizedList(new ArrayList<>());
	/** Statuses posted through the Twitter stand-in. */
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StandIn standIn = start(port, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
		System.out.println("Stand-in server on " + standIn.url("/") + " (promo service "
				+ standIn.url("/app/acciones_premios.php") + ", classifier " + standIn.url("/clasificador")
				+ ", Graph " + standIn.url("/graph/") + ")");
	}

	public static StandIn start(int port, String... settings) throws IOException {
		return new StandIn(port, settings);
	}

	private StandIn(int port, String[] args) throws IOException {
		for (String arg : args) {
			settings.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		if (settings.getProperty("keystore") == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} else {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls(settings.getProperty("keystore"))));
			server = https;
		}
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				reply(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	private static SSLContext tls(String keystore) throws IOException {
		char[] password = "standin".toCharArray();
		try (FileInputStream in = new FileInputStream(keystore)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
		if (type.startsWith("application/x-www-form-urlencoded")) {
			form.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		}
		if (path.endsWith("acciones_premios.php")) {
			promo(ex, form);
		} else if (path.equals("/app/premio.html")) {
			reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>¡Enhorabuena!</h1><p>Tu señal "
					+ form.get("senal") + " ha ganado un premio.</p></body></html>");
		} else if (path.endsWith(".png") || path.endsWith("/picture")) {
			// Graph answers a /picture request with a redirect to the image; this serves the image
			// itself, the same blue square for every path.
			BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x3B5998));
			g.fillRect(0, 0, 50, 50);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			reply(ex, 200, "image/png", png.toByteArray());
		} else if (path.equals("/clasificador")) {
			Map<String, byte[]> parts = parseMultipart(type, body);
			if (parts.get("photo") == null || ImageIO.read(new ByteArrayInputStream(parts.get("photo"))) == null) {
				reply(ex, 400, "text/plain", "photo is no image");
				return;
			}
			String tipo = new String(parts.getOrDefault("Tipo", new byte[0]), StandardCharsets.UTF_8);
			reply(ex, 200, "text/plain", settings.getProperty("tipo" + tipo, "0") + "#");
		} else if (path.startsWith("/graph/")) {
			graph(ex, path.substring("/graph/".length()), form);
		} else if (path.startsWith("/oauth/") || path.equals("/statuses/update.json")) {
			twitter(ex, path, form);
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	private void promo(HttpExchange ex, Map<String, String> form) throws IOException {
		String accion = String.valueOf(form.get("accion"));
		String user = form.getOrDefault("user", "");
		String[] known = users.get(user);
		if (accion.equals("nuevo")) {
			String mensaje = "OK";
			if (!EMAIL.matcher(user).matches()) {
				mensaje = "La dirección de correo no es válida";
			} else if (known != null) {
				mensaje = "El correo ya está registrado";
			} else {
				users.put(user, new String[] { form.get("password"), String.valueOf(users.size() + 1) });
			}
			reply(ex, 200, "text/xml; charset=utf-8", "<respuesta><mensaje>" + mensaje + "</mensaje></respuesta>");
		} else if (accion.equals("login")) {
			String id = !EMAIL.matcher(user).matches() ? "-2"
					: known == null || !known[0].equals(form.get("password")) ? "-1" : known[1];
			reply(ex, 200, "text/plain", id);
		} else if (accion.equals("modo")) {
			reply(ex, 200, "text/plain", settings.getProperty("modo", "1"));
		} else if (accion.equals("participar")) {
			String senal = form.getOrDefault("senal", "");
			boolean userKnown = users.values().stream().anyMatch(u -> u[1].equals(user));
			Map<String, Object> res = new HashMap<>();
			if (!userKnown) {
				res.put("mensaje", "KO");
			} else if (senal.isEmpty()) {
				res.put("mensaje", "KO - NOPUT");
			} else {
				participations++;
				String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/";
				res.put("mensaje", "OK");
				res.put("ganador", participations % Integer.parseInt(settings.getProperty("ganaCada", "3")) == 0);
				res.put("html", base + "premio.html?senal=" + URLEncoder.encode(senal, StandardCharsets.UTF_8));
				res.put("twitter", "He cazado la señal " + senal + " con PuntoEVO");
				res.put("facebook", "He cazado la señal " + senal + " y participo en el sorteo");
				res.put("fbimg", base + "senal_" + URLEncoder.encode(senal, StandardCharsets.UTF_8) + ".png");
			}
			reply(ex, 200, "application/json", json(res));
		} else {
			reply(ex, 400, "text/plain", "accion desconocida");
		}
	}

	private void graph(HttpExchange ex, String graphPath, Map<String, String> form) throws IOException {
		// Graph's error objects also carry a type and a code; these carry only a message, which is
		// all Util.parseJson reads.
		if (form.getOrDefault("access_token", "").isEmpty()) {
			reply(ex, 400, "application/json", "{\"error\":{\"message\":\"An access token is required\"}}");
		} else if (graphPath.equals("me/friends")) {
			reply(ex, 200, "application/json", Files.readAllBytes(Paths.get("stubs/server/friends.json")));
		} else if (graphPath.endsWith("/feed") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> post = new HashMap<>(form);
			post.remove("access_token");
			feed.add(post);
			// The id is the request path less "/feed" plus a running count, so "me/feed" gives
			// "me_1", where Graph answers with the numeric ids of poster and post.
			reply(ex, 200, "application/json", "{\"id\":\"" + graphPath.replace("/feed", "") + "_" + feed.size() + "\"}");
		} else {
			reply(ex, 404, "application/json", "{\"error\":{\"message\":\"Unknown path " + graphPath + "\"}}");
		}
	}

	private void twitter(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		Map<String, String> oauth = new HashMap<>();
		Matcher m = OAUTH_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		String token = oauth.get("oauth_token");
		if (path.equals("/oauth/authorize")) {
			String verifier = "v" + ++counter;
			verifiers.put(form.get("oauth_token"), verifier);
			ex.getResponseHeaders().add("Location", "bloa-app://twitt?oauth_token=" + form.get("oauth_token")
					+ "&oauth_verifier=" + verifier);
			reply(ex, 302, "text/plain", "");
		} else if (!oauth.containsKey("oauth_signature")) {
			// Only the presence of oauth_signature is checked; unlike Twitter, no signature is
			// computed or compared.
			reply(ex, 401, "text/plain", "unsigned request");
		} else if (path.equals("/oauth/request_token")) {
			String requestToken = "rt" + ++counter;
			reply(ex, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret=rs" + counter
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && verifiers.get(token) != null
				&& verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
			verifiers.remove(token);
			String accessToken = "at" + ++counter;
			accessTokens.put(accessToken, "as" + counter);
			// Twitter's access-token reply also names user_id and screen_name; this one has only
			// the token and its secret.
			reply(ex, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=as" + counter);
		} else if (path.equals("/statuses/update.json") && accessTokens.containsKey(token)) {
			statuses.add(form.get("status"));
			// Twitter answers with the whole status object; this gives only an id, and it accepts
			// a repeated status, which Twitter refuses.
			reply(ex, 200, "application/json", "{\"id\":" + statuses.size() + "}");
		} else {
			reply(ex, 401, "text/plain", "not authorised");
		}
	}

	private static Map<String, String> parseForm(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, byte[]> parseMultipart(String type, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		if (!type.contains("boundary=")) {
			return parts;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
				String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String json(Map<String, Object> values) {
		StringBuilder s = new StringBuilder("{");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			s.append(s.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":")
					.append(v instanceof String ? "\"" + ((String) v).replace("\"", "\\\"") + "\"" : v);
		}
		return s.append('}').toString();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
