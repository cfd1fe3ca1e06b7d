// Stand-in for the install4j API: boxes a script's boolean result, since Script.evaluate returns an Object (form scripts 9 and 11, 001_part).
package com.install4j.runtime.util;

public class PrimitiveWrapper
{
	public static Object wrap(boolean value)
	{
		return Boolean.valueOf(value);
	}
}
