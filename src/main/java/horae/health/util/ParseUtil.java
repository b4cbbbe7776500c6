/*
 * Converts between Calendar and "year-month-day" strings whose month is 1-based and not
 * zero-padded, and truncates a decimal string to an int.
 */
package horae.health.util;

import java.util.Calendar;

public class ParseUtil {
	public static String DateToStr(Calendar calendar) {
		StringBuilder tmpStr = new StringBuilder();
		// Calendar.MONTH counts from 0, so January (0) is written as "1". Day and month carry no
		// leading zero.
		tmpStr.append(calendar.get(Calendar.YEAR)).append("-")
				.append(Integer.toString(calendar.get(Calendar.MONTH) + 1))
				.append("-").append(calendar.get(Calendar.DAY_OF_MONTH));

		return tmpStr.toString();
	}

	public static Calendar strToDate(String strDate) {
		final String[] lstDate = strDate.split("-");
		final Calendar c = Calendar.getInstance();
		// the string holds a 1-based month, Calendar expects 0-based
		c.set(Integer.parseInt(lstDate[0]), Integer.parseInt(lstDate[1]) - 1,
				Integer.parseInt(lstDate[2]));
		return c;
	}

	public static int doubleStrToInt(String doubleStr) {
		// intValue truncates toward zero: "72.9" gives 72 and "-1.5" gives -1. Text that is not a
		// number throws NumberFormatException.
		return Double.valueOf(doubleStr).intValue();
	}
}
