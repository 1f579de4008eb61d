/*
 * Holds one tweet for display: author, text, raw date string, parsed date and status id.
 * getPreparedMessage turns the text into markup with colored hashtags, and getPreparedTweetInfo
 * builds an info line through a TwitterUtils. Each result is computed on first request and cached.
 * setMessage clears the message cache. Only resetTweetInfo clears the info cache.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.TwitterUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterModel {
	/**
	 * Matches one or more characters from the class, then a tag of letters, digits, '-' or '_'.
	 * The match must be at the start of the text or after whitespace, and that whitespace is part
	 * of the match.
	 */
	private static final Pattern HASH_TAG_PATTERN = Pattern
			.compile("(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)");

	private String pictureUrl;
	private String username;
	private String atUsername;
	private String message;
	private String preparedMessage;
	private String ago;

	private Date date;

	private String statusId;
	private CharSequence preparedTweetInfo;

	/**
	 * The color is fixed for the object's lifetime. So a cached prepared message never goes stale
	 * because of it.
	 */
	public TwitterModel(int hashTagColor) {
		this.hashTagColor = hashTagColor;
	}

	private int hashTagColor;

	/**
	 * Builds the markup lazily and caches it. A null or empty message is cached and returned
	 * unchanged.
	 */
	public String getPreparedMessage() {
		if (preparedMessage == null) {
			preparedMessage = message;
			if (message != null && message.length() > 0) {

				// Wrap every hashtag in a font tag with the configured color
				Matcher m = HASH_TAG_PATTERN.matcher(preparedMessage);
				// Each match is replaced at its own position as the matcher scans, so every
				// tag is wrapped exactly once.
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					// The group includes any leading whitespace, so the space before a tag ends up
					// inside the font tag.
					String part = m.group();
					// Only the low 24 bits are printed, as six hex digits. Example: 0xFF00FF00
					// gives "<font color=#00FF00> #tag</font>". quoteReplacement keeps '$' or '\'
					// in the text from being read as group references.
					m.appendReplacement(sb, Matcher.quoteReplacement(
							String.format("<font color=#%06X>%s</font>",
									hashTagColor & 0xFFFFFF, part)));
				}
				m.appendTail(sb);
				preparedMessage = sb.toString();
			}
		}
		return preparedMessage;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getAgo() {
		return ago;
	}
	
	public String getMessage() {
		return message;
	}

	public String getUsername() {
		return username;
	}

	public String getAtUsername() {
		return atUsername;
	}

	/**
	 * Stores the raw string and parses it into date right away. So getDate reflects the latest
	 * value set here.
	 */
	public void setAgo(String date) {
		this.ago = date;
		parseDate();
	}

	/**
	 * When the string can't be parsed, date falls back to the current time instead of staying
	 * unset.
	 */
	private void parseDate() {
		try {
			date = DateUtils.TWITTER.parse(ago);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}

	}

	public void setMessage(String message) {
		this.message = message;
		// Clears the cached markup so the next getPreparedMessage rebuilds it from the new text.
		preparedMessage = null;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAtUsername(String atUsername) {
		this.atUsername = atUsername;
	}

	public Date getDate() {
		return date;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	/**
	 * Computed once from the parsed date and this model. Later calls return the same value, even
	 * after setters run, until resetTweetInfo is called.
	 */
	public CharSequence getPreparedTweetInfo(TwitterUtils twitterUtils) {
		if (preparedTweetInfo == null) {
			String time = twitterUtils.getTweetAge(this.getDate());
			preparedTweetInfo = twitterUtils.makeTweetInfo(this, time);
		}

		return preparedTweetInfo;
	}

	public void resetTweetInfo() {
		preparedTweetInfo = null;

	}

}
