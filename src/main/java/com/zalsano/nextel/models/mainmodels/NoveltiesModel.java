/*
 * Maps one novelty row in "Novelties" with a link, a favorite flag, a foreign RangeModel,
 * localizations and location relations through NoveltiesLocations. Title, brief and full info are
 * read from the current localization that checkCurrentLocalization selects, each falling back to
 * "" when none is selected. isVisible depends on that title being non-empty.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.NoveltiesLocalization;
import com.zalsano.nextel.models.relations.NoveltiesLocations;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NoveltiesModel.TABLE_NAME)
public class NoveltiesModel extends BaseLocalizableModel<NoveltiesLocalization>{
    public static final String TABLE_NAME = "Novelties";

    public static final String RANGE_COLUMN = "range";

    public static final String LINK_COLUMN = "link";

    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * foreignAutoCreate lets ORMLite insert the referenced RangeModel when it has not yet been
     * saved.
     */
    @DatabaseField(columnName = RANGE_COLUMN, foreign = true, foreignColumnName = "_id", foreignAutoCreate = true)
    private RangeModel range;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<NoveltiesLocalization> localizationFields;

    @ForeignCollectionField
    private ForeignCollection<NoveltiesLocations> foreignLocations;

    public RangeModel getRange() {
        return range;
    }

    /**
     * Builds an id-only RangeModel when none exists; otherwise it changes the existing range's id
     * in place.
     */
    public void setRange(int id) {
        if(range == null) {
            range = new RangeModel();
        }
        range.setId(id);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public ForeignCollection<NoveltiesLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        // Hidden when no localization is selected or the localized title is empty.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization != null ? currentLocalization.getTitle() : "";
    }
    /**
     * Reads the localization's brief description, with "" when none is selected.
     */
    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization != null ? currentLocalization.getBriefDescr() : "";
    }
    /**
     * Reads the localization's full description, with "" when none is selected.
     */
    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization != null ? currentLocalization.getFullDescr() : "";
    }

    public ForeignCollection<NoveltiesLocations> getForeignLocations() {
        return foreignLocations;
    }
}
