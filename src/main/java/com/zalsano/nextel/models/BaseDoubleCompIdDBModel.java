package com.zalsano.nextel.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the models keyed by a pair of ints. The key is stored as text "<part1>_<part2>" in the
 * column "composite_id". ORMLite reads the key through getId/setId (useGetSet), so it is always
 * built from the current parts when a row is saved.
 */
public abstract class BaseDoubleCompIdDBModel {

    public static final String COMPOSITE_ID_COLUMN = "composite_id";

    @DatabaseField(id = true, columnName = COMPOSITE_ID_COLUMN, useGetSet = true)
    private String id;

    protected abstract int getIdPart1();

    protected abstract int getIdPart2();

    public String getId() {
        return getIdPart1() + "_" + getIdPart2();
    }

    /**
     * Called by ORMLite when a row is loaded. The key itself is derived from the parts, so the
     * loaded text is only kept.
     */
    public void setId(String id) {
        this.id = id;
    }
}
