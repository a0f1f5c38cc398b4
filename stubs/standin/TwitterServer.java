/*
 * Stand-in for the Twitter API server, which can't be had here: a small working replacement on the
 * JDK's HttpsServer (twitter4j's xAuth asks for HTTPS), with the self-signed key twitter.p12 beside this
 * file (password "standin", made for 127.0.0.1 with keytool). It answers the xAuth access-token request for
 * the accounts it is started with (401 on a wrong password) and statuses/update.json, which keeps each
 * user's posts and refuses, as Twitter answers, a status over 140 characters and a repeat of a user's post.
 *
 * Alone, from the project's root: java stubs/standin/TwitterServer.java <port> <user:password>...
 * then point twitter4j at it with its own settings (system properties or twitter4j.properties):
 * twitter4j.restBaseURL=https://127.0.0.1:<port>/1.1/
 * twitter4j.oauth.accessTokenURL=https://127.0.0.1:<port>/oauth/access_token
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterServer {
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
	private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;

	/** Serves the given "user:password" accounts on the port (0: a free one). */
	public TwitterServer(int port, String... accounts) throws Exception {
		for (String account : accounts) {
			String[] pair = account.split(":", 2);
			passwords.put(pair[0], pair[1]);
		}
		server = https(port);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::update);
		server.start();
	}

	/** An HTTPS server on 127.0.0.1 with the stand-in's key, not yet started. */
	public static HttpsServer https(int port) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin/twitter.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the user has posted, oldest first. */
	public List<String> posts(String user) {
		return posts.getOrDefault(user, List.of());
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String user = form.get("x_auth_username");
		String password = passwords.get(user);
		// Only the user name and password are checked; Twitter also verifies the consumer key and
		// the OAuth signature here.
		if (password == null || !password.equals(form.get("x_auth_password"))) {
			answer(exchange, 401, error(32, "Could not authenticate you."));
			return;
		}
		String token = secret();
		tokenUsers.put(token, user);
		// The token secret is random and never stored, and there is no user_id field, which
		// Twitter's answer includes.
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret() + "&screen_name=" + user);
	}

	private void update(HttpExchange exchange) throws IOException {
		// Only the token is looked up and the OAuth signature is never verified, whereas Twitter
		// refuses a request that is signed wrongly.
		Matcher token = OAUTH_TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String user = token.find() ? tokenUsers.get(token.group(1)) : null;
		if (user == null) {
			answer(exchange, 401, error(89, "Invalid or expired token."));
			return;
		}
		String status = form(exchange).getOrDefault("status", "");
		List<String> userPosts = posts.computeIfAbsent(user, name -> new CopyOnWriteArrayList<>());
		if (status.codePointCount(0, status.length()) > 140) {
			answer(exchange, 403, error(186, "Status is over 140 characters."));
		} else if (userPosts.contains(status)) {
			answer(exchange, 403, error(187, "Status is a duplicate."));
		} else {
			userPosts.add(status);
			// The reply holds only id, text and screen name, far fewer fields than Twitter's
			// status object.
			answer(exchange, 200, "{\"id\":" + lastId.incrementAndGet() + ",\"text\":" + quote(status)
					+ ",\"user\":{\"screen_name\":" + quote(user) + "}}");
		}
	}

	private String secret() {
		return new BigInteger(130, random).toString(36);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String error(int code, String message) {
		return "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}";
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < ' ') {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		TwitterServer twitter = new TwitterServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Twitter stand-in on https://127.0.0.1:" + twitter.port() + "/");
	}
}
