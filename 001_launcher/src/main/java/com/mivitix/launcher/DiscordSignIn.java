package com.mivitix.launcher;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Discord sign-in, asked for with --discord=<application id>. The player signs
 * in through the browser (OAuth2 authorization code with PKCE), the redirect
 * comes back to a one-shot listener on this machine, and the access token is
 * handed to the client in its environment - never on its command line, where
 * other processes could read it.
 */
final class DiscordSignIn
{
	/** The launcher's own flag; its value is the Discord application's client id. */
	static final String FLAG = "--discord=";

	/**
	 * Discord matches a registered redirect address exactly, port included, so the
	 * listener cannot take whatever port is free.
	 */
	static final int PORT = 47631;
	static final String REDIRECT = "http://127.0.0.1:" + PORT + "/callback";

	/** The player has this long to finish in the browser. */
	static final long WAIT_MINUTES = 5;

	private DiscordSignIn()
	{
	}

	static final class Session
	{
		final String accessToken;

		Session(String accessToken)
		{
			this.accessToken = accessToken;
		}
	}

	static boolean wanted(String[] args)
	{
		return withoutOurFlags(args).size() != args.length;
	}

	/** The arguments meant for the client, in their order. */
	static List<String> withoutOurFlags(String[] args)
	{
		List<String> rest = new ArrayList<>();
		for (String a : args)
		{
			if (!a.startsWith(FLAG))
			{
				rest.add(a);
			}
		}
		return rest;
	}

	static Map<String, String> environment(Session s)
	{
		Map<String, String> env = new HashMap<>();
		env.put("SANGUINE_DISCORD_TOKEN", s.accessToken);
		return env;
	}

	/**
	 * Signs in through the browser and exchanges the code for a token. A declined
	 * sign-in, a redirect that does not carry our state, a refused exchange or the
	 * time running out all throw, with a message fit for the launch error.
	 */
	static Session sessionFor(String[] args) throws IOException, InterruptedException
	{
		String clientId = "";
		for (String a : args)
		{
			if (a.startsWith(FLAG))
			{
				clientId = a.substring(FLAG.length());
			}
		}
		// -Dsanguine.discord points the sign-in at another host, such as a stand-in.
		String base = System.getProperty("sanguine.discord", "https://discord.com");
		String state = random();
		String verifier = random();
		String challenge = Base64.getUrlEncoder().withoutPadding()
			.encodeToString(Launcher.newSha256().digest(verifier.getBytes(StandardCharsets.US_ASCII)));

		BlockingQueue<Map<String, String>> redirect = new ArrayBlockingQueue<>(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/callback", ex ->
		{
			Map<String, String> query = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			byte[] body = (query.containsKey("code") ? "Signed in. You can close this tab and return to the game."
				: "Sign-in did not complete. You can close this tab.").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			redirect.offer(query);
		});
		server.start();
		Map<String, String> answer;
		try
		{
			String url = base + "/oauth2/authorize?client_id=" + encode(clientId) + "&response_type=code"
				+ "&redirect_uri=" + encode(REDIRECT) + "&scope=identify&state=" + state
				+ "&code_challenge=" + challenge + "&code_challenge_method=S256";
			// Printed as well, so the address can be opened by hand where no browser opens.
			System.out.println("[launcher] Sign in with Discord: " + url);
			try
			{
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				{
					Desktop.getDesktop().browse(URI.create(url));
				}
			}
			catch (Exception printedInstead)
			{
				// The printed address still works.
			}
			answer = redirect.poll(WAIT_MINUTES, TimeUnit.MINUTES);
		}
		finally
		{
			server.stop(0);
		}

		if (answer == null)
		{
			throw new IOException("Discord sign-in timed out. Start the launcher again to retry.");
		}

		if (answer.containsKey("error"))
		{
			throw new IOException("Discord sign-in was declined (" + answer.get("error") + ").");
		}
		if (!state.equals(answer.get("state")) || answer.get("code") == null)
		{
			throw new IOException("Discord sign-in failed: the answer did not belong to this sign-in.");
		}

		String form = "client_id=" + encode(clientId) + "&grant_type=authorization_code&code=" + encode(answer.get("code"))
			+ "&redirect_uri=" + encode(REDIRECT) + "&code_verifier=" + verifier;
		HttpResponse<String> resp = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.build()
			.send(HttpRequest.newBuilder(URI.create(base + "/api/oauth2/token"))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", "SanguineLauncher/" + Launcher.VERSION)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.build(), HttpResponse.BodyHandlers.ofString());
		String token = resp.statusCode() == 200 ? Launcher.str(resp.body(), "access_token") : null;
		if (token == null)
		{
			throw new IOException("Discord sign-in failed: the token exchange answered HTTP " + resp.statusCode() + ".");
		}
		return new Session(token);
	}

	/** 32 random bytes, base64url: a state, or a PKCE verifier of 43 characters. */
	private static String random()
	{
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String encode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
