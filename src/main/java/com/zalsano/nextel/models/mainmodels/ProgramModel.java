/*
 * Maps one program item to the Programs table. It combines scalar columns (times, flags, rating,
 * organization and participants text), foreign references to a location, a theme and a virtual
 * user, and lazy collections of join rows for locations, PDFs, users, sessions, tags and speakers.
 * The localized title and descriptions are read through the base class's current localization,
 * with an empty-string fallback. The format methods and getPdfs copy those collections, sort the
 * copies with the nested comparators, and build display strings or lists. getComparator chains
 * start-time and title ordering according to a list of SortParameter values.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.ProgramLocalization;
import com.zalsano.nextel.models.relations.ProgramLocation;
import com.zalsano.nextel.models.relations.ProgramPdfModel;
import com.zalsano.nextel.models.relations.ProgramSession;
import com.zalsano.nextel.models.relations.ProgramsSpeakers;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.models.relations.ProgramsUsers;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = ProgramModel.TABLE_NAME)
public class ProgramModel extends BaseLocalizableModel<ProgramLocalization> implements Cloneable, Comparable<ProgramModel> {
    public static final String TABLE_NAME = "Programs";

    public static final String LOCATION_COLUMN = "locationId";

    public static final String START_TIME_COLUMN = "startTime";

    public static final String END_TIME_COLUMN = "endTime";

    public static final String ORGANIZATION_COLUMN = "organization";

    public static final String PARTICIPANTS_COLUMN = "participants";

    public static final String SESSIONS_COLUMN = "sessionsEnabled";

    public static final String GENERAL_COLUMN = "general";

    public static final String PRIVATE_COLUMN = "private";

    public static final String THEME_COLUMN = "theme";

    public static final String VIRTUAL_USER_COLUMN = "virtualUserId";

    public static final String RATING_COLUMN = "rating";

    public static final String RATING_ENABLED_COLUMN = "ratingEnabled";

    public static final String FAVORITE_COLUMN = "favorite";

    public static final String EVENT_ID_COLUMN = "eventId";

    public static final String IS_IN_EVENT_COLUMN = "isInEvent";

    /**
     * Only the referenced location's _id is stored in this column; virtualUser and theme below are
     * stored the same way.
     */
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel location;

    /**
     * These are join rows that ORMLite fills lazily. Iterating them, as the format methods and
     * getPdfs do, reads from the database.
     */
    @ForeignCollectionField
    private ForeignCollection<ProgramLocation> foreignLocations;

    @ForeignCollectionField
    private ForeignCollection<ProgramPdfModel> pdfs;

    @DatabaseField(columnName = VIRTUAL_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel virtualUser;

    @ForeignCollectionField
    private ForeignCollection<ProgramsUsers> foreignUsers;

    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    @DatabaseField(columnName = SESSIONS_COLUMN)
    private boolean sessionsEnabled;

    @DatabaseField(columnName = GENERAL_COLUMN)
    private boolean general;

    @DatabaseField(columnName = PRIVATE_COLUMN)
    private boolean isPrivate;

    @DatabaseField(columnName = RATING_COLUMN)
    private int rating;

    @DatabaseField(columnName = RATING_ENABLED_COLUMN)
    private boolean ratingEnabled;

    @DatabaseField(columnName = ORGANIZATION_COLUMN)
    private String organization;

    @DatabaseField(columnName = PARTICIPANTS_COLUMN)
    private String participants;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @ForeignCollectionField
    private ForeignCollection<ProgramSession> foreignSessions;

    @ForeignCollectionField
    private ForeignCollection<ProgramsTags> foreignTags;

    @ForeignCollectionField
    private ForeignCollection<ProgramsSpeakers> foreignSpeakers;

    /**
     * Links the localization rows through their ownerId column rather than through the default
     * foreign-field lookup.
     */
    @ForeignCollectionField(foreignColumnName = "ownerId")
    private ForeignCollection<ProgramLocalization> localizationFields;

    @DatabaseField(columnName = THEME_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramTheme theme;

    /**
     * This field is not annotated, so ORMLite neither stores nor loads it. It starts at 0 on every
     * instance and holds only what setColumn sets in memory.
     */
    private int column = 0;

    public int getColumn() {
        return column;
    }

    public void setColumn(int i) {
        column = i;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(LocationModel location) {
        this.location = location;
    }

    /**
     * Creates an id-only placeholder, or reuses an existing LocationModel and overwrites its id.
     * setVirtualUser(int) and setTheme(int) follow the same pattern, so a shared referenced object
     * changes for every holder.
     */
    public void setLocation(int locationId) {
        if (location == null) {
            location = new LocationModel();
        }
        location.setId(locationId);
    }

    public MMUserModel getVirtualUser() {
        return virtualUser;
    }

    public void setVirtualUser(MMUserModel virtualUser) {
        this.virtualUser = virtualUser;
    }

    public void setVirtualUser(int virtualUserId) {
        if (virtualUser == null) {
            virtualUser = new MMUserModel();
        }
        virtualUser.setId(virtualUserId);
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

    public String getColor() {
        // Returns null when no theme is set, unlike getLocationTitle, which falls back to "".
        return (theme == null) ? null : theme.getColor();
    }

    public String getLocationTitle() {
        return (location == null) ? "" : location.getTitle();
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public void setSessionsEnabled(boolean sessions) {
        this.sessionsEnabled = sessions;
    }

    public boolean isGeneral() {
        return general;
    }

    public void setGeneral(boolean general) {
        this.general = general;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public int compareTo(ProgramModel another) {
        // Sorts ascending by start time. Both programs must have a non-null startTime, because the
        // receiver's Date is dereferenced and Date.compareTo dereferences its argument.
        return this.getStartTime().compareTo(another.getStartTime());
    }

    public void setTheme(int themeId) {
        if (theme == null) {
            theme = new ProgramTheme();
        }
        theme.setId(themeId);
    }

    public void setTheme(ProgramTheme theme) {
        this.theme = theme;
    }

    public ForeignCollection<ProgramsSpeakers> getForeignSpeakers() {
        return foreignSpeakers;
    }

    public ForeignCollection<ProgramsUsers> getForeignUsers() {
        return foreignUsers;
    }

    public String formatForeignSpeakers() {
        StringBuilder result = new StringBuilder();
        ForeignCollection<ProgramsSpeakers> fc = getForeignSpeakers();
        // Copying the lazy collection reads all the join rows and gives Collections.sort a mutable
        // list; the stored collection itself stays unsorted.
        ArrayList<ProgramsSpeakers> taskFieldsList = new ArrayList<>(fc);
        Collections.sort(taskFieldsList, new SpeakerOrderComparator());
        for (ProgramsSpeakers ps : taskFieldsList) {
            SpeakerModel sp = ps.getPerson();
            // Skips join rows without a speaker and speakers whose isVisible is false. The
            // separator is added only once something has already been written, so the result has
            // no leading or trailing comma.
            if ((sp != null) && (sp.isVisible())) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                // Each entry is the first name and a space, then the insertion and a space when it
                // is non-empty, then the last name. For example, "Ann Lee" at sequence 1 and "Bo
                // Kim" at sequence 2 give "Ann Lee, Bo Kim".
                result.append(sp.getFirstName()).append(' ');
                if (!TextUtils.isEmpty(sp.getInsertion()))
                    result.append(sp.getInsertion()).append(' ');
                result.append(sp.getLastName());
            }
        }
        return result.toString();
    }

    public String formatForeignUsers() {
        StringBuilder result = new StringBuilder();
        ForeignCollection<ProgramsUsers> fc = getForeignUsers();
        ArrayList<ProgramsUsers> taskFieldsList = new ArrayList<>(fc);
        Collections.sort(taskFieldsList, new UserOrderComparator());
        for (ProgramsUsers pu : taskFieldsList) {
            MMUserModel up = pu.getUser();
            if ((up != null) && (up.isVisible())) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                // Users with an empty last name are shown by getFullName instead. Otherwise each
                // non-empty name part is appended, so a user with only a last name appears as just
                // that name, with no leading space.
                if (TextUtils.isEmpty(up.getLastName())) {
                    result.append(up.getFullName());
                } else {
                    StringBuilder title = new StringBuilder();
                    if (!TextUtils.isEmpty(up.getFirstName()))
                        title.append(up.getFirstName()).append(' ');
                    if (!TextUtils.isEmpty(up.getInsertion()))
                        title.append(up.getInsertion()).append(' ');
                    if (!TextUtils.isEmpty(up.getLastName()))
                        title.append(up.getLastName());
                    result.append(title.toString());
                }
            }
        }
        return result.toString();
    }

    public ForeignCollection<ProgramLocation> getForeignLocations() {
        return foreignLocations;
    }

    public ForeignCollection<ProgramSession> getForeignSessions() {
        return foreignSessions;
    }

    public ForeignCollection<ProgramsTags> getForeignTags() {
        return foreignTags;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ProgramLocalization> getLocalizationFields() {
        return localizationFields;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getBriefDescr();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getFullDescr();
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public String getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        // String conversion shows the localized title, or "" when no localization is current.
        return getTitle();
    }

    /**
     * Parameters are applied in the order given. The array is kept as passed, not copied, so later
     * changes to an explicitly passed array alter this comparator.
     */
    public static Comparator<Object> getComparator(SortParameter... parameters) {
        return new ProgramComparator(parameters);
    }

    /**
     * Reads the startTime fields directly and gives the same ascending order as compareTo.
     */
    public static class ByDateComparator implements Comparator<ProgramModel> {
        @Override
        public int compare(ProgramModel lhs, ProgramModel rhs) {
            return lhs.startTime.compareTo(rhs.startTime);
        }
    }

    public static class SpeakerOrderComparator implements Comparator<ProgramsSpeakers> {

        @Override
        public int compare(ProgramsSpeakers lhs, ProgramsSpeakers rhs) {
            int lhsOrder = lhs.getSequenceNumber();
            int rhsOrder = rhs.getSequenceNumber();
            // Lower sequence numbers come first: comparing 3 with 1 returns 2, so sequence 1 sorts
            // ahead. Equal numbers fall back to case-insensitive last name, but only when both
            // persons and both last names are non-null. Otherwise the pair counts as equal, and
            // because Collections.sort is stable it keeps its original relative order.
            return (lhsOrder == rhsOrder) ?
                    (((lhs.getPerson() != null) && (rhs.getPerson() != null))
                            && ((lhs.getPerson().getLastName() != null) && (rhs.getPerson().getLastName() != null)) ?
                            lhs.getPerson().getLastName().compareToIgnoreCase(rhs.getPerson().getLastName())
                            : 0)
                    : lhsOrder - rhsOrder;
        }
    }

    public static class UserOrderComparator implements Comparator<ProgramsUsers> {

        @Override
        public int compare(ProgramsUsers lhs, ProgramsUsers rhs) {
            int lhsOrder = lhs.getSequenceNumber();
            int rhsOrder = rhs.getSequenceNumber();
            // Applies the same rule as SpeakerOrderComparator to the users of ProgramsUsers rows:
            // sequence number first, then last name when both are present.
            return (lhsOrder == rhsOrder) ?
                    (((lhs.getUser() != null) && (rhs.getUser() != null))
                            && ((lhs.getUser().getLastName() != null) && (rhs.getUser().getLastName() != null))?
                            lhs.getUser().getLastName().compareToIgnoreCase(rhs.getUser().getLastName())
                            : 0)
                    : lhsOrder - rhsOrder;
        }
    }

    public enum SortParameter {
        BY_START_TIME,
        BY_TITLE
    }

    /**
     * Typed as Comparator<Object>, it casts each argument to ProgramModel, so comparing anything
     * else throws ClassCastException.
     */
    private static class ProgramComparator implements Comparator<Object> {

        private SortParameter[] parameters;

        private ProgramComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            // With no parameters the loop never runs and every pair compares as 0. For example,
            // with BY_START_TIME then BY_TITLE, two programs with equal start times get 0 from the
            // first step, so their titles decide.
            int ret = 0;
            SortParameter[] parameters = this.parameters;
            for (SortParameter param : parameters) {
                switch (param) {
                    case BY_START_TIME:
                        ret = (((ProgramModel)lhsObj).getStartTime().compareTo(((ProgramModel)rhsObj).getStartTime()));
                        break;
                    case BY_TITLE:
                        ret = ((ProgramModel)lhsObj).getTitle().compareToIgnoreCase(((ProgramModel)rhsObj).getTitle());
                        break;
                }
                // later parameters only break ties
                if (ret != 0) {
                    break;
                }
            }
            return ret;
        }
    }

    public List<PdfModel> getPdfs() {
        ArrayList<PdfModel> pdfs = new ArrayList<>();
        // Join rows whose pdf is null are dropped. The result is a new list sorted by title
        // ignoring case, so adding to or removing from it leaves the stored collection untouched.
        for (ProgramPdfModel pdfProgram : this.pdfs) {
            if (pdfProgram.getPdf() != null) pdfs.add(pdfProgram.getPdf());
        }
        Collections.sort(pdfs, new Comparator<PdfModel>() {
            @Override
            public int compare(PdfModel lhs, PdfModel rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });

        return pdfs;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
    }
}
