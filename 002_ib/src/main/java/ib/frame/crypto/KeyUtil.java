package ib.frame.crypto;

import ib.frame.exception.IBException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 키 파일 Util.
 */
public class KeyUtil
{
	/**
	 * DER 키 파일(예: PKCS#8 개인키 cert/&lt;auth.id&gt;_pri.der)의 내용을 그대로 읽는다.
	 */
	public static byte[] loadKeyFromDer(String path) throws IBException
	{
		try
		{
			// The whole file is read. A missing or unreadable file becomes an IBException naming
			// the path.
			return Files.readAllBytes(Paths.get(path));
		}
		catch (IOException e)
		{
			throw new IBException("Cannot read key file " + path, e);
		}
	}
}
