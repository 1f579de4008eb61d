/*
 * Maps an exhibitor to a row of the Exhibitors table with contact details, up to three websites,
 * social links, a brochure link, a sequence number and a favorite flag. Title, brief and full
 * descriptions come from the localization selected by the base class, and the exhibitor is visible
 * only when that title is non-empty. Tags, locations, beacons and auctions are not columns but
 * ORMLite foreign collections filled from rows that point back to this exhibitor. getWebSites()
 * gathers the three website fields into one list, and getAuction() picks a single auction from its
 * collection.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.ExhibitorLocalization;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.models.relations.ExhibitorLocations;
import com.zalsano.nextel.models.relations.ExhibitorTags;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = ExhibitorModel.TABLE_NAME)
public class ExhibitorModel extends BaseLocalizableModel<ExhibitorLocalization> {

    public static final String TABLE_NAME = "Exhibitors";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE1_COLUMN = "website1";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String ADDRESS_COLUMN = "address";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String FAX_COLUMN = "fax";
    public static final String ORDER_COLUMN = "order";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String CELL_PHONE = "cellPhone";

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = CELL_PHONE)
    private String cellPhone;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    /**
     * The second website is stored in the website1 column and the third, below, in website2; field
     * and column numbers differ by one, so keep each pair together when editing.
     */
    @DatabaseField(columnName = WEBSITE1_COLUMN)
    private String website2;

    @DatabaseField(columnName = WEBSITE2_COLUMN)
    private String website3;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * Sequence number, stored in the column named order and exposed as
     * getSqNumber()/setSqNumber().
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sqNumber;

    @DatabaseField(columnName = FAX_COLUMN)
    private String faxNumber;

    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    /**
     * Filled by ORMLite from ExhibitorLocalization rows pointing back to this exhibitor; a foreign
     * collection adds no column to the Exhibitors table.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<ExhibitorLocalization> localizationFields;

    @ForeignCollectionField
    private ForeignCollection<ExhibitorTags> foreignTags;

    @ForeignCollectionField
    private ForeignCollection<ExhibitorLocations> foreignLocations;

    /**
     * ORMLite needs AuctionModel to hold a foreign field of type ExhibitorModel for this
     * collection to be filled.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionModel> auctions;

    @ForeignCollectionField
    private ForeignCollection<BeaconsExhibitors> foreignBeacons;

    /**
     * The getter is spelled getWebSite while the setter is setWebsite; both touch the same field.
     */
    public String getWebSite() {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String url) {
        linkedInUrl = url;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSqNumber() {
        return sqNumber;
    }

    public void setSqNumber(int sqNumber) {
        this.sqNumber = sqNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    /**
     * The relation collections are returned as held, not copied; ForeignCollection add and remove
     * calls on them write to the database.
     */
    public ForeignCollection<ExhibitorTags> getForeignTags() {
        return foreignTags;
    }

    public ForeignCollection<ExhibitorLocations> getForeignLocations() {
        return foreignLocations;
    }

    public ForeignCollection<BeaconsExhibitors> getForeignBeacons() {
        return foreignBeacons;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public void setBrochureLink(String brochureLink) {
        this.brochureLink = brochureLink;
    }

    /**
     * Builds a fresh list on each call in the fixed order website, website2, website3, skipping
     * null or empty values; with website "a", website2 "" and website3 "c" it returns [a, c], and
     * with none set it returns an empty list, never null.
     */
    public ArrayList<String> getWebSites() {
        ArrayList<String> webSites = new ArrayList<>();
        if (!TextUtils.isEmpty(website)) {
            webSites.add(website);
        }
        if (!TextUtils.isEmpty(website2)) {
            webSites.add(website2);
        }
        if (!TextUtils.isEmpty(website3)) {
            webSites.add(website3);
        }

        return webSites;
    }

    /**
     * Returns null when there is no auction; otherwise only the first element the collection's
     * iterator yields, ignoring any others.
     */
    public AuctionModel getAuction() {
        return auctions.isEmpty() ? null : auctions.iterator().next();
    }

    /**
     * False when no localization is selected, because getTitle() then yields "".
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ExhibitorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean value) {
        this.favorite = value;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Both description getters read the selected localization's getBriefDescr() or getFullDescr()
     * and return "" when none is selected.
     */
    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescr();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescr();
    }

}
