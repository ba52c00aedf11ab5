package com.allavan.system.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers.
 */
public class DatetimeUtil {

	private DatetimeUtil() {
	}

	/**
	 * Formats the time (milliseconds since the epoch) with the SimpleDateFormat pattern.
	 */
	public static String getTimeAsString(long millis, String pattern) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; the default
		// zone and locale apply.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
