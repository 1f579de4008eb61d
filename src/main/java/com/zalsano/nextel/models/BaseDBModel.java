package com.zalsano.nextel.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

/**
 * Base of the models whose rows are keyed by an int id in the "_id" column. The id is assigned by
 * the caller (server ids are stored as they come, the config row uses 0), never generated.
 * ORMLite attaches its DAO to every instance it builds (BaseDaoEnabled), including the id-only
 * objects it puts into foreign fields, so such an object can load the rest of its row later.
 */
public abstract class BaseDBModel extends BaseDaoEnabled<BaseDBModel, Integer> {

    public static final String ID_COLUMN = "_id";

    @DatabaseField(id = true, columnName = ID_COLUMN)
    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
