/*
 * Static helpers that create folders, pick the last file name of a folder in sort order, and
 * delete, write and read whole files. Paths are formed by plain string concatenation of dir and
 * name, so callers pass a dir that already ends with its separator, or an empty dir for the
 * working folder. Write and read failures are rethrown as SysException with the path in the
 * message.
 */
package ib.frame.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ib.frame.exception.SysException;

/**
 * 파일 유틸
 */
public class FileUtil
{
	/**
	 * 폴더를 (상위 폴더까지) 만든다.
	 */
	public static boolean makeDir(String dir)
	{
		File f = new File(dir);
		// An existing folder counts as success without calling mkdirs; mkdirs also creates missing
		// parent folders.
		return f.isDirectory() || f.mkdirs();
	}

	/**
	 * 폴더의 파일 이름을 정렬해 마지막(가장 최근 날짜) 파일 이름을 돌려준다. 없으면 "".
	 */
	public static String getSortedFile(String dir)
	{
		// An empty dir means the working folder; only plain files are listed, not subfolders.
		// listFiles gives null when dir is not a readable folder.
		File[] files = new File(dir.length() == 0 ? "." : dir).listFiles(File::isFile);
		if(files == null || files.length == 0)
		{
			return "";
		}
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++)
		{
			names[i] = files[i].getName();
		}
		// The order is plain String order, not by file time, so names like "a1", "a2", "b" give
		// "b"; names must sort in the order wanted.
		Arrays.sort(names);
		return names[names.length - 1];
	}

	public static boolean deleteFile(String dir, String name)
	{
		// The name is appended directly to dir, with no separator added.
		return new File(dir + name).delete();
	}

	/**
	 * dir + name 에 내용을 쓴다 (폴더가 없으면 만든다).
	 */
	public static void saveFile(String dir, String name, byte[] content) throws SysException
	{
		// The folder is created first so the write does not fail on a missing folder; an existing
		// file is overwritten.
		makeDir(dir.length() == 0 ? "." : dir);
		try
		{
			Files.write(new File(dir + name).toPath(), content);
		}
		catch (IOException e)
		{
			throw new SysException("file save failed: " + dir + name, e);
		}
	}

	public static byte[] fileToBytes(String path) throws SysException
	{
		try
		{
			// The whole file is loaded into memory at once.
			return Files.readAllBytes(new File(path).toPath());
		}
		catch (IOException e)
		{
			throw new SysException("file read failed: " + path, e);
		}
	}
}
