/*
 * Stand-in for the indoor-positioning SDK's Building (the SDK cannot be had): a building map with
 * its id, name and floors (in level order). Passed between activities as a Parcelable.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Building implements Parcelable {

    private final long id;
    private final String name;
    private final List<Floor> floors;

    public Building(long id, String name, List<Floor> floors) {
        this.id = id;
        this.name = name;
        this.floors = new ArrayList<Floor>(floors);
        Collections.sort(this.floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor lhs, Floor rhs) {
                return lhs.getLevel() < rhs.getLevel() ? -1 : (lhs.getLevel() == rhs.getLevel() ? 0 : 1);
            }
        });
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Floor> getFloors() {
        return Collections.unmodifiableList(floors);
    }

    /**
     * The floor of that level, or null when the building has none.
     */
    public Floor getFloorByLevel(int level) {
        for (Floor f : floors) {
            if (f.getLevel() == level) {
                return f;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeTypedList(floors);
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel in) {
            long id = in.readLong();
            String name = in.readString();
            List<Floor> floors = in.createTypedArrayList(Floor.CREATOR);
            return new Building(id, name, floors);
        }

        @Override
        public Building[] newArray(int size) {
            return new Building[size];
        }
    };

    @Override
    public String toString() {
        return "Building(id=" + id + ", name=" + name + ", floors=" + floors.size() + ")";
    }
}
