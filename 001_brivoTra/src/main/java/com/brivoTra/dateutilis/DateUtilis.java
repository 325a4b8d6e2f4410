package com.brivoTra.dateutilis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date helpers for the search filters, the upload expiry date and the notification dates.
 */
public class DateUtilis {

	private static final Logger logger = LoggerFactory.getLogger(DateUtilis.class);

	/** Forms a date string may come in, most specific first. */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd",
			"dd-MM-yyyy", "dd/MM/yyyy" };

	private DateUtilis() {
	}

	/**
	 * Adds the given number of days to a date.
	 */
	public static Date addDays(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	/**
	 * Parses a date sent by the client. Returns null for an empty or unreadable value.
	 */
	public static Date changeStringToDate(String date) {
		if (date == null || date.trim().isEmpty() || "undefined".equals(date) || "null".equals(date)) {
			return null;
		}
		String value = date.trim();
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		logger.error("DateUtilis changeStringToDate: unreadable date {}", date);
		return null;
	}

	/**
	 * Formats a date with the given pattern.
	 */
	public static String getStrDateFromDate(String pattern, Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
