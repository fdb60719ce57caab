/*
 * Converts between dates and yyyyMMdd expiry strings in the JVM default time zone, and shifts such
 * strings by whole days.
 */
package com.daltetra.dip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ExpireUtils {

	public static String getExpires(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	public static String getExpiresFromNow(int days) {
		// 1000L keeps the product a long: 30 days adds 2,592,000,000 ms, which is beyond int
		// range.
		long expires = System.currentTimeMillis() + days * 1000L * 86400;
		return getExpires(new Date(expires));
	}

	public static Date parseStr(String expires) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getDefault());
		// Non-lenient parsing rejects impossible values such as a 13th month instead of rolling
		// them over.
		sdf.setLenient(false);
		return sdf.parse(expires);
	}

	// Parse the expiration string and converts it to the next day (YYYY-MM-DD+1, 00:00:00)
	public static Date parseStrAsExpires(String expires) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getDefault());
		sdf.setLenient(false);

		Date d = sdf.parse(expires);

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(d);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Adding one day puts the expiry after the named day, so that whole day still counts as
		// valid.
		cal.add(Calendar.DAY_OF_MONTH, 1);

		return cal.getTime();
	}

	public static String renewExpires(String expires, int days) throws ParseException {
		Date date = parseStr(expires);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, days);
		return getExpires(cal.getTime());
	}

}
