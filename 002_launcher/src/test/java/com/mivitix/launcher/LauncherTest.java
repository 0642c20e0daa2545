/*
 * Runs launcher 002 in its own JVM against a local file server, with no Java check skipped and
 * installs expected under .rspsApp. Each run takes its bootstrap URL, so one test can go from
 * offline to installed. publish can write a deliberately wrong hash into the manifest.
 */
package com.mivitix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The launcher's jobs, each run as a user runs it: its own JVM against an update server. */
class LauncherTest
{
	static final String CLASSES = Paths.get("target", "classes").toAbsolutePath().toString();

	@TempDir
	Path home;
	@TempDir
	Path www;
	HttpServer server;
	Path installed;
	int exit;

	@BeforeEach
	void serve() throws Exception
	{
		server = Kit.serve(www, new ArrayList<>());
		// The only file the launcher is expected to leave in its client directory.
		installed = home.resolve(".rspsApp").resolve("client").resolve("sanguine-client.jar");
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	void publish(String sha256) throws Exception
	{
		Path client = Kit.clientJar(www.resolve("client.jar"));
		// null publishes the real hash, and any other value is published as it is.
		Files.writeString(www.resolve("bootstrap.json"), Kit.json("version", "7", "clientJar", Kit.url(server, "client.jar"),
			"sha256", sha256 != null ? sha256 : Kit.sha256(client), "javaOpts", "-Dfrom.manifest=1"));
	}

	String run(String bootstrap, String input, String... args) throws Exception
	{
		Process p = Kit.start(home, CLASSES, List.of("-Dsanguine.bootstrap=" + bootstrap), args);
		String out = Kit.finish(p, input);
		exit = p.exitValue();
		return out;
	}

	boolean onlyTheClientIsInstalled() throws Exception
	{
		try (Stream<Path> files = Files.list(installed.getParent()))
		{
			// True only when the client directory holds nothing but the jar, with no temporary or
			// partial files left behind.
			return files.allMatch(installed::equals);
		}
	}

	@Test
	void downloadsVerifiesAndStartsTheClientWithAllArguments() throws Exception
	{
		publish(null);
		String out = run(Kit.url(server, "bootstrap.json"), "4\n", "--world=3", "x");
		assertEquals(4, exit, out);
		assertTrue(out.contains("[client] jvm -Dfrom.manifest=1"), out);
		// Both arguments reach the client in order, each as its own argument.
		assertTrue(out.contains("[client] arg --world=3\n[client] arg x"), out);
		assertTrue(onlyTheClientIsInstalled());
	}

	@Test
	void aHashMismatchIsALaunchErrorAndInstallsNothing() throws Exception
	{
		// "00" can never match a sha256 digest, so the download must be rejected.
		publish("00");
		String out = run(Kit.url(server, "bootstrap.json"), "");
		assertEquals(1, exit);
		assertTrue(out.contains("Sanguine launch error: Downloaded client failed integrity check"), out);
		// Listing succeeds only if the client directory exists, so the launcher is expected to
		// create it yet leave it empty.
		try (Stream<Path> files = Files.list(installed.getParent()))
		{
			assertEquals(0, files.count());
		}
	}

	@Test
	void offlineTheInstalledClientStartsAndWithoutOneItIsALaunchError() throws Exception
	{
		// With nothing installed and no server answering, the launch must fail.
		String out = run("http://127.0.0.1:9/bootstrap.json", "");
		assertEquals(1, exit);
		assertTrue(out.contains("[launcher] Checking for updates"), out);
		assertTrue(out.contains("Sanguine launch error: Couldn't reach the update server and no client is installed."), out);

		// Installs the client directly, so the same offline run should now start it.
		Kit.clientJar(installed);
		out = run("http://127.0.0.1:9/bootstrap.json", "3\n");
		assertEquals(3, exit, out);
		assertTrue(out.contains("[client] jvm -Drunelite.launcher.version=1.0.0"), out);
	}
}
