package com.zalsano.nextel.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * One row of a localization table: the texts of one owner row in one language. Every subclass
 * declares its owner as a foreign field named ownerId in the column "owner", and its own text
 * columns. The row key is generated and named "localization_id", so joins of an owner table with
 * its localization table keep a single "_id" column.
 */
public abstract class BaseLocalization {

    public static final String ID_COLUMN = "localization_id";
    public static final String OWNER_COLUMN = "owner";
    public static final String LANGUAGE_COLUMN = "language";

    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    protected int localizationId;

    @DatabaseField(columnName = LANGUAGE_COLUMN)
    protected String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Points the row at its owner by id only, which is all that is written to the owner column.
     */
    public abstract void setOwnerId(int ownerId);
}
