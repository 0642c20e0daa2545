/*
 * Exercises the launcher's verified downloads against a local file server that logs each request,
 * including any Range header. Each test can therefore assert both the bytes that end up at dest
 * and the exact requests that were made. Setup publishes 100,000 seeded random bytes and their
 * sha256. A partial download sits beside dest as file.bin.part, and the hash it belongs to is kept
 * in file.bin.part.sha.
 */
package com.mivitix.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Verified, resumable downloads and their mirrors. */
class DownloadTest
{
	@TempDir
	Path www;
	@TempDir
	Path dir;
	final List<String> log = new CopyOnWriteArrayList<>();
	final Launcher.Splash splash = new Launcher.Splash();
	final byte[] data = new byte[100_000];
	HttpServer server;
	String url;
	String sha;
	Path dest;
	Path part;
	Path tag;

	@BeforeEach
	void publish() throws Exception
	{
		// Seed 1 makes the data, and so its hash, the same on every run.
		new Random(1).nextBytes(data);
		sha = Kit.sha256(Files.write(www.resolve("file.bin"), data));
		server = Kit.serve(www, log);
		url = Kit.url(server, "file.bin");
		dest = dir.resolve("file.bin");
		part = dir.resolve("file.bin.part");
		tag = dir.resolve("file.bin.part.sha");
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	void assertInstalled() throws IOException
	{
		assertArrayEquals(data, Files.readAllBytes(dest));
		assertFalse(Files.exists(part) || Files.exists(tag));
	}

	@Test
	void aPartialOfThisReleaseIsResumedWithARange() throws Exception
	{
		Files.write(part, Arrays.copyOf(data, 40_000));
		// The tag holds the right hash in upper case, and a resume is still expected, so the tag
		// comparison must ignore case.
		Files.writeString(tag, sha.toUpperCase());
		Launcher.downloadVerified(url, dest, sha, splash);
		assertEquals(List.of("file.bin bytes=40000-"), log);
		assertInstalled();
	}

	@Test
	void aPartialPastTheEndOrOfAnotherReleaseStartsOver() throws Exception
	{
		// 120,000 bytes is past the 100,000-byte file. The server answers bytes=120000- with 416,
		// and the launcher is expected to fall back to one full download.
		Files.write(part, Arrays.copyOf(data, 120_000));
		Files.writeString(tag, sha);
		Launcher.downloadVerified(url, dest, sha, splash);
		assertEquals(List.of("file.bin bytes=120000-", "file.bin"), log);
		assertInstalled();

		log.clear();
		Files.write(part, Arrays.copyOf(data, 40_000));
		// A tag naming another hash makes the partial unusable, so a single full request is
		// expected with no Range.
		Files.writeString(tag, "another release");
		Launcher.downloadVerified(url, dest, sha, splash);
		assertEquals(List.of("file.bin"), log);
		assertInstalled();
	}

	@Test
	void aHashMismatchThrowsAndKeepsNeitherPartialNorTag() throws Exception
	{
		Files.writeString(dest, "installed");
		// "00" can never equal a 64-digit hex digest, so verification fails and the file already
		// installed at dest must survive.
		IOException e = assertThrows(IOException.class, () -> Launcher.downloadVerified(url, dest, "00", splash));
		assertTrue(e.getMessage().contains("sha256 mismatch"));
		assertEquals("installed", Files.readString(dest));
		assertFalse(Files.exists(part) || Files.exists(tag));
	}

	@Test
	void gameFilesComeFromTheFirstMirrorThatServesThem() throws Exception
	{
		Launcher.Bootstrap b = new Launcher.Bootstrap();
		b.injectedJar = Kit.url(server, "gone.jar");
		// The list is padded with spaces and repeats both URLs. injectedUrls is expected to drop
		// the blanks and the duplicates, putting injectedJar first.
		b.injectedJarFallbacks = " " + url + "  " + b.injectedJar + " " + url + " ";
		assertEquals(List.of(b.injectedJar, url), b.injectedUrls());
		Launcher.downloadVerifiedFrom(b.injectedUrls(), dest, sha, splash);
		// gone.jar does not exist and gets a 404, so the launcher moves on to the next URL.
		assertEquals(List.of("gone.jar", "file.bin"), log);
		assertInstalled();
	}
}
