/*
 * Maps one row of the Sponsors table through ORMLite, with plain getters and setters for each
 * stored column. Localized text is read after checkCurrentLocalization; when no current
 * localization is found, title and full description come back as "", and isVisible then returns
 * false. Two foreign collections link the sponsor's SponsorLocalization and SponsorTags rows.
 * FEED_SEQUENCE_COMPARATOR orders sponsors for the home feed by sqNumber, then by title.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.SponsorLocalization;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A sponsor. inList shows it in the sponsors list, onHome in the sponsor feed of the home screen,
 * where it sorts by its home screen order (column "order"). Title and descriptions come from the
 * SponsorLocalization rows; tags and locations are linked through SponsorTags and
 * SponsorLocations.
 */
@DatabaseTable(tableName = SponsorModel.TABLE_NAME)
public class SponsorModel extends BaseLocalizableModel<SponsorLocalization> {

    /**
     * Each column constant below is also the name the matching field's annotation stores it under,
     * so changing a value renames that column in the table.
     */
    public static final String TABLE_NAME = "Sponsors";
    public static final String POST_ADDRESS_COLUMN = "postAddress";
    public static final String ON_HOME_COLUMN = "onHome";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String ORDER_COLUMN = "order";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String WEBSITE3_COLUMN = "website3";
    public static final String BILLING_ADDRESS_COLUMN = "billingAddress";
    public static final String IN_LIST_COLUMN = "inList";
    public static final String LINKED_TO_DETAILS_COLUMN = "linkedToDetails";
    public static final String CELL_PHONE_COLUMN = "cellPhone";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKED_IN_COLUMN = "linkedInUrl";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochureLink";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";

    /**
     * Sponsor feed order: ascending home screen order, then title ignoring case.
     */
    public static final Comparator<SponsorModel> FEED_SEQUENCE_COMPARATOR = new Comparator<SponsorModel>() {
        @Override
        public int compare(SponsorModel lhs, SponsorModel rhs) {
            // The comparator reads the private field directly, which it may do because it is
            // nested in SponsorModel; the class has no getter for the order.
            int lOrder = lhs.sqNumber;
            int rOrder = rhs.sqNumber;
            // Uses explicit less-than and greater-than tests instead of subtracting, so extreme
            // order values cannot overflow. Example: orders 2 and 5 give -1. Orders 3 and 3 with
            // titles "beta" and "Alpha" fall through to the titles and give a positive result, so
            // "Alpha" sorts first.
            return lOrder < rOrder ? -1 : lOrder > rOrder ? 1 : lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
    };

    @DatabaseField(columnName = POST_ADDRESS_COLUMN)
    private String postAddress;

    /**
     * This class has no getter for the flag; it only writes it, through setShowOnHome.
     */
    @DatabaseField(columnName = ON_HOME_COLUMN)
    private boolean showOnHome;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    /**
     * Home screen order, read only by FEED_SEQUENCE_COMPARATOR, where smaller values come first.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sqNumber;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = WEBSITE2_COLUMN)
    private String website2;

    @DatabaseField(columnName = WEBSITE3_COLUMN)
    private String website3;

    @DatabaseField(columnName = BILLING_ADDRESS_COLUMN)
    private String billingAddress;

    @DatabaseField(columnName = IN_LIST_COLUMN)
    private boolean isOnList;

    /**
     * Whether a tap in the sponsor feed opens the sponsor's details rather than its website.
     */
    @DatabaseField(columnName = LINKED_TO_DETAILS_COLUMN)
    private boolean linkedToDetails;

    @DatabaseField(columnName = CELL_PHONE_COLUMN)
    private String cellPhone;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = LINKED_IN_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    /**
     * ORMLite fills this with the SponsorLocalization rows whose foreign field points at this
     * sponsor; getLocalizationFields, the override the base class declares, returns it.
     */
    @ForeignCollectionField
    private ForeignCollection<SponsorLocalization> localizationFields;

    /**
     * The sponsor's SponsorTags link rows, filled by ORMLite the same way and returned unchanged
     * by getForeignTags.
     */
    @ForeignCollectionField
    private ForeignCollection<SponsorTags> foreignTags;

    public String getPostAddress() {
        return postAddress;
    }

    public void setPostAddress(String postAddress) {
        this.postAddress = postAddress;
    }

    public void setShowOnHome(boolean showOnHome) {
        this.showOnHome = showOnHome;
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

    /**
     * Sets the value that FEED_SEQUENCE_COMPARATOR sorts by.
     */
    public void setSqNumber(int sqNumber) {
        this.sqNumber = sqNumber;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite2() {
        return website2;
    }

    public void setWebsite2(String website2) {
        this.website2 = website2;
    }

    public String getWebsite3() {
        return website3;
    }

    public void setWebsite3(String website3) {
        this.website3 = website3;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public boolean isOnList() {
        return isOnList;
    }

    public void setIsOnList(boolean isOnList) {
        this.isOnList = isOnList;
    }

    public boolean isLinkedToDetails() {
        return linkedToDetails;
    }

    public void setLinkedToDetails(boolean linkedToDetails) {
        this.linkedToDetails = linkedToDetails;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public void setBrochureLink(String brochureLink) {
        this.brochureLink = brochureLink;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public ForeignCollection<SponsorTags> getForeignTags() {
        return foreignTags;
    }

    /**
     * checkCurrentLocalization runs first so that currentLocalization is set before use; when it
     * stays null, the result is "" rather than null.
     */
    public String getFullDescr() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    @Override
    public ForeignCollection<SponsorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a sponsor with no current
     * localization, or with an empty title in it, is not visible.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * Same lookup as getFullDescr; the "" fallback means FEED_SEQUENCE_COMPARATOR never gets a
     * null title from a sponsor without a current localization.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
