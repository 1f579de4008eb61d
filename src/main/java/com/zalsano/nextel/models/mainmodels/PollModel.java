/*
 * Maps a poll to the Polls table, with start and end dates stored as long values. Title,
 * description and the thank-you texts come from the localizationFields collection through the base
 * class's current localization. Each text getter calls checkCurrentLocalization before reading
 * currentLocalization and falls back to an empty string. A poll is visible only when its title is
 * non-empty, and sorting puts later start dates first.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.PollLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PollModel.TABLE_NAME)
public class PollModel extends BaseLocalizableModel<PollLocalization> implements Comparable<PollModel> {
    public static final String TABLE_NAME = "Polls";

    public static final String START_DATE_COLUMN = "startDate";

    public static final String END_DATE_COLUMN = "endDate";

    @DatabaseField(columnName = START_DATE_COLUMN)
    private long startDate;

    @DatabaseField(columnName = END_DATE_COLUMN)
    private long endDate;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollLocalization> localizationFields;

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getDescription();
    }

    /**
     * The thank-you texts follow the same fallback as the title, so callers always receive ""
     * rather than null when no localization is current.
     */
    public String getThanksTitle() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getThanksTitle();
    }

    public String getThanksDescription() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getThanksDescription();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<PollLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public int compareTo(PollModel another) {
        // Sorts descending by startDate: comparing 200 with 100 yields -1, so the poll starting at
        // 200 comes first. Equal dates fall back to case-insensitive title order, so two polls
        // starting together are listed alphabetically.
        return (startDate < another.startDate)
                ? 1
                : (startDate > another.startDate)
                    ? -1
                    : getTitle().compareToIgnoreCase(another.getTitle());
    }
}
