/*
 * Maps one user row of the "MMUsers" table through ORMLite. Profile and contact details are plain
 * string columns, the location is a foreign reference, and a collection of MMUserLocalization rows
 * feeds the localizable base class. getCurrentName builds a display name from last name, insertion
 * and first name, falling back to the full name, and both getTitle and isVisible go through it.
 * The two ORDER_BY strings repeat that fallback in SQL, so sorting in the database agrees with the
 * names shown. chatCount and score carry no DatabaseField annotation, so they are held in memory
 * only.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.MMUserLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMUserModel.TABLE_NAME)
public class MMUserModel extends BaseLocalizableModel<MMUserLocalization> {

    public static final String TABLE_NAME = "MMUsers";

    public static final String FULL_NAME_COLUMN = "full_name";

    public static final String FIRST_NAME_COLUMN = "first_name";

    public static final String LAST_NAME_COLUMN = "last_name";

    public static final String INSERTION_COLUMN = "name_insertion";

    public static final String TITLE_COLUMN = "title";

    public static final String ADDRESS_COLUMN = "address";

    public static final String SECTOR_COLUMN = "sector";

    public static final String EXPERTISE_COLUMN = "expertise";

    public static final String EXPERTISE_SHORT_COLUMN = "expertiseShort";

    public static final String PHONE_COLUMN = "phone";

    public static final String WEB_SITE_COLUMN = "web_site";

    public static final String POSITION_COLUMN = "position";

    public static final String COMPANY_COLUMN = "company";

    public static final String INDUSTRY_COLUMN = "industry";

    public static final String EMAIL_COLUMN = "email";

    public static final String LINKED_IN_URL_COLUMN = "linkedInUrl";

    public static final String LINKED_IN_FULL_NAME_COLUMN = "linkedInFullName";

    public static final String LINKED_IN_ID_COLUMN = "linkedInId";

    public static final String TWITTER_URL_COLUMN = "twitterUrl";

    public static final String FACEBOOK_URL_COLUMN = "facebookUrl";

    public static final String GOOGLE_URL_COLUMN = "googlePlusUrl";

    public static final String DESCRIPTION_COLUMN = "description";

    public static final String LOCATION_ID_COLUMN = "location_id";

    public static final String LOCATION_COLUMN = "location";

    public static final String TWITTER_SCREEN_NAME_COLUMN = "twitterScreenName";

    /**
     * Format arguments are 1 = first_name, 2 = last_name, 3 = full_name, giving a case-insensitive
     * sort by last name and then first name; when last_name is null or empty both keys become
     * full_name. For example, last "Bakker" and first "Anna" sorts as ("Bakker", "Anna"), while an
     * empty last name with full name "Zoe" sorts as ("Zoe", "Zoe"). Insertion is not part of the
     * key.
     */
    public static final String ORDER_BY_CURRENT_NAME = String.format("(CASE WHEN (%2$s IS NULL or %2$s = '') " +
            "THEN (%3$s COLLATE NOCASE) " +
            "ELSE (%2$s COLLATE NOCASE) " +
            "END), " +
            "(CASE WHEN (%2$s IS NULL or %2$s = '') " +
            "THEN (%3$s COLLATE NOCASE) " +
            "ELSE (%1$s COLLATE NOCASE) " +
            "END)", FIRST_NAME_COLUMN, LAST_NAME_COLUMN, FULL_NAME_COLUMN);

    /**
     * Uses the same fallback as ORDER_BY_CURRENT_NAME with the keys swapped: first name, then last
     * name. The CASE still tests last_name, so a row that has a first name but no last name sorts
     * by full_name in both keys.
     */
    public static final String ORDER_BY_CURRENT_NAME_FIRST_NAME = String.format("(CASE WHEN (%2$s IS NULL or %2$s = '') " +
            "THEN (%3$s COLLATE NOCASE) " +
            "ELSE (%1$s COLLATE NOCASE) " +
            "END), " +
            "(CASE WHEN (%2$s IS NULL or %2$s = '') " +
            "THEN (%3$s COLLATE NOCASE) " +
            "ELSE (%2$s COLLATE NOCASE) " +
            "END)", FIRST_NAME_COLUMN, LAST_NAME_COLUMN, FULL_NAME_COLUMN);

    @DatabaseField(columnName = FULL_NAME_COLUMN)
    private String fullName;

    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;

    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;

    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = SECTOR_COLUMN)
    private String sector;

    @DatabaseField(columnName = EXPERTISE_COLUMN)
    private String expertise;

    @DatabaseField(columnName = EXPERTISE_SHORT_COLUMN)
    private String expertiseShort;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String company;

    @DatabaseField(columnName = INDUSTRY_COLUMN)
    private String industry;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = LINKED_IN_URL_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = LINKED_IN_FULL_NAME_COLUMN)
    private String linkedInFullName;

    @DatabaseField(columnName = LINKED_IN_ID_COLUMN)
    private String linkedInId;

    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = TWITTER_SCREEN_NAME_COLUMN)
    private String twitterScreenName;

    @DatabaseField(columnName = FACEBOOK_URL_COLUMN)
    private String facebookUrl;

    @DatabaseField(columnName = GOOGLE_URL_COLUMN)
    private String googlePlusUrl;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = LOCATION_COLUMN)
    private String location;

    /**
     * Only the LocationModel's id is written to location_id, matched against the location table's
     * "_id". No auto-refresh is set, so a loaded user's LocationModel carries only that id.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel locationId;

    /**
     * Returned by getLocalizationFields, which is how the localizable base class reaches this
     * user's localized rows.
     */
    @ForeignCollectionField()
    private ForeignCollection<MMUserLocalization> localizations;

    /**
     * Not persisted, so it is 0 on every object loaded from the database until it is set.
     */
    private int chatCount;

    /**
     * Not persisted either; like chatCount it starts at 0 after each load.
     */
    private int score;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    /**
     * Writes the inherited title field, but getTitle in this class returns getCurrentName and
     * never reads that field.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getExpertiseShort() {
        return expertiseShort;
    }

    public void setExpertiseShort(String expertiseShort) {
        this.expertiseShort = expertiseShort;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getLinkedInFullName() {
        return linkedInFullName;
    }

    public void setLinkedInFullName(String linkedInFullName) {
        this.linkedInFullName = linkedInFullName;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getGooglePlusUrl() {
        return googlePlusUrl;
    }

    public void setGooglePlusUrl(String googlePlusUrl) {
        this.googlePlusUrl = googlePlusUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public LocationModel getLocationId() {
        return locationId;
    }

    public void setLocationId(LocationModel locationId) {
        this.locationId = locationId;
    }

    /**
     * Creates a placeholder LocationModel when none exists and sets only its id, which is all the
     * foreign column stores. If a LocationModel is already referenced, that same object has its id
     * changed in place rather than being replaced.
     */
    public void setLocationId(int id) {
        if(this.locationId == null){
            this.locationId = new LocationModel();
        }
        this.locationId.setId(id);
    }

    @Override
    public ForeignCollection<MMUserLocalization> getLocalizationFields() {
        return localizations;
    }

    /**
     * Hidden exactly when the composed name is empty. With lastName and fullName both null,
     * getCurrentName returns null, TextUtils.isEmpty(null) is true, and the user is not visible.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getCurrentName());
    }

    @Override
    public String getTitle() {
        return getCurrentName();
    }

    /**
     * Examples: last "Vries", insertion "de", first "Jan" gives "Vries, de Jan"; last "Vries"
     * alone gives "Vries"; last "Vries" with only insertion "de" gives "Vries, de " with a
     * trailing space. When lastName is null or empty, fullName is returned unchanged and may be
     * null.
     */
    public String getCurrentName() {
        String firstPart;
        if (TextUtils.isEmpty(lastName)) {
            firstPart = fullName;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(lastName);
            // The separator is added only when insertion or first name follows, so a lone last
            // name has no dangling comma.
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                stringBuilder.append(", ");
            }
            if (!TextUtils.isEmpty(insertion)) {
                stringBuilder.append(insertion).append(' ');
            }
            if (!TextUtils.isEmpty(firstName)) {
                stringBuilder.append(firstName);
            }
            firstPart = stringBuilder.toString();
        }

        return firstPart;
    }
}
