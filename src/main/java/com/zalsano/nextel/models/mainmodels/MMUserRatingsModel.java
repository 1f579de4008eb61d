/*
 * Stores one rating that the current user gives another user in "MMUserRatings". The row's
 * identity is the pair (this user id, other user id), which getIdPart1 and getIdPart2 supply to
 * the composite-id base class. Along with the numeric rating it records a like/dislike choice and
 * two flags, committed and whether that choice was uploaded. The other user is a foreign reference
 * to MMUsers "_id", while this user is a plain int column.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMUserRatingsModel.TABLE_NAME)
public class MMUserRatingsModel extends BaseDoubleCompIdDBModel {

    public static final String TABLE_NAME = "MMUserRatings";

    public static final String USER_RATING_COLUMN = "rating";

    public static final String OTHER_USER_COLUMN = "other_user";

    public static final String THIS_USER_COLUMN = "this_user";

    public static final String LIKE_STATUS_COLUMN = "like_status";

    public static final String COMMITTED_COLUMN = "committed";

    public static final String WAS_LIKE_UPLOADED_COLUMN = "status_uploaded";

    /**
     * getApiJsonValue gives 0, 1 or 2 for NOT_CHOSEN, LIKED and DISLIKED. ORMLite by default
     * writes the constant's name to like_status, not this number.
     */
    public enum LikeDislikeStatus {
        NOT_CHOSEN(0), LIKED(1), DISLIKED(2);

        private int apiJsonValue;

        private LikeDislikeStatus(int value) {
            this.apiJsonValue = value;
        }

        public int getApiJsonValue() {
            return apiJsonValue;
        }
    }

    @DatabaseField(columnName = OTHER_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel otherUserId;

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = USER_RATING_COLUMN)
    private int rating;

    @DatabaseField(columnName = LIKE_STATUS_COLUMN)
    private LikeDislikeStatus likeStatus;

    @DatabaseField(columnName = COMMITTED_COLUMN)
    private boolean committed;

    @DatabaseField(columnName = WAS_LIKE_UPLOADED_COLUMN)
    private boolean wasLikeStatusUploaded;

    public MMUserRatingsModel(){
    }

    /**
     * A new rating starts as NOT_CHOSEN, uncommitted and not uploaded. The other user is a
     * placeholder MMUserModel that holds only the id, which is enough for the foreign column.
     */
    public MMUserRatingsModel(int userId, int versusUserId, int rating) {
        this.thisUserId = userId;
        this.otherUserId = new MMUserModel();
        this.otherUserId.setId(versusUserId);
        this.rating = rating;
        this.likeStatus = LikeDislikeStatus.NOT_CHOSEN;
        this.committed = false;
        this.wasLikeStatusUploaded = false;
    }

    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    /**
     * Requires otherUserId to be set: the no-argument constructor leaves it null until a setter or
     * ORMLite fills it.
     */
    @Override
    protected int getIdPart2() {
        return otherUserId.getId();
    }

    public int getThisUserId() {
        return thisUserId;
    }

    public void setThisUserId(int thisUserId) {
        this.thisUserId = thisUserId;
    }

    public MMUserModel getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(MMUserModel otherUserId) {
        this.otherUserId = otherUserId;
    }

    /**
     * Reuses any MMUserModel already referenced and changes its id in place. A new placeholder is
     * created only when none exists.
     */
    public void setOtherUserId(int otherUserId) {
        if (this.otherUserId == null) {
            this.otherUserId = new MMUserModel();
        }
        this.otherUserId.setId(otherUserId);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public LikeDislikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeDislikeStatus likeStatus) {
        this.likeStatus = likeStatus;
    }

    public boolean wasLikeStatusUploaded() {
        return wasLikeStatusUploaded;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void setWasLikeStatusUploaded(boolean wasLikeStatusUploaded) {
        this.wasLikeStatusUploaded = wasLikeStatusUploaded;
    }
}
