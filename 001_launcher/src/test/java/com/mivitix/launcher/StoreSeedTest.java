/*
 * Packs two seed zips and runs StoreSeed.unpack on each. Every unpack must throw an IOException
 * whose message names the fault, and must leave the store's parent directory with no entries at
 * all.
 */
package com.mivitix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreSeedTest
{
	@TempDir
	Path root;

	@Test
	void aSeedWithAForeignEntryOrNoDataFileLeavesNothingBehind() throws Exception
	{
		Path store = StoreSeed.storeDir(root);
		// Rows line up with errors by index: the first seed's second entry climbs out with "../",
		// and the second seed has an index file but no main_file_cache.dat2.
		String[][] seeds = { { "main_file_cache.idx2", "../main_file_cache.idx3", "main_file_cache.dat2" }, { "main_file_cache.idx2" } };
		String[] errors = { "which is not a store file", "has no main_file_cache.dat2" };
		for (int i = 0; i < seeds.length; i++)
		{
			Path zip = root.resolve("seed" + i + ".zip");
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
			{
				for (String name : seeds[i])
				{
					out.putNextEntry(new ZipEntry(name));
					out.write(1);
				}
			}
			IOException e = assertThrows(IOException.class, () -> StoreSeed.unpack(zip, store));
			assertTrue(e.getMessage().contains(errors[i]), e.getMessage());
			// Listing the parent rather than the store means a store directory left behind, even
			// an empty one, still fails the count of zero.
			try (Stream<Path> left = Files.list(store.getParent()))
			{
				assertEquals(0, left.count());
			}
		}
	}
}
