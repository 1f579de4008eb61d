/*
 * Maps one row of the ContentPages table with ORMLite. Contact links, address, price, coordinates,
 * order and times are plain columns set through setters. The title and HTML content are not
 * columns here: each read first calls checkCurrentLocalization and then takes the text from
 * currentLocalization, which belongs to the ContentPageLocalization rows in localizationFields.
 * isVisible depends on that title, so a page with no title in the current language counts as
 * hidden. getDate combines two DateUtils formatters to turn the start and end times into one
 * display string for a given time zone.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.ContentPageLocalization;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A content page: a free page with title and HTML content plus contact data, address and an
 * optional location. Pages of a downloaded event carry the event id; pages with an action type
 * are opened by the modules 19, 20 and 21.
 */
@DatabaseTable(tableName = ContentPageModel.TABLE_NAME)
public class ContentPageModel extends BaseLocalizableModel<ContentPageLocalization> {

    public static final String TABLE_NAME = "ContentPages";
    /**
     * Each column name is used by the annotation on its field, so renaming a constant renames the
     * stored column.
     */
    public static final String CODE_COLUMN = "code";
    public static final String LINKED_IN_COLUMN = "linkedIn";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEB_SITE_COLUMN = "webSite";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String LOCATION_COLUMN = "location";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    /**
     * The Java field order is stored in a column named sequence.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String PRICE_COLUMN = "price";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String ADDRESS_COLUMN = "address";

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = LINKED_IN_COLUMN)
    private String linkedIn;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    /**
     * Loaded together with the page, so its title and floor can be shown.
     */
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id", foreignAutoRefresh = true)
    private LocationModel location;

    /**
     * Primitive doubles: a page without coordinates holds 0.0 for both, never null.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * Defaults to 0 when never set.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * Id of the downloaded event the page belongs to; 0 for pages of the app itself.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Kept as text, so the price is shown exactly as stored, with no numeric formatting.
     */
    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    /**
     * Nullable; getDate returns null unless both startTime and endTime are set.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * ORMLite fills this with the ContentPageLocalization rows that point to this page when the
     * page is read through a DAO; on a page built with new it stays null.
     */
    @ForeignCollectionField
    private ForeignCollection<ContentPageLocalization> localizationFields;

    public void setCode(String code) {
        this.code = code;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public LocationModel getLocation() {
        return location;
    }

    /**
     * Takes an id rather than a LocationModel. It reuses the existing location object with the new
     * id, or creates an id-only LocationModel. The location's title and floor are only present
     * after the page is read back, when foreignAutoRefresh loads the row.
     */
    public void setLocation(int locationId) {
        if (location == null) {
            location = new LocationModel();
        }
        location.setId(locationId);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Start day and time span in the given time zone, e.g. "tue 14 jun, 10:00 - 12:00" (the day
     * in lower case, dots removed). Null when the start or end time is missing.
     */
    public String getDate(String timeZoneId) {
        // Checked first, because passing a null Date to format would throw.
        if (startTime == null || endTime == null) {
            return null;
        }
        // replaceAll takes a regular expression, so the dot is escaped; an unescaped "." would
        // delete every character of the day text. Only the day of startTime is shown, so a span
        // that ends on a later day still shows one day with the two times.
        return String.format("%s, %s - %s",
                DateUtils.getEventsWithTimeZone(timeZoneId).format(startTime).toLowerCase().replaceAll("\\.", ""),
                DateUtils.getContentPagesToTimeWithTimeZone(timeZoneId).format(startTime),
                DateUtils.getContentPagesToTimeWithTimeZone(timeZoneId).format(endTime));
    }

    /**
     * The page content (HTML) in Global.currentLanguage; "" when there is none.
     */
    public String getContent() {
        // checkCurrentLocalization runs before currentLocalization is read; it can still leave it
        // null, which the empty-string fallback covers.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getContent();
    }

    @Override
    public ForeignCollection<ContentPageLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty is true for both null and "", so a localization whose title is missing
        // also hides the page.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // Returns "" rather than null when there is no current localization.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
