/*
 * Holds one location in a building (location id, building id, floor level, pixel x and y, an API
 * key and two display names) and passes it between Android components as a Parcelable.
 * writeToParcel packs all eight fields into one Object array, and the private Parcel constructor
 * unpacks the same array by position, so the two must keep the same order and boxed types. The
 * names start as placeholder text until their setters run, and apiKey stays null unless setApiKey
 * is called.
 */
package com.zalsano.nextel.indoors.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndoorsLocationData implements Parcelable {

	private int locationId;
	private String apiKey;
	private int floorLevel;
	private long buildingId;
	private int x;
	private int y;
	private String exhibitorName = "<exhibitor name>";
	private String locationName = "<location name>";
	
	public IndoorsLocationData(int locationId, long buildingId, int floorLevel, int x, int y) {
		this.locationId = locationId;
		this.buildingId = buildingId;
		this.floorLevel = floorLevel;
		this.x = x;
		this.y = y;
	}
	
	private IndoorsLocationData(Parcel in) {
		// The indexes match the array built in writeToParcel, where buildingId sits at position 2
		// as a Long and the int fields are boxed Integers; any change to that array's order breaks
		// these casts.
		Object[] fieldArray = in.readArray(IndoorsLocationData.class.getClassLoader());
		locationId = (Integer) fieldArray[0];
		apiKey = (String) fieldArray[1];
		buildingId = (Long) fieldArray[2];
		floorLevel = (Integer) fieldArray[3];
		x = (Integer) fieldArray[4];
		y = (Integer) fieldArray[5];
		exhibitorName = (String) fieldArray[6];
		locationName = (String) fieldArray[7];
	}
	
	public int getLocationId() {
		return locationId;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public long getBuildingId() {
		return buildingId;
	}
	public int getFloorLevel() {
		return floorLevel;
	}
	public int getXpx() {
		return x;
	}
	public int getYpx() {
		return y;
	}
	public String getExhibitorName() {
		return exhibitorName;
	}
	public void setExhibitorName(String exhibitorName) {
		this.exhibitorName = exhibitorName;
	}
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	
	public static final Parcelable.Creator<IndoorsLocationData> CREATOR = new Parcelable.Creator<IndoorsLocationData>() {
		@Override
		public IndoorsLocationData createFromParcel(Parcel in) {
			return new IndoorsLocationData(in);
		}
		@Override
		public IndoorsLocationData[] newArray(int size) {
			return new IndoorsLocationData[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Object[] fieldArray = {
			locationId,
			apiKey,
			buildingId,
			floorLevel,
			x,
			y,
			exhibitorName,
			locationName
		};
		dest.writeArray(fieldArray);
	}
	
	
	@Override
	public String toString() {
		// The API key and the two names are left out of this text.
		return "[location=" + locationId + ", building=" +  buildingId + ", floor=" + floorLevel + ", x=" + x + ", y=" + y + "]";
	}
}
