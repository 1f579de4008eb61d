/*
 * ORMLite table of speakers: contact, social and event fields are plain columns, while names and
 * the description are read from the SpeakerLocalization that checkCurrentLocalization selects.
 * getTitle, isVisible and compareTo all build on getFirstName and getLastName, so they follow the
 * current language and fall back to "" when no localization is selected. Tags are reached through
 * the SpeakersTags join rows in a second foreign collection.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.SpeakerLocalization;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A speaker. Contact and social fields are stored here; names and descriptions come from the
 * SpeakerLocalization rows for the current language. Tags are linked through SpeakersTags.
 */
@DatabaseTable(tableName = SpeakerModel.TABLE_NAME)
public class SpeakerModel extends BaseLocalizableModel<SpeakerLocalization> implements Comparable<SpeakerModel> {

    public static final String TABLE_NAME = "Speakers";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String COMPANY_COLUMN = "company";
    public static final String ADDRESS_COLUMN = "address";
    public static final String POSITION_COLUMN = "position";
    public static final String INSERTION_COLUMN = "insertion";
    public static final String NAME_TITLE_COLUMN = "nameTitle";
    public static final String WEBSITE_COLUMN = "website";
    public static final String LINKEDIN_COLUMN = "linkedinUrl";
    public static final String TWITTER_COLUMN = "twitterUrl";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phoneNumber;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String companyName;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = NAME_TITLE_COLUMN)
    private String nameTitle;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedinUrl;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterUrl;

    /**
     * Kept as a column of the speaker row itself, not in a separate relation table, so it is saved
     * only when this row is updated.
     */
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * isInEvent and eventId have setters but no getters in this class.
     */
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Named localizations, not localizationFields as in the other models; getLocalizationFields
     * exposes it to BaseLocalizableModel under the common name.
     */
    @ForeignCollectionField
    private ForeignCollection<SpeakerLocalization> localizations;

    /**
     * Join rows linking this speaker to tags; each tag is reached through its SpeakersTags row,
     * not stored here.
     */
    @ForeignCollectionField
    private ForeignCollection<SpeakersTags> foreignTags;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public void setNameTitle(String nameTitle) {
        this.nameTitle = nameTitle;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public ForeignCollection<SpeakersTags> getForeignTags() {
        return foreignTags;
    }

    /**
     * "" when no localization is selected.
     */
    public String getFirstName() {
        // checkCurrentLocalization runs before every read so the value follows the current
        // language; each name getter calls it on its own, so getTitle and compareTo trigger it
        // once per name.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFirstName();
    }

    public String getLastName() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getLastName();
    }

    /**
     * Returns the full description of the selected localization, "" when there is none.
     */
    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescr();
    }

    /**
     * First and last name joined with ", ", as ParticipantModel does.
     */
    @Override
    public String getTitle() {
        // TextUtils.join keeps empty parts: a speaker with only the last name "Smith" gets ",
        // Smith", and one without any localization gets ", ".
        return TextUtils.join(", ", new String[]{getFirstName(), getLastName()});
    }

    /**
     * Visible only when both first and last name are non-empty.
     */
    @Override
    public boolean isVisible() {
        // The last name is tested first, and && skips getFirstName when it is empty.
        return !TextUtils.isEmpty(getLastName()) && !TextUtils.isEmpty(getFirstName());
    }

    @Override
    public ForeignCollection<SpeakerLocalization> getLocalizationFields() {
        return localizations;
    }

    /**
     * By last name, then first name, ignoring case.
     */
    @Override
    public int compareTo(SpeakerModel another) {
        // Last names decide first; only when they match ignoring case, such as "smith" and
        // "Smith", do first names decide, so "Anna" sorts before "bob".
        int result = getLastName().compareToIgnoreCase(another.getLastName());
        return result != 0 ? result : getFirstName().compareToIgnoreCase(another.getFirstName());
    }
}
