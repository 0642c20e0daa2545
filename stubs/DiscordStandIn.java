/*
 * Stand-in for Discord's OAuth2 endpoints, for launcher 001's --discord sign-in. Run it with
 * "java stubs/DiscordStandIn.java [port]" (default 8090) and start the launcher with
 * -Dsanguine.discord=http://127.0.0.1:<port>. GET /oauth2/authorize sends the browser straight
 * back to redirect_uri with a fresh code and the state it was given; POST /api/oauth2/token
 * trades a known, unused code for a fresh access token when the code_verifier hashes to the
 * code's challenge and the redirect_uri is the same, and answers 400 invalid_grant otherwise.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DiscordStandIn
{
	/** An issued code's challenge and redirect address. */
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth2/authorize", ex ->
		{
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String code = random();
			CODES.put(code, new String[] { q.get("code_challenge"), q.get("redirect_uri") });
			ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code
				+ "&state=" + URLEncoder.encode(String.valueOf(q.get("state")), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(302, -1);
			ex.close();
			System.out.println("[discord] authorized client " + q.get("client_id") + ", code " + code);
		});
		server.createContext("/api/oauth2/token", ex ->
		{
			Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] issued = q.get("code") == null ? null : CODES.remove(q.get("code"));
			if (issued != null && q.get("code_verifier") != null && s256(q.get("code_verifier")).equals(issued[0])
				&& String.valueOf(q.get("redirect_uri")).equals(issued[1]))
			{
				String token = random();
				reply(ex, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\"}");
				System.out.println("[discord] code " + q.get("code") + " traded for token " + token);
			}
			else
			{
				reply(ex, 400, "{\"error\": \"invalid_grant\"}");
				System.out.println("[discord] refused a token request");
			}
		});
		server.start();
		System.out.println("[discord] stand-in on http://127.0.0.1:" + port);
	}

	private static Map<String, String> form(String raw)
	{
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String s256(String verifier)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String random()
	{
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
