/*
 * Maps one answer option of a poll to the PollAnswers table. The poll column holds the owning
 * poll's id, the sequence column fixes the display order, and checked records whether the option
 * is selected. Title and description come from localization rows through the base class's current
 * localization, and an answer is visible only when that title is non-empty. Sorting uses the order
 * field alone, ascending.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.PollAnswerLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PollAnswerModel.TABLE_NAME)
public class PollAnswerModel extends BaseLocalizableModel<PollAnswerLocalization> implements Comparable<PollAnswerModel> {
    public static final String TABLE_NAME = "PollAnswers";

    public static final String ORDER_COLUMN = "sequence";

    public static final String POLL_COLUMN = "poll";

    public static final String CHECKED_COLUMN = "checked";

    /**
     * ORMLite stores only the referenced poll's _id in this column. Unless the object is
     * refreshed, the loaded PollModel carries just that id.
     */
    @DatabaseField(columnName = POLL_COLUMN, foreign = true, foreignColumnName = "_id")
    private PollModel poll;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CHECKED_COLUMN)
    private boolean checked;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollAnswerLocalization> localizationFields;

    public PollModel getPoll() {
        return poll;
    }

    /**
     * Builds a placeholder PollModel holding only the id. If a poll object is already set, its id
     * is overwritten in place, so every holder of that same object sees the new id.
     */
    public void setPoll(int pollId) {
        if (poll == null) {
            poll = new PollModel();
        }
        poll.setId(pollId);
    }

    public void setPoll(PollModel poll) {
        this.poll = poll;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ImageModel getImage() {
        return image;
    }

    @Override
    public void setImage(int imageId) {
        // Uses the same id-only placeholder pattern as setPoll(int), applied to the image field
        // inherited from the base class.
        if (image == null) {
            image = new ImageModel();
        }
        image.setId(imageId);
    }

    public void setImage(ImageModel image) {
        this.image = image;
    }

    @Override
    public ForeignCollection<PollAnswerLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // Falls back to "" when checkCurrentLocalization leaves no localization selected, as
        // PollModel does.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(PollAnswerModel another) {
        int orderA = getOrder();
        int orderB = another.getOrder();
        // Explicit comparisons avoid the overflow that subtracting the two orders could cause. For
        // example, order 1 against order 3 gives -1, so answer 1 is listed first.
        return (orderA < orderB) ? -1 : (orderA == orderB) ? 0 : 1;
    }
}
