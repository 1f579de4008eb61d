/*
 * Maps an event to a row of the PublicEvents table, holding a code, a price kept as text, start
 * and end times and three flags. Title and description come from the localization selected by the
 * base class, and an event counts as visible only when that title is non-empty. No ordering is
 * defined on events here, so callers sort by the exposed fields themselves.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.EventLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = EventModel.TABLE_NAME)
public class EventModel extends BaseLocalizableModel<EventLocalization> {

    public static final String TABLE_NAME = "PublicEvents";
    public static final String CODE_COLUMN = "code";
    public static final String PRICE_COLUMN = "price";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String IS_DOWNLOAD_COLUMN = "isDownload";
    public static final String IS_PUBLIC_COLUMN = "isPublic";
    public static final String IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED = "isConnectionBetweenEventAndPushNotDeleted";

    /**
     * Filled by ORMLite from EventLocalization rows pointing back to this event; not stored as a
     * column.
     */
    @ForeignCollectionField
    private ForeignCollection<EventLocalization> localization;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    /**
     * Kept as a String, so no numeric parsing or validation happens in this model.
     */
    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;

    /**
     * Either time may be null; the getters hand out the stored Date instance itself, so mutating a
     * returned Date changes this model.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    @DatabaseField(columnName = IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED)
    private boolean isConnectionBetweenEventAndPushNotDeleted;

    /**
     * ORMLite reads and writes the annotated fields directly by default, so the setIs... setter
     * names play no part in persistence, while renaming a column constant does.
     */
    @DatabaseField(columnName = IS_DOWNLOAD_COLUMN)
    private boolean isDownload;

    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * False when no localization is selected, since getTitle() then yields "".
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<EventLocalization> getLocalizationFields() {
        return localization;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Returns "" when no localization is selected.
     */
    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public boolean isConnectionBetweenEventAndPushNotDeleted() {
        return isConnectionBetweenEventAndPushNotDeleted;
    }

    public void setIsConnectionBetweenEventAndPushNotDeleted(boolean isConnectionBetweenAccountAndPushNotDeleted) {
        this.isConnectionBetweenEventAndPushNotDeleted = isConnectionBetweenAccountAndPushNotDeleted;
    }
}
