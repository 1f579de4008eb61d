package com.zalsano.nextel.models.mainmodels;

import android.graphics.PointF;

import com.zalsano.nextel.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The clickable outline of a location on a floor map, taken from an HTML image map area. type is
 * 5 for a circle ("cx,cy,r"), 10 for a rectangle ("x1,y1,x2,y2") and 20 for a polygon
 * ("x1,y1,x2,y2,..."); the coordinates are kept as the comma-separated text of the area.
 */
@DatabaseTable(tableName = LocationMapShape.TABLE_NAME)
public class LocationMapShape extends ManyToManyRelation {

    public static final String TABLE_NAME = "LocationMapShapes";
    public static final String FLOOR_COLUMN = "floor";
    public static final String LOCATION_COLUMN = "location";
    public static final String TYPE_COLUMN = "type";
    public static final String COORDINATES_COLUMN = "coordinates";

    @DatabaseField(columnName = FLOOR_COLUMN)
    private int floorId;

    @DatabaseField(columnName = LOCATION_COLUMN)
    private int locationId;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = COORDINATES_COLUMN)
    private String coordinates;

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * The coordinates as points, taken in pairs: "1,2,3,4" gives (1,2),(3,4). An odd count gives a
     * last point with y 0, so a circle "cx,cy,r" gives (cx,cy),(r,0). Values that are not numbers
     * count as 0.
     */
    public List<PointF> getParsedCoordinates() {
        List<PointF> points = new ArrayList<>();
        if (coordinates == null) {
            return points;
        }
        String[] values = coordinates.split(",");
        for (int i = 0; i < values.length; i += 2) {
            float x = parse(values[i]);
            float y = i + 1 < values.length ? parse(values[i + 1]) : 0;
            points.add(new PointF(x, y));
        }
        return points;
    }

    private static float parse(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
