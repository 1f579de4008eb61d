/*
 * Maps one news item in "News". Title, brief and full descriptions come from the current
 * localization that checkCurrentLocalization selects, with "" when there is none. Each item points
 * to a SubmoduleModel whose action type it exposes through ActionTypeItemInterface, and it has
 * tags through NewsTags rows. Natural ordering and getComparator both put the newest date first
 * and break ties by title, ignoring case.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.ActionTypeItemInterface;
import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.NewsLocalization;
import com.zalsano.nextel.models.relations.NewsTags;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = NewsModel.TABLE_NAME)
public class NewsModel extends BaseLocalizableModel<NewsLocalization> implements Comparable<NewsModel>, ActionTypeItemInterface {

    public static final String TABLE_NAME = "News";

    public static final String SUBMODULE_COLUMN = "submoduleId";

    public static final String TWITTER_COLUMN = "twitter";

    public static final String DATE_COLUMN = "date_column";

    public enum SortParameter {
        BY_DATE_DESC, BY_TITLE
    }

    /**
     * Compared numerically by compareTo and BY_DATE_DESC, so a larger value counts as newer and
     * sorts first.
     */
    @DatabaseField(columnName = DATE_COLUMN)
    private long date;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterLink;

    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true, foreignColumnName = "_id")
    private SubmoduleModel submodule;

    @ForeignCollectionField()
    private ForeignCollection<NewsLocalization> localization;

    @ForeignCollectionField()
    private ForeignCollection<NewsTags> foreignTags;

    /**
     * Returns "" when no localization is selected, so callers do not need their own null check for
     * a missing localization.
     */
    public String getFullDescr() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescr();
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * An item with no current localization gets "" from getTitle and is therefore hidden.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<NewsLocalization> getLocalizationFields() {
        return localization;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefDescr() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescr();
    }

    public ForeignCollection<NewsTags> getForeignTags() {
        return foreignTags;
    }

    @Override
    public SubmoduleModel getSubmodule() {
        return submodule;
    }

    /**
     * Sets only the submodule id, creating a placeholder SubmoduleModel if needed; an existing one
     * has its id changed in place.
     */
    public void setSubmodule(int id){
        if(submodule == null){
            this.submodule = new SubmoduleModel();
        }
        this.submodule.setId(id);
    }

    @Override
    public void setSubmodule(SubmoduleModel model){
        this.submodule = model;
    }

    /**
     * Returns 0 when no submodule is linked.
     */
    @Override
    public int getOptActionType() {
        return submodule != null ? submodule.getActionType() : 0;
    }

    /**
     * Returns a negative value for the newer item. For example, date 200 against 100 gives -1, so
     * 200 sorts first; equal dates fall back to a case-insensitive title comparison.
     */
    @Override
    public int compareTo(NewsModel newsModel) {
        return date < newsModel.date ? 1 : date > newsModel.date ? -1 : getTitle().compareToIgnoreCase(newsModel.getTitle());
    }

    /**
     * Accepts Object but casts both arguments to NewsModel, so comparing any other type throws
     * ClassCastException.
     */
    private static class NewsComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private NewsComparator(SortParameter... someParameters) {
            parameters = someParameters;
        }

        @Override
        public int compare(Object o, Object o2) {
            // With no parameters the loop does not run and every pair compares as 0, leaving the
            // order as given.
            int result = 0;
            for (SortParameter currentParameter : parameters) {
                switch (currentParameter) {
                    case BY_TITLE:
                        result = ((NewsModel) o).getTitle().compareToIgnoreCase(((NewsModel) o2).getTitle());
                        break;

                    // Same rule as compareTo: newer dates first, and equal dates are ordered by
                    // title.
                    case BY_DATE_DESC:
                        long date1 = ((NewsModel) o).getDate();
                        long date2 = ((NewsModel) o2).getDate();
                        result = date1 < date2 ? 1 : date1 > date2 ? -1 : ((NewsModel) o).getTitle().compareToIgnoreCase(((NewsModel) o2).getTitle());
                        break;
                }

                // Only the first sort parameter decides the order
                break;
            }

            return result;
        }
    }

    /**
     * Each call returns a new comparator that holds the given parameter array.
     */
    public static Comparator<Object> getComparator(SortParameter... someParameters) {
        return new NewsComparator(someParameters);
    }

}
