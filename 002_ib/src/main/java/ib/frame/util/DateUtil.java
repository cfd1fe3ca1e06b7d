/*
 * Date and time helpers that build a new SimpleDateFormat on each call, so no formatter instance
 * is shared between threads.
 */
package ib.frame.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ib.frame.exception.IBException;

/**
 * 날짜 유틸
 */
public class DateUtil
{
	public static long addMinutes(long ms, int minutes)
	{
		// The 60000L literal makes the product long, so large minute counts do not overflow int
		// arithmetic.
		return ms + minutes * 60000L;
	}

	public static String convertToString(Timestamp ts, String pattern)
	{
		return new SimpleDateFormat(pattern).format(ts);
	}

	/**
	 * "yyyyMMddHHmmss"를 Timestamp로
	 */
	public static Timestamp convertToTimestampHMS(String str) throws IBException
	{
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			// Strict parsing rejects out-of-range fields such as a month of 13 instead of rolling
			// them into the next year.
			fmt.setLenient(false);
			return new Timestamp(fmt.parse(str).getTime());
		}
		catch (ParseException | NullPointerException e)
		{
			// A null input raises NullPointerException inside parse, and it is reported here like
			// a parse error.
			throw new IBException("invalid date [" + str + "]", e);
		}
	}

	/**
	 * 오늘 (yyyyMMdd)
	 */
	public static String getCurrentDateString() throws IBException
	{
		return getCurrentDateString("yyyyMMdd");
	}

	public static String getCurrentDateString(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 지금이 start(포함) ~ end(제외) "HH:MM" 구간인지. "24:00"은 하루의 끝, start &gt; end는 자정을 넘는 구간.
	 */
	public static boolean isWorkingTime(String start, String end)
	{
		String now = getCurrentDateString("HH:mm");
		// Plain string comparison works because "HH:mm" is zero-padded. When start equals end this
		// branch applies and always yields false.
		if(start.compareTo(end) <= 0)
		{
			return now.compareTo(start) >= 0 && now.compareTo(end) < 0;
		}
		// A wrapping window: with "22:00" to "06:00", "23:10" and "05:59" are inside, "12:00" is
		// outside.
		return now.compareTo(start) >= 0 || now.compareTo(end) < 0;
	}
}
