package com.mivitix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Seeding a brand-new install with the curated store, so that a first login does
 * not spend minutes downloading the whole cache before there is anything to do.
 *
 * bootstrap.json carries cacheSeed and cacheSeedSha256. While the store has no
 * data file, the seed is downloaded through the ordinary verified path and its
 * contents are laid over the store directory. The data file is moved in last,
 * so a store without it has never been completely seeded. A failed seed is not
 * fatal: the client fetches whatever it lacks as it plays.
 */
final class StoreSeed
{
	/**
	 * What may come out of a seed. A zip is an archive and an archive carries
	 * paths: fixed names make "../" and absolute paths impossible rather than
	 * merely unchecked, so the first run can never be talked into writing outside
	 * the store.
	 */
	private static final Pattern STORE_FILE =
		Pattern.compile("main_file_cache\\.(dat2|idx\\d{1,3})");

	/** The marker of a complete store. */
	static final String DATA_FILE = "main_file_cache.dat2";

	private StoreSeed()
	{
	}

	static Path storeDir(Path root)
	{
		// The store sits under the launcher root, not the client directory, so client updates
		// leave it alone.
		return root.resolve("jagexcache").resolve("oldschool").resolve("LIVE");
	}

	/**
	 * True when the manifest names a seed and the store has no data file yet.
	 * Both manifest fields must be present: a manifest naming one without the
	 * other has no integrity anchor for the download and is not trusted.
	 */
	static boolean wanted(String url, String sha256, Path store)
	{
		// Only the data file counts; index files without it do not stop a reseed.
		return url != null && !url.isEmpty()
			&& sha256 != null && !sha256.isEmpty()
			&& !Files.exists(store.resolve(DATA_FILE));
	}

	/**
	 * Downloads and unpacks the seed when needed. A failed seed is never fatal -
	 * the client fetches its own cache as it plays, so launching still works and
	 * only a best-effort message reaches the log.
	 */
	static void seedIfMissing(Path root, Path home, String url, String sha256, Launcher.Splash splash)
	{
		Path store = storeDir(root);
		if (!wanted(url, sha256, store))
		{
			return;
		}

		Path zip = home.resolve("cache-seed.zip");
		try
		{
			splash.status("Downloading game data...");
			// downloadVerified keeps unverified bytes in a .part beside the
			// target, so an interrupted seed can be resumed.
			Launcher.downloadVerified(url, zip, sha256, splash);
			splash.status("Unpacking game data...");
			unpack(zip, store);
			// If unpacking fails the zip stays behind. The next run still downloads it in full,
			// because its tag was removed once it was installed.
			Files.deleteIfExists(zip);
		}
		catch (Exception e)
		{
			System.err.println("[launcher] cache seed skipped - the client will"
				+ " download its cache as it plays: " + e);
		}
	}

	/**
	 * Lays the seed's files over the store directory. Everything is extracted to
	 * a staging directory FIRST and checked, and only then moved into place: a
	 * zip that is bad part-way must never leave behind files of whose origin
	 * nothing can vouch, under the store's own name.
	 *
	 * The data file lands LAST so that it is unmistakably the final act. A seed
	 * that died mid-move is recognised next time as a store that still is not
	 * one.
	 */
	static void unpack(Path zip, Path store) throws IOException
	{
		// Staging is a sibling of the store, such as LIVE.seeding, so the final moves stay within
		// one parent directory.
		Path staging = store.resolveSibling(store.getFileName() + ".seeding");
		// Clears any staging left by an interrupted run.
		deleteTree(staging);
		Files.createDirectories(staging);

		List<Path> extracted = new ArrayList<>();
		boolean sawData = false;
		try (InputStream in = Files.newInputStream(zip);
			 ZipInputStream zin = new ZipInputStream(in))
		{
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null)
			{
				String name = entry.getName();
				// One unexpected entry rejects the whole seed rather than being skipped.
				if (entry.isDirectory() || !STORE_FILE.matcher(name).matches())
				{
					throw new IOException("the cache seed carries \"" + name + "\","
						+ " which is not a store file");
				}
				Path target = staging.resolve(name);
				Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
				extracted.add(target);
				sawData |= name.equals(DATA_FILE);
			}
		}
		catch (IOException e)
		{
			deleteTree(staging);
			throw e;
		}
		// The data file is the completion marker, so a seed without it could never mark the store
		// as seeded.
		if (!sawData)
		{
			deleteTree(staging);
			throw new IOException("the cache seed has no " + DATA_FILE);
		}

		Files.createDirectories(store);
		Path data = null;
		for (Path file : extracted)
		{
			if (file.getFileName().toString().equals(DATA_FILE))
			{
				data = file;
				continue;
			}
			// Replaces any same-named file the store already holds.
			Files.move(file, store.resolve(file.getFileName()),
				StandardCopyOption.REPLACE_EXISTING);
		}
		// data is non-null here because sawData was checked above.
		Files.move(data, store.resolve(DATA_FILE), StandardCopyOption.REPLACE_EXISTING);

		deleteTree(staging);
	}

	/** One level deep - the staging directory only ever holds plain files. */
	private static void deleteTree(Path dir) throws IOException
	{
		if (!Files.isDirectory(dir))
		{
			return;
		}
		// Not recursive. A subdirectory would fail to delete if non-empty, which the name check on
		// entries rules out.
		try (Stream<Path> files = Files.list(dir))
		{
			for (Iterator<Path> it = files.iterator(); it.hasNext();)
			{
				Files.deleteIfExists(it.next());
			}
		}
		Files.deleteIfExists(dir);
	}
}
