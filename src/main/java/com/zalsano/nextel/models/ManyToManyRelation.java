package com.zalsano.nextel.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the link tables. Rows get a generated key in the column "generatedId", so the link
 * tables have no "_id" column of their own.
 */
public abstract class ManyToManyRelation {

    public static final String GENERATED_ID_COLUMN = "generatedId";

    @DatabaseField(generatedId = true, columnName = GENERATED_ID_COLUMN)
    protected int generatedId;

    public int getGeneratedId() {
        return generatedId;
    }

    public void setGeneratedId(int generatedId) {
        this.generatedId = generatedId;
    }
}
