/*
 * Abstract ORMLite base for the networking message tables: each subclass maps these shared columns
 * into its own table, and the setters fill them when messages are stored. Links to other rows are
 * kept by id: the image through a foreign ImageModel, the parent message and author through plain
 * ints. compareTo looks only at created, so sorting a list of any of these messages puts the
 * oldest first, whatever subclass they are.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;

/**
 * Columns shared by the networking messages: board messages (messages_mb), other feed messages
 * (messages_other) and chat messages (MMChatModel). Top-level messages have parent_msg_id -1;
 * replies carry the id of their parent. Messages sort by creation time, oldest first.
 */
public abstract class MMBasemodel extends BaseDBModel implements Comparable<MMBasemodel> {

    public static final String MESSAGE_TYPE_COLUMN = "messageType";
    public static final String IMAGE_COLUMN = "image";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String AUTHOR_NAME_COLUMN = "authorname";
    public static final String FOREIGN_AUTHOR_COLUMN = "foreignauthor";
    public static final String CREATED_COLUMN = "created";
    public static final String MODIFIED_COLUMN = "modified";
    public static final String TEXT_COLUMN = "text";
    public static final String PARENT_MESSAGE_COLUMN = "parent_msg_id";
    public static final String AUTHOR_COLUMN = "author_id";

    @DatabaseField(columnName = MESSAGE_TYPE_COLUMN)
    private int messageType;

    /**
     * Stored as the image's _id; without foreignAutoRefresh a loaded message holds an ImageModel
     * with only its id set, and the image data must be fetched separately.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = "_id")
    private ImageModel image;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = AUTHOR_NAME_COLUMN)
    private String authorname;

    /**
     * Author name for messages whose author is not a networking user.
     */
    @DatabaseField(columnName = FOREIGN_AUTHOR_COLUMN)
    private String foreignauthor;

    /**
     * Milliseconds since the epoch.
     */
    @DatabaseField(columnName = CREATED_COLUMN)
    private long created;

    /**
     * Only written through setModified; there is no getter here and compareTo ignores it.
     */
    @DatabaseField(columnName = MODIFIED_COLUMN)
    private long modified;

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;

    /**
     * The -1 default makes a message built without setParentMessageId count as top-level; on load
     * ORMLite replaces it with the stored column value.
     */
    @DatabaseField(columnName = PARENT_MESSAGE_COLUMN)
    private int parentMessageId = -1;

    @DatabaseField(columnName = AUTHOR_COLUMN)
    private int authorId;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Null when the message has no image.
     */
    public ImageModel getImage() {
        return image;
    }

    /**
     * An existing ImageModel is reused and only its id changes, so every other holder of that same
     * instance sees the new id too; only the id is set, no image data is loaded.
     */
    public void setImage(int imageId) {
        if (image == null) {
            image = new ImageModel();
        }
        image.setId(imageId);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public String getForeignauthor() {
        return foreignauthor;
    }

    public void setForeignauthor(String foreignauthor) {
        this.foreignauthor = foreignauthor;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    /**
     * Ascending by creation time.
     */
    @Override
    public int compareTo(MMBasemodel another) {
        // Explicit comparisons rather than subtracting the longs, whose difference could overflow
        // an int result: created 1000 against 2000 gives -1, equal times give 0, and 2000 against
        // 1000 gives 1.
        return created < another.created ? -1 : (created == another.created ? 0 : 1);
    }
}
