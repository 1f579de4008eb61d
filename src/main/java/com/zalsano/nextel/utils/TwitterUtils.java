/*
 * Builds display text for a tweet: a colored one-line header of author, date text and account
 * name, and a relative age label. The constructor reads the separator and fallback strings from
 * resources and fixes the start of the current day once, so each later getTweetAge call measures
 * age from that midnight, not from the time of the call.
 */
package com.zalsano.nextel.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.TwitterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TwitterUtils {

	private String separator;

	private int sepLength;

	private int authorColor;
	private int dateColor;
	private int accountColor;
	private int separatorColor;

	private String wrongTime;

	/**
	 * Midnight at the start of the day the object was built, in the default time zone.
	 */
	private Calendar calTodayStart;

	private Context mContext;

	public TwitterUtils(Context context, int authorColor, int dateColor,
			int accountColor, int separatorColor) {
		this.separator = String.format(" %s ", context.getString(R.string.line));
		this.sepLength = separator.length();
		this.authorColor = authorColor;
		this.dateColor = dateColor;
		this.accountColor = accountColor;
		this.separatorColor = separatorColor;

		wrongTime = context.getString(R.string.unknown_time);

		calTodayStart = new GregorianCalendar();
		calTodayStart.set(Calendar.MILLISECOND, 0);
		calTodayStart.set(Calendar.SECOND, 0);
		calTodayStart.set(Calendar.MINUTE, 0);
		calTodayStart.set(Calendar.HOUR_OF_DAY, 0);
		// Forces the calendar to recompute its time from the fields just set.
		calTodayStart.getTimeInMillis();

		this.mContext = context;
	}

	public CharSequence makeTweetInfo(TwitterModel tweet, String dt) {
		Spannable s = new SpannableString(String.format("%s%s%s%s%s",
				tweet.getUsername(), separator, dt, separator,
				tweet.getAtUsername()));
		String userName = tweet.getUsername();
		// Offsets follow the format order; a 3-char name, sepLength 3 and date "Today" give
		// separator 3–6, date 6–11, second separator 11–14, and the account from 14.
		int firstSepBegin = userName.length();
		int firstSepEnd = firstSepBegin + sepLength;
		int secondSepBegin = firstSepEnd + dt.length();
		int secondSepEnd = secondSepBegin + sepLength;
		s.setSpan(new ForegroundColorSpan(authorColor), 0, userName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(separatorColor), firstSepBegin,
				firstSepEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(dateColor), firstSepEnd,
				firstSepEnd + dt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(separatorColor), secondSepBegin,
				secondSepEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(accountColor), secondSepEnd,
				secondSepEnd + tweet.getAtUsername().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public String getTweetAge(Date tweetTime) {
		String retValue = "";
		try {
			// Fraction of a day between the tweet and today's midnight, negative for earlier
			// tweets.
			float daysOld = (tweetTime.getTime() - calTodayStart
					.getTimeInMillis()) / (1000f * 3600f * 24f);
			int daysOldInt = (int) Math.ceil(-1 * daysOld);
			// A tweet a day or more after midnight, or a null date, ends in the catch and yields
			// wrongTime.
			if (daysOld >= 1) {
				throw new Exception("Future tweets not allowed");
			} else if (daysOld >= 0) {
				retValue = mContext.getString(R.string.today);
			} else if (daysOld >= -1) {
				retValue = mContext.getString(R.string.yesterday);
			} else {
				// A tweet 36 hours before midnight gives daysOld -1.5; the ceiling of 1.5 is 2, so
				// the text is 2 with the plural days-ago word.
				retValue = daysOldInt
						+ " "
						+ mContext.getResources().getQuantityString(
								R.plurals.twitter_days_ago, daysOldInt);
			}
		} catch (Exception e) {
			retValue = wrongTime;
		}

		return retValue;
	}
}
