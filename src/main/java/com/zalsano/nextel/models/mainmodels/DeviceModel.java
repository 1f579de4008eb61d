/*
 * Maps a device to a row of the Devices table with a serial number, a name and a favorite flag.
 * Unlike the other models here, its title and visibility come from the stored name, while
 * description and extra info still come from the localization selected by the base class. Devices
 * and file entities are joined through FileEntityDevice rows, reached here through
 * foreignFileEntities and in FileEntityModel through foreignDevices.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.DeviceLocalization;
import com.zalsano.nextel.models.relations.FileEntityDevice;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DeviceModel.TABLE_NAME)
public class DeviceModel extends BaseLocalizableModel<DeviceLocalization>
        implements Comparable<DeviceModel>, Serializable {

    public static final String TABLE_NAME = "Devices";
    public static final String SERIAL_NUMBER_COLUMN = "serialNumber";
    public static final String NAME_COLUMN = "name";
    public static final String FAVORITE_COLUMN = "isFavorite";

    @DatabaseField(columnName = SERIAL_NUMBER_COLUMN)
    private String serialNumber;
    @DatabaseField(columnName = NAME_COLUMN)
    private String name;
    @ForeignCollectionField
    private ForeignCollection<DeviceLocalization> localizationsFields;
    /**
     * Not a column: ORMLite fills this from FileEntityDevice rows whose foreign field points at
     * this device.
     */
    @ForeignCollectionField
    private ForeignCollection<FileEntityDevice> foreignFileEntities;
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Hidden when the name is null or empty, regardless of any localization.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getName());
    }

    @Override
    public String getTitle() {
        return getName();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public ForeignCollection<DeviceLocalization> getLocalizationFields() {
        return localizationsFields;
    }

    public ForeignCollection<FileEntityDevice> getForeignFileEntities() {
        return foreignFileEntities;
    }

    /**
     * Compares the raw name field case-sensitively, so both names must be non-null; "Zeta" sorts
     * before "alpha" because 'Z' (90) is below 'a' (97).
     */
    @Override
    public int compareTo(DeviceModel another) {
        return name.compareTo(another.name);
    }

    /**
     * Both localized getters return "" when no localization is selected.
     */
    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public String getExtraInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getExtraInfo();
    }

}
