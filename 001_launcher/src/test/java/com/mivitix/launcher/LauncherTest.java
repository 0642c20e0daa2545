/*
 * Starts the launcher in its own JVM, with home as user.home and a local file server as the update
 * server, then reads everything that the launcher and the client it starts print. publish() lays
 * out a client jar, the game files and a two-file seed zip, plus a bootstrap.json naming each one
 * with its sha256. The request log lets a test check which files were fetched and in what order.
 * exit holds the last run's exit code, which the launcher is expected to pass on from the client.
 */
package com.mivitix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The launcher's jobs, each run as a user runs it: its own JVM against an update server. */
class LauncherTest
{
	/**
	 * Resolved against the working directory, so the tests must run from the module root.
	 */
	static final String CLASSES = Paths.get("target", "classes").toAbsolutePath().toString();

	@TempDir
	Path home;
	@TempDir
	Path www;
	final List<String> log = new CopyOnWriteArrayList<>();
	HttpServer server;
	String bootstrap;
	int exit;

	@BeforeEach
	void serve() throws Exception
	{
		server = Kit.serve(www, log);
		bootstrap = Kit.url(server, "bootstrap.json");
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	Path client(String name)
	{
		// Where the launcher is expected to install into the default home.
		return home.resolve(".sanguine").resolve("client").resolve(name);
	}

	/** Publishes the stand-in client, game files and a store seed, and bootstrap.json naming them. */
	void publish() throws Exception
	{
		Path client = Kit.clientJar(www.resolve("client.jar"));
		Path game = Files.writeString(www.resolve("game.jar"), "game files");
		Path seed = www.resolve("seed.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(seed)))
		{
			for (String name : new String[] { "main_file_cache.idx2", "main_file_cache.dat2" })
			{
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		Files.writeString(www.resolve("bootstrap.json"), Kit.json("version", "7",
			"clientJar", Kit.url(server, "client.jar"), "sha256", Kit.sha256(client),
			"javaOpts", " -Dfrom.manifest=1 ", "injectedJar", Kit.url(server, "game.jar"), "injectedSha256", Kit.sha256(game),
			"cacheSeed", Kit.url(server, "seed.zip"), "cacheSeedSha256", Kit.sha256(seed)));
	}

	Process start(String... args) throws Exception
	{
		// skipJavaCheck lets these runs work on any JDK, and the bootstrap property points the
		// launcher at the local server.
		return Kit.start(home, CLASSES, List.of("-Dsanguine.skipJavaCheck=true", "-Dsanguine.bootstrap=" + bootstrap), args);
	}

	String run(String input, String... args) throws Exception
	{
		Process p = start(args);
		String out = Kit.finish(p, input);
		exit = p.exitValue();
		return out;
	}

	@Test
	void anyJavaBut11IsRefused() throws Exception
	{
		// On Java 11 the version check would pass, so the test is skipped there. Kit.start is
		// called here without skipJavaCheck.
		assumeFalse("11".equals(System.getProperty("java.specification.version")));
		Process p = Kit.start(home, CLASSES, List.of());
		String out = Kit.finish(p, "");
		assertEquals(1, p.exitValue());
		assertTrue(out.contains("Sanguine - Java 11 required"), out);
	}

	@Test
	void installsTheReleaseAndPassesOnTheClientsExitCode() throws Exception
	{
		publish();
		// An empty jar left in the plugins directory is expected to be removed by installing the
		// release.
		Path plugin = Files.createDirectories(home.resolve(".sanguine").resolve("plugins")).resolve("old.jar");
		Files.writeString(plugin, "");
		// The client reads "5" and exits with it, and the launcher must exit with that same code.
		String out = run("5\n", "--world=3");
		assertEquals(5, exit, out);
		assertTrue(out.contains("[client] jvm -Dsanguine.injectedJar=" + client("injected-client.jar")), out);
		// The manifest gives " -Dfrom.manifest=1 " with spaces around it. The newline right after
		// it shows the option arrives trimmed.
		assertTrue(out.contains("[client] jvm -Dfrom.manifest=1\n"), out);
		assertTrue(out.contains("[client] arg --world=3"), out);
		assertEquals("game files", Files.readString(client("injected-client.jar")));
		// The seed zip is expected to have been unpacked into the store directory.
		assertTrue(Files.exists(StoreSeed.storeDir(home.resolve(".sanguine")).resolve(StoreSeed.DATA_FILE)));
		assertFalse(Files.exists(plugin));
	}

	@Test
	void exitCode77ChecksForUpdatesAgainAndStartsTheClientAgain() throws Exception
	{
		publish();
		// 77 makes the launcher check for updates and start the client again. The second client
		// reads end of input and exits 0.
		String out = run("77\n");
		assertEquals(0, exit, out);
		// The second pass finds everything installed and fetches only bootstrap.json.
		assertEquals(List.of("bootstrap.json", "client.jar", "game.jar", "seed.zip", "bootstrap.json"), log);
		// Two "exit code" prompts split the output into three pieces.
		assertEquals(3, out.split("\\[client\\] exit code").length, out);
	}

	@Test
	void anIncompleteManifestCountsAsNoneAndEndsInTheLaunchError() throws Exception
	{
		// A manifest with only clientJar, with no hash or version.
		Files.writeString(www.resolve("bootstrap.json"), Kit.json("clientJar", Kit.url(server, "client.jar")));
		String out = run("");
		assertEquals(1, exit);
		assertTrue(out.contains("[launcher] Checking for updates..."), out);
		assertTrue(out.contains("Sanguine - Launch Error: Couldn't reach the update server and no client is installed."), out);
	}

	@Test
	void noGameFilesInstalledNorNamedIsFatal() throws Exception
	{
		Path jar = Kit.clientJar(www.resolve("client.jar"));
		// The manifest names a valid client but no game files, and none are installed.
		Files.writeString(www.resolve("bootstrap.json"), Kit.json("clientJar", Kit.url(server, "client.jar"), "sha256", Kit.sha256(jar)));
		String out = run("");
		assertEquals(1, exit);
		assertTrue(out.contains("the game files are not installed"), out);
	}

	@Test
	void offlineTheInstalledClientStartsAsItIs() throws Exception
	{
		Kit.clientJar(client("sanguine-client.jar"));
		Files.writeString(client("injected-client.jar"), "game files");
		// Nothing is expected to answer here, so the update check fails and the client already
		// installed starts as it is.
		bootstrap = "http://127.0.0.1:9/bootstrap.json";
		String out = run("3\n");
		assertEquals(3, exit, out);
		assertTrue(out.contains("[client] jvm -Drunelite.launcher.version=1.0.11"), out);
	}

	@Test
	void aChannelNamesItsBootstrapAndItsOwnHome(@TempDir Path channel) throws Exception
	{
		publish();
		Files.writeString(channel.resolve("channel.properties"), "bootstrap=" + bootstrap + "\nhome=.beta\ntitle=BETA\n");
		// The channel directory on the classpath supplies channel.properties. No
		// -Dsanguine.bootstrap is passed, so the bootstrap URL, home and title must all come from
		// that file.
		Process p = Kit.start(home, CLASSES + File.pathSeparator + channel, List.of("-Dsanguine.skipJavaCheck=true"));
		String out = Kit.finish(p, "");
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("[client] jvm -Dsanguine.home=" + home.resolve(".beta")), out);
		assertTrue(Files.exists(home.resolve(".beta").resolve("client").resolve("sanguine-client.jar")));
	}

	@Test
	void discordSignInGivesTheClientTheTokenButNotTheFlag() throws Exception
	{
		publish();
		int port;
		// Binding port 0 and closing the socket picks a port that was free a moment ago.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Plays Discord, PKCE checked; up once it says so.
		Process discord = new ProcessBuilder(Kit.JAVA, Paths.get("..", "stubs", "DiscordStandIn.java").toString(),
			String.valueOf(port)).start();
		// Blocks until the Discord server started above prints its first byte, which shows it is
		// listening.
		discord.getInputStream().read();
		try
		{
			Process p = Kit.start(home, CLASSES, List.of("-Dsanguine.skipJavaCheck=true", "-Dsanguine.bootstrap=" + bootstrap,
				"-Dsanguine.discord=http://127.0.0.1:" + port), "--discord=42", "--world=3");
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			do
			{
				// Reads the launcher's output line by line until it prints the sign-in address.
				line = out.readLine();
			}
			while (!line.contains("/oauth2/authorize?"));
			// The user's browser.
			HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
				.send(HttpRequest.newBuilder(URI.create(line.substring(line.indexOf("http")))).build(), HttpResponse.BodyHandlers.ofString());
			// Following the 302 lands on the launcher's callback, which answers "Signed in." only
			// when the redirect carried a code.
			assertTrue(page.body().startsWith("Signed in."), page.body());
			// Closing stdin gives the client end of input, so it exits 0.
			p.getOutputStream().close();
			String rest = out.lines().collect(Collectors.joining("\n"));
			assertEquals(0, p.waitFor(), rest);
			// The client prints the token it found in its environment.
			Matcher token = Pattern.compile("\\[client\\] SANGUINE_DISCORD_TOKEN=(\\S+)").matcher(rest);
			assertTrue(token.find(), rest);
			assertTrue(rest.contains("[client] arg --world=3"), rest);
			assertFalse(rest.contains("--discord"), rest);
			// Only the environment carries the token.
			assertEquals(2, rest.split(token.group(1)).length, rest);
		}
		finally
		{
			// Runs even when an assertion fails, so the Discord server process never outlives the
			// test.
			discord.destroy();
		}
	}
}
