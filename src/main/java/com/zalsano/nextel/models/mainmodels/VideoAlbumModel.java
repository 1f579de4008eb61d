/*
 * Persists a video album as an ORMLite row with a sequence number and per-language localizations.
 * The localized title decides visibility and breaks ties when albums are sorted by sequence.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.VideoAlbumLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Video files group. This model represents {@code VideoAlbums} table.
 */
@DatabaseTable(tableName = VideoAlbumModel.TABLE_NAME)
public class VideoAlbumModel extends BaseLocalizableModel<VideoAlbumLocalization> implements
		Comparable<VideoAlbumModel> {

	public static final String TABLE_NAME = "VideoAlbums";
	/**
	 * The Java field is named order, but the column is "sequence".
	 */
	public static final String ORDER_COLUMN = "sequence";
	public static final String IMAGE_COLUMN = "image";

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	/**
	 * Localization rows point back to their album through the "owner" column.
	 */
	@ForeignCollectionField(columnName = "owner")
	private ForeignCollection<VideoAlbumLocalization> localizationFields;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public ForeignCollection<VideoAlbumLocalization> getLocalizationFields() {
		return localizationFields;
	}

	@Override
	public String getTitle() {
		checkCurrentLocalization();
		// Returns "" rather than null when no localization matches the current language.
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}

	@Override
	public boolean isVisible() {
		// An album with no title in the current language is hidden.
		return !TextUtils.isEmpty(getTitle());
	}

	/**
	 * Ascending by order. Ties are broken by title, ignoring case; a null or empty title sorts
	 * before any non-empty title, and two such titles compare equal.
	 */
	@Override
	public int compareTo(VideoAlbumModel other) {
		// Example: orders 3 and 3 with titles "b" and "A" compare positive, so "A" comes first.
		// With titles "" and "x", the result is -1.
		int result = order - other.order;
		if (result == 0 && (!TextUtils.isEmpty(this.getTitle()) && !TextUtils.isEmpty(other.getTitle()))) {
			result = getTitle().compareToIgnoreCase(other.getTitle());
		} else if (result == 0 && (!TextUtils.isEmpty(this.getTitle()) || !TextUtils.isEmpty(other.getTitle()))) {
			result = TextUtils.isEmpty(this.getTitle()) ? -1 : 1;
		}

		return result;
	}

}
