package com.mivitix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared by both launchers' tests: a file server playing the update server,
 * the stand-in client as a jar, and a launcher started as a user starts it.
 */
final class Kit
{
	/** The running JDK's java, which every launcher and stand-in here is started with. */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	private Kit()
	{
	}

	/**
	 * Serves the files under dir on 127.0.0.1, answering "bytes=N-" with 206 (416
	 * past the end). Each request is logged as "path" or "path bytes=N-".
	 */
	static HttpServer serve(Path dir, List<String> log) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex ->
		{
			String name = ex.getRequestURI().getPath().substring(1);
			String range = ex.getRequestHeaders().getFirst("Range");
			log.add(range == null ? name : name + " " + range);
			Path file = dir.resolve(name);
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (body == null || from >= body.length)
			{
				ex.sendResponseHeaders(body == null ? 404 : 416, -1);
			}
			else
			{
				ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				ex.getResponseBody().write(body, from, body.length - from);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** A flat JSON object of the given keys and values, as bootstrap.json is. */
	static String json(String... keysAndValues)
	{
		List<String> pairs = new ArrayList<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			pairs.add("\"" + keysAndValues[i] + "\": \"" + keysAndValues[i + 1] + "\"");
		}
		return "{" + String.join(", ", pairs) + "}";
	}

	/** Writes the stand-in client (stubs/client) as a runnable jar. */
	static Path clientJar(Path jar) throws IOException
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf);
			InputStream in = Kit.class.getResourceAsStream("/Client.class"))
		{
			out.putNextEntry(new JarEntry("Client.class"));
			in.transferTo(out);
		}
		return jar;
	}

	static String sha256(Path file) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Starts this module's launcher in its own JVM, headless, with home as
	 * user.home; options before the class, args after it.
	 */
	static Process start(Path home, String classPath, List<String> options, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", classPath, "-Duser.home=" + home, "-Djava.awt.headless=true"));
		cmd.addAll(options);
		cmd.add("com.mivitix.launcher.Launcher");
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Types input to the process (the client reads it), then waits and returns all it printed. */
	static String finish(Process p, String input) throws Exception
	{
		try (OutputStream stdin = p.getOutputStream())
		{
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
