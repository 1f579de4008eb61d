package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.TagsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A tag that programs, exhibitors, speakers, sponsors, news, messages and files can carry. The
 * title comes from the TagsLocalization rows. Tags sort by order, then by title.
 */
@DatabaseTable(tableName = TagModel.TABLE_NAME)
public class TagModel extends BaseLocalizableModel<TagsLocalization> implements Comparable<TagModel> {

    public static final String TABLE_NAME = "Tags";
    public static final String ORDER_COLUMN = "order_column";

    /**
     * Projection for the tag cursors of PreparedQueries.tagsByIds: tag id and localized title.
     */
    public static final String[] TAGS_COLUMNS = {"_id", "localizedTagsTitle"};

    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    @ForeignCollectionField
    private ForeignCollection<TagsLocalization> localizationFields;

    /**
     * Selection state in tag pickers. Not stored.
     */
    private boolean checked;

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public ForeignCollection<TagsLocalization> getLocalizationFields() {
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

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Ascending by order, then by title ignoring case.
     */
    @Override
    public int compareTo(TagModel another) {
        return getComparator(SortParameter.BY_ORDER, SortParameter.BY_TITLE).compare(this, another);
    }

    /**
     * Compares by the given parameters in turn; the first one that tells two tags apart decides.
     * With no parameters every pair compares as 0.
     */
    public static Comparator<TagModel> getComparator(final SortParameter... parameters) {
        return new Comparator<TagModel>() {
            @Override
            public int compare(TagModel lhs, TagModel rhs) {
                int result = 0;
                for (SortParameter parameter : parameters) {
                    switch (parameter) {
                        case BY_ORDER:
                            int lOrder = lhs.getSequenceNumber();
                            int rOrder = rhs.getSequenceNumber();
                            result = lOrder < rOrder ? -1 : (lOrder == rOrder ? 0 : 1);
                            break;
                        case BY_TITLE:
                            result = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                            break;
                    }
                    if (result != 0) {
                        break;
                    }
                }
                return result;
            }
        };
    }
}
