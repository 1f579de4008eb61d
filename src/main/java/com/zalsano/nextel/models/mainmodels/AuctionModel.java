/*
 * Maps a row of the Auctions table. Its title and description come from per-language
 * AuctionLocalization rows rather than from columns of its own. Each text getter first calls
 * checkCurrentLocalization and returns an empty string when no localization is selected. isVisible
 * counts an auction with an empty title as not visible.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.AuctionLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AuctionModel.TABLE_NAME)
public class AuctionModel
        extends BaseLocalizableModel<AuctionLocalization> {

    public static final String TABLE_NAME = "Auctions";
    public static final String EXHIBITOR_COLUMN = "exhibitor";

    @ForeignCollectionField
    private ForeignCollection<AuctionLocalization> localizationFields;

    /**
     * There is no foreignAutoCreate here, so the referenced exhibitor row must already exist.
     * setExhibitor(int) only fills in an id placeholder, reusing the existing ExhibitorModel
     * object if one is set.
     */
    @DatabaseField(columnName = EXHIBITOR_COLUMN,
            foreignColumnName = "_id",
            foreign = true
    )
    private ExhibitorModel exhibitor;

    public ExhibitorModel getExhibitor() {
        return exhibitor;
    }

    public void setExhibitor(int exhibitorId) {
        if (exhibitor == null)
            exhibitor = new ExhibitorModel();
        exhibitor.setId(exhibitorId);
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<AuctionLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
