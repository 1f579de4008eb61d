/*
 * Persists one video as an ORMLite row: link, sequence number, identifier, owning album and
 * per-language localizations. Sorting uses the sequence alone, and visibility depends on a
 * non-empty localized title. The selection flag has no column, so it lives only in memory.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.VideoItemLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Videos graphical content. This model represents {@code VideoItems} table.
 */
@DatabaseTable(tableName = VideoItemModel.TABLE_NAME)
public class VideoItemModel extends BaseLocalizableModel<VideoItemLocalization> implements
		Comparable<VideoItemModel> {

	public static final String TABLE_NAME = "VideoItems";
	public static final String ALBUM_COLUMN = "album";
	public static final String ORDER_COLUMN = "sequence";
	public static final String LINK_COLUMN = "link";
	public static final String IMAGE_COLUMN = "image";
	public static final String IDENTIFIER_COLUMN = "identifier";

	@DatabaseField(columnName = LINK_COLUMN)
	private String link;

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	/**
	 * Stored as the album's _id in the "album" column. A loaded item may hold an album object with
	 * only its id filled.
	 */
	@DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = "_id")
	private VideoAlbumModel album;

	@DatabaseField(columnName = IDENTIFIER_COLUMN)
	private String identifier;

	@ForeignCollectionField(columnName = "owner")
	private ForeignCollection<VideoItemLocalization> localizationFields;

	/**
	 * Not annotated, so it is never saved. A freshly loaded item always starts unselected.
	 */
	private boolean isSelected;

	public VideoAlbumModel getAlbum() {
		return album;
	}

	/**
	 * Creates a placeholder album holding only the id when none is set. If an album object is
	 * already set, its id is changed in place, so every other holder of that same object sees the
	 * new id.
	 */
	public void setAlbum(int albumId) {
		if (album == null) {
			album = new VideoAlbumModel();
		}
		this.album.setId(albumId);
	}

	public void setAlbum(VideoAlbumModel album) {
		this.album = album;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Returns the image field from the base class unchanged.
	 */
	@Override
	public ImageModel getImage() {

		return image;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public ForeignCollection<VideoItemLocalization> getLocalizationFields() {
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
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public int compareTo(VideoItemModel another) {
		// Only the sequence is compared. Two items with the same order compare equal whatever
		// their titles.
		return this.order - another.order;
	}

}
