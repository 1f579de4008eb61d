/*
 * Holds shared SimpleDateFormat instances for the app's server, SQL and display date formats. Wire
 * formats use Locale.US so digits and month names do not vary with the device. Display formats
 * take their locale from Global.currentLanguage once, when the class loads. The time-zone getters
 * set a zone on a shared formatter and return that same instance, so the zone stays set for every
 * later user of it.
 */
package com.zalsano.nextel.utils;

import com.zalsano.nextel.core.Global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * This is a pattern string, not a formatter; it is the same pattern NETWORKING uses.
	 */
	public static final String NETWORKING_INVITE = "dd MMM yyyy - HH:mm";

	public static final SimpleDateFormat JSON = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zz", Locale.US);
	public static final SimpleDateFormat NEWS = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	public static final SimpleDateFormat NEWS_FROM = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	/**
	 * The locale is fixed when the class loads, so a later change of Global.currentLanguage does
	 * not reach the localized formatters.
	 */
	public static final SimpleDateFormat NEWS_TO_DATE = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));
	public static final SimpleDateFormat PROGRAMS = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	public static final SimpleDateFormat PROGRAMS_TO_DATE = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	public static final SimpleDateFormat PROGRAMS_TO_DATE_FULL_MONTH = new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage));
	public static final SimpleDateFormat PROGRAMS_TO_TIME = new SimpleDateFormat("HH:mm", Locale.US);
	private static final SimpleDateFormat NETWORKING = new SimpleDateFormat("dd MMM yyyy - HH:mm",
			new Locale(Global.currentLanguage));
	private static final SimpleDateFormat NETWORKING_CHAT = new SimpleDateFormat("dd MMM yyyy | HH:mm",
			new Locale(Global.currentLanguage));
	public static final SimpleDateFormat NETWORKING_REGISTER = new SimpleDateFormat("yyyyMMdd_HHmmss",
			Locale.US);
	public static final SimpleDateFormat NETWORKING_INVITE_SEND = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
			Locale.US);

	public static final SimpleDateFormat TWITTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

	/**
	 * In the shown code this formatter is used only through parseSqlDate and formatSqlDate. Both
	 * lock on it, because a SimpleDateFormat keeps mutable state between calls.
	 */
	private static final SimpleDateFormat FORMAT_SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US);

	private static final SimpleDateFormat CONTENT_PAGES = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
			Locale.US);
	private static final SimpleDateFormat CONTENT_PAGES_TO_TIME = new SimpleDateFormat("HH:mm", Locale.US);
	private static SimpleDateFormat events = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));
	

	

	public static Date parseSqlDate(String date) throws ParseException {
		synchronized (FORMAT_SQL) {
			return FORMAT_SQL.parse(date);
		}
	}

	public static String formatSqlDate(Date date) {
		synchronized (FORMAT_SQL) {
			return FORMAT_SQL.format(date);
		}
	}

	/**
	 * Changes the time zone of the formatter passed in and returns that same object. A public
	 * constant passed here stays in UTC for all code that uses it afterwards.
	 */
	public static SimpleDateFormat getSimpleDateFormatUTC(SimpleDateFormat simpleDateFormat) {
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat;
	}

	public static SimpleDateFormat getContentPagesUTC() {
		return getSimpleDateFormatUTC(CONTENT_PAGES);
	}

	/**
	 * For an unrecognized timeZoneID, TimeZone.getTimeZone returns GMT rather than failing.
	 */
	public static SimpleDateFormat getSimpleDateFormatWithTimeZone(SimpleDateFormat simpleDateFormat, String timeZoneID) {
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		return simpleDateFormat;
	}

	public static SimpleDateFormat getNetworkingWithTimeZone(String timeZoneID) {
		return getSimpleDateFormatWithTimeZone(NETWORKING, timeZoneID);
	}

	public static SimpleDateFormat getNetworkingChatWithTimeZone(String timeZoneID) {
		return getSimpleDateFormatWithTimeZone(NETWORKING_CHAT, timeZoneID);
	}

	public static SimpleDateFormat getContentPagesToTimeWithTimeZone(String timeZoneID) {
		return getSimpleDateFormatWithTimeZone(CONTENT_PAGES_TO_TIME, timeZoneID);
	}
		
	public static SimpleDateFormat getEventsWithTimeZone(String timeZoneID) {
		return getSimpleDateFormatWithTimeZone(events, timeZoneID);
	}
}
