package com.zalsano.nextel.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One decor colour: owner is the LooknFeel row id, type tells the colours of one owner apart
 * (1 background, 2 font, ...), color is the hex text such as "#RRGGBB".
 */
@DatabaseTable(tableName = LooknFeelColor.TABLE_NAME)
public class LooknFeelColor {

    public static final String TABLE_NAME = "LooknFeelColor";
    public static final String OWNER_COLUMN = "owner";
    public static final String TYPE_COLUMN = "type";
    public static final String COLOR_COLUMN = "color";

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = OWNER_COLUMN)
    private int owner;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = COLOR_COLUMN)
    private String color;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
