// Stand-in for the install4j API: the platform check form script 10 (001_part) uses.
package com.install4j.api;

public class Util
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
