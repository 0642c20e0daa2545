package com.mivitix.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Sanguine Launcher
 *
 * On every start it asks the update server for bootstrap.json, downloads the
 * client and game files it names when the installed ones do not match, verifies
 * each download against the SHA-256 bootstrap.json provides, and launches the
 * client. A restart exit code from the client loops back to the update check.
 */
public final class Launcher
{
	/**
	 * Sent as the User-Agent of every request and passed to the client as a system property.
	 */
	static final String VERSION = "1.0.11";

	// Channel variant, read from /channel.properties. Keys missing from it fall
	// back to the website defaults.
	static final Properties CHANNEL = loadChannel();

	static final String DEFAULT_HOME = ".sanguine";

	/**
	 * CHANNEL must stay declared above every field that reads it, because static fields initialise
	 * in textual order. Lookup order is -Dsanguine.bootstrap, then the channel's "bootstrap" key,
	 * then the default.
	 */
	static final String BOOTSTRAP_URL = System.getProperty("sanguine.bootstrap",
		CHANNEL.getProperty("bootstrap", "https://cache.game-site.example/client/bootstrap.json"));

	// Everything the launcher keeps - the client and its plugin cache - lives
	// under one root.
	static final Path ROOT = Paths.get(System.getProperty("user.home"),
		CHANNEL.getProperty("home", DEFAULT_HOME));
	/**
	 * The client jar, the game files and the seed zip live here, along with their .part and
	 * .part.sha files.
	 */
	static final Path HOME = ROOT.resolve("client");

	// bootstrap.json names the client release and its SHA-256. If the server is
	// unreachable, whatever is already installed keeps working; the only hard
	// failure is having neither.
	static final Path JAR = HOME.resolve("sanguine-client.jar");
	static final Path INJECTED_JAR = HOME.resolve("injected-client.jar");
	static final Path PLUGINS = ROOT.resolve("plugins");
	// Exit code with which the client asks the launcher to restart. Any other
	// exit code is passed on as the launcher's own.
	static final int RESTART_EXIT_CODE = 77;

	/**
	 * Compared for exact equality with java.specification.version, so both "17" and "1.8" are
	 * rejected.
	 */
	static final String REQUIRED_JAVA_SPEC = "11";
	static final String SKIP_JAVA_CHECK_PROP = "sanguine.skipJavaCheck";

	/**
	 * Null when the resource is missing or unreadable; every user checks for that.
	 */
	static final BufferedImage ICON = loadIcon();

	static final String TITLE = CHANNEL.getProperty("title", "SANGUINE");

	public static void main(String[] args)
	{
		// Runs before any network or disk work. On failure, fatal() ends the process with exit
		// code 1.
		requireSupportedJava();
		setDockIcon();
		// Each pass builds a new splash and rereads bootstrap.json, so a restart picks up a
		// release published while the client was running.
		for (;;)
		{
			Splash splash = new Splash();
			try
			{
				// Downloads write their .part files beside the targets, so the directory must
				// exist first.
				Files.createDirectories(HOME);
				splash.status("Checking for updates...");

				Bootstrap b = fetchBootstrap();
				boolean cached = Files.exists(JAR);

				// Download only when the client jar is missing or its hash does not match.
				if (b != null && (!cached || !sha256(JAR).equalsIgnoreCase(b.sha256)))
				{
					splash.status("Downloading client " + b.version + "...");
					downloadVerified(b.clientJar, JAR, b.sha256, splash);
					// Reached only after the new jar is verified and installed. A failed download
					// throws first and leaves the plugin cache alone.
					clearPluginCache();
				}
				else if (b == null && !cached)
				{
					// With no manifest but an installed jar, neither branch runs and the installed
					// client starts unchanged.
					throw new IOException("Couldn't reach the update server and no client is installed. Check your internet connection and try again.");
				}

				// The modified game. Versioned by hash too, so it only re-downloads
				// when it changes.
				boolean injectedCached = Files.exists(INJECTED_JAR);
				// Both the URL and the hash must be present. A manifest missing either leaves
				// whatever is installed in place.
				if (b != null && b.injectedJar != null && b.injectedSha256 != null
					&& (!injectedCached || !sha256(INJECTED_JAR).equalsIgnoreCase(b.injectedSha256)))
				{
					splash.status("Downloading game files...");
					downloadVerifiedFrom(b.injectedUrls(), INJECTED_JAR, b.injectedSha256, splash);
					injectedCached = true;
				}
				// This is fatal whenever no game files are installed, whether the server was
				// unreachable or the manifest named none.
				if (!injectedCached)
				{
					throw new IOException("Couldn't reach the update server and the game files are not installed. Check your internet connection and try again.");
				}

				// A fresh install gets the game cache seeded; see StoreSeed.
				if (b != null)
				{
					// A failed seed is only logged, never thrown.
					StoreSeed.seedIfMissing(ROOT, HOME, b.cacheSeed, b.cacheSeedSha256, splash);
				}

				// Discord sign-in only when the arguments ask for it.
				DiscordSignIn.Session discord = null;
				if (DiscordSignIn.wanted(args))
				{
					splash.status("Waiting for Discord...");
					discord = DiscordSignIn.sessionFor(args);
				}

				splash.status("Launching...");
				// Disposed before launch, because launch blocks in waitFor until the client exits.
				splash.dispose();
				// Without a manifest, the client gets version "unknown" and no extra JVM options.
				int code = launch(b != null ? b.version : "unknown",
					b != null ? b.javaOpts : "", args, discord);

				// Exit code 77 is the client asking for a restart: loop around and
				// fetch bootstrap.json again. Anything else is the client exiting
				// for its own reasons and we propagate that upward.
				if (code != RESTART_EXIT_CODE)
				{
					// Code 77 falls through to the next pass; any other code becomes the
					// launcher's own.
					System.exit(code);
				}
			}
			catch (Throwable e)
			{
				// Close the splash before showing the error.
				splash.dispose();
				// fatal() always exits, so an error never loops back to another pass.
				fatal(e);
			}
		}
	}

	/**
	 * Deletes every cached plugin jar; called after a new client has been
	 * installed.
	 */
	static void clearPluginCache()
	{
		// listFiles returns null while the directory does not exist yet.
		File[] files = PLUGINS.toFile().listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.isFile() && f.getName().endsWith(".jar"))
			{
				f.delete();
			}
		}
	}

	/** Fetches and reads bootstrap.json; null when it is unreachable or incomplete. */
	static Bootstrap fetchBootstrap()
	{
		try
		{
			HttpResponse<String> resp = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(15))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build()
				.send(HttpRequest.newBuilder(URI.create(BOOTSTRAP_URL))
					.timeout(Duration.ofSeconds(20))
					.header("User-Agent", "SanguineLauncher/" + VERSION)
					.build(), HttpResponse.BodyHandlers.ofString());
			// Any other status, other 2xx codes included, counts as unreachable.
			if (resp.statusCode() != 200)
			{
				return null;
			}
			String json = resp.body();
			Bootstrap b = new Bootstrap();
			b.version = str(json, "version");
			b.clientJar = str(json, "clientJar");
			b.sha256 = str(json, "sha256");
			b.javaOpts = strOptional(json, "javaOpts");
			b.injectedJar = str(json, "injectedJar");
			b.injectedSha256 = str(json, "injectedSha256");
			// Defaults to "" rather than null, so injectedUrls can split it unconditionally.
			b.injectedJarFallbacks = strOptional(json, "injectedJarFallbacks");
			b.cacheSeed = str(json, "cacheSeed");
			b.cacheSeedSha256 = str(json, "cacheSeedSha256");
			if (b.clientJar == null || b.sha256 == null)
			{
				return null;
			}
			return b;
		}
		catch (Exception e)
		{
			// Timeouts, malformed URLs and parse failures all count as unreachable, which lets an
			// installed client start offline.
			return null;
		}
	}

	/** The subset of bootstrap.json the launcher acts on. */
	static final class Bootstrap
	{
		String version;
		String clientJar;
		String sha256;
		String javaOpts = "";
		// The modified client that actually runs. Optional: a manifest without
		// it simply has no game files to download.
		String injectedJar;
		String injectedSha256;
		// Fallback mirrors for injectedJar, whitespace-separated. Optional: a
		// manifest without them resolves to just the primary.
		String injectedJarFallbacks = "";
		// The store seed a first run unpacks into the game cache. Optional, and
		// downloaded and verified exactly as the jars are.
		String cacheSeed;
		String cacheSeedSha256;

		/** Every place the game files may be fetched from, primary first. */
		List<String> injectedUrls()
		{
			List<String> urls = new ArrayList<>();
			urls.add(injectedJar);
			// Splitting "" yields one empty string, hence the isEmpty check. For " a  b a " the
			// result is primary, a, b; each URL is kept once.
			for (String extra : injectedJarFallbacks.trim().split("\\s+"))
			{
				if (!extra.isEmpty() && !urls.contains(extra))
				{
					urls.add(extra);
				}
			}
			return urls;
		}
	}

	/**
	 * Pulls one string-valued key out of bootstrap.json with a regex. The
	 * manifest is a flat file, so a key match is enough.
	 */
	static String str(String json, String key)
	{
		// The first match anywhere in the text wins, nested or not, and the value stops at the
		// first quote, so values must not contain quote characters.
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String strOptional(String json, String key)
	{
		String value = str(json, key);
		return value == null ? "" : value;
	}

	/**
	 * Tries each URL in order. A mirror serving the wrong bytes fails the
	 * SHA-256 check too, so trying one is never a way of shipping substituted
	 * code.
	 */
	static void downloadVerifiedFrom(List<String> urls, Path dest, String sha256, Splash splash)
		throws IOException, InterruptedException
	{
		// Every mirror shares dest's .part and tag. The tag is keyed by hash, so bytes from one
		// mirror can be resumed from the next.
		IOException last = null;
		for (String url : urls)
		{
			try
			{
				downloadVerified(url, dest, sha256, splash);
				return;
			}
			catch (IOException e)
			{
				last = e;
				System.err.println("[launcher] " + url + ": " + e.getMessage());
			}
		}
		// An empty list reaches here with last still null. An InterruptedException is not caught
		// and stops the loop at once.
		throw last != null ? last : new IOException("No download URL for " + dest.getFileName());
	}

	/**
	 * Downloads (or resumes) a file and verifies its SHA-256. Unverified bytes
	 * live in a .part file beside dest; dest only changes once the check passes.
	 */
	static void downloadVerified(String url, Path dest, String sha256, Splash splash)
		throws IOException, InterruptedException
	{
		// Everything unverified lives in a .part file beside dest: the bytes
		// themselves, and a sidecar naming the hash they belong to (a resume
		// must never append to a file that came from a different release).
		Path part = dest.resolveSibling(dest.getFileName() + ".part");
		Path tag = dest.resolveSibling(dest.getFileName() + ".part.sha");
		long resume = 0;
		try
		{
			// A partial is resumed only when its tag names this download's hash. Any read error
			// falls back to a clean start.
			if (Files.isRegularFile(part) && Files.isRegularFile(tag)
				&& Files.readString(tag).trim().equalsIgnoreCase(sha256))
			{
				resume = Files.size(part);
			}
		}
		catch (IOException e)
		{
			resume = 0;
		}
		// Without a usable partial, start clean and record the hash the new
		// partial belongs to.
		if (resume <= 0)
		{
			// An empty .part also lands here, because size zero means nothing to resume. The tag
			// is written before any byte is fetched.
			discardPartial(part, tag, sha256);
			resume = 0;
		}

		HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

		// Resume only if the server honours the byte-range. If the range is
		// no longer satisfiable, take a clean full download.
		HttpResponse<InputStream> resp = fetch(http, url, resume);
		if (resp.statusCode() == 416 && resume > 0)
		{
			// Closing the 416 body releases its connection before the second request.
			resp.body().close();
			discardPartial(part, tag, sha256);
			resume = 0;
			resp = fetch(http, url, 0);
		}
		if (resp.statusCode() != 200 && resp.statusCode() != 206)
		{
			resp.body().close();
			throw new IOException("Download failed: HTTP " + resp.statusCode());
		}
		// Only honour a resume the server actually honoured. A 200 answer to a
		// range request is the whole file again, so it overwrites the partial.
		boolean resuming = resp.statusCode() == 206 && resume > 0;
		if (!resuming)
		{
			resume = 0;
		}

		MessageDigest digest = newSha256();
		if (resuming)
		{
			// Feed the existing prefix through the digest first.
			digestInto(digest, part, resume);
		}

		// On a 206, content-length counts only the remaining bytes. Resuming at 40 MB with 60
		// MB remaining gives a total of 100 MB, so the bar starts at 40%.
		long total = resp.headers().firstValueAsLong("content-length").orElse(-1);
		if (total > 0)
		{
			total += resume;
		}

		// APPEND without CREATE relies on part existing, which resuming guarantees because
		// resume came from its size.
		try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(part,
			resuming ? new OpenOption[] { StandardOpenOption.WRITE, StandardOpenOption.APPEND }
				: new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING }))
		{
			byte[] buf = new byte[65536];
			long done = resume;
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				digest.update(buf, 0, n);
				done += n;
				if (total > 0)
				{
					// The multiplication is done in long before the cast: 3 GB done of 4 GB
					// gives 75.
					splash.progress((int) (done * 100 / total));
				}
			}
		}

		// Compared case-insensitively, because hex() emits lowercase and the manifest may not.
		if (!hex(digest.digest()).equalsIgnoreCase(sha256))
		{
			// Never resume a corrupt partial - start clean next time.
			Files.deleteIfExists(part);
			Files.deleteIfExists(tag);
			throw new IOException("Downloaded client failed integrity check (sha256 mismatch).");
		}

		// Verified: only now does dest change, and it changes to a file whose
		// hash is the one the manifest names.
		install(part, dest);
		Files.deleteIfExists(tag);
	}

	/**
	 * Throws away resumable progress and records the hash the next partial
	 * belongs to.
	 */
	static void discardPartial(Path part, Path tag, String sha256) throws IOException
	{
		Files.deleteIfExists(part);
		// Overwrites any earlier tag, binding the next partial to this hash.
		Files.writeString(tag, sha256);
	}

	static HttpResponse<InputStream> fetch(HttpClient http, String url, long from)
		throws IOException, InterruptedException
	{
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofMinutes(60))
			.header("User-Agent", "SanguineLauncher/" + VERSION);
		if (from > 0)
		{
			// Open-ended range: everything from this offset on.
			req.header("Range", "bytes=" + from + "-");
		}
		return http.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
	}

	/**
	 * Moves a verified download into place, atomically where the file system
	 * allows it. If the plain move fails as well, the download is discarded.
	 */
	static void install(Path src, Path dest) throws IOException
	{
		try
		{
			// Where the file system cannot move atomically, this throws
			// AtomicMoveNotSupportedException, an IOException, and the plain move below runs.
			Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException atomic)
		{
			try
			{
				Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				// The verified partial is deleted, so the next run downloads from scratch.
				Files.deleteIfExists(src);
				throw e;
			}
		}
	}

	static MessageDigest newSha256() throws IOException
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	static String hex(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			// A negative byte formats as its unsigned value, so every byte gives exactly two
			// lowercase digits.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** Pushes the first lim bytes of the file through digest. */
	static void digestInto(MessageDigest digest, Path file, long lim) throws IOException
	{
		try (InputStream in = Files.newInputStream(file))
		{
			byte[] buf = new byte[65536];
			int n;
			long remaining = lim;
			// Stops at lim or at end of file, whichever comes first, so Long.MAX_VALUE means the
			// whole file. The buffer size bounds the int cast.
			while (remaining > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1)
			{
				digest.update(buf, 0, n);
				remaining -= n;
			}
		}
	}

	static String sha256(Path file) throws IOException
	{
		MessageDigest md = newSha256();
		digestInto(md, file, Long.MAX_VALUE);
		return hex(md.digest());
	}

	// -- Java version gate -------------------------------------------------
	// The client only runs on Java 11; on any other runtime the launcher says
	// what to do instead. -Dsanguine.skipJavaCheck=true skips the check.
	static void requireSupportedJava()
	{
		// Boolean.getBoolean is true only for the value "true", in any case.
		if (Boolean.getBoolean(SKIP_JAVA_CHECK_PROP))
		{
			return;
		}
		String spec = System.getProperty("java.specification.version", "");
		if (REQUIRED_JAVA_SPEC.equals(spec))
		{
			return;
		}
		String found = System.getProperty("java.version", spec.isEmpty() ? "unknown" : spec);
		fatal("Sanguine - Java 11 required",
			"Sanguine needs Java 11, but this is Java " + found + ".\n\n" +
			"The client will not start on any other version - it fails with a virtual\n" +
			"machine error or a blank window.\n\n" +
			"Easiest fix: download Sanguine from game-site.example. The Windows, macOS and\n" +
			"Linux builds all include Java 11, so there is nothing to install.\n\n" +
			"Or install Java 11 from adoptium.net, then start the launcher again.");
	}

	static int launch(String version, String javaOpts, String[] args, DiscordSignIn.Session discord)
		throws IOException, InterruptedException
	{
		// The client runs on the launcher's own Java installation, which is why the version gate
		// applies to it.
		String java = Paths.get(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java").toString();

		List<String> cmd = new ArrayList<>();
		cmd.add(java);
		// Identifies the launcher to the client.
		cmd.add("-Drunelite.launcher.version=" + VERSION);
		// Tells the client it was started by this launcher.
		cmd.add("-Dsanguine.launcher.restart=1");
		// The game files, fetched and SHA-256-verified by this launcher.
		cmd.add("-Dsanguine.injectedJar=" + INJECTED_JAR);
		// Only a channel with its own root passes it down to the client.
		if (!DEFAULT_HOME.equals(CHANNEL.getProperty("home", DEFAULT_HOME)))
		{
			cmd.add("-Dsanguine.home=" + ROOT);
		}
		// DirectDraw off on Windows.
		if (isWindows())
		{
			cmd.add("-Dsun.java2d.noddraw=true");
		}
		if (javaOpts != null && !javaOpts.isBlank())
		{
			// Split on whitespace only and quoting is not honoured, so an option cannot contain a
			// space.
			for (String opt : javaOpts.trim().split("\\s+"))
			{
				cmd.add(opt);
			}
		}
		// JVM options must all come before -jar; everything after the jar path reaches the client
		// as program arguments.
		cmd.add("-jar");
		cmd.add(JAR.toString());
		// The launcher's own flags are stripped; the rest are passed after -jar
		// as program arguments of the client.
		for (String a : DiscordSignIn.withoutOurFlags(args))
		{
			cmd.add(a);
		}

		ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
		// The credentials ride the environment, not the command line - anything
		// in cmd is visible to other processes on the machine.
		if (discord != null)
		{
			pb.environment().putAll(DiscordSignIn.environment(discord));
		}
		// Blocks until the client exits; its exit code drives the restart loop in main.
		return pb.start().waitFor();
	}

	static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	static BufferedImage loadIcon()
	{
		// A name without a leading slash resolves relative to this class's package, unlike
		// "/channel.properties". A channel's "icon" value resolves the same way.
		try (InputStream in = Launcher.class.getResourceAsStream(CHANNEL.getProperty("icon", "icon.png")))
		{
			return in == null ? null : ImageIO.read(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * A missing channel file falls back to the defaults; a channel file that
	 * cannot be read is fatal.
	 */
	static Properties loadChannel()
	{
		Properties p = new Properties();
		try (InputStream in = Launcher.class.getResourceAsStream("/channel.properties"))
		{
			if (in != null)
			{
				p.load(in);
			}
		}
		catch (IOException e)
		{
			// Thrown from a static initialiser, so the class fails to load and main never runs.
			throw new IllegalStateException("channel.properties is unreadable", e);
		}
		return p;
	}

	// -- UI ----------------------------------------------------------------

	static void setDockIcon()
	{
		if (ICON == null || !Taskbar.isTaskbarSupported())
		{
			return;
		}
		try
		{
			Taskbar tb = Taskbar.getTaskbar();
			if (tb.isSupported(Taskbar.Feature.ICON_IMAGE))
			{
				tb.setIconImage(ICON);
			}
		}
		catch (SecurityException | UnsupportedOperationException ignored)
		{
			// The dock icon is decoration; never fail over it.
		}
	}

	static void fatal(Throwable e)
	{
		// Some exceptions carry no message; toString at least names the type.
		fatal("Sanguine - Launch Error", e.getMessage() == null ? e.toString() : e.getMessage());
	}

	static void fatal(String title, String message)
	{
		try
		{
			// When no dialog can be shown, as in a headless environment, the message goes to
			// stderr.
			JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable swing)
		{
			System.err.println(title + ": " + message);
		}
		System.exit(1);
	}

	/** Cosmetic status window. Always disposed before the game launches. */
	static final class Splash
	{
		private JWindow window;
		private JLabel label;
		private JProgressBar bar;

		Splash()
		{
			try
			{
				// invokeAndWait returns only after the EDT has run the builder, so the fields are
				// set before the first status call.
				SwingUtilities.invokeAndWait(() ->
				{
					window = new JWindow();
					if (ICON != null)
					{
						window.setIconImage(ICON);
					}

					JPanel p = new JPanel(new BorderLayout(0, 8));
					p.setBackground(new Color(0x0F090A));
					p.setBorder(BorderFactory.createEmptyBorder(24, 32, 24, 32));

					JPanel head = new JPanel();
					head.setOpaque(false);
					head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
					if (ICON != null)
					{
						JLabel icon = new JLabel(new ImageIcon(ICON.getScaledInstance(56, 56, Image.SCALE_SMOOTH)));
						icon.setAlignmentX(Component.CENTER_ALIGNMENT);
						head.add(icon);
						head.add(Box.createVerticalStrut(10));
					}
					JLabel title = new JLabel(TITLE, SwingConstants.CENTER);
					title.setForeground(new Color(0xECE0D9));
					title.setFont(title.getFont().deriveFont(Font.BOLD, 28f));
					title.setAlignmentX(Component.CENTER_ALIGNMENT);
					head.add(title);

					label = new JLabel("Starting...", SwingConstants.CENTER);
					label.setForeground(new Color(0xECE0D9));

					bar = new JProgressBar(0, 100);
					bar.setForeground(new Color(0xE0182F));

					p.add(head, BorderLayout.NORTH);
					p.add(label, BorderLayout.CENTER);
					p.add(bar, BorderLayout.SOUTH);

					window.add(p);
					window.setSize(340, ICON != null ? 230 : 160);
					window.setLocationRelativeTo(null);
					window.setVisible(true);
				});
			}
			catch (Exception cosmetic)
			{
				// Headless or Swing failure must not break the launcher.
			}
		}

		void status(String text)
		{
			// A null window means Swing could not start, so status falls back to stdout.
			if (window == null)
			{
				System.out.println("[launcher] " + text);
				return;
			}
			SwingUtilities.invokeLater(() ->
			{
				label.setText(text);
				// Each status change returns the bar to indeterminate until a download reports a
				// percentage.
				bar.setIndeterminate(true);
			});
		}

		/**
		 * Called for every downloaded chunk; only an actual change of the
		 * percentage is posted to the EDT.
		 */
		private int lastPct = -1;

		void progress(int pct)
		{
			if (window == null)
			{
				return;
			}
			// A 100 MB file read in 64 KB chunks makes about 1,600 calls but at most 101 posts.
			if (pct == lastPct)
			{
				return;
			}
			lastPct = pct;
			SwingUtilities.invokeLater(() -> { bar.setIndeterminate(false); bar.setValue(pct); });
		}

		void dispose()
		{
			if (window == null)
			{
				return;
			}
			SwingUtilities.invokeLater(() ->
			{
				// Checked again on the EDT, where the field is cleared, so a second queued dispose
				// does nothing.
				if (window != null)
				{
					window.dispose();
					window = null;
				}
			});
		}
	}

	private Launcher()
	{
	}

}
