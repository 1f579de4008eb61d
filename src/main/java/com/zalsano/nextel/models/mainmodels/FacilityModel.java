/*
 * Maps a facility to a row of the facilities table, linked to a category and a location and
 * carrying a URL and a sort sequence. Title and descriptions come from the localization selected
 * by the base class. Two orderings exist, the shared BY_ORDER_COMPARATOR and the natural
 * compareTo, both ascending by sequence and then by title, but they treat empty titles
 * differently.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.FacilityLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = FacilityModel.TABLE_NAME)
public class FacilityModel extends BaseLocalizableModel<FacilityLocalization>
		implements Comparable<FacilityModel> {

	public static final String TABLE_NAME = "facilities";
	public static final String CATEGORY_COLUMN = "category";
	public static final String URL_COLUMN = "url";
	public static final String LOCATION_COLUMN = "location";
	public static final String ORDER_COLUMN = "sequence";
	/**
	 * Stateless, so a single shared instance serves all sorts.
	 */
	public static final ByOrderComparator BY_ORDER_COMPARATOR = new ByOrderComparator();

	@DatabaseField(foreign = true, columnName = CATEGORY_COLUMN, foreignColumnName = "_id")
	private CategoryModel category;

	@DatabaseField(columnName = URL_COLUMN)
	private String url;

	@DatabaseField(foreign = true, columnName = LOCATION_COLUMN, foreignColumnName = "_id")
	private LocationModel location;

	@DatabaseField(columnName = ORDER_COLUMN)
	private int order;

	@ForeignCollectionField
	private ForeignCollection<FacilityLocalization> localizationFields;

	public CategoryModel getCategory() {
		return category;
	}

	/**
	 * Creates a placeholder CategoryModel with just the id when none is attached, otherwise
	 * overwrites the attached one's id; setLocation(int) works the same way for the location.
	 */
	public void setCategory(int categoryId) {
		if (category == null) {
			category = new CategoryModel();
		}
		category.setId(categoryId);
	}

	public LocationModel getLocation() {
		return location;
	}

	public void setLocation(int locationId) {
		if (location == null) {
			location = new LocationModel();
		}
		location.setId(locationId);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public ForeignCollection<FacilityLocalization> getLocalizationFields() {
		return localizationFields;
	}

	@Override
	public boolean isVisible() {
		return !TextUtils.isEmpty(getTitle());
	}

	@Override
	public String getTitle() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getTitle();
	}

	/**
	 * Uses comparisons instead of subtraction, so extreme sequence values cannot overflow; on
	 * equal sequence it compares titles ignoring case, so sequences 2 and 2 with titles "bar" and
	 * "Apple" put "Apple" first, and an empty title sorts before any other.
	 */
	public static class ByOrderComparator implements Comparator<FacilityModel> {

		@Override
		public int compare(FacilityModel lhs, FacilityModel rhs) {
			int leftOrder = lhs.getOrder();
			int rightOrder = rhs.getOrder();

			return leftOrder > rightOrder ? 1 : leftOrder < rightOrder ? -1 : lhs.getTitle()
					.compareToIgnoreCase(rhs.getTitle());
		}
	}

	/**
	 * Both description getters return "" when no localization is selected.
	 */
	public String getBriefInfo() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
	}

	public String getFullInfo() {
		checkCurrentLocalization();
		return currentLocalization == null ? "" : currentLocalization.getFullDescription();
	}

	/**
	 * Unlike ByOrderComparator, a tie on sequence is broken by title only when both titles are
	 * non-empty; sequence 1 with titles "" and "Gym" compares as 0 here but puts "" first there.
	 */
	@Override
	public int compareTo(FacilityModel another) {
		int leftOrder = getOrder();
		int rightOrder = another.getOrder();

		int result = leftOrder < rightOrder ? -1 : leftOrder == rightOrder ? 0 : 1;
		if (result == 0 && (!TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle()))) {
			result = getTitle().compareToIgnoreCase(another.getTitle());
		}

		return result;
	}
}
