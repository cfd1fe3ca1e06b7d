/*
 * Checks the FileUtil calls used on a ban folder. makeDir creates nested folders, and
 * getSortedFile gives an empty string for an empty folder and otherwise the block file with the
 * newest date. saveFile, fileToBytes and deleteFile make one round trip on a file.
 */
package ib.frame.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest
{
	@TempDir
	Path dir;

	@Test
	void banFolderRoundTrip() throws Exception
	{
		// The trailing slash is needed because the calls below join the folder and file name by
		// plain concatenation, as fileToBytes shows.
		String ban = dir.resolve("ban/auth").toString() + "/";
		assertTrue(FileUtil.makeDir(ban));
		assertEquals("", FileUtil.getSortedFile(ban));

		FileUtil.saveFile(ban, "itaclient.block.20240102", new byte[] { 1 });
		FileUtil.saveFile(ban, "itaclient.block.20240105", new byte[] { 5 });
		FileUtil.saveFile(ban, "itaclient.block.20231231", new byte[] { 0 });
		// the newest block file
		assertEquals("itaclient.block.20240105", FileUtil.getSortedFile(ban));
		assertArrayEquals(new byte[] { 5 }, FileUtil.fileToBytes(ban + "itaclient.block.20240105"));

		assertTrue(FileUtil.deleteFile(ban, "itaclient.block.20240105"));
		assertEquals("itaclient.block.20240102", FileUtil.getSortedFile(ban));
	}
}
