package com.mivitix.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Sanguine game launcher. Small and self-contained: it fetches a tiny version
 * manifest, downloads the client jar (sha256-verified, into the user's home
 * directory), then launches it as a child JVM and exits with the same code.
 */
public final class Launcher
{
	static final String VERSION  = "1.0.0";
	/** Bootstrap manifest URL. Override at runtime with -Dsanguine.bootstrap=... */
	static final String BOOTSTRAP_URL =
			System.getProperty("sanguine.bootstrap", "https://cache.launcher-host.example/client/bootstrap.json");
	static final Path HOME = Paths.get(System.getProperty("user.home"), ".rspsApp", "client");
	static final Path JAR  = HOME.resolve("sanguine-client.jar");

	public static void main(String[] args)
	{
		Splash splash = new Splash();
		try
		{
			Files.createDirectories(HOME);
			splash.status("Checking for updates…");

			Bootstrap bs = fetchBootstrap();
			boolean haveJar = Files.exists(JAR);

			// Redownload when the manifest is reachable and either no jar is cached or its digest
			// differs. If the manifest can't be fetched, an existing jar is launched as-is.
			if (bs != null && (!haveJar || !sha256(JAR).equalsIgnoreCase(bs.sha256)))
			{
				splash.status("Downloading client " + bs.version + "…");
				downloadVerified(bs.clientJar, JAR, bs.sha256, splash);
			}
			else if (bs == null && !haveJar)
			{
				// No cached client, and can't reach the manifest to fetch one → nothing to
				// run. Say so plainly rather than spawning a JVM that dies on a missing jar.
				throw new IOException("Couldn't reach the update server and no client is installed. "
						+ "Check your internet connection and try again.");
			}

			splash.status("Launching…");
			splash.dispose();
			int code = launch(bs != null ? bs.version : "unknown",
					bs != null ? bs.javaOpts : "", args);
			// Passes the client's exit code on as the launcher's own.
			System.exit(code);
		}
		catch (Throwable t)
		{
			splash.dispose();
			fatal(t); // shows the reason and exits
		}
	}

	/** Minimal manifest fetched from the bootstrap URL. Returns null on any
	 *  network/parse failure so the launcher falls back to the cached client. */
	static Bootstrap fetchBootstrap()
	{
		try
		{
			HttpResponse<String> resp = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(15)).build()
					.send(HttpRequest.newBuilder(URI.create(BOOTSTRAP_URL))
							.timeout(Duration.ofSeconds(20))
							.header("User-Agent", "SanguineLauncher/" + VERSION).build(),
							HttpResponse.BodyHandlers.ofString());
			// The default HttpClient does not follow redirects, so a 3xx also falls back to the
			// cached client.
			if (resp.statusCode() != 200) return null;
			String json = resp.body();
			Bootstrap b = new Bootstrap();
			b.version   = str(json, "version");
			b.clientJar = str(json, "clientJar");
			b.sha256    = str(json, "sha256");
			b.javaOpts  = strOptional(json, "javaOpts");
			// clientJar and sha256 are required. version and javaOpts may be absent, and a
			// manifest missing a required key is treated like an unreachable one.
			return (b.clientJar != null && b.sha256 != null) ? b : null;
		}
		catch (Exception e) { return null; }
	}

	static final class Bootstrap
	{
		String version, clientJar, sha256, javaOpts = "";
	}

	static String str(String json, String key)
	{
		// Takes the first "key": "value" pair anywhere in the body. Only string values without
		// embedded quotes match, so numbers, booleans and escaped quotes yield null.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String strOptional(String json, String key)
	{
		String v = str(json, key);
		return v == null ? "" : v;
	}

	/** Download to a temp file, verify the sha256 digest, then atomically move
	 *  it into place — so a partial/corrupt download can never be launched. */
	static void downloadVerified(String url, Path dest, String expectedSha256, Splash splash)
			throws IOException, InterruptedException
	{
		// The temp file is created in the destination directory so the atomic move stays on one
		// file system.
		Path tmp = Files.createTempFile(HOME, "client", ".jar.part");
		try
		{
			HttpResponse<InputStream> resp = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(15)).build()
					.send(HttpRequest.newBuilder(URI.create(url))
							.timeout(Duration.ofMinutes(10))
							.header("User-Agent", "SanguineLauncher/" + VERSION).build(),
							HttpResponse.BodyHandlers.ofInputStream());
			if (resp.statusCode() != 200)
			{
				resp.body().close();
				throw new IOException("Download failed: HTTP " + resp.statusCode());
			}
			// The value is -1 when the header is absent, and the bar then stays indeterminate.
			long total = resp.headers().firstValueAsLong("content-length").orElse(-1);
			try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(tmp))
			{
				byte[] buf = new byte[65536];
				long done = 0;
				for (int n; (n = in.read(buf)) != -1; )
				{
					out.write(buf, 0, n);
					done += n;
					// Multiplying in long avoids int overflow on large files. For example,
					// 3,000,000 of 12,000,000 bytes gives 25.
					if (total > 0) splash.progress((int) ((done * 100) / total));
				}
			}
			if (!sha256(tmp).equalsIgnoreCase(expectedSha256))
				throw new IOException("Downloaded client failed integrity check (sha256 mismatch).");
			// After a successful move the temp path no longer exists, so the cleanup below only
			// removes failed or rejected downloads.
			Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		finally
		{
			Files.deleteIfExists(tmp);
		}
	}

	static String sha256(Path file) throws IOException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (InputStream in = Files.newInputStream(file))
			{
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			// Produces 64 lowercase hex characters. Callers compare with equalsIgnoreCase, so an
			// uppercase manifest digest still matches.
			for (byte b : md.digest()) sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) { throw new IOException(e); }
	}

	/** Start the client as a child JVM and pass through our args and exit code.
	 *  Stdio is inherited so client output reaches our console. */
	static int launch(String version, String javaOpts, String[] args) throws IOException, InterruptedException
	{
		// Runs the client on the same Java runtime as the launcher.
		String java = Paths.get(System.getProperty("java.home"), "bin",
				isWindows() ? "java.exe" : "java").toString();
		List<String> cmd = new ArrayList<>();
		cmd.add(java);
		cmd.add("-Drunelite.launcher.version=" + VERSION);
		if (javaOpts != null && !javaOpts.isBlank())
			for (String o : javaOpts.trim().split("\\s+")) cmd.add(o);
		cmd.add("-jar");
		cmd.add(JAR.toString());
		// Launcher arguments follow the jar path, so they reach the client rather than the JVM.
		for (String a : args) cmd.add(a);

		// Blocks until the client exits and returns its exit code.
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	/** Show the error and exit non-zero. Never throws. */
	static void fatal(Throwable t)
	{
		// Some exceptions carry no message, so the class name is shown instead.
		String msg = t.getMessage() == null ? t.toString() : t.getMessage();
		try
		{
			JOptionPane.showMessageDialog(null, msg, "Sanguine — Launch Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable ignored)
		{
			// Without a display the dialog fails, and the error goes to stderr.
			System.err.println("Sanguine launch error: " + msg);
		}
		System.exit(1);
	}

	/** Tiny branded splash shown during update/launch. */
	static final class Splash
	{
		private JWindow win;
		private JLabel label;
		private JProgressBar bar;

		Splash()
		{
			try
			{
				// Waits for the window to be built so status calls see it. On failure win stays
				// null and output goes to the console.
				SwingUtilities.invokeAndWait(() -> {
					win = new JWindow();
					JPanel p = new JPanel(new BorderLayout(0, 8));
					p.setBackground(new Color(0x140A0C));
					p.setBorder(BorderFactory.createEmptyBorder(24, 32, 24, 32));
					JLabel title = new JLabel("SANGUINE", javax.swing.SwingConstants.CENTER);
					title.setForeground(new Color(0xC1121F));
					title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD, 28f));
					label = new JLabel("Starting…", javax.swing.SwingConstants.CENTER);
					label.setForeground(new Color(0xF3E9E4));
					bar = new JProgressBar(0, 100);
					bar.setForeground(new Color(0xC1121F));
					p.add(title, BorderLayout.NORTH);
					p.add(label, BorderLayout.CENTER);
					p.add(bar, BorderLayout.SOUTH);
					win.add(p);
					win.setSize(340, 160);
					win.setLocationRelativeTo(null);
					win.setVisible(true);
				});
			}
			catch (Exception ignored) { /* headless / no display — run silently */ }
		}

		void status(String s)
		{
			if (win == null) { System.out.println("[launcher] " + s); return; }
			// Each new status resets the bar to indeterminate until progress reports a value.
			SwingUtilities.invokeLater(() -> { label.setText(s); bar.setIndeterminate(true); });
		}

		void progress(int pct)
		{
			if (win == null) return;
			SwingUtilities.invokeLater(() -> { bar.setIndeterminate(false); bar.setValue(pct); });
		}

		void dispose()
		{
			if (win == null) return;
			SwingUtilities.invokeLater(() -> { if (win != null) { win.dispose(); win = null; } });
		}
	}

	private Launcher() {}
}
