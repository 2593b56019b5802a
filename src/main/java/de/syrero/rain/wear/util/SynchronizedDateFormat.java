/*
 * Wraps another DateFormat and runs every format and parse call through it under this object's
 * monitor, so threads that share one instance take turns on the wrapped formatter.
 */
package de.syrero.rain.wear.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * A DateFormat that formats and parses through another one, one call at a time, so threads can
 * share it.
 */
public class SynchronizedDateFormat extends DateFormat {
	private static final long serialVersionUID = 1L;

	private final DateFormat format;

	public SynchronizedDateFormat(DateFormat format) {
		this(format, null);
	}

	public SynchronizedDateFormat(DateFormat format, TimeZone timeZone) {
		this.format = format;
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		// The inherited calendar and numberFormat fields are taken from the wrapped format after
		// any time zone change, so the inherited getters report what the wrapped format uses.
		calendar = format.getCalendar();
		numberFormat = format.getNumberFormat();
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return format.format(date, toAppendTo, fieldPosition);
	}

	@Override
	public synchronized Date parse(String source, ParsePosition pos) {
		return format.parse(source, pos);
	}
}
