package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An invitation to a meeting sent to the current user by another networking user. authorId is an
 * MMUsers id and meetingId a Meetings id. The state is stored by constant name.
 */
@DatabaseTable(tableName = InvitationModel.TABLE_NAME)
public class InvitationModel extends BaseDBModel {

    public static final String TABLE_NAME = "Invitations";
    public static final String AUTHOR_COLUMN = "authorId";
    public static final String MEETING_COLUMN = "meetingId";
    public static final String STATE_COLUMN = "state";
    public static final String IS_NEW_COLUMN = "is_new";

    /**
     * UNKNOWN is an invitation not answered yet.
     */
    public enum State {
        UNKNOWN, ACCEPTED, DECLINED
    }

    @DatabaseField(columnName = AUTHOR_COLUMN)
    private int authorId;

    @DatabaseField(columnName = MEETING_COLUMN)
    private int meetingId;

    @DatabaseField(columnName = STATE_COLUMN)
    private State state;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
