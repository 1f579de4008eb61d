/*
 * Maps text parameters of look-and-feel rows to an ORMLite table whose setters only fill fields;
 * the owner is a plain int column rather than a foreign field, so ORMLite never resolves it into a
 * LooknFeelModel object.
 */
package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One decor parameter stored as text: owner is the LooknFeel row id, type tells the parameters of
 * one owner apart.
 */
@DatabaseTable(tableName = LooknFeelParameter.TABLE_NAME)
public class LooknFeelParameter {

    public static final String TABLE_NAME = "LooknFeelParameters";
    public static final String OWNER_COLUMN = "owner";
    public static final String TYPE_COLUMN = "type";
    public static final String PARAMETER_COLUMN = "parameter";

    /**
     * With generatedId the database assigns _id on insert, so a new parameter keeps id 0 until it
     * is created.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = OWNER_COLUMN)
    private int owner;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    /**
     * The value is always text; a reader that needs a number or flag has to parse it.
     */
    @DatabaseField(columnName = PARAMETER_COLUMN)
    private String parameter;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
